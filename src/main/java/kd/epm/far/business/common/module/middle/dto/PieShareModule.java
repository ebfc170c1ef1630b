/*
 * Middle-layer shape for pie-style charts. type picks pie, doughnut or rose, info holds base data,
 * dataset the data source, layout the legend and display-value fields, and format the display
 * settings. The format holder has the same field set as the line chart's, including axis and
 * grid-line nodes. All references start null until a caller fills them.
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
 * Implements IMiddleModuleEntity raw, with no type argument.
 */
public class PieShareModule implements IMiddleModuleEntity {

    /**
     * Chart variant; null until set.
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
         * Codes follow declaration order: PIE 0, DOUGHNUT 1, ROSE 2, as returned by getType.
         */
        PIE(0),
        DOUGHNUT(1),
        ROSE(2);

        private int type = 0;

        TypeEnum(int type) {
            this.type = type;
        }

        /**
         * Returns the constructor code; for example, ROSE returns 2.
         */
        public int getType() {
            return type;
        }
    }



    /**
     * Binds one legend field with its sort and one field whose values are shown; all three start
     * null, and legendSort is the same SortNode type the line chart uses for its legends.
     */
    public static class LayoutNode{

        /**
         * 图例字段
         */
        public String legendNumber;

        /**
         * 图例排序
         */
        public SortNode legendSort;

        /**
         * 显示值
         */
        public String displayValueNumber;
    }

    /**
     * Per-aspect display settings; every field starts null, so only the nodes a converter fills
     * are present.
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



}
