/*
 * Runs formula strings through FormulaStrategy, which picks a strategy from the first quoted
 * argument and returns its result from getRes or getObject. The consolidation cases rely on the
 * DatasetJobSeed cube (model CM01). The budget, integration and voucher-pool cases save their own
 * model, entity or pool inline first. Invalid formulas are expected to raise
 * InvalidFormulaException carrying a numeric code.
 */
package kd.epm.far.business.common.dataset.formulaengine;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.common.dataset.formulaengine.exception.InvalidFormulaException;
import kd.epm.far.business.common.dataset.util.DatasetJobSeed;

public class FormulaStrategyJobTest extends FarTestCase {

    @Test
    public void evaluatesConsolidationFormulaToFactValue() throws Exception {
        DatasetJobSeed seed = new DatasetJobSeed();
        seed.fact("E1", "A1", 120);
        seed.fact("E1", "A2", 7);
        seed.fact("E2", "A1", 30);
        // Arguments: type, model, a "NONE" slot, the member list with [short] prefixes, and the
        // measure. E1/A1/IRpt holds 120.
        Object res = new FormulaStrategy().getStrategy("\"CM\",\"CM01\",\"NONE\",\"[E].E1,[A].A1,[BP].IRpt\",\"FMONEY\"").getRes();
        assertEquals(0, new BigDecimal(120).compareTo((BigDecimal) res));
    }

    @Test
    public void multiRowFormulaFiltersByPropertyGroupsSortsAndCuts() throws Exception {
        DatasetJobSeed seed = new DatasetJobSeed();
        seed.fact("E0", "A1", 1);
        seed.fact("E1", "A1", 120);
        seed.fact("E2", "A1", 30);
        seed.fact("E2", "A2", 5);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) new FormulaStrategy()
                .getStrategy("\"CM_MUTI\",\"CM01\",\"[E].*,[E.number].{=E1,=E2},[A].A1,[BP].IRpt\",\"FMONEY\",\"E\",\"FMONEY\",\"asc\",\"1\"").getRes();
        assertEquals(1, rows.size());
        assertEquals("E2", rows.get(0).get("Entity"));
        assertEquals(0, new BigDecimal(30).compareTo(new BigDecimal(rows.get(0).get("FMONEY").toString())));
    }

    @Test
    public void evaluatesBudgetIntegrationAndVoucherPoolFormulas() throws Exception {
        long m = save("epm_model", "number", "EB01", "shownumber", "EB01", "name", "Budget").getLong("id");
        long e = save("epm_dimension", "model", m, "number", "Entity", "name", "Entity", "shortnumber", "E", "membermodel", "epm_entitymembertree", "dseq", 1).getLong("id");
        long a = save("epm_dimension", "model", m, "number", "Account", "name", "Account", "shortnumber", "A", "membermodel", "epm_accountmembertree", "dseq", 2).getLong("id");
        save("epm_entitymembertree", "model", m, "dimension", e, "number", "E1", "name", "E1", "dseq", 1);
        save("epm_accountmembertree", "model", m, "dimension", a, "number", "A1", "name", "A1", "dseq", 1);
        save("eb_dataset", "model", m, "number", "DS1", "name", "DS1");
        save("eb_stub_fact", "model", "EB01", "dataset", "DS1", "Entity", "E1", "Account", "A1", "FMONEY", new BigDecimal(42));
        // Arguments: EB, budget model, budget dataset, a "NONE" slot, members and measure. Only
        // one fact matches: 42.
        Object budget = new FormulaStrategy().getStrategy("\"EB\",\"EB01\",\"DS1\",\"NONE\",\"[E].E1,[A].A1\",\"FMONEY\"").getRes();
        assertEquals(0, new BigDecimal(42).compareTo(new BigDecimal(budget.toString())));

        DynamicObject schema = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
        schema.set("number", "T1");
        schema.set("type", "ENTITY");
        schema.set("full_name", "xx_sales");
        for (String[] prop : new String[][]{{"org", "STRING"}, {"amount", "DECIMAL"}}) {
            DynamicObject entry = schema.getDynamicObjectCollection("prop_entryentity").addNew();
            entry.set("prop_name", prop[0]);
            entry.set("data_type", prop[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{schema});
        save("xx_sales", "org", "O1", "amount", new BigDecimal(150));
        save("xx_sales", "org", "O2", "amount", new BigDecimal(50));
        save("xx_sales", "org", "O1", "amount", new BigDecimal(300));
        // Arguments: ISC, schema type, schema number, a filter on org and the summed field: O1
        // rows 150 + 300 = 450.
        Object integration = new FormulaStrategy().getStrategy("\"ISC\",\"ENTITY\",\"T1\",\"[org].{=O1}\",\"amount\"").getRes();
        assertEquals(0, new BigDecimal(450).compareTo(new BigDecimal(integration.toString())));

        long dm = save("epdm_dm", "number", "VP1", "name", "Vouchers", "type", save("epdm_dmtype", "number", "DataModel.Table").getLong("id")).getLong("id");
        save("epdm_stub_field", "model", "VP1", "field", "org", "label", "Org", "datatype", "string");
        save("epdm_stub_field", "model", "VP1", "field", "amount", "label", "Amount", "datatype", "decimal");
        save("epdm_stub_data", "model", "VP1", "org", "O1", "amount", new BigDecimal(150));
        save("epdm_stub_data", "model", "VP1", "org", "O2", "amount", new BigDecimal(50));
        save("epdm_stub_data", "model", "VP1", "org", "O1", "amount", new BigDecimal(300));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) new FormulaStrategy()
                .getStrategy("\"EPDM_MUTI\",\"" + dm + "\",\"[amount].{>100},[org].*\",\"amount\",\"org\",\"amount\",\"desc\",\"\"").getRes();
        assertEquals(1, rows.size());
        assertEquals("O1", rows.get(0).get("org"));
        assertEquals(0, new BigDecimal(450).compareTo(new BigDecimal(rows.get(0).get("amount").toString())));
    }

    @Test
    public void filtersByDecimalValueWithoutBraces() throws Exception {
        long dm = save("epdm_dm", "number", "VP1", "name", "Vouchers", "type", save("epdm_dmtype", "number", "DataModel.Table").getLong("id")).getLong("id");
        save("epdm_stub_field", "model", "VP1", "field", "org", "label", "Org", "datatype", "string");
        save("epdm_stub_field", "model", "VP1", "field", "amount", "label", "Amount", "datatype", "decimal");
        save("epdm_stub_data", "model", "VP1", "org", "O1", "amount", new BigDecimal(2000));
        save("epdm_stub_data", "model", "VP1", "org", "O2", "amount", new BigDecimal(50));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) new FormulaStrategy()
                .getStrategy("\"EPDM_MUTI\",\"" + dm + "\",\"[amount].>100.5,[org].*\",\"amount\",\"org\"").getRes();
        assertEquals("[{org=O1, amount=2000}]", rows.toString());
    }

    @Test
    public void rejectsBadFormulasWithTheirCodes() {
        // Created only for its side effect of seeding model CM01, which the CM cases below refer
        // to.
        new DatasetJobSeed();
        save("epm_model", "number", "EB01", "shownumber", "EB01", "name", "Budget");
        assertEquals(201, code("\"XX\",\"CM01\""));
        // The second argument is missing its opening quote.
        assertEquals(203, code("\"CM\",CM01\""));
        assertEquals(202, code(""));
        assertEquals(206, code("\"CM\",\"NOPE\",\"NONE\",\"[E].E1\""));
        assertEquals(209, code("\"CM\",\"CM01\",\"NONE\",\"[X].E1\""));
        assertEquals(210, code("\"CM\",\"CM01\",\"NONE\",\"[E.number].{==E1}\""));
        // The ninth argument, the row count, is not a number.
        assertEquals(214, code("\"CM\",\"CM01\",\"NONE\",\"[E].E1\",\"FMONEY\",\"\",\"\",\"\",\"ten\""));
        assertEquals(207, code("\"ISC\",\"NOTYPE\""));
        assertEquals(220, code("\"EPDM\",\"12\""));
        assertEquals(215, code("\"EB\",\"EB01\",\"DS1\""));
    }

    private static int code(String formula) {
        // Returns the error code of an InvalidFormulaException, and 0 when the formula evaluates
        // without one. Any other exception fails the test.
        try {
            new FormulaStrategy().getStrategy(formula).getObject();
        } catch (InvalidFormulaException e) {
            return e.getErrorCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return 0;
    }
}
