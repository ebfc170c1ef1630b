/*
 * Checks conversion of stored modules between formats. Analysis modules (comefrom "3") go to the
 * disclosure and client formats, and a disclosure table (comefrom "1") goes to an analysis table.
 * The converter is chosen by the analysis type string, and unsupported or unknown types fail with
 * a tip. seed builds the models, the dataset DS1 and its single-value row; analysisModule stores a
 * module over DS1 and keeps its JSON in properties for the client helper.
 */
package kd.epm.far.business.far.module.middle.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import kd.epm.far.business.bcm.SourceModelCase;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.module.ModuleMiddleHelper;
import kd.epm.far.business.common.module.ModuleMiddleHelper.ModuleConvertEnum;
import kd.epm.far.business.common.module.middle.base.MiddleModuleResult;
import kd.epm.far.business.epmclient.EpmModuleServiceHelper;
import kd.epm.far.business.fidm.module.DisclosureDefaultJsonHelper;

public class AnalysisModuleMiddleServiceTest extends SourceModelCase {
    private long model;
    private long ds;
    /**
     * Holds the JSON of the last module stored by analysisModule, so it must be read only after
     * that call.
     */
    private String properties;

    /** Stores an analysis module (properties: a one-element array) of the type over dataset DS1. */
    private long analysisModule(String type, String request) {
        // The c.config part carries empty drill-down and linkage objects next to the dataset id
        // and request.
        properties = "[{id:7,name:'Sales',type:'" + type + "',c:{config:{dataDrillingDown:{},compLinkage:{}}},dataset:{id:" + ds + ",request:" + request + "}}]";
        return save("fidm_modulerepository", "model", model, "comefrom", "3", "properties", properties).getLong("id");
    }

    private MiddleModuleResult convert(long id, ModuleConvertEnum end) {
        return ModuleMiddleHelper.convertToThird(model, id, end, false);
    }

    private JSONObject toClient(String type, String request) {
        MiddleModuleResult r = convert(analysisModule(type, request), ModuleConvertEnum.EpmClient);
        assertTrue(r.getTips().toString(), r.isSuccess());
        // JSON.toJSON turns the client result into a JSONObject, so fields are read by their
        // serialized names.
        return (JSONObject) JSON.toJSON(r.getResult());
    }

    private void seed() {
        bcmModel();
        model = discModel("1");
        // Dataset type "2" with a single-value row sourced from the BCM model, valued by FMONEY
        // over the expression "E.$Curs,A.$Curs".
        ds = save("fidm_dataset", "discmodel", model, "number", "DS1", "name", "Sales", "type", "2").getLong("id");
        save("fidm_dataset_single", "dataset", ds, "datasrctype", "1", "datasrcid", source, "expression", "E.$Curs,A.$Curs", "value", "FMONEY");
    }

    @Test
    public void convertsAnalysisBarChartForDisclosureAndClient() {
        seed();
        // In this request FMONEY is the x value and Entity the y axis. The disclosure result is
        // expected to swap them: type 5 with x = Entity and y = FMONEY, PLAN as y1, Account as
        // legend and moneyDesc as the x sort.
        long id = analysisModule("analysis_bar_chart_areata_bar_chart",
                "{xAxisNumber:'FMONEY',yAxisNumber:'Entity',legendNumber:'Account',sortSelectX:'moneyDesc',yAxisLineNumbers:['PLAN']}");
        MiddleModuleResult r = convert(id, ModuleConvertEnum.Fidm);
        assertTrue(r.getTips().toString(), r.isSuccess());
        JSONObject fidm = (JSONObject) r.getResult();
        JSONObject map = fidm.getJSONObject("specialMap");
        assertEquals("5 Entity FMONEY PLAN Account moneyDesc", fidm.getString("type") + " " + map.getString("x") + " " + map.getString("y") + " "
                + map.getString("y1") + " " + map.getString("legend") + " " + map.getJSONObject("xSort").getString("type"));

        // The same properties converted for the client give type 5 and layout axes Entity/FMONEY.
        // The moneyDesc sort appears as xSortType 4.
        JSONObject client = JSON.parseObject(EpmModuleServiceHelper.convertToEpmModuleProperties(model, id, "3", properties));
        assertEquals(5, client.getIntValue("type"));
        assertEquals(ds, client.getJSONObject("dataSet").getLongValue("id"));
        JSONObject layout = client.getJSONObject("layout");
        assertEquals("Entity FMONEY Account 4", layout.getString("xAxis") + " " + layout.getString("yAxis") + " " + layout.getString("legend") + " " + layout.getString("xSortType"));
    }

    @Test
    public void disclosureTableConvertsToAnAnalysisTable() {
        seed();
        JSONObject table = DisclosureDefaultJsonHelper.getDefaultJsonObejct(ModuleEnum.TABLE);
        table.getJSONObject("title").put("name", "Sales table");
        // The dataset id is put in as a string, and the conversion still succeeds.
        table.getJSONObject("dataset").put("id", String.valueOf(ds));
        long id = save("fidm_modulerepository", "model", model, "comefrom", "1", "properties", table.toJSONString()).getLong("id");
        MiddleModuleResult r = convert(id, ModuleConvertEnum.Far);
        assertTrue(r.getTips().toString(), r.isSuccess());
        JSONObject far = (JSONObject) r.getResult();
        assertEquals("analysis_component_table Sales table", far.getString("type") + " " + far.getString("title"));
        // The converted table's total row is expected to be hidden.
        assertFalse(far.getJSONObject("c").getJSONObject("tableModel").getJSONObject("total").getBooleanValue("show"));
    }

    @Test
    public void picksConverterByAnalysisModuleType() {
        seed();
        // The doughnut becomes client type 8, with Entity as the legend and FMONEY on the y axis.
        JSONObject pie = toClient("analysis_pie_chart_doughnut", "{legendNumber:'Entity',displayValueNumber:'FMONEY'}");
        assertEquals("8 Entity FMONEY", pie.getString("type") + " " + pie.getJSONObject("layout").getString("legend") + " " + pie.getJSONObject("layout").getString("yAxis"));
        JSONObject table = toClient("analysis_component_table", "{TableColumns:[{number:'Entity',col_type:'1'},{number:'FMONEY',col_type:'2'}]}");
        assertEquals(14, table.getIntValue("type"));
        // The column order is kept, so FMONEY is still the second column.
        assertEquals("FMONEY", table.getJSONObject("property").getJSONArray("columns").getJSONObject(1).getString("number"));
        assertEquals(1, toClient("analysis_data_point", "{}").getIntValue("type"));

        MiddleModuleResult text = convert(analysisModule("analysis_text", "{}"), ModuleConvertEnum.EpmClient);
        assertFalse(text.isSuccess());
        // A known type without conversion support fails with one tip, and an unknown type with a
        // different one.
        assertEquals("[组件类型[文字]不支持组件转换功能。]", text.getTips().toString());
        assertEquals("[组件类型[nope]不存在，可能版本较低导致。]", convert(analysisModule("nope", "{}"), ModuleConvertEnum.Fidm).getTips().toString());
    }
}
