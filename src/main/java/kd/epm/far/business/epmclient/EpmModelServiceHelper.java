/*
 * Lists and checks the "fidm_model" records that the current user may access. getModels filters by
 * an optional model type, enabled status and app type 1 or 3. It restricts ids to the user's
 * permitted set, drops models that fail checkModel and maps the rest into Model objects. hasPerm
 * uses the same permission lookup and then requires the record to exist. Both depend on
 * getHasPermModelIds, which calls the three-argument cache method by reflection and falls back to
 * PermissionServiceHelper when that method is absent.
 */
package kd.epm.far.business.epmclient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.EnableEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.epmclient.dto.Model;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

public class EpmModelServiceHelper {

    private static final Log log = LogFactory.getLog(EpmModelServiceHelper.class);

    private EpmModelServiceHelper() {

    }

    /**
     * 获取模型
     *
     * @param modelType 模型类型
     * @return Model列表
     */
    public static List<Model> getModels(String modelType) {
        List<QFilter> qFilters = new ArrayList<>(5);
        // A null or empty type, or "0", applies no type filter, so models of every type are
        // returned.
        if (StringUtils.isNotEmpty(modelType) && !"0".equals(modelType)) {
            qFilters.add(new QFilter("modeltype", "=", modelType));
        }
        qFilters.add(new QFilter("status", "=", EnableEnum.Enable.toString()));
        qFilters.add(new QFilter("apptype", "in", Arrays.asList("1", "3")));
        //增加权限控制，只显示用户有权限模型
        HasPermDimObjResult result = getHasPermModelIds();

        // A failed permission lookup returns no models at all rather than an unfiltered list.
        if (result == null) {
            return new ArrayList<>();
        }
        // Users with permission on all models skip the id restriction.
        if (!result.hasAllDimObjPerm()) {
            qFilters.add(new QFilter("id", "in", result.getHasPermDimObjs()));
        }
        DynamicObjectCollection dyModels = QueryServiceHelper.query("fidm_model",
                "id,number,name,modeltype,model,status,apptype,modelsourcetype,iscurrent,modifytime,adminname",
                qFilters.toArray(new QFilter[0]), "id asc");

        List<Model> models = new ArrayList<>(dyModels.size());
        for (DynamicObject dy : dyModels) {
            // A strategy is built for each row. Models whose check fails are skipped without a
            // message, so the returned list can be shorter than the query result.
            ResultInfo resultInfo = new ModelStrategyEx(dy.getLong("id")).getModel().checkModel();
            if(Boolean.FALSE.equals(resultInfo.isSuccess())){
                continue;
            }
            Model model = new Model();
            model.setId(dy.getLong("id"));
            // The number concatenates "CUBE", the stored number and the id. For example, number
            // "M01" with id 123 gives "CUBEM01123", and showNumber keeps "M01".
            model.setNumber("CUBE" + dy.getString("number")+dy.getString("id"));
            model.setShowNumber(dy.getString("number"));
            model.setName(dy.getString("name"));
            model.setModelType(dy.getInt("modeltype"));
            model.setModelId(dy.getLong("model"));
            model.setStatus(dy.getBoolean("status"));
            model.setAppType(dy.getInt("apptype"));
            model.setModelSourceType(dy.getString("modelsourcetype"));
            model.setIsCurrent(dy.getString("iscurrent"));
            model.setModifyTime(dy.getDate("modifytime"));
            model.setIsAdmin(MemberPermHelper.isDiscModelAdmin(dy.getLong("id"), "fidm"));
            models.add(model);
        }

        return models;
    }

    //通过反射兼容新旧版本的权限接口，新接口不存在时回退到旧接口
    private static HasPermDimObjResult getHasPermModelIds() {
        long userId = RequestContext.get().getCurrUserId();
        HasPermDimObjResult result;
        try {
            Class<?> version = Class.forName("kd.bos.permission.cache.UserHasPermDimObjCache");
            // The method must match the exact signature (long, String, String). If it does not,
            // NoSuchMethodException selects the two-argument fallback below.
            Method newVersionMethod = version.getDeclaredMethod("getUserHasPermDimObjs", long.class, String.class, String.class);
            Object cache = new UserHasPermDimObjCache();
            // The FIDM application number scopes the permission lookup to this application.
            result = (HasPermDimObjResult) newVersionMethod.invoke(cache, userId, ApplicationTypeEnum.FIDM.getAppnum(), "fidm_model");
        } catch (NoSuchMethodException exc) {
            result = PermissionServiceHelper.getUserHasPermDimObjs(userId, "fidm_model");
        } catch (Exception e) {
            // Any other failure, including an exception thrown inside the invoked method, is logged and
            // yields null, which callers treat as no permission.
            log.error("getHasPermModelIds failed, userId=" + userId, e);
            result = null;
        }
        return result;
    }

    /**
     * 判断当前用户是否具有该模型权限
     *
     * @param modelId 模型id
     * @return 是否有权
     */
    public static boolean hasPerm(long modelId) {

        HasPermDimObjResult result = getHasPermModelIds();

        // Permission is denied when the lookup failed, or when the user lacks all-model permission
        // and this id is not in the permitted set.
        if (result == null || (!result.hasAllDimObjPerm() && !result.getHasPermDimObjs().contains(modelId))) {
            return false;
        }

        // Permission alone is not enough: the model record must also exist.
        return QueryServiceHelper.exists("fidm_model", modelId);
    }
}
