/*
 * Preview data set whose dimension members come straight from a caller-supplied map, not from
 * model defaults. Both constructors pass true to the base; the first wraps each single value into
 * a one-element set, and the second uses the given sets only when isNew is true.
 */
package kd.epm.far.business.common.dataset;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.epm.far.business.common.dataset.calculate.base.AbsDataSet;

public class PreviewDataSet extends AbsDataSet{

    private Map<String,Set<String>> dimDefaultMembers;

    public PreviewDataSet(Long datasetId, Map<String, String> dimDefaultMembers){

        super(datasetId,true);
        Map<String,Set<String>> temp = Maps.newHashMapWithExpectedSize(dimDefaultMembers.size());
        for (Map.Entry<String, String> entry : dimDefaultMembers.entrySet()) {
            Set<String> valueSet = Sets.newHashSetWithExpectedSize(1);
            valueSet.add(entry.getValue());
            temp.put(entry.getKey(),valueSet);
        }
        this.dimDefaultMembers = temp;
        buildParam();
    }

    public PreviewDataSet(Long datasetId, Map<String, Set<String>> dimDefaultMembers,boolean isNew){

        super(datasetId,true);
        // With isNew false, dimDefaultMembers stays null and no parameters are built.
        if(!isNew){

            return;
        }
        this.dimDefaultMembers = dimDefaultMembers;
        buildParam();
    }

    private void buildParam() {
        varHandler();
        dimHandler();
    }

    private void varHandler(){
        // Only a null check, so an empty varParams still reads the chapter id and calls dbHandler.
        if(Objects.isNull(varParams)){
            return;
        }
        this.chapterId = ds.getLong("chapterId");
        dbHandler(this.chapterId);
    }


    private void dimHandler() {
        if(Objects.isNull(dimDefaultMembers) || Objects.isNull(dimMembers)){
            return;
        }

        // Every existing key takes the caller's value by exact key; keys the caller lacks become
        // null, e.g. keys A, B with caller map A -> {x} give A -> {x}, B -> null.
        dimMembers.replaceAll((s, v) -> dimDefaultMembers.get(s));

    }
}
