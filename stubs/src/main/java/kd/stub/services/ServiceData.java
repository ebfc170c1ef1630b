// Replaces other products' services (shared part): reads of the stand-in store (member trees, facts) and report grids.
package kd.stub.services;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.bcm.BCMDimensionHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

final class ServiceData {
    static final String FMONEY = "FMONEY";

    /** Equality filters from field/value pairs. */
    static QFilter[] eq(Object... kv) {
        QFilter[] f = new QFilter[kv.length / 2];
        for (int i = 0; i < f.length; i++) {
            f[i] = new QFilter((String) kv[2 * i], "=", kv[2 * i + 1]);
        }
        return f;
    }

    static DynamicObject one(String entity, String select, Object... kv) {
        return QueryServiceHelper.queryOne(entity, select, eq(kv));
    }

    /** Non-empty parts of a list written with ',' or ';'. */
    static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        for (String p : (s == null ? "" : s).split("[,;]")) {
            if (!p.trim().isEmpty()) {
                out.add(p.trim());
            }
        }
        return out;
    }

    static BigDecimal dec(Object v) {
        return v == null || "".equals(v) ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    /** Member entity of a dimension row: its membermodel, else the one its number stands for. */
    static String memberEntity(DynamicObject dim) {
        String e = dim.getString("membermodel");
        return e == null || e.isEmpty() ? BCMDimensionHelper.getDimMembEntityNumByDimNum(dim.getString("number")) : e;
    }

    /** The members of one dimension of a model (dimId 0: all of the entity's members in the model), in dseq order. */
    static final class Tree {
        final Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        final Map<String, DynamicObject> byNumber = new HashMap<>();
        private final Map<Long, List<DynamicObject>> kids = new HashMap<>();

        Tree(String entity, Object modelId, long dimId) {
            QFilter[] f = dimId == 0 ? eq("model", modelId) : eq("model", modelId, "dimension", dimId);
            for (DynamicObject m : QueryServiceHelper.query(entity, "id,number,name,parent,dseq", f, "dseq")) {
                byId.put(m.getLong("id"), m);
                byNumber.put(m.getString("number"), m);
                kids.computeIfAbsent(m.getLong("parent"), k -> new ArrayList<>()).add(m);
            }
        }

        List<DynamicObject> kids(DynamicObject m) {
            return kids.getOrDefault(m.getLong("id"), Collections.emptyList());
        }

        boolean leaf(DynamicObject m) {
            return kids(m).isEmpty();
        }

        /** The members a range code (RangeEnum value) gives around m. */
        List<DynamicObject> range(DynamicObject m, int range) {
            List<DynamicObject> out = new ArrayList<>();
            DynamicObject p = byId.get(m.getLong("parent"));
            switch (range) {
                case 20: case 30:
                    if (range == 30) {
                        out.add(m);
                    }
                    out.addAll(kids(m));
                    break;
                case 40: case 50: case 60:
                    if (range == 50 || range == 60 && leaf(m)) {
                        out.add(m);
                    }
                    below(m, out, range == 60);
                    break;
                case 70:
                    if (p != null) {
                        out.add(p);
                    }
                    break;
                case 90:
                    for (; p != null; p = byId.get(p.getLong("parent"))) {
                        out.add(p);
                    }
                    break;
                case 110:
                    for (DynamicObject s : kids.get(m.getLong("parent"))) {
                        if (s != m) {
                            out.add(s);
                        }
                    }
                    break;
                default:
                    out.add(m);
            }
            return out;
        }

        private void below(DynamicObject m, List<DynamicObject> out, boolean leavesOnly) {
            for (DynamicObject k : kids(m)) {
                if (!leavesOnly || leaf(k)) {
                    out.add(k);
                }
                below(k, out, leavesOnly);
            }
        }
    }

    /**
     * Sums `measure` over the fact rows of `entity` that match `base` and, per field of `in`, one of its values;
     * grouped by the values of `group`, in the order rows come.
     */
    static Map<List<String>, BigDecimal> sum(String entity, List<QFilter> base, Map<String, ? extends Collection<String>> in,
            List<String> group, String measure) {
        Set<String> fields = new LinkedHashSet<>(group);
        fields.add(measure);
        List<QFilter> f = new ArrayList<>(base);
        in.forEach((k, v) -> f.add(new QFilter(k, "in", new ArrayList<>(v))));
        Map<List<String>, BigDecimal> out = new LinkedHashMap<>();
        for (DynamicObject r : QueryServiceHelper.query(entity, String.join(",", fields), f.toArray(new QFilter[0]))) {
            BigDecimal v = dec(r.get(measure));
            if (v != null) {
                out.merge(group.stream().map(r::getString).collect(Collectors.toList()), v, BigDecimal::add);
            }
        }
        return out;
    }

    /**
     * The report grid of a layout row (rowdim, rowmembers, coldim, colmembers) as xlsx: column member names on top,
     * row member names on the left, and with `values` each cell's fact sum under the page members, moved `unit`
     * places left when above 1 and rounded to `scale` places when not negative.
     */
    static byte[] report(DynamicObject lay, String facts, List<QFilter> base, Map<String, List<String>> page,
            String dimEntity, Object modelId, int unit, int scale, boolean values) {
        String rd = lay.getString("rowdim");
        String cd = lay.getString("coldim");
        List<String> rows = split(lay.getString("rowmembers"));
        List<String> cols = split(lay.getString("colmembers"));
        Map<List<String>, BigDecimal> sums = Collections.emptyMap();
        if (values) {
            Map<String, List<String>> f = new HashMap<>(page);
            f.put(rd, rows);
            f.put(cd, cols);
            sums = sum(facts, base, f, Arrays.asList(rd, cd), FMONEY);
        }
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sh = wb.createSheet();
            CellStyle st = wb.createCellStyle();
            if (scale >= 0) {
                st.setDataFormat(wb.createDataFormat().getFormat(scale == 0 ? "0" : "0." + new String(new char[scale]).replace('\0', '0')));
            }
            List<String> colNames = names(dimEntity, modelId, cd, cols);
            Row h = sh.createRow(0);
            for (int j = 0; j < cols.size(); j++) {
                h.createCell(j + 1).setCellValue(colNames.get(j));
            }
            List<String> rowNames = names(dimEntity, modelId, rd, rows);
            for (int i = 0; i < rows.size(); i++) {
                Row r = sh.createRow(i + 1);
                r.createCell(0).setCellValue(rowNames.get(i));
                for (int j = 0; j < cols.size(); j++) {
                    BigDecimal v = sums.get(Arrays.asList(rows.get(i), cols.get(j)));
                    if (v != null) {
                        v = unit > 1 ? v.movePointLeft(unit) : v;
                        Cell c = r.createCell(j + 1);
                        c.setCellValue((scale >= 0 ? v.setScale(scale, RoundingMode.HALF_UP) : v).doubleValue());
                        c.setCellStyle(st);
                    }
                }
            }
            wb.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Names of members of a model's dimension (dimension entity bcm_dimension or epm_dimension); a number stands for an unknown one. */
    private static List<String> names(String dimEntity, Object modelId, String dimNumber, List<String> numbers) {
        DynamicObject d = one(dimEntity, "id,number,membermodel", "model", modelId, "number", dimNumber);
        Map<String, DynamicObject> m = d == null ? Collections.emptyMap() : new Tree(memberEntity(d), modelId, d.getLong("id")).byNumber;
        return numbers.stream().map(n -> m.containsKey(n) ? m.get(n).getString("name") : n).collect(Collectors.toList());
    }
}
