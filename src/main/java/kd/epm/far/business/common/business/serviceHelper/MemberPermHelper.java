/*
 * Static entry points for model permission checks. Each method either creates a
 * MemberPermSpreadLogic and delegates to it, or builds user-and-group QFilters itself and then
 * queries through that class. The current user's id plus every group id from
 * UserDistributeServiceHelper form the set that is matched against modelpermentry.eusers. The form
 * ids bcm_modelperm_manager and report_modelperm_manager switch on the global manager check. No
 * state is held here apart from the per-thread caches used by the logic class.
 */
package kd.epm.far.business.common.business.serviceHelper;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.epm.far.business.common.perm.UserDistributeServiceHelper;
import kd.epm.far.business.common.strategy.CMModel;
import kd.epm.far.business.common.strategy.EBModel;
import kd.epm.far.business.common.strategy.IModel;
import kd.epm.far.business.common.strategy.RPTModel;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

/**
 * 服务helper
 */
public class MemberPermHelper {

    public static final String NUMBER = "number";
    public static final String ID = "id";

    /**
     * Builds a permission level per node id from permission-class grants for the entity and model;
     * MemberPermSpreadLogic.getCslMemberPermission shows how the levels merge.
     */
    @Deprecated
    public static Map<Long, Integer> getCslSchemePermission(String entityName, Long modelid, DynamicObjectCollection queryNodes) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        return mp.getCslMemberPermission(entityName, modelid, queryNodes);
    }

    /**
     * 返回仅可看见多项目配置模型的过滤条件
     *
     * @param filterField 过滤字段名称
     * @param formId      表单Id
     * @param application 应用类型 为空时不区分应用
     * @return 过滤条件
     */
    public static QFilter getModelPermFilter(String filterField, String formId, ApplicationTypeEnum application) {
        // These two manager forms pass checkManger true, so a user holding the CM or RPT global
        // admin role gets a filter over all models of that type instead of only their own; any
        // other form id keeps the per-user list.
        if ("bcm_modelperm_manager".equals(formId) || "report_modelperm_manager".equals(formId)) {
            return new QFilter(filterField, "in", getLimitedModelListByUser(application, true));
        }

        return new QFilter(filterField, "in", getLimitedModelListByUser(application, false));
    }

    /**
     * With a null application no report type or status filter applies, so the set covers every
     * model whose permission entries list the user or one of their groups.
     */
    public static Set<Long> getLimitedModelListByUser() {
        return getLimitedModelListByUser(null);
    }

    /**
     * 获取当前用户维护的模型
     *
     * @param application 应用类型
     * @return ids
     */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application) {
        return getLimitedModelListByUser(application, false);
    }

    public static Set<Long> getLimitedModelListByUser(String formId, ApplicationTypeEnum application) {
        if ("bcm_modelperm_manager".equals(formId) || "report_modelperm_manager".equals(formId)) {
            return getLimitedModelListByUser(application, true);
        }
        return getLimitedModelListByUser(application, false);
    }

    /**
     * 获取当前用户维护的模型
     *
     * @param application 应用类型
     * @param checkManger 校验全局管理员
     * @return ids
     */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application, Boolean checkManger) {
        // isCheckStatus is always true here, so when an application is given, only models in AUDIT
        // status are returned.
        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        return memberPermSpreadLogic.getLimitedModelListByUser(application, checkManger, true);
    }

    /**
     * 校验是否当前用户是否是模型根节点的管理员
     *
     * @param userId  用户id
     * @param modelId 模型id
     * @return true - 有权限|false - 无权限
     */
    public static boolean ifUserHasRootPermByModel(long userId, String modelId) {
        // Uses the same cache key form, modelId-userId-check_admin, as
        // MemberPermSpreadLogic.ifUserHasRootPermByModel, so both share one cached answer per
        // thread. For example, model "100" and user 7 give the key suffix 100-7-check_admin.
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
    private static boolean ifUserHasRootPermByModelFromDb(long userId, String modelId) {
        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        return memberPermSpreadLogic.ifUserHasRootPermByModelFromDb(userId, modelId);
    }


    /**
     * True when modelId is among the current user's models of any application, because the
     * no-argument overload passes a null application.
     */
    public static boolean isModelAdmin(Long modelId) {
        Set<Long> modelIds = getLimitedModelListByUser();
        return modelIds.contains(modelId);
    }

    public static boolean isFidmModelAdmin(Long modelId, String app) {
        return isDiscModelAdmin(modelId, app);
    }

    public static Set<Long> getFidmModelAdmin() {
        return getDisModelAdmin(ApplicationTypeEnum.FIDM.getAppnum());
    }

    public static boolean isDiscModelAdmin(Long modelId, String appType) {
        //当前用户
        long userId = RequestContext.get().getCurrUserId();
        // The user id is added to the group ids, so permission rows listing either the user
        // directly or any group they belong to will match.
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        groupIds.add(userId);
        QFilter userFilter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
        userFilter.and(new QFilter("app", "=", appType));
        QFilter modelFilter = new QFilter("fidmmodel.id", "=", modelId);
        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        // True as soon as at least one bcm_modelperm row matches user, app and model; the query
        // result is cached per thread by the filter values.
        return memberPermSpreadLogic.getFidmModelAdmin(new QFilter[]{userFilter, modelFilter}).size() > 0;
    }

    public static boolean isDiscModelSuperAdmin(String appType) {
        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        return memberPermSpreadLogic.getFidmModelSuperAdmin(appType);
    }

    public static Set<Long> getDisModelAdmin(String appNumber) {
        //当前用户
        long userId = RequestContext.get().getCurrUserId();
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        groupIds.add(userId);
        QFilter userFilter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
        userFilter.and(new QFilter("app", "=", appNumber));
        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        // Rows with fidmmodel.id 0 carry no model and are dropped, and the set removes duplicate
        // model ids that come from several matching rows.
        return memberPermSpreadLogic.getFidmModelAdmin(new QFilter[]{userFilter}).stream()
                .filter(t -> t.getLong("fidmmodel.id") != 0L)
                .map(t -> t.getLong("fidmmodel.id")).collect(Collectors.toSet());
    }

    public static DynamicObjectCollection getDiscModelAdmin(Set<Long> modelIds, String appType) {
        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        return memberPermSpreadLogic.getDiscModelAdmin(modelIds, appType);
    }

    /**
     * 维护模型权限：除去被禁用模型范围后，当前用户是【模型成员】的模型范围
     *
     * @param appId
     * @return
     */
    public static Set<Long> getUserModelListByUser(String appId) {
        // Union of the ids returned by getUseModels of CMModel, RPTModel and EBModel in turn; an
        // id found in more than one list is kept once.
        Set<Long> result = Sets.newHashSetWithExpectedSize(16);

        //CM
        IModel iModel = new CMModel();
        List<DynamicObject> useModels = iModel.getUseModels();
        Set<Long> set = useModels.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        result.addAll(set);

        //RPT
        iModel = new RPTModel();
        useModels = iModel.getUseModels();
        set = useModels.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        result.addAll(set);

        //EB
        iModel = new EBModel();
        useModels = iModel.getUseModels();
        set = useModels.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        result.addAll(set);

        return result;
    }


}
