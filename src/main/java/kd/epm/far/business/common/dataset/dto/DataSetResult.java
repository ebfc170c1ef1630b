/*
 * Collects the measure, order and group field names of a dataset result in three lists that start
 * empty and grow through the add methods. The getters hand back the live lists, so callers that
 * change them change this object.
 */
package kd.epm.far.business.common.dataset.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据集结果: 度量、排序和分组字段
 */
public class DataSetResult {
    private List<String> orderList = new ArrayList<>();
    private List<String> groupList = new ArrayList<>();
    private List<String> measureList = new ArrayList<>();

    public DataSetResult() {
    }

    public final void addGroupList(String groupStr) {
        this.groupList.add(groupStr);
    }

    public final void addOrderList(String orderStr) {
        this.orderList.add(orderStr);
    }

    public final void addMeasureList(String measureStr) {
        this.measureList.add(measureStr);
    }

    public List<String> getOrderList() {
        return this.orderList;
    }

    public List<String> getGroupList() {
        return this.groupList;
    }

    public List<String> getMeasureList() {
        return this.measureList;
    }

    @Override
    public String toString() {
        // Joins measures, then orders, then groups, each followed by a colon. Measure m1, order o1
        // and group g1 give "m1:o1:g1:", and an empty result gives "".
        StringBuilder sb = new StringBuilder();
        for (String str : this.measureList) {
            sb.append(str).append(":");
        }

        for (String str : this.orderList) {
            sb.append(str).append(":");
        }

        for (String str : this.groupList) {
            sb.append(str).append(":");
        }

        return sb.toString();
    }
}
