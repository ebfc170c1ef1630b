/*
 * Gathers one dataset's description: its variable and dimension parameters, filter items, formula
 * and column details, with every list starting empty so callers can add to it without a null
 * check.
 */
package kd.epm.far.business.common.module.middle.node.dataset;

import java.util.ArrayList;
import java.util.List;

public class DatasetNode
{
  public String id;
  public List<DatasetVarParamNode> varParams = new ArrayList(100);

  public List<DatasetDimParamNode> dimParams = new ArrayList(100);

  public List<DatasetFilterItemNode> datesetFilterItems = new ArrayList(100);

  public String datesetFilterItemsStr;

  public DatasetFormulaNode formula;

  public List<DatasetColumnNode> detail = new ArrayList(100);

  public String number;

  public String name;

  public String type;

  public String dataSrcType;
}
