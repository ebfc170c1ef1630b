/*
 * Serves model and dimension lookups for EB models, reading models from epm_model and dimension
 * ids from epm_dimension. Unlike CMModel and RPTModel, it gets dimension info from EbServiceHelper
 * by the model's shownumber and a data set number. Admin checks use the BGMD application type, and
 * user models are not filtered by reporttype.
 */
package kd.epm.far.business.common.strategy;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbDim;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.util.QFBuilder;

public class EBModel implements  IModel{

    /**
     * Hides IModel's DEFAULT_VALUE inside this class, so getDimDefaultValue looks up these EB
     * defaults instead. ImmutableMap's builder rejects repeated keys at build time, so the short
     * numbers listed must differ. The map is built once per EBModel instance.
     */
    Map<String, String> DEFAULT_VALUE = new ImmutableMap.Builder<String, String>()
                .put(DimTypesEnum.EBVERSION.getShortNumber(), DimTypesEnum.EBVERSION.getNumber())
                .put(DimTypesEnum.EBCURRENCY.getShortNumber(), DimTypesEnum.EBCURRENCY.getNumber())
                .put(DimTypesEnum.EBAUDITTRIAL.getShortNumber(),DimTypesEnum.EBAUDITTRIAL.getNumber())
                .put(DimTypesEnum.EBCHANGETYPE.getShortNumber(), DimTypesEnum.EBCHANGETYPE.getNumber())
                .put(DimTypesEnum.EBINTERCOMPANY.getShortNumber(), DimTypesEnum.EBINTERCOMPANY.getNumber())
                .put(DimTypesEnum.EBDATATYPE.getShortNumber(), DimTypesEnum.EBDATATYPE.getNumber())
                .put(DimTypesEnum.METRIC.getShortNumber(), DimTypesEnum.METRIC.getNumber())
                .put(DimTypesEnum.ACCOUNT.getShortNumber(), DimTypesEnum.ACCOUNT.getNumber())
                .build();

    @Override
    public String getDimDefaultValue(String shortNumber) {
        // An unknown short number comes back unchanged, with no suffix: "Abc" yields "Abc", where
        // CMModel would give "AbcNone".
        return DEFAULT_VALUE.getOrDefault(shortNumber, shortNumber);
    }

    @Override
    public boolean isAdmin(Long modelId) {
        // Admin rights come from the BGMD application type's model list.
        Set<Long> limitedModelListByUser = MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGMD, false);
        return limitedModelListByUser.contains(modelId);
    }

    @Override
    public boolean isUser(Long modelId) {
        // Each call reruns the getUseModels query.
        List<DynamicObject> limitedModelListByUser = getUseModels();
        Set<Long> set = limitedModelListByUser.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        return set.contains(modelId);
    }

    @Override
    public Map<String, String> getDimensionNumber2nameMap(Long modelId, String dataSetNumber) {
        //预算体系编号
        DynamicObject model = QueryServiceHelper.queryOne("epm_model",
                "id,name,number,shownumber",
                new QFilter[] { new QFilter("id", "=", modelId) });
        // A missing model gives an empty immutable map instead of an error.
        if(Objects.isNull(model)){
            return Collections.emptyMap();
        }
        List<EbDim> shownumber = EbServiceHelper.getDim(model.getString("shownumber"), dataSetNumber);
        // Keys by short number with value "number;name;id". Collectors.toMap throws on repeated
        // keys, so the dimensions returned must have distinct short numbers.
        return shownumber.stream().collect(Collectors.toMap(EbDim::getShortNumber,
                t -> t.getNumber() + ";" + t.getName()+";"+t.getId()));
    }

    @Override
    public List<DynamicObject> getAdminModels() {
        QFilter qf = MemberPermHelper.getModelPermFilter("id","epm_modelperm", ApplicationTypeEnum.BGMD);
        return QueryServiceHelper.query("epm_model","id,name,number,shownumber", new QFilter[]{qf});
    }

    @Override
    public List<DynamicObject> getUseModels() {
        HasPermDimObjResult perResult = PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(),"epm_model");

        QFBuilder qfBuilder = new QFBuilder();
        List<DynamicObject> result = Lists.newArrayListWithExpectedSize(16);
        // Without a permission result the empty list is returned without querying.
        if (perResult == null) {
            return result;
        }
        // Only users lacking rights on every model get an id filter; otherwise all epm_model rows
        // come back, since no type condition is added.
        if (!perResult.hasAllDimObjPerm()) {
            qfBuilder.and("id", "in", perResult.getHasPermDimObjs());
        }
        result = QueryServiceHelper.query("epm_model", "id,name,number,shownumber", qfBuilder.toArray());
        return result;
    }

    @Override
    public DynamicObject getModel(Long modelId) {
        return getModel("epm_model", new QFilter[]{new QFilter("id", "=", modelId)});
    }

    @Override
    public Long getDimId(Long modelId, String number) {
        return getDimId(modelId, "epm_dimension", number);
    }

}
