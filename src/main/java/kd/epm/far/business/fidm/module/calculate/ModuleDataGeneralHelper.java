/*
 * Computes the data result for one disclosure module and stores it back on the module's own JSON.
 * getData branches on the module "type": table of contents, report section, report info, table and
 * EB report section each go to their own calculator. Every other supported type goes through
 * getDataSetInfo. That method loads the configured dataset, merges dimension members, runs
 * FidmDataSet and passes the source data to the calculator returned by
 * CalculateHelper.calInstance. Each outcome, success or failure, becomes a "dataResult" object put
 * into the same moduleProperties that the caller passed in. filerErrorModules and
 * getDataResultObject later read that field back.
 */
package kd.epm.far.business.fidm.module.calculate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.dataset.FidmDataSet;
import kd.epm.far.business.common.dataset.calculate.cal.CalculateCacheHelper;
import kd.epm.far.business.common.dataset.calculate.dto.FormularLogInfo;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.common.common.json.JacksonUtils;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.LongUtil;

public class ModuleDataGeneralHelper {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ModuleDataGeneralHelper.class);

    /**
     * Returns the same moduleProperties it receives, with "dataResult" set. A KDBizException or
     * other exception raised inside the try is not rethrown. A KDBizException becomes a failure
     * result of the form "moduleName:message". Any other exception is logged and replaced by a
     * localized generic message.
     */
    public static JSONObject getData(Long dmModelId, Long chapterId, List<DimensionInfo> dimDefaultMemberMapSource, String modifyname, JSONObject moduleProperties){
        JSONObject dataResult = null;
        String msg = "";
        String moduleName = moduleProperties.getString("name");
        String moduleType = moduleProperties.getString("type");
        try {
            // An unsupported type returns a failure result before any dimension copying or
            // calculation happens.
            if (!ModuleEnum.containsType(moduleType)) {
                msg = String.format(ResManager.loadKDString("%s：组件类型尚未支持。","ModuleDataGeneralHelper_1", "epm-far-business", new Object[0]), moduleName);
                moduleProperties.put("dataResult" ,dataResultFail(msg));
                return moduleProperties;
            }
            // Works on the list from DisclosureJsonHelper.copyList instead of the caller's list,
            // because getDataSetInfo appends dimensions to it and replaces members on its entries.
            List<DimensionInfo> dimDefaultMemberMap = DisclosureJsonHelper.copyList(dimDefaultMemberMapSource, DimensionInfo.class);

            if (ModuleEnum.TOC.getType().equals(moduleType)) {
                dataResult =  TocCalculate.createTOC();
            } else if (ModuleEnum.REPORT_SECTION.getType().equals(moduleType)) {
                dataResult = new ReportSectionCalculate().createReportSection(dmModelId, dimDefaultMemberMap, moduleProperties);
            } else if (ModuleEnum.REPORT_INFO.getType().equals(moduleType)) {
                dataResult = ReportInfoCalculate.createReportInfo(dmModelId, modifyname, dimDefaultMemberMap, moduleProperties);
            } else if (ModuleEnum.TABLE.getType().equals(moduleType)) {
                dataResult = TableCalculate.createTable(dmModelId, chapterId, dimDefaultMemberMap, moduleProperties);
            }else if (ModuleEnum.EB_REPORT_SECTION.getType().equals(moduleType)) {
                dataResult = new EBReportSectionCalculate().createReportSection(dmModelId, dimDefaultMemberMap, moduleProperties);
            }
            else {
                //数据集加工组件
                Map<String, Object> dataMap = getDataSetInfo(dmModelId, chapterId, moduleProperties, dimDefaultMemberMap);
                // CalculateHelper decides from the map whether it holds an error; non-empty text
                // turns the whole result into a failure instead of wrapping the map as success.
                String errorInfo = CalculateHelper.getDataError(moduleName,dataMap);
                if (!StringUtils.isEmpty(errorInfo)){
                    dataResult = dataResultFail(errorInfo);
                }
                else {
                    dataResult = dataResultSuccess(dataMap);
                }
            }
            moduleProperties.put("dataResult" ,dataResult);
            return moduleProperties;
        } catch (KDBizException kdBizException) {
            moduleProperties.put("dataResult" ,dataResultFail(moduleName + ":"+ kdBizException.getMessage()));
            return moduleProperties;
        }catch (Exception ex){
            msg = String.format(ResManager.loadKDString("%s数据计算异常，详情请查看日志。","ModuleDataGeneralHelper_11", "epm-far-business", new Object[0]),moduleName);
            logger.error(msg,ex);
            moduleProperties.put("dataResult" ,dataResultFail(msg));
            return moduleProperties;
        }
    }


    /**
     * 获取数据集信息和数据
     * @param dmModelId
     * @param chapterId 章节ID
     * @param moduleProperties 组件配置信息
     * @return  整理好的数据
     */
    public static Map<String, Object> getDataSetInfo(Long dmModelId, Long chapterId, JSONObject moduleProperties,List<DimensionInfo> dimDefaultMembers) {

        // On every early-exit or error path this map carries only "errorMsg". On success it is
        // replaced by the map the calculator returns.
        Map<String, Object> returnData = new HashMap<>(100);
        JSONObject datasetObject = moduleProperties.getJSONObject("dataset");
        // A missing id, an empty id string and an id that LongUtil rejects as a valid long all
        // produce the same "dataset not set" message.
        if (Objects.isNull(datasetObject.get("id"))){
            String title = ResManager.loadKDString("数据集未设置，请检查。","ModuleDataGeneralHelper_27", "epm-far-business", new Object[0]);
            returnData.put("errorMsg",title);
            return returnData;
        }else {
            if (StringUtils.isEmpty(datasetObject.getString("id"))){
                String title = ResManager.loadKDString("数据集未设置，请检查。","ModuleDataGeneralHelper_27", "epm-far-business", new Object[0]);
                returnData.put("errorMsg",title);
                return returnData;
            }
        }
        Long datasetId = LongUtil.toLong(datasetObject.get("id"));
        if (!LongUtil.isvalidLong(datasetId)){
            String title = ResManager.loadKDString("数据集未设置，请检查。","ModuleDataGeneralHelper_27", "epm-far-business", new Object[0]);
            returnData.put("errorMsg",title);
            return returnData;
        }
        // The configuration key is read exactly as spelled, "datesetFilterItems", so stored module
        // settings must use that spelling.
        List<DatasetFilterItem> datesetFilterItems = getDatasetFilterItems(datasetObject.getJSONArray("datesetFilterItems"));
        DynamicObject dataset = DatasetDataReader.getDataSet(datasetId);
        String datasetName = dataset.getString("name");
        List<DimensionInfo> dimDatasets = getDimVarFromItem(dmModelId,datasetObject);
        //处理此处拿到的维度数据，优先使用组件设置的维度数据
        for (DimensionInfo d : dimDatasets) {
            // Dimensions are matched by number ignoring case, and the first match wins. For
            // example, defaults holding Entity=E1 and a module setting Entity=E2 replace E1 with
            // E2. A module dimension Year absent from the defaults is appended. A module dimension
            // with no members leaves the default members as they are.
            DimensionInfo find = dimDefaultMembers.stream().filter(m -> m.getNumber().equalsIgnoreCase(d.getNumber())).findFirst().orElse(null);
            if (find == null) {
                dimDefaultMembers.add(d);
            } else {
                if (d.getMembers().size() > 0) {
                    find.setMembers(d.getMembers());
                }
            }
        }
        Map<String, Object> varParams = getVarParams(datasetObject);
        Object sourceData;
        FidmDataSet fidmDataSet = null;
        try{
            // The merged dimension list and the variable values from getVarParams both feed the
            // dataset run here.
            fidmDataSet = new FidmDataSet(chapterId,datasetId,dimDefaultMembers,varParams,false);
            sourceData = fidmDataSet.getResult();
            // getResult can hand back a RuntimeException as its value rather than throwing it;
            // that case is reported through returnDataError like a thrown error.
            if (sourceData instanceof RuntimeException) {
                returnDataError(returnData, (RuntimeException) sourceData);
                return returnData;
            }
        }catch(KDBizException kdBizException){
            // Business errors keep their own text, prefixed with the dataset name. Other
            // exceptions are logged, and only a generic "see log" message naming the dataset
            // reaches the result.
            String msg = String.format(ResManager.loadKDString("数据集[%1$s]计算失败，%2$s", "DataSetService_2", "epm-far-business", new Object[0]),datasetName,kdBizException.getMessage());
            returnDataError(returnData, new KDBizException(msg));
            return returnData;
        }catch (Exception ex) {
            String tips = String.format(ResManager.loadKDString("数据集[%1$s]计算失败，详情请查看日志。", "DataSetService_3", "epm-far-business", new Object[0]),datasetName);
            logger.error(tips ,ex);
            returnDataError(returnData, new KDBizException(tips));
            return returnData;
        }
        //根据获取的数据进行逻辑转换处理
        try{
            // calInstance picks the concrete calculator from the module settings. A null return
            // means no calculator applies, and is reported as an error instead of calculating.
            AbstractCalculate calculateService = CalculateHelper.calInstance(dmModelId, sourceData, moduleProperties, datesetFilterItems);
            if (calculateService == null){
                String errorMsg = ResManager.loadKDString("组件计算缺失，无任何计算类。","ModuleDataGeneralHelper_9", "epm-far-business", new Object[0]);
                returnData.put("errorMsg",errorMsg);
            }
            else {
                returnData = calculateService.calculate();
            }
            if (fidmDataSet != null) {
                // The formula log for this run is looked up by the dataset's calcId and removed
                // from the cache in the same call, so it is attached to the result at most once.
                FormularLogInfo logInfoInfo = CalculateCacheHelper.getAndRemoveFormularLogInfo(fidmDataSet.getCalcId());
                if (logInfoInfo != null) {
                    returnData.put("formular", logInfoInfo);
                }
            }
        }
        catch (KDBizException kdBizException) {
            String title = ResManager.loadKDString("组件数据计算异常，请检查组件设置信息或异常日志信息。","ModuleDataGeneralHelper_23",
                    "epm-far-business", new Object[0]);
            logger.error(title,kdBizException);
            // For a business exception the user sees its own message, while the log records the
            // generic title with the stack. Any other exception shows only the generic title.
            returnData.put("errorMsg",kdBizException.getMessage());
        }
        catch (Exception e) {
            String title = ResManager.loadKDString("组件数据计算异常，请检查组件设置信息或异常日志信息。","ModuleDataGeneralHelper_23",
                    "epm-far-business", new Object[0]);
            logger.error(title,e);
            returnData.put("errorMsg",title);
        }
        return returnData;
    }

    /**
     * 获取维度、变量数据
     *
     * @param dmModelId 模型ID
     * @param datasetObject 数据集字段过滤配置
     * @return 维度
     */

    private static List<DimensionInfo> getDimVarFromItem(Long dmModelId, JSONObject datasetObject) {
        // Builds the module's own dimension settings from "dimParams". Entries whose "isDim" is
        // "2" add every object in "members". Other entries add the single "member" when its number
        // is non-empty. Numbers unknown to the model are skipped, as are entries that yield no
        // member. The LinkedHashMap keeps one entry per dimension number, in the order each was
        // first added.
        List<DimensionInfo> dimensionInfos = new ArrayList<>(20);

        if (datasetObject == null)
            return dimensionInfos;
        JSONArray array = datasetObject.getJSONArray("dimParams");
        if (array == null || array.size() == 0)
            return dimensionInfos;
        // All dimensions of the model are loaded once to resolve each configured number.
        List<DimensionInfo> allDimensions = new ModelStrategyEx(dmModelId).getDim().getDimList();
        Map<String, DimensionInfo> dimensionInfoMap = new LinkedHashMap<>(allDimensions.size());
        for (Object item : array) {
            JSONObject dimItem = (JSONObject) item;
            if (dimItem == null)
                continue;
            DimensionInfo findDim = DimensionUtils.getDimByNumber(allDimensions, dimItem.getString("number"));
            if (findDim == null)
                continue;

            String isDim = dimItem.getString("isDim");
            if ("2".equalsIgnoreCase(isDim)) {//变量维度
                JSONArray members = dimItem.getJSONArray("members");
                if (members != null && members.size() > 0) {
                    for (Object memberObject : members) {
                        DimMemberInfo memberInfo = DimensionUtils.convertToMemberInfo((JSONObject) memberObject);
                        findDim.getMembers().add(memberInfo);
                    }
                    dimensionInfoMap.put(findDim.getNumber(), findDim);
                }
            } else {
                JSONObject member = dimItem.getJSONObject("member");
                if (member != null && StringUtils.isNotEmpty(member.getString("number"))) {
                    DimMemberInfo memberInfo = DimensionUtils.convertToMemberInfo(member);
                    if (memberInfo != null) {
                        findDim.getMembers().add(memberInfo);
                        dimensionInfoMap.put(findDim.getNumber(), findDim);
                    }
                }
            }
        }

        // Only dimensions that received at least one member reach the returned list.
        dimensionInfos = dimensionInfoMap.values().stream().collect(Collectors.toList());

        return dimensionInfos;
    }

    /**
     * Maps each variable "number" to its "modifyvalue", skipping entries whose value is null. A
     * later entry with the same number overwrites an earlier one. For example, [{number:V1,
     * modifyvalue:5}, {number:V2}] gives {V1=5}.
     */
    private static Map<String, Object> getVarParams(JSONObject datasetObject) {
        Map<String, Object> varParams = new HashMap<>(2);

        if (datasetObject == null)
            return varParams;

        JSONArray varParamsObject = datasetObject.getJSONArray("varParams");
        if (varParamsObject == null || varParamsObject.size()==0)
            return varParams;

        for (Object varObject : varParamsObject) {
            JSONObject varJsonObject = (JSONObject)varObject;
            String number = varJsonObject.getString("number");
            Object modifyvalue = varJsonObject.get("modifyvalue");
            if (modifyvalue == null)
                continue;
            varParams.put(number, modifyvalue);
        }

        return varParams;
    }

    /**
     * Logs the exception and stores "<localized prefix>:<exception message>" under "errorMsg" in
     * the given map.
     */
    private static void returnDataError(Map<String, Object> returnData, Exception e) {
        String excepMsg = ResManager.loadKDString("组件数据集取数异常", "ModuleDataGeneralHelper_8",
                "epm-far-business", new Object[0]);
        logger.error(excepMsg, e);
        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append(excepMsg).append(":").append(e.getMessage());
        returnData.put("errorMsg", errorMsg.toString());
    }

    /**
     * 获取数据集字段过滤信息
     *
     * @param filterItemsObject 字段过滤信息
     * @return
     */
    private static List<DatasetFilterItem> getDatasetFilterItems(JSONArray filterItemsObject) {
        // A null array yields an empty list. Otherwise the fastjson array is serialized to a
        // string and read back with Jackson as DatasetFilterItem objects.
        List<DatasetFilterItem> datesetFilterItems = new ArrayList<>();
        if (Objects.nonNull(filterItemsObject)) {
            datesetFilterItems = JacksonUtils.fromJson(filterItemsObject.toJSONString(), new TypeReference<List<DatasetFilterItem>>() {});
        }
        return datesetFilterItems;
    }


    /**
     * Delegates to CalculateHelper so callers of this class build success and failure results the
     * same way.
     */
    public static JSONObject dataResultSuccess(Object data){
        return CalculateHelper.dataResultSuccess(data);
    }

    public static JSONObject dataResultFail(String msg){
        return CalculateHelper.dataResultFail(msg);
    }


    /**
     * 获取结果有错误信息的组件
     * @param allModules  所有组件
     * @return 结果正常的
     */
    public static List<JSONObject> filerErrorModules(List<JSONObject> allModules) {
        // Keeps, in input order, modules that have no "dataResult" and modules whose result code
        // equals "0001" ignoring case. Null entries and modules with any other code are dropped.
        List<JSONObject> modules = new ArrayList<>(allModules.size());
        for (JSONObject moduleProperties : allModules) {
            if (moduleProperties==null)
                continue;
            JSONObject dataResult = getDataResultObject(moduleProperties);
            if (dataResult==null)
            {
                modules.add(moduleProperties);
                continue;
            }

            String code = dataResult.getString("code");
            if ("0001".equalsIgnoreCase(code))
                modules.add(moduleProperties);
        }
        return modules;
    }

    /**
     * Returns the stored "dataResult" cast to JSONObject, or null when the field is absent. A
     * value of another type fails the cast with ClassCastException.
     */
    public static JSONObject getDataResultObject(JSONObject moduleProperties) {

        Object moduleObject = moduleProperties.get("dataResult");
        if (moduleObject==null)
            return null;
        JSONObject dataResult  =(JSONObject) moduleObject;
        if (dataResult==null)
            return null;

        return dataResult;
    }
}
