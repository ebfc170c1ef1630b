/*
 * Fills a DatasetDto for a saved dataset from two records: the cached dataset header (id, name,
 * number, type) and its single-source detail row. buildDataSetDto is the entry point. For any
 * status other than EDIT it hands off to buildNewDataSetDto, which is empty here, and returns with
 * only the source id and type set. In edit mode it sets identity, or "_copy" names when copying,
 * and resolves the source type through buildSrcType. It then copies fields by source kind and
 * finally copies the grouping, ordering, top and raw data columns.
 */
package kd.epm.far.business.common.dataset.operatestrategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetMetadataVo;
import kd.epm.far.business.common.dataset.dto.DatasetVoucherVo;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;

public class QueryDataSetOperate implements IDataSetOperate{

    @Override
    public DatasetDto buildDataSetDto(DatasetDto datasetDto, OperationStatus status, long datasetId, Boolean isCopy) {
        DynamicObject datasetDy = BusinessDataServiceHelper.loadSingleFromCache(datasetId, "fidm_dataset", "id,name,number,discmodel.id,type");
        DynamicObject dataSetSingleObj = getDataSetDynamicObject(datasetId, "dataset",
            "fidm_dataset_single",
            "datasrctype,datasrcid,extendsmodelid,extendsmodelnumber,expression,value,defvalue,groupby,orderby,asc,top,dimnum,component.id,membernum,ebdataset,data");
        // Either lookup coming back null stops the build with a localized "data error" business
        // exception.
        if (datasetDy == null || dataSetSingleObj == null) {
            throw new KDBizException(
                    ResManager.loadKDString("数据错误。", "DatasetSingleNewPlugin_1", "epm-far-business", new Object[0]));
        }
        Long dataSetSrcId = dataSetSingleObj.getLong("datasrcid");
        datasetDto.setDataSrcId(dataSetSrcId);
        datasetDto.setType(datasetDy.getString("type"));
        // A null status takes the same early-return path as any non-edit status, so none of the
        // fields below are filled.
        if (Objects.isNull(status)
                || !status.equals(OperationStatus.EDIT)) {
            buildNewDataSetDto(datasetDto, status);
            return datasetDto;
        }
        // Boolean.TRUE.equals lets a null isCopy count as false. In copy mode the id is left
        // unset, and number "DS01" becomes "DS01_copy".
        if (Boolean.TRUE.equals(isCopy)) {
            datasetDto.setNumber(datasetDy.getString("number") + "_copy");
            datasetDto.setName(DatasetServiceHelper.addPostfix(datasetDy.getLocaleString("name"), "_copy"));
        } else {
            datasetDto.setId(datasetDy.getLong("id"));
            datasetDto.setNumber(datasetDy.getString("number"));
        // The name arrives either as a Map of locale to text, which becomes a LocaleString, or as
        // some other object, whose toString is used.
        Object name = datasetDy.get("name");
            if (name instanceof Map) {
                datasetDto.setName(LocaleString.fromMap((Map)name));
            } else {
                datasetDto.setName(name.toString());
            }
        }
        buildSrcType(datasetDto, dataSetSingleObj);
        // This re-reads the raw column, not the type resolved into the DTO. A CURRENT_MODEL source
        // therefore lands in the final else branch even after buildSrcType maps it to a concrete
        // model type.
        String dataSrcType = dataSetSingleObj.getString("datasrctype");
        if (DataSrcTypeEnum.ISC_METADATA.getType().equals(dataSrcType) || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(dataSrcType) || DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(dataSrcType)
        ) {
            String data = dataSetSingleObj.getString("data");
            // The JSON in the data column is parsed into DatasetDataVo. When the result is null,
            // metadata, voucher and value are all skipped.
            DatasetDataVo datasetDataVo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {});
            if(Objects.nonNull(datasetDataVo)){
                DatasetMetadataVo datasetMetadataVo = datasetDataVo.getMetadata();
                if(Objects.nonNull(datasetMetadataVo)){
                    Long metadataId = datasetMetadataVo.getMetadataId();
                    String metadataType = datasetMetadataVo.getMetadataType();
                    datasetDto.setMetadataType(metadataType);
                    datasetDto.setMetadataId(metadataId);
                }

                // Metadata and voucher parts are handled independently, so either one, both or
                // neither may be present in the parsed data.
                DatasetVoucherVo datasetVoucherVo = datasetDataVo.getDatasetVoucherVo();
                if(Objects.nonNull(datasetVoucherVo)){
                    datasetDto.setVoucherId(datasetVoucherVo.getId());
                    datasetDto.setVoucherNumber(datasetVoucherVo.getVoucherNumber());
                    datasetDto.setVoucherType(datasetVoucherVo.getVoucherType());
                }
                datasetDto.setValue(dataSetSingleObj.getString("value"));
            }
            // The expression is copied only when non-empty, so an empty column leaves whatever the
            // DTO already held.
            if(StringUtils.isNotEmpty(dataSetSingleObj.getString("expression"))){
                datasetDto.setExpression(dataSetSingleObj.getString("expression"));
            }

        }else if (DataSrcTypeEnum.CM_TEMPLATE.getType().equals(dataSrcType)) {
            String data = dataSetSingleObj.getString("data");
            DatasetDataVo datasetDataVo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {});
            // Template id and area are set only when both the parsed data and its template part
            // exist, but expression, model and value are always copied.
            if(Objects.nonNull(datasetDataVo) && Objects.nonNull(datasetDataVo.getTemplate())){
                datasetDto.setTemplateId(datasetDataVo.getTemplate().getTemplateId());
                datasetDto.setArea(datasetDataVo.getTemplate().getArea());
            }
            datasetDto.setExpression(dataSetSingleObj.getString("expression"));
            datasetDto.setExtendsModelId(dataSetSingleObj.getLong("extendsmodelid"));
            datasetDto.setExtendsModelNumber(dataSetSingleObj.getString("extendsmodelnumber"));
            datasetDto.setValue(dataSetSingleObj.getString("value"));
        }else {
            datasetDto.setValue("FMONEY");
            datasetDto.setDetails(datasetDto.buildDetails());
            datasetDto.setDefValue("3");
            datasetDto.setExtendsModelId(dataSetSingleObj.getLong("extendsmodelid"));
            datasetDto.setComponentId(dataSetSingleObj.getLong("component.id"));
            datasetDto.setExtendsModelNumber(dataSetSingleObj.getString("extendsmodelnumber"));
            datasetDto.setExpression(dataSetSingleObj.getString("expression"));
            datasetDto.setValue(dataSetSingleObj.getString("value"));
            datasetDto.setDefValue(dataSetSingleObj.getString("defvalue"));
            datasetDto.setDimNum(dataSetSingleObj.getString("dimnum"));
            datasetDto.setMemberNum(dataSetSingleObj.getString("membernum"));
            datasetDto.setEbDataset(dataSetSingleObj.getString("ebdataset"));
        }
        datasetDto.setDataSrcId(dataSetSingleObj.getLong("datasrcid"));
        datasetDto.setGroupBy(dataSetSingleObj.getString("groupby"));
        datasetDto.setOrderBy(dataSetSingleObj.getString("orderby"));
        datasetDto.setAsc(dataSetSingleObj.getString("asc"));
        // Top is read as an int, unlike the other common fields, which are copied as strings.
        datasetDto.setTop(dataSetSingleObj.getInt("top"));
        datasetDto.setData(dataSetSingleObj.getString("data"));
        return datasetDto;
    }

    /**
     * Left empty, so non-edit statuses get only the source id and type set in buildDataSetDto.
     */
    @Override
    public void buildNewDataSetDto(DatasetDto datasetDto, OperationStatus status) {

    }

    @Override
    public void buildSrcType(DatasetDto datasetDto, DynamicObject dataSetSingleObj) {
        // CURRENT_MODEL is resolved to a concrete model source type. This is done by loading the
        // fidm_model row for the DTO's source id and matching its modeltype against CM, EB and
        // RPT.
        String dataSrcType = dataSetSingleObj.getString("datasrctype");
        if (DataSrcTypeEnum.CURRENT_MODEL.getType().equals(dataSrcType)) {
            Long dataSrcId = datasetDto.getDataSrcId();
            DynamicObject dataModelObj = getDataSetDynamicObject(dataSrcId, "id", "fidm_model", "modeltype");
            String modelType = dataModelObj.getString("modeltype");
            if (DisModelTypeEnum.CM.getType().equals(modelType)) {
                dataSrcType = DataSrcTypeEnum.MERGE_MODEL.getType();
            } else if (DisModelTypeEnum.EB.getType().equals(modelType)) {
                dataSrcType = DataSrcTypeEnum.EB_MODEL.getType();
            } else if (DisModelTypeEnum.RPT.getType().equals(modelType)) {
                dataSrcType = DataSrcTypeEnum.RPT_MODEL.getType();
            }
            datasetDto.setDataSrcType(dataSrcType);
        }else if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(dataSrcType) ||
                DataSrcTypeEnum.RPT_MODEL.getType().equals(dataSrcType) ||
                DataSrcTypeEnum.EB_MODEL.getType().equals(dataSrcType) ||
                DataSrcTypeEnum.ISC_METADATA.getType().equals(dataSrcType) ||
                DataSrcTypeEnum.EPM_VOUCHER.getType().equals(dataSrcType) ||
                DataSrcTypeEnum.CM_TEMPLATE.getType().equals(dataSrcType) ){
            // The listed model, metadata, voucher and template types pass through as stored.
            datasetDto.setDataSrcType(dataSrcType);
        }else if (DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(dataSrcType)){
                datasetDto.setDataSrcType(dataSrcType);
        }else {
            // Any other source type, including null, is rejected with a localized message saying
            // display attributes support only the consolidation, financial and budget systems.
            throw new KDBizException(
                    ResManager.loadKDString("展示属性只支持合并、财务、预算体系", "DatasetSingleNewPlugin_60", "epm-far-business", new Object[0]));
        }
    }
}
