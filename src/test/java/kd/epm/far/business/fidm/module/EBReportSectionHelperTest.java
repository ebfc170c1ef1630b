/*
 * Tests that EBReportSectionHelper.sync copies the budget report sections of a seeded budget model
 * into modules of its disclosure model in fidm_modulerepository. Each test starts from a fresh
 * ModuleSeed.eb(). The first test runs a full sync, edits a module, deletes one section, adds
 * another and syncs again. The second drives sync with explicit section ids, an "update" or
 * "delete" action and a per-section parameter JSON. Both tests also check the rows written to
 * bos_operationlog.
 */
package kd.epm.far.business.fidm.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.FarTestCase;

public class EBReportSectionHelperTest extends FarTestCase {
    private ModuleSeed seed;

    @Before
    public void seed() {
        seed = ModuleSeed.eb();
    }

    /**
     * Only the number and the comma-separated parameter dimensions vary; every section uses the
     * same grid of Account rows A1,A2 and Entity columns E1,E2. Returns the id of the new
     * eb_rptsection row.
     */
    private long section(String number, String paramDims) {
        return seed.section(number, paramDims, "Account", "A1,A2", "Entity", "E1,E2");
    }

    /**
     * The filter is null, so every module in the repository is read, not only this model's.
     * Ordering by number makes list positions predictable, e.g. RS1 before RS2.
     */
    private static List<DynamicObject> modules() {
        return QueryServiceHelper.query("fidm_modulerepository", "id,model,number,type,copyfrom,catalog.number,catalog.catalogtype,properties",
                null, "number");
    }

    /**
     * The properties field holds JSON text, so it is parsed before its reportSection object is
     * taken.
     */
    private static JSONObject reportSection(DynamicObject module) {
        return JSON.parseObject(module.getString("properties")).getJSONObject("reportSection");
    }

    @Test
    public void syncMirrorsTheBudgetSectionsInTheGallery() {
        long s1 = section("RS1", "Entity,BudgetPeriod");
        long s2 = section("RS2", "Account");
        EBReportSectionHelper.sync(seed.dmModelId);

        List<DynamicObject> modules = modules();
        assertEquals("[RS1, RS2]", modules.stream().map(m -> m.getString("number")).collect(Collectors.toList()).toString());
        DynamicObject m1 = modules.get(0);
        assertEquals(seed.dmModelId, m1.getLong("model"));
        // The test expects module type "16", copyfrom set to the source section's id and the
        // module filed under the root catalog.
        assertEquals("16", m1.getString("type"));
        assertEquals(s1, m1.getLong("copyfrom"));
        assertEquals("root", m1.getString("catalog.number"));
        JSONObject rs = reportSection(m1);
        // "Tpl RS1" is the template name ModuleSeed.section gives RS1, and DS1 is that template's
        // dataset. The report dimensions follow the paramdims order "Entity,BudgetPeriod".
        assertEquals("Tpl RS1", rs.getJSONObject("report").getString("name"));
        assertEquals("DS1", rs.getString("defaultDataSet"));
        assertEquals("[Entity, BudgetPeriod]", rs.getJSONArray("reportDims").stream()
                .map(d -> ((JSONObject) d).getString("dim_number")).collect(Collectors.toList()).toString());

        // the member chosen on the module survives a resync; a removed section loses its module, a new one gains one
        JSONObject props = JSON.parseObject(m1.getString("properties"));
        // Index 0 is Entity because the report dimensions keep the paramdims order.
        JSONObject entity = props.getJSONObject("reportSection").getJSONArray("reportDims").getJSONObject(0);
        entity.put("member_id", "7");
        entity.put("member_number", "E1");
        // The module is reloaded as a full entity so that saving it writes the edited properties
        // back.
        DynamicObject stored = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(m1.getLong("id"), "fidm_modulerepository");
        stored.set("properties", props.toJSONString());
        SaveServiceHelper.save(new DynamicObject[]{stored});
        // Removing the source section directly means the next sync must drop RS2's module on its
        // own.
        DeleteServiceHelper.delete("eb_rptsection", new QFilter[]{new QFilter("id", "=", s2)});
        section("RS3", "Entity");
        EBReportSectionHelper.sync(seed.dmModelId);

        modules = modules();
        assertEquals("[RS1, RS3]", modules.stream().map(m -> m.getString("number")).collect(Collectors.toList()).toString());
        // The same id shows the resync updates the RS1 module in place, which is why the chosen
        // member E1 is still there.
        assertEquals(m1.getLong("id"), modules.get(0).getLong("id"));
        assertEquals("E1", reportSection(modules.get(0)).getJSONArray("reportDims").getJSONObject(0).getString("member_number"));
        // The first sync adds two modules and the second removes one and adds one, so at least
        // four log rows are expected.
        assertTrue(QueryServiceHelper.query("bos_operationlog", "opresult", null).size() >= 4);
    }

    @Test
    public void eventSyncAddsVariablesAndDeletesOrLogsMissingData() {
        long s1 = section("RS1", "Entity");
        // The parameters are keyed by the section id as a string. paramDimNums names Entity and
        // "Nope", a dimension the model lacks; dimVars gives Account the variables v1 and v2.
        JSONObject params = JSON.parseObject("{\"" + s1 + "\":{\"paramDimNums\":[\"Entity\",\"Nope\"],\"dimVars\":{\"Account\":[\"v1\",\"v2\"]}}}");
        EBReportSectionHelper.sync(seed.dmModelId, Collections.singletonList(s1), "update", params);
        JSONObject rs = reportSection(modules().get(0));
        // Only Entity is kept, so the unknown "Nope" is dropped. The Account variables become
        // reportVars in the given order.
        assertEquals(1, rs.getJSONArray("reportDims").size());
        assertEquals("[v1, v2]", rs.getJSONArray("reportVars").stream()
                .map(v -> ((JSONObject) v).getString("number")).collect(Collectors.toList()).toString());

        long s2 = section("RS2", "Entity");
        // RS2 gets an empty parameter object, with no entry for its id.
        EBReportSectionHelper.sync(seed.dmModelId, Collections.singletonList(s2), "update", new JSONObject());
        EBReportSectionHelper.sync(seed.dmModelId, Collections.singletonList(s1), "delete", params);
        assertTrue(modules().isEmpty());
        List<String> results = QueryServiceHelper.query("bos_operationlog", "opresult", null).stream()
                .map(d -> d.getString("opresult")).collect(Collectors.toList());
        // The log is expected to read success for the RS1 update, failure for the RS2 update
        // without parameters, and success for the RS1 delete, in that order.
        assertEquals("[SUCCESS, FAILURE, SUCCESS]", results.toString());
        // The failed update left no module pointing at RS2.
        assertNull(QueryServiceHelper.queryOne("fidm_modulerepository", "id", new QFilter[]{new QFilter("copyfrom", "=", s2)}));
    }
}
