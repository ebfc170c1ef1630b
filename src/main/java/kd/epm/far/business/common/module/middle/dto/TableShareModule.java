/*
 * Middle-layer shape for a table module. info holds base data and dataset the data source. layout
 * holds the table model, columns, row display rule, aggregation, top-row count and alignment
 * options. format holds the title, scroll, total, font and other display settings. Layout scalars
 * start with the defaults set here; the other node references are null until filled.
 */
package kd.epm.far.business.common.module.middle.dto;

import java.util.ArrayList;

import kd.epm.far.business.common.module.middle.base.IMiddleModuleEntity;
import kd.epm.far.business.common.module.middle.node.dataset.DatasetNode;
import kd.epm.far.business.common.module.middle.node.format.ChartParametersNode;
import kd.epm.far.business.common.module.middle.node.format.base.BackgroundNode;
import kd.epm.far.business.common.module.middle.node.format.base.BodyNode;
import kd.epm.far.business.common.module.middle.node.format.base.BorderNode;
import kd.epm.far.business.common.module.middle.node.format.base.DataFormatNode;
import kd.epm.far.business.common.module.middle.node.format.base.DescriptNode;
import kd.epm.far.business.common.module.middle.node.format.base.FontNode;
import kd.epm.far.business.common.module.middle.node.format.base.InfoNode;
import kd.epm.far.business.common.module.middle.node.format.base.ScrollNode;
import kd.epm.far.business.common.module.middle.node.format.base.TitleNode;
import kd.epm.far.business.common.module.middle.node.format.table.TableSettingsNode;
import kd.epm.far.business.common.module.middle.node.layout.TotalNode;
import kd.epm.far.business.common.module.middle.node.layout.table.TableColumnNode;
import kd.epm.far.business.common.module.middle.node.layout.table.TableDisplayNode;
import kd.epm.far.business.common.module.middle.node.layout.table.TableModelNode;

/**
 * Implements IMiddleModuleEntity without a type argument.
 */
public class TableShareModule implements IMiddleModuleEntity {


    /**
     * 基础信息
     */
    public InfoNode info;

    /**
     * 数据集
     */
    public DatasetNode dataset;

    /**
     * 布局
     */
    public LayoutNode layout;

    /**
     * 个性化设置
     */
    public FormatNode format;




    /**
     * Defaults are isAggregation true, top 0, text columns left-aligned, number columns
     * right-aligned and isShowText false; tableModel and display start null, and tableColumns is
     * declared as ArrayList and starts empty with initial capacity 10.
     */
    public static class LayoutNode{

        /**
         * 表格的模型
         */
        public TableModelNode tableModel;

        /**
         * 表格的字段信息
         */
        public ArrayList<TableColumnNode> tableColumns = new ArrayList<TableColumnNode>(10);

        /**
         * 表格行的设置显示条件：行显示、行显示时，取值方式。
         */
        public TableDisplayNode display;


        /**
         * 是否汇总数据
         */
        public boolean isAggregation = true;

        /**
         * 展示前top行数据
         */
        public int top = 0;

        /**
         * 文本列的对齐方式
         */
        public FontNode.AlignmentEnum textColumnAlign = FontNode.AlignmentEnum.Left;

        /**
         * 数字列的对齐方式
         */
        public FontNode.AlignmentEnum numberColumnAlign = FontNode.AlignmentEnum.Right;

        /**
         * 是否显示文本标识
         */
        public boolean isShowText = false;


    }

    /**
     * Display settings for the table; every field starts null. Unlike the chart formats, it has
     * scroll, total, font and table-settings nodes and no legend or axis nodes.
     */
    public static class FormatNode {
        /**
         * 标题
         */
        public TitleNode title;

        /**
         * 表格设置
         */
        public TableSettingsNode tableSettings;

        /**
         * 滚动
         */
        public ScrollNode scroll;

        /**
         * 合计
         */
        public TotalNode total;

        /**
         * 数据格式
         */
        public DataFormatNode dataFormat;

        /**
         * 字体
         */
        public FontNode font;

        /**
         * 图表参数
         */
        public ChartParametersNode chartParameters;

        /**
         * 背景
         */
        public BackgroundNode background;

        /**
         * 边框
         */
        public BorderNode border;

        /**
         * 描述
         */
        public DescriptNode desp;

        /**
         * 全局属性
         */
        public BodyNode body;
    }



}
