/*
 * Builds a data set's runtime parameters from a JSON request: the JSON is mapped onto
 * AnalysisData, its chapter id is stored, and variable and dimension parameters are resolved only
 * when the inherited formulaMap is non-null. Variables pass through dbHandler with the chapter id,
 * then the page query configuration, then the item's modified values, each later layer overriding
 * earlier ones. Dimensions, unless the inherited calculate is a MetadataCalculate, are reset to
 * model defaults, then overridden by page query members and finally by the item's modified
 * members. The methods here only replace values of keys already in varParams or dimMembers; they
 * add none.
 */
package kd.epm.far.business.common.dataset;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.dataset.calculate.base.AbsDataSet;
import kd.epm.far.business.common.dataset.calculate.cal.MetadataCalculate;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.strategy.IModel;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.far.DimDefaultValueHelper;
import kd.epm.far.business.far.calculate.CalculateHelper;
import kd.epm.far.business.far.enums.VariableTypeEnum;
import kd.epm.far.business.far.model.AnalysisData;
import kd.epm.far.business.far.model.MemberData;
import kd.epm.far.business.far.model.ParamData;
import kd.epm.far.common.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class FarDataSet extends AbsDataSet{

    /**
     * isDim code that pageVarHandler treats as a dimension entry and leaves out of variable
     * handling.
     */
    private static final String isDim = "1";

    /**
     * Parsed request; both the variable and the dimension layers read their page and modified
     * values from it.
     */
    private AnalysisData data;

    public FarDataSet(Long datasetId, JSONObject jsonObject){
        super(datasetId,false);
        initDataSet(jsonObject);
    }

    /**
     * Lets subclasses choose the preview flag; the public constructor always passes false.
     */
    protected FarDataSet(Long datasetId, JSONObject jsonObject, boolean formPreview){
        super(datasetId,formPreview);
        initDataSet(jsonObject);
    }

    private void initDataSet(JSONObject jsonObject){
        ObjectMapper objectMapper = new ObjectMapper();
        // Unknown JSON properties are ignored, so extra request fields do not fail the mapping.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try{
            this.data = objectMapper.readValue(jsonObject.toJSONString(),AnalysisData.class);
        }catch (Exception e){
            // Any mapping error becomes a business exception with a localized message.
            throw new KDBizException(ResManager.loadKDString("数据集参数异常。", "AnalysisDataSetCalculate1", "epm-far-business",new Object[0]));
        }
        // Set before buildParam because varHandler prefers this request chapter id over the stored
        // one.
        this.chapterId = data.getChapterId();
        if(Objects.nonNull(formulaMap)){
            buildParam();
        }
    }

    private void buildParam() {
        varHandler();
        dimHandler();
    }

    private void varHandler(){
        if(varParams.isEmpty()){
            return;
        }
        // If LongUtil accepts the request's chapter id it is used; otherwise the chapter id stored
        // on ds is read.
        Long id = LongUtil.isvalidLong(this.chapterId)?this.chapterId:ds.getLong("chapterId");
        dbHandler(id);
        // Page values are applied before modified values, so an item's modified value wins over a
        // page value for the same variable.
        pageVarHandler();
        buildModifyVarParams(data.getItem().getDataset().getVarParams());
    }

    private void dimHandler() {
        // dimMembers must be non-null here; an empty map returns before any model lookup.
        if(dimMembers.isEmpty()){
            return;
        }
        //取数类型不用默认参数
        Boolean isISC = Boolean.FALSE;
        // isAssignableFrom also matches subclasses of MetadataCalculate; calculate must be
        // non-null.
        if(MetadataCalculate.class.isAssignableFrom(calculate.getClass())){
            isISC = Boolean.TRUE;
        }
        Boolean finalIsISC = isISC;
        if(!finalIsISC){
            // Order matters: defaults first, then page members, then the item's modified members,
            // so the last non-empty layer wins.
            buildDefaultParams(dimMembers);
            pageDimHandler();
            buildModifyDimParams(data.getItem().getDataset().getDimParams());
        }
    }

    private void buildDefaultParams(Map<String,Set<String>> dimMembers) {
        Long modelId = ds.getLong("discmodel.id");

        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
        ModelInfo model = modelStrategyEx.getModel().getModelInfo();
        String modeltype = model.getModelType();
        DisModelTypeEnum enumByType = DisModelTypeEnum.getEnumByType(modeltype);
        IModel strategy = ModelStrategy.getStrategy(enumByType);
        String defaultDataSet = strategy.getDefaultDataSetByModelIdAndDataSetId(modelId, datasetId);

        for(String key : dimMembers.keySet()) {
            dimMembers.put(key, Sets.newHashSet(DimDefaultValueHelper.getDefaultValue(key, modelId, enumByType, defaultDataSet).getDefaultValue()));
        }
    }

    private void buildModifyVarParams(List<ParamData> paramDataList){
        if(CollectionUtils.isEmpty(paramDataList)){
            return;
        }
        for(ParamData param : paramDataList){
            // Entries with a null isDim or isDim "0" are variables; any other code marks a
            // dimension and is skipped here.
            if(Objects.nonNull(param.getIsDim()) && !Objects.equals(param.getIsDim(),"0")){
                continue;
            }
            if(!varParams.containsKey(param.getNumber())){
                continue;
            }
            // A null or empty modified value keeps whatever the earlier layers set.
            if(StringUtils.isNotEmpty(param.getModifyvalue())){
                varParams.put(param.getNumber(), param.getModifyvalue());
            }
        }
    }

    private void buildModifyDimParams(List<ParamData> paramDataList){
        if(CollectionUtils.isEmpty(paramDataList)){
            return;
        }
        for(ParamData param : paramDataList){
            // Inverse of the variable filter: only entries with a non-null isDim other than "0"
            // are dimensions.
            if(Objects.isNull(param.getIsDim()) || Objects.equals(param.getIsDim(),"0")){
                continue;
            }
            // The short number is upper-cased with a fixed locale, so only upper-case keys in
            // dimMembers can match; getShortNumber must be non-null.
            String shorNumberUp = param.getShortNumber().toUpperCase(Locale.ENGLISH);
            if(!dimMembers.containsKey(shorNumberUp.toUpperCase(Locale.ENGLISH))){
                continue;
            }
            // Code "1" takes a single member; code "2" takes all member numbers with nulls
            // dropped, e.g. A, null, B gives {A, B}; any other code changes nothing.
            if(Objects.equals(param.getIsDim(),"1")){
                if(Objects.nonNull(param.getMember()) && Objects.nonNull(param.getMember().getNumber())){
                    dimMembers.put(shorNumberUp,Sets.newHashSet(param.getMember().getNumber()));
                }
            }else if(Objects.equals(param.getIsDim(),"2")){
                if(Objects.nonNull(param.getMembers()) && !param.getMembers().isEmpty()){
                    Set<String> memberNums = param.getMembers().stream().map(MemberData::getNumber).filter(Objects::nonNull).collect(Collectors.toSet());
                    dimMembers.put(shorNumberUp,memberNums);
                }
            }
        }
    }

    private void pageVarHandler(){
        if(Objects.isNull(data.getQueryConfig())){
            return;
        }
        // Keeps query entries whose isDim is anything but "1", so code "2" entries still reach
        // variable handling; getDimList must be non-null.
        List<ParamData> varList = data.getQueryConfig().getDimList().stream().filter(param -> !Objects.equals(isDim,param.getIsDim())).collect(Collectors.toList());
        buildPageParams(varList,varParams);
    }

    private void buildPageParams(List<ParamData> paramDataList,Map<String,Object> params) {
        if(CollectionUtils.isEmpty(paramDataList)){
            return;
        }
        for(ParamData param : paramDataList){
            if(!params.containsKey(param.getNumber())){
                continue;
            }
            // Dimension-typed variables take the selected member's number and are left alone when
            // no member is set; other types take the default value, even when it is null.
            if(Objects.equals(VariableTypeEnum.DIM.getCode(),param.getValuetype())){
                if(Objects.nonNull(param.getMember())){
                    params.put(param.getNumber(),param.getMember().getNumber());
                }
            }else{
                params.put(param.getNumber(),param.getDefaultvalue());
            }
        }
    }

    private void pageDimHandler() {
        if(Objects.isNull(data.getQueryConfig())){
            return;
        }
        buildDimPageParams(data.getQueryConfig().getDimList(), dimMembers);
    }

    private <T> void buildDimPageParams(List<ParamData> paramDataList,Map<String,Set<String>> dimMembers){
        if(CollectionUtils.isEmpty(paramDataList)){
            return;
        }
        for(ParamData param : paramDataList){
            // CalculateHelper decides which query entries count as dimension selections.
            if(!CalculateHelper.isDimQueryConfig(param)){
                continue;
            }
            String shorNumberUp = param.getShortNumber().toUpperCase(Locale.ENGLISH);
            // A page entry overrides a dimension only when the key already exists and a member is
            // selected.
            if(dimMembers.containsKey(shorNumberUp) && Objects.nonNull(param.getMember())){
                dimMembers.put(shorNumberUp, Sets.newHashSet(param.getMember().getNumber()));
            }
        }
    }
}
