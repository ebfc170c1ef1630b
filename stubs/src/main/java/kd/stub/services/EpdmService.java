// Replaces the voucher-pool product's DataModelService ("epm"/"epdm": getQueryId, queryData, query).
package kd.stub.services;

import static kd.stub.services.ServiceData.eq;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;

/**
 * Rows: entity epdm_stub_data (model = epdm_dm number, other fields free, named as the data model's fields).
 * Fields: entity epdm_stub_field (model = epdm_dm number, field, label, datatype).
 */
public final class EpdmService {
    /** Registered queries: rows, page size, next page. */
    private static final Map<Long, Object[]> QUERIES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();

    private static <T> EPDMDataResponse<T> reply(int code, String message, T data) {
        EPDMDataResponse<T> r = new EPDMDataResponse<>();
        r.setCode(code);
        r.setMessage(message);
        r.setData(data);
        return r;
    }

    /** Runs the request and keeps its rows; data {qid}. */
    public static EPDMDataResponse<Map<String, Object>> getQueryId(EPDMDataRequest req) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query("epdm_stub_data", String.join(",", req.getSelectFields()), eq("model", req.getModel()))) {
            if (req.getFilters() == null || req.getFilters().stream().allMatch(f -> match(f, r))) {
                Map<String, Object> row = new LinkedHashMap<>();
                req.getSelectFields().forEach(s -> row.put(s, r.get(s)));
                rows.add(row);
            }
        }
        long qid = IDS.incrementAndGet();
        QUERIES.put(qid, new Object[]{rows, req.getSize() > 0 ? req.getSize() : 1000, 1});
        return reply(200, null, Collections.singletonMap("qid", qid));
    }

    /** The next page of a registered query; the query is dropped after its last page. */
    public static EPDMDataResponse<List<Map<String, Object>>> queryData(Long qid) {
        Object[] q = QUERIES.get(qid);
        if (q == null) {
            return reply(404, "Query " + qid + " not found", null);
        }
        List<Map<String, Object>> rows = (List<Map<String, Object>>) q[0];
        int size = (Integer) q[1];
        int page = (Integer) q[2];
        int last = Math.max(1, (rows.size() + size - 1) / size);
        q[2] = page + 1;
        if (page >= last) {
            QUERIES.remove(qid);
        }
        EPDMDataResponse<List<Map<String, Object>>> r = reply(200, null,
                new ArrayList<>(rows.subList(Math.min((page - 1) * size, rows.size()), Math.min(page * size, rows.size()))));
        EPDMDataResponse.Pager pager = new EPDMDataResponse.Pager();
        pager.setPage(page);
        pager.setLast(last);
        pager.setTotal(rows.size());
        r.setPager(pager);
        return r;
    }

    /** The fields of data model {number}: {details [{field, label, data_type}]}. */
    public static Map<String, Object> query(Map<String, Object> params) {
        List<Map<String, Object>> details = new ArrayList<>();
        for (DynamicObject f : QueryServiceHelper.query("epdm_stub_field", "field,label,datatype", eq("model", params.get("number")))) {
            Map<String, Object> d = new HashMap<>(4);
            d.put("field", f.getString("field"));
            d.put("label", f.getString("label"));
            d.put("data_type", f.getString("datatype"));
            details.add(d);
        }
        return Collections.singletonMap("details", details);
    }

    private static boolean match(EPDMFilter f, DynamicObject r) {
        return test(r.get(f.getField()), f.getQcp(), f.getValue())
                || f.getOr() != null && f.getOr().stream().anyMatch(o -> test(r.get(o.getField()), o.getQcp(), o.getValue()));
    }

    /** A QCP condition (=, !=, <>, >, >=, <, <=, in, not in, like, is null, is not null); numbers compare as numbers. */
    private static boolean test(Object v, String qcp, String value) {
        String op = qcp.trim().toLowerCase();
        boolean empty = v == null || v.toString().isEmpty();
        switch (op) {
            case "is null":
                return empty;
            case "is not null":
                return !empty;
            case "in":
            case "not in":
                return !empty && Arrays.asList(value.split(",")).contains(v.toString()) == "in".equals(op);
            case "like":
                return !empty && Pattern.matches(("\\Q" + value + "\\E").replace("%", "\\E.*\\Q"), v.toString());
            default:
        }
        if (empty) {
            return false;
        }
        int c;
        try {
            c = new BigDecimal(v.toString()).compareTo(new BigDecimal(value));
        } catch (NumberFormatException e) {
            c = v.toString().compareTo(value);
        }
        switch (op) {
            case "=": return c == 0;
            case "!=": case "<>": return c != 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            default: throw new IllegalArgumentException("Condition " + qcp);
        }
    }
}
