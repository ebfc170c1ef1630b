/*
 * Identifies the formula bound to a dataset by id, number and name; the long constructor sets only
 * the id, as a string.
 */
package kd.epm.far.business.common.module.middle.node.dataset;

import kd.bos.util.StringUtils;

public class DatasetFormulaNode
{
  public String id;
  public String number;
  public String name;

  public DatasetFormulaNode()
  {
  }

  public DatasetFormulaNode(long id) {
      this.id = StringUtils.getStringValue(id);
  }

}
