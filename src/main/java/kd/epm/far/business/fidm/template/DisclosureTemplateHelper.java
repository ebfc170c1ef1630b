/*
 * Manages report templates stored as "fidm_template" records: it loads them, builds the dimension
 * data and combo items the template editor needs, validates numbers and names, and converts
 * value-type labels to codes and back. It also saves, enables or disables, and deletes templates.
 * A new or edited template goes through saveTemplate, which validates its fields and uses
 * existsTemplate and getMaxDesq for new records. setTemplateDimMembers then rebuilds its dimension
 * entries before the record and its permission class are saved. Status changes, edits and deletes
 * are all refused unless hasWritePermission passes. A delete removes the template together with
 * its chapters, variables, datasets and modules. The fixed-dimension lists and cache keys are
 * static constants that the methods only read.
 */
package kd.epm.far.business.fidm.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.common.enums.AppCatalogTypeEnum;
import kd.epm.far.business.common.enums.ChapterComeFromEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.util.FarNumberRule;
import kd.epm.far.business.common.util.PlatUtil;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.epmclient.EpmTemplateServiceHelper;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;

/**
 * 描述: 报告模板辅助类
 */
public class DisclosureTemplateHelper {

    /**
     * 日志
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosureTemplateHelper.class);

    /**
     * 预算系统和合并BCM系统的固定公共维度
     */
    public final static List<String> BCM_FIXEDDIM = Arrays.asList("Entity".toLowerCase(Locale.ENGLISH) + "_f7",
            "Year".toLowerCase(Locale.ENGLISH) + "_f7", "Period".toLowerCase(Locale.ENGLISH) + "_f7");
    /**
     * Fixed dimensions used when the model type is EB; keys use the same lowercase number plus
     * "_f7" form as getInitCache, e.g. "budgetperiod_f7".
     */
    public final static List<String> EPM_FIXEDDIM = Arrays.asList("Entity".toLowerCase(Locale.ENGLISH) + "_f7",
            "BudgetPeriod".toLowerCase(Locale.ENGLISH) + "_f7", "Version".toLowerCase(Locale.ENGLISH) + "_f7");
    /**
     * 公共关键字
     */
    private static final String DIMF7MAP = "dimf7map";
    /**
     * These keys, with DIMF7MAP, name the entries of the map that getInitCache builds, so any
     * reader of that cache must use the same strings.
     */
    private static final String DIM2NAMEANDMODEL = "dim2NameAndModel";
    private static final String REALMODELID = "realModelId";
    private static final String ALLOWABLEDRAG = "allowableDrag";
    private static final String MODELTYPE = "modelType";

    /**
     * Delegates with showException set to true, so a missing template raises a KDBizException
     * instead of returning null.
     */
    public static DynamicObject getTemplate(Long templateId) {
        return getTemplate(templateId, true);
    }

    /**
     * Returns a plain query row holding only id, number, name and model.id. When showException is
     * false, a missing id gives null; otherwise the id is logged before the exception is thrown.
     */
    public static DynamicObject getTemplate(Long templateId, boolean showException) {
        DynamicObject templateDy = QueryServiceHelper.queryOne("fidm_template",
                "id,number,name,model.id", new QFilter("id", "=", templateId).toArray());
        if (showException && templateDy == null) {
            logger.error("dm template id not exist:" + templateId);
            throw new KDBizException(
                    ResManager.loadKDString("报告模板数据不存在。", "DisclosureServiceHelper_7", "epm-far-business", new Object[0]));
        }
        return templateDy;
    }

    /**
     * desc : 获取默认自定义维度
     *
     * @param modelType
     * @return java.util.List<java.lang.String>
     */
    public static List<String> getDefaultDimList(String modelType) {
        // Starts from a copy of the BCM list and switches to a copy of the EPM list only when
        // modelType matches the EB type, ignoring case. Any other value, null included, gets the
        // BCM list. Because copies are returned, callers may change the list without touching the
        // constants.
        List<String> paramDim = new ArrayList<>(BCM_FIXEDDIM);
        if (DisModelTypeEnum.EB.getType().equalsIgnoreCase(modelType)) {
            paramDim = new ArrayList<>(EPM_FIXEDDIM);
        }
        return paramDim;
    }
   
    /**
     * 获取模板分类
     *
     * @param templateId 报告模板id
     * @return 模板分类
     */
    public static DynamicObject getTemplateCataLog(Long templateId) {
        // Loads a full business object with only the templatecatalog field, and returns null both
        // when the template does not exist and when it has no catalog.
        String selectField = "templatecatalog";
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("id", "=", templateId));
        DynamicObject template = BusinessDataServiceHelper.loadSingle("fidm_template",
                selectField, qfBuilder.toArray());
        if (template != null && template.getDynamicObject("templatecatalog") != null) {
            return template.getDynamicObject("templatecatalog");
        }
        return null;
    }

    /**
     * desc : 获取基础初始缓存数据
     *
     * @param modelId
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    public static Map<String, Object> getInitCache(Long modelId, List<String> paramDim) {
        // Each model dimension becomes a key made of its lowercased number plus "_f7", so
        // dimension "Account" becomes "account_f7". dimF7Map maps that key to the dimension id.
        // dim2NameAndModel maps it to a pair of name and entity name, and its LinkedHashMap keeps
        // the model's dimension order.
        ModelStrategyEx  modelStrategyEx   = new ModelStrategyEx(modelId);
        List<DimensionInfo> allDims    = modelStrategyEx.getDim().getDimList();
        Map<String, Long> dimF7Map  = new HashMap<>(allDims.size());
        Map<String, Pair<String, String>> dim2NameAndModel = new LinkedHashMap<>(allDims.size());
        String       modelType = modelStrategyEx.getModel().getModelInfo().getModelType();
        // Collects the keys of dimensions the user may drag; the fixed public dimensions are
        // excluded from it by the rules below.
        List<String> allowableDrag = new ArrayList<>(10);
        for (DimensionInfo dim : allDims) {
            String dimNumber = dim.getNumber().toLowerCase(Locale.ENGLISH) + "_f7";
            dimF7Map.put(dimNumber, Long.valueOf(dim.getId().toString()));
            dim2NameAndModel.put(dimNumber, Pair.onePair(dim.getName(), dim.getEntityName()));
            // 公共维度不允许拖拽
            if(DisModelTypeEnum.EB.getType().equalsIgnoreCase(modelType)  ){
                if(!EPM_FIXEDDIM.contains(dimNumber)){
                    allowableDrag.add(dimNumber);
                }
            }else {
                // With no paramDim, all dimensions except the three BCM fixed ones are draggable.
                if(paramDim == null){
                    if(!BCM_FIXEDDIM.contains(dimNumber)){
                        allowableDrag.add(dimNumber);
                    }
                }else {
                    //要去掉默认需要传入参数维度中的默认维度
                    if(!BCM_FIXEDDIM.contains(dimNumber) || !paramDim.contains(dimNumber)){
                        allowableDrag.add(dimNumber);
                    }
                }
            }
        }
        // The model id is stored as a String, while the other entries hold the collections and
        // model type built above.
        Map<String, Object> cache = new HashMap<>();
        cache.put(REALMODELID, Long.toString(modelId));
        cache.put(DIMF7MAP, dimF7Map);
        cache.put(DIM2NAMEANDMODEL, dim2NameAndModel);
        cache.put(ALLOWABLEDRAG, allowableDrag);
        cache.put(MODELTYPE, modelType);
        return cache;
    }

    /**
     * 获取维度下拉框数据
     *
     * @param paramDimMap 参与维度信息
     * @param hasdsq      标志位，为 true 时隐藏流水号
     * @return List<ComboItem> 下拉框数据
     */
    public static List<ComboItem> getDimCombols(Map<String, String> paramDimMap, boolean hasdsq) {
        // Adds one item per paramDimMap entry, labelled with the entry value and keyed "dim" plus
        // the entry key, in the map's iteration order. Six fixed items follow, with the values
        // val, dsq, dat, tna and tnm. The dsq item is always added but hidden when hasdsq is true,
        // so the items after it keep their positions.
        List<ComboItem> fieldData = new ArrayList<>(16);
        for (Map.Entry<String, String> paramDim : paramDimMap.entrySet()) {
            ComboItem comboItem = new ComboItem(new LocaleString(paramDim.getValue()), "dim" + paramDim.getKey());
            fieldData.add(comboItem);
        }
        // 常量
        fieldData.add(new ComboItem(new LocaleString(
                ResManager.loadKDString("常量", "DisclosureTemplateHelper_4", "epm-far-business", new Object[0])), "val"));
        // 流水号
        ComboItem desq = new ComboItem(new LocaleString(
                ResManager.loadKDString("流水号", "DisclosureTemplateHelper_5", "epm-far-business", new Object[0])), "dsq");
        if (hasdsq) {
            desq.setItemVisible(false);
        }
        fieldData.add(desq);
        // 系统日期
        fieldData.add(new ComboItem(new LocaleString(
                ResManager.loadKDString("系统日期", "DisclosureTemplateHelper_6", "epm-far-business", new Object[0])), "dat"));
        // 模板名称
        fieldData.add(new ComboItem(new LocaleString(
                ResManager.loadKDString("模板名称", "DisclosureTemplateHelper_7", "epm-far-business", new Object[0])), "tna"));
        // 模板编码
        fieldData.add(new ComboItem(new LocaleString(
                ResManager.loadKDString("模板编码", "DisclosureTemplateHelper_8", "epm-far-business", new Object[0])), "tnm"));
        return fieldData;
    }

    /**
     * 模板新增、修改校验数据
     *
     * @param dmModelId  报告模型ID
     * @param iDataModel 模型
     * @param appId      appId
     */
    public static void checkSave(Long dmModelId, IDataModel iDataModel, String appId) {
        String number = iDataModel.getValue("number").toString();
        String name = iDataModel.getValue("name").toString();
        if (StringUtils.isEmpty(number) || StringUtils.isEmpty(name)) {
            throw new KDBizException(ResManager.loadKDString("请输入编码和名称。", "DisclosureTemplateHelper_15", "epm-far-business", new Object[]{}));
        }
        // 校验编号
        Matcher matcherNumber = Pattern.compile("^(?!_)[-a-zA-Z0-9.]+$").matcher(number);
        if (!matcherNumber.matches() || number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
            throw new KDBizException(ResManager.loadKDString(
                    "编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。",
                    "DisclosureTemplateHelper_0", "epm-far-business", new Object[]{}));
        }
        // matches() needs the whole name to be one or more non-"%" characters. The same "..",
        // leading "." and leading "-" checks as for the number are also applied to the name, under
        // the same message.
        Matcher matcherName = Pattern.compile("[^%]+").matcher(name);
        if (!matcherName.matches() || name.contains("..") || name.startsWith(".") || name.startsWith("-")) {
            throw new KDBizException(ResManager.loadKDString("名称不可包含特殊字符“%“。", "DisclosureTemplateHelper_1", "epm-far-business", new Object[]{}));
        }
        Object id = iDataModel.getValue("id");
        // 校验编码是否已存在
        QFilter qf = new QFilter("model", "=", dmModelId);
        qf.and("number", "=", number);
        qf.and("templatecatalog.catalogtype", "=",
                DiscTemplateCatalogTypeEnum.getCatalogByAppId(appId).getType());
        if (!"0".equals(id.toString())) {
            qf.and("id", "!=", id);
        }
        if (QueryServiceHelper.exists("fidm_template", qf.toArray())) {
            throw new KDBizException(ResManager.loadKDString("编码已存在。", "DisclosureTemplateHelper_2", "epm-far-business", new Object[]{}));
        }
    }

    /**
     * Compares the input against the labels loaded for the current language and returns the codes
     * "1" to "5". Any other non-empty input is returned unchanged, so a value that is already a
     * code such as "3" passes through, and empty input gives "".
     */
    public static String changeValueTypeItem(String valueType) {
        if (ResManager.loadKDString("编码", "DisclosureTemplateHelper_10", "epm-far-business", new Object[0])
                .equals(valueType)) {
            return "1";
        } else if (ResManager.loadKDString("名称", "DisclosureTemplateHelper_11", "epm-far-business",
                new Object[0]).equals(valueType)) {
            return "2";
        } else if (ResManager.loadKDString("日", "DisclosureTemplateHelper_12", "epm-far-business",
                new Object[0]).equals(valueType)) {
            return "3";
        } else if (ResManager.loadKDString("月+日", "DisclosureTemplateHelper_13", "epm-far-business",
                new Object[0]).equals(valueType)) {
            return "4";
        } else if (ResManager.loadKDString("年+月+日", "DisclosureTemplateHelper_14", "epm-far-business",
                new Object[0]).equals(valueType)) {
            return "5";
        }
        if (!StringUtils.isEmpty(valueType)) {
            return valueType;
        }
        return "";
    }

    /**
     * The inverse of changeValueTypeItem for the codes "1" to "5". Every other value, null
     * included, yields an empty string.
     */
    public static String changeValuetoText(String valueType) {
        if ("1".equals(valueType)) {
            return ResManager.loadKDString("编码", "DisclosureTemplateHelper_10", "epm-far-business",
                    new Object[0]);
        } else if ("2".equals(valueType)) {
            return ResManager.loadKDString("名称", "DisclosureTemplateHelper_11", "epm-far-business",
                    new Object[0]);
        } else if ("3".equals(valueType)) {
            return ResManager.loadKDString("日", "DisclosureTemplateHelper_12", "epm-far-business",
                    new Object[0]);
        } else if ("4".equals(valueType)) {
            return ResManager.loadKDString("月+日", "DisclosureTemplateHelper_13", "epm-far-business",
                    new Object[0]);
        } else if ("5".equals(valueType)) {
            return ResManager.loadKDString("年+月+日", "DisclosureTemplateHelper_14", "epm-far-business",
                    new Object[0]);
        }
        return "";
    }

    /**
     * 查询模板参数维度
     *
     * @param dmModelId
     * @param templateId
     * @return
     */
    public static List<String> getTemplateDimKey(Long dmModelId, Long templateId) {
        // The outer loop walks the model's dimension sort-key map, so the result follows that
        // map's iteration order rather than the order of the entry rows. Each parameter entry
        // whose dimension number equals a sort-key value contributes its dimension id as a String.
        // Entries whose number is absent from the map are left out.
        List<String>      dimensionIds = new ArrayList<>(16);
        DynamicObject                   template     = BusinessDataServiceHelper.loadSingle(templateId, "fidm_template");
        DynamicObjectCollection parammembentry     = template.getDynamicObjectCollection("parammembentry");
        Map<Integer, String>    desqList           = new ModelStrategyEx(dmModelId).getDim().getDimSortKey();
        for (Map.Entry<Integer, String> desq : desqList.entrySet()) {
            for (DynamicObject doc : parammembentry) {
                String dimNum = doc.getDynamicObject("paramdimension").getString("number");
                if (dimNum.equals(desq.getValue())) {
                    String dimensionId = doc.getDynamicObject("paramdimension").getString("id");
                    dimensionIds.add(dimensionId);
                }
            }
        }
        return dimensionIds;
    }

    /**
     * The template is found only if it belongs to the model, has outputtype "1", and has a catalog
     * of the FIDM catalog type. A missing template and a missing permission produce the same
     * failure message. Status "1" means enabled and "0" disabled, and the modifier and modify time
     * are stamped on every change.
     */
    public static ResultInfo setTemplateStatus(long modelId, long templateId, boolean enable) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("outputtype", "=", String.valueOf(1)));
        qFilters.add(new QFilter("templatecatalog.catalogtype", "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        qFilters.add(new QFilter("id", "=", templateId));
        DynamicObject template = BusinessDataServiceHelper.loadSingle("fidm_template",
                qFilters.toArray(new QFilter[0]));
        if (template == null || !hasWritePermission(modelId, templateId)) {
            return ResultInfo.fail(ResManager.loadKDString("模板已不存在或无权限。", "DisclosureTemplateHelper_16", "epm-far-business", new Object[0]));
        }
        template.set("status", enable ? "1" : "0");
        template.set("modifier", RequestContext.get().getCurrUserId());
        template.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{template});
        return ResultInfo.success(templateId);
    }

    /**
     * The template is looked up by model and id only. The checks run in a fixed order: existence
     * and write permission, then that it is not enabled, then that no report was generated from
     * it. Nothing is deleted unless all three pass.
     */
    public static ResultInfo deleteTemplate(long modelId, long templateId) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("id", "=", templateId));
        DynamicObject template = BusinessDataServiceHelper.loadSingle("fidm_template",
                qFilters.toArray(new QFilter[0]));
        if (template == null || !hasWritePermission(modelId, templateId)) {
            return ResultInfo.fail(ResManager.loadKDString("模板已不存在或无权限。", "DisclosureTemplateHelper_16", "epm-far-business", new Object[0]));
        }
        String status = template.getString("status");
        if ("1".equals(status)) {
            return ResultInfo.fail(ResManager.loadKDString("该模板已经启用，不可以删除。", "DisclosureTemplateHelper_17", "epm-far-business", new Object[0]));
        }
        if (DisclosureReportHelper.existsReport(modelId, templateId)) {
            return ResultInfo.fail(ResManager.loadKDString("该模板已经生成报告，请先删除报告再删除模板。", "DisclosureTemplateHelper_18", "epm-far-business", new Object[0]));
        }
        // All deletions run inside the callback given to PlatUtil.executeWithTXNew, after every
        // check above has passed.
        PlatUtil.executeWithTXNew(tx -> {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fidm_template"), new Object[]{templateId});
            // Saves the permission class entry for the removed template with class id 0 under EDIT
            // status.
            PermissionHelper.savePermClassEntity(modelId, templateId, "fidm_template", 0L, OperationStatus.EDIT);
            QFilter chapterFilter = new QFilter("model", "=", modelId).and("template", "=", templateId);
            // Chapters are loaded before anything else is deleted, because their ids and entry
            // module ids scope the dependent deletes; the chapters themselves are deleted last.
            DynamicObject[] chapters = BusinessDataServiceHelper.load("fidm_chapter",
                    "id,entryentity", chapterFilter.toArray());
            List<Long> chapterIds = new ArrayList<>(chapters.length);
            List<Long> moduleIds = new ArrayList<>(6);
            for (DynamicObject chapter : chapters) {
                chapterIds.add(chapter.getLong("id"));
                DynamicObjectCollection chapterModules = chapter.getDynamicObjectCollection("entryentity");
                // The module ids of each chapter's entry rows. Zero ids are dropped, and repeats
                // within one chapter are removed.
                List<Long> mIds = chapterModules.stream().map(e -> e.getLong("module.id")).filter(e -> !e.equals(0L)).distinct().collect(Collectors.toList());
                if (!mIds.isEmpty()) {
                    moduleIds.addAll(mIds);
                }
            }
            // Variable, dataset and module deletes are skipped when the template has no chapters;
            // chapter deletion still runs.
            if (!chapterIds.isEmpty()) {
                // 取数引擎变量
                QFilter variableFilter = new QFilter("model", "=", modelId).and("chapterid", "in", chapterIds);
                DeleteServiceHelper.delete("fidm_disc_variable", variableFilter.toArray());
                // 数据集
                QFilter datasetFilter = new QFilter("discmodel", "=", modelId).and("chapterid", "in", chapterIds);
                DeleteServiceHelper.delete("fidm_dataset", datasetFilter.toArray());
                // moduleIds spans all chapters. Repeats are removed only within one chapter, so a
                // module used by two chapters appears twice in the filter list.
                if (!moduleIds.isEmpty()) {
                    // 模块库
                    QFilter moduleFilter = new QFilter("model", "=", modelId).and("id", "in", moduleIds);
                    DeleteServiceHelper.delete("fidm_modulerepository", moduleFilter.toArray());
                }
            }
            // 章节
            DeleteServiceHelper.delete("fidm_chapter", chapterFilter.toArray());
        });
        return ResultInfo.success(templateId);
    }

    public static ResultInfo saveTemplate(final long modelId, long templateId, String number, String name, long catalogId,
                                          long permClassId, String description, List<Map<String, Object>> defmembentry, List<Map<String, Object>> parammembentry, boolean isAutoNumberName) {
        // A templateId of zero or less creates a new template; a positive one edits the record
        // loaded with the same filters as setTemplateStatus.
        final long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        OperationStatus operationStatus = OperationStatus.EDIT;
        DynamicObject template;
        if (templateId <= 0) {
            // Auto numbering only fills a blank number or name, and values the caller supplied are
            // kept.
            if(isAutoNumberName){
                Pair<String, String> numberName = EpmTemplateServiceHelper.getDefaultTemplateNumberName(modelId);
                if (StringUtils.isEmpty(number)) {
                    number = numberName.p1;
                }
                if(StringUtils.isEmpty(name)){
                    name = numberName.p2;
                }
            }
            operationStatus = OperationStatus.ADDNEW;
            // The new id is generated before validation, so a failed check simply discards it.
            templateId = GlobalIdUtil.genGlobalLongId();
            template = BusinessDataServiceHelper.newDynamicObject("fidm_template");
            // Checks for new records run in this order: the number is not empty, it is unused
            // within the model's FIDM templates, and it passes FarNumberRule.
            if (StringUtils.isEmpty(number)) {
                return ResultInfo.fail(ResManager.loadKDString("模板编码不能为空。", "DisclosureTemplateHelper_19", "epm-far-business", new Object[0]));
            }
            if (existsTemplate(modelId, number)) {
                return ResultInfo.fail(ResManager.loadKDString("模板编码已存在。", "DisclosureTemplateHelper_20", "epm-far-business", new Object[0]));
            }
            if (!FarNumberRule.checkNumber(number)) {
                return ResultInfo.fail(ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                        "DisclosureTemplateHelper_21", "epm-far-business", new Object[0]));
            }
            template.set("id", templateId);
            template.set("model", modelId);
            template.set("number", number);
            template.set("outputtype", "1");
            template.set("status", "0");
            // Places the new template after the current highest sequence in its catalog; see
            // getMaxDesq.
            template.set("sequence", getMaxDesq(modelId, catalogId));
            template.set("creator", userId);
            template.set("createtime", now);
        } else {
            // On this path the number argument is never written to the record, so the stored
            // number is kept.
            List<QFilter> qFilters = new ArrayList<>(6);
            qFilters.add(new QFilter("model", "=", modelId));
            qFilters.add(new QFilter("outputtype", "=", String.valueOf(1)));
            qFilters.add(new QFilter("templatecatalog.catalogtype", "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));
            qFilters.add(new QFilter("id", "=", templateId));
            template = BusinessDataServiceHelper.loadSingle("fidm_template", qFilters.toArray(new QFilter[0]));
            if (template == null || !hasWritePermission(modelId, templateId)) {
                // 模板不存在或无写权限
                return ResultInfo.fail(ResManager.loadKDString("模板已不存在或无权限。", "DisclosureTemplateHelper_16", "epm-far-business", new Object[0]));
            }
        }

        // These limits apply to both paths: name at most 100 characters, number at most 50, and
        // description at most 100 when it is not empty.
        if (StringUtils.isEmpty(name)) {
            return ResultInfo.fail(ResManager.loadKDString("模板名称不能为空。", "DisclosureTemplateHelper_22", "epm-far-business", new Object[0]));
        }
        if (number.length() > 50) {
            return ResultInfo.fail(ResManager.loadKDString("模板编码长度不能超过50。", "DisclosureTemplateHelper_28", "epm-far-business", new Object[0]));
        }
        if (name.length() > 100) {
            return ResultInfo.fail(ResManager.loadKDString("模板名称长度不能超过100。", "DisclosureTemplateHelper_29", "epm-far-business", new Object[0]));
        }
        if (StringUtils.isNotEmpty(description) && description.length() > 100) {
            return ResultInfo.fail(ResManager.loadKDString("模板描述说明长度不能超过100。", "DisclosureTemplateHelper_30", "epm-far-business", new Object[0]));
        }
        List<Long> catalogIds = new ArrayList<>(1);
        catalogIds.add(catalogId);
        // A catalog id of 0 is rejected at once. Any other id must come back from
        // TemplateCatalogHelper.getCatalogs with the flag true, otherwise the save fails with the
        // catalog message.
        if (catalogId == 0L || TemplateCatalogHelper.getCatalogs(modelId, catalogIds, true).isEmpty()) {
            return ResultInfo.fail(ResManager.loadKDString("分类已不存在或无权限。", "DisclosureTemplateHelper_23", "epm-far-business", new Object[0]));
        }
        // The fields are set only on the in-memory object, and nothing is persisted before the
        // save call below.
        template.set("name", name);
        template.set("templatecatalog", catalogId);
        template.set("permclass", permClassId);
        template.set("description", description);
        template.set("modifier", userId);
        template.set("modifytime", now);
        // If rebuilding the dimension entries fails, the method returns before saving, so the
        // stored template stays unchanged.
        ResultInfo result = setTemplateDimMembers(modelId, template, defmembentry, parammembentry);
        if (Boolean.FALSE.equals(result.isSuccess())) {
            return result;
        }
        SaveServiceHelper.save(new DynamicObject[]{template});
        // The permission class is written after the template, with ADDNEW for a new record or EDIT
        // for an existing one.
        PermissionHelper.savePermClassEntity(modelId, templateId, "fidm_template", permClassId, operationStatus);
        return ResultInfo.success(templateId);
    }

    /**
     * Uses the same scope as getMaxDesq without the catalog filter. It does not exclude any id,
     * and saveTemplate calls it only for new templates.
     */
    private static boolean existsTemplate(long modelId, String number) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("outputtype", "=", String.valueOf(1)));
        qFilters.add(new QFilter("templatecatalog.catalogtype", "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        qFilters.add(new QFilter("number", "=", number));
        return QueryServiceHelper.exists("fidm_template", qFilters.toArray(new QFilter[0]));
    }

    /**
     * Reads the single highest sequence in the catalog and adds 1, returning 1 when the catalog
     * has no templates. For example, sequences 1, 2 and 5 give 6.
     */
    public static int getMaxDesq(long modelId, long catalogId) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("outputtype", "=", String.valueOf(1)));
        qFilters.add(new QFilter("templatecatalog.catalogtype", "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        qFilters.add(new QFilter("templatecatalog", "=", catalogId));
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_template", "sequence",
                qFilters.toArray(new QFilter[0]), "sequence desc", 1);
        if (dys != null && !dys.isEmpty()) {
            return ((DynamicObject) dys.get(0)).getInt("sequence") + 1;
        }
        return 1;
    }

    /**
     * Both entry collections are cleared and rebuilt from the given maps, which are read through
     * the keys "DimensionId", "MemberId", "Dseq" and "DimensionType". Default entries need both
     * their dimension and their member to exist in the model. Parameter entries need only the
     * dimension. The raw map values are stored as they are.
     */
    private static ResultInfo setTemplateDimMembers(long modelId, DynamicObject template,
                                                    List<Map<String, Object>> defmembentry, List<Map<String, Object>> parammembentry) {
        DynamicObjectCollection dimDefDatas = template
                .getDynamicObjectCollection("defmembentry");
        DynamicObjectCollection dimParamDatas = template
                .getDynamicObjectCollection("parammembentry");
        // Clearing first means a failure partway through leaves the in-memory template with only
        // part of its entries; saveTemplate then returns without saving it.
        dimDefDatas.clear();
        dimParamDatas.clear();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
        List<DimensionInfo> allDimensions = modelStrategyEx.getDim().getDimList();
        for (Map<String, Object> member : defmembentry) {
            DimensionInfo dim = DimensionUtils.getDimById(allDimensions, LongUtil.toLong(member.get("DimensionId")));
            if (dim == null) {
                return ResultInfo.fail(ResManager.loadKDString("维度不存在。", "DisclosureTemplateHelper_24", "epm-far-business", new Object[0]));
            }
            DimMemberInfo memberInfo = modelStrategyEx.getDimMember().findMemberById(dim.getEntityName(),
                    LongUtil.toLong(member.get("MemberId")));
            if (memberInfo == null) {
                // The message template is filled with the dimension name through String.format.
                return ResultInfo.fail(String.format(ResManager.loadKDString("维度%s的成员不存在。", "DisclosureTemplateHelper_25", "epm-far-business", new Object[0]), dim.getName()));
            }
            DynamicObject dy = dimDefDatas.addNew();
            dy.set("id", GlobalIdUtil.genGlobalLongId());
            dy.set("defdimension", member.get("DimensionId"));
            dy.set("defmemberid", member.get("MemberId"));
            dy.set("seq", member.get("Dseq"));
            dy.set("defdimtype", member.get("DimensionType"));
        }
        for (Map<String, Object> member : parammembentry) {
            DimensionInfo dim = DimensionUtils.getDimById(allDimensions, LongUtil.toLong(member.get("DimensionId")));
            if (dim == null) {
                return ResultInfo.fail(ResManager.loadKDString("维度不存在。", "DisclosureTemplateHelper_24", "epm-far-business", new Object[0]));
            }
            DynamicObject dy = dimParamDatas.addNew();
            dy.set("id", GlobalIdUtil.genGlobalLongId());
            dy.set("paramdimension", member.get("DimensionId"));
            dy.set("seq", member.get("Dseq"));
            dy.set("paramdimtype", member.get("DimensionType"));
        }
        return ResultInfo.success();
    }

    /**
     * 更新模板下章节输出保存的文件格式。
     * @param templateId
     * @param openWordEnum
     */
    public static void updateTempateSaveWordType(Long templateId, OpenWordEnum openWordEnum) {
        // getTemplate throws when the template is missing. Every chapter of the template within
        // its model, read in sequence order, gets the new save word type code and the FIDM
        // come-from type, and all of them are saved in one call.
        DynamicObject templateDy = getTemplate(templateId);
        QFBuilder qf = new QFBuilder("model", "=", templateDy.getLong("model.id"));
        qf.and("template", "=", templateId);
        DynamicObject[] chapters = BusinessDataServiceHelper.load("fidm_chapter", "id,savewordtype,comefrom", qf.toArray(),"sequence");
        for (DynamicObject chapter : chapters) {
            chapter.set("savewordtype", openWordEnum.getTypeToInt());
            chapter.set("comefrom", ChapterComeFromEnum.FIDM.getType());
        }
        SaveServiceHelper.save(chapters);
    }

    /**
     * 获取模板下章节
     *
     * @param templateId
     * @return
     */
    public static List<Long> getChapterInfoByTemplate(Long templateId) {
        // An id that LongUtil.isvalidLong rejects gives an empty list without querying. Otherwise
        // chapters are matched by template alone, with no model filter.
        if (!LongUtil.isvalidLong(templateId)) {
            return new ArrayList<>(100);
        }
        final DynamicObjectCollection chapters = QueryServiceHelper.query("fidm_chapter", "id",
                new QFilter("template", "=", templateId).toArray());
        return chapters.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 判断单据是否有权限。
     *
     * @param modelId
     * @param templateId
     * @return
     */
    public static boolean hasWritePermission(long modelId, long templateId) {
        // The template is read through the cache, and a missing one gives false. Both the
        // template's own write permission and its catalog's write permission are required, and the
        // catalog check runs only when the first one passes.
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(templateId, "fidm_template");
        if (null != template) {
            boolean result = PermissionHelper.hasWritePerm(modelId, "fidm_template", templateId);
            if (result) {
                result = TemplateCatalogHelper.hasWritePermission(modelId, template.getLong("templatecatalog.id"));
            }
            return result;
        }
        return false;
    }

    public static Map<Long, String> getTemplateOpenWordType(List<Long> templateIds) {
        // Reads and checks the configured default open type before querying, and uses it for
        // templates that have no chapter-based text.
        String defaultOpenType = DMConfigServiceHelper.getAndCheckOpenWordEnum();
        // Groups the distinct savewordtype values of each requested template's chapters into a set
        // keyed by template id.
        DynamicObjectCollection chapters = QueryServiceHelper.query("fidm_chapter", "id,template.id,savewordtype", new QFilter("template", "in", templateIds).toArray());
        Map<Long, Set<String>> templateSavewordTypes = new HashMap<>(templateIds.size());
        for (DynamicObject chapter : chapters) {
            Long templateId = chapter.getLong("template.id");
            Set<String> list = templateSavewordTypes.get(templateId);
            if (list == null) {
                list = new HashSet<>(10);
                templateSavewordTypes.put(templateId, list);
            }
            list.add(chapter.getString("savewordtype"));
        }
        Map<Long, String> templateWords = new HashMap<>(templateSavewordTypes.size());
        for (Map.Entry<Long, Set<String>> template : templateSavewordTypes.entrySet()) {
            Set<String> editType = template.getValue().stream().collect(Collectors.toSet());
            // OpenWordEnum.getText turns each template's set of chapter save types into one
            // display text.
            templateWords.put(template.getKey(), OpenWordEnum.getText(editType));
        }
        // Each requested id whose text is missing or empty, including a template with no chapters,
        // gets the name of the default open type, so every requested id ends up in the result.
        for (Long templateId : templateIds) {
            String text = templateWords.get(templateId);
            if (StringUtils.isEmpty(text)) {
                templateWords.put(templateId, OpenWordEnum.getByType(defaultOpenType).getName());
            }
        }
        return templateWords;
    }
}
