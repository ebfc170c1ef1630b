/*
 * Middle-layer shape for a section bound to a template. info holds base data; layout names the
 * template and default data set and maps dimension and variable members; format holds table,
 * cell-margin and global body settings. Node references start null, while the nested table and
 * cell nodes carry the defaults set here.
 */
package kd.epm.far.business.common.module.middle.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.far.business.common.module.middle.base.IMiddleModuleEntity;
import kd.epm.far.business.common.module.middle.node.format.base.BodyNode;
import kd.epm.far.business.common.module.middle.node.format.base.InfoNode;

public class EBSectionShareModule implements IMiddleModuleEntity {
    /**
     * 基础信息
     */
    public InfoNode info;

    /**
     * 布局
     */
    public LayoutNode layout;

    /**
     * 格式
     */
    public FormatNode format;



    /**
     * Both member maps are LinkedHashMaps with initial capacity 100, so entries iterate in
     * insertion order.
     */
    public static class LayoutNode{
        /**
         * 维度成员
         * key 维度id, value 维度成员ids
         */
        public Map<String,String> dimMemberMap = new LinkedHashMap<String,String>(100);

        /**
         * 变量成员
         * key 变量id, value 成员ids
         */
        public Map<String,String> varMemberMap = new LinkedHashMap<String,String>(100);
        /**
         * 模板
         */
        public String ebTemplateName;
        /**
         * Boxed template id, kept with the name above and null when unset.
         */
        public Long ebTemplateId;

        /**
         *  默认数据集
         */
        public String defaultDataSet;
    }

    /**
     * Unlike the BCM section format, there is no style node here; all three fields start null.
     */
    public static class FormatNode{

        /**
         * 表格
         */
        public  TableFormatNode tableNode;

        /**
         * 单元格格式
         */
        public  CellFormatNode cellFormatNode;

        /**
         * 全局属性
         */
        public BodyNode body;

    }


    /**
     * 表格格式
     */
    public static class TableFormatNode{
        /**
         * Source maps to code "0" and SelfAdaption to "1", which is the default columnType below.
         */
        public enum ColumnTypeEnum {
            Source("0"),
            SelfAdaption("1");
            private String type = "1";

            ColumnTypeEnum(String type) {
                this.type = type;
            }

            public String getType() {
                return type;
            }
        }
        /**
         * 列宽
         */
        public ColumnTypeEnum columnType = ColumnTypeEnum.SelfAdaption;

        /**
         * 宽度倍数
         */
        public double widthRate = 1.0;

        /**
         * 空行/列
         */
        public boolean ignoreEmptyRowCol = false;

        /**
         * 自适应字体
         */
        public boolean cellFontFit = false;

    }

    /**
     * 单元格格式
     */
    public static class CellFormatNode{

        /**
         * 上
         */
        public double  top = 0;

        /**
         * 左
         */
        public double left = 0;

        /**
         * 下
         */
        public double bottom = 0;

        /**
         * 右
         */
        public double right = 0;
    }


}
