/*
 * Builds disclosure models over several kinds of data source with the save helpers inherited from
 * DatasetTestBase, then computes datasets against them and compares the results as text or as
 * numbers. Each test seeds its source data first: cube facts, extension-model rows, templates,
 * budget facts, integration entities or voucher-pool rows. It then saves one or more dataset
 * definitions that point at that source and reads them back through calc. The boolean passed to
 * FidmDataSet decides how member columns are shown. With true they hold member numbers only, and
 * with false they hold "number;name", as the paired assertions show. Multi-row checks compare the
 * whole list text, so the expected strings fix both row order and column order.
 */
package kd.epm.far.business.common.dataset.calculate.cal;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.dataset.DatasetTestBase;
import kd.epm.far.business.common.dataset.FidmDataSet;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetUtil;

/** One calculation per data source, through FidmDataSet (saved datasets) or DatasetUtil (unsaved definitions). */
public class DatasetSourceCalculateJobTest extends DatasetTestBase {

    /**
     * Computes a saved dataset at chapter 0 with the numbers-only flag. The object returned is a
     * number for single-value datasets, a list of row maps for multi-row ones and a map for
     * multi-value ones.
     */
    private static Object calc(long ds) {
        return new FidmDataSet(0L, ds, null, null, true).getResult();
    }

    /**
     * Compares with compareTo rather than equals, so 120 and 120.00 count as equal. Going through
     * toString lets any numeric result type be checked.
     */
    private static void assertNumber(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())));
    }

    @Test
    public void groupsAndSortsCubeRows() {
        long dm = cubeWithFacts();
        // Groups by Entity and sorts ascending ("1") by FMONEY, so E2 (20) comes before E1 (100 +
        // 7 = 107).
        long ds = cubeDataset(dm, "DS2", "2", "E.{E1;E2},A.{A1;A2}", "groupby", "E", "orderby", "FMONEY", "asc", "1");
        assertEquals("[{Entity=E2, FMONEY=20}, {Entity=E1, FMONEY=107}]", calc(ds).toString());
        // Same query sorted descending ("0") with the false flag, so E1 comes first and every
        // member shows as "number;name".
        assertEquals("[{Entity=E1;E1 name, FMONEY=107}, {Entity=E2;E2 name, FMONEY=20}]",
                new FidmDataSet(0L, cubeDataset(dm, "DS3", "2", "E.{E1;E2},A.{A1;A2}", "groupby", "E", "orderby", "FMONEY", "asc", "0"),
                        null, null, false).getResult().toString());
        // Adds an Entity member E1A and an Account member numbered "1", with one fact of 9, to
        // check that a member number made only of digits is still matched as a member.
        long m = source(dm);
        member("bcm_entitymembertree", m, memberId("bcm_dimension", "Entity"), "E1A", 0, 4);
        member("bcm_accountmembertree", m, memberId("bcm_dimension", "Account"), "1", 0, 4);
        fact("E1A", "1", "9");
        // Grouped on both dimensions, only combinations that have facts come back: E1A/1 = 9, then
        // E1/A1 = 100. A2 is outside the expression, so its 7 is left out.
        assertEquals("[{Entity=E1A, Account=1, FMONEY=9}, {Entity=E1, Account=A1, FMONEY=100}]", calc(cubeDataset(dm, "DS4", "2",
                "E.{E1;E1A},A.{A1;1}", "groupby", "E,A", "orderby", "FMONEY", "asc", "1")).toString());
    }

    @Test
    public void computesUnsavedDefinitionWithVariables() {
        long dm = cubeWithFacts();
        // The default value "A.A1" replaces the whole $acct$ token, dimension prefix included.
        save("fidm_disc_variable", "model", dm, "number", "acct", "valuetype", "1", "scope", "1", "defaultvalue", "A.A1");
        DatasetDto dto = new DatasetDto();
        dto.setDiscmodelId(dm);
        dto.setChapterId(0L);
        dto.setType("1");
        dto.setDataSrcType("1");
        dto.setDataSrcId(source(dm));
        // After substitution this reads E.{E1;E2},A.A1, which sums E1/A1 100 and E2/A1 20 into the
        // 120 asserted below.
        dto.setExpression("E.{E1;E2},$acct$");
        dto.setDefValue("0");
        assertNumber("120", DatasetUtil.getResult(dto));
        // The same DTO is reused as a multi-row definition grouped by Account and sorted
        // descending. The preview call with false returns names as well as numbers.
        dto.setType("2");
        dto.setExpression("E.E1,A.{A1;A2}");
        dto.setGroupBy("A");
        dto.setOrderBy("FMONEY");
        dto.setAsc("0");
        assertEquals("[{Account=A1;A1 name, FMONEY=100}, {Account=A2;A2 name, FMONEY=7}]", DatasetUtil.getResultByPreview(dto, false).toString());
    }

    /** M1 with Scenario S1, Year FY1, Period P1, the given Currency members, AuditTrial AT1 and extension model EXT1 (field AMT); returns a disclosure model over it. */
    private static long extensionModel(String currencies) {
        long m = bcmModel();
        // Each row holds the dimension number, its short number, its member entity and a
        // comma-separated list of member numbers.
        String[][] dims = {{"Scenario", "S", "bcm_scenemembertree", "S1"}, {"Year", "FY", "bcm_fymembertree", "FY1"},
                {"Period", "P", "bcm_periodmembertree", "P1"}, {"Currency", "C", "bcm_currencymembertree", currencies},
                {"AuditTrial", "AT", "bcm_audittrialmembertree", "AT1"}};
        for (int i = 0; i < dims.length; i++) {
            // Dimension sequence numbers start at 4, so Scenario gets 4 and AuditTrial gets 8.
            long dim = dim(m, dims[i][0], dims[i][1], i + 4, dims[i][2]);
            int seq = 0;
            for (String number : dims[i][3].split(",")) {
                // Each member is saved with parent 0 and a sequence of 1, 2, ... in the order
                // given.
                member(dims[i][2], m, dim, number, 0, ++seq);
            }
        }
        long group = save("bcm_structofextend", "model", m, "number", "G1").getLong("id");
        // The extension field AMT is stored in column FAMT. extRow writes into that same column.
        save("bcm_structofextend", "model", m, "parent", group, "number", "AMT", "fieldmapped", "FAMT", "datatype", "1");
        // The extension model EXT1 points at a separate bcm_extendsgroup record numbered G1, not
        // at the structure node saved above.
        long ext = save("bcm_extendsmodel", "model", m, "number", "EXT1", "extendsgroup", save("bcm_extendsgroup", "number", "G1").getLong("id")).getLong("id");
        save("bcm_extmodelfield", "extmodelid", ext, "extfield", save("bcm_extfield", "number", "AMT", "name", "Amount").getLong("id"));
        return dmModel("1", m);
    }

    private static void extRow(String entity, String currency, String amount) {
        // Every row uses the fixed S1/FY1/P1/IRpt/AT1 members, so the tests below vary only
        // entity, currency and amount.
        save("bcm_stub_extdata", "model", CUBE, "extmodel", "EXT1", "Scenario", "S1", "Year", "FY1", "Period", "P1", "Entity", entity,
                "Currency", currency, "Process", "IRpt", "AuditTrial", "AT1", "FAMT", new BigDecimal(amount));
    }

    private static long extDataset(long dm, String number, String type, String exp, Object... more) {
        // Six fixed key/value slots go first and the caller's pairs follow. For example, 8 extra
        // items give an array of 14.
        Object[] kv = new Object[more.length + 6];
        System.arraycopy(new Object[]{"value", "AMT", "extendsmodelid", memberId("bcm_extendsmodel", "EXT1"), "extendsmodelnumber", "EXT1"}, 0, kv, 0, 6);
        System.arraycopy(more, 0, kv, 6, more.length);
        return cubeDataset(dm, number, type, exp, kv);
    }

    @Test
    public void sumsExtensionModelValues() {
        long dm = extensionModel("CNY");
        // The E0 row lies outside E.{E1;E2}, so the sum is 10 + 5 + 7 = 22.
        for (String[] r : new String[][]{{"E1", "10"}, {"E1", "5"}, {"E2", "7"}, {"E0", "1"}}) {
            extRow(r[0], "CNY", r[1]);
        }
        String exp = "S.S1,FY.FY1,P.P1,E.{E1;E2},C.CNY,BP.IRpt,AT.AT1";
        assertNumber("22", calc(extDataset(dm, "DS1", "1", exp)));
        // Grouped by Entity and sorted descending: E1 has 10 + 5 = 15, and E2 has 7.
        assertEquals("[{Entity=E1, AMT=15}, {Entity=E2, AMT=7}]", calc(extDataset(dm, "DS2", "2", exp, "groupby", "E", "orderby", "AMT", "asc", "0")).toString());
    }

    @Test
    public void readsEntityAndParentCurrenciesOfExtensionModel() {
        long dm = extensionModel("CNY,USD,EUR,JPY,EC,PC");
        for (String[] ec : new String[][]{{"E0", "EUR"}, {"E1", "CNY"}, {"E2", "USD"}}) {
            // Each entity member is reloaded, given its currency and saved again before any data
            // rows are written.
            DynamicObject e = BusinessDataServiceHelper.loadSingle(memberId("bcm_entitymembertree", ec[0]), "bcm_entitymembertree");
            e.set("currency", ec[1]);
            SaveServiceHelper.save(new DynamicObject[]{e});
        }
        extRow("E1", "CNY", "10");
        extRow("E2", "USD", "7");
        extRow("E1", "EUR", "3");
        extRow("E1", "JPY", "1000");
        // EC and PC resolve per entity to 10 (E1, CNY) + 7 (E2, USD) + 3 (E1, EUR, the currency
        // given to E0) = 20. The JPY row matches neither.
        assertNumber("20", calc(extDataset(dm, "DS1", "1", "S.S1,FY.FY1,P.P1,E.{E1;E2},C.{EC;PC},BP.IRpt,AT.AT1")));
    }

    @Test
    public void readsReportTemplateCells() {
        long dm = cubeWithFacts();
        // The template puts Accounts A1 and A2 on its rows and Process IRpt on its columns, within
        // the model behind the disclosure model.
        long t = save("bcm_templateentity", "model", source(dm), "rowdim", "Account", "rowmembers", "A1,A2", "coldim", "Process", "colmembers", "IRpt").getLong("id");
        // Data source type "9" takes the template id and area from the JSON in "data". The
        // expression only fixes Entity E1.
        long ds = dataset(dm, "DS2", "2", "9", source(dm), "expression", "E.E1", "data", "{\"template\":{\"templateId\":" + t + ",\"area\":\"hasDim\"}}");
        assertEquals("[{Entity=E1, Account=A1, Process=IRpt, FMONEY=100}, {Entity=E1, Account=A2, Process=IRpt, FMONEY=7}]", calc(ds).toString());
    }

    @Test
    public void readsBudgetDataset() {
        // Builds a budget model by itself: Entity E0 with child E1, and Account A0 with children
        // A1 and A2. Its facts sit in dataset EBDS.
        long m = save("epm_model", "number", "EB1", "shownumber", "EB1", "name", "Budget").getLong("id");
        long e = dim(m, "Entity", "E", 1, "epm_entitymembertree");
        member("epm_entitymembertree", m, e, "E1", member("epm_entitymembertree", m, e, "E0", 0, 1), 2);
        long a = dim(m, "Account", "A", 2, "epm_accountmembertree");
        long a0 = member("epm_accountmembertree", m, a, "A0", 0, 1);
        member("epm_accountmembertree", m, a, "A1", a0, 2);
        member("epm_accountmembertree", m, a, "A2", a0, 3);
        save("eb_dataset", "model", m, "number", "EBDS", "name", "Budget data");
        save("eb_stub_fact", "model", "EB1", "dataset", "EBDS", "Entity", "E1", "Account", "A1", "FMONEY", new BigDecimal("5"));
        save("eb_stub_fact", "model", "EB1", "dataset", "EBDS", "Entity", "E1", "Account", "A2", "FMONEY", new BigDecimal("6"));
        // Model type "2" ties the disclosure model to the budget model, not to a consolidation
        // one.
        long dm = dmModel("2", m);
        // Source type "7" reads the budget dataset named in "ebdataset": 5 + 6 = 11.
        assertNumber("11", calc(dataset(dm, "DS1", "1", "7", m, "expression", "E.E1,A.{A1;A2}", "ebdataset", "EBDS", "defvalue", "0")));
        // A0.Children expands to A1 and A2, giving one row per child.
        long ds = dataset(dm, "DS2", "2", "7", m, "expression", "E.E1,A.A0.Children", "ebdataset", "EBDS");
        assertEquals("[{Entity=E1, Account=A1, FMONEY=5}, {Entity=E1, Account=A2, FMONEY=6}]", calc(ds).toString());
        assertEquals("[{Entity=E1;E1 name, Account=A1;A1 name, FMONEY=5}, {Entity=E1;E1 name, Account=A2;A2 name, FMONEY=6}]",
                new FidmDataSet(0L, ds, null, null, false).getResult().toString());
    }

    @Test
    public void queriesIntegrationMetadataEntity() {
        // Describes entity isc_sales with a text column region and a decimal column amount. The
        // dataset reaches that table through this schema.
        DynamicObject schema = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
        schema.set("full_name", "isc_sales");
        for (String[] p : new String[][]{{"region", "STRING"}, {"amount", "DECIMAL"}}) {
            DynamicObject prop = schema.getDynamicObjectCollection("prop_entryentity").addNew();
            prop.set("prop_name", p[0]);
            prop.set("data_type", p[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{schema});
        // West is saved only to be filtered out by the "in North;South" condition below.
        for (Object[] r : new Object[][]{{"North", "3"}, {"North", "4"}, {"South", "9"}, {"West", "1"}}) {
            save("isc_sales", "region", r[0], "amount", new BigDecimal((String) r[1]));
        }
        String data = "{\"metadata\":{\"metadataId\":" + schema.getLong("id") + ",\"metadataType\":\"1\"},\"columns\":[{\"number\":\"region\","
                + "\"name\":\"Region\",\"filters\":[{\"condition\":\"in\",\"value\":\"North;South\"}]},{\"number\":\"amount\",\"name\":\"Amount\"}]}";
        // Source type "8" takes the schema id as its source. Grouping by region sums amount (North
        // 3 + 4 = 7, South 9). With asc "2" the rows come out largest first.
        long ds = dataset(dmModel("1", bcmModel()), "DS2", "2", "8", schema.getLong("id"), "data", data, "groupby", "region", "value", "amount",
                "orderby", "amount", "asc", "2");
        assertEquals("[{region=South, amount=9}, {region=North, amount=7}]", calc(ds).toString());
    }

    @Test
    public void queriesVoucherPool() {
        // Saves a voucher pool VP1. Its fields and rows live in the stub tables keyed by the pool
        // number.
        long pool = save("epdm_dm", "number", "VP1", "type", save("epdm_dmtype", "number", "T").getLong("id")).getLong("id");
        save("epdm_stub_field", "model", "VP1", "field", "org", "label", "Org", "datatype", "varchar");
        save("epdm_stub_field", "model", "VP1", "field", "amount", "label", "Amount", "datatype", "decimal");
        for (Object[] r : new Object[][]{{"O1", "2"}, {"O1", "3"}, {"O2", "50"}, {"O2", "4"}}) {
            save("epdm_stub_data", "model", "VP1", "org", r[0], "amount", new BigDecimal((String) r[1]));
        }
        // The "<10" filter on amount drops the O2 row of 50 before grouping.
        String data = "{\"datasetVoucherVo\":{\"id\":" + pool + ",\"voucherNumber\":\"VP1\",\"voucherType\":\"1\"},\"columns\":[{\"number\":\"org\"},"
                + "{\"number\":\"amount\",\"filters\":[{\"condition\":\"<\",\"value\":\"10\"}]}]}";
        long dm = dmModel("1", bcmModel());
        // Grouped by org and sorted ascending by org: O1 = 2 + 3, O2 = 4.
        assertEquals("[{org=O1, amount=5}, {org=O2, amount=4}]",
                calc(dataset(dm, "DS2", "2", "10", pool, "data", data, "groupby", "org", "value", "amount", "orderby", "org", "asc", "1")).toString());
        // As a single value the same filter gives 2 + 3 + 4 = 9.
        assertNumber("9", calc(dataset(dm, "DS1", "1", "10", pool, "data", data, "value", "amount")));
    }

    @Test
    public void evaluatesMultiValueFormulasOverSingleValues() {
        long dm = cubeWithFacts();
        // DS1 sums A1 over E1 and E2 (100 + 20 = 120). DSB is E1/A2 = 7 and is referred to only by
        // number in the formula.
        long s1 = cubeDataset(dm, "DS1", "1", "E.{E1;E2},A.A1");
        cubeDataset(dm, "DSB", "1", "E.E1,A.A2");
        // Formula type "1" refers to a single-value row, not to the dataset itself, so its id is
        // looked up here.
        long single = QueryServiceHelper.queryOne("fidm_dataset_single", "id", new QFilter[]{new QFilter("dataset", "=", s1)}).getLong("id");
        // Type "3" datasets have no data source of their own, so source type and id are left
        // empty.
        long mv = dataset(dm, "DS3", "3", null, 0);
        save("fidm_dataset_multivalue", "dataset", mv, "number", "V1", "name", "V1", "formulatype", "1", "single", single, "desq", 1);
        // Multiplication binds first: 120 - 7 * 2 = 106.
        save("fidm_dataset_multivalue", "dataset", mv, "number", "V2", "name", "V2", "formulatype", "2", "formulatext", "DS1-DSB*2", "desq", 2);
        // A multi-value result is a map from each value number (V1, V2) to its computed amount.
        Map<String, Object> r = (Map<String, Object>) calc(mv);
        assertNumber("120", r.get("V1"));
        assertNumber("106", r.get("V2"));
    }
}
