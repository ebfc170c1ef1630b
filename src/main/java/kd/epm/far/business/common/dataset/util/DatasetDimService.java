/*
 * Resolves the dimensions and extension-model metadata that a dataset can use, based on its
 * data-source type. getShortNumbers maps dimension short numbers to numbers, or to detail strings.
 * For CM and RPT models it reads BCM members; for EB models it reads EB dimensions. It also
 * returns which dimension entity those numbers belong to. The extension-model methods list
 * extension models, their fields and their dimension sets for four BCM-style source types, and
 * return empty results for a zero model id. Each dimension-set method starts from a fixed default
 * of seven dimensions and adds those configured for the extension model.
 */
package kd.epm.far.business.common.dataset.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbDim;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.enums.DataTypeEnum;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.util.QFBuilder;

/**
 *  数据集相关关联维度准备.
 *
 */
public class DatasetDimService {

    // 扩展维度.
    private static final Set<String> extendsDims = Sets.newHashSet( DimTypesEnum.SCENARIO.getShortNumber()
            , DimTypesEnum.YEAR.getShortNumber()
            , DimTypesEnum.PERIOD.getShortNumber()
            , DimTypesEnum.ENTITY.getShortNumber()
            , DimTypesEnum.CURRENCY.getShortNumber()
            , DimTypesEnum.PROCESS.getShortNumber()
            , DimTypesEnum.AUDITTRIAL.getShortNumber() );

    /**
     * Full numbers of the same seven default dimensions; getExtendsDimNumbers uses these, while
     * extendsDims holds the short numbers used by getExtendsDims.
     */
    private static final Set<String> extendsDimNumbers = Sets.newHashSet( DimTypesEnum.SCENARIO.getNumber()
            , DimTypesEnum.YEAR.getNumber()
            , DimTypesEnum.PERIOD.getNumber()
            , DimTypesEnum.ENTITY.getNumber()
            , DimTypesEnum.CURRENCY.getNumber()
            , DimTypesEnum.PROCESS.getNumber()
            , DimTypesEnum.AUDITTRIAL.getNumber() );

    /**
     * Delegates with datasrctype, modelId and isdetail, using an empty dataset number.
     */
    public Tuple<Long,String,Map<String,String>> getShortNumbers(String modelSourceType,String datasrctype, Long modelId, String isdetail) {
        return getShortNumbers(datasrctype, modelId, isdetail, "");
    }

    /**
     * 根据所属模型，获取各个维度的number
     * @param datasetSrcType 数据源类型
     * @param modelId 数据集所属模型
     * @param isdetail 是否查询扩展信息,默认0，如果为1则查询扩展信息
     * @param datasetNumber 数据集编号，产品条线EB的时候用于区分那个数据集
     * @return 源模型id、维度实体名及维度编码映射
     */
    public Tuple<Long,String,Map<String,String>> getShortNumbers(String datasetSrcType, Long modelId, String isdetail, String datasetNumber){
        // LinkedHashMap keeps dimensions in the order the readers return them.
        Map<String,String> shortNumber2Num = new LinkedHashMap<>(16);
        // The default entity name stays bcm_dimension for CM, RPT and unresolved types; only the
        // EB branch switches it.
        String entityname = "bcm_dimension";
        Long sourceModelId = 0L;
        DataSrcTypeEnum srcType = DataSrcTypeEnum.getByType(datasetSrcType);
        // An unknown source type returns (0, bcm_dimension, empty map) before the model type is
        // resolved.
        if(Objects.isNull(srcType)){
            return new Tuple<>(sourceModelId,entityname,shortNumber2Num);
        }
        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(datasetSrcType, modelId);
        switch (modelType){
            case CM:
            case RPT: {
                // The BCM readers are keyed by the model's number (cube), so the id is converted
                // first.
                String cube = BCMMemberReader.findModelNumberById(modelId);
                // Detail mode ("1") uses a different BCMMemberReader map than the plain
                // short-number-to-number map.
                if (Objects.equals("1", isdetail)) {
                    shortNumber2Num.putAll(BCMMemberReader.getDimensionNumber2nameMap(cube));
                } else {
                    shortNumber2Num.putAll(BCMMemberReader.getDimensionShortNumber2NumberMap(cube));
                }
                sourceModelId = modelId;
                break;
            }
            case EB: {
                // EB dimensions are fetched by the EB model's shownumber plus datasetNumber, which
                // picks the dataset on that product line.
                List<EbDim> dim = EbServiceHelper.getDim(EbServiceHelper.getModel(modelId).getString("shownumber"), datasetNumber);
                dim.forEach(ebDim ->{
                    if(Objects.equals("1", isdetail)){
                        // The detail value is "number;name;id;" with a trailing semicolon; for
                        // example, number ENT, name Entity and id 100 give "ENT;Entity;100;". A
                        // repeated short number overwrites the earlier entry.
                        shortNumber2Num.put(ebDim.getShortNumber(), ebDim.getNumber() + ";" + ebDim.getName() + ";" + ebDim.getId() + ";");
                    } else {
                        shortNumber2Num.put(ebDim.getShortNumber(),ebDim.getNumber());
                    }
                });
                sourceModelId = modelId;
                entityname = "epm_dimension";
                break;
            }
            // Other model types leave the map empty and sourceModelId at 0.
            default:
                break;
        }
        Tuple<Long,String,Map<String,String>> result = new Tuple<>(sourceModelId,entityname,shortNumber2Num);
        return result;
    }

    /**
     * 获取扩展维字段
     * @param dataSrcType 数据源
     * @param modelId 模型
     * @param extendsmodelid 扩展模型id
     * @param isdetail 是否详细信息
     * @return 字段number到字段名称的映射，详细信息时名称后附数据类型
     */
    public Map<String,String> getExtendsFields(String dataSrcType, Long modelId,Long extendsmodelid,String isdetail){
        Map<String,String> data = new LinkedHashMap<>(8);
        // Either id being 0 returns an empty map without querying.
        if(modelId==0||extendsmodelid==0){
            return data;
        }
        // Only these four source types have extension fields; dataSrcType "3" throws below, and
        // any other type returns the empty map.
        if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(dataSrcType)
                ||DataSrcTypeEnum.RPT_MODEL.getType().equals(dataSrcType)
                ||DataSrcTypeEnum.CM_TEMPLATE.getType().equals(dataSrcType)
                ||DataSrcTypeEnum.CURRENT_MODEL.getType().equals(dataSrcType)) {
            QFBuilder qb = new QFBuilder("extmodelid", "=", extendsmodelid);

            // Loads every field row linked to the extension model.
            Collection<DynamicObject> extmodelfield = BusinessDataServiceHelper.loadFromCache("bcm_extmodelfield",
                    "id,extfield.id,extfield.datatype,extfield.number,extfield.name", qb.toArray()).values();

            if (Objects.equals("1", isdetail)) {
                // Collectors.toMap throws IllegalStateException if two rows share an
                // extfield.number and gives no ordering guarantee, unlike the empty LinkedHashMap
                // returned elsewhere. In detail mode each value is the name plus ";" plus the data
                // type.
                return extmodelfield.stream().collect(Collectors.toMap(s -> s.getString("extfield.number"), s ->{
                    // Prefers the localized value of the name and falls back to the plain string
                    // when the locale string or its value is null.
                    if(Objects.nonNull(s.getLocaleString("extfield.name")) && Objects.nonNull(s.getLocaleString("extfield.name").getLocaleValue())){
                        return s.getLocaleString("extfield.name").getLocaleValue() + ";" + s.getString("extfield.datatype");
                    }
                    return s.getString("extfield.name") + ";" + s.getString("extfield.datatype");
                }));
            }

            return extmodelfield.stream().collect(Collectors.toMap(s -> s.getString("extfield.number"), s ->{
                if(Objects.nonNull(s.getLocaleString("extfield.name")) && Objects.nonNull(s.getLocaleString("extfield.name").getLocaleValue())){
                    return s.getLocaleString("extfield.name").getLocaleValue();
                }
                return s.getString("extfield.name");
            }));
        }
        else if ("3".equals(dataSrcType)) {
            throw new KDBizException("INTEGRATION_SCHEME/INTEGRATED_DATA_SOURCE NOT IMPLEMENTS");
        }
        return data;
    }

    /**
     * Turns rows into (number, name, id) tuples; a null collection yields an empty list.
     */
    private List<Tuple<String, String, String>> dynamicObjects2Tuple(DynamicObjectCollection array) {
        List<Tuple<String, String, String>> data = new ArrayList<>(8);
        if(Objects.isNull(array)){
            return data;
        }
        for (DynamicObject one : array) {
            Tuple<String, String, String> s = new Tuple(one.getString("number"), one.getString("name"),one.getString("id"));
            data.add(s);
        }
        return data;
    }

    /**
     * 获取模型下的扩展模型（不含分组类型为3的）
     */
    public List<Tuple<String, String, String>> getExtendsModel(String dataSrcType, Long modelId) {
        List<Tuple<String, String, String>> data = new ArrayList<>(8);
        // A zero model id returns an empty list without querying.
        if(modelId==0){
            return data;
        }
        if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(dataSrcType)
                ||DataSrcTypeEnum.RPT_MODEL.getType().equals(dataSrcType)
                ||DataSrcTypeEnum.CURRENT_MODEL.getType().equals(dataSrcType)
                ||DataSrcTypeEnum.CM_TEMPLATE.getType().equals(dataSrcType)) {

            QFilter qFilter = new QFilter("model", "=",modelId);
            // Extension models whose group type is "3" are excluded.
            qFilter.and(new QFilter("extendsgroup.grouptype", "!=","3"));
            // Rows are ordered by number, so the returned tuples are in number order.
            DynamicObjectCollection array = QueryServiceHelper.query("bcm_extendsmodel", "id,name,number",
                    qFilter.toArray(), "number");
            return dynamicObjects2Tuple(array);
        }
        else if (DataSrcTypeEnum.INTEGRATED_DATA_SOURCE.getType().equals(dataSrcType)) {
            // Integrated data sources throw; any other unlisted type returns the empty list.
            throw new KDBizException("INTEGRATION_SCHEME/INTEGRATED_DATA_SOURCE NOT IMPLEMENTS");
        }
        return data;
    }

    /**
     * 获取扩展模型的扩展字段列表
     * @return 字段number、字段名称、数据类型（text或number）
     */
    public List<Tuple<String,String, String>> getExtendsFieldstTuple(String dataSrcType, Long modelId,Long extendsmodelid){
        List<Tuple<String, String, String>> list = Lists.newArrayListWithExpectedSize(8);
        // Either id being 0 returns an empty list without querying.
        if(modelId==0||extendsmodelid==0){
            return list;
        }

        // Data types whose OIndex is in this set are reported as "number"; every other value,
        // including null, is reported as "text".
        Set<String> caltype = Sets.newHashSet(DataTypeEnum.DEFAULT.getOIndex(), DataTypeEnum.CURRENCY.getOIndex(), DataTypeEnum.UNCURRENCY.getOIndex(),
                DataTypeEnum.PROPORTION.getOIndex());

        if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(dataSrcType)
                ||DataSrcTypeEnum.RPT_MODEL.getType().equals(dataSrcType)
                ||DataSrcTypeEnum.CM_TEMPLATE.getType().equals(dataSrcType)
                ||DataSrcTypeEnum.CURRENT_MODEL.getType().equals(dataSrcType)) {
            QFBuilder qb = new QFBuilder("extmodelid", "=", extendsmodelid);

            Collection<DynamicObject> extmodelfield = BusinessDataServiceHelper.loadFromCache("bcm_extmodelfield",
                    "id,extfield.id,extfield.datatype,extfield.number,extfield.name"
                    , qb.toArray()).values();

            for (DynamicObject one : extmodelfield) {
                String extFieldType = one.getString("extfield.datatype");
                // For example, a field whose datatype equals CURRENCY's OIndex becomes "number",
                // and one outside the set stays "text".
                String reutnType = "text";
                if (caltype.contains(extFieldType)) {
                    reutnType = "number";
                }
                // The name comes from getString, not the localized value used by getExtendsFields;
                // unlisted source types return an empty list rather than throwing.
                Tuple<String, String, String> s = new Tuple(one.getString("extfield.number"), one.getString("extfield.name"), reutnType);
                list.add(s);
            }
        }
        return list;
    }

    /**
     * 获取扩展模型的扩展维度列表
     */
    public Set<String> getExtendsDimNumbers(Long extendId) {
        // Copies the static defaults so that adding configured dimensions never changes the shared
        // set.
        Set<String> returnSet = Sets.newHashSet(extendsDimNumbers);
        // Rows load in sequence order, but the HashSet result does not keep that order.
        DynamicObject[] extmodeldim = BusinessDataServiceHelper.load("bcm_extmodeldim",
                "id,extmodelid,dimension,sequence,isnecessary,uniquecheck", new QFilter[] { new QFilter("extmodelid", "=", extendId) }, "sequence");

        // 若没有关联扩展模型维度，取默认维度.
        if( Objects.isNull(extmodeldim) ) {
            return returnSet;
        }

        for( DynamicObject dim : extmodeldim ) {
            long dimId = dim.getLong("dimension.id");
            // A dimension id that BCMMemberReader cannot resolve is skipped, and numbers already
            // among the defaults are not duplicated.
            DynamicObject dimDy = BCMMemberReader.getDimensionDynById(dimId);
            if( Objects.nonNull( dimDy ) ) {
                returnSet.add(dimDy.getString("number"));
            }
        }
        return returnSet;
    }



    /**
     * 获取扩展模型的扩展维度列表
     */
    public Set<String> getExtendsDims(Long extendId) {
        // Same flow as getExtendsDimNumbers, but it collects short numbers, starting from the
        // default short-number set.
        Set<String> returnSet = Sets.newHashSet(extendsDims);
        DynamicObject[] extmodeldim = BusinessDataServiceHelper.load("bcm_extmodeldim",
                "id,extmodelid,dimension,sequence,isnecessary,uniquecheck", new QFilter[] { new QFilter("extmodelid", "=", extendId) }, "sequence");

        // 若没有关联扩展模型维度，取默认维度.
        if( Objects.isNull(extmodeldim) ) {
            return returnSet;
        }

        for( DynamicObject dim : extmodeldim ) {
            long dimId = dim.getLong("dimension.id");
            DynamicObject dimDy = BCMMemberReader.getDimensionDynById(dimId);
            if( Objects.nonNull( dimDy ) ) {
                // Adds the configured dimension's short number; unresolved dimensions are skipped.
                returnSet.add(dimDy.getString("shortnumber"));
            }
        }
        return returnSet;
    }

}
