/*
 * Registers the preset report modules: each pairs a localized name with a numeric type id, a
 * string number, the dataset types it accepts, the front-end form it loads and a scope, which is
 * "1" for every constant. Type and number each identify a module, and the static helpers translate
 * between them. The two get helpers return PIE for any non-null key that matches nothing, so
 * containsType or containNumber is needed to tell a missing module from a real pie chart.
 */
package kd.epm.far.business.common.enums;

import kd.epm.far.common.common.enums.MultiLangEnumBridge;

/**
 * 预置模组枚举类
 */
public enum ModuleEnum {
    /**
     * VAR is the only module accepting dataset types "1" and "3"; TOC and REPORT_INFO accept only
     * "1", and every other module accepts only "2".
     */
    VAR(new MultiLangEnumBridge("数据点", "ModuleEnum_0", "epm-far-business"),"1","data",new String[]{"1","3"},"","1"),
    STACKED_COLUMNAR(new MultiLangEnumBridge("堆积柱状图", "ModuleEnum_2", "epm-far-business"),"2","stackedcolumnar",new String[]{"2"},"fidm_columnar","1"),
    PIE(new MultiLangEnumBridge("饼图", "ModuleEnum_3", "epm-far-business"),"3","pie",new String[]{"2"},"fidm_pie","1"),
    STACKED_BAR(new MultiLangEnumBridge("堆积条形图", "ModuleEnum_4", "epm-far-business"),"4","stackedbar",new String[]{"2"},"fidm_columnar","1"),
    CLUSTERED_BAR(new MultiLangEnumBridge("簇状条形图", "ModuleEnum_5", "epm-far-business"),"5","clusteredbar",new String[]{"2"},"fidm_columnar","1"),
    CLUSTERED_COLUMNAR(new MultiLangEnumBridge("簇状柱状图", "ModuleEnum_6", "epm-far-business"),"6","clusteredcolumnar",new String[]{"2"},"fidm_columnar","1"),
    LINE(new MultiLangEnumBridge("折线图", "ModuleEnum_7", "epm-far-business"),"7","line",new String[]{"2"},"fidm_columnar","1"),
    DOUGHNUT(new MultiLangEnumBridge("环形图", "ModuleEnum_8", "epm-far-business"),"8","doughnut",new String[]{"2"},"fidm_pie","1"),
    AREA(new MultiLangEnumBridge("堆积面积图", "ModuleEnum_9", "epm-far-business"),"9","area",new String[]{"2"},"fidm_columnar","1"),
    REPORT_SECTION(new MultiLangEnumBridge("报表切片", "ModuleEnum_10", "epm-far-business"),"10","report_section",new String[]{"2"},"","1"),
    TOC(new MultiLangEnumBridge("目录", "ModuleEnum_11", "epm-far-business"),"11","toc",new String[]{"1"},"","1"),
    LINE_STACKED_COLUMNAR(new MultiLangEnumBridge("折线堆积柱状图", "ModuleEnum_12", "epm-far-business"),"12","linestackedcloumnar",new String[]{"2"},"fidm_linecolumnar","1"),
    LINE_CLUSTERED_COLUMNAR(new MultiLangEnumBridge("折线簇状柱状图", "ModuleEnum_13", "epm-far-business"),"13","lineclusteredcolumnar",new String[]{"2"},"fidm_linecolumnar","1"),
    TABLE(new MultiLangEnumBridge("表格", "ModuleEnum_14", "epm-far-business"),"14","table",new String[]{"2"},"fidm_table","1"),
    REPORT_INFO(new MultiLangEnumBridge("编报信息", "ModuleEnum_15", "epm-far-business"),"15","report_info",new String[]{"1"},"fidm_report_info","1"),
    EB_REPORT_SECTION(new MultiLangEnumBridge("预算报表切片", "ModuleEnum_16", "epm-far-business"),"16","eb_report_section",new String[]{"2"},"","1"),
    ;

    private final String type; //类型ID

    private final String number; //编码

    private final MultiLangEnumBridge bridge;

    private final String[] datasetTypes; //支持的数据集类型

    /**
     * Several modules share a form: the stacked and clustered bar and column charts, LINE and AREA
     * all use fidm_columnar, while VAR, TOC and both report-section modules have an empty string.
     */
    private final String formId; //模组前端动态加载类

    private final String scope;
    /**
     * Arguments run name bridge, type, number, dataset types, form id, scope, which differs from
     * the field order; new constants must follow this order.
     */
    ModuleEnum(MultiLangEnumBridge bridge, String type, String number, String[] datasetTypes, String formId, String scope) {
        this.type = type;
        this.bridge = bridge;
        this.number = number;
        this.datasetTypes = datasetTypes;
        this.formId = formId;
        this.scope = scope;
    }


    /**
     * Trims the argument before comparing, so " 14 " finds TABLE; a null argument throws
     * NullPointerException from trim, and an unmatched one returns PIE.
     */
    public static ModuleEnum getModuleByType(String type) {
        for (ModuleEnum value : ModuleEnum.values()) {
            if (value.getType().equals(type.trim())) {
                return value;
            }
        }
        return PIE;
    }


    /**
     * Unlike the type lookup, the number is not trimmed, so " pie" misses; null and unmatched
     * numbers both return PIE.
     */
    public static ModuleEnum getModuleByNumber(String number) {
        for (ModuleEnum value : ModuleEnum.values()) {
            if (value.getNumber().equals(number)) {
                return value;
            }
        }
        return PIE;
    }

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
     * Null becomes an empty string, which no type equals, so it yields false instead of throwing.
     */
    public static Boolean containsType(String type) {
        type = type == null ? "" : type.trim();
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

    public String[] getDatasetTypes() {
        return datasetTypes;
    }

    public String getFormId() {
        return formId;
    }

    public String getScope() {
        return scope;
    }


    /**
     * Trims for the comparison but, on no match, hands back the argument as given, e.g. " 3 "
     * gives "pie" while " 99 " comes back with its spaces.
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
