/*
 * Middle-layer data shape for a section bound to a template. info holds base data; layout holds
 * the template name and id, the area and the dimension members; format groups style, table,
 * cell-margin and global body settings. The nested types are plain public-field holders, and their
 * enums map each choice to a string code through getType. Scalar and enum fields start with the
 * defaults set here, while node references stay null until a caller fills them.
 */
package kd.epm.far.business.common.module.middle.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.far.business.common.module.middle.base.IMiddleModuleEntity;
import kd.epm.far.business.common.module.middle.node.format.base.BodyNode;
import kd.epm.far.business.common.module.middle.node.format.base.InfoNode;

public class BCMSectionShareModule implements IMiddleModuleEntity {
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
     * Layout of the section; dimMemberMap is a LinkedHashMap with initial capacity 100, so
     * dimensions iterate in insertion order.
     */
    public static class LayoutNode{
        /**
         * 维度成员
         * key 维度id, value 维度成员id
         */
        public Map<String,String> dimMemberMap = new LinkedHashMap<String,String>(100);

        /**
         * 模板
         */
        public String bcmTemplateName;
        /**
         * Id kept with the name above; boxed, so it is null when no template is set.
         */
        public Long bcmTemplateId;

        /**
         *  区域
         */
        public String area;
    }

    /**
     * Format holder whose four node fields start null, so each must be set before a reader
     * dereferences it.
     */
    public static class FormatNode{
        /**
         * 样式
         */
        public StyleNode styleNode;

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
     * 样式
     */
    public static class StyleNode{
        /**
         * Each constant's getType returns the code passed to its constructor, so Template gives
         * "0" and Compilation gives "1".
         */
        public enum StyleEnum {
            Template("0"),
            Compilation("1");
            private String type = "1";

            StyleEnum(String type) {
                this.type = type;
            }

            public String getType() {
                return type;
            }
        }
        /**
         * Codes run "0" to "4" in declaration order; floatDisplay below starts on Default, whose
         * code is "3".
         */
        public enum DisplayEnum {
            Name("0"),
            Number("1"),
            NameAndNumber("2"),
            Default("3"),
            Short("4");
            private String type = "1";

            DisplayEnum(String type) {
                this.type = type;
            }

            public String getType() {
                return type;
            }
        }

        /**
         * Unit codes "0" to "5" follow declaration order; Default ("0") is the initial unit of a
         * new StyleNode.
         */
        public enum UnitEnum {
            Default("0"),
            YUAN("1"),
            THOUSAND_YUAN("2"),
            TEN_THOUSAND_YUAN("3"),
            MILLION_YUAN("4"),
            BILLION_YUAN("5");
            private String type = "1";

            UnitEnum(String type) {
                this.type = type;
            }

            public String getType() {
                return type;
            }
        }

        /**
         * 样式来源
         */
        public StyleEnum styleSource = StyleEnum.Template;

        /**
         * 浮动显示
         */
        public DisplayEnum floatDisplay = DisplayEnum.Default;

        /**
         * 单位
         */
        public UnitEnum unit = UnitEnum.Default;

        /**
         * 是否启用小数位
         */
        public boolean decimalEnable = false;

        /**
         * 小数位
         */
        public int decimalPlaces = 2;
    }

    /**
     * 表格格式
     */
    public static class TableFormatNode{
        /**
         * Source has code "0" and SelfAdaption "1"; a new TableFormatNode starts on SelfAdaption.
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
