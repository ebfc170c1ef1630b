/*
 * Builds the API outputs for formula-based data retrieval from a dataset. getColumnAndFilter
 * returns the dataset's variable and dimension filters, plus column descriptions when the dataset
 * is multi-row. getPreviewData checks the dataset expression and turns the caller's dimension and
 * member list into DimensionInfo objects through getDimensionInfos. It then runs FidmDataSet and
 * maps the result onto the output's message, or onto its data and success flag. getDimensionInfos
 * finds the dataset's single-value record, either directly or through a multi-value record, and
 * takes its data source model id. It then resolves member ids in a different way for each model
 * type.
 */
package kd.epm.far.business.epmclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.bcm.dto.MemberRange;
import kd.epm.far.business.bcm.dto.MemberRangeInput;
import kd.epm.far.business.bcm.dto.MemberRangeResult;
import kd.epm.far.business.common.dataset.FidmDataSet;
import kd.epm.far.business.common.dataset.dto.DataSet;
import kd.epm.far.business.common.dataset.dto.DatasetVarAndDim;
import kd.epm.far.business.common.dataset.filter.DatasetFilterHelper;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.expression.dto.calc.DataSetCaclColumn;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.epmclient.dto.EpmApiOutput;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 公式取数数据传输服务帮助类.
 */
public class EpmDataSetServiceHelper {

    private EpmDataSetServiceHelper() {

    }

    /**
     * 获取数据集过滤器.
     *
     * @param modelId          模型id
     * @param chapterId        报告id
     * @param dataSetId        数据集id
     * @param dataSetFormulaId 数据集公式id
     * @return 过滤器
     */
    public static EpmApiOutput getColumnAndFilter(long modelId, long chapterId, long dataSetId,
                                                  long dataSetFormulaId) {
        // The result map holds at most two keys: "filters" always, and "columns" only for
        // multi-row datasets.
        Map<String, Object> result = new HashMap<>(2);

        DatasetVarAndDim filter = DatasetServiceHelper.getVarAndDimVar(modelId, dataSetId, chapterId, true);
        result.put("filters", filter);

        DataSet dataSet = DatasetServiceHelper.getDataSet(modelId, dataSetId);
        // A missing dataset, or any type other than multi-row, leaves the output with only the
        // "filters" entry.
        if(dataSet != null && DataSetTypeEnum.MULTIPLE_ROW.getType().equals(dataSet.getType())){
            List<Map<String, Object>> colunmMapList = DatasetFilterHelper.invokeDatasetFilterColumn(modelId, dataSetId);
            List<DataSetCaclColumn> columns = new ArrayList<>(colunmMapList.size());
            for(Map<String, Object> columnMap : colunmMapList){
                DataSetCaclColumn column = new DataSetCaclColumn();
                // Both id and number come from the "number" entry. A column map that lacks number,
                // name, type or col_type throws NullPointerException at toString.
                column.setId(columnMap.get("number").toString());
                column.setNumber(columnMap.get("number").toString());
                column.setName(columnMap.get("name").toString());
                column.setType(columnMap.get("type").toString());
                column.setCol_type(columnMap.get("col_type").toString());
                // "member" is optional. When present it is cast to a raw ArrayList, so any other
                // List implementation throws ClassCastException.
                if(columnMap.containsKey("member")){
                    column.setMember((ArrayList) columnMap.get("member"));
                }
                columns.add(column);
            }

            result.put("columns", columns);
        }
        return new EpmApiOutput(result);
    }


    /**
     * Returns an output that carries either an error message or the dataset result with success
     * set to true. Only KDException is caught. Other exceptions, such as NumberFormatException
     * from getDimensionInfos, propagate to the caller.
     */
    public static EpmApiOutput getPreviewData(long modelId, long chapterId, long dataSetId,
                                              long dataSetFormulaId, List<Map<String, Object>> dimMembers, Map<String, Object> varParams) {
        EpmApiOutput output = new EpmApiOutput();
        Object result = null;

        try {
            // The expression is checked before any dimension lookup, so an invalid expression
            // returns early with only the message set.
            DatasetExpressionHelper.checkExpression(modelId, dataSetId);
            List<DimensionInfo> dims = getDimensionInfos(modelId, dataSetId, dataSetFormulaId, dimMembers);

            FidmDataSet fidmDataSet = new FidmDataSet(chapterId, dataSetId, dims, varParams, true);
            result = fidmDataSet.getResult();
        } catch (KDException ex) {
            output.setMessage(ex.getMessage());
            return output;
        }

        // FidmDataSet reports failures by returning an exception object rather than throwing, so
        // the result's type decides the outcome. Null becomes a "no result" message and an
        // exception becomes its message. Anything else becomes data with success true.
        if (result == null) {
            output.setMessage(ResManager.loadKDString("查询不到结果。","DatasetServiceHelper_16",  "epm-far-business",  new Object[0]));
        } else if (result instanceof RuntimeException) {
            output.setMessage(((RuntimeException) result).getMessage());
        } else if (result instanceof Exception) {
            output.setMessage(((Exception) result).getMessage());
        } else {
            output.setData(result);
            output.setSuccess(true);
        }

        return output;
    }

    /**
     * 封装dimensionInfo
     * @param dataSetId 数据集id
     * @param dataSetFormulaId 数据集公式id
     * @param dimMembers 维度成员
     * @return 维度信息列表
     */
    private static List<DimensionInfo> getDimensionInfos(long modelId, long dataSetId, long dataSetFormulaId, List<Map<String, Object>> dimMembers){
        // First lookup: single-value dataset records whose "dataset" field equals dataSetId.
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("dataset", "=", dataSetId));
        Map<Object, DynamicObject> dataSets = BusinessDataServiceHelper.loadFromCache("fidm_dataset_single",
                qFilters.toArray(new QFilter[0]));
        // Fallback when no single-value record matches. Multi-value records for this dataset with
        // a single reference above 0 supply their single.id values, and those single-value records
        // are then loaded by id.
        if(dataSets == null || dataSets.isEmpty()){
            List<QFilter> qFilters1 = new ArrayList<>(2);
            qFilters1.add(new QFilter("dataset", "=", dataSetId));
            qFilters1.add(new QFilter("single", ">", 0L));
            Map<Object, DynamicObject> dataSetMultis = BusinessDataServiceHelper.loadFromCache("fidm_dataset_multivalue",
                    qFilters1.toArray(new QFilter[0]));
            List<Long> dataSetIds = dataSetMultis.values().stream().map(d->d.getLong("single.id")).collect(Collectors.toList());
            if(!dataSetIds.isEmpty()){
                List<QFilter> qFilters2 = new ArrayList<>(2);
                qFilters2.add(new QFilter("id", "in", dataSetIds));
                dataSets = BusinessDataServiceHelper.loadFromCache("fidm_dataset_single",
                        qFilters2.toArray(new QFilter[0]));
            }
        }

        // With no single-value record at all, an empty list is returned, so FidmDataSet receives
        // no dimensions.
        if(dataSets == null || dataSets.isEmpty()){
            return new ArrayList<>();
        }

        // Only the first record's datasrcid is used, even when several single-value records were
        // loaded. The map is non-empty here, so orElse(null) is never reached.
        long dataSetModelId = dataSets.values().stream().findFirst().orElse(null).getLong("datasrcid");

        // Each dimMembers entry must hold DimensionId, SchemeId, a Boolean IsProperty (a null
        // value fails on unboxing) and a Members list. Each member map holds MemberId and Range.
        List<DimensionInfo> dims = new ArrayList<>(dimMembers.size());
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
        // Dimensions come from the formula's model (modelId), while the CM and RPT member lookup
        // below uses the dataset's source model (dataSetModelId).
        List<DimensionInfo> allDims = modelStrategyEx.getDim().getDimList(true);

        for (Map<String, Object> dimMember : dimMembers) {
            long dimensionId = LongUtil.toLong(dimMember.get("DimensionId"));
            long schemeId = LongUtil.toLong(dimMember.get("SchemeId"));
            boolean isProperty = (boolean) dimMember.get("IsProperty");
            List<Map<String, Object>> members = (List<Map<String, Object>>) dimMember.get("Members");
            //根据DimId获取维度信息
            DimensionInfo dimensionInfo = DimensionUtils.getDimById(allDims, dimensionId);

            List<MemberRange> memberList = new ArrayList(members.size());
            for (Map<String, Object> member : members) {
                MemberRange memberRange = new MemberRange();
                memberRange.setId(LongUtil.toLong(member.get("MemberId")));
                // Range must parse as an int, so a value of "10" or 10 becomes 10. Any other value
                // throws NumberFormatException, which getPreviewData does not catch.
                memberRange.setRange(Integer.parseInt(StringUtils.getStringValue(member.get("Range"))));
                memberList.add(memberRange);
            }

            List<MemberRangeResult> memberRangeResults = null;
            // CM and RPT models resolve all ids in one batch call against the data source model.
            // EB models look up each id in the formula model by entity name and drop ids that are
            // not found. Any other model type leaves the dimension's members as loaded and
            // memberRangeResults null.
            if (DisModelTypeEnum.CM.getType().equals(modelStrategyEx.getModel().getModelInfo().getModelType()) ||
                    DisModelTypeEnum.RPT.getType().equals(modelStrategyEx.getModel().getModelInfo().getModelType())) {
                MemberRangeInput memberRangeInput = new MemberRangeInput();
                memberRangeInput.setModelId(dataSetModelId);
                memberRangeInput.setEntityName(dimensionInfo.getEntityName());
                memberRangeInput.setMembers(memberList);
                memberRangeInput.setProperty(isProperty);
                memberRangeInput.setSchemeId(schemeId);
                memberRangeResults = BCMMsServiceHelper.batchGetMembersByIds(memberRangeInput);
            } else if (DisModelTypeEnum.EB.getType().equals(modelStrategyEx.getModel().getModelInfo().getModelType())) {
                String modelNumber = modelStrategyEx.getModel().getModelInfo().getNumber();
                String dimNumber = dimensionInfo.getNumber();
                List<DimMemberInfo> memberInfos = new ArrayList<>(memberList.size());
                for (MemberRange memberRange : memberList) {
                    DimMemberInfo member = modelStrategyEx.getDimMember().findMemberById(dimensionInfo.getEntityName(), memberRange.getId());
                    if(member != null) {
                        memberInfos.add(member);
                    }
                }
                dimensionInfo.setMembers(memberInfos);
            }

            // A non-null batch result, even an empty one, replaces the dimension's members. Every
            // resolved member gets range 10, not the Range the caller sent.
            if(memberRangeResults != null){
                List<DimMemberInfo> memberInfos = new ArrayList<>(memberRangeResults.size());
                if(!CollectionUtils.isEmpty(memberRangeResults)){
                    for(MemberRangeResult memberRangeResult : memberRangeResults){
                        DimMemberInfo memberInfo = new DimMemberInfo();
                        memberInfo.setId(LongUtil.toLong(memberRangeResult.getId()));
                        memberInfo.setNumber(memberRangeResult.getNumber());
                        memberInfo.setName(memberRangeResult.getName());
                        memberInfo.setRange(10);
                        memberInfos.add(memberInfo);
                    }
                }
                dimensionInfo.setMembers(memberInfos);
            }

            dims.add(dimensionInfo);
        }

        return dims;
    }
}
