/*
 * Merges dataset rows that differ only in one dimension's member into a single row with one amount
 * column per member, and filters rows to the member combinations of a report section.
 * rowTransferHandler groups rows by the values of their other columns and takes each amount from
 * "FMONEY". Each amount is put under a column named either by the raw member value or as
 * dim='member', and filterAddColumns with needTransfer limits those columns to members the caller
 * picked. filterByReportSetion works on its own: it keeps only rows whose member combination
 * appears in the ReportDimResult fetched for a component.
 */
package kd.epm.far.business.common.dataset.util;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.bcm.dto.ReportDimResult;
import kd.epm.far.business.common.dataset.dto.DatasetDto;

import org.apache.commons.collections.CollectionUtils;

public class DatasetRowHelper {


    /**
     * 多成员单独进行转行处理
     * 当传入多个成员时，返回的数据时每个成员一行，我们需要将其转行放到同行上，提升数据整洁度
     * 特定场景:条件中：选多个组织，透视列表：行列表， 数据未聚合分页场景
     */
    public static List<LinkedHashMap<String,Object>> rowTransferHandler(DatasetDto dto
            , List<LinkedHashMap<String,Object>> result, boolean isShowNumber){
        // 这里所有的类型都是字符串
        if (CollectionUtils.isEmpty(result)) {
            // Each early return hands back the input list unchanged, so the caller gets unmerged
            // rows whenever dto, dimNum, memberNum or the member list is missing.
            return result;
        }

        if(Objects.isNull(dto)){
            return result;
        }

        String dimNum = dto.getDimNum();

        if(StringUtils.isBlank(dimNum)){
            return result;
        }

        String memberNum = dto.getMemberNum();

        if(StringUtils.isBlank(memberNum)){
            return result;
        }

        // memberNum is a JSON array of member numbers; only rows whose member, meaning the text
        // before the first ";", is in it are merged.
        List<String> memberList = SerializationUtils.fromJsonString(memberNum,List.class);

        if (CollectionUtils.isEmpty(memberList)) {
            return result;
        }

        // 取到所有的字段
        Set<String> allColumns = Sets.newHashSet();
        // Grouping columns come from the first row only, so a column that appears only in later
        // rows is ignored when building group keys.
        allColumns.addAll(result.get(0).keySet());

        if(!allColumns.contains(dimNum)){
            return result;
        }

        // dimNum and FMONEY are left out of the key, because they are what varies between rows
        // that belong together.
        allColumns.remove(dimNum);
        allColumns.remove("FMONEY");


        // 递增key的值
        Map<String, LinkedHashMap<String, Object>> returnMap = Maps.newLinkedHashMap();


        List<String> addColumns = result.stream()
                .filter(s -> Objects.nonNull(s.get(dimNum)))
                .map(s -> (String)s.get(dimNum))
                .distinct()
                .collect(Collectors.toList());

        // Without numbers shown, each new column is named dimNum='member'. For example, dimension
        // ORG and value "O1;x" give ORG='O1', the form that DatasetMutilExpressionHelper.calculate
        // strips back to O1.
        if (!isShowNumber) {
            addColumns = result.stream()
                    .filter(s -> Objects.nonNull(s.get(dimNum)))
                    .map(s -> {
                        String memberNumber = (String) s.get(dimNum);
                        if (memberNumber.split(";").length > 0) {
                            memberNumber = memberNumber.split(";")[0];
                        }
                        return dimNum + "='" + memberNumber + "'";
                    })
                    .distinct()
                    .collect(Collectors.toList());
        }

        addColumns = filterAddColumns(addColumns, memberList);

        // Input maps are changed in place: dimNum and FMONEY are removed, and the first row of
        // each group gains the member columns, so the returned rows are the caller's own map
        // objects.
        for (LinkedHashMap<String, Object> data : result) {
            String column = (String) data.get(dimNum);
            Object value = data.get("FMONEY");
            // Rows without a member or without an amount are dropped from the output.
            if(StringUtils.isEmpty(column) || Objects.isNull(value)){
                continue;
            }

            String[] split = column.split(";");
            // 只有界面上传过来的成员才过滤，防止，当前成员与父层成员都在的情况
            if(!memberList.contains(split.length > 0 ? split[0] : column)){
                continue;
            }
            StringBuilder keyBuilder = new StringBuilder();

            data.remove(dimNum);
            data.remove("FMONEY");

            // The group key is the remaining columns' values, each prefixed by its length, in the
            // row's own order. allColumns comes from the first row only.
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                if(allColumns.contains(entry.getKey())) {
                    Object v = entry.getValue();
                    // For example, values "ab" and "c" give "2:ab1:c", while "a" and "bc" give
                    // "1:a2:bc", so the two rows get different keys; a null value gives "-1:null".
                    keyBuilder.append(v == null ? -1 : String.valueOf(v).length()).append(':').append(v);
                }
            }

            LinkedHashMap<String, Object> map = returnMap.get(keyBuilder.toString());
            if (!isShowNumber) {
                String memberNumber = column;
                if (column.split(";").length > 0) {
                    memberNumber = column.split(";")[0];
                }
                column = dimNum + "='" + memberNumber + "'";
            }
            // The first row of a group becomes the output row: every member column is pre-filled
            // with null so all output rows carry the same columns, then its own amount is set.
            // Later rows of the group only add their amount to it, and a repeated member replaces
            // the earlier amount.
            if (map == null) {
                for (String addColumn : addColumns) {
                    data.put(addColumn, null);
                }
                data.put(column, value);
                returnMap.put(keyBuilder.toString(), data);
            } else {
                map.put(column, value);
            }


        }

        // Output order follows the first appearance of each group.
        return new ArrayList<>(returnMap.values());
    }


    /**
     * 需要过滤下新增列
     */
    private static List<String> filterAddColumns(List<String> addColumns, List<String> memberList) {
        if(CollectionUtils.isEmpty(addColumns) || CollectionUtils.isEmpty(memberList)){
            return addColumns;
        }
        return addColumns.stream()
                .filter(t -> needTransfer(t, memberList))
                .collect(Collectors.toList());
    }

    /**
     * A dim='member' column is matched on the text between the quotes, and a raw value on its part
     * before the first ";". For example, ORG='O1' and "O1;x" both check O1.
     */
    private static boolean needTransfer(String t, List<String> memberList) {
        if (t.contains("=")) {
            String[] split = t.split("=");
            return memberList.contains(split[1].substring(1, split[1].length() - 1));
        } else {
            String[] split = t.split(";");
            return memberList.contains(split[0]);
        }
    }

    /**
     * 筛选符合报表分析的数据
     */
    public static List<Map<String,Object>> filterByReportSetion(List<Map<String, Object>> result
            , Long componentId){
        // A null list is returned as is; an empty list still triggers the service query and comes
        // back empty.
        if (Objects.isNull(result)) {
            return result;
        }
        // 可能存在多选的场景，只有符合对应的编码才，在编码范围内
        ReportDimResult reportDimResult = BCMMsServiceHelper.reportDimResultQueryData(componentId);
        List<Map<String, Object>> resultList = result;
        return resultList.stream()
                // 针对每行数据，要判断是否包含关系
                .filter(t -> {
                    // Each row's key is, for every dim key in getDimKeys order, the first ";"
                    // segment of its value followed by "#". For example, values "O1;x" and "P1"
                    // give "O1#P1#"; a missing value adds only "#", so the key keeps one "#" per
                    // dimension.
                    StringBuilder sb = new StringBuilder();
                    for (String dimKey : reportDimResult.getDimKeys()) {
                        String s = t.get(dimKey) == null ? "" : (String)t.get(dimKey);
                        // The -1 limit keeps split from returning an empty array for a value made
                        // only of ";", so index 0 always exists.
                        sb.append(s.split(";", -1)[0]).append("#");
                    }
                    return reportDimResult.getDimValues().contains(sb.toString());
                })
           .collect(Collectors.toList());

    }

}
