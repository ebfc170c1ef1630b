/*
 * Fetches data for an expression-defined dataset from the EB service and, for multi-line use,
 * reshapes the returned rows. getReslut resolves the members named in the input content, groups
 * their numbers by dimension, queries the data, and passes it to resultHandler when multi-line
 * output is requested. resultHandler either flattens the rows into field maps, or builds
 * DataSetResult records through buildDataSetResult and getIndex so that DataSetArrangeUtil can sum
 * and sort them. Subclasses read numberMap and dimMembers after getReslut has filled them, and
 * fromPreview must be set before the call.
 */
package kd.epm.far.business.common.dataset.calculate.cal;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.dataset.calculate.DataSetArrangeUtil;
import kd.epm.far.business.common.dataset.calculate.base.IDataSetCalculate;
import kd.epm.far.business.common.dataset.calculate.dto.FormulaBaseInputDto;
import kd.epm.far.business.common.dataset.dto.DataSetResult;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbBatchMember;
import kd.epm.far.business.eb.dto.EbDim;
import kd.epm.far.business.eb.dto.EbMember;
import kd.epm.far.common.common.enums.FacTabFieldDefEnum;

import org.apache.commons.collections.CollectionUtils;

public abstract class EPMCalculate implements IDataSetCalculate {

    /**
     * When true, getReslut skips building the number-to-name entries.
     */
    protected boolean fromPreview;
    /**
     * Keyed by the shortMap value for a member's dimension, then by member number to member name;
     * it is rebuilt on every getReslut call and stays empty in preview.
     */
    protected Map<String, Map<String, String>> numberMap;
    /**
     * Maps a field name to the set of values seen in result rows. Only the ungrouped, unordered
     * branch of resultHandler fills it, and nothing clears it, so values from earlier calls on the
     * same instance remain.
     */
    protected Map<String, Set<Object>> dimMembers = Maps.newHashMapWithExpectedSize(16);

    public Object getReslut(String modelNumber, String dataSetNumber, FormulaBaseInputDto inputDto, boolean isMultiLine){
        List<Map<String, String>> memberListByExpression = DatasetExpressionHelper.getMemberListByExpression(inputDto.getContent());
        EbBatchMember ebBatchMember = EbServiceHelper.batchGetMembers(modelNumber, dataSetNumber, memberListByExpression);
        List<EbDim> ebdims = EbServiceHelper.getDim(modelNumber, dataSetNumber);
        // Maps each dimension's short number to its number; when two dimensions share a short
        // number, the first one is kept.
        final Map<String, String> shortMap = ebdims.stream().collect(Collectors.toMap(EbDim::getShortNumber, EbDim::getNumber, (k1, k2) -> k1));
        List<List<EbMember>> result = ebBatchMember.getResult();
        Map<String, List<String>> dimMemberMap = Maps.newHashMapWithExpectedSize(result.size());
        numberMap = Maps.newHashMapWithExpectedSize(16);
        for (List<EbMember> members : result) {
            // An empty member list stops the whole call with a business exception before any data
            // is queried.
            if (CollectionUtils.isEmpty(members)) {
                throw new KDBizException(ResManager.loadKDString("当前数据集存在无权成员。", "EbServiceHelper_06", "epm-far-business"));
            }
            // Only the first member of each list supplies the dimension. The whole list goes into
            // dimMemberMap and, outside preview, into the number-to-name entries.
            EbMember ebMember = members.get(0);
            String dimNumber = ebMember.getDimNumber();
            // Lists that resolve to the same dimension key are merged: the existing list is
            // extended and then deduplicated in first-seen order, e.g. [A, B] followed by [B, C]
            // gives [A, B, C].
            List<String> valueList = dimMemberMap.getOrDefault(shortMap.get(dimNumber), Lists.newArrayListWithCapacity(members.size()));
            valueList.addAll(members.stream().map(EbMember::getNumber).collect(Collectors.toList()));
            List<String> collect = valueList.stream().distinct().collect(Collectors.toList());
            dimMemberMap.put(shortMap.get(dimNumber), collect);
            if (!fromPreview) {
                Map<String, String> names = numberMap.computeIfAbsent(shortMap.get(dimNumber), k -> new HashMap<>());
                members.forEach(m -> names.put(m.getNumber(), m.getName()));
            }
        }
        // The member map is sent as the filter; the returned object is passed back untouched
        // unless multi-line output is requested.
        Object data = EbServiceHelper.getReslut(modelNumber, dataSetNumber, dimMemberMap);
        if (isMultiLine) {
            return resultHandler(data, inputDto, shortMap, dimMemberMap);
        }
        return data;
    }

    /**
     * Turns raw rows into DataSetResult records. Slot 0 of each row holds the measure and slot i+1
     * holds field i, so every index from getIndex is shifted by one; an index of -1, for a name
     * not found in the fields, therefore reads the measure slot.
     */
    private List<DataSetResult> buildDataSetResult(List<Integer> groupList, List<Integer> orderList, LinkedList<Object> list) {
        List<DataSetResult> dsrs = new LinkedList<>();
        DataSetResult dsr = null;
        for (Object obj : list) {
            Object[] data = (Object[]) obj;
            dsr = new DataSetResult();
            for (int i = 0; i < groupList.size(); i++) {
                dsr.addGroupList(data[groupList.get(i) + 1].toString());
            }
            for (int i = 0; i < orderList.size(); i++) {
                dsr.addOrderList(data[orderList.get(i) + 1].toString());
            }
            // String.valueOf turns a null measure into the text null instead of throwing, unlike
            // the toString calls used for the group and order values.
            dsr.addMeasureList(String.valueOf(data[0]));
            dsrs.add(dsr);
        }
        return dsrs;
    }

    private Object resultHandler(Object reslut, FormulaBaseInputDto input, Map<String, String> shortMap, Map<String, List<String>> dimMemberMap) {
        // The result is expected to be a LinkedList whose first element is a String array of field
        // names and whose other elements are Object arrays holding the measure followed by the
        // field values; the header is removed so only data rows remain.
        LinkedList<Object> list = (LinkedList<Object>) reslut;
        List<LinkedHashMap<String, Object>> result = Lists.newArrayListWithExpectedSize(list.size());
        List<String> fields = Arrays.asList((String[]) list.get(0));
        list.removeFirst();
        // With neither grouping nor ordering, each row becomes a map of only those fields that
        // were queried as dimensions in getReslut, plus FMONEY for the measure, and the list is
        // then cut to the top count.
        if (CollectionUtils.isEmpty(input.getGroupList())&&CollectionUtils.isEmpty(input.getOrderList())) {
            for (Object o1 : list) {
                Object[] data = (Object[]) o1;
                LinkedHashMap<String, Object> resultMap = Maps.newLinkedHashMapWithExpectedSize(data.length);
                for (int i = 0; i < fields.size(); i++) {
                    String numberKey = fields.get(i);
                    Object value = data[i + 1];
                    // Fields absent from dimMemberMap are dropped from the row map; the kept
                    // values are also gathered into dimMembers for later joins.
                    if (dimMemberMap.containsKey(numberKey)) {
                        if (dimMembers.containsKey(numberKey)) {
                            dimMembers.get(numberKey).add(value);
                        } else {
                            dimMembers.put(numberKey, Sets.newHashSet(value));
                        }
                        resultMap.put(numberKey, value);
                    }
                }
                resultMap.put("FMONEY", data[0]);
                result.add(resultMap);
            }
            result = subList(result, input.getTop());
            return result;
        }
        List<DataSetResult> dataSets = null;
        DataSetArrangeUtil dsau = new DataSetArrangeUtil();
        // Group and order entries arrive as short numbers and are translated into the full field
        // names used in the header.
        List<String> groupList = input.getGroupList().stream().map(shortMap::get).collect(Collectors.toList());
        List<String> orderList = input.getOrderList().stream().map(shortMap::get).collect(Collectors.toList());
        // Without grouping, every field acts as a group key, so each row stays separate and
        // nothing is summed; with grouping, groupbySum sums the rows that share the same group
        // values.
        if (CollectionUtils.isEmpty(input.getGroupList())) {
            dataSets = buildDataSetResult(getIndex(fields, fields), getIndex(fields, orderList), list);
        } else {
            dataSets = buildDataSetResult(getIndex(fields, groupList), getIndex(fields, orderList), list);
            dataSets = dsau.groupbySum(dataSets);
        }
        List<String> measureList = new LinkedList<>();
        measureList.add(FacTabFieldDefEnum.FIELD_MONEY.getField());
        if (!CollectionUtils.isEmpty(orderList)) {
            // Sorting runs only when order fields exist; the flag passed is 1 for ascending and 0
            // otherwise.
            dsau.sort(input.getIsAsc()?"1":"0", dataSets, measureList);
        }
        // The output columns are all header fields when ungrouped, and only the group fields
        // otherwise; unlike the ungrouped, unordered branch, no top limit is applied here.
        if (CollectionUtils.isEmpty(groupList)) {
            result = (List<LinkedHashMap<String, Object>>) dsau.getResultByDataSet(fields, dataSets, -1, measureList);
        } else {
            result = (List<LinkedHashMap<String, Object>>) dsau.getResultByDataSet(groupList, dataSets, -1, measureList);
        }
        return result;
    }

    /**
     * 返回list在ori中的位置list
     */
    private List<Integer> getIndex(List<String> ori, List<String> list) {
        // An empty or null list yields no positions. Otherwise each name maps to its first
        // position in ori, or to -1 if it is absent, e.g. ori [Entity, Account] with list
        // [Account] gives [1].
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        List<Integer> returnList = Lists.newArrayListWithExpectedSize(list.size());
        for (String s : list) {
            int i = ori.indexOf(s);
            returnList.add(i);
        }
        return returnList;
    }
}
