/*
 * Drives the chart and table calculators built by CalculateHelper.calInstance over a small
 * in-memory row set, scalar values or formula value maps. It compares the "data" part of each
 * result, or its "errorMsg" when present. Each type code selects a calculator, and the request
 * JSON chooses axes, legend, sorting, formula columns and mappings. Dimension cells hold
 * "number;name": charts show the name part, while filters, custom orderings and mappings match on
 * the number or name as each test shows.
 */
package kd.epm.far.business.far.calculate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;

public class CalculateHelperTest extends FarTestCase {

    /** Rows org, year, FMONEY, PLAN; dimension cells hold "number;name". */
    private static List<Map<String, Object>> rows() {
        // Totals used by the expectations: FMONEY for North (O1) is 10+20+3=33 and for South (O2)
        // 5+1=6, with 39 overall. By year, FMONEY is 10+5+3=18 for 2023 and 20+1=21 for 2024. PLAN
        // is 1+3+5=9 for 2023 and 2+4=6 for 2024.
        int[][] data = {{1, 1, 10, 1}, {1, 2, 20, 2}, {2, 1, 5, 3}, {2, 2, 1, 4}, {1, 1, 3, 5}};
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int[] d : data) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("org", "O" + d[0] + ";" + (d[0] == 1 ? "North" : "South"));
            r.put("year", "Y" + d[1] + ";" + (2022 + d[1]));
            r.put("FMONEY", d[2]);
            r.put("PLAN", d[3]);
            rows.add(r);
        }
        return rows;
    }

    /** The "data" a module of the type computes from the source for the dataset part given as JSON. */
    private static Object calc(String type, String datasetType, Object source, String dataset, DatasetFilterItem... filters) {
        // The wrapping item supplies the dataset JSON. Which calculator runs is decided by the
        // type argument passed to calInstance.
        JSONObject item = JSON.parseObject("{type:'analysis_data_point',c:{config:{dataPoint:{}}},dataset:" + dataset + "}");
        // The filter list is wrapped in an ArrayList so the calculator gets a mutable list. The
        // name set holds the two numeric columns of the rows.
        Map<String, Object> out = CalculateHelper.calInstance(type, datasetType, source, item, new ArrayList<>(Arrays.asList(filters)),
                new HashSet<>(Arrays.asList("FMONEY", "PLAN")), true).calculate();
        // An errorMsg is returned in place of the data, so a test can compare the message text
        // directly.
        return out.containsKey("errorMsg") ? out.get("errorMsg") : out.get("data");
    }

    private static Object rowsCalc(String type, String request, DatasetFilterItem... filters) {
        // Dataset type "2" is used for the row-based source.
        return calc(type, "2", rows(), "{request:" + request + "}", filters);
    }

    @Test
    public void piesAndFunnelsSumValuesPerName() {
        // Pie type 62 groups FMONEY by org name and sorts by money, descending: North 33, then
        // South 6.
        assertEquals("[{name=North, value=33}, {name=South, value=6}]", rowsCalc("62", "{legendNumber:'org',displayValueNumber:'FMONEY',sortSelectX:'moneyDesc'}").toString());
        DatasetFilterItem only2023 = new DatasetFilterItem();
        only2023.setDimensionNumber("year");
        only2023.setCondition("=");
        only2023.setMemberNumber("Y1");
        // The year filter keeps only the Y1 rows, whose FMONEY sums to 10+5+3=18. With no legend,
        // funnel 63 returns a single value entry.
        assertEquals("[{value=18}]", rowsCalc("63", "{displayValueNumber:'FMONEY'}", only2023).toString());
        // Type 77 sums PLAN per year name: 2023 gives 1+3+5=9 and 2024 gives 2+4=6.
        assertEquals("[{name=2023, value=9}, {name=2024, value=6}]", rowsCalc("77", "{xAxisNumber:'year',yAxisNumber:'PLAN'}").toString());
    }

    @Test
    public void axisChartsBuildOneSeriesPerLegendMember() {
        // The custom order puts South first on the x axis, and each year becomes its own series.
        // 2023 gives South 5 and North 10+3=13; 2024 gives South 1 and North 20.
        assertEquals("{xAxis=[South, North], series=[{data=[5, 13], name=2023, type=bar}, {data=[1, 20], name=2024, type=bar}]}",
                rowsCalc("64", "{xAxisNumber:'org',yAxisNumber:'FMONEY',legendNumber:'year',sortSelectX:'custom',customValueX:'South'}").toString());
        // Type 68 puts the categories on the y axis. Without a legend there is one series with an
        // empty name.
        assertEquals("{yAxis=[North, South], series=[{data=[33, 6], name=, type=bar}]}", rowsCalc("68", "{yAxisNumber:'org',xAxisNumber:'FMONEY'}").toString());
        // Type 75 appends a total category of 39. The first series holds the offsets: South starts
        // on top of North's 33, while North and the total start at 0.
        assertEquals("{xAxis=[North, South, 总计], series=[{data=[0, 33, 0], name=, type=bar}, {data=[33, 6, 39], name=, type=bar}]}",
                rowsCalc("75", "{xAxisNumber:'org',yAxisNumber:'FMONEY'}").toString());
        // The mapping matches number O1 and shows its group as "Beijing", while unmapped South
        // keeps its own name.
        assertEquals("[{name=Beijing, value=[{name=2023, value=13}, {name=2024, value=20}]}, {name=South, value=[{name=2023, value=5}, {name=2024, value=1}]}]",
                rowsCalc("79", "{xAxisNumber:'org',yAxisNumber:'FMONEY',legendNumber:'year',mapping:{'Beijing':{number:'O1'}}}").toString());
    }

    @Test
    public void customAxisSortKeepsALabelThatOccursTwice() {
        List<Map<String, Object>> rows = rows();
        // The last row now has number O3 but the same name, North. The x axis is expected to list
        // North twice, both placed before South by the custom order.
        rows.get(4).put("org", "O3;North");
        Map<String, Object> chart = (Map<String, Object>) calc("64", "2", rows,
                "{request:{xAxisNumber:'org',yAxisNumber:'FMONEY',legendNumber:'year',sortSelectX:'custom',customValueX:'North'}}");
        assertEquals("[North, North, South]", chart.get("xAxis").toString());
    }

    @Test
    public void piesWithoutLegendTakeAValueSort() {
        // Without a legend the sort has nothing to order, and the pie is one entry with the full
        // sum, 39.
        assertEquals("[{value=39}]", rowsCalc("62", "{displayValueNumber:'FMONEY',sortSelectY:'moneyDesc'}").toString());
    }

    @Test
    public void tableFormulaKeepsLongerColumnNumbers() {
        List<Map<String, Object>> rows = rows();
        // Every row gets PLAN2 = "7", so C1 = PLAN2 − PLAN gives 7−1=6 down to 7−5=2. Those values
        // only come out if the name PLAN2 is read as a whole, not as PLAN followed by "2".
        rows.forEach(r -> r.put("PLAN2", "7"));
        List<Map<String, Object>> table = (List<Map<String, Object>>) calc("74", "2", rows, "{request:{TableColumns:[{number:'PLAN',col_type:'2'},"
                + "{number:'PLAN2',col_type:'2'},{number:'C1',col_type:'3',computed:'PLAN2-PLAN'}]}}");
        assertEquals("[6.0, 5.0, 4.0, 3.0, 2.0]", Arrays.toString(table.stream().map(r -> r.get("C1")).toArray()));
    }

    @Test
    public void lineChartsPlotEveryExtraLineColumn() {
        for (String type : new String[]{"66", "72", "73"}) {
            // Types 66, 72 and 73 are each expected to add one line series per extra column.
            // Series 1 is FMONEY per year (18, 21) and series 2 is PLAN per year (9, 6), drawn on
            // y-axis index 2.
            Map<String, List<Map<String, Object>>> chart = (Map<String, List<Map<String, Object>>>) rowsCalc(type, "{xAxisNumber:'year',yAxisNumber:'FMONEY',yAxisLineNumbers:['FMONEY','PLAN']}");
            assertEquals(type, "[2023, 2024]", String.valueOf(chart.get("xAxis")));
            assertEquals(type, "[18, 21]", chart.get("series").get(1).get("data").toString());
            assertEquals(type, "[9, 6]", chart.get("series").get(2).get("data").toString());
            assertEquals(type, 2, chart.get("series").get(2).get("yAxisIndex"));
        }
    }

    @Test
    public void tableEvaluatesFormulaColumnsAndSortsRows() {
        // The formula uses full-width parentheses. North rows give (10−1)*2=18, (20−2)*2=36 and
        // (3−5)*2=−4; South rows give (5−3)*2=4 and (1−4)*2=−6. The custom value puts South first,
        // and within each org C1 sorts descending.
        List<Map<String, Object>> table = (List<Map<String, Object>>) rowsCalc("74", "{TableColumns:[{number:'org',col_type:'1'},{number:'FMONEY',col_type:'2'},"
                + "{number:'PLAN',col_type:'2'},{number:'C1',col_type:'3',computed:'（FMONEY-PLAN）*2'}],TableSorts:[{number:'org',sort:'custom',customValue:'South'},{number:'C1',sort:'desc',col_type:'3'}]}");
        assertEquals("[South:4.0, South:-6.0, North:36.0, North:18.0, North:-4.0]", Arrays.toString(table.stream().map(r -> r.get("org") + ":" + r.get("C1")).toArray()));
    }

    @Test
    public void tableNamesAnInvalidFormulaColumn() {
        try {
            // A formula that ends in an operator cannot be evaluated, so a KDBizException is
            // expected instead of a result.
            rowsCalc("74", "{TableColumns:[{number:'org',col_type:'1'},{number:'C1',col_type:'3',computed:'FMONEY+NOPE*'}]}");
            fail();
        } catch (KDBizException e) {
            // Only the fixed prefix and suffix of the message are checked, around the formula
            // text.
            assertTrue(e.getMessage(), e.getMessage().startsWith("表达式[") && e.getMessage().endsWith("]计算异常，请检查。"));
        }
    }

    @Test
    public void dataPointsAndRatesReadFormulaValues() {
        // Type 76 over a scalar source with dataset type "1" returns that value in a one-element
        // list.
        assertEquals("[12.5]", calc("76", "1", "12.5", "{}").toString());
        // The saved multivalue row has number V2, so the formula id leads to the value stored
        // under "V2", 100.5.
        long formula = save("fidm_dataset_multivalue", "number", "V2", "name", "Sales").getLong("id");
        Map<String, Object> values = new HashMap<>();
        values.put("V1", "80");
        values.put("V2", "100.5");
        values.put("V3", "***");
        assertEquals("[100.5]", calc("76", "3", values, "{formula:{id:" + formula + "}}").toString());
        // Type 85 pairs the target and actual values with the names given in their formula
        // entries.
        assertEquals("[{name=Target, value=100.5}, {name=Actual, value=80}]",
                calc("85", "3", values, "{targetformula:{number:'V2',name:'Target'},actualformula:{number:'V1',name:'Actual'}}").toString());
        // With the value "***" behind the target, type 85 reports an error message through
        // errorMsg rather than throwing.
        assertEquals("组件数据计算异常:\"当前数据集存在无权成员。\"。", calc("85", "3", values, "{targetformula:{number:'V3'},actualformula:{number:'V1'}}"));
    }
}
