/*
 * Reads voucher pool fields and rows through EPMServiceHelper for a data model whose number, VP1,
 * selects the epdm_stub_field and epdm_stub_data rows. Field labels and types come back per field.
 * Rows come back in full or filtered by property filters. An unknown data model id raises a
 * KDBizException.
 */
package kd.epm.far.business.epm;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.common.dataset.dto.DatasetFilterVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.epm.dto.EPMVoucherFieldVo;

public class EPMServiceHelperTest extends FarTestCase {

    /**
     * A property may carry no filters, which leaves that column unfiltered.
     */
    private static DatasetPropertyVo prop(String number, DatasetFilterVo... filters) {
        DatasetPropertyVo p = new DatasetPropertyVo();
        p.setNumber(number);
        p.setFilters(Arrays.asList(filters));
        return p;
    }

    @Test
    public void readsVoucherPoolFieldsAndAllPagesOfRows() {
        long type = save("epdm_dmtype", "number", "GL").getLong("id");
        long dm = save("epdm_dm", "number", "VP1", "type", type).getLong("id");
        save("epdm_stub_field", "model", "VP1", "field", "org", "label", "Org", "datatype", "varchar");
        save("epdm_stub_field", "model", "VP1", "field", "amount", "label", "Amount", "datatype", "decimal");
        List<DynamicObject> rows = new ArrayList<>();
        // 1203 rows, so a full read must return rows beyond the first 1200; the last three get
        // their own orgs, O1200 to O1202.
        for (int i = 0; i < 1203; i++) {
            DynamicObject r = BusinessDataServiceHelper.newDynamicObject("epdm_stub_data");
            r.set("model", "VP1");
            r.set("org", i < 1200 ? "O1" : "O" + i);
            r.set("amount", new BigDecimal(i));
            rows.add(r);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));

        List<EPMVoucherFieldVo> fields = EPMServiceHelper.getField(dm);
        // Checks the first field's number, then the second field's label and its type.
        assertEquals(Arrays.asList("org:Amount", "amount:decimal"), Arrays.asList(fields.get(0).getNumber() + ":" + fields.get(1).getName(),
                fields.get(1).getNumber() + ":" + fields.get(1).getType()));

        List<Map<String, Object>> all = EPMServiceHelper.queryResult("VP1", Arrays.asList(prop("org"), prop("amount")));
        assertEquals(1203, all.size());
        // An "=" filter and an "in" filter, whose values are split on ";", sit on the same
        // property, and rows matching either are returned.
        List<Map<String, Object>> some = EPMServiceHelper.queryResult("VP1", Arrays.asList(
                prop("org", new DatasetFilterVo("=", "O1200"), new DatasetFilterVo("in", "O1201;O1202")), prop("amount")));
        assertEquals(Arrays.asList("O1200", "O1201", "O1202"), some.stream().map(r -> r.get("org")).collect(Collectors.toList()));
        // A filter that matches nothing gives an empty list, not an error.
        assertEquals(Collections.emptyList(), EPMServiceHelper.queryResult("VP1", Collections.singletonList(prop("org", new DatasetFilterVo("=", "none")))));
        try {
            EPMServiceHelper.getField(dm + 1);
            throw new AssertionError("unknown data model accepted");
        } catch (KDBizException e) {
            // The message names the query with the unknown id appended.
            assertEquals("“query_epdm_dm" + (dm + 1) + "”接口,未获取到结果。", e.getMessage());
        }
    }
}
