/*
 * Reuses DatasetFilterItem unchanged as the filter item type of a dataset node, adding only the
 * Serializable marker.
 */
package kd.epm.far.business.common.module.middle.node.dataset;

import java.io.Serializable;

import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;

public class DatasetFilterItemNode
  extends DatasetFilterItem
  implements Serializable
{
}
