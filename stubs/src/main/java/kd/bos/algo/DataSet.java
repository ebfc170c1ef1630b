// Stand-in for the host platform: an in-memory DataSet over materialised rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Read once, like a stream: iterating it, or any operation but copy(), getRowMeta() and hasNext(), uses up its rows. */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** The unread rows; this DataSet is used up afterwards. */
    List<Object[]> take() {
        List<Object[]> rest = rows.subList(pos, rows.size());
        pos = rows.size();
        return rest;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(pos++));
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    /** An independent DataSet over the unread rows; this one stays unread. */
    public DataSet copy() {
        return new DataSet(meta, rows.subList(pos, rows.size()));
    }

    /** Items are column names, constants, or either followed by "as alias". */
    public DataSet select(String... items) {
        List<String> names = new ArrayList<>();
        List<DataType> types = new ArrayList<>();
        Val[] vals = Val.parse(items, meta, names, types);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : take()) {
            out.add(Arrays.stream(vals).map(v -> v.eval(r)).toArray());
        }
        return new DataSet(meta(names, types), out);
    }

    /** Appends column alias holding expr: a column name, a quoted text or a number. */
    public DataSet addField(String expr, String alias) {
        String[] items = Arrays.copyOf(meta.getFieldNames(), meta.getFieldCount() + 1);
        items[items.length - 1] = expr + " as " + alias;
        return select(items);
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : take()) {
            if (seen.add(Arrays.stream(r).map(Row::key).collect(Collectors.toList()))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet where(String expr) {
        Predicate<Object[]> test = Where.parse(expr, meta);
        return new DataSet(meta, take().stream().filter(test).collect(Collectors.toList()));
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    /** Each item is "field", "field asc" or "field desc"; nulls sort first; the sort is stable. */
    public DataSet orderBy(String[] items) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String item : items) {
            String[] p = item.trim().split("\\s+");
            int i = meta.index(p[0], true);
            Comparator<Object[]> c = Comparator.comparing(r -> r[i], Comparator.nullsFirst(Row::compare));
            order = order.thenComparing(p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? c.reversed() : c);
        }
        List<Object[]> out = new ArrayList<>(take());
        out.sort(order);
        return new DataSet(meta, out);
    }

    public DataSet top(int n) {
        List<Object[]> rest = take();
        return new DataSet(meta, rest.subList(0, Math.max(0, Math.min(n, rest.size()))));
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    static RowMeta meta(List<String> names, List<DataType> types) {
        return new RowMeta(names.toArray(new String[0]), types.toArray(new DataType[0]));
    }
}
