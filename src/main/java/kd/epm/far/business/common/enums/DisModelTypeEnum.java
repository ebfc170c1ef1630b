/*
 * Defines the model types behind a disclosure, keyed by string code. It resolves them either from
 * a code or from a DataSrcTypeEnum code. Every lookup here throws KDBizException instead of
 * returning null, so callers can switch on the result directly.
 */
package kd.epm.far.business.common.enums;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.common.common.enums.MultiLangEnumBridge;

public enum DisModelTypeEnum {

    CM("1",new MultiLangEnumBridge("合并体系","DisModelTypeEnum_1","epm-far-business")),

    EB("2",new MultiLangEnumBridge("预算体系","DisModelTypeEnum_2","epm-far-business")),

    RPT("3",new MultiLangEnumBridge("财务体系","DisModelTypeEnum_3","epm-far-business")),

    METADATA("4",new MultiLangEnumBridge("集成对象","DisModelTypeEnum_4","epm-far-business")),

    BCM_ISC_METADATA("5",new MultiLangEnumBridge("合并-集成源","DisModelTypeEnum_6","epm-far-business")),
    
    EPM_VOUCHER("6",new MultiLangEnumBridge("凭证池","DisModelTypeEnum_7","epm-far-business")),

    ;

    private final String type;

    /**
     * Set only in the constructor and never read in this enum.
     */
    private MultiLangEnumBridge bridge;

    public String getType() {
        return type;
    }

    /**
     * Compares codes exactly and case-sensitively. A null or unknown code throws.
     */
    public static DisModelTypeEnum getEnumByType(String type){
        for (DisModelTypeEnum value : DisModelTypeEnum.values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("不支持的体系类型。","DisModelTypeEnum_Desc_1","epm-far-business"));
    }

    /**
     * 根据数据源类型判断体系类型
     */
    public static DisModelTypeEnum getModelType(String dataSrcType,Long dataSrcId){
        // The null check turns an unknown data source code into a business exception instead of a
        // NullPointerException in the switch.
        DataSrcTypeEnum type = DataSrcTypeEnum.getByType(dataSrcType);
        if (Objects.isNull(type)){
            throw new KDBizException(ResManager.loadKDString("未知的数据源类型,暂不支持。","DisModelTypeEnum_Desc_2","epm-far-business"));
        }
        switch (type){
            case CURRENT_MODEL:
                // This is the only branch that uses dataSrcId. It loads that model and converts
                // the model's own type code, so the id must identify a model, and an unsupported
                // model type throws.
                ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dataSrcId);
                String modeltype = modelStrategyEx.getModel().getModelInfo().getModelType();
                return DisModelTypeEnum.getEnumByType(modeltype);
            // Report slices and merge report templates count as merge models.
            case MERGE_MODEL:
            case COMPONENT:
            case CM_TEMPLATE:
                return DisModelTypeEnum.CM;
            case RPT_MODEL:
                return DisModelTypeEnum.RPT;
            case EB_MODEL:
                return DisModelTypeEnum.EB;
            case ISC_METADATA:
                return DisModelTypeEnum.METADATA;
            case BCM_ISC_METADATA:
                return DisModelTypeEnum.BCM_ISC_METADATA;
            case EPM_VOUCHER:
                return EPM_VOUCHER;
            // INTEGRATION_SCHEME ("2") and INTEGRATED_DATA_SOURCE ("3") reach this branch and
            // throw.
            default:
                throw new KDBizException(ResManager.loadKDString("未知的数据源类型,暂不支持。","DisModelTypeEnum_Desc_2","epm-far-business"));
        }
    }

    DisModelTypeEnum(String type, MultiLangEnumBridge bridge) {
        this.type = type;
        this.bridge = bridge;
    }


    /**
     * Returns true for "1" (CM) or "3" (RPT), ignoring case, so financial models are grouped with
     * merge models. A null code returns false.
     */
    public static boolean isCM(String type) {
        if(!(CM.getType().equalsIgnoreCase(type) || RPT.getType().equalsIgnoreCase(type))) {
            return false;
        }
        return true;
    }
}
