/*
 * Defines the per-type model strategy that CMModel, RPTModel and EBModel implement, plus shared
 * defaults and query helpers. Implementations pass their own table names to the default getModel
 * and getDimId overloads, which each run a single-row query. The constants give a default
 * dimension member for each short number.
 */
package kd.epm.far.business.common.strategy;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.common.common.enums.DimTypesEnum;

public interface IModel {

    /**
     * Default member number per dimension short number, used by CMModel and RPTModel; EBModel
     * declares its own field of this name that hides it.
     */
    Map<String, String> DEFAULT_VALUE = new ImmutableMap.Builder<String, String>()
            .put(DimTypesEnum.ENTITY.getShortNumber(), DimTypesEnum.ENTITY.getNumber())
            .put(DimTypesEnum.ACCOUNT.getShortNumber(), DimTypesEnum.ACCOUNT.getNumber())
            .put(DimTypesEnum.SCENARIO.getShortNumber(),"MRpt")
            .put(DimTypesEnum.YEAR.getShortNumber(), DimTypesEnum.YEAR.getNumber())
            .put(DimTypesEnum.PERIOD.getShortNumber(), "M_M01")
            .put(DimTypesEnum.PROCESS.getShortNumber(), "EIRpt")
            .put(DimTypesEnum.CURRENCY.getShortNumber(),"DC")
            .put(DimTypesEnum.AUDITTRIAL.getShortNumber(), "ATTotal")
            .put(DimTypesEnum.CHANGETYPE.getShortNumber(), "EndingBalance")
            .put(DimTypesEnum.DATASORT.getShortNumber(), "Actual")
            .build();

    /**
     * Appended to a short number missing from DEFAULT_VALUE in CMModel and RPTModel.
     */
    String DEFAULT_DIM_SUFFIX = "None";

    String getDimDefaultValue(String shortNumber);

    boolean isAdmin(Long modelId);

    boolean isUser(Long modelId);

    /**
     * Maps each dimension short number to a "number;name;id" string; dataSetNumber is read only by
     * EBModel.
     */
    Map<String, String> getDimensionNumber2nameMap(Long modelId, String dataSetNumber);

    List<DynamicObject> getAdminModels();

    DynamicObject getModel(Long modelId);
    /**
     * 模型管理员-用户-当前用户有权限的模型
     *
     * @return
     */
    List<DynamicObject> getUseModels();

    /**
     * 获取模型
     *
     * @param entityName
     * @param qfs
     * @return
     */
    default DynamicObject getModel(String entityName, QFilter[] qfs) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, "id,number,name,shownumber", qfs);
        // A missing model is a business error rather than a null return, so callers always get a
        // row.
        if (Objects.isNull(dynamicObject)) {
            throw new KDBizException(ResManager.loadKDString("体系不存在", "IFarModel_01", "epm-far-business"));
        }
        return dynamicObject;
    }

    /**
     * 根据模型Id,维度编码获取维度id
     *
     * @param modelId
     * @param number
     * @return
     */
    Long getDimId(Long modelId, String number);

    default Long getDimId(Long modelId, String entityName, String number) {
        // Matches on both model and number, and expects a matching dimension row to exist, because
        // the result is read without a null check.
        DynamicObject dimension = QueryServiceHelper.queryOne(entityName, "id",
                new QFilter("model", "=", modelId).and(new QFilter("number", "=", number)).toArray());
        return dimension.getLong("id");
    }



    //返回默认的模型下的数据集
    default  String getDefaultDataSetByModelIdAndDataSetId(Long modelId, Long datasetId) {
        // The model type decides the path: only an EB model looks up the data set's ebdataset in
        // fidm_dataset_single. Any other type, or no matching row, returns the empty string.
        ModelStrategyEx modelStrategyEx=new ModelStrategyEx(modelId);
        String modeltype = modelStrategyEx.getModel().getModelInfo().getModelType();
        DisModelTypeEnum enumByType = DisModelTypeEnum.getEnumByType(modeltype);
        String defaultDataSet="";
        if(enumByType==DisModelTypeEnum.EB){
            QFilter qFilter = new QFilter("dataset", "=", datasetId);
            DynamicObject entry = QueryServiceHelper.queryOne("fidm_dataset_single", "ebdataset", qFilter.toArray());
            if(entry!=null){
                defaultDataSet=entry.getString("ebdataset");
            }
        }

        return  defaultDataSet;
    }



}
