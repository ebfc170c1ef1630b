/*
 * Moves module definitions between the fidm_modulerepository records and the module JSON used by
 * the EPM client, in both directions. saveAsModule validates the input, builds a record through
 * createModule and saves it. copyModules duplicates the modules a chapter references; for each one
 * the private convertToEpmModuleProperties loads the record, converts it through the public
 * overload (always targeting the EpmClient format) and then applies the unit and decimal
 * overrides. setModuleFileByte renders a preview file for a Module and stores it Base64-encoded,
 * and getReportSectionData converts EpmClient report-section JSON to the Fidm format and
 * calculates it. No state is kept between calls; each call reads the request context and the
 * model's dimensions afresh.
 */
package kd.epm.far.business.epmclient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.AppCatalogTypeEnum;
import kd.epm.far.business.common.enums.ComeFromEnum;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.module.ModuleMiddleHelper;
import kd.epm.far.business.common.module.ModuleServiceHelper;
import kd.epm.far.business.common.module.dto.Module;
import kd.epm.far.business.common.module.middle.base.MiddleModuleInput;
import kd.epm.far.business.common.module.middle.base.MiddleModuleResult;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.epmclient.dto.EpmApiOutput;
import kd.epm.far.business.epmclient.module.dto.BaseModule;
import kd.epm.far.business.epmclient.module.dto.DataPointModule;
import kd.epm.far.business.epmclient.module.dto.ReportSectionModule;
import kd.epm.far.business.epmclient.module.dto.TableModule;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.design.DisclosurePreviewService;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.module.DisclosureOldModuleHelper;
import kd.epm.far.business.fidm.module.calculate.ReportSectionCalculate;
import kd.epm.far.business.fidm.report.dto.GenerateInputFormular;
import kd.epm.far.common.common.util.GlobalIdUtil;

/**
 * Holds only static helpers and keeps no fields, so calls do not depend on each other and can run
 * in any order.
 */
public class EpmModuleServiceHelper {

    /**
     * Package-private and empty, because every member is static and callers need no instance.
     */
    EpmModuleServiceHelper()  {

    }


    /**
     *
     * @param modelId
     * @param number
     * @param name
     * @param catalogId
     * @param permClassId
     * @param description
     * @param moduleJson            转换前的JSON
     * @param chartTemplateData 图表模板数据
     */
    public static EpmApiOutput saveAsModule(long modelId, String number, String name, long catalogId, long permClassId,
        String description, String moduleJson, String chartTemplateData) {
        // Validation runs before anything is built or written, so a rejected module returns the
        // check's message and saves nothing.
        ResultInfo checkResult = ModuleServiceHelper.checkModule(modelId, number, name, catalogId, description,
        		moduleJson);
        if (Boolean.FALSE.equals(checkResult.isSuccess())) {
            return new EpmApiOutput (false,checkResult.getMessage());
        }
        JSONObject json = JSON.parseObject(moduleJson);

        long id = GlobalIdUtil.genGlobalLongId();
        // Name is written into the JSON before createModule reads it, so the record's name column
        // and the stored properties both carry the caller's name.
        json.put("Name", name);

        // Template id 0 means no template link; number, catalog and the other fields below
        // overwrite or add to the defaults createModule sets.
        DynamicObject module = createModule(modelId, 0, id , json);
        module.set("number", number);
        module.set("catalog", catalogId);
        module.set("permclass", permClassId);
        module.set("description", description);
        module.set("properties", json.toJSONString());
        module.set("charttemplatedata", chartTemplateData);
        SaveServiceHelper.save(new DynamicObject[]{module});

        // The permission-class link is written only for a positive id, so 0 (or a negative value)
        // saves the module without one.
        if(permClassId > 0) {
            PermClassEntityHelper.saveDiscPermClass(module, "fidmmodel", AppCatalogTypeEnum.FIDM_CATALOG.getAppId());
        }

        // The caller gets back the newly generated global id of the saved record.
        return new EpmApiOutput(id);
    }

    /**
     * 创建模块数据
     *
     * @param modelId       所属模型id
     * @param templateId    所关联模板id
     * @param moduleId      模块id
     * @param itemObject    模块JSON对象
     * @return DynamicObject 模块动态对象
     */
    public static DynamicObject createModule(long modelId, long templateId, long moduleId, JSONObject itemObject) {
        // Missing keys fall back to the defaults given here: DataSet.Id and CopyFrom become 0,
        // Type becomes 0 and Name becomes an empty string.
        long dataSetId = DisclosureJsonHelper.getValue(itemObject, "DataSet", "Id", 0L);
        long copyFromId = DisclosureJsonHelper.getValue(itemObject, "CopyFrom", 0L);
        int type = DisclosureJsonHelper.getValue(itemObject, "Type", 0);
        String name = DisclosureJsonHelper.getValue(itemObject, "Name", "");
        DynamicObject module =
                BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
        module.set("id", moduleId);
        module.set("model", modelId);
        module.set("template", templateId);
        // Creator and modifier are both the current user, and both times are now, because the
        // record is new.
        module.set("creator", RequestContext.get().getCurrUserId());
        module.set("createtime", TimeServiceHelper.now());
        module.set("modifier", RequestContext.get().getCurrUserId());
        module.set("modifytime", TimeServiceHelper.now());
        // Number starts blank; saveAsModule sets the real number after this returns.
        module.set("number", "");
        module.set("name", name);
        module.set("type", type);
        // The apply type is looked up from the type as a string, e.g. Type 3 is passed as "3".
        module.set("applytype",
        		ModuleServiceHelper.getModuleApplyType(StringUtils.getStringValue(type)));
        module.set("scope", "1");// 应用私有
        module.set("status", "1");// 可用
        module.set("copyfrom", copyFromId);
        module.set("datasetid", dataSetId);
        // Origin EPMC marks the record as coming from the EPM client; setModuleFileByte and
        // convertToEpmModuleProperties branch on this value.
        module.set("comefrom", ComeFromEnum.EPMC.getType());
        module.set("properties", itemObject.toJSONString());
        return module;
    }


    /**
     * Fills the module's chartTemplateData with the Base64 bytes of a rendered preview file. It
     * returns early, changing nothing, when dimMembers is null, when the properties are empty, for
     * FAR modules, and for EPMC modules whose properties are not in the Fidm form.
     */
    public static void setModuleFileByte(long modelId, Module module, Map<String, Long> dimMembers) {
        if (dimMembers == null) {
            return;
        }

        if (StringUtils.isEmpty(module.getProperties())) {
            return;
        }

        // EPMC properties that start with {"border or {"number are treated as Fidm-format JSON
        // (the same test convertToEpmModuleProperties uses); any other EPMC properties are
        // skipped.
        if (ComeFromEnum.EPMC.getType().equals(module.getComeFrom()) &&
                (!module.getProperties().startsWith("{\"border") && !module.getProperties().startsWith("{\"number"))) {
            return;
        }

        if (ComeFromEnum.FAR.getType().equals(module.getComeFrom())) {
            return;
        }

        // 新版
        Map<String, Object> moduleMap = new HashMap<>(2);
        moduleMap.put("id", module.getId());
        moduleMap.put("name", module.getName());
        moduleMap.put("number", module.getNumber());
        moduleMap.put("type", module.getType());
        moduleMap.put("properties", module.getProperties());
        // The converter receives the module fields as a map with template id 0, and the module id
        // is then put back onto the converted JSON.
        JSONObject moduleProperties = DisclosureOldModuleHelper.converToNewVersion(modelId, 0L, moduleMap);
        moduleProperties.put("id", module.getId());
        String userName = RequestContext.get().getUserName();

        // Dimension members are keyed by dimension number; numbers the model does not know are
        // skipped, so they take no part in the preview.
        Map<String, DimMemberInfo> memberMap = new HashMap<>(dimMembers.size());
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
        List<DimensionInfo> dimensions =modelStrategyEx.getDim().getDimList();
        for (Map.Entry<String, Long> dimMember : dimMembers.entrySet()) {
            DimensionInfo dimensionInfo = DimensionUtils.getDimByNumber(dimensions, dimMember.getKey());
            if (dimensionInfo == null) {
                continue;
            }
            DimMemberInfo member = modelStrategyEx.getDimMember().findMemberById(dimensionInfo.getEntityName(), dimMember.getValue());
            memberMap.put(dimMember.getKey(), member);
        }

        // 获取文件流
        ChapterPreviewResult result = DisclosurePreviewService
                .modulePreview(modelId, moduleProperties, memberMap, userName, true, "",
                        OpenWordEnum.WPSPLUGIN.getType(), null);
        // 把流写入字节
        try (InputStream inputStream = DisclosureFileHelper.getFileInputStream(result.getPreviewUrl(), true);
             // 从输入流读取字节，循环写到输出流
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // When no stream comes back, chartTemplateData is left as it was and no error is
            // raised.
            if (inputStream != null) {
                // The file is copied in 1024-byte chunks until read returns -1; for example, a
                // 2500-byte file is read as 1024, 1024 and 452 bytes.
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                byte[] inputBytes = outputStream.toByteArray();
                // 转换为Base64字符串
                module.setChartTemplateData(Base64.getEncoder().encodeToString(inputBytes));
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new RuntimeException(ResManager.loadKDString("加载文件失败。",
                    "ReportGenerateService_0", "epm-far-business",
                    new Object[0]), ex);
        }
    }


    /**
     * 智能生成-拷贝改写章节引用的模块
     *
     * @param modelId
     * @param fromChapter
     * @param toChapter
     * @param generateInputFormular
     * @return
     */
    public static List<DynamicObject> copyModules(long modelId, DynamicObject fromChapter, DynamicObject toChapter, GenerateInputFormular generateInputFormular) {
        // Replaces the target chapter's entries with copies of the source chapter's modules and
        // returns the new module records without saving them, so the caller must save both the
        // returned records and the target chapter.
        List<DynamicObject> saveNewModules = new ArrayList<>(10);
        DynamicObjectCollection toModules = toChapter.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection fromModules = fromChapter.getDynamicObjectCollection("entryentity");
        // The target entries are cleared first, so whatever the target chapter held before is
        // dropped even when the source chapter has no modules.
        toModules.clear();
        // The chapter's origin is handed to the conversion; when it is empty, each module's own
        // origin is used instead.
        String comefrom = fromChapter.getString("comefrom");

        // Zero ids are dropped and repeated ids are merged, so entries referencing modules 5, 5, 7
        // and 0 load only [5, 7] and each module is copied once.
        List<Long> moduleIds = fromModules.stream().map(e -> e.getLong("module_id"))
                .filter(e -> !e.equals(0L))
                .distinct()
                .collect(Collectors.toList());
        DynamicObject[] fromModuleList = BusinessDataServiceHelper.load(moduleIds.toArray(),
                EntityMetadataCache.getDataEntityType("fidm_modulerepository"));
        // Only the records that load are copied, so an entry that points to a module which no
        // longer exists gets no entry in the target chapter.
        for (DynamicObject fromModule : fromModuleList) {
            DynamicObject toModule = BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
            //模块id
            long newId = GlobalIdUtil.genGlobalLongId();
            toModule.set("id", newId);
            // Audit fields are copied from the target chapter, not taken from the current user.
            toModule.set("creator", toChapter.getLong("creator"));
            toModule.set("createtime", toChapter.getDate("createtime"));
            toModule.set("modifier", toChapter.getLong("modifier"));
            toModule.set("modifytime", toChapter.getDate("modifytime"));
            //转换成EpmClient的properties
            toModule.set("properties", convertToEpmModuleProperties(modelId, fromModule.getLong("id"), comefrom, generateInputFormular));

            toModule.set("model", fromModule.getLong("model.id"));
            toModule.set("template", fromModule.getLong("template.id"));
            toModule.set("permclass", fromModule.getLong("permclass.id"));
            toModule.set("description", fromModule.getString("description"));
            toModule.set("number", fromModule.getString("number"));
            toModule.set("name", fromModule.getString("name"));
            toModule.set("scope", fromModule.getString("scope"));
            toModule.set("status", fromModule.getString("status"));
            toModule.set("copyfrom", fromModule.getLong("copyfrom.id"));
            toModule.set("datasetid", fromModule.getLong("datasetid.id"));
            // Origin is forced to EPMC because the properties set above are now in the EpmClient
            // format.
            toModule.set("comefrom", ComeFromEnum.EPMC.getType());
            toModule.set("catalog", fromModule.getLong("catalog.id"));
            toModule.set("type", fromModule.getString("type"));
            toModule.set("applytype", fromModule.getString("applytype"));
            toModule.set("charttemplatedata", fromModule.getString("charttemplatedata"));
            saveNewModules.add(toModule);

            //添加到新的的章节
            List<DynamicObject> fromEntries = fromModules.stream()
                    .filter(m -> m.getLong("module.id") == fromModule.getLong("id"))
                    .collect(Collectors.toList());
            for (DynamicObject fromEntry : fromEntries) {
                DynamicObject dyn = new DynamicObject(toModules.getDynamicObjectType());
                dyn.set("id", GlobalIdUtil.genGlobalLongId());
                dyn.set("module", newId);
                dyn.set("key", fromEntry.getString("key"));
                dyn.set("seq", fromEntry.getInt("seq"));
                toModules.add(dyn);
            }

        }

        return saveNewModules;

    }

    /**
     * 根据EpmClient的模块properties 获取章节后的数据
     *
     * @param modelId
     * @param moduleId
     * @param property
     * @return
     */
    public static EpmApiOutput getReportSectionData(long modelId, long moduleId, Map<String, Long> dimMembers, String property) {

        // The output is marked successful only when the calculation returns code "0000"; every
        // other path sets at most a message.
        EpmApiOutput output = new EpmApiOutput();
        //维度、维度成员
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
        List<DimensionInfo> allDimensionInfos = modelStrategyEx.getDim().getDimList();
        List<DimensionInfo> dimDefaultMemberMap = new ArrayList<>(16);
        // Each known dimension gets the requested member added to its member list before it is
        // collected; unknown dimension numbers and members that cannot be found are skipped.
        for (Map.Entry<String, Long> dim : dimMembers.entrySet()) {
            DimensionInfo dimensionInfo = DimensionUtils.getDimByNumber(allDimensionInfos, dim.getKey());
            if (dimensionInfo == null) {
                continue;
            }
            DimMemberInfo memberInfo = modelStrategyEx.getDimMember().findMemberById(dimensionInfo.getEntityName(), dim.getValue(), false);
            if (memberInfo == null) {
                continue;
            }
            dimensionInfo.getMembers().add(memberInfo);
            dimDefaultMemberMap.add(dimensionInfo);
        }
        //转换Fidm模块

        MiddleModuleInput input = new MiddleModuleInput();
        input.setDmModelId(modelId);
        input.setModuleId(moduleId);
        // Converts in the opposite direction to convertToEpmModuleProperties, from EpmClient to
        // Fidm.
        input.setBegin(ModuleMiddleHelper.ModuleConvertEnum.EpmClient);
        input.setEnd(ModuleMiddleHelper.ModuleConvertEnum.Fidm);

        JSONObject propertyJson = JSON.parseObject(property);
        String type = DisclosureJsonHelper.getValue(propertyJson, "Type", "");
        ModuleEnum moduleEnum = ModuleEnum.getModuleByType(type);
        // Only report sections are calculated here; the EB report-section branch and all other
        // types return the output without data or a message set here.
        if (moduleEnum == ModuleEnum.REPORT_SECTION) {
            ReportSectionModule reportSectionModule = propertyJson.toJavaObject(ReportSectionModule.class);
            input.setSourceModule(reportSectionModule);
            // The converted Fidm JSON, together with the collected dimensions and members, is
            // passed to the report-section calculation, whose msg is passed on when it fails.
            MiddleModuleResult<JSONObject> convertResult = ModuleMiddleHelper.convertToThird(input, false);
            if (convertResult.isSuccess()) {
                JSONObject result = new ReportSectionCalculate().createReportSection(modelId, dimDefaultMemberMap,
                        convertResult.getResult());
                String resultCode = DisclosureJsonHelper.getValue(result, "code", "");
                if ("0000".equals(resultCode)) {
                    output.setSuccess(true);
                    output.setData(result.getJSONObject("data"));
                } else {
                    output.setMessage(result.getString("msg"));
                }
            } else {
                output.setMessage(convertResult.getMessage());
            }
        } else if (moduleEnum == ModuleEnum.EB_REPORT_SECTION) {


        }

        return output;
    }


    /**
     * Loads the module record and converts its properties to the EpmClient format, then applies
     * the generation settings. It returns an empty string when the record is not found.
     */
    private static String convertToEpmModuleProperties(long modelId, long moduleId, String comefrom,
                                                       GenerateInputFormular generateInputFormular) {
        DynamicObject module = BusinessDataServiceHelper.loadSingleFromCache(moduleId, "fidm_modulerepository");
        if (module == null) {
            return StringUtils.getEmpty();
        }
        String type = module.getString("type");
        String properties = module.getString("properties");
        // A non-empty chapter origin takes precedence over the origin stored on the module.
        if (StringUtils.isEmpty(comefrom)) {
            comefrom = module.getString("comefrom");
        }
        properties = convertToEpmModuleProperties(modelId, moduleId, comefrom, properties);

        // Overrides are skipped when the conversion produced an empty string or no generation
        // settings were given, and the converted properties are returned as they are.
        if (StringUtils.isNotEmpty(properties) && generateInputFormular != null) {
            JSONObject propertiesJson = JSON.parseObject(properties);
            // The type is compared as a string, so at most one of the three branches matches. A
            // branch runs only if its type is also listed in the module range.
            if (generateInputFormular.getModuleRange().contains(ModuleEnum.VAR.getType())
                    && ModuleEnum.VAR.getType().equals(type)) {
                DataPointModule dataPointModule = propertiesJson.toJavaObject(DataPointModule.class);
                // Unit "0" keeps the module's own money unit; any other value is parsed, e.g.
                // "10000" sets unit 10000, and a non-numeric unit throws NumberFormatException.
                if (!"0".equals(generateInputFormular.getUnit())) {
                    dataPointModule.getProperty().getNumberFormat().setMoneyUnit(
                            Integer.parseInt(generateInputFormular.getUnit()));
                }
                // The decimal count is overwritten only when decimals are enabled in the
                // generation settings.
                if (generateInputFormular.getDecimalEnable()) {
                    dataPointModule.getProperty().getNumberFormat().setDecimalCount(generateInputFormular.getDecimal());
                }
                properties = JSON.toJSONString(dataPointModule);
            }
            if (generateInputFormular.getModuleRange().contains(ModuleEnum.TABLE.getType())
                    && ModuleEnum.TABLE.getType().equals(type)) {
                TableModule tableModule = propertiesJson.toJavaObject(TableModule.class);
                if (!"0".equals(generateInputFormular.getUnit())) {
                    tableModule.getProperty().getNumberFormat().setMoneyUnit(
                            Integer.parseInt(generateInputFormular.getUnit()));
                }
                if (generateInputFormular.getDecimalEnable()) {
                    tableModule.getProperty().getNumberFormat().setDecimalCount(generateInputFormular.getDecimal());
                }
                properties = JSON.toJSONString(tableModule);
            }
            if (generateInputFormular.getModuleRange().contains(ModuleEnum.REPORT_SECTION.getType())
                    && ModuleEnum.REPORT_SECTION.getType().equals(type)) {
                // Report sections keep the unit and decimal count directly on the property, not in
                // a nested number format as data points and tables do.
                ReportSectionModule reportSectionModule = propertiesJson.toJavaObject(ReportSectionModule.class);
                if (!"0".equals(generateInputFormular.getUnit())) {
                    reportSectionModule.getProperty().setMoneyUnit(
                            Integer.parseInt(generateInputFormular.getUnit()));
                }
                if (generateInputFormular.getDecimalEnable()) {
                    reportSectionModule.getProperty().setDecimalCount(generateInputFormular.getDecimal());
                }
                properties = JSON.toJSONString(reportSectionModule);
            }
        }

        return properties;
    }

    /**
     * fidm模块转epm模块
     * @param modelId
     * @param moduleId
     * @param comefrom
     * @param properties
     * @return
     */
    public static String convertToEpmModuleProperties(long modelId, long moduleId, String comefrom, String properties) {
        if (StringUtils.isEmpty(properties)) {
            return StringUtils.getEmpty();
        }
        MiddleModuleInput input = new MiddleModuleInput();
        input.setDmModelId(modelId);
        input.setModuleId(moduleId);
        input.setEnd(ModuleMiddleHelper.ModuleConvertEnum.EpmClient);
        if (ComeFromEnum.FIDM.getType().equals(comefrom) || ComeFromEnum.CM.getType().equals(comefrom)
                || ComeFromEnum.EB.getType().equals(comefrom)) {
            input.setBegin(ModuleMiddleHelper.ModuleConvertEnum.Fidm);
            input.setSourceModule(JSON.parseObject(properties));
        } else if (ComeFromEnum.FAR.getType().equals(comefrom)) {
            input.setBegin(ModuleMiddleHelper.ModuleConvertEnum.Far);
            input.setSourceModule(JSON.parseArray(properties).getJSONObject(0));
        } else if (ComeFromEnum.EPMC.getType().equals(comefrom)) {
            if (properties.startsWith("{\"border") || properties.startsWith("{\"number")) {
                input.setBegin(ModuleMiddleHelper.ModuleConvertEnum.Fidm);
                input.setSourceModule(JSON.parseObject(properties));
            } else {
                return properties;
            }
        }
        // When no branch set a begin format (an unrecognized origin), or the conversion fails, an
        // empty string is returned instead of the input.
        if (input.getBegin() != null) {
            MiddleModuleResult<BaseModule> convertResult = ModuleMiddleHelper.convertToThird(input, false);
            if (convertResult.isSuccess()) {
            	// The converted module is serialized back into a JSON string for storage in
            	// properties.
            	return JSON.toJSONString(convertResult.getResult());
            }
        }
        return StringUtils.getEmpty();
    }
}
