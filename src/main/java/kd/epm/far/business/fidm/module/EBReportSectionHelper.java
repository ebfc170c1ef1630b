/*
 * Keeps disclosure-model report-section components in the module repository in step with budget
 * report sections, and turns their stored JSON back into dimensions and members. The full sync()
 * compares existing components, linked by copyfrom, with the sections read for the model; it
 * deletes orphans and rebuilds the rest through syncOne. The event-driven sync() runs only the
 * listed sections through syncOne. syncOne either deletes one component or calls addAndUpdate,
 * which loads or creates the row, rewrites its reportSection JSON while keeping earlier member
 * picks, and saves it. Each outcome is written to the operation log.
 */
package kd.epm.far.business.fidm.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.AppCatalogTypeEnum;
import kd.epm.far.business.common.enums.ComeFromEnum;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.module.ModuleServiceHelper;
import kd.epm.far.business.eb.EBReportsectionReader;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;

/**
 * eb报表切片数据处理
 */
public class EBReportSectionHelper {
    /**
     * Shared by all calls; syncOne writes unexpected exceptions here before logging a generic
     * failure.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(EBReportSectionHelper.class);
    /**
     * Written to the operation log as the component name when no repository row is linked to the
     * section, so delete and failure entries still carry a name.
     */
    private static String notExistModuleName = "NotExistModule";//如果没找到组件，相对应的名称用这个


    /**
     * Full reconciliation for one disclosure model: components whose source section no longer
     * exists are deleted, and every current section is created or refreshed as an "update" event.
     */
    public static void sync(Long dmModelId) {
        /**
         * 查询出来所有切片信息。
         * 对比查询出来的出来的模板和原来的模板数据，移除老的，新增新的。
         */
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        // Two ids are used from this info: getModelId() selects business models and sections,
        // while getId() filters repository rows and becomes their model field.
        ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();

        //业务模型
        DynamicObjectCollection bizModelList = EBReportsectionReader.getBusinessmodel(modelInfo.getModelId());
        // The ids of every business model under the model's id are passed on to the section query,
        // which narrows the sections returned.
        List<Long> bizModelIds = bizModelList.stream().map(m -> m.getLong("id")).collect(Collectors.toList());

        //报表切片信息
        DynamicObjectCollection rptsections = EBReportsectionReader.getRptsections(modelInfo.getModelId(), bizModelIds);

        //所有组件
        QFilter filter = new QFilter("model", "=", modelStrategyEx.getModel().getModelInfo().getId());
        // Only rows with template 0 and the report-section type are compared, so template copies
        // and other component types are never deleted here.
        filter.and(new QFilter("template", "=", 0L));
        filter.and(new QFilter("type", "=", ModuleEnum.EB_REPORT_SECTION.getType()));

        // copyfrom holds the id of the section a component was built from; createNewModule sets
        // it, and deletion below depends on it.
        DynamicObjectCollection moduleDys = QueryServiceHelper.query("fidm_modulerepository", "id,name,copyfrom", filter.toArray());

        List<Long> moduleIds = moduleDys.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
        List<Long> newReportsectionIds = rptsections.stream().map(m -> m.getLong("id")).collect(Collectors.toList());

        // For example, components with copyfrom 11 and 12 against current sections [12, 13] give
        // deleteModuleIds = [id of 11]. The component for 13 is created later by syncOne.
        List<Long> deleteModuleIds = new ArrayList<>(moduleIds.size());
        for (DynamicObject moduleDy : moduleDys) {
            Long moduleId = moduleDy.getLong("id");
            Long oldReportSectionId = moduleDy.getLong("copyfrom");
            if (!newReportsectionIds.contains(oldReportSectionId)) {
                deleteModuleIds.add(moduleId);
            }
        }

        if (deleteModuleIds.size() > 0) {
            deleteRptsection(modelInfo, deleteModuleIds);
        }
        // Deletion runs first and does not depend on the parameter lookup, so orphans are removed
        // even if the early return below happens.
        if (newReportsectionIds.size() > 0) {
            DynamicObject root = ModuleServiceHelper.addCatalogRoot(modelStrategyEx.getModel().getModelInfo().getId(), "1");

            // Returns a JSON object keyed by section id as a string. Each value holds that
            // section's paramDimNums array and dimVars map, which addAndUpdate reads.
            String refDimParamStrs = EbServiceHelper.getRefDimParams(newReportsectionIds);
            // With no parameters, no section is created or refreshed and the method ends after any
            // deletions.
            if (StringUtils.isEmpty(refDimParamStrs)) {
                return;
            }

            // The same call hands back the catalog root on every run, and its id becomes the
            // catalog of newly created components.
            JSONObject refDimParamMap = JSONObject.parseObject(refDimParamStrs);

            for (Long ebRptSectionId : newReportsectionIds) {
                JSONObject refDimParam = refDimParamMap.getJSONObject(ebRptSectionId.toString());

                // A section missing from the map gets a null refDimParam; addAndUpdate rejects it
                // and syncOne logs a failure, so the loop moves on to the next section.
                syncOne(modelStrategyEx, root.getLong("id"), ebRptSectionId, refDimParam, "update");
            }
        }

    }


    /**
     * One operation-log entry covers the whole batch. The JSON list of deleted ids fills the name
     * slot, with section id 0 and event "delete".
     */
    private static void deleteRptsection(ModelInfo modelInfo, List<Long> moduleIds) {
        //删除旧的
        if (moduleIds.size() > 0) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fidm_modulerepository"), moduleIds.toArray());
            writeOpLog(modelInfo, OperationName.SYNC, OperationResult.SUCCESS, JSON.toJSONString(moduleIds), 0L, "delete");
        }
    }

    /**
     * Event-driven entry point: only the given sections are processed, and eventType ("delete" in
     * any case, otherwise treated as add/update) is passed to syncOne. refDimParamsJsonObject must
     * be non-null and keyed by section id strings.
     */
    public static void sync(Long modelId, List<Long> rptSectionIds, String eventType, JSONObject refDimParamsJsonObject) {
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
        // The root is created or fetched even for delete events, since syncOne takes its id either
        // way.
        DynamicObject root = ModuleServiceHelper.addCatalogRoot(modelStrategyEx.getModel().getModelInfo().getId(), "1");

        for (Long ebRptSectionId : rptSectionIds) {
            JSONObject refDimParam = refDimParamsJsonObject.getJSONObject(ebRptSectionId.toString());
            syncOne(modelStrategyEx, root.getLong("id"), ebRptSectionId, refDimParam, eventType);
        }
    }


    /**
     * Handles one section. Add and update failures are caught and logged, so one bad section does
     * not stop a batch; delete has no try and its errors propagate.
     */
    private static void syncOne(ModelStrategyEx modelStrategyEx, Long catelogRootId, Long ebRptSectionId, JSONObject refDimParam, String eventType) {
        QFilter filter = new QFilter("model", "=", modelStrategyEx.getModel().getModelInfo().getId());
        filter.and(new QFilter("template", "=", 0L));
        // Matches the component by source section within the model. Unlike the full sync, the type
        // is not filtered.
        filter.and(new QFilter("copyfrom", "=", ebRptSectionId));

        DynamicObject moduleDy = QueryServiceHelper.queryOne("fidm_modulerepository", "id,name", filter.toArray());
        // No match means moduleId 0, which addAndUpdate reads as "create a new component".
        Long moduleId = moduleDy == null ? 0L : moduleDy.getLong("id");
        String moduleName = moduleDy == null ? notExistModuleName : moduleDy.getString("name");


        ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
        // When deleting a section that has no component, only a FAILURE entry is logged and
        // nothing is thrown.
        if ("delete".equalsIgnoreCase(eventType)) {
            if (moduleDy != null) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fidm_modulerepository"), Collections.singletonList(moduleId).toArray());
                writeOpLog(modelInfo, OperationName.SYNC, OperationResult.SUCCESS, moduleName, ebRptSectionId, eventType);
            } else {
                writeOpLog(modelInfo, OperationName.SYNC, OperationResult.FAILURE, moduleName, ebRptSectionId, eventType);
            }
        } else {
            try {
                moduleDy = addAndUpdate(modelStrategyEx, catelogRootId, ebRptSectionId, refDimParam, moduleId);
                writeOpLog(modelInfo, OperationName.SYNC, OperationResult.SUCCESS, moduleName, ebRptSectionId, eventType, "moduleId:" + moduleDy.getString("id"));
            } catch (KDBizException bizException) {
                writeOpLog(modelInfo, OperationName.SYNC, OperationResult.FAILURE, moduleName, ebRptSectionId, eventType, bizException.getMessage());
            } catch (Exception ex) {
                logger.error("dm ebreportsection error", ex);
                writeOpLog(modelInfo, OperationName.SYNC, OperationResult.FAILURE, moduleName, ebRptSectionId, eventType, "error");
            }
        }
    }

    /**
     * 新增或更新
     */
    private static DynamicObject addAndUpdate(ModelStrategyEx modelStrategyEx, Long catelogRootId, Long ebRptSectionId, JSONObject refDimParam, Long moduleId) {
        // Reads the section first, so its number and name are available whether the row is loaded
        // or created.
        String msg = "";
        DynamicObject ebRptSectionDy = EBReportsectionReader.getRptsection(ebRptSectionId, true);
        // Without parameters the dimension list cannot be built, so the method stops before any
        // row is touched.
        if (refDimParam == null) {
            msg = ResManager.loadKDString("预算报表切片报表切片的关键数据残缺，请重新操作报表切片保存。",
                    "EBReportSectionHelper_2", "epm-far-business", new Object[]{});
            throw new KDBizException(msg);
        }

        DynamicObject moduleDy = null;
        // A valid id loads the existing row for update. Otherwise a new, unsaved row is built,
        // linked to this section and placed under the catalog root.
        if (LongUtil.isvalidLong(moduleId)) {
            moduleDy = BusinessDataServiceHelper.loadSingle(moduleId, "fidm_modulerepository");
        } else {
            moduleDy = createNewModule(modelStrategyEx.getModel().getModelInfo().getId(), catelogRootId, ebRptSectionDy);
        }

        String number = ebRptSectionDy.getString("number");
        String name = ebRptSectionDy.getString("name");
        moduleDy.set("number", number);
        moduleDy.set("name", name);

        // A newly created row always carries reportSection from the default JSON, so the check
        // below can only fail for a loaded row whose stored properties lack it.
        JSONObject moduleProperty = JSON.parseObject(moduleDy.getString("properties"));
        JSONObject reportSection = moduleProperty.getJSONObject("reportSection");
        if (reportSection == null) {
            msg = ResManager.loadKDString("预算报表切片报表切片的关键数据残缺，请重新新增或将旧切片删除后重新新增。",
                    "EBReportSectionHelper_3", "epm-far-business", new Object[]{});
            throw new KDBizException(msg);
        }

        //模板赋值
        DynamicObject ebRptTemplate = EBReportsectionReader.getRptTemplate(ebRptSectionDy.getLong("template.id"));
        JSONObject report = new JSONObject();
        report.put("name", ebRptTemplate == null ? "" : ebRptTemplate.getString("name"));
        // The range is reset to "ALL" on each sync, so any earlier value is overwritten.
        report.put("range", "ALL");
        reportSection.put("report", report);
        reportSection.put("defaultDataSet", ebRptTemplate == null ? "" : ebRptTemplate.getString("dataset.number"));

        //报表切片维度
        List<DimensionInfo> allDimsions = modelStrategyEx.getDim().getDimList();
        // Kept before reportDims is replaced, so members picked earlier can be copied onto the
        // rebuilt entries.
        JSONArray oldReportDims = reportSection.getJSONArray("reportDims");

        // The new list follows the order of paramDimNums. Old dimensions missing from it are
        // dropped.
        JSONArray paramDimNums = refDimParam.getJSONArray("paramDimNums");
        JSONArray reportDims = new JSONArray();
        for (Object item : paramDimNums) {
            String dimNumer = item.toString();
            DimensionInfo dim = DimensionUtils.getDimByNumber(allDimsions, dimNumer);
            // Numbers not found among the model's dimensions are skipped silently.
            if (dim == null) {
                continue;
            }

            JSONObject dimItem = new JSONObject();
            dimItem.put("dim_id", dim.getId().toString());
            dimItem.put("dim_number", dim.getNumber());
            dimItem.put("dim_name", dim.getName());
            dimItem.put("memberentitynumber", dim.getEntityName());
            dimItem.put("dataentitynumber", modelStrategyEx.getDim().getDimEntity());

            // Example: old reportDims holds Entity with member E01, and paramDimNums is
            // ["Entity","Account"]. The result has Entity still set to E01, and Account with no
            // member fields.
            JSONObject oldDimData = findDimFromOld(oldReportDims, dim.getNumber());
            if (oldDimData != null) {
                dimItem.put("member_id", oldDimData.getString("member_id"));
                dimItem.put("member_number", oldDimData.getString("member_number"));
                dimItem.put("member_name", oldDimData.getString("member_name"));
            }

            reportDims.add(dimItem);
        }

        //维度赋值
        reportSection.put("reportDims", reportDims);


        // Variable entries are matched by dimension number and variable number, because one
        // dimension can have several variables.
        JSONArray oldReportVars = reportSection.getJSONArray("reportVars");
        JSONObject dimVars = refDimParam.getJSONObject("dimVars");
        JSONArray reportVars = new JSONArray();
        // When dimVars is absent, the stored reportVars is left as it was. An empty dimVars object
        // clears it to an empty array.
        if (dimVars != null) {
            for (Map.Entry<String, Object> item : dimVars.entrySet()) {
                // Each non-null value is cast to a JSONArray of variable numbers; a value of
                // another type throws, and syncOne logs it as "error".
                if (item.getValue() == null) {
                    continue;
                }

                String dimNumer = item.getKey();
                DimensionInfo dim = DimensionUtils.getDimByNumber(allDimsions, dimNumer);
                if (dim == null) {
                    continue;
                }
                JSONObject dimItem = new JSONObject();
                dimItem.put("dim_id", dim.getId().toString());
                dimItem.put("dim_number", dim.getNumber());
                dimItem.put("dim_name", dim.getName());
                dimItem.put("memberentitynumber", dim.getEntityName());
                dimItem.put("dataentitynumber", modelStrategyEx.getDim().getDimEntity());

                // Example: {"Period":["v1","v2"]} gives two entries for Period, named and numbered
                // v1 and v2. A null or "" element is skipped.
                for (Object varNumber : (JSONArray) item.getValue()) {
                    if (varNumber == null || "".equals(varNumber)) {
                        continue;
                    }

                    //每个变量单独一项
                    JSONObject varItem = (JSONObject) dimItem.clone();
                    varItem.put("name", varNumber.toString());
                    varItem.put("number", varNumber.toString());

                    JSONObject oldDimData = findDimFromOld(oldReportVars, dim.getNumber(), varNumber.toString());
                    if (oldDimData != null) {
                        varItem.put("member_id", oldDimData.getString("member_id"));
                        varItem.put("member_number", oldDimData.getString("member_number"));
                        varItem.put("member_name", oldDimData.getString("member_name"));
                    }

                    reportVars.add(varItem);
                }

            }

            //数据赋值
            reportSection.put("reportVars", reportVars);
        }

        // Writing the JSON back is required: the edits above were made only to the parsed copy.
        moduleDy.set("properties", moduleProperty.toJSONString());
        // This single save both inserts new rows from createNewModule and updates loaded ones.
        SaveServiceHelper.save(new DynamicObject[]{moduleDy});

        return moduleDy;
    }

    /**
     * Returns the first object whose dim_number equals dimNumber ignoring case, or null for a null
     * or empty array. Non-object elements are ignored.
     */
    private static JSONObject findDimFromOld(JSONArray oldReportDims, String dimNumber) {
        if (oldReportDims == null || oldReportDims.size() == 0) {
            return null;
        }

        for (Object itemObject : oldReportDims) {
            if (itemObject instanceof JSONObject) {
                JSONObject item = (JSONObject) itemObject;
                if (dimNumber.equalsIgnoreCase(item.getString("dim_number"))) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Like the two-argument form, but number must also match varNumber ignoring case. An empty
     * varNumber never matches.
     */
    private static JSONObject findDimFromOld(JSONArray oldReportDims, String dimNumber, String varNumber) {
        if (oldReportDims == null || oldReportDims.size() == 0) {
            return null;
        }

        if (StringUtils.isEmpty(varNumber)) {
            return null;
        }

        for (Object itemObject : oldReportDims) {
            if (itemObject instanceof JSONObject) {
                JSONObject item = (JSONObject) itemObject;
                if (dimNumber.equalsIgnoreCase(item.getString("dim_number"))
                        && varNumber.equalsIgnoreCase(item.getString("number"))) {
                    return item;
                }
            }
        }

        return null;
    }


    /**
     * Builds the row in memory only; addAndUpdate fills in the rest and saves it.
     */
    private static DynamicObject createNewModule(Long dmModelId, Long catelogRootId, DynamicObject ebRptSection) {
        Long ebRptSectionId = ebRptSection.getLong("id");
        // The id is generated up front so the same value can be written into both the row and
        // properties.id.
        Long moduleId = GlobalIdUtil.genGlobalLongId();

        String number = ebRptSection.getString("number");
        String name = ebRptSection.getString("name");
        DynamicObject moduleDy = BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
        moduleDy.set("id", moduleId);
        moduleDy.set("model", dmModelId);
        moduleDy.set("number", number);
        moduleDy.set("name", name);
        moduleDy.set("description", "");
        moduleDy.set("template", 0L);
        moduleDy.set("catalog", catelogRootId);
        // Creator and modifier are both the current request user.
        moduleDy.set("modifier", RequestContext.get().getCurrUserId());
        moduleDy.set("creator", RequestContext.get().getCurrUserId());
        moduleDy.set("scope", AppCatalogTypeEnum.FIDM_CATALOG.getType());
        moduleDy.set("status", "1");
        moduleDy.set("type", ModuleEnum.EB_REPORT_SECTION.getType());
        moduleDy.set("applytype", "1");
        // Both copyfrom and specialMap.componentId hold the section id. Sync lookups match on
        // copyfrom, while the readers below take the id from componentId.
        moduleDy.set("copyfrom", ebRptSectionId);
        moduleDy.set("comefrom", ComeFromEnum.EB.getType());

        // Default properties with an empty reportSection (no dimensions, no report) that
        // addAndUpdate fills in afterwards.
        String propertyJsonStr = "{\"number\":\"\",\"dataFormat\":{\"moduleProperty\":{}},\"specialMap\":{\"componentId\":\"\"},\"width\":15,\"name\":\"\",\"id\":\"\",\"alignment\":\"2\",\"type\":\"16\",\"reportSection\":{\"columnType\":\"1\",\"ignoreEmptyRowCol\":true,\"left\":0,\"reportDims\":[],\"reportQuery\":[],\"report\":{\"name\":\"\",\"range\":\"\"},\"styleData\":{\"decimalEnable\":true,\"unit\":\"0\",\"styleSource\":\"1\",\"floatDisplay\":\"3\",\"decimal\":2},\"widthRate\":1,\"cellFontFit\":false,\"cell\":{\"top\":0.2,\"left\":0.2,\"bottom\":0.2,\"right\":0.2}},\"height\":10}";
        JSONObject moduleProperty = JSONObject.parseObject(propertyJsonStr);
        moduleProperty.put("id", moduleId.toString());
        moduleProperty.put("number", number);
        // The properties name is set to the section number, not its name, while the row's name
        // column gets the section name.
        moduleProperty.put("name", number);

        JSONObject specialMap = moduleProperty.getJSONObject("specialMap");
        if (specialMap != null) {
            // The null check never fails here because the default JSON always includes specialMap.
            specialMap.put("componentId", ebRptSectionId.toString());
        }

        moduleDy.set("properties", moduleProperty.toJSONString());

        return moduleDy;


    }

    /**
     * Returns the dimensions named in reportSection.reportDims, in their stored order. Each one
     * that has a stored member_id has that member appended to its member list.
     */
    public static List<DimensionInfo> getDimList(Long dmModelId, JSONObject moduleProperties) {
        String msg = "";
        List<DimensionInfo> result = new ArrayList<>(100);
        // A null input or a non-report-section type gives an empty list rather than an error.
        if (moduleProperties == null) {
            return result;
        }

        String moduleType = DisclosureJsonHelper.getValue(moduleProperties, "type", "");
        if (!ModuleEnum.EB_REPORT_SECTION.getType().equals(moduleType)) {
            return result;
        }

        String moduleName = moduleProperties.getString("name");
        JSONObject reportSection = moduleProperties.getJSONObject("reportSection");
        // A report-section component without reportSection JSON is treated as broken, and the
        // message names the component.
        if (reportSection == null) {
            msg = String.format(ResManager.loadKDString("%s：无报表切片的关键设置，请重新操作报表切片保存。",
                    "ModuleDataGeneralHelper_2", "epm-far-business", new Object[]{}), moduleName);
            throw new KDBizException(msg);
        }

        String componentId = DisclosureJsonHelper.getValue(moduleProperties, "specialMap", "componentId", "");
        EBReportsectionReader.getRptsection(LongUtil.toLong(componentId), true);


        //构建维度
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        List<DimensionInfo> allDimensions = modelStrategyEx.getDim().getDimList();
        // Assumes reportDims exists as an array of objects. Dimensions whose number is unknown to
        // the model are left out.
        for (Object dimObject : reportSection.getJSONArray("reportDims")) {
            JSONObject dim = (JSONObject) dimObject;
            if (dim == null) {
                continue;
            }
            String dim_number = dim.getString("dim_number");
            String member_id = dim.getString("member_id");
            String member_number = dim.getString("member_number");
            String member_name = dim.getString("member_name");

            DimensionInfo find = DimensionUtils.getDimByNumber(allDimensions, dim_number);
            // The member is added to the DimensionInfo taken from the model strategy's list, so
            // that object's members change. A dimension listed twice gets two members and appears
            // twice.
            if (find != null && StringUtils.isNotEmpty(member_id)) {
                DimMemberInfo memberInfo = new DimMemberInfo();
                memberInfo.setId(LongUtil.toLong(member_id));
                memberInfo.setNumber(member_number);
                memberInfo.setName(member_name);
                find.getMembers().add(memberInfo);
            }

            // A dimension with no member_id is still returned, just with no added member.
            if (find != null) {
                result.add(find);
            }
        }


        return result;
    }


    /**
     * Each entry is filed under the component-gallery category for form fidm_modulerepository in
     * app fidm. The model number is the first format argument, followed by params in the order
     * given.
     */
    protected static void writeOpLog(ModelInfo model, OperationName opName, OperationResult result, Object... params) {
        AnalysisOpLogParam logParam = (new AnalysisOpLogParam()).buildOpCategory(OperationCategory.COMPONENT_GALLERY).buildOpName(opName).buildFormNumber("fidm_modulerepository").buildAppId("fidm").buildFormatParams(new Object[]{model.getNumber()}).appendFormatParams(params).buildOpResult(result);
        AnalysisOpLogHelper.writeOperationLog(logParam);
    }

    /**
     * The value returned is specialMap.componentId, the section id set by createNewModule,
     * converted with LongUtil.toLong. Calling the section reader with that id comes first.
     */
    public static Long getEbTemplateId(JSONObject moduleProperties) {
        moduleProperties.getString("name");
        String componentId = DisclosureJsonHelper.getValue(moduleProperties, "specialMap", "componentId", "");
        EBReportsectionReader.getRptsection(LongUtil.toLong(componentId), true);
        return LongUtil.toLong(componentId);
    }


    /**
     * Reads the array named nodeName (for example "reportDims" or "reportVars") under
     * reportSection into an ordered map from dimension number to member number. A missing or empty
     * array gives an empty map.
     */
    public static Map<String, String> createReportDims(JSONObject module, String nodeName) {
        Map<String, String> dimMemberMap = new LinkedHashMap<>(10);


        JSONArray reportDims = DisclosureJsonHelper.getJSONArray(module, "reportSection", nodeName);
        if (reportDims == null || reportDims.size() == 0) {
            return dimMemberMap;
        }

        for (Object itemObject : reportDims) {
            JSONObject item = (JSONObject) itemObject;
            // A later entry with the same dim_number overwrites the earlier one. For reportVars,
            // which can hold several entries per dimension, only the last one is kept.
            dimMemberMap.put(item.getString("dim_number"), item.getString("member_number"));
        }

        return dimMemberMap;
    }

    /**
     * The reverse of the map form: each pair becomes a reportDims entry for the model, in map
     * order. Numbers the model does not know are skipped.
     */
    public static JSONArray createReportDims(Long dmModelId, Map<String, String> dimMemberMap) {
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        List<DimensionInfo> allDims = modelStrategyEx.getDim().getDimList();
        String dimEntity = modelStrategyEx.getDim().getDimEntity();

        JSONArray reportDims = new JSONArray();
        for (Map.Entry<String, String> entry : dimMemberMap.entrySet()) {
            DimensionInfo dimensionInfo = DimensionUtils.getDimByNumber(allDims, entry.getKey());
            if (dimensionInfo == null) {
                continue;
            }

            JSONObject item = new JSONObject();
            item.put("dim_id", dimensionInfo.getId().toString());
            item.put("dim_name", dimensionInfo.getName());
            item.put("dim_number", dimensionInfo.getNumber());
            item.put("memberentitynumber", dimensionInfo.getEntityName());
            item.put("dataentitynumber", dimEntity);

            // Members are looked up again by number, so stored ids always come from the model. A
            // blank or unknown member number leaves the entry without member fields.
            if (!StringUtils.isEmpty(entry.getValue())) {
                DimMemberInfo sourceMember = modelStrategyEx.getDimMember().findMemberByNumber(dimensionInfo.getNumber(), entry.getValue(), false);
                if (sourceMember != null) {
                    item.put("member_id", sourceMember.getId().toString());
                    item.put("member_number", sourceMember.getNumber());
                    item.put("member_name", sourceMember.getName());
                }
            }
            reportDims.add(item);
        }

        return reportDims;
    }
}
