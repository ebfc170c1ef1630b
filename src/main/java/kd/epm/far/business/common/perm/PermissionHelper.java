/*
 * Answers permission questions for one disclosure model, reading permission-class assignments
 * through PermClassEntityHelper. Most methods first ask whether the current user administers the
 * model. An administrator then gets full rights, no denied functions and a filter that matches
 * every row. Function checks pair an entity number with an item id from PermItemConstant and ask
 * the platform permission service. Data checks turn the user's per-record permission map into
 * QFilter conditions on the record id. Records are tied to classes through bcm_permclass_entity
 * rows, which savePermClassEntity creates, updates or deletes.
 */
package kd.epm.far.business.common.perm;

import static kd.epm.far.business.common.perm.PermItemConstant.*;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.enums.AppCatalogTypeEnum;
import kd.epm.far.business.common.perm.dto.FunctionPermItem;
import kd.epm.far.business.common.perm.dto.PermissionClass;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;

public class PermissionHelper {

    /**
     * Lists the model's permission classes that belong to this app, optionally narrowed by number
     * and by ids; a null or empty ids list adds no id restriction. Each result's hasRight is true
     * for an administrator, and otherwise true only when its id is among the classes the user may
     * write.
     */
    public static List<PermissionClass> getPermissionClasses(long modelId, String number, List<Long> ids) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("fidmmodel", "=", modelId));
        //只展现本应用的权限类
        qFilters.add(new QFilter("app", "=", AppCatalogTypeEnum.FIDM_CATALOG.getAppId()));
        // An empty number adds no filter; otherwise the number is matched anywhere, so "01"
        // matches both "A01" and "010".
        if (StringUtils.isNotEmpty(number)) {
            qFilters.add(new QFilter("number", "like", "%" + number + "%"));
        }
        if (ids != null && !ids.isEmpty()) {
            qFilters.add(new QFilter("id", "in", ids));
        }
        DynamicObjectCollection perms = QueryServiceHelper.query(
                "bcm_permissionclass",
                "id,number,remark,modifier.name,modifytime",
                qFilters.toArray(new QFilter[0]));

        // Stays empty for administrators, who skip the lookup below and are granted every class in
        // the loop.
        Set<Long> hasRightIds = new HashSet<>();

        boolean adminUserBol = MemberPermHelper.isDiscModelAdmin(modelId, "fidm");
        if (!adminUserBol) {
            hasRightIds = PermClassEntityHelper.getWriteDataPermission(Long.toString(modelId), "fidmmodel", ApplicationTypeEnum.FIDM.getAppnum());
        }

        List<PermissionClass> list = new ArrayList<>(perms.size());
        for (DynamicObject perm : perms) {
            PermissionClass p = new PermissionClass();
            p.setId(perm.getLong("id"));
            p.setNumber(perm.getString("number"));
            p.setRemark(perm.getString("remark"));
            p.setModifier(perm.getString("modifier.name"));
            p.setModifyTime(perm.getDate("modifytime"));
            if (adminUserBol) {
                p.setHasRight(true);
            } else {
                p.setHasRight(hasRightIds.contains(p.getId()));
            }

            list.add(p);
        }
        return list;
    }

    /**
     * Returns the function items the current user lacks on the model, each marked hasPerm false;
     * administrators get an empty list without any service call.
     */
    public static List<FunctionPermItem> getFunctionNoPermissions(long modelId) {

        boolean isAdmin = MemberPermHelper.isDiscModelAdmin(modelId, "fidm");
        if (isAdmin) {
            return new ArrayList<>(0);
        }

        List<FunctionPermItem> hasNoPermItems = new ArrayList<>(6);
        // getFunctionPermItems builds fresh objects on every call, so marking them here does not
        // carry over between calls; a non-administrator costs one permission-service call per
        // listed item.
        getFunctionPermItems().forEach(item -> {
            if (!PermissionHelper.checkFunctionPermission(modelId, item.getEntityNumber(), item.getItemNumber())) {
                item.setHasPerm(false);
                hasNoPermItems.add(item);
            }
        });
        return hasNoPermItems;
    }


    /**
     * Tells whether the current user holds one function permission item on one form entity within
     * the model.
     */
    public static boolean checkFunctionPermission(long modelId, String entityNumber, String permItem) {
        // A zero model id, an empty entity number or an empty item id is denied outright and never
        // reaches the service.
        if (modelId == 0 ||
                StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(permItem)) {
            return false;
        }

        boolean isModelManager = MemberPermHelper.isDiscModelAdmin(modelId, ApplicationTypeEnum.FIDM.getAppnum());
        if (isModelManager) {
            return true;
        }
        String appId = ApplicationTypeEnum.FIDM.getAppnum();
        long userId = RequestContext.get().getCurrUserId();
        // The model is passed as the fidm_model dimension; only a result of 1 counts as granted.
        return PermissionServiceHelper.checkPermission(userId, "fidm_model", modelId, appId, entityNumber, permItem) == 1;
    }

    /**
     * Builds the fixed entity and item pairs that getFunctionNoPermissions checks, grouped by list
     * or designer form; an item listed under several entities, such as PERM_QUERY, is checked
     * separately for each one. To have a new function reported, add its pair here.
     */
    private static List<FunctionPermItem> getFunctionPermItems() {
        List<FunctionPermItem> items = new ArrayList<>(6);
        // 模板列表权限
        items.add(new FunctionPermItem("fidm_templatelist", PERM_QUERY));
        items.add(new FunctionPermItem("fidm_templatelist", PERM_ADD));
        items.add(new FunctionPermItem("fidm_templatelist", PERM_TEMPLATE_BASEINFO));
        items.add(new FunctionPermItem("fidm_templatelist", PERM_DELETE));
        items.add(new FunctionPermItem("fidm_templatelist", PERM_COPY));
        items.add(new FunctionPermItem("fidm_templatelist", PERM_ENABLED));
        items.add(new FunctionPermItem("fidm_templatelist", PERM_DISABLED));
        items.add(new FunctionPermItem("fidm_templatelist", PERM_GENERATE_REPORT));
        items.add(new FunctionPermItem("fidm_templatelist", PERM_TEMPLATE_CATALOG_ADD));
        items.add(new FunctionPermItem("fidm_templatelist", PERM_TEMPLATE_CATALOG_EDIT));
        items.add(new FunctionPermItem("fidm_templatelist", PERM_TEMPLATE_CATALOG_DELETE));
        items.add(new FunctionPermItem("fidm_templatelist", PERM_TEMPLATE_CATALOG_MOVE));
        // 我的报表列表权限
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_QUERY));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_REPORT_VIEW));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_REPORT_EDIT));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_DELETE));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_COMMIT));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_UNCOMMIT));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_REPORT_AUDIT));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_REPORT_UNAUDIT));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_REPORT_ARCHIVE));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_REPORT_UNARCHIVE));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_GENERATE_REPORT));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_BATCH_GENERATE_REPORT));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_CHAPTER_EDIT_SAVE));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_CHAPTER_CHECK));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_CHAPTER_UNCHECK));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_REPORT_VIEW_BASEINFO));
        // 报表设计器权限
        items.add(new FunctionPermItem("fidm_webdesign", PERM_SAVE));
        items.add(new FunctionPermItem("fidm_webdesign", PERM_COMMIT));
        items.add(new FunctionPermItem("fidm_webdesign", PERM_UNCOMMIT));
        items.add(new FunctionPermItem("fidm_webdesign", PERM_ENABLED));
        items.add(new FunctionPermItem("fidm_webdesign", PERM_DISABLED));
        items.add(new FunctionPermItem("fidm_webdesign", PERM_MODULE_SAVE_AS));
        items.add(new FunctionPermItem("fidm_webdesign", PERM_TEMPLATE_BASEINFO));
        items.add(new FunctionPermItem("fidm_webdesign", PERM_CHAPTER_EDIT));
        items.add(new FunctionPermItem("fidm_webdesign", PERM_CHAPTER_DELETE));
        items.add(new FunctionPermItem("fidm_webdesign", PERM_CHAPTER_SAVEAS));
        // 变量列表
        items.add(new FunctionPermItem("fidm_disc_variable_list", PERM_QUERY));
        items.add(new FunctionPermItem("fidm_disc_variable_list", PERM_ADD));
        items.add(new FunctionPermItem("fidm_disc_variable_list", PERM_EDIT));
        items.add(new FunctionPermItem("fidm_disc_variable_list", PERM_DELETE));
        items.add(new FunctionPermItem("fidm_disc_variable_list", PERM_COPY));
        // 模块管理
        items.add(new FunctionPermItem("fidm_modulerepositorylist", PERM_QUERY));
        items.add(new FunctionPermItem("fidm_modulerepositorylist", PERM_SAVE));
        items.add(new FunctionPermItem("fidm_modulerepositorylist", PERM_DELETE));
        items.add(new FunctionPermItem("fidm_modulerepositorylist", PERM_ENABLED));
        items.add(new FunctionPermItem("fidm_modulerepositorylist", PERM_DISABLED));
        items.add(new FunctionPermItem("fidm_modulerepositorylist", PERM_PREVIEW));
        items.add(new FunctionPermItem("fidm_modulerepositorylist", PERM_MODULE_CATALOG_ADD));
        items.add(new FunctionPermItem("fidm_modulerepositorylist", PERM_MODULE_CATALOG_EDIT));
        items.add(new FunctionPermItem("fidm_modulerepositorylist", PERM_MODULE_CATALOG_DELETE));
        items.add(new FunctionPermItem("fidm_modulerepositorylist", PERM_MODULE_CATALOG_MOVE));

        items.add(new FunctionPermItem("fidm_dataset_list", PERM_QUERY));
        items.add(new FunctionPermItem("fidm_dataset_list", PERM_ADD));
        items.add(new FunctionPermItem("fidm_dataset_list", PERM_DELETE));
        items.add(new FunctionPermItem("fidm_dataset_list", PERM_ENABLED));
        items.add(new FunctionPermItem("fidm_dataset_list", PERM_DISABLED));
        items.add(new FunctionPermItem("fidm_dataset_list", PERM_COPY));
        items.add(new FunctionPermItem("fidm_dataset_list", PERM_PREVIEW));
        items.add(new FunctionPermItem("fidm_dataset_list", PERM_EDIT));
        // 章节仓库
        items.add(new FunctionPermItem("fidm_chapterepositorylist", PERM_QUERY));
        items.add(new FunctionPermItem("fidm_chapterepositorylist", PERM_DELETE));
        items.add(new FunctionPermItem("fidm_chapterepositorylist", PERM_ENABLED));
        items.add(new FunctionPermItem("fidm_chapterepositorylist", PERM_DISABLED));
        items.add(new FunctionPermItem("fidm_chapterepositorylist", PERM_PREVIEW));
        items.add(new FunctionPermItem("fidm_chapterepositorylist", PERM_SAVE));
        items.add(new FunctionPermItem("fidm_chapterepositorylist", PERM_CHAPTER_CATALOG_ADD));
        items.add(new FunctionPermItem("fidm_chapterepositorylist", PERM_CHAPTER_CATALOG_EDIT));
        items.add(new FunctionPermItem("fidm_chapterepositorylist", PERM_CHAPTER_CATALOG_DELETE));
        items.add(new FunctionPermItem("fidm_chapterepositorylist", PERM_CHAPTER_CATALOG_MOVE));
        return items;
    }

    /**
     * Builds a read filter on record id: the rows listed under the NO index of the user's
     * permission map are excluded with not in. Administrators, and users with no such rows, get
     * the 1 = 1 filter, so any row not listed under NO stays visible.
     */
    public static QFilter getReadAndWritePermFilter(long modelId, String entityName) {
        boolean isModelManager = MemberPermHelper.isDiscModelAdmin(modelId, ApplicationTypeEnum.FIDM.getAppnum());
        if (!isModelManager) {
            ArrayListMultimap<String, Long> permClassMap = PermClassEntityHelper.getFIDMPermissionMap(entityName, modelId, RequestContext.get().getCurrUserId());
            // ArrayListMultimap.get returns an empty list, never null, for a missing key, so the
            // isEmpty check is enough.
            List<Long> ids = permClassMap.get(DataTypeEnum.NO.getIndex());
            if (!ids.isEmpty()) {
                return new QFilter("id", "not in", ids);
            }
        }
        return new QFilter("1", "=", 1);
    }

    /**
     * Works like getReadAndWritePermFilter, but the administrator check and getDiscPermissionMap
     * use the caller's app number instead of the fixed FIDM one.
     */
    public static QFilter getReadAndWritePermFilterWithAppNum(long modelId, String entityName, String appNum) {
        Boolean isModelManager = MemberPermHelper.isDiscModelAdmin(modelId, appNum);
        if (!isModelManager) {
            ArrayListMultimap<String, Long> permClassMap = PermClassEntityHelper.getDiscPermissionMap(entityName, modelId, RequestContext.get().getCurrUserId(), appNum);
            List<Long> ids = permClassMap.get(DataTypeEnum.NO.getIndex());
            if (!ids.isEmpty()) {
                return new QFilter("id", "not in", ids);
            }
        }
        return new QFilter("1", "=", 1);
    }

    /**
     * Builds a write filter that works the other way from the read filter: it keeps only the ids
     * from getWritePermData. With no writable id it returns 1 = "2", which no row satisfies;
     * administrators get 1 = 1.
     */
    public static QFilter getWritePermFilter(long modelId, String entityName) {
        boolean isModelManager = MemberPermHelper.isDiscModelAdmin(modelId, ApplicationTypeEnum.FIDM.getAppnum());
        if (!isModelManager) {
            List<Long> ids = getWritePermData(modelId, entityName);
            if (ids.isEmpty()) {
                return new QFilter("1", "=", "2");
            }
            return new QFilter("id", "in", ids);
        }
        return new QFilter("1", "=", 1);
    }

    /**
     * Collects the ids the current user may write: those granted under the WRITEIN index, plus
     * every record of the model that has no class assigned. Example: granted [1, 2], records 1 to
     * 5, assigned [1, 2, 3]; records 4 and 5 are unassigned, so the result is [1, 2, 4, 5].
     */
    public static List<Long> getWritePermData(long modelId, String entityName) {
        ArrayListMultimap<String, Long> permClassMap = PermClassEntityHelper.getFIDMPermissionMap(entityName, modelId, RequestContext.get().getCurrUserId());
        // ArrayListMultimap.get returns a live view, so the ids added below are also written into
        // permClassMap.
        List<Long> ids = permClassMap.get(DataTypeEnum.WRITEIN.getIndex());

        // Name of the field that links a record to its model; fidm_dataset uses discmodel, and
        // every other entity passed here is read through model.
        String model = "model";

        if (entityName.equals("fidm_dataset")) {
            model = "discmodel";
        }

        // Assigned records of this entity in this model; rows whose permclass is 0 or less count
        // as unassigned.
        QFBuilder range = new QFBuilder("fidmmodel", "=", modelId)
                .and("entityname", "=", entityName)
                .and("permclass", ">", 0);
        DynamicObjectCollection permclassCollection = QueryServiceHelper.query("bcm_permclass_entity",
                "entityid", range.toArray());

        // 未分配权限类的数据默认可写
        if (permclassCollection.isEmpty()) {
            // With no assigned record, every record of the model is writable by default.
            range = new QFBuilder(model, "=", modelId);
        } else {
            List<Long> permEntityIds = permclassCollection.stream().map(x -> x.getLong("entityid")).collect(
                    Collectors.toList());
            // Otherwise the writable-by-default records are those whose ids are not among the
            // assigned ones.
            range = new QFBuilder(model, "=", modelId)
                    .and("id", "not in", permEntityIds);
        }

        DynamicObjectCollection defaultIds = QueryServiceHelper.query(entityName,
                "id", range.toArray());

        // Adds the default ids while skipping duplicates, so an id that is both granted and
        // unassigned appears once.
        for (DynamicObject id : defaultIds) {
            if (!ids.contains(id.getLong("id"))) {
                ids.add(id.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * True unless the id sits under the NO or READ index of the user's permission map. Unlike the
     * filters above, it does not check for a model administrator.
     */
    public static boolean hasWritePerm(long modelId, String entityName, long id) {
        ArrayListMultimap<String, Long> permClassMap = PermClassEntityHelper.getFIDMPermissionMap(entityName, modelId,
                RequestContext.get().getCurrUserId());
        return !permClassMap.get(DataTypeEnum.NO.getIndex()).contains(id)
                && !permClassMap.get(DataTypeEnum.READ.getIndex()).contains(id);
    }

    /**
     * Looks up the number of one of this app's permission classes in the model; an unknown id, or
     * one from another model or app, yields StringUtils.getEmpty() rather than null.
     */
    public static String getPermClassNumber(long modelId, long permClassId) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("fidmmodel", "=", modelId));
        qFilters.add(new QFilter("app", "=", AppCatalogTypeEnum.FIDM_CATALOG.getAppId()));
        qFilters.add(new QFilter("id", "=", permClassId));
        DynamicObject permclass = QueryServiceHelper.queryOne(
                "bcm_permissionclass",
                "number", qFilters.toArray(new QFilter[0]));
        return permclass != null ? permclass.getString("number")
                : StringUtils.getEmpty();
    }

    /**
     * Links record entityId to permClassId, or removes its link when permClassId is 0 or less; the
     * existing link is looked up first by entity name, record id and model.
     */
    public static void savePermClassEntity(long modelId, long entityId, String entityName, long permClassId, OperationStatus status) {
        DynamicObject dyn = PermClassEntityHelper.getDiscPermissionClassEntity(entityName, entityId, modelId, "fidmmodel", ApplicationTypeEnum.FIDM.getAppnum());

        if (permClassId > 0) {
            // An existing link is updated in place only in EDIT status; in any other status, or
            // when no link exists, a new row is built and saved with the class.
            if (status != OperationStatus.EDIT || dyn == null) {
                dyn = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                dyn.set("entityname", entityName);
                dyn.set("fidmmodel", modelId);
                dyn.set("entityid", entityId);
            }
            dyn.set("permclass", permClassId);
            SaveServiceHelper.save(new DynamicObject[]{dyn});
        } else if (dyn != null) {
            // Deletes the existing link by primary key; with no link and no class there is nothing
            // to do.
            DeleteServiceHelper.delete(dyn.getDynamicObjectType(), new Object[]{dyn.getPkValue()});
        }
    }

    /**
     * Returns the ids stored under key "2" of the user's permission map for the app. They are
     * copied into a new list, so callers can change it without touching the map; userId is
     * converted with LongUtil.toLong.
     */
    public static List<Long> getOnlyReadIds(String entityName, Long modelId, String userId, String appType) {
        List<Long> readOnlyPerms = new ArrayList<>();
        readOnlyPerms.addAll(PermClassEntityHelper.getDiscPermissionMap(entityName, modelId, LongUtil.toLong(userId), appType).get("2"));
        return readOnlyPerms;
    }
}
