// Stand-in for the host platform: a left join of two in-memory DataSets on one column each.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private String leftKey;
    private String rightKey;
    private String[] leftItems;
    private String[] rightItems;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        leftKey = leftField;
        rightKey = rightField;
        return this;
    }

    /** Output columns: the left items, then the right items ("f" or "f as alias"). */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        leftItems = leftFields;
        rightItems = rightFields;
        return this;
    }

    /** Each left row once per matching right row, or once with null right columns; null keys never match. */
    public DataSet finish() {
        List<String> names = new ArrayList<>();
        List<DataType> types = new ArrayList<>();
        Val[] lv = Val.parse(leftItems, left.meta, names, types);
        Val[] rv = Val.parse(rightItems, right.meta, names, types);
        int li = left.meta.index(leftKey, true);
        int ri = right.meta.index(rightKey, true);
        Map<Object, List<Object[]>> byKey = new HashMap<>();
        for (Object[] r : right.take()) {
            if (r[ri] != null) {
                byKey.computeIfAbsent(Row.key(r[ri]), k -> new ArrayList<>()).add(r);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.take()) {
            List<Object[]> matches = l[li] == null ? null : byKey.get(Row.key(l[li]));
            for (Object[] r : matches == null ? Collections.<Object[]>singletonList(null) : matches) {
                Object[] o = new Object[lv.length + rv.length];
                for (int i = 0; i < lv.length; i++) {
                    o[i] = lv[i].eval(l);
                }
                for (int i = 0; i < rv.length; i++) {
                    o[lv.length + i] = rv[i].eval(r);
                }
                out.add(o);
            }
        }
        return new DataSet(DataSet.meta(names, types), out);
    }
}
