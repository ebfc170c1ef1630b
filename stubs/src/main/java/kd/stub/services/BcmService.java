// Replaces the consolidation product's FIDMMsService ("fi"/"bcm", execute): answers from the stand-in store.
package kd.stub.services;

import static kd.stub.services.ServiceData.dec;
import static kd.stub.services.ServiceData.eq;
import static kd.stub.services.ServiceData.memberEntity;
import static kd.stub.services.ServiceData.one;
import static kd.stub.services.ServiceData.split;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.enums.PermEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.stub.services.ServiceData.Tree;

/**
 * Data it reads besides models (bcm_model), dimensions (bcm_dimension) and member trees (the dimension's membermodel):
 * facts bcm_stub_fact (model = bcm_model number, one field per dimension number holding a member number, FMONEY the
 * value; no roll-up), extension-model rows bcm_stub_extdata (model = bcm_model number, extmodel = extension model
 * number, dimension-number fields, extension values under their bcm_structofextend fieldmapped column), member grants
 * bcm_stub_memberperm (model, dimension, user: 0 for all, member: 0 for the default, perm: a PermEnum value), report
 * layouts bcm_templateentity (model, rowdim, rowmembers, coldim, colmembers; members listed with ',').
 */
public final class BcmService {
    private static final String FACT = "bcm_stub_fact";
    private static final String EXT = "bcm_stub_extdata";
    private static final String PERM = "bcm_stub_memberperm";
    private static final String TEMPLATE = "bcm_templateentity";

    /** The reply to {action, input}: success, message (on a business error) and the action's data map. */
    public static Map<String, Object> execute(Map<String, String> param) {
        Map<String, Object> reply = new HashMap<>(4);
        try {
            reply.put("data", run(param.get("action"), JSON.parseObject(param.get("input"))));
            reply.put("success", true);
        } catch (KDBizException e) {
            reply.put("success", false);
            reply.put("message", e.getMessage());
        }
        return reply;
    }

    private static Map<String, Object> run(String action, JSONObject in) {
        switch (action) {
            case "OLAPQUERYDATA":
                return olap(in);
            case "EXTENDSQUERYDATA":
                return ext(in);
            case "GETTEMPLATEDATA":
                return templateData(in);
            case "reportDimResultQueryData":
                return reportDims(in.getLong("componentId"));
            case "getExcelDataByReportsection":
            case "getTemplateExcelByReportsection":
                return excel(in, action.startsWith("getExcel"));
            case "findMemberByNumber": {
                DynamicObject m = tree(in.getString("modelNum"), in.getString("dimNum")).byNumber.get(in.getString("number"));
                return m == null ? null : member(m);
            }
            case "findMemberById": {
                DynamicObject m = one(in.getString("entityNumber"), "id,number,name", "model", in.getLong("modelId"), "id", in.getLong("memberId"));
                return m == null ? null : member(m);
            }
            case "batchGetMembers": {
                Tree t = tree(in.getString("modelNum"), in.getString("dimNum"));
                DynamicObject m = t.byNumber.get(in.getString("number"));
                RangeEnum r = RangeEnum.getRangeByNumberOrName(in.getString("range"));
                List<String> out = new ArrayList<>();
                if (m != null) {
                    t.range(m, r == null ? 10 : r.getValue()).forEach(x -> out.add(x.getString("number")));
                }
                return result(out);
            }
            case "getMemberPerm":
                return perms(in.getLong("modelId"), in.getLong("dimId"));
            case "filterHasPermMember":
                return filterPerm(in);
            case "batchGetMembersByIds":
                return byIds(in);
            case "MEMBERREADERFINDMEMBERBYNUMBER": {
                Tree t = tree(in.getString("modelNum"), in.getString("dimNum"));
                DynamicObject m = t.byNumber.get(in.getString("number"));
                return m == null ? null : Collections.singletonMap("member", node(t, m, true));
            }
            case "HANDLEECDC":
                return ecdc(in);
            default:
                throw new KDBizException("Unknown action " + action);
        }
    }

    private static long modelId(String number) {
        DynamicObject m = one("bcm_model", "id", "number", number);
        if (m == null) {
            throw new KDBizException("Model " + number + " not found");
        }
        return m.getLong("id");
    }

    private static DynamicObject dim(long modelId, String number) {
        DynamicObject d = one("bcm_dimension", "id,number,membermodel", "model", modelId, "number", number);
        if (d == null) {
            throw new KDBizException("Dimension " + number + " not found");
        }
        return d;
    }

    private static Tree tree(String modelNum, String dimNum) {
        long m = modelId(modelNum);
        DynamicObject d = dim(m, dimNum);
        return new Tree(memberEntity(d), m, d.getLong("id"));
    }

    private static Map<String, Object> result(Object v) {
        return Collections.singletonMap("result", v);
    }

    private static Map<String, Object> member(DynamicObject m) {
        Map<String, Object> r = new HashMap<>(4);
        r.put("memberId", m.getLong("id"));
        r.put("number", m.getString("number"));
        r.put("name", m.getString("name"));
        return r;
    }

    private static JSONObject node(Tree t, DynamicObject m, boolean withChildren) {
        JSONObject n = new JSONObject();
        n.put("id", m.getLong("id"));
        n.put("number", m.getString("number"));
        n.put("name", m.getString("name"));
        n.put("dSeq", m.getInt("dseq"));
        n.put("leaf", t.leaf(m));
        if (withChildren) {
            JSONArray kids = new JSONArray();
            t.kids(m).forEach(k -> kids.add(node(t, k, false)));
            n.put("children", kids);
        }
        return n;
    }

    private static List<String> both(List<String> a, List<String> b) {
        return a.stream().filter(b::contains).collect(Collectors.toList());
    }

    /** rows: {key: the select fields' members joined with '|', measure: the sum}. */
    private static Map<String, Object> olap(JSONObject in) {
        List<String> sel = in.getJSONArray("selectField").toJavaList(String.class);
        Map<String, List<String>> f = new LinkedHashMap<>();
        for (Object o : in.getJSONArray("filters")) {
            JSONObject p = (JSONObject) o;
            f.merge(p.getString("p1"), p.getJSONArray("p2").toJavaList(String.class), BcmService::both);
        }
        String measure = in.getJSONArray("measures").getString(0);
        int top = in.getIntValue("top");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<List<String>, BigDecimal> e : ServiceData.sum(FACT, Arrays.asList(eq("model", in.getString("cubecatalog"))), f, sel, measure).entrySet()) {
            if (top > 0 && rows.size() == top) {
                break;
            }
            if (!in.getBooleanValue("excludeNullData") || e.getValue().signum() != 0) {
                Map<String, Object> row = new HashMap<>(4);
                row.put("key", String.join("|", e.getKey()));
                row.put(measure, e.getValue());
                rows.add(row);
            }
        }
        return Collections.singletonMap("rows", rows);
    }

    /** rows: one map of text values per row (summed over equal non-numeric values when needSum). */
    private static Map<String, Object> ext(JSONObject in) {
        DynamicObject model = one("bcm_model", "id,number", "shownumber", in.getString("showNumber"));
        if (model == null) {
            throw new KDBizException("Model " + in.getString("showNumber") + " not found");
        }
        Map<String, String> col = new HashMap<>();
        DynamicObject group = one("bcm_structofextend", "id", "model", model.getLong("id"), "number", in.getString("extGroup"));
        if (group != null) {
            for (DynamicObject s : QueryServiceHelper.query("bcm_structofextend", "number,fieldmapped", eq("model", model.getLong("id"), "parent", group.getLong("id")))) {
                col.put(s.getString("number"), s.getString("fieldmapped"));
            }
        }
        List<String> dims = in.getJSONArray("dimselects").toJavaList(String.class);
        List<String> exts = in.getJSONArray("extselects").toJavaList(String.class);
        List<QFilter> f = new ArrayList<>(Arrays.asList(eq("model", model.getString("number"), "extmodel", in.getString("datamodel"))));
        JSONObject dimFilter = in.getJSONObject("dimFilter");
        if (dimFilter != null) {
            dimFilter.forEach((k, v) -> f.add(new QFilter(k, "in", ((JSONArray) v).toJavaList(String.class))));
        }
        if (in.getString("customFilter") != null) {
            f.add(QFilter.fromSerializedString(in.getString("customFilter")));
        }
        Set<String> select = new LinkedHashSet<>(dims);
        exts.forEach(e -> select.add(col.getOrDefault(e, e)));
        boolean sum = in.getBooleanValue("needSum");
        Map<List<Object>, Map<String, Object>> rows = new LinkedHashMap<>();
        for (DynamicObject r : QueryServiceHelper.query(EXT, String.join(",", select), f.toArray(new QFilter[0]))) {
            Map<String, Object> row = new LinkedHashMap<>();
            List<Object> key = new ArrayList<>();
            if (!sum) {
                key.add(rows.size());
            }
            for (String d : dims) {
                row.put(d, r.getString(d));
                key.add(row.get(d));
            }
            for (String e : exts) {
                Object v = r.get(col.getOrDefault(e, e));
                row.put(e, v instanceof Number ? dec(v) : v);
                if (!(v instanceof Number)) {
                    key.add(v);
                }
            }
            rows.merge(key, row, (a, b) -> {
                b.forEach((k, v) -> {
                    if (v instanceof BigDecimal && a.get(k) instanceof BigDecimal) {
                        a.put(k, ((BigDecimal) a.get(k)).add((BigDecimal) v));
                    }
                });
                return a;
            });
        }
        List<Map<String, Object>> out = new ArrayList<>(rows.values());
        out.forEach(r -> r.replaceAll((k, v) -> v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v == null ? null : v.toString()));
        return Collections.singletonMap("rows", out);
    }

    private static DynamicObject template(Long id) {
        DynamicObject t = one(TEMPLATE, "model,rowdim,rowmembers,coldim,colmembers", "id", id);
        if (t == null) {
            throw new KDBizException("Report template " + id + " not found");
        }
        return t;
    }

    private static String modelNumber(long id) {
        return one("bcm_model", "number", "id", id).getString("number");
    }

    /** data: rows {Entity, row dimension, column dimension, FMONEY} of the template's cells (within the orgs and page members given). */
    private static Map<String, Object> templateData(JSONObject in) {
        DynamicObject t = template(in.getLong("templateId"));
        String ent = DimTypesEnum.ENTITY.getNumber();
        Map<String, List<String>> f = new LinkedHashMap<>();
        JSONObject dimMap = in.getJSONObject("dimMap");
        if (dimMap != null) {
            dimMap.forEach((k, v) -> f.put(k, Collections.singletonList(String.valueOf(v))));
        }
        List<String> orgs = JSON.parseArray(in.getString(ent), String.class);
        if (orgs != null && !orgs.isEmpty()) {
            f.put(ent, orgs);
        }
        f.merge(t.getString("rowdim"), split(t.getString("rowmembers")), BcmService::both);
        f.merge(t.getString("coldim"), split(t.getString("colmembers")), BcmService::both);
        List<String> group = new ArrayList<>(new LinkedHashSet<>(Arrays.asList(ent, t.getString("rowdim"), t.getString("coldim"))));
        List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
        ServiceData.sum(FACT, Arrays.asList(eq("model", modelNumber(t.getLong("model")))), f, group, ServiceData.FMONEY).forEach((k, v) -> {
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < group.size(); i++) {
                row.put(group.get(i), k.get(i));
            }
            row.put(ServiceData.FMONEY, v);
            rows.add(row);
        });
        return Collections.singletonMap("data", rows);
    }

    /** dimKeys: the component template's row and column dimensions; dimValues: each cell as "row#col#". */
    private static Map<String, Object> reportDims(Long componentId) {
        DynamicObject c = one("bcm_component_info", "template.id", "id", componentId);
        if (c == null) {
            throw new KDBizException("Report component " + componentId + " not found");
        }
        DynamicObject t = template(c.getLong("template.id"));
        LinkedHashSet<String> keys = new LinkedHashSet<>(Arrays.asList(t.getString("rowdim"), t.getString("coldim")));
        List<String> values = new ArrayList<>();
        for (String r : split(t.getString("rowmembers"))) {
            for (String col : split(t.getString("colmembers"))) {
                values.add(r + "#" + col + "#");
            }
        }
        Map<String, Object> out = new HashMap<>(2);
        out.put("dimKeys", keys);
        out.put("dimValues", values);
        return out;
    }

    /** excelData: the template's grid as xlsx, with values under the page members of dimMemberMap ("<dim>Number" keys). */
    private static Map<String, Object> excel(JSONObject in, boolean values) {
        DynamicObject t = template(in.getLong("templateId"));
        Map<String, List<String>> page = new HashMap<>();
        JSONObject dm = in.getJSONObject("dimMemberMap");
        if (dm != null) {
            dm.forEach((k, v) -> {
                if (k.endsWith("Number") && v != null) {
                    page.put(k.substring(0, k.length() - 6), Collections.singletonList(v.toString()));
                }
            });
        }
        page.remove(t.getString("rowdim"));
        page.remove(t.getString("coldim"));
        long model = t.getLong("model");
        return Collections.singletonMap("excelData", ServiceData.report(t, FACT, Arrays.asList(eq("model", modelNumber(model))), page,
                "bcm_dimension", model, in.getIntValue("viewDataUnit"), values ? in.getIntValue("scale") : -1, values));
    }

    /** defaultPerm and, per PermEnum value, the ids of the members granted it, for the current user. */
    private static Map<String, Object> perms(Object modelId, Object dimId) {
        long user = RequestContext.get().getCurrUserId();
        Map<String, Object> out = new HashMap<>(4);
        out.put("defaultPerm", PermEnum.READWRITE.getValue());
        for (DynamicObject p : QueryServiceHelper.query(PERM, "user,member,perm", eq("model", modelId, "dimension", dimId))) {
            if (p.getLong("user") != 0 && p.getLong("user") != user) {
                continue;
            }
            if (p.getLong("member") == 0) {
                out.put("defaultPerm", p.getInt("perm"));
            } else {
                ((List<Long>) out.computeIfAbsent(String.valueOf(p.getInt("perm")), k -> new ArrayList<Long>())).add(p.getLong("member"));
            }
        }
        return out;
    }

    private static Map<String, Object> filterPerm(JSONObject in) {
        long model = modelId(in.getString("modelNum"));
        DynamicObject d = dim(model, in.getString("dimNum"));
        Map<String, Object> perms = perms(model, d.getLong("id"));
        Tree t = new Tree(memberEntity(d), model, d.getLong("id"));
        boolean none = PermEnum.NOPERM.getValue().equals(perms.get("defaultPerm"));
        Set<String> out = new LinkedHashSet<>();
        for (String n : in.getJSONArray("members").toJavaList(String.class)) {
            DynamicObject m = t.byNumber.get(n);
            Long id = m == null ? null : m.getLong("id");
            boolean granted = has(perms, PermEnum.READONLY, id) || has(perms, PermEnum.READWRITE, id);
            if (none ? granted : !has(perms, PermEnum.NOPERM, id)) {
                out.add(n);
            }
        }
        return result(out);
    }

    private static boolean has(Map<String, Object> perms, PermEnum p, Long id) {
        Object ids = perms.get(String.valueOf(p.getValue()));
        return ids != null && ((List<?>) ids).contains(id);
    }

    /** result: {id, inputMemberId, number, name} of every member each input id's range gives. */
    private static Map<String, Object> byIds(JSONObject in) {
        String entity = in.getString("entityName");
        Object model = in.getLong("modelId");
        Map<Long, Tree> trees = new HashMap<>();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : in.getJSONArray("members")) {
            JSONObject r = (JSONObject) o;
            DynamicObject m = one(entity, "id,dimension", "model", model, "id", r.getLong("id"));
            if (m == null) {
                continue;
            }
            Tree t = trees.computeIfAbsent(m.getLong("dimension"), d -> new Tree(entity, model, d));
            for (DynamicObject x : t.range(t.byId.get(m.getLong("id")), r.getIntValue("range"))) {
                Map<String, Object> res = new HashMap<>(4);
                res.put("id", x.getLong("id"));
                res.put("inputMemberId", String.valueOf(m.getLong("id")));
                res.put("number", x.getString("number"));
                res.put("name", x.getString("name"));
                out.add(res);
            }
        }
        return result(out);
    }

    /**
     * result: JSON [{entity, process, currencyList}] per entity and process. EC and DC name the entity's own currency
     * (bcm_entitymembertree.currency), PC its parent's ("P_E" names parent P of E); other codes stand for themselves.
     */
    private static Map<String, Object> ecdc(JSONObject in) {
        long model = modelId(in.getString("cubeNumber"));
        Map<Long, String> numbers = new HashMap<>();
        Map<String, Long> parents = new HashMap<>();
        Map<String, String> currency = new HashMap<>();
        for (DynamicObject e : QueryServiceHelper.query("bcm_entitymembertree", "id,number,parent,currency", eq("model", model))) {
            numbers.put(e.getLong("id"), e.getString("number"));
            parents.put(e.getString("number"), e.getLong("parent"));
            Object c = e.get("currency");
            if (c instanceof Number) {
                c = one("bcm_currencymembertree", "number", "id", c);
            }
            currency.put(e.getString("number"), c instanceof DynamicObject ? ((DynamicObject) c).getString("number") : c == null ? null : c.toString());
        }
        JSONArray out = new JSONArray();
        for (String es : in.getJSONArray("entitys").toJavaList(String.class)) {
            int i = es.indexOf('_');
            String own = es.substring(i + 1);
            String parent = i > 0 ? es.substring(0, i) : numbers.get(parents.get(own));
            Set<String> list = new LinkedHashSet<>();
            for (String c : in.getJSONArray("currencys").toJavaList(String.class)) {
                String v = "EC".equalsIgnoreCase(c) || "DC".equalsIgnoreCase(c) ? currency.get(own) : "PC".equalsIgnoreCase(c) ? currency.get(parent) : c;
                if (v != null) {
                    list.add(v);
                }
            }
            for (String p : in.getJSONArray("processs").toJavaList(String.class)) {
                JSONObject dto = new JSONObject();
                dto.put("entity", es);
                dto.put("process", p);
                dto.put("currencyList", list);
                out.add(dto);
            }
        }
        return result(out);
    }
}
