/*
 * Holds component linkage settings; filterDims starts as an empty list, while ids and dimMap stay
 * null until set.
 */
package kd.epm.far.business.common.module.middle.node.format;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public class CompLinkageNode {
	public boolean status = false;
	public ArrayList filterDims = new ArrayList<>();
	public boolean isHighLight = false;
	public ArrayList ids;
	public JSONObject dimMap;
}
