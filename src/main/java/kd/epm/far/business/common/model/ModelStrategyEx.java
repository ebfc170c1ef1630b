/*
 * Holds the model, dimension, dimension-member and dimension F7 adapters for one disclosure model.
 * Each getter throws a localized business exception when its adapter is null. The first
 * constructor loads the model through ModelAdapter and takes the model id and type from it. The
 * second takes the id and type directly and leaves the model adapter null, so getModel then always
 * throws.
 */
package kd.epm.far.business.common.model;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.adapter.DimMemberAdapter;
import kd.epm.far.business.common.model.adapter.DimensionAdapter;
import kd.epm.far.business.common.model.adapter.DimensionF7Adapter;
import kd.epm.far.business.common.model.adapter.ModelAdapter;

public class ModelStrategyEx extends AbstractModelStrategy {

    public ModelStrategyEx(Long dmModelId) {

        this.modelAdapter = new ModelAdapter(dmModelId);
        // The id passed to the other adapters comes from the loaded model info, not straight from
        // the constructor argument.
        modelId = this.modelAdapter.getModelInfo().getModelId();
        modelTypeEnum = DisModelTypeEnum.getEnumByType(this.modelAdapter.getModelInfo().getModelType());
        this.dimensionAdapter = new DimensionAdapter(modelId, modelTypeEnum);
        // The dimension adapter must exist first, because the member adapter is given it.
        this.dimMemberAdapter = new DimMemberAdapter(modelId, modelTypeEnum, dimensionAdapter);
        this.dimensionF7Adapter = new DimensionF7Adapter(modelId, modelTypeEnum);
    }

    public ModelStrategyEx(Long modelId, String modelTypeEnumStr) {
        this.modelId = modelId;
        // The type string is mapped through DisModelTypeEnum.getEnumByType; no ModelAdapter is
        // created on this path.
        modelTypeEnum = DisModelTypeEnum.getEnumByType(modelTypeEnumStr);
        this.dimensionAdapter = new DimensionAdapter(modelId, modelTypeEnum);
        this.dimMemberAdapter = new DimMemberAdapter(modelId, modelTypeEnum, dimensionAdapter);
        this.dimensionF7Adapter = new DimensionF7Adapter(modelId, modelTypeEnum);
    }

    private Long modelId;
    private DisModelTypeEnum modelTypeEnum;

    private ModelAdapter modelAdapter;
    private DimensionAdapter dimensionAdapter;
    private DimMemberAdapter dimMemberAdapter;
     private DimensionF7Adapter dimensionF7Adapter;



    /**
     * Throws a localized business exception when the object was built with the id-and-type
     * constructor.
     */
    public ModelAdapter getModel() {
        if (this.modelAdapter == null) {
            throw new KDBizException(ResManager.loadKDString("披露体系数据不存在。", "ModelStrategyEx_1",
                    "epm-far-business"));
        }
        return this.modelAdapter;
    }

    public DimensionAdapter getDim() {
        if (this.dimensionAdapter == null) {
            throw new KDBizException(ResManager.loadKDString("维度数据不存在。", "ModelStrategyEx_2",
                    "epm-far-business"));
        }
        return this.dimensionAdapter;
    }

    public DimMemberAdapter getDimMember() {
        if (this.dimMemberAdapter == null) {
            throw new KDBizException(ResManager.loadKDString("维度数据不存在。", "ModelStrategyEx_2",
                    "epm-far-business"));
        }
        return this.dimMemberAdapter;
    }

    public DimensionF7Adapter getDimensionF7() {
        if (this.dimensionF7Adapter == null) {
            throw new KDBizException(ResManager.loadKDString("维度数据不存在。", "ModelStrategyEx_2",
                    "epm-far-business"));
        }
        return this.dimensionF7Adapter;
    }

}
