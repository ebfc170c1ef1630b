/*
 * Middle-layer shape for line, bar and area style charts. type picks the chart variant, info holds
 * base data, dataset the data source, layout the X and Y fields with their sorts, and format the
 * display settings. All references start null, so a converter or caller fills each node it needs.
 * The only logic is getType, which returns each variant's integer code.
 */
package kd.epm.far.business.common.module.middle.dto;

import kd.epm.far.business.common.module.middle.base.IMiddleModuleEntity;
import kd.epm.far.business.common.module.middle.node.dataset.DatasetNode;
import kd.epm.far.business.common.module.middle.node.format.ChartParametersNode;
import kd.epm.far.business.common.module.middle.node.format.DataAreaZoomNode;
import kd.epm.far.business.common.module.middle.node.format.DataPenetrationNode;
import kd.epm.far.business.common.module.middle.node.format.axis.AxisSettingsNode;
import kd.epm.far.business.common.module.middle.node.format.axis.GridLineNode;
import kd.epm.far.business.common.module.middle.node.format.base.BackgroundNode;
import kd.epm.far.business.common.module.middle.node.format.base.BodyNode;
import kd.epm.far.business.common.module.middle.node.format.base.BorderNode;
import kd.epm.far.business.common.module.middle.node.format.base.DataFormatNode;
import kd.epm.far.business.common.module.middle.node.format.base.DescriptNode;
import kd.epm.far.business.common.module.middle.node.format.base.InfoNode;
import kd.epm.far.business.common.module.middle.node.format.base.LegendNode;
import kd.epm.far.business.common.module.middle.node.format.base.RotateNode;
import kd.epm.far.business.common.module.middle.node.format.base.TimeRefreshNode;
import kd.epm.far.business.common.module.middle.node.format.base.TitleNode;
import kd.epm.far.business.common.module.middle.node.layout.SortNode;

/**
 * Implements IMiddleModuleEntity without a type argument, as the other share modules here do.
 */
public class LineShareModule implements IMiddleModuleEntity {

    /**
     * Chart variant; null until set, since no default is given, so readers must handle a missing
     * type.
     */
    public TypeEnum type;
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
     * 类型
     */
    public enum TypeEnum {

        /**
         * Codes run from 0 to 7 in declaration order; for example, POLYLINE_AREA gives 5 and
         * STACKED_BAR gives 7.
         */
        LINE(0),
        AREA(1),
        BAR(2),
        BAR_AREA(3),
        POLYLINE_STACK(4),
        POLYLINE_AREA(5),
        AREATA_BAR(6),
        STACKED_BAR(7);

        private int type = 0;

        TypeEnum(int type) {
            this.type = type;
        }

        /**
         * Returns the constructor code; for example, AREA returns 1.
         */
        public int getType() {
            return type;
        }
    }



    /**
     * Display settings grouped by aspect (title, legend, axes, zoom, refresh, penetration and
     * more); every field starts null.
     */
    public static class FormatNode {
        /**
         * 标题
         */
        public TitleNode title;

        /**
         * 图例
         */
        public LegendNode legend;

        /**
         * 数据格式
         */
        public DataFormatNode dataFormat;

        /**
         * 旋转
         */
        public RotateNode rotate;

        /**
         *数据区缩放
         */
        public DataAreaZoomNode dataAreaZoom;

        /**
         * 图表参数
         */
        public ChartParametersNode chartParameters;


        /**
         * 坐标轴
         */
        public AxisSettingsNode axisSettings;

        /**
         * 刷新设置
         */
        public TimeRefreshNode timeRefresh;

        /**
         * 网格线
         */
        public GridLineNode gridLine;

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
         * 数据穿透
         */
        public DataPenetrationNode dataPenetration;

        /**
         * 全局属性
         */
        public BodyNode body;
    }


    /**
     * Field bindings for the chart: one X field with its sort, and two Y sets, each with a field,
     * a legend field and a legend sort; all strings and sorts start null.
     */
    public static class LayoutNode{
        /**
         * X轴字段
         */
        public String xAxisNumber;

        /**
         * X轴排序
         */
        public SortNode xSort;

        /**
         * Y1字段
         */
        public String y1AxisNumber;

        /**
         * Y1图例
         */
        public String y1Legend;

        /**
         * Y1图例排序
         */
        public SortNode y1LegendSort;


        /**
         * Y2字段
         */
        public String y2AxisNumber;

        /**
         * Y2图例
         */
        public String y2Legend;

        /**
         * Y2图例排序
         */
        public SortNode y2LegendSort;




    }

}
