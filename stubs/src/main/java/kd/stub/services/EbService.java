// Replaces the budget product's services ("epm"/"eb": DataSetService, DimensionService, MemberService, ShrekService, RptSectionService).
package kd.stub.services;

import static kd.stub.services.ServiceData.eq;
import static kd.stub.services.ServiceData.one;
import static kd.stub.services.ServiceData.split;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.stub.services.ServiceData.Tree;

/**
 * Reads models (epm_model, found by shownumber or number), datasets (eb_dataset with entryentity.datasetdim),
 * dimensions (epm_dimension) and member trees (the dimension's membermodel). Facts: eb_stub_fact (model = epm_model
 * number, dataset = eb_dataset number, one field per dimension number holding a member number, FMONEY the value).
 * Report sections: eb_rptsection (template.dataset, paramdims, rowdim, rowmembers, coldim, colmembers; lists with ',').
 */
public final class EbService {
    private static final String FACT = "eb_stub_fact";

    private static DynamicObject model(Object number) {
        QFilter f = new QFilter("shownumber", "=", number);
        f.or(new QFilter("number", "=", number));
        DynamicObject m = QueryServiceHelper.queryOne("epm_model", "id,number", new QFilter[]{f});
        if (m == null) {
            throw new KDBizException("Budget model " + number + " not found");
        }
        return m;
    }

    /** The dataset's dimensions, or the model's when the dataset lists none. */
    private static List<DynamicObject> dims(long modelId, Object dataset) {
        String select = Arrays.stream("id,number,name,shortnumber,membermodel".split(","))
                .map(f -> "entryentity.datasetdim." + f + " as " + f).collect(Collectors.joining(","));
        List<DynamicObject> dims = QueryServiceHelper.query("eb_dataset", select, eq("model", modelId, "number", dataset), "entryentity.datasetdim.dseq");
        dims.removeIf(d -> d.getLong("id") == 0);
        return dims.isEmpty() ? QueryServiceHelper.query("epm_dimension", "id,number,name,shortnumber,membermodel", eq("model", modelId), "dseq") : dims;
    }

    /** The dimension with this number or short number. */
    private static DynamicObject dim(List<DynamicObject> dims, Object key) {
        for (DynamicObject d : dims) {
            if (key.equals(d.getString("number")) || key.equals(d.getString("shortnumber"))) {
                return d;
            }
        }
        throw new KDBizException("Dimension " + key + " not found");
    }

    private static Tree tree(long modelId, DynamicObject dim) {
        return new Tree(dim.getString("membermodel"), modelId, dim.getLong("id"));
    }

    private static Map<String, Object> member(Object dimNumber, DynamicObject m) {
        Map<String, Object> r = new HashMap<>(4);
        r.put("dimNumber", dimNumber);
        r.put("number", m.getString("number"));
        r.put("name", m.getString("name"));
        return r;
    }

    /** The members of `range` (a RangeEnum value; none: the member itself) around member `number`; none when unknown. */
    private static List<Map<String, Object>> members(Tree t, Object dimNumber, Object number, Object range) {
        DynamicObject m = t.byNumber.get(String.valueOf(number));
        return m == null ? Collections.emptyList() : t.range(m, range == null ? 10 : Integer.parseInt(range.toString()))
                .stream().map(x -> member(dimNumber, x)).collect(Collectors.toList());
    }

    /** DataSetService.query {modelNumber}: [{id, number, name}]. */
    public static List<Map<String, Object>> datasets(Map<String, Object> p) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject d : QueryServiceHelper.query("eb_dataset", "id,number,name", eq("model", model(p.get("modelNumber")).getLong("id")))) {
            Map<String, Object> r = new HashMap<>(4);
            r.put("id", d.getLong("id"));
            r.put("number", d.getString("number"));
            r.put("name", d.getString("name"));
            out.add(r);
        }
        return out;
    }

    /** DimensionService.query {modelNumber, datasetNumber}: [{id, number, name, shortNumber, memberModel}]. */
    public static List<Map<String, Object>> dimensions(Map<String, Object> p) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject d : dims(model(p.get("modelNumber")).getLong("id"), p.get("datasetNumber"))) {
            Map<String, Object> r = new HashMap<>(8);
            r.put("id", d.getLong("id"));
            r.put("number", d.getString("number"));
            r.put("name", d.getString("name"));
            r.put("shortNumber", d.getString("shortnumber"));
            r.put("memberModel", d.getString("membermodel"));
            out.add(r);
        }
        return out;
    }

    /** MemberService.queryByDataset {modelNumber, datasetNumber, dimNumber, memberNumber (none: all), range}: [{dimNumber, number, name}]. */
    public static List<Map<String, Object>> members(Map<String, Object> p) {
        long model = model(p.get("modelNumber")).getLong("id");
        Object dn = p.get("dimNumber");
        Tree t = tree(model, dim(dims(model, p.get("datasetNumber")), dn));
        if (p.get("memberNumber") == null) {
            return t.byId.values().stream().map(x -> member(dn, x)).collect(Collectors.toList());
        }
        return members(t, dn, p.get("memberNumber"), p.get("range"));
    }

    /** MemberService.batchQueryByDataset {modelNumber, datasetNumber, members [{dimNumber, memberNumber, range}]}: {message, result}. */
    public static Map<String, Object> batchMembers(Map<String, Object> p) {
        long model = model(p.get("modelNumber")).getLong("id");
        List<DynamicObject> dims = dims(model, p.get("datasetNumber"));
        List<List<Map<String, Object>>> result = new ArrayList<>();
        Map<String, Object> out = new HashMap<>(2);
        for (Map<String, String> m : (List<Map<String, String>>) p.get("members")) {
            List<Map<String, Object>> list = members(tree(model, dim(dims, m.get("dimNumber"))), m.get("dimNumber"), m.get("memberNumber"), m.get("range"));
            if (list.isEmpty()) {
                out.put("message", "Member " + m.get("memberNumber") + " not found");
            }
            result.add(list);
        }
        out.put("result", result);
        return out;
    }

    /** ShrekService.queryData {modelNumber, datasetNumber, data {dimension number: members}}: [field names, then per cell {sum, members...}]. */
    public static LinkedList<Object> queryData(Map<String, Object> p) {
        Map<String, Collection<String>> data = (Map<String, Collection<String>>) p.get("data");
        List<String> fields = new ArrayList<>(data.keySet());
        LinkedList<Object> out = new LinkedList<>();
        out.add(fields.toArray(new String[0]));
        ServiceData.sum(FACT, Arrays.asList(eq("model", model(p.get("modelNumber")).getString("number"), "dataset", p.get("datasetNumber"))),
                data, fields, ServiceData.FMONEY).forEach((k, v) -> {
                    List<Object> row = new ArrayList<>(k);
                    row.add(0, v);
                    out.add(row.toArray());
                });
        return out;
    }

    /** RptSectionService.getRefDimParams: JSON {section id: {paramDimNums}}. */
    public static String refDimParams(List<?> ids) {
        JSONObject out = new JSONObject();
        for (Object id : ids) {
            DynamicObject s = one("eb_rptsection", "paramdims", "id", id);
            if (s != null) {
                out.put(id.toString(), Collections.singletonMap("paramDimNums", split(s.getString("paramdims"))));
            }
        }
        return out.toJSONString();
    }

    /** RptSectionService.execRptSection (JSON of EbRptSectionExecParam): JSON {tablesUrl} of the section's grid in the temp file cache, or {globalError}. */
    public static String execRptSection(String json) {
        JSONObject p = JSON.parseObject(json);
        JSONObject out = new JSONObject();
        DynamicObject s = one("eb_rptsection", "template.dataset.number,rowdim,rowmembers,coldim,colmembers", "id", p.getLong("rptSectionId"));
        if (s == null) {
            out.put("globalError", "Report section " + p.getLong("rptSectionId") + " not found");
            return out.toJSONString();
        }
        long model = p.getLongValue("modelId");
        Map<String, List<String>> page = new LinkedHashMap<>();
        JSONObject dims = p.getJSONObject("dimParamsVal");
        if (dims != null) {
            dims.forEach((k, v) -> {
                String n = ((JSONObject) v).getString("memberNumber");
                if (n != null) {
                    page.put(k, Collections.singletonList(n));
                }
            });
        }
        page.remove(s.getString("rowdim"));
        page.remove(s.getString("coldim"));
        byte[] x = ServiceData.report(s, FACT, Arrays.asList(eq("model", one("epm_model", "number", "id", model).getString("number"),
                "dataset", s.getString("template.dataset.number"))), page, "epm_dimension", model, 0, -1, true);
        out.put("tablesUrl", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("rptsection.xlsx", new ByteArrayInputStream(x), 3600));
        return out.toJSONString();
    }
}
