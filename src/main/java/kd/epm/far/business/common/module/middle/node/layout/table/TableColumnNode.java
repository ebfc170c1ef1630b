/*
 * Describes one table column: the dataset field it reads by number, its display texts, a
 * ColTypeEnum type, an optional SortNode, prefix and suffix strings, visibility defaulting to true
 * and a boxed width left null unless set.
 */
package kd.epm.far.business.common.module.middle.node.layout.table;

import kd.epm.far.business.common.module.middle.node.layout.SortNode;

public class TableColumnNode {

    /**
     * 编码：对应的数据集字段名
     */
    public String number;
    /**
     * 重命名
     */
    public String rename;
    /**
     * 名称
     */
    public String name;
    /**
     * 字段类型
     */
    public ColTypeEnum type;
    /**
     * 排序
     */
    public SortNode sort;
    /**
     * 前缀
     */
    public String prefix;
    /**
     * 后缀
     */
    public String suffix;
    /**
     * 是否显示
     */
    public boolean visible = true;
    /**
     * 列宽
     */
    public Double width;


    /**
     * 字段类型枚举
     */
    public enum ColTypeEnum {

        /**
         * 文本型
         */
        Text("1"),
        /**
         * 数值型
         */
        Number("2");

        /**
         * The constructor always overwrites this initial value, so each constant's code comes from
         * its argument: Text gives "1" and Number gives "2".
         */
        private String type = "1";

        private ColTypeEnum(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
