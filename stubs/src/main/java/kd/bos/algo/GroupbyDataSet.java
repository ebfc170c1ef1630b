// Stand-in for the host platform: groups a DataSet's rows by key columns, in order of first appearance.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GroupbyDataSet {

    private final RowMeta meta;
    private final int[] keys;
    private final List<Object[]> rows;
    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(DataSet src, String[] fields) {
        meta = src.meta;
        keys = Arrays.stream(fields).mapToInt(f -> meta.index(f, true)).toArray();
        rows = src.take();
    }

    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    /**
     * One row per group: the key columns, then a column per sum. Summing a key column puts the sum in
     * that key's column. Sums of Long/Integer columns are Long, others BigDecimal; null when all are null.
     */
    public DataSet finish() {
        List<String> names = new ArrayList<>();
        List<DataType> types = new ArrayList<>();
        for (int k : keys) {
            names.add(meta.getFields()[k].getName());
            types.add(meta.type(k));
        }
        int[] cols = new int[sums.size()];
        int[] at = new int[sums.size()];
        for (int j = 0; j < cols.length; j++) {
            cols[j] = meta.index(sums.get(j), true);
            DataType t = meta.type(cols[j]);
            t = t == DataType.LongType || t == DataType.IntegerType ? DataType.LongType : DataType.BigDecimalType;
            int c = cols[j];
            at[j] = Arrays.stream(keys).boxed().collect(Collectors.toList()).indexOf(c);
            if (at[j] < 0) {
                at[j] = names.size();
                names.add(sums.get(j));
                types.add(t);
            } else {
                types.set(at[j], t);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> g : groups()) {
            Object[] o = new Object[names.size()];
            for (int i = 0; i < keys.length; i++) {
                o[i] = g.get(0)[keys[i]];
            }
            for (int j = 0; j < cols.length; j++) {
                BigDecimal total = null;
                for (Object[] r : g) {
                    BigDecimal d = Row.dec(r[cols[j]]);
                    total = d == null ? total : total == null ? d : total.add(d);
                }
                o[at[j]] = total != null && types.get(at[j]) == DataType.LongType ? (Object) total.longValue() : total;
            }
            out.add(o);
        }
        return new DataSet(DataSet.meta(names, types), out);
    }

    /** Calls reduce once per group; the collected rows form a DataSet of the function's result meta. */
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector fn) {
        RowMeta result = fn.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> g : groups()) {
            fn.reduce(g.stream().map(r -> new Row(meta, r)).iterator(), out::add);
        }
        return new DataSet(result, out);
    }

    private Collection<List<Object[]>> groups() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : rows) {
            List<Object> key = Arrays.stream(keys).mapToObj(k -> Row.key(r[k])).collect(Collectors.toList());
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        return groups.values();
    }
}
