package kd.epm.far.business.common.module.middle.node.layout.table;

/**
 * 列下拉框前缀和后缀显示隐藏
 */
public class TableDisplayNode {

    /**
     * Only top defaults to false (centred); every other option is shown by default.
     */
    public boolean top = false;//位置 false为居中 true为居顶

    public boolean prefix = true;//前缀

    public boolean suffix = true;//后缀

    public boolean rename = true;//重命名

    public boolean show = true;//显示

    public boolean width = true;//列宽

    public boolean sort = true;//排序

    public boolean priority = true;//优先级
}
