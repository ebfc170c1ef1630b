/*
 * Describes one dimension parameter of a dataset, which can hold a single member in member,
 * several in members, or both, with isDim recording the single or multiple choice as a string.
 * getMembers merges the two sources into one list without repeated ids. DimParamMember compares by
 * id alone.
 */
package kd.epm.far.business.common.module.middle.node.dataset;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;

public class DatasetDimParamNode
{
  public static enum IsDimEnum
  {
    Single("1"), Mutil("2");

    private String type; // 类型

    private IsDimEnum(String type)
    {
      this.type = type;
    }

    public String getType()
    {
      return this.type;
    }
  }

  public String entityName;
  public String shortNumber;
  public String number;
  public String name;
  public String id;
  public DimParamMember member;// 单成员

  public List<DimParamMember> members = new ArrayList(2);// 多成员

  public String isDim = IsDimEnum.Single.getType();// 1单 2多
  
  public String dislapyText;

  /**
   * Builds a new list on each call, so changes to the result leave member and members unchanged;
   * it is empty when both fields are null or empty.
   */
  public List<DimParamMember> getMembers() {
    List<DimParamMember> allMembers = new ArrayList(6);
    if (this.member != null) {
        allMembers.add(this.member);
    }
    if (this.members != null) {
        for (DimParamMember mem : members) {
            // The single member goes first, then each entry of members is added in order only if
            // no id already in the result equals its id. For example, member id 5 and members ids
            // 5, 7, 7 give ids 5 and 7. Each id already in the result must be non-null.
            if (allMembers.stream().noneMatch(m -> m.id.equals(mem.id))) {
                allMembers.add(mem);
            }
        }
    }
    return allMembers;
  }

  public static class DimParamMember {
    public String number;
    public String name;
    public String id;

    public DimParamMember() {
        super();
    }

    /**
     * Converts the numeric id to a string through StringUtils.getStringValue, the same field that
     * equals and hashCode use.
     */
    public DimParamMember(long id) {
        this.id = StringUtils.getStringValue(id);
    }

    /**
     * Hashing and equality look only at id, so two members with the same id but different names
     * count as one in sets and maps; id must be set before either is called.
     */
    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DimParamMember)) {
            return false;
        }
        DimParamMember p = (DimParamMember) obj;
        return this.id.equals(p.id);
    }
}
}
