/*
 * Rearranges dataset rows held as DataSetResult objects. sort orders them by their order keys, and
 * groupbySum merges rows with equal group values by adding their measures. getResultByDataSet
 * turns rows into attribute-to-value maps, stopping after a top count. The class keeps no state of
 * its own, but groupbySum writes the sums into the measure lists of the first row of each group
 * and returns rows in HashMap order, so any earlier sort is lost.
 */
package kd.epm.far.business.common.dataset.calculate;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.epm.far.business.common.dataset.dto.DataSetResult;
import kd.epm.far.business.common.enums.FormulaExceptionEnum;
import kd.epm.far.common.common.enums.DimTypesEnum;

public class DataSetArrangeUtil {


    /**
     * Sorts the list in place; isPositiveSequence "1" means ascending and any other value,
     * including null, means descending. Keys are compared position by position, and the first
     * decisive key ends the comparison.
     */
    public  void sort(String isPositiveSequence, List<DataSetResult> dataSetResults,List<String> measureList){
        // Empty or single-row lists, and rows without order keys judged by the first row, are left
        // untouched.
        if (CollectionUtils.isEmpty(dataSetResults) || dataSetResults.size() < 2)
            return;
        if (dataSetResults.get(0).getOrderList().size()  == 0)
            return;
        boolean isPositive = "1".equals(isPositiveSequence);
        Collections.sort(dataSetResults, (dataSetResult1, dataSetResult2) -> {
            List<String> orderList1 = dataSetResult1.getOrderList();
            List<String> orderList2 = dataSetResult2.getOrderList();
            int compareRes = 0;
            // Loops over the first row's key count, so the second row needs at least as many order
            // keys.
            for (int i=0;i<orderList1.size();i++) {
                String order1 = orderList1.get(i);
                String order2 = orderList2.get(i);
                // When both keys name a measure, the measure values at that measure's index are
                // compared instead of the key strings.
                if (measureList.contains(order1) && measureList.contains(order2)) {
                    int index = getMeasureByNumber(measureList, order1);
                    String fmoney1 = dataSetResult1.getMeasureList().get(index);
                    String fmoney2 = dataSetResult2.getMeasureList().get(index);
                    try {
                        // A null value sorts first in ascending order and last in descending
                        // order, e.g. ascending (null, "5") gives -1; two nulls give 0.
                        if (fmoney1 == null || fmoney2 == null)
                            return isPositive ? Boolean.compare(fmoney2 == null, fmoney1 == null) : Boolean.compare(fmoney1 == null, fmoney2 == null);
                        // The result is returned even on a tie, so once a measure key is reached,
                        // later keys never break ties.
                        if (isPositive)
                            return new BigDecimal(fmoney1).compareTo(new BigDecimal(fmoney2));
                        else
                            return new BigDecimal(fmoney2).compareTo(new BigDecimal(fmoney1));
                    } catch (NumberFormatException exception) {
                        // Non-numeric measure values fall back to comparing the key strings; a tie
                        // here moves on to the next key.
                        compareRes = order1.compareTo(order2);
                        if (compareRes != 0) {
                            if (isPositive) {
                                return compareRes;
                            } else {
                                return -compareRes;
                            }
                        }
                    } catch (Exception exception) {
                        // Any other failure ranks the first row after the second.
                        return 1;
                    }
                } else {
                    try {
                        // A null key sorts first before the direction is applied; otherwise keys
                        // compare as numbers, e.g. "10" after "9".
                        compareRes = order1 == null || order2 == null ? Boolean.compare(order2 == null, order1 == null)
                                : new BigDecimal(order1).compareTo(new BigDecimal(order2));
                    } catch (NumberFormatException exception) {
                        // Keys that are not numbers compare as text, so "B" comes after "A".
                        compareRes = order1.compareTo(order2);
                    } catch (Exception exception) {
                        return 1;
                    }
                    if (compareRes != 0) {
                        if (isPositive) {
                            return compareRes;
                        } else {
                            return -compareRes;
                        }
                    }
                }
            }
            // Every key tied, so the rows are equal.
            return compareRes;
        });
    }

    /**
     * Returns the index of number in measureList, or 0 when it is absent; sort calls it only after
     * checking that the number is present.
     */
    private int getMeasureByNumber(List<String> measureList, String number)
    {
        for (int i=0;i<measureList.size();i++)
        {
            if (number.equals(measureList.get(i)))
            {
                return i;
            }
        }
        return 0;
    }

    /**
     * Rows [A,B] {1,2} and [A,B] {3,4} become one row [A,B] {4,6}, and that row is the first input
     * object, mutated.
     */
    public List<DataSetResult> groupbySum(List<DataSetResult> dataSetResults) {
        Map<String, DataSetResult> dataSetMap = new HashMap<>();
        String key = null;
        for (DataSetResult dataSetResult: dataSetResults) {
            key = getGroupKey(dataSetResult.getGroupList());
            if (dataSetMap.containsKey(key)) {
                addMeasure(dataSetMap.get(key), dataSetResult);
            } else {
                // The first row seen for a key becomes the accumulator for that group.
                dataSetMap.put(key, dataSetResult);
            }
        }
        return Lists.newArrayList(dataSetMap.values());
    }

    /**
     * 度量值相加
     * @param dataSetResultSelf
     * @param dataSetResultAdd
     */
    private void addMeasure(DataSetResult dataSetResultSelf, DataSetResult dataSetResultAdd) {
        List<String> measureListSelf = dataSetResultSelf.getMeasureList();
        List<String> measureListAdd = dataSetResultAdd.getMeasureList();
        String measureStr = null;
        try {
            BigDecimal bd;
            // Runs over the accumulator's length, so the added row needs at least as many
            // measures.
            for (int i=0;i<measureListSelf.size();i++) {
                measureStr = measureListSelf.get(i);
                bd = new BigDecimal(measureStr);
                measureListSelf.set(i, bd.add(new BigDecimal(measureListAdd.get(i))).toString());
            }
        } catch (Exception e) {
            // The message carries the accumulator's value at the failing index, even when the
            // unparsable value came from the added row.
            throw new KDBizException(String.format(FormulaExceptionEnum.MEASURE_NOT_NUMBER.getName(), measureStr));
        }
    }


    /**
     * Joins the group values in order, each followed by "|", e.g. ["A","B"] gives "A|B|".
     */
    private String getGroupKey(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String str: list) {
            sb.append(str).append('|');
        }
        return sb.toString();
    }


    /**
     * Builds one insertion-ordered map per row, keyed by selectAttrList for group values and by
     * measureAttrList for measures, both matched by position.
     */
    public <T> T getResultByDataSet(List<String> selectAttrList, List<DataSetResult> dataSets, Integer top, List<String> measureAttrList) {
        List<Map<String, Object>> result = new LinkedList<>();
        Map<String, Object> map = null;
        DataSetResult dataSetResult = null;
        List<String> groupList = null;
        List<String> measureList = null;
        for (int i=0;i<dataSets.size();i++) {
            dataSetResult = dataSets.get(i);
            groupList = dataSetResult.getGroupList();
            measureList = dataSetResult.getMeasureList();
            map = new LinkedHashMap(16);
            String number;
            String value;
            for (int j=0;j<groupList.size();j++) {
                number = selectAttrList.get(j);
                value = groupList.get(j);
                // An entity value such as "ORG_1001" is reduced to "1001"; with more underscores,
                // only the second segment is kept.
                if (DimTypesEnum.ENTITY.getNumber().equals(number) && value.contains("_")) {
                    value = value.split("_")[1];
                }
                map.put(number, value);
            }
            for (int j=0;j<measureList.size();j++) {
                map.put(measureAttrList.get(j), measureList.get(j));
            }
            result.add(map);
            // Stops once top rows are added; a top of zero or less never reaches zero, so every
            // row is returned.
            top--;
            if (top == 0)
                break;
        }
        // The list is returned through an unchecked cast to whatever type the caller expects.
        return (T) result;
    }

}
