/*
 * Wraps permission-platform calls for financial models. It grants an application's admin role on a
 * model to a user, deletes a model's data permissions and role assignments, and finds which models
 * a user may use. A static initializer checks once, at class load, whether the permission detail
 * table has an fuserid column, and sets ISNEWPLATFORM and USERFIELD, which the user filters of the
 * entity lookups use. getFuncAuthModel asks the permission service for the permitted model ids,
 * narrows the model query by application and memoizes the result in ThreadCache.
 * dmDeletePermByModelId reads perm_userperm headers, so it must run before delDmPermUserByModelId
 * deletes them.
 */
package kd.epm.far.business.common.perm;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.enums.ModelStatusEnum;
import kd.epm.far.common.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

public class FarFunPermissionHelper {

	/**
	 * Admin role id per application; CM and DI map to the same role. ImmutableMap.get returns null
	 * for any application not listed, such as PUB.
	 */
	public static final Map<ApplicationTypeEnum, String> APP2ADMINROLEID = ImmutableMap.of(
			ApplicationTypeEnum.CM, "3=NR/T2I93RU", ApplicationTypeEnum.RPT, "3ACVTHN6T4DQ",
			ApplicationTypeEnum.FAR, "3ACVQ9=T0JR3", ApplicationTypeEnum.FIDM, "3ACV=1/D72Q7",
			ApplicationTypeEnum.DI,"3=NR/T2I93RU");

    private static final String DIM_DM_MODEL = "DIM_DM_MODEL";

    private static final String FIDM_MODEL = "fidm_model";

    private static final String DIM_TYPE = "dimtype";

    private static final String ID = "id";

    private static final String STATUS = "status";

    private static final String REPORT_TYPE = "ReportType";

    /**
     * Set once by the static block; it stays false unless the detail table has an fuserid column.
     */
    public static boolean ISNEWPLATFORM = false;

    private static final String USERLD = "user.id";

    /**
     * Property path for the user in perm_userperm filters: user.id by default,
     * entryentity.userfield when ISNEWPLATFORM is true.
     */
    public static String USERFIELD = USERLD;

    static {
        StringBuilder existSql = new StringBuilder();
        existSql.append(
                "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 't_perm_userpermdetail' AND KSQL_COL_NAME IN ('fuserid')");

        // rs.next() is true when the metadata query returns any row, that is, when the column
        // exists.
        ISNEWPLATFORM = DB.query(DBRoute.basedata, existSql.toString(), new ResultSetHandler<Boolean>() {

            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                return rs.next();
            }
        });

        if (ISNEWPLATFORM) {
            USERFIELD = "entryentity.userfield";
        }
    }

    /**
     * Grants the application's admin role to one user on one model, always as an addition.
     */
    public static void addAllRootPermByUser(Long modelId, Long userId, ApplicationTypeEnum app, String permType) {
        final Map<Long, List<Long>> assignInfo = ImmutableMap.of(userId,
                Lists.newArrayList(modelId));
        adminRoleAssignUserOrg(assignInfo, app, permType, Boolean.TRUE);
    }

    /**
     * assignInfo maps each user id to the model ids the role applies to, and ifAdd chooses between
     * adding and removing. An application with no entry in APP2ADMINROLEID passes a null role id.
     */
    public static void adminRoleAssignUserOrg(Map<Long, List<Long>> assignInfo, ApplicationTypeEnum app, String permType,
            boolean ifAdd) {
        //添加数据权限
        PermissionServiceHelper.roleAssignUserOrg(APP2ADMINROLEID.get(app), permType, assignInfo, null, ifAdd);
        // 管理。添加 合并报表
        if(ApplicationTypeEnum.CM == app){
            // An assignment for CM also assigns the RPT admin role to the same users and models.
            adminRoleAssignUserOrg(assignInfo,ApplicationTypeEnum.RPT,permType,Boolean.TRUE);
        }

    }



	/**
     * 兼容分布式平台的不同策略
     * <br>
     * 兼容二开环境
     * @param modelId
     * <br>
     * @param apptype
     * <br>
     */
    public static void dmDeletePermByModelId(Long modelId, String apptype) {
        // 分布式和二开平台数据权限表结构不同 直接取当前表的列
        List<String> allColuns =  DB.getColumnNames(DBRoute.basedata,"t_perm_userpermdetail");
        // Any apptype other than FAR's app number, including null, keeps the first app id;
        // getAppID uses the same mapping.
        String appid ="2IFNVZ0SS0W4";
        if(ApplicationTypeEnum.FAR.getAppnum().equals(apptype)){
            appid ="2K++OWYYMS5J";
        }
        // The table shape decides the path. With an fdimid column, detail rows are deleted
        // directly by model id. Otherwise every perm_userperm header for the model is looked up
        // and its detail rows deleted. Both spellings are checked because the returned column-name
        // case can vary.
        if(allColuns.contains("fdimid") || allColuns.contains("FDIMID")){
            //二开
            String deleteSQL ="delete from t_perm_userpermdetail where fdimid ="+modelId+" and fbizappid = '" + appid+"'";
            DB.execute(DBRoute.basedata, deleteSQL);

        }else{
            //分布式
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(new QFilter("org", QCP.equals, modelId));
            qfBuilder.add(new QFilter(DIM_TYPE, QCP.equals, DIM_DM_MODEL).or(new QFilter(DIM_TYPE, QCP.equals, FIDM_MODEL)));
            String  selectField = ID;

            // Every header for the model has its details deleted. With no header nothing is
            // deleted.
            DynamicObjectCollection userPerms = QueryServiceHelper.query("perm_userperm", selectField, qfBuilder.toArray());
            if(Objects.isNull(userPerms)){
                return;
            }
            for (DynamicObject userPerm : userPerms) {
                // Each header id limits one delete to its own detail rows within the chosen app.
                String permId = userPerm.getString("id");
                String deleSQL ="delete from t_perm_userpermdetail where fid ='"+permId+"' and fbizappid = '" + appid+"'";
                DB.execute(DBRoute.basedata, deleSQL);
            }

        }

    }

	/**
     * 删除数据权限方案
     * <br>
     * @param modelId
     * @param bizAppId
     * <br>
     */
    public static int delDmPermUserRoleByModelId(Long modelId, String bizAppId) {
        // Removes only role assignments whose dimtype is fidm_model, while delDmPermUserByModelId
        // also covers DIM_DM_MODEL. Returns the count DeleteServiceHelper reports.
        QFilter orgFilter = new QFilter("org", QCP.equals, modelId);
        QFilter dimtypeFilter = new QFilter(DIM_TYPE, QCP.equals, FIDM_MODEL);
        QFilter bizFilter = new QFilter("role.bizdomain", QCP.equals, bizAppId);
        QFilter[] qFilters = {orgFilter, dimtypeFilter, bizFilter};
        return DeleteServiceHelper.delete("perm_userrole", qFilters);
    }

    public static int delDmPermUserByModelId(Long modelId) {
        QFilter orgFilter = new QFilter("org", QCP.equals, modelId);
        QFilter dimtypeFilter = new QFilter(DIM_TYPE, QCP.equals, DIM_DM_MODEL)
                .or(DIM_TYPE, QCP.equals, FIDM_MODEL);
        QFilter[] qFilters = {orgFilter, dimtypeFilter};
        return DeleteServiceHelper.delete("perm_userperm", qFilters);
    }

    /**
     * Collects the distinct org ids of the perm_userperm rows that match filters; several rows for
     * one model collapse into one id.
     */
    public static Set<Long> getAllHasPermModel(QFilter[] filters) {
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("perm_userperm",
                "org", filters);
        Set<Long> sets = Sets.newHashSetWithExpectedSize(dynamicObjectCollection.size());

        if (Objects.nonNull(dynamicObjectCollection) && dynamicObjectCollection.size() > 0) {
            for (DynamicObject dy : dynamicObjectCollection) {
                Long orgId = dy.getLong("org");
                sets.add(orgId);

            }

        }

        return sets;
    }

    /**
     * Builds an id-in filter over the models where the current user has a perm_userperm row for
     * the entity under any of the given permission types.
     */
    private static QFilter[] getEntityQF(String entity, ApplicationTypeEnum application,
            String[] permType) {
        //特殊处理一些权限实体名称
        entity = getConnectPermEntity(entity);

        QFilter filter = new QFilter(USERFIELD, QCP.equals, Long.valueOf(RequestContext.get().getUserId()));
        QFilter filter2 = new QFilter("entryentity.entitytype", QCP.equals, entity);
        QFilter permTypeFilter = new QFilter(DIM_TYPE, QCP.in, permType);
        Set<Long> set = getAllHasPermModel(new QFilter[] { filter, filter2, permTypeFilter });

        QFilter filter1 = new QFilter(ID, QCP.in, set);

        return new QFilter[] { filter1 };
    }

    /**
     * Works like the overload above but has no permission-type filter, and it adds status =
     * audited, so only audited models pass.
     */
    private static QFilter getEntityQF(String entity) {

        //特殊处理一些权限实体名称
        entity = getConnectPermEntity(entity);

        Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
        QFilter filter = new QFilter(USERFIELD, QCP.equals, currentUserId);
        QFilter filter2 = new QFilter("entryentity.entitytype", QCP.equals, entity);
        //卡片类表单只按用户过滤，不按实体过滤
        if("bcm_card_myvalue".equals(entity) || "report_card_myvalue".equals(entity)
                || "report_card_financialdata".equals(entity)){
            filter = new QFilter("user.id", QCP.equals, currentUserId);
            // The "1 = 1" filter matches every row, which drops the entity condition while keeping
            // two filters. Card forms use user.id whatever USERFIELD holds.
            filter2 = new QFilter("1", QCP.equals, 1);
        }


        Set<Long> set = getAllHasPermModel(new QFilter[] { filter, filter2 });

        QFilter filter1 = new QFilter(ID, QCP.in, set);
        filter1.and(STATUS, QCP.equals, ModelStatusEnum.AUDIT.getValue());
        return filter1;

    }

    /**
     * @param entity
     * @param application
     * @return
     * @deprecated 使用{@link #getFuncAuthModel(long, String, ApplicationTypeEnum, String, String, boolean, boolean)}获取权限模型
     */
    @Deprecated
    public static Set<Long> getEffectiveByPermModel(String entity,
            ApplicationTypeEnum application) {

        // Returns the ids of fidm_model rows among the models where the user has permission of
        // type FIDM_MODEL or DIM_DM_MODEL.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(FIDM_MODEL, ID,
                getEntityQF(entity, application, new String[] { FIDM_MODEL, DIM_DM_MODEL }));
        return dynamicObjectCollection.stream()
                .map(e -> e.getLong(ID))
                .collect(Collectors.toSet());

    }


    /**
     * @deprecated 使用{@link #getFuncAuthModel(long, String, ApplicationTypeEnum, String, String, boolean, boolean)}获取权限模型
     */
    @Deprecated
    public static Set<Long> getRoleModel(long userId,String perType,ApplicationTypeEnum application,String entityNum, String permItemId) {
        // Passes isOldDiffFilter true, so the RPT filter depends on whether the user holds
        // permission on all models.
        return getFuncAuthModel(userId,perType,application,entityNum,permItemId, Boolean.TRUE, Boolean.FALSE);
    }




    /**
     * <p>
     * 此方法已过时，请用{@link #getFuncAuthModel(long, String, ApplicationTypeEnum, String, String, boolean, boolean)}
     *
     * @deprecated use {@link #getFuncAuthModel(long, String, ApplicationTypeEnum, String, String, boolean, boolean)}
     */
    @Deprecated
    public static Set<Long> getRoleModel(long UserID,String perType,ApplicationTypeEnum application) {
        // A null entity and a null permission item make getFuncAuthModel query by permission type
        // only.
        return getRoleModel(UserID,perType,application,null,null);
    }


    //获取用户某些权限的模型，获取报表模型需要根据权限自己添加条件
    public static Set<Long> getFuncAuthModel(long userId, String perType, ApplicationTypeEnum application, String entityNum, String permItemId, boolean isOldDiffFilter, boolean isRPTAndIncludeCMModel) {
        // Mapping happens before both the card-form check and the cache key, so an old entity name
        // and its mapped name share cache entries.
        if (Objects.nonNull(entityNum)) {
            //处理旧版本上的不同名表单、权限实体
            entityNum = getConnectPermEntity(entityNum);
        }
        //公共过滤条件
        QFBuilder qcf = new QFBuilder(STATUS, QCP.equals, ModelStatusEnum.AUDIT.getValue());
        HasPermDimObjResult perResult;

        //无实体或卡片类表单按权限类型取，否则按应用、实体和权限项取
        if (Objects.isNull(entityNum) || Objects.equals("bcm_card_myvalue",entityNum) || Objects.equals("report_card_myvalue",entityNum) || Objects.equals("report_card_financialdata",entityNum)) {
            perResult = PermissionServiceHelper.getUserHasPermDimObjs(userId,perType);
        }else {
            perResult = PermissionServiceHelper.getHasPermDimObjs(userId,
                    AppMetadataCache.getAppInfo(application.getAppnum()).getId(), entityNum, permItemId);
        }

        /* **************结果返回已有权限模型***************** */
        /* 新旧方法的过滤条件和查询条件都不同，所以需要区分开
         * 三种情况：
         *      1、新版权限、老方法 1
         *      2、旧版权限 0
         *      3、新版权限，新方法（需要过滤应用）1
         */
        boolean isOldVer;
        // Through getRoleModel (true, false), a user with permission on all models gets isOldVer
        // true and the RPT filter RPT+PUB, while any other user gets false and RPT+PUB+CM. A call
        // with isOldDiffFilter false and isRPTAndIncludeCMModel true also gives false, so CM
        // models are included.
        if(isOldDiffFilter) {
            isOldVer = perResult.hasAllDimObjPerm() ;
        } else  {    //新方法
            isOldVer = !isRPTAndIncludeCMModel;
        }
        // 按用户、权限类型、应用、实体和权限项缓存结果，新方法单独缓存
        StringBuilder append = new StringBuilder().append(userId).append(perType).append(application.getName())
                .append('#').append(entityNum).append('#').append(permItemId);
        if (!isOldVer) {
            append.append("#getFuncAuthModel");
        }
        // For user 100, perType "p", application name "N", a null entity and a null item, the key
        // is "100pN#null#null", plus "#getFuncAuthModel" when isOldVer is false.
        String key = append.toString();
        // The permission-service call above has already run when a cached entry is found, so the
        // cache saves only the model query.
        Map<String, Set<Long>> map = ThreadCache.get(CacheKey.PrefixString + "getFuncAuthModel", HashMap::new);
        if (map.containsKey(key)) {
            return map.get(key);
        }
        // 方法一，获取有权限的模型
        if (!perResult.hasAllDimObjPerm()) {
            // Without all-model permission only the permitted ids pass; with it, every model that
            // matches the application filter passes.
            qcf.and(new QFilter(ID, QCP.in, perResult.getHasPermDimObjs()));
        }

        /* **************获取模型***************** */
        String entity = "bcm_model";
        // FIDM switches the query to fidm_model with no report-type filter, and DI is limited to
        // the CM report type. FAR and any other application filter ReportType by their own index.
        switch (application){
            case RPT:
                qcf.and(isOldVer?getRptAdminModelQFilter():getAllRptAdminModelQFilter());
                break;
            case FIDM:
                entity="fidm_model";
                break;
            case DI:
                qcf.and(new QFilter("reporttype",QCP.equals, ApplicationTypeEnum.CM.index));
                break;
            default:
                qcf.and(new QFilter(REPORT_TYPE,QCP.equals, application.index));
        }

        //返回结果集
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(entity,ID,qcf.toArray());
        // An empty result is the shared immutable Collections.EMPTY_SET, and adding to it throws
        // UnsupportedOperationException. The cached set instance is returned to every later caller
        // with the same key.
        Set<Long> publicModelIds= CollectionUtils.isEmpty(dynamicObjectCollection)? Collections.EMPTY_SET :
                 dynamicObjectCollection.stream().map(t->t.getLong(ID)).collect(Collectors.toSet());
        map.put(key, publicModelIds);
        return publicModelIds;
    }

    /**
     * Matches models whose ReportType is the old index of RPT or of PUB.
     */
    public static  QFilter getRptAdminModelQFilter(){
        QFilter qFilter = new QFilter(REPORT_TYPE,QCP.in, Arrays.asList(ApplicationTypeEnum.RPT.getOIndex(),ApplicationTypeEnum.PUB.getOIndex()));
        return qFilter;
    }

    /**
     * * 合并代替原来财报的逻辑
     * <br>
     * @return
     * <br>
     */
    public static  QFilter getAllRptAdminModelQFilter(){
        // Adds CM models to the set that getRptAdminModelQFilter matches.
        QFilter qFilter = new QFilter(REPORT_TYPE,QCP.in, Arrays.asList(ApplicationTypeEnum.RPT.getOIndex(),ApplicationTypeEnum.PUB.getOIndex(),ApplicationTypeEnum.CM.getOIndex()));
        return qFilter;
    }

    /**
     * 返回指定实体标识(可拿来权限计算)
     * <br>
     * @param entity
     * @return
     * <br>
     */
    private static String getConnectPermEntity(String entity){
        // Names not listed pass through unchanged. A null entity throws NullPointerException at
        // the switch, which is why getFuncAuthModel checks for null first.
        String newentity = entity;
        switch(entity){
        case "bcm_datacollectlog_list":
                newentity = "bcm_datacollection";
            break;
        case "bcm_tpl_treelist":
            newentity = "bcm_cslscheme";
            break;
        case "bcm_unionperm":
            newentity = "bcm_auth";
            break;
         default:
             break;
        }
        return newentity;
    }


    /**
     * Both admin helpers use the permission type fidm_model; only the application, and so the
     * admin role, differs.
     */
    public static void addFidmAdminPermission(Long modelId, Long userId) {
        addAllRootPermByUser(modelId, userId, ApplicationTypeEnum.FIDM,
                "fidm_model");
    }

    public static void addFarAdminPermission(Long modelId, Long userId) {
        addAllRootPermByUser(modelId, userId, ApplicationTypeEnum.FAR,
                "fidm_model");

    }

    /**
     * 获取分布式和二开的appid
     * <br>
     * @return
     * <br>
     */
    public static String getAppID(String apptype){
        // FAR's app number selects the second id; any other value, including null, gets the first.
        String appid ="2IFNVZ0SS0W4";
        if(ApplicationTypeEnum.FAR.getAppnum().equals(apptype)){
            appid ="2K++OWYYMS5J";
        }
        return appid;

    }






}
