/*
 * Pairs a source member with the members of its range; the list starts empty with capacity 100,
 * and setMemberInfos replaces it outright.
 */
package kd.epm.far.business.common.model.dto;

import java.util.ArrayList;
import java.util.List;

public class DimMemberRange {
	private DimMemberInfo source;
	private List<DimMemberInfo> memberInfos;
	public DimMemberRange() {
		this.memberInfos = new ArrayList<>(100);
	}
	public DimMemberInfo getSource() {
		return source;
	}
	public void setSource(DimMemberInfo source) {
		this.source = source;
	}

	public List<DimMemberInfo> getMemberInfos() {
		return memberInfos;
	}
	public void setMemberInfos(List<DimMemberInfo> memberInfos) {
		this.memberInfos = memberInfos;
	}
	
}
