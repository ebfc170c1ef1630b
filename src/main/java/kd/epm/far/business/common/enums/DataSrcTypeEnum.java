/*
 * Defines the kinds of data source as constants, each with a localized display name, a string code
 * and a form id, and resolves a code back to its constant. Lookup by code returns null when
 * nothing matches. getEnumByDisType goes the other way: it resolves a DisModelTypeEnum code first,
 * and DisModelTypeEnum.getEnumByType throws for an unknown code. Callers should always go by the
 * code string, because the codes are not in declaration order.
 */
package kd.epm.far.business.common.enums;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.common.common.enums.MultiLangEnumBridge;

/**
 * 数据源类型
 */
public enum DataSrcTypeEnum {

    /**
     * CURRENT_MODEL is declared first but has code "5", so ordinal() and the code never agree for
     * this enum.
     */
    CURRENT_MODEL(new MultiLangEnumBridge("当前体系", "DataSrcTypeEnum_5" ,"epm-far-business"), "5","current"),
    /**
     * MERGE_MODEL, COMPONENT, RPT_MODEL, CM_TEMPLATE and BCM_ISC_METADATA all share the form id
     * "bcm_model", so a form id cannot be mapped back to a single constant.
     */
    MERGE_MODEL(new MultiLangEnumBridge("合并体系","DataSrcTypeEnum_1","epm-far-business"),"1","bcm_model"),
    INTEGRATION_SCHEME(new MultiLangEnumBridge("集成方案","DataSrcTypeEnum_2","epm-far-business"),"2","integrated_scheme"),
    INTEGRATED_DATA_SOURCE(new MultiLangEnumBridge("集成数据源","DataSrcTypeEnum_3","epm-far-business"),"3","integrated_data"),
    COMPONENT(new MultiLangEnumBridge("报表切片","DataSrcTypeEnum_4","epm-far-business"),"4","bcm_model"),
    RPT_MODEL(new MultiLangEnumBridge("财务体系","DataSrcTypeEnum_6","epm-far-business"),"6","bcm_model"),
    EB_MODEL(new MultiLangEnumBridge("预算体系","DataSrcTypeEnum_7","epm-far-business"),"7","epm_model"),
    ISC_METADATA(new MultiLangEnumBridge("集成对象","DataSrcTypeEnum_8","epm-far-business"),"8","isc_metadata_schema"),
    // 报表模板数据源
    CM_TEMPLATE(new MultiLangEnumBridge("报表-合并报表","DataSrcTypeEnum_9","epm-far-business"),"9","bcm_model"),

    EPM_VOUCHER(new MultiLangEnumBridge("EPM数据查询","DataSrcTypeEnum_10","epm-far-business"),"10","epdm_dm"),

    BCM_ISC_METADATA(new MultiLangEnumBridge("合并报表-集成源","DataSrcTypeEnum_11","epm-far-business"),"11","bcm_model"),
    ;
    private final String type;
    private final MultiLangEnumBridge bridge;

    private final String formId;

    DataSrcTypeEnum(MultiLangEnumBridge bridge, String type, String formId) {
        this.type = type;
        this.bridge = bridge;
        this.formId = formId;
    }

    /**
     * Scans the constants in declaration order for an exact, case-sensitive code match. An unknown
     * code or a null code returns null, so callers must check the result, as
     * DisModelTypeEnum.getModelType does.
     */
    public static DataSrcTypeEnum getByType(String type){
        for (DataSrcTypeEnum value : DataSrcTypeEnum.values()) {
            if (value.getType().equals(type)) {
                return value;
            }
        }
        return null;
    }


    public String getType() {
        return type;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public String getFormId() {
        return formId;
    }

    public String getName() {
        return getBridge().loadKDString();
    }

    /**
     * Builds a new list ["1", "4", "6"] on each call. CM_TEMPLATE and BCM_ISC_METADATA are not in
     * it, even though they use the same form id.
     */
    public static List<String> getBcmModelType(){
        return Lists.newArrayList(MERGE_MODEL.getType(),COMPONENT.getType(),RPT_MODEL.getType());
    }

    /**
     * The delegated lookup throws on an unknown code, so the switch never sees null. A known model
     * type without a case here also throws: "5" resolves to BCM_ISC_METADATA, which reaches the
     * default branch.
     */
    public static DataSrcTypeEnum getEnumByDisType(String type){
        DisModelTypeEnum enumByType = DisModelTypeEnum.getEnumByType(type);
        switch (enumByType){
            case CM:
                return DataSrcTypeEnum.MERGE_MODEL;
            case EB:
                return DataSrcTypeEnum.EB_MODEL;
            case RPT:
                return DataSrcTypeEnum.RPT_MODEL;
            case METADATA:
                return DataSrcTypeEnum.ISC_METADATA;
            case EPM_VOUCHER:
                return DataSrcTypeEnum.EPM_VOUCHER;
            default:
                throw new KDBizException(ResManager.loadKDString("未知的数据源类型,暂不支持。","DisModelTypeEnum_Desc_2","epm-far-business"));
        }
    }

}
