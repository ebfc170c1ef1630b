/*
 * Resolves a data set's variable and dimension parameters with optional preview overrides for
 * chapter, variables and dimension members. The constructor passes the preview flag to the base,
 * stores the preview inputs, then runs varHandler before dimHandler on the inherited varParams and
 * dimMembers. Variables take the chapter from ds or a positive preview chapter id, go through
 * dbHandler, then take non-empty preview values for keys already present. Dimensions are reset to
 * model defaults, then any dimension matched case-insensitively in the preview list takes all of
 * that entry's non-null member numbers.
 */
package kd.epm.far.business.common.dataset;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.calculate.base.AbsDataSet;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.strategy.IModel;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.far.DimDefaultValueHelper;

public class FidmDataSet extends AbsDataSet {

    private List<DimensionInfo> dimPreivewMembers;
    private Long preivewChapterId;
    private Map<String, Object> varPreivewParams;

    public FidmDataSet(Long preivewChapterId,Long datasetId, List<DimensionInfo> dimPreivewMembers,Map<String, Object> varPreivewParams,boolean fromPreview){
        super(datasetId,fromPreview);
        this.dimPreivewMembers = dimPreivewMembers;
        this.preivewChapterId = preivewChapterId;
        this.varPreivewParams = varPreivewParams;

        buildParam();
    }


    private void buildParam() {
        varHandler();
        dimHandler();
    }

    private void varHandler(){
        if(varParams.isEmpty()){
            return;
        }
        this.chapterId = ds.getLong("chapterId");
        // A positive preview chapter id replaces the chapter id read from ds; null or zero keeps
        // the stored one.
        if(preivewChapterId != null && preivewChapterId > 0){
            this.chapterId = preivewChapterId;
        }
        dbHandler(this.chapterId);

        // Preview values run after dbHandler so they win; entries are skipped when the key is
        // absent, the value is null or its text is empty, e.g. "v1" -> "" keeps v1, while "v1" ->
        // 5 sets it to 5 if v1 exists.
        if(varPreivewParams != null) {
            for(Map.Entry<String, Object> varItem : varPreivewParams.entrySet()) {
                if(!varParams.containsKey(varItem.getKey())){
                    continue;
                }
                if(varItem.getValue() == null) {
                    continue;
                }
                // toString lets non-string values such as numbers through the emptiness check.
                if(StringUtils.isEmpty(varItem.getValue().toString())){
                    continue;
                }
                varParams.put(varItem.getKey(), varItem.getValue());
            }
        }
    }


    private void dimHandler() {
        // Only a null map returns early; an empty map still loads the model in buildDefaultParams.
        if(Objects.isNull(dimMembers)){
            return;
        }
        buildDefaultParams(dimMembers);
        //完整模拟表达式
        if(Objects.isNull(dimPreivewMembers)){
            return;
        }

        for(String shortNumber : dimMembers.keySet()){
            // First case-insensitive match wins; a dimension with no match or no members keeps its
            // default.
            DimensionInfo dimension = dimPreivewMembers.stream().filter(m ->m.getShortNumber().equalsIgnoreCase(shortNumber)).findFirst().orElse(null);
            if(dimension == null || dimension.getMembers() == null || dimension.getMembers().size() == 0){
                continue;
            }
            // All members are kept with null numbers dropped, e.g. A, null, B gives {A, B}; if
            // every number is null, an empty set replaces the default.
            Set<String> memberNums = dimension.getMembers().stream().map(m ->m.getNumber()).filter(Objects::nonNull).collect(Collectors.toSet());
            dimMembers.put(shortNumber, memberNums);
        }
    }

    private void buildDefaultParams(Map<String,Set<String>> dimMembers) {
        // Finds the model type from the data set's model id, picks the matching strategy for the
        // default data set, then overwrites each existing key with a one-element set holding that
        // dimension's default value.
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
}
