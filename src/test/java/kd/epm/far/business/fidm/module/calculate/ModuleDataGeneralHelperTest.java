/*
 * Tests ModuleDataGeneralHelper.getData for the module kinds: table of contents, data point, pie,
 * bar, line, area and combined charts, tables, report info, consolidation and budget report
 * sections, and failures. Most tests seed three consolidation facts: E1/A1 100, E2/A1 20 and E1/A2
 * 7. Every expected number is a sum of these facts. module builds a kind's default JSON, attaches
 * a dataset and fills specialMap. data calls getData for the seeded disclosure model as user "Ann"
 * and returns dataResult. ok asserts the success code and unwraps the payload, and cells reads a
 * rendered table's texts in order.
 */
package kd.epm.far.business.fidm.module.calculate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.module.DisclosureDefaultJsonHelper;
import kd.epm.far.business.fidm.module.ModuleSeed;

public class ModuleDataGeneralHelperTest extends FarTestCase {
    private ModuleSeed seed;

    /**
     * With these facts, E1 totals 107, E2 totals 20, A1 totals 120 and A2 totals 7; there is no
     * E2/A2 fact.
     */
    private ModuleSeed bcmFacts() {
        seed = ModuleSeed.bcm();
        seed.fact("E1", "A1", "100");
        seed.fact("E2", "A1", "20");
        seed.fact("E1", "A2", "7");
        return seed;
    }

    /**
     * specialMap is read as key, value pairs, so ("legend", "Entity") sets specialMap.legend to
     * "Entity". A dataset id of 0 with an empty type is used for kinds that need no dataset.
     */
    private JSONObject module(ModuleEnum kind, String datasetType, long datasetId, String... specialMap) {
        JSONObject m = DisclosureDefaultJsonHelper.getDefaultJsonObejct(kind);
        m.put("name", kind.name());
        JSONObject dataset = new JSONObject();
        dataset.put("id", datasetId);
        dataset.put("type", datasetType);
        m.put("dataset", dataset);
        for (int i = 0; i < specialMap.length; i += 2) {
            m.getJSONObject("specialMap").put(specialMap[i], specialMap[i + 1]);
        }
        return m;
    }

    /**
     * The dimensions are copied into an ArrayList, so getData receives a resizable list. The
     * second argument is always 0L in these tests.
     */
    private JSONObject data(JSONObject module, DimensionInfo... dims) {
        JSONObject r = ModuleDataGeneralHelper.getData(seed.dmModelId, 0L, new ArrayList<>(Arrays.asList(dims)), "Ann", module);
        return r.getJSONObject("dataResult");
    }

    private static JSONObject ok(JSONObject result) {
        // On failure the assert message shows the whole result JSON, not just the code.
        assertEquals(result.toJSONString(), "0000", result.getString("code"));
        return result.getJSONObject("data");
    }

    /** The texts of the cells of a result's table, row by row. */
    private static List<String> cells(JSONObject data) {
        List<String> out = new ArrayList<>();
        // Each "content" string in tableNode is captured in document order, row by row; an empty
        // cell gives "".
        Matcher m = Pattern.compile("\"content\":\"([^\"]*)\"").matcher(data.getString("tableNode"));
        while (m.find()) {
            out.add(m.group(1));
        }
        return out;
    }

    @Test
    public void computesTocDataPointAndChartsFromDataset() {
        bcmFacts();
        // A multi-row dataset over E1,E2 × A1,A2, shared by the chart checks below.
        long multi = seed.dataset("2", "E.{E1;E2},A.{A1;A2}");
        assertEquals("Table of Contents", ok(data(module(ModuleEnum.TOC, "", 0L))).getString("labelName"));

        // A single-value dataset over E1 and E2 for A1 adds up to 100 + 20 = 120.
        JSONObject point = module(ModuleEnum.VAR, "1", seed.dataset("1", "E.{E1;E2},A.A1"));
        // With prefix "$RS/2", singleValue_prefix is expected as 120 / 2 = 60.0.
        point.getJSONObject("dataPoint").put("prefix", "$RS/2");
        JSONObject value = ok(data(point));
        assertEquals(0, value.getBigDecimal("singleValue").compareTo(new java.math.BigDecimal(120)));
        assertEquals("60.0", value.getString("singleValue_prefix"));

        // Grouped by Entity with FMONEY as the value: E1 gives 100 + 7 = 107 and E2 gives 20.
        // Labels are the member names.
        JSONArray pie = ok(data(module(ModuleEnum.PIE, "2", multi, "legend", "Entity", "detail", "FMONEY"))).getJSONArray("data");
        assertEquals("[{\"name\":\"E1 name\",\"value\":107},{\"name\":\"E2 name\",\"value\":20}]", pie.toJSONString());

        // Columns are split by the Account legend and measured by y; y1 adds a line series of
        // per-entity totals.
        JSONObject chart = ok(data(module(ModuleEnum.LINE_STACKED_COLUMNAR, "2", multi, "x", "Entity", "y", "FMONEY",
                "columnarlegend", "Account", "y1", "FMONEY"))).getJSONObject("data");
        assertEquals("[\"E1 name\",\"E2 name\"]", chart.getString("xAxis"));
        JSONArray series = chart.getJSONArray("series");
        assertEquals(3, series.size());
        // Series follow the x axis E1, E2: A1 gives [100,20], and A2 gives [7,0] because the
        // missing E2/A2 fact becomes 0. The line is [107,20].
        assertEquals("[100,20]", series.getJSONObject(0).getString("data"));
        assertEquals("[7,0]", series.getJSONObject(1).getString("data"));
        assertEquals("line", series.getJSONObject(2).getString("type"));
        assertEquals("[107,20]", series.getJSONObject(2).getString("data"));
    }

    @Test
    public void barLineAndAreaChartsGroupByAxisAndLegendAndHonourSorts() {
        bcmFacts();
        long multi = seed.dataset("2", "E.{E1;E2},A.{A1;A2}");
        for (ModuleEnum kind : new ModuleEnum[]{ModuleEnum.STACKED_COLUMNAR, ModuleEnum.STACKED_BAR, ModuleEnum.CLUSTERED_BAR,
                ModuleEnum.CLUSTERED_COLUMNAR, ModuleEnum.LINE, ModuleEnum.AREA}) {
            JSONObject chart = module(kind, "2", multi, "x", "Entity", "y", "FMONEY", "legend", "Account");
            // With nameDesc the x axis is ordered E2, E1 for every kind in the loop.
            chart.getJSONObject("specialMap").getJSONObject("xSort").put("type", "nameDesc");
            JSONObject data = ok(data(chart)).getJSONObject("data");
            assertEquals(kind.name(), "[\"E2 name\",\"E1 name\"]", JSON.toJSONString(data.get("xAxis")));
            JSONArray series = data.getJSONArray("series");
            assertEquals(kind.name(), 2, series.size());
            // The series order is not asserted, so A1 is found by name. Its data follows the
            // sorted axis: E2 20, then E1 100.
            JSONObject a1 = series.getJSONObject(0).getString("name").equals("A1 name") ? series.getJSONObject(0) : series.getJSONObject(1);
            assertEquals(kind.name(), "[20,100]", JSON.toJSONString(a1.get("data")));
        }
    }

    @Test
    public void customAxisSortKeepsALabelThatOccursTwice() {
        JSONObject data = JSON.parseObject("{\"xAxis\":[\"A\",\"B\",\"A\"],\"series\":[{\"name\":\"s\",\"data\":[1,2,3]}]}");
        // The custom value "A" moves both "A" labels to the front in their original order, and the
        // series values move with their labels: 1, 3, 2.
        SortHelper.sortByKey(data, JSON.parseObject("{\"type\":\"custom\",\"customValue\":\"A\"}"));
        assertEquals("[\"A\",\"A\",\"B\"]", JSON.toJSONString(data.get("xAxis")));
        assertEquals("[1,3,2]", JSON.toJSONString(data.getJSONArray("series").getJSONObject(0).get("data")));
    }

    @Test
    public void tableListsAggregatedRowsAndRendersThemPlain() {
        bcmFacts();
        JSONObject table = module(ModuleEnum.TABLE, "2", seed.dataset("2", "E.{E1;E2},A.{A1;A2}"));
        table.getJSONObject("table").put("property", JSONArray.parseArray("[{\"column\":\"Entity\"},{\"column\":\"FMONEY\"}]"));
        JSONObject data = ok(data(table));
        // With aggregation on, the three facts group into one row per entity.
        assertEquals(2, data.getJSONArray("list").size());
        // The header cells come first, then the rows; amounts are shown with two decimals, e.g.
        // 100 + 7 = 107.00 for E1.
        assertEquals(Arrays.asList("Entity", "FMONEY", "E1 name", "107.00", "E2 name", "20.00"), cells(data));
        assertFalse("default font is not bold", data.getString("tableNode").contains("\"bold\":true"));

        // a table of dimension columns only, row by row
        table.getJSONObject("table").put("property", JSONArray.parseArray("[{\"column\":\"Entity\"},{\"column\":\"Account\"}]"));
        // With aggregation off and only dimension columns, each of the three facts gives its own
        // row.
        table.getJSONObject("table").put("isAggregation", false);
        assertEquals(3, ok(data(table)).getJSONArray("list").size());
    }

    @Test
    public void tableAddsUpRowsOfMembersSharingADisplayName() {
        bcmFacts();
        DynamicObject a1 = QueryServiceHelper.queryOne("bcm_accountmembertree", "dimension,parent", new QFilter("number", "=", "A1").toArray());
        // A3 is added as a sibling of A1 with the same display name "A1 name", so two members
        // share one label.
        save("bcm_accountmembertree", "model", seed.sourceId, "dimension", a1.getLong("dimension"), "number", "A3", "name", "A1 name",
                "parent", a1.getLong("parent"));
        seed.fact("E1", "A3", "5");
        JSONObject table = module(ModuleEnum.TABLE, "2", seed.dataset("2", "E.{E1;E2},A.{A1;A3}"));
        table.getJSONObject("table").put("property", JSONArray.parseArray("[{\"column\":\"Account\"},{\"column\":\"FMONEY\"}]"));
        // Rows with the same displayed name are added together: A1's 100 + 20 plus A3's 5 gives
        // 125.00 in a single row.
        assertEquals(Arrays.asList("Account", "FMONEY", "A1 name", "125.00"), cells(ok(data(table))));
    }

    @Test
    public void reportInfoShowsPeriodEndOfSourceModelAndEntity() {
        seed = ModuleSeed.bcm();
        save("bcm_periodmembertree", "model", seed.sourceId, "number", "M02", "expmonth", 2, "expday", 30);
        // The text is the prefix followed by the chosen report info, formatted with the given date
        // pattern. The expected date comes from year FY2023 and period M02, ending on 28 February.
        JSONObject info = module(ModuleEnum.REPORT_INFO, "", 0L, "rptPrefix", "As of ", "rptInfoNumber", "modifytime",
                "rptDateFormatNumber", "YYYY年MM月DD日");
        DimensionInfo[] dims = {dim("Year", "FY2023"), dim("Period", "M02"), dim("Entity", "E1")};
        assertEquals("As of 2023年2月28日", ok(data(info, dims)).getString("text"));
        // entity.name comes from the Entity member passed in, and modifyname is the user name
        // "Ann" that data passes to getData.
        info.getJSONObject("specialMap").put("rptInfoNumber", "entity.name");
        assertEquals("As of E1 name", ok(data(info, dims)).getString("text"));
        info.getJSONObject("specialMap").put("rptInfoNumber", "modifyname");
        assertEquals("As of Ann", ok(data(info, dims)).getString("text"));
    }

    /**
     * Builds a one-member dimension; the short number equals the number, the member id is 1 and
     * the member name is the number plus " name".
     */
    private static DimensionInfo dim(String number, String member) {
        DimensionInfo d = new DimensionInfo();
        d.setNumber(number);
        d.setShortNumber(number);
        DimMemberInfo m = new DimMemberInfo();
        m.setId(1L);
        m.setNumber(member);
        m.setName(member + " name");
        d.getMembers().add(m);
        return d;
    }

    @Test
    public void reportSectionRendersConsolidationGridOfTheEntityChosen() {
        bcmFacts();
        long comp = seed.component("Account", "A1,A2", "Process", "IRpt");
        JSONObject section = module(ModuleEnum.REPORT_SECTION, "", 0L, "componentId", String.valueOf(comp));
        // Unit "1" and one decimal give 100.0 and 7.0. Only E1 is chosen, so E2's 20 never
        // appears.
        section.getJSONObject("reportSection").getJSONObject("styleData").put("unit", "1");
        section.getJSONObject("reportSection").getJSONObject("styleData").put("decimal", 1);
        List<String> cells = cells(ok(data(section, dim("Entity", "E1"))));
        // The first cell is the empty corner of the grid, followed by the IRpt column header and
        // one row per account.
        assertEquals(Arrays.asList("", "IRpt name", "A1 name", "100.0", "A2 name", "7.0"), cells);
    }

    @Test
    public void ebReportSectionRendersBudgetGrid() {
        seed = ModuleSeed.eb();
        seed.fact("E1", "A1", "100");
        seed.fact("E2", "A1", "20");
        seed.fact("E1", "A2", "7");
        // A section with no parameter dimensions, so no dimension list is passed. Accounts are the
        // rows and entities the columns.
        long sec = seed.section("RS1", "", "Account", "A1,A2", "Entity", "E1,E2");
        JSONObject section = module(ModuleEnum.EB_REPORT_SECTION, "", 0L, "componentId", String.valueOf(sec));
        section.getJSONObject("reportSection").put("defaultDataSet", "DS1");
        List<String> cells = cells(ok(data(section)));
        // The budget amounts are shown without decimals. The missing E2/A2 fact leaves the final
        // cell empty, unlike the 0 used in charts.
        assertEquals(Arrays.asList("", "E1 name", "E2 name", "A1 name", "100", "20", "A2 name", "7", ""), cells);
    }

    @Test
    public void failuresComeBackAsMessagesNamingTheModule() {
        bcmFacts();
        JSONObject unknown = new JSONObject();
        unknown.put("name", "X");
        // Type "99" is not a known kind; the message begins with the module name and a full-width
        // colon.
        unknown.put("type", "99");
        assertTrue(data(unknown).getString("message").startsWith("X："));

        JSONObject noDataset = module(ModuleEnum.PIE, "2", 0L, "legend", "Entity", "detail", "FMONEY");
        // An empty dataset id is expected to give a message made of the kind name and a fixed
        // text, not an exception.
        noDataset.getJSONObject("dataset").put("id", "");
        assertEquals("PIE:数据集未设置，请检查。", data(noDataset).getString("message"));

        // Component 42 was never created, so the result carries code "0001" instead of "0000".
        JSONObject section = module(ModuleEnum.REPORT_SECTION, "", 0L, "componentId", "42");
        assertEquals("0001", data(section).getString("code"));
    }
}
