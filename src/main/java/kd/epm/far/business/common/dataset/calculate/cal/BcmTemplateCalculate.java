/*
 * Produces a multi-row result from a template. beforeCalculate builds a TemplateInput from the
 * dataset and parameters. getResult then fetches rows through BCMMsServiceHelper using the input's
 * template id, extend number, dimension map and orgs. afterCalculate removes duplicate rows and
 * records, for each column, the distinct values seen in dimMembers. It then adds calculated
 * columns, runs joins with every column typed as a string, replaces member numbers with names
 * unless the call comes from preview, and hides configured columns.
 */
package kd.epm.far.business.common.dataset.calculate.cal;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.common.dataset.calculate.base.IDataSetCalculate;
import kd.epm.far.business.common.dataset.calculate.dto.TemplateInput;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetMemberHelper;
import kd.epm.far.business.far.model.AnalysisDataHandler;
import kd.epm.far.common.common.Pair;

import org.apache.commons.collections.CollectionUtils;

public class BcmTemplateCalculate implements IDataSetCalculate {
    /*计算id*/
    protected Long calcId;
    /*dataSet*/
    private DatasetDto dto;
    /**
     * Set by beforeCalculate and read right after it by getResult.
     */
    private TemplateInput input;
    /**
     * When true, the member-name lookup is skipped.
     */
    private boolean fromPreview;

    public BcmTemplateCalculate(Long calcId, DatasetDto dto, boolean fromPreview){
        this.calcId = calcId;
        this.dto = dto;
        this.fromPreview = fromPreview;
    }

    @Override
    public Object getResult(Map<String, Object> varParams,
                        Map<String, Set<String>> dimParams, AnalysisDataHandler handler, Map<String, String> fillProperty) {
        beforeCalculate(varParams, dimParams);
        Object result = (Object)BCMMsServiceHelper.getTemplateData(input.getTemplateId(), input.getEntendNumber()
                , input.getDimMap(), input.getOrgs());
        return afterCalculate(result);
    }


    @Override
    public void beforeCalculate(Object ...params) {
         input = new TemplateInput().create(dto, params);
    }

    @Override
    public Object afterCalculate(Object...params) {
        Object result = params[0];
        // The fetched data must be a list of LinkedHashMap rows; the cast is unchecked.
        List<LinkedHashMap<String, Object>> res = (List<LinkedHashMap<String, Object>>) result;
        if( CollectionUtils.isEmpty(res)){
            return  res;
        }
        // Columns are taken from the first row. A later row that lacks a column contributes null,
        // which appears as "null" in its signature.
        Set<String> keySet = res.get(0).keySet();
        Set<String> repeatKey = Sets.newHashSetWithExpectedSize(res.size());
        Iterator<LinkedHashMap<String, Object>> iterator = res.iterator();
        while (iterator.hasNext()){
            Map<String, Object> next = iterator.next();
            // The signature joins a row's values with "#", so {a=1, b=x} becomes "1#x#". A row
            // whose signature was already seen is removed, which keeps only the first occurrence.
            StringBuilder sb = new StringBuilder();
            for(String s : keySet){
                Object o = next.get(s);
                sb.append(o).append("#");
                // The per-column value sets are filled before the duplicate check, but because
                // they are sets, removed duplicates add nothing new.
                if( dimMembers.containsKey(s)){
                    dimMembers.get(s).add(next.get(s));
                }else{
                    dimMembers.put(s, Sets.newHashSet(next.get(s)));
                }
            }
            if( !repeatKey.add(sb.toString())){
                iterator.remove();
            }
        }
        // Calculated columns are added with an empty variable map, after deduplication, so that
        // duplicates are not computed.
        addColumns(Collections.emptyMap(), getCalculateList(dto), res);
        // Every collected column goes to the join as StringType, paired with its distinct values.
        Map<String, Pair<DataType, Set<Object>> > columns = Maps.newHashMapWithExpectedSize(dimMembers.size());
        for(Map.Entry<String, Set<Object>> entry : dimMembers.entrySet()){
            columns.put(entry.getKey(), new Pair<>(DataType.StringType, entry.getValue()));
        }
        res = join(getJoinList(dto), res, columns);
        if(!fromPreview) {
            // Converts member numbers to names using the dataset's source id and extends model id.
            res = DatasetMemberHelper.menberWithName(res, dto.getDataSrcId(), dto.getExtendsModelId());
        }
        hideColumn(dto.getData(), res);
        return res;
    }
    @Override
    public Map<Long, String> getOriException() {
        HashMap<Long, String> returnMap = Maps.newHashMap();
        returnMap.put(dto.getId(), getSingleException(dto));
        return returnMap;
    }

    @Override
    public void setHasAllDim(Set<String> hasAllDim) {

    }

    /**
     * Maps each column name to the distinct values seen in it. The map is an instance field and is
     * not cleared in this class, so repeated afterCalculate calls on one instance add to it.
     */
    protected Map<String, Set<Object>> dimMembers = Maps.newHashMapWithExpectedSize(16);


}
