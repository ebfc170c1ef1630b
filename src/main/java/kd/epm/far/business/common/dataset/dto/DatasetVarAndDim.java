/*
 * Bundles a dataset's variables, each one a map, with two lists of short numbers. The no-argument
 * constructor starts all three as empty ArrayLists, so getters return non-null lists until a null
 * is passed in. The three-argument constructor and the setters store the given references as they
 * are, with no copying. The fields are package-private, so classes in this package can also reach
 * them directly.
 */
package kd.epm.far.business.common.dataset.dto;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class DatasetVarAndDim {

    List<Map<String, Object>> variableList;

    List<String> curShortNumberList;
    List<String> cursShortNumberList;


    public DatasetVarAndDim() {
        // Capacity 0 only sizes the initial array; the lists are ordinary mutable ArrayLists and
        // grow when items are added.
        this.variableList = Lists.newArrayListWithCapacity(0);
        this.curShortNumberList = Lists.newArrayListWithCapacity(0);
        this.cursShortNumberList = Lists.newArrayListWithCapacity(0);
    }

    public DatasetVarAndDim(List<Map<String, Object>> variableList, List<String> curShortNumberList, List<String> cursShortNumberList) {
        this.variableList = variableList;
        this.curShortNumberList = curShortNumberList;
        this.cursShortNumberList = cursShortNumberList;
    }

    public List<Map<String, Object>> getVariableList() {
        return variableList;
    }

    public void setVariableList(List<Map<String, Object>> variableList) {
        this.variableList = variableList;
    }

    public List<String> getCurShortNumberList() {
        return curShortNumberList;
    }

    public void setCurShortNumberList(List<String> curShortNumberList) {
        this.curShortNumberList = curShortNumberList;
    }

    public List<String> getCursShortNumberList() {
        return cursShortNumberList;
    }

    public void setCursShortNumberList(List<String> cursShortNumberList) {
        this.cursShortNumberList = cursShortNumberList;
    }
}
