/*
 * Reads and maintains report modules and their catalog tree for one model, using the platform
 * query, load, save and delete helpers on two entities. Catalog and module rows are turned into
 * flat id/parent maps for tree building, or into Module and ModuleCatalog objects, after
 * permission filters drop what the current user may not see. Module conversion runs through
 * convertToEpmModel, which fills file bytes and rewritten properties through
 * EpmModuleServiceHelper. Apply types are bit masks: getModuleApplyType sets the bits,
 * getDisplayApplyType turns them into labels, and getModulesForRepository keeps only modules with
 * bit 0 set. Status changes and deletes check write permission before they load the record.
 */
package kd.epm.far.business.common.module;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.org.model.EnableEnum;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.AppCatalogTypeEnum;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.module.dto.Module;
import kd.epm.far.business.common.module.dto.ModuleCatalog;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.FarNumberRule;
import kd.epm.far.business.common.util.PlatUtil;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.epmclient.EpmModuleServiceHelper;
import kd.epm.far.business.fidm.module.DisclosureModuleHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

/**
 * Description :  模型组件管理帮助类
 */
public class ModuleServiceHelper {

    public static final String[] CATALOG_TYPE_VALUE = {"1", "2"};
    /**
     * Type codes that getModuleApplyType treats as analysis-capable (bit ANALYSIS) even when the
     * far ModuleEnum does not list them.
     */
    public static final List<String> FIDMCOMBOITEM = Arrays.asList(new String[]{"3", "8", "2", "6", "12", "13", "5", "4", "7", "14"});
    /**
     * Type codes that getModuleApplyType treats as document-capable (bit WORD) alongside the types
     * in the fidm ModuleEnum.
     */
    public static final List<String> FARCOMBOITEM = Arrays.asList(new String[]{"62", "63", "64", "65", "66", "67", "68", "69", "73", "74"});
    /**
     * Bit 0 of the apply-type mask; getDisplayApplyType shows this bit as WORD, and
     * getModulesForRepository keeps a module only when this bit is set.
     */
    public static final int WORD = 1;
    public static final String FIDMMODEL = "fidmmodel";
    /**
     * Entity holding module records; every module query, save and delete in this class uses it.
     */
    private static final String ENTITY_NAME_MODULE = "fidm_modulerepository";
    /**
     * Entity holding the module catalog tree; each model keeps one catalog numbered root per
     * catalog type.
     */
    private static final String CATALOG_ENTITY_NAME = "fidm_modulecatalog";
    /**
     * Bit 4 (value 16) of the apply-type mask, shown as the localized analysis label by
     * getDisplayApplyType.
     */
    private static final int ANALYSIS = 1 << 4;
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ModuleServiceHelper.class);

    /**
     * 获取模型下根分类，如果没有就生成一个
     */
    public static DynamicObject addCatalogRoot(Long dmModelId, String catalogtype) {
        QFilter mqFilter = new QFilter("model", "=", dmModelId);
        QFilter catalogFilter = new QFilter("catalogtype", "in", catalogtype);
        QFilter nqFilter = new QFilter("number", "=", "root");
        // Looks up the existing root by model, catalog type and the fixed number root; the
        // catalogtype value is passed as a single string to the in filter.
        DynamicObject cate = QueryServiceHelper.queryOne(CATALOG_ENTITY_NAME,
                "id,model,number,longnumber,name,isleaf,catalogtype,status,enable",
                new QFilter[]{mqFilter, catalogFilter, nqFilter});
        // No root yet, so one is built as a checked, enabled leaf and saved at once, so that later
        // calls find it instead of creating a second root.
        if (cate == null) {
            DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject(CATALOG_ENTITY_NAME);
            catalog.set("model", dmModelId);
            catalog.set("number", "root");
            catalog.set("longnumber", "root");
            catalog.set("name", ResManager.loadKDString("组件分类", "ModuleRepositoryListPlugin_0", "epm-far-business", new Object[0]));
            catalog.set("isleaf", Boolean.TRUE);
            catalog.set("catalogtype", catalogtype);
            catalog.set("status", "C");
            catalog.set("enable", "1");
            SaveServiceHelper.save(catalog.getDynamicObjectType(), new Object[]{catalog});
            // The new catalog is a full entity object, while the branch below returns the query
            // result, which carries only the fields listed in the query.
            return catalog;
        }
        return cate;
    }

    public static boolean isExsistMoudleNumber(Long modelId, String moudelNumber, String bizAppid) {
        // Counts only non-template modules (template = 0) in the model, so a template sharing the
        // number does not count as a duplicate; bizAppid does not take part in the filter.
        return QueryServiceHelper.exists(ENTITY_NAME_MODULE, new QFilter[]{new QFilter("model", "=", modelId).and("number", "=", moudelNumber).and("template", "=", 0)});
    }

    public static List<Map<String, Object>> getModuleList(Long dmModelId) {
        // Defaults the catalog type to 2, which addPermClassFilter maps to the FAR application.
        return getModuleList(dmModelId, "2");
    }

    public static List<Map<String, Object>> getModuleList(Long dmModelId, String catalogtype) {
        // Builds one flat list of catalog and module nodes; each node carries its parent id, and
        // moduleType 0 marks a catalog and 1 a module.
        List<Map<String, Object>> result = new ArrayList(16);

        // 组件分类
        String catalogFields = "id,name,number,parent,catalogtype";
        QFBuilder catalogBuilder = new QFBuilder("model", "=", dmModelId);
        // The catalog query is limited only by model and permission; catalogtype just picks which
        // application's permission map is applied.
        addPermClassFilter(CATALOG_ENTITY_NAME, catalogBuilder, dmModelId, catalogtype);

        //查询分类数据
        DynamicObjectCollection catalogs = QueryServiceHelper.query(CATALOG_ENTITY_NAME, catalogFields, catalogBuilder.toArray(), "level,sequence");
        // With no visible catalogs the module query is skipped and an empty list is returned.
        if (CollectionUtils.isEmpty(catalogs)) {
            return result;
        }
        for (DynamicObject catalogDy : catalogs) {
            Map<String, Object> catalog = new HashMap(6);
            catalog.put("id", catalogDy.getString("id"));
            // A catalog whose parent is 0 is the tree root, and it is shown under a fixed
            // localized label instead of its stored name.
            if ("0".equals(catalogDy.getString("parent"))) {
                catalog.put("name", ResManager.loadKDString("组件分类", "AbstractModuleTreePlugin_6", "epm-far-business", new Object[0]));
            } else {
                catalog.put("name", catalogDy.getString("name"));
            }

            catalog.put("number", catalogDy.getString("number"));
            catalog.put("parent", catalogDy.getString("parent"));
            catalog.put("type", "");
            catalog.put("moduleType", "0");
            // The root of catalog type 2 is left out, so its child catalogs point at a parent id
            // that is not in the list.
            if ("root".equals(catalogDy.getString("number")) && "2".equals(catalogDy.getString("catalogtype"))) {
                continue;
            }
            result.add(catalog);
        }

        //组件数据
        String moduleFields = "id,name,number,catalog.id,type";
        // Only enabled modules (status 1) of the requested scope that sit in a catalog are listed;
        // catalog.id != 0 drops modules with no catalog.
        QFBuilder moduleBuilder = new QFBuilder("model", "=", dmModelId).add("status", "=", "1");
        moduleBuilder.add("scope", "=", catalogtype);
        moduleBuilder.add("catalog.id", "!=", 0L);
        addPermClassFilter(ENTITY_NAME_MODULE, moduleBuilder, dmModelId, catalogtype);

        //查询组件数据
        DynamicObjectCollection modules = QueryServiceHelper.query(ENTITY_NAME_MODULE, moduleFields, moduleBuilder.toArray());
        for (DynamicObject moduleDy : modules) {
            Map<String, Object> module = new HashMap(6);
            module.put("id", moduleDy.getString("id"));
            module.put("name", moduleDy.getString("name"));
            module.put("number", moduleDy.getString("number"));
            // A module's parent is its catalog id, which ties it to the catalog nodes added above.
            module.put("parent", moduleDy.getString("catalog.id"));
            module.put("type", moduleDy.getString("type"));
            module.put("moduleType", "1");
            result.add(module);
        }
        return result;
    }

    /**
     * Looks up by module id alone; dmModelId is not used in the filter, and null is returned when
     * no row matches.
     */
    public static Map<String, Object> getModule(Long dmModelId, Long moduleId) {
        //组件数据
        String moduleFields = "id,name,number,catalog.id,type,properties";
        QFBuilder moduleBuilder = new QFBuilder("id", "=", moduleId);
        DynamicObject moduleDy = QueryServiceHelper.queryOne(ENTITY_NAME_MODULE, moduleFields, moduleBuilder.toArray());
        if (Objects.nonNull(moduleDy)) {
            Map<String, Object> module = new HashMap(6);
            module.put("id", moduleDy.getString("id"));
            module.put("name", moduleDy.getString("name"));
            module.put("number", moduleDy.getString("number"));
            module.put("parent", moduleDy.getString("catalog.id"));
            module.put("type", moduleDy.getString("type"));
            module.put("properties", moduleDy.getString("properties"));
            return module;
        }
        return null;
    }

    /**
     * Adds an id-not-in filter for the entries the permission helper returns under key 1 for the
     * current user; scope 2 selects the FAR application number and any other value selects FIDM.
     */
    private static void addPermClassFilter(String entityName, QFBuilder qFilter, Long dmModelId, String scope) {
        List<Long> noPermIds = new ArrayList(16);
        Long userId = RequestContext.get().getCurrUserId();
        noPermIds.addAll(PermClassEntityHelper.getDiscPermissionMap(entityName, dmModelId, userId, "2".equals(scope) ? ApplicationTypeEnum.FAR.getAppnum() : ApplicationTypeEnum.FIDM.getAppnum()).get("1"));
        qFilter.add(new QFilter("id", "not in", noPermIds));
    }

    /**
     * 根据type获取applyType
     *
     * @param type 组件类型
     * @return applyType
     */
    public static String getModuleApplyType(String type) {
        // Builds a bit mask; a type can get both bits, for example a type found in both lists
        // gives 1 + 16 = 17.
        int applytype = 0;
        if (ModuleEnum.containsType(type) || FARCOMBOITEM.contains(type)) {
            applytype += WORD;
        }
        // The far ModuleEnum and the FIDM code list set the analysis bit here, while the fidm
        // ModuleEnum and the FAR code list set the WORD bit above.
        if (kd.epm.far.business.far.enums.ModuleEnum.containsType(type) || FIDMCOMBOITEM.contains(type)) {
            applytype += ANALYSIS;
        }
        return String.valueOf(applytype);
    }

    /**
     * The application id picks which enum resolves the number: FAR catalog uses the far
     * ModuleEnum, FIDM catalog the fidm ModuleEnum; any other catalog leaves the empty string.
     */
    public static String getModuleTypeByNumber(String number, String bizAppid) {
        String type = "";
        if (AppCatalogTypeEnum.FAR_CATALOG.getType().equals(AppCatalogTypeEnum.getCatalogByAppId(bizAppid).getType())) {
            kd.epm.far.business.far.enums.ModuleEnum farModuleEnum = kd.epm.far.business.far.enums.ModuleEnum.getModuleByNumber(number);
            type = farModuleEnum.getType();
        } else if (AppCatalogTypeEnum.FIDM_CATALOG.getType().equals(AppCatalogTypeEnum.getCatalogByAppId(bizAppid).getType())) {
            ModuleEnum fidmModuleEnum = ModuleEnum.getModuleByNumber(number);
            type = fidmModuleEnum.getType();
        }
        return type;
    }

    public static String getDisplayApplyType(String applyType) {
        // Turns the mask into labels, bit 0 first: for "17" the binary text is "10001", index 4 is
        // bit 0 (WORD) and index 0 is bit 4 (analysis), giving "WORD;分析".
        String binaryValue = Integer.toBinaryString(Integer.parseInt(applyType));
        Map<Integer, String> nameValueMap = new HashMap<>(16);
        nameValueMap.put(0, "WORD");
        nameValueMap.put(1, "PPT");
        nameValueMap.put(2, "PDF");
        nameValueMap.put(3, "XML");
        nameValueMap.put(4, ResManager.loadKDString("分析", "ModuleRepositoryListPlugin_27", "epm-far-business", new Object[0]));
        StringBuilder applyTypeName = new StringBuilder();
        // Splitting on the empty string yields one single-character element per binary digit, so
        // the array index lines up with the character position.
        String[] binaryValueSplit = binaryValue.split("");
        for (int i = binaryValue.length() - 1; i >= 0; i--) {
            if (binaryValueSplit[i].equals("1")) {
                // Index i counts from the most significant digit, so length - i - 1 turns it into
                // the bit position used as the map key.
                applyTypeName.append(nameValueMap.get(binaryValue.length() - i - 1));
                applyTypeName.append(";");
            }
        }
        String result = "";
        // Drops the trailing semicolon; a mask of 0 sets no bits and gives the empty string.
        if (!StringUtils.isEmpty(applyTypeName.toString())) {
            result = applyTypeName.substring(0, applyTypeName.length() - 1);
        }
        return result;
    }

    /**
     * 获取章节下包含的组件
     *
     * @param modelId   模型ID
     * @param chapterId 章节ID
     * @return 章节包含的组件列表
     */
    public static List<Module> getModulesForChapter(long modelId, long chapterId) {
        Map<Long, Integer> moduleIds = new HashMap<>(6);
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        // Maps each module id in the chapter entry to its seq; if a module appears in more than
        // one entry, the last entry's seq is kept.
        for (DynamicObject entry : chapter.getDynamicObjectCollection("entryentity")) {
            moduleIds.put(entry.getLong("module_id"), entry.getInt("seq"));
        }
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("id", "in", moduleIds.keySet()));
        // Only modules of this model are returned, so an entry that points at a module of another
        // model, or at a deleted one, is dropped; result order follows the query, not seq.
        DynamicObjectCollection moduleDatas = QueryServiceHelper.query(ENTITY_NAME_MODULE,
                "id,number,name,type,datasetid.id,properties,comefrom", qFilters.toArray(new QFilter[]{}));
        List<Module> modules = new ArrayList<>(moduleDatas.size());
        for (DynamicObject dy : moduleDatas) {
            Module module = new Module();
            module.setId(dy.getLong("id"));
            module.setNumber(dy.getString("number"));
            module.setName(dy.getString("name"));
            module.setType(dy.getString("type"));
            module.setComeFrom(dy.getString("comefrom"));
            module.setDataSetId(dy.getLong("datasetid.id"));

            // The raw properties are set first and then replaced below by the version converted
            // with the chapter's comefrom, not the module's own comefrom.
            module.setProperties(dy.getString("properties"));
            if (moduleIds.containsKey(dy.getLong("id"))) {
                module.setSeq(moduleIds.get(dy.getLong("id")));
            }
            String properties = EpmModuleServiceHelper.convertToEpmModuleProperties(modelId, dy.getLong("id"),
                    chapter.getString("comefrom"), dy.getString("properties"));
            module.setProperties(properties);

            modules.add(module);
        }
        return modules;
    }

    /**
     * 获取组件分类列表
     *
     * @param modelId 模型ID
     * @return 组件分类列表
     */
    public static List<ModuleCatalog> getCatalogs(long modelId) {
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("model", "=", modelId));
        // Returns only FIDM-type catalogs that are checked and enabled, in query order; callers
        // rebuild the tree from parentId.
        qFilters.add(new QFilter("catalogtype", "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        qFilters.add(new QFilter("status", "=", StatusEnum.Checked.toString()));
        qFilters.add(new QFilter("enable", "=", EnableEnum.Enable.toString()));
        DynamicObjectCollection catalogDatas = QueryServiceHelper.query(CATALOG_ENTITY_NAME,
                "id,number,name,longnumber,sequence,level,isleaf,parent.id", qFilters.toArray(new QFilter[]{}));

        List<ModuleCatalog> catalogs = new ArrayList<>(catalogDatas.size());
        for (DynamicObject dy : catalogDatas) {
            ModuleCatalog catalog = new ModuleCatalog();
            catalog.setId(dy.getLong("id"));
            catalog.setNumber(dy.getString("number"));
            catalog.setName(dy.getString("name"));
            catalog.setLongNumber(dy.getString("longnumber"));
            catalog.setLevel(dy.getInt("level"));
            catalog.setIsLeaf(dy.getBoolean("isleaf"));
            catalog.setDseq(dy.getInt("sequence"));
            catalog.setParentId(dy.getLong("parent.id"));
            catalogs.add(catalog);
        }
        return catalogs;
    }

    /**
     * 获取模型下的组件
     *
     * @param modelId 模型ID
     * @return 模型下的组件
     */
    public static List<Module> getModulesForRepository(long modelId) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        // Skips templates and modules without a catalog, and applies the model's read/write
        // permission filter.
        qFilters.add(new QFilter("template", "=", 0L));
        qFilters.add(new QFilter("catalog", ">", 0L));
        qFilters.add(PermissionHelper.getReadAndWritePermFilter(modelId, ENTITY_NAME_MODULE));
        DynamicObjectCollection moduleDatas = QueryServiceHelper.query(ENTITY_NAME_MODULE,
                "id,number,name,catalog.id,type,status,scope,permclass.id,description,copyfrom,comefrom,datasetid.id,creator.name,createtime,modifier.name,modifytime,applytype",
                qFilters.toArray(new QFilter[]{}));

        List<Module> modules = new ArrayList<>(moduleDatas.size());
        for (DynamicObject dy : moduleDatas) {
            int applyType = 0;
            // An empty applytype counts as 0, so such a module is dropped by the bit test below.
            if (StringUtils.isNotEmpty(dy.getString("applytype"))) {
                applyType = Integer.parseInt(dy.getString("applytype"));
            }
            // Keeps only modules with bit 0 (WORD) set: 17 & 1 = 1 is kept, 16 & 1 = 0 is dropped.
            if ((applyType & 1) > 0) {
                // No dimension members are passed here, and the query above does not select
                // template.id, properties or charttemplatedata, so convertToEpmModel skips those
                // fields.
                Module module = convertToEpmModel(modelId, dy, null);
                modules.add(module);
            }
        }
        return modules;
    }

    public static Module getModule(long modelId, long moduleId, Map<String, Long> dimMembers) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("id", "=", moduleId));
        DynamicObject dyModule = QueryServiceHelper.queryOne(ENTITY_NAME_MODULE,
                "id,number,name,catalog.id,type,status,scope,permclass.id,description,copyfrom,comefrom,datasetid.id," +
                        "creator.name,createtime,modifier.name,modifytime,template.id,properties,charttemplatedata", qFilters.toArray(new QFilter[]{}));
        if (dyModule == null) {
            return null;
        }
        // The raw properties are read before conversion, because convertToEpmModel replaces the
        // module's properties with the converted text, while the preview variables below are
        // parsed from the stored JSON.
        String properties = dyModule.getString("properties");
        Module module = convertToEpmModel(modelId, dyModule, dimMembers);
        if (ModuleEnum.REPORT_SECTION.getType().equals(module.getType())
                || ModuleEnum.EB_REPORT_SECTION.getType().equals(module.getType())) {
            // 预览维度取各维度的首个成员，无成员时为0
            List<DimensionInfo> filterDims = DisclosureModuleHelper.getPreviewVars(modelId, JSON.parseObject(properties));
            Map<Long, Long> preViewDims = new HashMap<>(filterDims.size());
            for (DimensionInfo dim : filterDims) {
                // Each preview dimension maps to its first member's id, or 0 when it has no
                // members; for example a dimension with members [A, B] maps to A's id.
                preViewDims.put(dim.getId(), dim.getMembers().isEmpty() ? Long.valueOf(0L) : dim.getMembers().get(0).getId());
            }
            module.setPreViewDims(preViewDims);
        }
        return module;
    }

    /**
     * Shared by both module readers; the containsProperty checks let it accept rows queried with
     * or without the template, properties and chart fields.
     */
    private static Module convertToEpmModel(long modelId, DynamicObject dy, Map<String, Long> dimMembers) {
        Module module = new Module();
        module.setId(dy.getLong("id"));
        module.setNumber(dy.getString("number"));
        module.setName(dy.getString("name"));
        module.setCatalogId(dy.getLong("catalog.id"));
        module.setType(dy.getString("type"));
        // typeNumber is resolved through the fidm ModuleEnum from the stored type code.
        module.setTypeNumber(ModuleEnum.getModuleByType(dy.getString("type")).getNumber());
        module.setStatus(dy.getBoolean("status"));
        // Scope is trimmed because the stored value can carry padding, and callers compare it
        // against plain codes such as 2.
        module.setScope(dy.getString("scope").trim());
        module.setPermClassId(dy.getLong("permclass.id"));
        module.setDescription(dy.getString("description"));
        module.setCopyFrom(dy.getLong("copyfrom"));
        module.setComeFrom(dy.getString("comefrom"));
        module.setDataSetId(dy.getLong("datasetid.id"));
        module.setCreator(dy.getString("creator.name"));
        module.setCreateTime(dy.getDate("createtime"));
        module.setModifier(dy.getString("modifier.name"));
        module.setModifyTime(dy.getDate("modifytime"));

        if (dy.containsProperty("template.id")) {
            module.setTemplateId(dy.getLong("template.id"));
        }
        if (dy.containsProperty("properties")) {
            module.setProperties(dy.getString("properties"));
        }
        if (dy.containsProperty("charttemplatedata")) {
            module.setChartTemplateData(dy.getString("charttemplatedata"));
        }
        // File bytes are filled before the properties are converted; dimMembers may be null, as
        // getModulesForRepository passes.
        EpmModuleServiceHelper.setModuleFileByte(modelId, module, dimMembers);

        // Converts with the module's own comefrom, unlike getModulesForChapter, which uses the
        // chapter's.
        String properties = EpmModuleServiceHelper.convertToEpmModuleProperties(modelId, module.getId(), module.getComeFrom(), module.getProperties());
        module.setProperties(properties);
        return module;
    }

    public static ResultInfo setModuleStatus(long modelId, long moduleId, boolean enable) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("id", "=", moduleId));

        // Write permission is checked before the record is loaded, so a user without permission
        // gets the permission message even for a missing module.
        if (!PermissionHelper.hasWritePerm(modelId, ENTITY_NAME_MODULE, moduleId)) {
            return ResultInfo.fail(ResManager.loadKDString("您没有组件的写权限。", "ModuleServiceHelper_0", "epm-far-business", new Object[0]));
        }
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_NAME_MODULE, qFilters.toArray(new QFilter[]{}));
        if (dy == null) {
            return ResultInfo.fail(ResManager.loadKDString("组件已不存在或无权限。", "ModuleServiceHelper_1", "epm-far-business", new Object[0]));
        }
        // Status is stored as the string 1 or 0; the modifier and modify time are set so the save
        // records who made the change.
        dy.set("status", enable ? "1" : "0");
        dy.set("modifier", RequestContext.get().getCurrUserId());
        dy.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{dy});
        return ResultInfo.success(moduleId);
    }

    /**
     * Deletes a module only when the user has write permission, the module exists in this model,
     * and it is not enabled.
     */
    public static ResultInfo deleteModule(long modelId, long moduleId) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("id", "=", moduleId));

        if (!PermissionHelper.hasWritePerm(modelId, ENTITY_NAME_MODULE, moduleId)) {
            return ResultInfo.fail(ResManager.loadKDString("您没有组件的写权限。", "ModuleServiceHelper_0", "epm-far-business", new Object[0]));
        }
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_NAME_MODULE, qFilters.toArray(new QFilter[]{}));
        if (dy == null) {
            return ResultInfo.fail(ResManager.loadKDString("组件已不存在或无权限。", "ModuleServiceHelper_1", "epm-far-business", new Object[0]));
        }
        //已启用的组件不可以删除
        if ("1".equals(dy.getString("status"))) {
            return ResultInfo.fail(ResManager.loadKDString("组件已启用，不可以删除。", "ModuleServiceHelper_2", "epm-far-business", new Object[0]));
        } else {
            // The record delete and the permission-class reset to 0 run in the one
            // executeWithTXNew call, so they share the transaction it opens.
            PlatUtil.executeWithTXNew(tx -> {
                DeleteServiceHelper.delete(ENTITY_NAME_MODULE, (QFilter[]) qFilters.toArray(new QFilter[0]));
                PermissionHelper.savePermClassEntity(modelId, moduleId, ENTITY_NAME_MODULE, 0L, OperationStatus.EDIT);
            });
            return ResultInfo.success(moduleId);
        }
    }

    /**
     * Runs the checks in a fixed order and returns the first failure; success means every field
     * passed.
     */
    public static ResultInfo checkModule(long modelId, String number, String name, long catalogId, String description, String moduleJson) {
        if (StringUtils.isEmpty(number)) {
            return ResultInfo.fail(ResManager.loadKDString("编码不能为空。", "ModuleServiceHelper_3", "epm-far-business", new Object[0]));
        }
        if (!FarNumberRule.checkModuleNumber(number)) {
            return ResultInfo.fail(ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，" +
                            "不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                    "ModuleServiceHelper_4", "epm-far-business", new Object[0]));
        }
        // The duplicate check hits the database, and it runs before the cheaper empty and length
        // checks below.
        boolean existsModuleNumber = ModuleServiceHelper.isExsistMoudleNumber(modelId, number, AppCatalogTypeEnum.FIDM_CATALOG.getAppId());
        if (existsModuleNumber) {
            return ResultInfo.fail(ResManager.loadKDString("编码重复。", "ModuleServiceHelper_5", "epm-far-business", new Object[0]));
        }
        if (StringUtils.isEmpty(name)) {
            return ResultInfo.fail(ResManager.loadKDString("名称不能为空。", "ModuleServiceHelper_6", "epm-far-business", new Object[0]));
        }
        // A catalog id of 0 means no catalog was chosen.
        if (catalogId == 0) {
            return ResultInfo.fail(ResManager.loadKDString("组件库分类不能为空。", "ModuleServiceHelper_7", "epm-far-business", new Object[0]));
        }
        if (StringUtils.isEmpty(moduleJson)) {
            return ResultInfo.fail(ResManager.loadKDString("未选择组件。", "ModuleServiceHelper_8", "epm-far-business", new Object[0]));
        }
        // The 50-character limit matches the cut that converToModuleName applies to names.
        if (number.length() > 50) {
            return ResultInfo.fail(ResManager.loadKDString("组件编码长度不能超过50。", "ModuleServiceHelper_10", "epm-far-business", new Object[0]));
        }
        if (name.length() > 50) {
            return ResultInfo.fail(ResManager.loadKDString("组件名称长度不能超过50。", "ModuleServiceHelper_11", "epm-far-business", new Object[0]));
        }
        // The description is optional; only a non-empty one is checked for length.
        if (StringUtils.isNotEmpty(description) && description.length() > 500) {
            return ResultInfo.fail(ResManager.loadKDString("组件描述说明长度不能超过500。", "ModuleServiceHelper_12", "epm-far-business", new Object[0]));
        }
        return ResultInfo.success();
    }


    /**
     * 保存支持类型，转换为组件转换枚举类型
     *
     * @param saveWordType 保存支持类型
     * @return 组件转换枚举类型
     */
    public static ModuleMiddleHelper.ModuleConvertEnum saveWordTypeToModuleConvertType(OpenWordEnum saveWordType) {
        // Only EPMCLIENT maps to EpmClient, and every other save type, listed or not, maps to
        // Fidm; a null argument makes the switch throw NullPointerException.
        switch (saveWordType) {
            case WEBOFFICE:
            case WPS:
            case WPSPLUGIN:
            case WEB:
                return ModuleMiddleHelper.ModuleConvertEnum.Fidm;
            case EPMCLIENT:
                return ModuleMiddleHelper.ModuleConvertEnum.EpmClient;
            default:
                return ModuleMiddleHelper.ModuleConvertEnum.Fidm;
        }
    }

    /**
     * far模块类型转fidm模块类型
     *
     * @param type far模块编码
     * @return fidm模块类型
     */
    public static String getFidmModuleType(String type) {
        // The argument is resolved as a far module number; numbers with no case below are returned
        // unchanged, so the result can still be a far number.
        kd.epm.far.business.far.enums.ModuleEnum farType = kd.epm.far.business.far.enums.ModuleEnum.getModuleByNumber(type);
        switch (farType) {
            case Analysis_DATA_POINT:
                return ModuleEnum.VAR.getType();
            case Analysis_BAR_CHART_BAR:
                return ModuleEnum.STACKED_COLUMNAR.getType();
            case Analysis_PIE_CHART_PIE:
                return ModuleEnum.PIE.getType();
            case Analysis_BAR_CHART_STACK_BAR_CHART:
                return ModuleEnum.STACKED_BAR.getType();
            case Analysis_BAR_CHART_AREATA_BAR_CHART:
                return ModuleEnum.CLUSTERED_BAR.getType();
            case Analysis_BAR_CHART_BAR_AREATA:
                return ModuleEnum.CLUSTERED_COLUMNAR.getType();
            case Analysis_LINE_CHART_POLYLINE:
                return ModuleEnum.LINE.getType();
            case Analysis_PIE_CHART_DOUGHNUT:
                return ModuleEnum.DOUGHNUT.getType();
            case Analysis_LINE_CHART_STACK_SQUARE:
                return ModuleEnum.AREA.getType();
            case Analysis_BAR_CHART_BAR_POLYLINE_STACK:
                return ModuleEnum.LINE_STACKED_COLUMNAR.getType();
            case Analysis_BAR_CHART_BAR_POLYLINE_AREATA:
                return ModuleEnum.LINE_CLUSTERED_COLUMNAR.getType();
            case Analysis_COMPONENT_TABLE:
                return ModuleEnum.TABLE.getType();
            default:
                return type;
        }
    }

    /**
     * Trims, then keeps at most the first 50 characters, matching the name length that checkModule
     * allows; for example a 60-character name is cut to its first 50, and null or empty gives the
     * empty string.
     */
    public static String converToModuleName(String name) {
        if (StringUtils.isEmpty(name)) {
            return "";
        } else if (name.trim().length() > 50) {
            return name.trim().substring(0, 50);
        } else {
            return name.trim();
        }
    }
}
