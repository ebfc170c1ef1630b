/*
 * Describes one table column: its number and name, whether it is a plain or indicator column, and
 * its sort settings. Sorting uses the column index, a priority type that picks whether values or
 * member order decide first, a sort type and an optional custom sort value string. Defaults are
 * type 1, sort column shown, index 0, priority 1 and sort type 0.
 */
package kd.epm.far.business.epmclient.module.dto.property;

public class TableColumn {
    /**
     * Both strings stay null until set.
     */
    private String number;
    private String name;
    /**
     * Defaults to true, so the sort column is shown unless turned off.
     */
    private boolean isShowSortColumn = true;
    /**
     *  1:普通列
     *  2:指标列
     */
    private int type = 1;

    /**
     * Defaults to 0 as an int field with no initialiser.
     */
    private int sortColumnIndex;
    /**
     * 1: 优先参考数值, 按列排序数值相同时参考成员顺序
     * 2: 优先参考成员顺序, 按列排序成员顺序相同时参考数值
     */
    private int sortPriorityType = 1;
    // 0: 默认排序, 1: 升序, 2: 降序, 3: 自定义
    private int sortType = 0;
    /**
     * Null until set.
     */
    private String sortCustomValue;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * This getter/setter pair exposes a JavaBeans property named isShowSortColumn.
     */
    public boolean getIsShowSortColumn() {
        return isShowSortColumn;
    }

    public void setIsShowSortColumn(boolean showSortColumn) {
        isShowSortColumn = showSortColumn;
    }

    public int getSortColumnIndex() {
        return sortColumnIndex;
    }

    public void setSortColumnIndex(int sortColumnIndex) {
        this.sortColumnIndex = sortColumnIndex;
    }

    public int getSortPriorityType() {
        return sortPriorityType;
    }

    public void setSortPriorityType(int sortPriorityType) {
        this.sortPriorityType = sortPriorityType;
    }

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public String getSortCustomValue() {
        return sortCustomValue;
    }

    public void setSortCustomValue(String sortCustomValue) {
        this.sortCustomValue = sortCustomValue;
    }

    /**
     * Returns 1 unless setType has changed it.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
