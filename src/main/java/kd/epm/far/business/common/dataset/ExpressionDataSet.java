/*
 * Resolves a data set's variable and dimension parameters for expression evaluation, with an
 * optional preview chapter and optional preview dimension members. The constructor runs the base
 * constructor, then varHandler before dimHandler; both work on the inherited varParams, dimMembers
 * and chapterId, reading the chapter and model ids from the inherited ds object. Dimensions are
 * first reset to model defaults, then each dimension matched by short number to a preview entry is
 * narrowed to that entry's first member.
 */
package kd.epm.far.business.common.dataset;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.epm.far.business.common.dataset.calculate.base.AbsDataSet;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.strategy.IModel;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.far.DimDefaultValueHelper;

public class ExpressionDataSet extends AbsDataSet {

    private List<DimensionInfo> dimPreivewMembers;
    private Long preivewChapterId;

    public ExpressionDataSet(Long preivewChapterId,Long datasetId, List<DimensionInfo> dimPreivewMembers){
        super(datasetId,false);
        this.dimPreivewMembers = dimPreivewMembers;
        this.preivewChapterId = preivewChapterId;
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
        // A positive preview chapter id replaces the chapter id read from ds; a null or zero
        // preview id keeps the stored one.
        if(preivewChapterId != null && preivewChapterId > 0){
            this.chapterId = preivewChapterId;
        }
        dbHandler(this.chapterId);
    }


    private void dimHandler() {
        // Only a null map returns early; an empty map still reaches buildDefaultParams, which
        // loads the model but has no keys to update.
        if(Objects.isNull(dimMembers)){
            return;
        }
        buildDefaultParams(dimMembers);
        //完整模拟表达式
        if(Objects.isNull(dimPreivewMembers)){
            return;
        }

        for(String shortNumber : dimMembers.keySet()){
            // Matching ignores case, so a preview entry "abc" fills key "ABC"; the first match
            // wins, and a dimension with no match or no members keeps its default.
            DimensionInfo dimension = dimPreivewMembers.stream().filter(m ->m.getShortNumber().equalsIgnoreCase(shortNumber)).findFirst().orElse(null);
            if(dimension == null || dimension.getMembers() == null || dimension.getMembers().size() == 0){
                continue;
            }
            // Only the first preview member is used, so an entry with members A and B sets the key
            // to {A}.
            dimMembers.put(shortNumber, Sets.newHashSet(dimension.getMembers().get(0).getNumber()));
        }
    }

    private void buildDefaultParams(Map<String,Set<String>> dimMembers) {
        // Finds the model type from the data set's model id, picks the matching strategy to get
        // the default data set, then overwrites each existing key with a one-element set holding
        // that dimension's default value.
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
