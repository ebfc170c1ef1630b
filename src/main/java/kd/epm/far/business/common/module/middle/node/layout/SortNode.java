/*
 * Holds a SortEnum type, a custom value string and a priority kept as a string that defaults to
 * "0".
 */
package kd.epm.far.business.common.module.middle.node.layout;

import kd.epm.far.business.far.enums.SortEnum;

public class SortNode {

    /**
     * @see kd.epm.far.business.far.enums.SortEnum
     */
    public SortEnum type;
    public String customValue;
    public String priority = "0";
}
