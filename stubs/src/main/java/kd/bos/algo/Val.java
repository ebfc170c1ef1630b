// Stand-in for the host platform: a select item of the in-memory DataSet, a column or a constant.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.List;

final class Val {

    private final int col;
    private final Object constant;
    final DataType type;

    /** expr is a column name, 'text', "text", null or a number. */
    Val(String expr, RowMeta meta) {
        String s = expr.trim();
        char q = s.isEmpty() ? ' ' : s.charAt(0);
        col = meta.index(s, false);
        if (col >= 0) {
            constant = null;
            type = meta.type(col);
        } else if ((q == '\'' || q == '"') && s.length() > 1 && s.charAt(s.length() - 1) == q) {
            constant = s.substring(1, s.length() - 1).replace("" + q + q, "" + q);
            type = DataType.StringType;
        } else if ("null".equalsIgnoreCase(s)) {
            constant = null;
            type = DataType.StringType;
        } else {
            try {
                constant = new BigDecimal(s);
            } catch (NumberFormatException e) {
                meta.index(s, true);
                throw e;
            }
            type = DataType.BigDecimalType;
        }
    }

    Object eval(Object[] row) {
        return col < 0 ? constant : row == null ? null : row[col];
    }

    /** Parses items "expr" or "expr as alias", adding each output name and type to names and types. */
    static Val[] parse(String[] items, RowMeta meta, List<String> names, List<DataType> types) {
        Val[] vals = new Val[items.length];
        for (int i = 0; i < items.length; i++) {
            String[] p = items[i].trim().split("(?i)\\s+as\\s+");
            vals[i] = new Val(p[0], meta);
            names.add(p[p.length - 1].trim());
            types.add(vals[i].type);
        }
        return vals;
    }
}
