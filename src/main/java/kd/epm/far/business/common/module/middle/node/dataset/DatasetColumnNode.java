/*
 * Holds one dataset column's identifying fields and type, with a member list that starts empty
 * rather than null.
 */
package kd.epm.far.business.common.module.middle.node.dataset;

import java.util.ArrayList;
import java.util.List;

public class DatasetColumnNode
{
  public String number;

  public String name;
  
  public String id;

  public String type;
  
  public String col_type;

  public List<String> member = new ArrayList(100);
}
