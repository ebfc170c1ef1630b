/*
 * Reads a multi-row dataset's columns the way the filter screen uses them, and renders a list of
 * filter items as text. The columns come back in expression order: dimension columns with col_type
 * "1" and money columns with col_type "2". Grouping narrows the column list. A row-transfer
 * setting on the single-dataset row turns the chosen dimension's members into money columns.
 */
package kd.epm.far.business.common.dataset.filter;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.business.common.dataset.util.DatasetJobSeed;
import kd.epm.far.business.common.dataset.util.DatasetUtil;

public class DatasetFilterJobTest extends FarTestCase {

    @Test
    public void listsDimensionAndMoneyColumns() {
        DatasetJobSeed seed = new DatasetJobSeed();
        long ds = seed.dataset("DS2", "2", 0, "E.{E1;E2},A.A1,BP.IRpt");
        // One column per dimension in the expression, in order, followed by the measure FMONEY.
        List<Map<String, Object>> cols = DatasetFilterHelper.invokeDatasetFilterColumn(seed.dmModelId, ds);
        assertEquals(Arrays.asList("Entity", "Account", "Process", "FMONEY"), field(cols, "number"));
        assertEquals(Arrays.asList("1", "1", "1", "2"), field(cols, "col_type"));
        assertEquals(Collections.singleton("FMONEY"), DatasetFilterHelper.getMoneyKeySet(seed.dmModelId, ds));
        // With the extra flag, each dimension column also carries the member numbers listed in the
        // expression.
        assertEquals(Arrays.asList("E1", "E2"), DatasetFilterHelper.invokeDatasetFilterColumn(seed.dmModelId, ds, true).get(0).get("member"));

        DatasetDto dto = DatasetUtil.getSingleDataSetDto(ds);
        dto.setGroupBy("E");
        // Grouping by E leaves only the Entity column and the measure.
        assertEquals(Arrays.asList("Entity", "FMONEY"), field(DatasetUtil.getColumnsByExpression(dto), "number"));
    }

    @Test
    public void showsFilterViewWithMemberAndColumnNames() {
        DatasetJobSeed seed = new DatasetJobSeed();
        long ds = seed.dataset("DS2", "2", 0, "E.{E1;E2},A.A1,BP.IRpt");
        String view = DatasetFilterHelper.getFilterView(seed.dmModelId, ds,
                Arrays.asList(item("entity", "E1", "!="), item("Unknown", "X", "="), item("FMONEY", null, ">=")));
        // The text joins conditions with a conjunction and a line break. It shows member names
        // ("E1 name") in place of member numbers and a measure label in place of FMONEY.
        assertEquals("Entity 不等于 E1 name 并且\n度量值 大于等于 100", view);
    }

    @Test
    public void rowTransferTurnsMembersIntoMoneyColumns() {
        DatasetJobSeed seed = new DatasetJobSeed();
        long ds = seed.dataset("DS2", "2", 0, "E.{E1;E2},A.{A1;A2},BP.IRpt");
        DynamicObject single = BusinessDataServiceHelper.loadSingle("fidm_dataset_single", "id,dimnum,membernum", new QFilter("dataset", "=", ds).toArray());
        // Setting dimnum and the JSON membernum list makes Account the dimension whose members
        // become columns.
        single.set("dimnum", "Account");
        single.set("membernum", "[\"A1\",\"A2\"]");
        SaveServiceHelper.save(new DynamicObject[]{single});
        List<Map<String, Object>> cols = DatasetFilterHelper.invokeDatasetFilterColumn(seed.dmModelId, ds, true);
        // Account drops out of the dimension columns. Each listed member becomes a money column
        // numbered Account='member'.
        assertEquals(Arrays.asList("Entity", "Process", "Account='A1'", "Account='A2'"), field(cols, "number"));
        assertEquals(Arrays.asList("1", "1", "2", "2"), field(cols, "col_type"));
        assertEquals(true, cols.get(3).get("name").toString().endsWith("A2 name"));
    }

    private static DatasetFilterItem item(String column, String member, String condition) {
        DatasetFilterItem item = new DatasetFilterItem();
        item.setDimensionNumber(column);
        item.setMemberNumber(member);
        item.setCondition(condition);
        // A filter on a member uses the member number as its value. With no member, the value is
        // 100.
        item.setValue(member == null ? "100" : member);
        return item;
    }

    private static List<Object> field(List<Map<String, Object>> cols, String key) {
        return cols.stream().map(c -> c.get(key)).collect(Collectors.toList());
    }
}
