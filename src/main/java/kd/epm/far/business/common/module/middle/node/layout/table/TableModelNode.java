/*
 * Holds an untyped header list, a background color that defaults to white and a show flag that
 * defaults to true.
 */
package kd.epm.far.business.common.module.middle.node.layout.table;

import java.util.List;

public class TableModelNode {

    public List header;
    public String bkColor = "#FFFFFF";//默认白色
    public boolean show = true;//默认 显示
}
