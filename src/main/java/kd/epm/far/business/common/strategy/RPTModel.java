/*
 * Serves model and dimension lookups for RPT models, sharing bcm_model and bcm_dimension with
 * CMModel. Both model queries here exclude rows whose reporttype equals the CM index, so the two
 * strategies split bcm_model between them. Admin checks use the RPT application type.
 */
package kd.epm.far.business.common.strategy;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.util.QFBuilder;

public class RPTModel implements IModel{
    @Override
    public String getDimDefaultValue(String shortNumber) {
        // Falls back to the short number plus "None" when IModel's defaults have no entry, as in
        // CMModel.
        return DEFAULT_VALUE.getOrDefault(shortNumber, shortNumber + DEFAULT_DIM_SUFFIX);
    }

    @Override
    public boolean isAdmin(Long modelId) {
        Set<Long> limitedModelListByUser = MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.RPT, false);
        return limitedModelListByUser.contains(modelId);
    }

    @Override
    public boolean isUser(Long modelId) {
        List<DynamicObject> limitedModelListByUser = getUseModels();
        // Each call reruns the getUseModels query before testing membership.
        Set<Long> set = limitedModelListByUser.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        return set.contains(modelId);
    }

    @Override
    public Map<String, String> getDimensionNumber2nameMap(Long modelId, String dataSetNumber) {
        Map<String,String> returnMap = new HashMap<>(16);
        // Reads dimensions through the platform cache, keyed by shortnumber with value
        // "number;name;id"; a repeated shortnumber keeps the last row.
        BusinessDataServiceHelper.loadFromCache("bcm_dimension",
                "number,shortnumber,name,id",
                new QFilter("model", "=", modelId).toArray()).values().forEach(e ->
                returnMap.put(e.getString("shortnumber"), e.getString("number") + ";" + e.getString("name") +";"+e.getString("id")));
        return returnMap;
    }

    @Override
    public List<DynamicObject> getAdminModels() {
        QFilter qf1 = MemberPermHelper.getModelPermFilter("id","report_modelperm_manager", ApplicationTypeEnum.RPT);
        // Unlike CMModel's admin query, a reporttype condition is added here to drop CM models
        // from the permitted set.
        QFilter qf2 = new QFilter("reporttype","!=",ApplicationTypeEnum.CM.index);
        return QueryServiceHelper.query("bcm_model","id,name,number,shownumber", new QFilter[]{qf1,qf2});
    }

    @Override
    public List<DynamicObject> getUseModels() {
        HasPermDimObjResult perResult = PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(),"bcm_model");
        QFBuilder qfBuilder = new QFBuilder();
        List<DynamicObject> result = Lists.newArrayListWithExpectedSize(16);
        // No permission result returns the empty list without querying.
        if (perResult == null) {
            return result;
        }
        // An id filter is added only when the user lacks rights on all models.
        if (!perResult.hasAllDimObjPerm()) {
            qfBuilder.and("id", "in", perResult.getHasPermDimObjs());
        }
        // Applied in every case, so even a user with full rights sees no CM models.
        qfBuilder.and("reporttype", "!=", ApplicationTypeEnum.CM.index);
        result = QueryServiceHelper.query("bcm_model", "id,name,number,shownumber", qfBuilder.toArray());
        return result;
    }

    @Override
    public DynamicObject getModel(Long modelId) {
        return getModel("bcm_model", new QFilter[]{new QFilter("id", "=", modelId)});
    }

    @Override
    public Long getDimId(Long modelId, String number) {
        return getDimId(modelId, "bcm_dimension", number);
    }

}
