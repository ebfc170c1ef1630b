/*
 * Describes one variable parameter of a dataset: its value type, default and modified values,
 * member type, an optional dimension in Dim and a list of enumeration entries in Entryentity.
 */
package kd.epm.far.business.common.module.middle.node.dataset;

import java.util.ArrayList;
import java.util.List;

public class DatasetVarParamNode
{
  public String valuetype;
  public String modifyvalue;
  public String disc_dim;
  public String name;
  public String number;
  public String defaultvalueid;
  public String defaultvalue;
  public List<Entryentity> entryentity = new ArrayList(10);

  public String dimmembertype;// 成员类型

  public Dim dim;

  public static class Dim
  {
    public String number;
    public String shortNumber;
    public String entityName;
    public String name;
    public String id;
  }

  /**
   * One enumeration option of the parameter, given by id, number and name.
   */
  public static class Entryentity
  {
    public String id;
    public String enum_number;
    public String enum_name;
  }
}
