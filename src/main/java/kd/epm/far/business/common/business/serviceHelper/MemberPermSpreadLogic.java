/*
 * Works out which models the current user may see or administer, and what permission level applies
 * to each member. Model lists come from bcm_modelperm rows (epm_modelperm for BGMD) whose entry
 * users include the user or any of their groups. These lists are narrowed by application report
 * type and model status, and cached per thread under keys built from the inputs. Global-admin
 * checks look up an enabled role by number in bcm_perm_role, then look for a perm_userrole row
 * linking that role to the user. Member levels merge permission-class grants and are set to 1 when
 * the user is on the model's permission entries.
 */
package kd.epm.far.business.common.business.serviceHelper;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.perm.UserDistributeServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.enums.ModelStatusEnum;
import kd.epm.far.common.common.util.LongUtil;

/**
 * 服务helper
 */
public class MemberPermSpreadLogic {

    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String MODEL = "model";

    /**
     * Role numbers looked up in bcm_perm_role: the BCM and RPT roles serve isManager, and the FIDM
     * and FAR roles serve getFidmModelSuperAdmin.
     */
    public static final String ROLEADMINBCM = "Role-Admin_bcm";
    public static final String ROLEADMINRPT = "Role-Admin_rpt";
    public static final String ROLEADMINFIDM = "Role-Admin_fidm";
    public static final String ROLEADMINFAR = "Role-Admin_far";


    /**
     * 根据权限分类配置,去获取单据对应的权限数据
     */
    private void addPermClass(Set<Long> allOrgIds, Map<Long, Integer> memberPerm, Object modelId, String entityName) {
        // Fetches the current user's grant ids for the entity and model, grouped under the keys
        // "1", "2" or "3", and merges them into memberPerm.
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMapBatch(entityName, String.valueOf(modelId), RequestContext.get().getUserId());
        permCalssHandler(allOrgIds, memberPerm, map);
    }

    /**
     * Keeps the strongest level per id whatever order the keys come in: key "1" gives 3, key "2"
     * gives 2, and key "3" gives 1 but only fills an empty slot. For example, an id under "3" then
     * "1" goes from 1 to 3; under "1" then "3" it stays 3. Ids outside allOrgIds are ignored.
     */
    private void permCalssHandler(Set<Long> allOrgIds, Map<Long, Integer> memberPerm, ArrayListMultimap<String, Long> map) {
        for (String key : map.keySet()) {
            List<Long> ids = map.get(key);
            if ("1".equals(key)) {
                ids.stream().forEach(id -> {
                    if (allOrgIds.contains(id)) {
                        Integer value = memberPerm.get(id);
                        if (value == null || value < 3) {
                            memberPerm.put(id, 3);
                        }
                    }
                });
            } else if ("2".equals(key)) {
                ids.stream().forEach(id -> {
                    if (allOrgIds.contains(id)) {
                        Integer value = memberPerm.get(id);
                        if (value == null || value < 2) {
                            memberPerm.put(id, 2);
                        }
                    }
                });
            } else if ("3".equals(key)) {
                ids.stream().forEach(id -> {
                    if (allOrgIds.contains(id)) {
                        Integer value = memberPerm.get(id);
                        if (value == null) {
                            memberPerm.put(id, 1);
                        }
                    }
                });
            }
        }
    }

    public DynamicObjectCollection getFidmModelAdmin(QFilter[] filters) {
        // The cache key joins each top-level filter's value with fidm_admin, so calls with equal
        // filter values in the same thread reuse the first query result.
        List<Object> filterVal = Arrays.stream(filters).map(QFilter::getValue)
                .collect(Collectors.toList());
        return (DynamicObjectCollection) ThreadCache.get(CacheKey.PrefixString +
                Joiner.on('-').join(filterVal, "fidm_admin"), () ->
                QueryServiceHelper.query("bcm_modelperm", "fidmmodel.id", filters));
    }

    public boolean getFidmModelSuperAdmin(String application) {
        DynamicObject managerRole = null;
        // Only FIDM and FAR have an admin role here; any other application leaves managerRole null
        // and returns false. A disabled role also gives false, because the query requires enable =
        // true.
        if (ApplicationTypeEnum.FIDM.appnum.equals(application)) {
            managerRole = BusinessDataServiceHelper.loadSingle("bcm_perm_role", "id,enable,bizdomain",
                    new QFilter(NUMBER, "=", ROLEADMINFIDM).and("enable", "=", true).toArray());

        } else if (ApplicationTypeEnum.FAR.appnum.equals(application)) {
            managerRole = BusinessDataServiceHelper.loadSingle("bcm_perm_role", "id,enable,bizdomain",
                    new QFilter(NUMBER, "=", ROLEADMINFAR).and("enable", "=", true).toArray());

        }
        if (managerRole == null) {
            return false;
        }
        RequestContext tx = RequestContext.get();
        long userId = Long.parseLong(tx.getUserId());
        String id = managerRole.getString(ID);

        if (StringUtils.isNotEmpty(id)) {

            // Super admin means a perm_userrole row ties this role to the current user directly;
            // the user's groups are not consulted.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_userrole", "user", new QFilter("role", "=", id)
                    .and(new QFilter("user", "=", userId)).toArray());
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 根据权限分类配置,去获取单据对应的权限数据
     *
     * @param entityName
     * @param modelid
     * @param queryNodes
     * @return
     */
    Map<Long, Integer> getCslMemberPermission(String entityName, Long modelid, DynamicObjectCollection queryNodes) {
        Map<Long, Integer> permMap = new HashMap<>();
        // Node ids must be unique, because Collectors.toMap throws IllegalStateException on a
        // duplicate key.
        Map<Long, DynamicObject> cslMap = queryNodes.stream().collect(Collectors.toMap(x -> x.getLong(ID), x -> x));
        addPermClass(cslMap.keySet(), permMap, modelid, entityName);
        boolean bcmAdminUserBol = ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), modelid.toString());
        if (bcmAdminUserBol) {
            // When the user passes the root check for the model, every level already in permMap is
            // overwritten with 1; nodes that have no grant stay absent.
            permMap.forEach((k, v) -> {
                Integer integer = permMap.put(k, 1);
            });
        }
        return permMap;
    }

    public DynamicObjectCollection getDiscModelAdmin(Set<Long> modelIds, String appType) {
        // Returns fidmmodel.id and username for every bcm_modelperm row whose model is in modelIds
        // and whose app matches.
        String fields = "fidmmodel.id,username";
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_modelperm", fields ,
                new QFilter[]{new QFilter("fidmmodel.id", "in", modelIds).and(new QFilter("app", "=", appType))});
        return dynamicObjectCollection;
    }

    /**
     * 获取用户可见的模型
     *
     * @param isCheckStatus 是否校验模型状态
     * @return
     */
    public Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application, Boolean ifCheckManager, Boolean isCheckStatus) {
        RequestContext tx = RequestContext.get();
        long userId = Long.parseLong(tx.getUserId());

        // The key holds the user, the application, ifCheckManager and isCheckStatus, with a null
        // value giving "null".
        return (Set<Long>) ThreadCache.get(CacheKey.PrefixString +
                "limit_model_" + userId + application + "_" + ifCheckManager + "_" + isCheckStatus, () -> {
            // An empty set is the answer when nothing matches, and it is cached like any other
            // result.
            Set<Long> modelIds = new HashSet<>();
            //用户所属人员组+用户本身所建立的BCM权限模型对应的业务模型集合
            Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
            groupIds.add(userId);
            QFilter filter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
            // 1. 是否是全局管理员
            if (application != null) {
                // This runs before the type filters because a manager's filter replaces the user
                // condition, so the type and status conditions must be added to the new object.
                filter = this.getIsManagerQFilter(application, ifCheckManager, filter);
                if (application == ApplicationTypeEnum.RPT) {
                    // RPT sees RPT, CM and PUB models; DI sees only CM; BGMD sees BGMD, EB and
                    // "6"; BGBD has no type limit; any other application sees its own index.
                    filter.and(new QFilter("model.reporttype", "in", new String[]{ApplicationTypeEnum.RPT.index,
                            ApplicationTypeEnum.CM.index, ApplicationTypeEnum.PUB.index}));
                } else if (application == ApplicationTypeEnum.DI) {
                    filter.and(new QFilter("model.reporttype", "=", ApplicationTypeEnum.CM.index));
                } else if (application == ApplicationTypeEnum.BGMD) {
                    filter.and(new QFilter("model.reporttype", "in", new String[]{ApplicationTypeEnum.BGMD.index,
                            ApplicationTypeEnum.EB.index, "6"}));
                } else if (application == ApplicationTypeEnum.BGBD) {
                    // BGBD 不限制模型类型
                } else {
                    filter.and(new QFilter("model.reporttype", "=", application.index));
                }

                // Status is filtered only when an application is given; a null application skips
                // every condition in this block.
                if (isCheckStatus) {
                    filter.and(new QFilter("model.status", "=", ModelStatusEnum.AUDIT.getValue()));
                }
            }

            QFilter[] filters = this.getRptModelQFilter(filter);
            // 业务规划查询 epm_modelperm
            String entityname = "bcm_modelperm";
            // BGMD models are read from epm_modelperm; every other case, including a null
            // application, reads bcm_modelperm.
            if (application == ApplicationTypeEnum.BGMD) {
                entityname = "epm_modelperm";
            }

            DynamicObjectCollection dys = QueryServiceHelper.query(entityname, "model.id", filters);
            if (!CollectionUtils.isEmpty(dys)) {
                // Rows with model id 0 are dropped, and duplicate ids collapse into the set.
                modelIds = dys.stream().filter(dy -> dy.getLong("model.id") != 0L)
                        .map(dy -> dy.getLong("model.id")).collect(Collectors.toSet());
            }
            return modelIds;
        });

    }

    public QFilter getIsManagerQFilter(ApplicationTypeEnum application, Boolean ifCheckManager, QFilter filter) {
        // A null or false ifCheckManager keeps the caller's filter. For a manager, the condition
        // eusers > 0 matches rows with any entry user, which opens all models. isManager returns
        // false for every application except CM and RPT, so only those two can lift the user
        // limit.
        if (ifCheckManager != null && ifCheckManager) {
            if (isManager(application)) {
                // 是管理员则不限制用户
                filter = new QFilter("modelpermentry.eusers", ">", 0L);
            }
        }
        return filter;
    }

    /**
     * Wraps the single filter in the array form that the query calls take.
     */
    private QFilter[] getRptModelQFilter(QFilter filter) {
        return new QFilter[]{filter};
    }

    /**
     * 当前用户是不是全局管理员
     *
     * @param application 应用类型
     * @return true - 是全局管理员 | false -不是全局管理员
     */
    public boolean isManager(ApplicationTypeEnum application) {

        DynamicObject managerRole = null;
        // CM uses the BCM admin role and RPT uses the RPT admin role; any other application, or a
        // missing or disabled role, means the user is not a manager.
        if (ApplicationTypeEnum.CM == application) {
            managerRole = BusinessDataServiceHelper.loadSingle("bcm_perm_role", "id,enable,bizdomain",
                    new QFilter(NUMBER, "=", ROLEADMINBCM).and("enable", "=", true).toArray());

        } else if (ApplicationTypeEnum.RPT == application) {
            managerRole = BusinessDataServiceHelper.loadSingle("bcm_perm_role", "id,enable,bizdomain",
                    new QFilter(NUMBER, "=", ROLEADMINRPT).and("enable", "=", true).toArray());
        }
        if (managerRole == null) {
            return false;
        }
        RequestContext tx = RequestContext.get();
        long userId = Long.parseLong(tx.getUserId());
        String id = managerRole.getString(ID);

        if (StringUtils.isNotEmpty(id)) {
            // Only a direct perm_userrole link between the role and the user counts.
            boolean existUser = QueryServiceHelper.exists("perm_userrole", new QFilter("role", "=", id)
                    .and(new QFilter("user", "=", userId)).toArray());
            if (existUser) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 校验是否当前用户是否是root根节点的管理员
     *
     * @param userId  用户id
     * @param modelId 模型id
     * @return true - 有权限|false - 无权限
     */
    public boolean ifUserHasRootPermByModel(long userId, String modelId) {
        // The answer is cached per thread under modelId-userId-check_admin, the same key
        // MemberPermHelper uses, so the database is queried once per model and user within a
        // thread.
        return (boolean) ThreadCache.get(CacheKey.PrefixString +
                Joiner.on('-').join(modelId, userId, "check_admin"), () -> ifUserHasRootPermByModelFromDb(userId, modelId));
    }

    /**
     * 校验是否当前用户是否是root根节点的管理员
     *
     * @param userId  用户id
     * @param modelId 模型id
     * @return true - 有权限|false - 无权限
     */
    public boolean ifUserHasRootPermByModelFromDb(long userId, String modelId) {
        String isGalaxySystem = System.getProperty("isGalaxySystem");
        // When the system property isGalaxySystem equals "true" in any letter case, no user is
        // treated as a model root admin.
        if (isGalaxySystem != null && isGalaxySystem.equalsIgnoreCase("true")) {
            return false;
        }
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        groupIds.add(userId);

        QFilter filter1 = new QFilter(MODEL, "=", LongUtil.toLong(modelId));
        // Reads every permission entry user of the model's bcm_modelperm rows and returns on the
        // first one that is the user or one of their groups. Try-with-resources closes the DataSet
        // on that early return as well.
        try (DataSet ds = QueryServiceHelper.queryDataSet("MemberPermSpreadLogic.ifUserHasRootPermByModel", "bcm_modelperm",
                "id,modelpermentry.eusers.id", new QFilter[]{filter1}, null)) {
            for (; ds.hasNext(); ) {
                Row row = ds.next();
                Long eusersId = row.getLong("modelpermentry.eusers.id");
                if (groupIds.contains(eusersId)) {
                    return true;
                }
            }
        }
        return false;
    }

}
