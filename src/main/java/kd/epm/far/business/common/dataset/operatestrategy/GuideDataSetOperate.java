/*
 * Fills a DatasetDto for the guided dataset editor from the stored dataset header and its
 * single-dataset settings record. buildDataSetDto loads both records by dataset id, copies
 * identity fields (suffixed when copying) and every settings field into the dto, and fails when
 * either record is missing. buildSrcType decides the source type stored on the dto, and
 * buildNewDataSetDto defaults it for new, non-edit forms.
 */
package kd.epm.far.business.common.dataset.operatestrategy;

import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;

public class GuideDataSetOperate implements IDataSetOperate {

    @Override
    public DatasetDto buildDataSetDto(DatasetDto datasetDto, OperationStatus status, long datasetId, Boolean isCopy) {

        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(datasetId, "fidm_dataset", "id,name,number,discmodel.id");
        QFilter qFilter = new QFilter("dataset", "=", datasetId);
        // The settings record is linked through its "dataset" field; queryOne returns at most one
        // row, so only the first match is used.
        DynamicObject dataSetSingleEntity = QueryServiceHelper.queryOne("fidm_dataset_single",
                "datasrctype,datasrcid,extendsmodelid,extendsmodelnumber,expression,value,defvalue,groupby,orderby,asc,top,dimnum,component.id,membernum,ebdataset",
                qFilter.toArray());

        if (dyn != null && dataSetSingleEntity != null) {
            // A copy keeps no id, so it is saved as a new record. The number and every localized
            // name get the "_copy" suffix.
            if(Boolean.TRUE.equals(isCopy)){
                datasetDto.setNumber(dyn.getString("number") + COPY_POSTFIX);
                datasetDto.setName(DatasetServiceHelper.addPostfix(dyn.getLocaleString("name"), COPY_POSTFIX));
            } else {
                datasetDto.setId(dyn.getLong("id"));
                datasetDto.setNumber(dyn.getString("number"));
                Object name = dyn.get("name");
                // The name may come back as a locale map or as a plain value, and both are turned
                // into the dto's name.
                if (name instanceof Map) {
                    datasetDto.setName(LocaleString.fromMap((Map<String, String>) name));
                } else {
                    datasetDto.setName(name.toString());
                }
            }

            buildSrcType(datasetDto, dataSetSingleEntity);
            datasetDto.setDataSrcId(dataSetSingleEntity.getLong("datasrcid"));
            datasetDto.setExtendsModelId(dataSetSingleEntity.getLong("extendsmodelid"));
            datasetDto.setComponentId(dataSetSingleEntity.getLong("component.id"));
            datasetDto.setExtendsModelNumber(dataSetSingleEntity.getString("extendsmodelnumber"));
            datasetDto.setExpression(dataSetSingleEntity.getString("expression"));
            datasetDto.setValue(dataSetSingleEntity.getString("value"));
            datasetDto.setDefValue(dataSetSingleEntity.getString("defvalue"));
            datasetDto.setGroupBy(dataSetSingleEntity.getString("groupby"));
            datasetDto.setOrderBy(dataSetSingleEntity.getString("orderby"));
            datasetDto.setAsc(dataSetSingleEntity.getString("asc"));
            datasetDto.setTop(dataSetSingleEntity.getInt("top"));
            datasetDto.setDimNum(dataSetSingleEntity.getString("dimnum"));
            datasetDto.setMemberNum(dataSetSingleEntity.getString("membernum"));
            datasetDto.setEbDataset(dataSetSingleEntity.getString("ebdataset"));
            return datasetDto;
        } else {
            throw new KDBizException(ResManager.loadKDString("数据错误。", "DatasetSingleNewPlugin_1", "epm-far-business", new Object[0]));
        }
    }

    @Override
    public void buildSrcType(DatasetDto datasetDto, DynamicObject dataSetSingleEntity) {
        String datasrcType = dataSetSingleEntity.getString("datasrctype");
        if (Objects.nonNull(datasrcType)) {
            Long databaseSrcId = dataSetSingleEntity.getLong("datasrcid");
            Long dataSrcId = datasetDto.getDataSrcId();
            // Types "4" and "5" are kept as stored, whatever the source id.
            if ("4".equals(datasrcType) || "5".equals(datasrcType)) {
                datasetDto.setDataSrcType(datasrcType);
            } else {
                // A stored source equal to the caller's current source is reported as
                // CURRENT_MODEL. For example, stored "1" with id 100 and a dto id of 100 gives
                // CURRENT_MODEL, while a dto id of 200 keeps "1".
                if (dataSrcId.equals(databaseSrcId)) {
                    datasetDto.setDataSrcType(DataSrcTypeEnum.CURRENT_MODEL.getType());
                } else {
                    datasetDto.setDataSrcType(datasrcType);
                }
            }
        }
    }

    @Override
    public void buildNewDataSetDto(DatasetDto datasetDto, OperationStatus status) {
        // Any status other than EDIT, including null, starts the dataset on the current model;
        // editing leaves the type untouched.
        if (Objects.isNull(status) || !status.equals(OperationStatus.EDIT)) {
            datasetDto.setDataSrcType(DataSrcTypeEnum.CURRENT_MODEL.getType());
        }
    }
}
