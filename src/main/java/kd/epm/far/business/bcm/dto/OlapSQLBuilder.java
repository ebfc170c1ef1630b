/*
 * Accumulates the parts of an OLAP query for one cube catalog: selected dimensions, filters,
 * measures, a top value and two exclusion flags. Selected fields and measures keep insertion order
 * and reject duplicates with a KDBizException, while filters may repeat a dimension. reset empties
 * the three lists but leaves the catalog, top and flags, so one builder can be reused for another
 * query on the same cube.
 */
package kd.epm.far.business.bcm.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.epm.far.common.common.Pair;

public class OlapSQLBuilder implements Serializable {
    private static final long serialVersionUID = 1L;

    private String _cubecatalog;

    private List<String> selector;

    private List<Pair<String, String[]>> filter;

    private List<String> measures;

    /**
     * Starts at -1; only setTop changes it, and reset leaves it as it is.
     */
    private int top = -1;

    //排除动态成员的数据
    private boolean excludeDynaData = false;

    //排除空数据
    private boolean excludeNullData = false;

    {
        selector = new LinkedList<>();
        measures = new LinkedList<>();
        filter = new ArrayList<>();
    }

    public OlapSQLBuilder(String cubecatalog) {
        this._cubecatalog = cubecatalog;
    }


    public String getCubecatalog() {
        return _cubecatalog;
    }

    public void setCubecatalog(String cubecatalog) {
        this._cubecatalog = cubecatalog;
    }

    /**
     * 增加查询列，重复时抛出异常
     *
     * @param dimKeys 维度key
     */
    public void addSelectField(String... dimKeys) {

        // Each key is checked against the fields already present, including earlier keys from this
        // same call, and is added one at a time. So addSelectField(A, B, A) keeps A and B and then
        // throws on the second A.
        for (String f : dimKeys) {
            if (this.selector.contains(f)) {
                throw new KDBizException(String.format("set repeated field:%s", f));
            }
            this.selector.add(f);
        }

    }

    public String[] getSelectField() {
        return this.selector.toArray(new String[0]);
    }

    /**
     * 过滤条件默认可以多成员
     */
    public void addFilter(String dimKey, String... values) {
        // There is no duplicate check, so the same dimension can get several filter entries.
        this.filter.add(Pair.onePair(dimKey, values));
    }

    public List<Pair<String, String[]>> getFilters() {
        // Returns the live list, so a caller's changes alter the builder.
        return this.filter;
    }

    public Pair<String, String[]> getFilter(String dimNum) {
        // Only the first filter added for that dimension is returned, and null when none matches.
        return this.filter.stream().filter(
                f -> f.p1.equals(dimNum)
        ).findFirst().orElse(null);
    }

    public void addMeasures(String... measures) {
        // Same one-at-a-time duplicate rule as addSelectField: measures added before a duplicate
        // stay in the list.
        for (String m : measures) {
            if (this.measures.contains(m)) {
                throw new KDBizException(String.format("set repeated measure:%s", m));
            }
            this.measures.add(m);
        }
    }

    /**
     * 清空，不影响top
     */
    public void reset() {
        selector.clear();
        filter.clear();
        measures.clear();
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public boolean isExcludeDynaData() {
        return excludeDynaData;
    }

    public void setExcludeDynaData(boolean excludeDynaData) {
        this.excludeDynaData = excludeDynaData;
    }

    public boolean isExcludeNullData() {
        return excludeNullData;
    }

    public void setExcludeNullData(boolean excludeNullData) {
        this.excludeNullData = excludeNullData;
    }
}
