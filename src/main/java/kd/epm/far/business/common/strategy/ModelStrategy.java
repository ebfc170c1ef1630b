/*
 * Picks the IModel implementation for a model type and checks that the current user may use every
 * model a data set draws from. checkUseModels finds the data set's single rows and skips those
 * whose source type needs no check. For each remaining source model it asks the matching
 * strategy's isUser, failing on the first denial.
 */
package kd.epm.far.business.common.strategy;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;

public class ModelStrategy {

    /**
     * Returns a new strategy instance per call; any type other than CM, RPT or EB raises a
     * business error.
     */
    public static IModel getStrategy(DisModelTypeEnum typeEnum){
        switch (typeEnum) {
            case CM: return new CMModel();
            case RPT: return new RPTModel();
            case EB: return new EBModel();
            default:
                throw new KDBizException(ResManager.loadKDString("暂不支持该类型。", "FarModelStrategy_0", "epm-far-business"));
        }
    }

    public static void checkUseModels(Long datasetId, String type) {
        // A blank type is read from the fidm_dataset row. If that row is missing, type stays blank
        // and falls through to the multi-value branch.
        if (StringUtils.isBlank(type)) {
            DynamicObject fidmDataset = QueryServiceHelper.queryOne("fidm_dataset",
                    "id,number,type",
                    new QFilter("id", "=", datasetId).toArray());
            if (!Objects.isNull(fidmDataset)) {
                type = fidmDataset.getString("type");
            }
        }
        DynamicObject[] datasets = null;
        // Types "1" and "2" take single rows by dataset id directly. Any other type goes through
        // fidm_dataset_multivalue rows with formulatype "1" and loads the singles they reference
        // by id.
        if ("1".equals(type) || "2".equals(type)) {
            datasets = BusinessDataServiceHelper.load("fidm_dataset_single",
                    "id,datasrctype,datasrcid",
                    new QFilter("dataset", "=", datasetId).toArray());
        } else {
             DynamicObject[] multiDatasets = BusinessDataServiceHelper.load("fidm_dataset_multivalue",
                    "single.id",
                    new QFilter("dataset", "=", datasetId).and(new QFilter("formulatype", "=", "1")).toArray());
            Set<Long> ids = Arrays.stream(multiDatasets).map(c -> c.getLong("single.id")).collect(Collectors.toSet());
            datasets = BusinessDataServiceHelper.load("fidm_dataset_single",
                    "id,datasrctype,datasrcid",
                    new QFilter("id", "in", ids).toArray());
        }
        if (Objects.isNull(datasets)) {
            return;
        }
        for (int i = 0; i < datasets.length; i++) {
            DynamicObject dataset = datasets[i];
            Long modelId = dataset.getLong("datasrcid");
            String dataSrcType = dataset.getString("datasrctype");
            //大OM-ISC数据集-不需要设置
            if (DataSrcTypeEnum.ISC_METADATA.getType().equals(dataSrcType) ||
                    DataSrcTypeEnum.EPM_VOUCHER.getType().equals(dataSrcType) ||
                    DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(dataSrcType)) {
                // Rows of these source types are not permission-checked.
                continue;
            }
            // The strategy comes from the source type and model id; isUser reruns its model query
            // for each row.
            IModel farModel = ModelStrategy.getStrategy(DisModelTypeEnum.getModelType(dataset.getString("datasrctype"), modelId));
            if (!farModel.isUser(modelId)) {
                throw new KDBizException(ResManager.loadKDString("没有该数据来源体系权限,无法操作该数据集。", "IFarModel_02", "epm-far-business"));
            }
        }
    }



}
