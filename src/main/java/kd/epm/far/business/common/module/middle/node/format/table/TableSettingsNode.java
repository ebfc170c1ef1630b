/*
 * Public-field holder for table drawing settings whose defaults enable both grid line kinds at
 * width 1, leave colors as empty strings and set row height to 44.
 */
package kd.epm.far.business.common.module.middle.node.format.table;

public class TableSettingsNode {

    public boolean enableHG = true;//显示列线是否能启用
    public String enableHGC = "";//显示列线颜色
    public int enableHGW = 1;//显示列线宽度
    public boolean enableVG = true;
    public String enableVGC = "";
    public int enableVGW = 1;
    public String backColorH = "";//表头背景颜色
    public String backColorB = "";//表身背景颜色

    public int height = 44;//默认表格行高44
}
