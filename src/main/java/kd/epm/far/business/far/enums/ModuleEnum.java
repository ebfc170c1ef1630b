/*
 * Registers each analysis-report component with a localized label, a numeric string type code, a
 * lowercase number, the data set type codes it accepts and its calculation class. Lookups by type
 * or number fall back to the pie chart instead of failing, so callers use containNumber or
 * containsType to test first. getCalculateClass also falls back to the pie chart's class for
 * components without one. The data set codes are DataSetTypeEnum's codes, so "2" means multi-row.
 */
package kd.epm.far.business.far.enums;

import kd.epm.far.business.far.calculate.AbstractCalculate;
import kd.epm.far.business.far.calculate.AnalysisBarCalculate;
import kd.epm.far.business.far.calculate.AnalysisBarChartCalculate;
import kd.epm.far.business.far.calculate.AnalysisBarPolyLineCalculate;
import kd.epm.far.business.far.calculate.AnalysisChinaMapCalculate;
import kd.epm.far.business.far.calculate.AnalysisDataPointCalculate;
import kd.epm.far.business.far.calculate.AnalysisFunnelChartCalculate;
import kd.epm.far.business.far.calculate.AnalysisLineCalculate;
import kd.epm.far.business.far.calculate.AnalysisLineChartPolyLineCalculate;
import kd.epm.far.business.far.calculate.AnalysisPieCalculate;
import kd.epm.far.business.far.calculate.AnalysisPieRateCalculate;
import kd.epm.far.business.far.calculate.AnalysisTableCalculate;
import kd.epm.far.business.far.calculate.AnalysisWatefallCalculate;
import kd.epm.far.common.common.enums.MultiLangEnumBridge;

/**
 * 分析报告组件
 */
public enum ModuleEnum {
    /**
     * 容器
     * 数据集类型：1.单值数据集    2.多行数据集    3.多值数据集
     */
    Analysis_PAGE(new MultiLangEnumBridge("容器","ModuleEnum_60", "epm-far-business"), "60",
            "analysis_pageconfig", new String[]{"1", "2", "3"}, AnalysisDataPointCalculate.class,"","2"),

    /**
     * Query container has the same setup as the page container: all three data set types and the
     * data-point calculation.
     */
    Analysis_QUERY(new MultiLangEnumBridge("查询容器","ModuleEnum_61", "epm-far-business"), "61",
            "analysis_queryconfig", new String[]{"1", "2", "3"}, AnalysisDataPointCalculate.class,"","2"),

    /**
     * Pie chart is the fallback for unknown types and numbers. Its calculation class also backs
     * components that have none, so it must keep a non-null class.
     */
    Analysis_PIE_CHART_PIE(new MultiLangEnumBridge("饼图","ModuleEnum_62", "epm-far-business"),"62",
            "analysis_pie_chart_pie",  new String[]{"2"}, AnalysisPieCalculate.class,"","2"),

    Analysis_PIE_CHART_DOUGHNUT(new MultiLangEnumBridge("环形图","ModuleEnum_63", "epm-far-business"),"63",
            "analysis_pie_chart_doughnut",  new String[]{"2"},AnalysisPieCalculate.class,"","2"),

    Analysis_BAR_CHART_BAR(new MultiLangEnumBridge("堆积柱状图","ModuleEnum_64", "epm-far-business"),"64",
            "analysis_bar_chart_bar",  new String[]{"2"},AnalysisBarCalculate.class,"","2"),

    Analysis_BAR_CHART_BAR_AREATA(new MultiLangEnumBridge("簇状柱状图","ModuleEnum_65", "epm-far-business"),"65",
            "analysis_bar_chart_bar_areata",  new String[]{"2"},AnalysisBarCalculate.class,"","2"),

    Analysis_BAR_CHART_BAR_POLYLINE_STACK(new MultiLangEnumBridge("折线堆积柱状图","ModuleEnum_66", "epm-far-business"),"66",
            "analysis_bar_chart_bar_polyline_stack",  new String[]{"2"},AnalysisBarPolyLineCalculate.class,"","2"),

    Analysis_BAR_CHART_BAR_POLYLINE_AREATA(new MultiLangEnumBridge("折线簇状柱状图","ModuleEnum_67", "epm-far-business"),"67",
            "analysis_bar_chart_bar_polyline_areata",  new String[]{"2"},AnalysisBarPolyLineCalculate.class,"","2"),

    Analysis_BAR_CHART_AREATA_BAR_CHART(new MultiLangEnumBridge("簇状条形图","ModuleEnum_68", "epm-far-business"),"68",
            "analysis_bar_chart_areata_bar_chart",  new String[]{"2"},AnalysisBarChartCalculate.class,"","2"),

    Analysis_BAR_CHART_STACK_BAR_CHART(new MultiLangEnumBridge("堆积条形图","ModuleEnum_69", "epm-far-business"),"69",
            "analysis_bar_chart_stack_bar_chart",  new String[]{"2"},AnalysisBarChartCalculate.class,"","2"),

    Analysis_BAR_CHART_PERCENT_AREATA_BAR_CHART(new MultiLangEnumBridge("百分比簇状条形图","ModuleEnum_70", "epm-far-business"),"70",
            "analysis_bar_chart_percent_areata_bar_chart",  new String[]{"2"},AnalysisBarChartCalculate.class,"","2"),

    Analysis_BAR_CHART_PERCENT_BAR_AREATA(new MultiLangEnumBridge("百分比簇状柱状图","ModuleEnum_71", "epm-far-business"),"71",
            "analysis_bar_chart_percent_bar_areata",  new String[]{"2"},AnalysisBarCalculate.class,"","2"),

    Analysis_LINE_CHART_STACK_SQUARE(new MultiLangEnumBridge("堆积面积图","ModuleEnum_72", "epm-far-business"),"72",
            "analysis_line_chart_stack_square",  new String[]{"2"},AnalysisLineChartPolyLineCalculate.class,"","2"),

    Analysis_LINE_CHART_POLYLINE(new MultiLangEnumBridge("折线图","ModuleEnum_73", "epm-far-business"),"73",
            "analysis_line_chart_polyline",  new String[]{"2"},AnalysisLineCalculate.class,"","2"),

    Analysis_COMPONENT_TABLE(new MultiLangEnumBridge("表格","ModuleEnum_74", "epm-far-business"),"74",
            "analysis_component_table",  new String[]{"2"},AnalysisTableCalculate.class,"","2"),

    Analysis_BAR_CHART_WATERFALL(new MultiLangEnumBridge("瀑布图","ModuleEnum_75", "epm-far-business"),"75",
            "analysis_bar_chart_waterfall",  new String[]{"2"},AnalysisWatefallCalculate.class,"","2"),

    /**
     * Type "76" is also used by Analysis_DUPONT_NODE. Lookups scan in declaration order, so
     * getModuleByType("76") returns this constant and getNumberByType("76") gives
     * "analysis_data_point".
     */
    Analysis_DATA_POINT(new MultiLangEnumBridge("数据点","ModuleEnum_76", "epm-far-business"),"76",
            "analysis_data_point",  new String[]{"1","3"},AnalysisDataPointCalculate.class,"","2"),

    Analysis_FUNNEL_CHART(new MultiLangEnumBridge("漏斗图","ModuleEnum_77", "epm-far-business"),"77",
            "analysis_funnel_chart",  new String[]{"2"},AnalysisFunnelChartCalculate.class,"","2"),

    Analysis_PIE_CHART_PIE_ROSE(new MultiLangEnumBridge("玫瑰图","ModuleEnum_78", "epm-far-business"),"78",
            "analysis_pie_chart_pie_rose",  new String[]{"2"},AnalysisPieCalculate.class,"","2"),
    Analysis_CHART_CHINAMAP(new MultiLangEnumBridge("中国地图","ModuleEnum_79", "epm-far-business"),"79",
            "analysis_chart_chinamap",  new String[]{"2"},AnalysisChinaMapCalculate.class,"","2"),
    Analysis_DASHBOARD(new MultiLangEnumBridge("仪表盘","ModuleEnum_80", "epm-far-business"),"80",
            "analysis_dashboard",  new String[]{"1","3"},AnalysisDataPointCalculate.class,"","2"),
    /**
     * Clock, divided line, image, text and parameter selector list no data set type and no
     * calculation class, so getCalculateClass gives them AnalysisPieCalculate.
     */
    ANALYSIS_CLOCK(new MultiLangEnumBridge("时钟","ModuleEnum_81", "epm-far-business"),"81","analysis_time", new String[]{},null,"","2"),
    ANALYSIS_DIVIDED_LINE(new MultiLangEnumBridge("分割线","ModuleEnum_82", "epm-far-business"),"82","analysis_divided_line",new String[]{},null,"","2"),
    ANALYSIS_IMAGE(new MultiLangEnumBridge("图片","ModuleEnum_83", "epm-far-business"),"83","analysis_image", new String[]{},null,"","2"),
    ANALYSIS_TEXT(new MultiLangEnumBridge("文字","ModuleEnum_84", "epm-far-business"),"84","analysis_text", new String[]{},null,"","2"),
    ANALYSIS_DIMPARAM(new MultiLangEnumBridge("参数选择器","ModuleEnum_86", "epm-far-business"),"86","analysis_dimparam", new String[]{},null,"","2"),
    /**
     * Ring progress chart accepts only multi-valued data sets ("3"); data point and dashboard also
     * accept single-valued ones.
     */
    ANALYSIS_PIE_CHART_RATE(new MultiLangEnumBridge("环形进度图","ModuleEnum_85", "epm-far-business"),"85",
                "analysis_chart_pie_rate",  new String[]{"3"},AnalysisPieRateCalculate.class,"","2"),
    /**
     * Tab container and value-tree analysis accept multi-row data sets but have no calculation
     * class, so they also resolve to AnalysisPieCalculate. These last three labels load from a
     * different resource project.
     */
    ANALYSIS_TAB(new MultiLangEnumBridge("页签容器","ModuleEnum_87", "fi-bcm-business"),"87","analysis_tab", new String[]{"2"},null,"","2"),
    /**
     * Shares type "76" with Analysis_DATA_POINT, so lookups by type never return it; only its
     * number "analysis_dupont_node" reaches it.
     */
    Analysis_DUPONT_NODE(new MultiLangEnumBridge("价值树分析节点","ModuleEnum_88", "fi-bcm-business"),"76",
            "analysis_dupont_node",  new String[]{"1","3"},AnalysisDataPointCalculate.class,"","2"),
    ANALYSIS_DUPONT(new MultiLangEnumBridge("价值树分析","ModuleEnum_89", "fi-bcm-business"),"89","analysis_dupont", new String[]{"2"},null,"","2");

    /**
     * Numeric string from "60" to "89"; no constant uses "88", and "76" appears twice.
     */
    private final String type;
    /**
     * Distinct for every constant, which is why number lookups, unlike type lookups, always land
     * on a single constant.
     */
    private final String number;
    private final MultiLangEnumBridge bridge;
    /**
     * Data set codes accepted; components that list none get an empty array.
     */
    private final String[] datasetTypes;
    private final Class<AbstractCalculate> calculateClass;
    /**
     * Every constant passes an empty string here and "2" for scope.
     */
    private final String formId;
    private final String scope;

    /**
     * Arguments come as label, type, number, which is not the field order, so new constants must
     * follow this parameter order.
     */
    ModuleEnum(MultiLangEnumBridge bridge, String type, String number, String[] datasetTypes, Class calculateClass,String formId,String scope) {
        this.type = type;
        this.bridge = bridge;
        this.number = number;
        this.datasetTypes = datasetTypes;
        this.calculateClass = calculateClass;
        this.formId = formId;
        this.scope = scope;
    }

    /**
     * Trims the input first, so " 64" finds the stacked bar chart. Null throws
     * NullPointerException from trim, and an unmatched code returns the pie chart rather than
     * null.
     */
    public static ModuleEnum getModuleByType(String type) {
        for (ModuleEnum value : ModuleEnum.values()) {
            if (value.getType().equals(type.trim())) {
                return value;
            }
        }
        return ModuleEnum.Analysis_PIE_CHART_PIE;
    }

    /**
     * No trimming here; a null or unknown number returns the pie chart, because equals(null) is
     * false for each constant.
     */
    public static ModuleEnum getModuleByNumber(String number) {
        for (ModuleEnum value : ModuleEnum.values()) {
            if (value.getNumber().equals(number)) {
                return value;
            }
        }
        return ModuleEnum.Analysis_PIE_CHART_PIE;
    }

    /**
     * Exact match only: " analysis_pie_chart_pie" and null both give false.
     */
    public static Boolean containNumber(String number) {
        boolean flag = false;
        for (ModuleEnum value : ModuleEnum.values()) {
            if (value.getNumber().equals(number)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Unlike getModuleByType, this does not trim: containsType(" 64") is false while
     * getModuleByType(" 64") still finds the stacked bar chart.
     */
    public static Boolean containsType(String type) {
        boolean flag = false;
        for (ModuleEnum value : ModuleEnum.values()) {
            if (value.getType().equals(type)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Returns the stored array itself, so writes to it change the constant for all callers.
     */
    public String[] getDatasetTypes() {
        return datasetTypes;
    }

    /**
     * A null class is replaced by the pie chart's AnalysisPieCalculate. The recursion stops after
     * one step because that constant's class is non-null.
     */
    public Class<AbstractCalculate> getCalculateClass() {
        if (this.calculateClass != null) {
            return this.calculateClass;
        }
        return Analysis_PIE_CHART_PIE.getCalculateClass();
    }

    public String getFormId() {
        return formId;
    }

    /**
     * Matches on the trimmed input but returns the original input when nothing matches. For
     * example, "99" gives "99", " 64 " gives "analysis_bar_chart_bar", and null throws from trim.
     */
    public static String getNumberByType(String type) {
        for (ModuleEnum value : ModuleEnum.values()) {
            if (value.getType().equals(type.trim())) {
                return value.getNumber();
            }
        }
        return type;
    }
}
