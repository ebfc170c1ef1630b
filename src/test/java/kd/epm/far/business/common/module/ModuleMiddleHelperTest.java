/*
 * Checks that ModuleMiddleHelper.convertToThird converts component modules between the disclosure
 * JSON format (Fidm) and the client format (EpmClient). The source is either a stored
 * fidm_modulerepository row looked up by id, or a MiddleModuleInput that carries the source module
 * and the begin and end formats. Before every test a fresh ModuleSeed model and dataset are built.
 * The tests then save rows through store, build default disclosure JSON through fidm, and assert
 * on the converted JSON. The convert helper fails the test at once when a conversion reports no
 * success, so every later assert reads a successful result.
 */
package kd.epm.far.business.common.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.module.ModuleMiddleHelper.ModuleConvertEnum;
import kd.epm.far.business.common.module.middle.base.MiddleModuleInput;
import kd.epm.far.business.common.module.middle.base.MiddleModuleResult;
import kd.epm.far.business.epmclient.EpmModuleServiceHelper;
import kd.epm.far.business.epmclient.dto.EpmApiOutput;
import kd.epm.far.business.fidm.module.DisclosureDefaultJsonHelper;
import kd.epm.far.business.fidm.module.ModuleSeed;

public class ModuleMiddleHelperTest extends FarTestCase {
    private ModuleSeed seed;
    /**
     * Dataset id that fidm writes into every default module that has a non-empty dataset.
     */
    private long ds;

    /**
     * Runs before each test, so no test sees rows or models left by another.
     */
    @Before
    public void seed() {
        seed = ModuleSeed.bcm();
        ds = seed.dataset("2", "E.{E1;E2},A.{A1;A2}");
    }

    /**
     * Saves a repository row under the seed model with the fixed number "N" and name "Nm" and
     * returns its id. The tests use comefrom "4" for rows the client saved into the gallery.
     */
    private long store(String type, String comefrom, String properties) {
        return save("fidm_modulerepository", "model", seed.dmModelId, "number", "N", "name", "Nm", "type", type,
                "comefrom", comefrom, "properties", properties).getLong("id");
    }

    /**
     * Starts from the default disclosure JSON for kind and sets number and name to match the row
     * store saves. It points a non-empty dataset at the seeded one and fills specialMap from
     * key/value pairs: for example, fidm(LINE, "x", "Entity", "y", "FMONEY") gives x=Entity and
     * y=FMONEY. An odd count of arguments runs past the array end.
     */
    private JSONObject fidm(ModuleEnum kind, String... specialMap) {
        JSONObject m = DisclosureDefaultJsonHelper.getDefaultJsonObejct(kind);
        m.put("number", "N");
        m.put("name", "Nm");
        // Kinds whose default JSON has no dataset, or an empty one, are left without a dataset id
        // rather than gaining one.
        if (m.getJSONObject("dataset") != null && !m.getJSONObject("dataset").isEmpty()) {
            m.getJSONObject("dataset").put("id", String.valueOf(ds));
        }
        for (int i = 0; i < specialMap.length; i += 2) {
            // Relies on the default JSON already holding a specialMap object to write into.
            m.getJSONObject("specialMap").put(specialMap[i], specialMap[i + 1]);
        }
        return m;
    }

    /**
     * Uses the input overload so each test can choose both formats and canSame. The assert message
     * carries the helper's own reason when a conversion fails.
     */
    private MiddleModuleResult convert(long moduleId, Object source, ModuleConvertEnum begin, ModuleConvertEnum end, boolean canSame) {
        MiddleModuleInput in = new MiddleModuleInput();
        in.setDmModelId(seed.dmModelId);
        in.setModuleId(moduleId);
        in.setSourceModule(source);
        in.setBegin(begin);
        in.setEnd(end);
        MiddleModuleResult r = ModuleMiddleHelper.convertToThird(in, canSame);
        assertTrue(r.getMessage(), r.isSuccess());
        return r;
    }

    @Test
    public void analysisGalleryModuleConvertsToDisclosureAndClientFormats() {
        String far = "[{\"type\":\"analysis_pie_chart_pie\",\"id\":\"5\",\"name\":\"Far pie\",\"title\":\"Share\",\"c\":{\"config\":{"
                + "\"digitalFormat\":{\"unit\":1000,\"decimalPlace\":1},\"dataDrillingDown\":{\"path\":[],\"type\":\"1\"},\"compLinkage\":{}}},"
                + "\"dataset\":{\"id\":\"" + ds + "\",\"type\":\"2\",\"request\":{\"legendNumber\":\"Entity\",\"displayValueNumber\":\"FMONEY\"}}}]";
        // An analysis pie (type 62) stored with comefrom "3", in the list-of-charts shape, with
        // its unit and decimals under digitalFormat.
        long id = store("62", "3", far);

        // The id overload reads the stored properties itself. The pie comes back as disclosure
        // type "3": title feeds title.name, legendNumber becomes specialMap.legend and
        // displayValueNumber becomes specialMap.detail.
        JSONObject pie = (JSONObject) ModuleMiddleHelper.convertToThird(seed.dmModelId, id, ModuleConvertEnum.Fidm, true).getResult();
        assertEquals("3", pie.getString("type"));
        assertEquals("Share", pie.getJSONObject("title").getString("name"));
        assertEquals("Entity", pie.getJSONObject("specialMap").getString("legend"));
        assertEquals("FMONEY", pie.getJSONObject("specialMap").getString("detail"));
        // A digitalFormat unit of 1000 is expected as dataFormat unit "2", while decimalPlace 1
        // carries over as decimal 1.
        assertEquals("2", pie.getJSONObject("dataFormat").getJSONObject("pie").getString("unit"));
        assertEquals(1, pie.getJSONObject("dataFormat").getJSONObject("pie").getIntValue("decimal"));
        assertEquals("DS2", pie.getJSONObject("dataset").getString("number"));

        // The client result is turned into a JSONObject with JSON.toJSON before it is read. There
        // the type is the integer 3, the legend sits under layout and the dataset id is a number
        // under dataSet.
        JSONObject client = (JSONObject) JSON.toJSON(ModuleMiddleHelper.convertToThird(seed.dmModelId, id, ModuleConvertEnum.EpmClient, true).getResult());
        assertEquals(3, client.getIntValue("type"));
        assertEquals("Entity", client.getJSONObject("layout").getString("legend"));
        assertEquals(ds, client.getJSONObject("dataSet").getLongValue("id"));
    }

    @Test
    public void disclosureModulesRoundTripThroughClientFormat() {
        JSONObject bar = fidm(ModuleEnum.STACKED_BAR, "x", "Entity", "y", "FMONEY", "legend", "Account");
        long barId = store("4", "1", bar.toJSONString());
        // canSame false still converts across formats; the client type is the integer 4 for the
        // stacked bar's "4".
        Object client = convert(barId, bar, ModuleConvertEnum.Fidm, ModuleConvertEnum.EpmClient, false).getResult();
        assertEquals(4, ((JSONObject) JSON.toJSON(client)).getIntValue("type"));
        // On the way back, id is filled with the stored module id as a string and the specialMap
        // keys from the original bar are restored.
        JSONObject back = (JSONObject) convert(barId, client, ModuleConvertEnum.EpmClient, ModuleConvertEnum.Fidm, false).getResult();
        assertEquals("4", back.getString("type"));
        assertEquals(String.valueOf(barId), back.getString("id"));
        assertEquals("Account", back.getJSONObject("specialMap").getString("legend"));
        assertEquals("Entity", back.getJSONObject("specialMap").getString("x"));

        // A report info module (type 15) whose rptPrefix and rptInfoNumber must survive the same
        // round trip.
        JSONObject info = fidm(ModuleEnum.REPORT_INFO, "rptPrefix", "Report of ", "rptInfoNumber", "entity.name");
        long infoId = store("15", "1", info.toJSONString());
        client = convert(infoId, info, ModuleConvertEnum.Fidm, ModuleConvertEnum.EpmClient, false).getResult();
        back = (JSONObject) convert(infoId, client, ModuleConvertEnum.EpmClient, ModuleConvertEnum.Fidm, false).getResult();
        assertEquals("Report of ", back.getJSONObject("specialMap").getString("rptPrefix"));
        assertEquals("entity.name", back.getJSONObject("specialMap").getString("rptInfoNumber"));

        // a module the client saved into the gallery opens in the disclosure format
        long clientId = store("15", "4", JSON.toJSONString(client));
        // The Fidm result keeps the id of the new client-saved row, not the id of the module it
        // was converted from.
        JSONObject opened = (JSONObject) ModuleMiddleHelper.convertToThird(seed.dmModelId, clientId, ModuleConvertEnum.Fidm, false).getResult();
        assertEquals(String.valueOf(clientId), opened.getString("id"));
        assertEquals("Report of ", opened.getJSONObject("specialMap").getString("rptPrefix"));
    }

    @Test
    public void disclosureToDisclosureKeepsFormatsOrReturnsTheStoredModule() {
        JSONObject line = fidm(ModuleEnum.LINE, "x", "Entity", "y", "FMONEY");
        line.getJSONObject("dataFormat").getJSONObject("y1").put("unit", "3");
        line.getJSONObject("dataFormat").getJSONObject("y1").put("decimal", 1);
        // Width and height sit outside dataFormat; only height is checked after the same-format
        // conversion.
        line.put("width", 7.5);
        line.put("height", 5);
        long id = store("7", "1", line.toJSONString());
        // With canSame true a Fidm-to-Fidm conversion still returns a module that keeps the y1
        // unit "3" and decimal 1.
        JSONObject same = (JSONObject) convert(id, line, ModuleConvertEnum.Fidm, ModuleConvertEnum.Fidm, true).getResult();
        assertEquals(5, same.getDoubleValue("height"), 1e-9);
        assertEquals("3", same.getJSONObject("dataFormat").getJSONObject("y1").getString("unit"));
        assertEquals(1, same.getJSONObject("dataFormat").getJSONObject("y1").getIntValue("decimal"));

        // Read by id with canSame false, the stored module comes back with its name joined from
        // number and name, "N" and "Nm" giving "N-Nm".
        JSONObject stored = (JSONObject) ModuleMiddleHelper.convertToThird(seed.dmModelId, id, ModuleConvertEnum.Fidm, false).getResult();
        assertEquals("N-Nm", stored.getString("name"));
        assertEquals("3", stored.getJSONObject("dataFormat").getJSONObject("y1").getString("unit"));

        // Module id 0 means no stored row; the report section is resolved from the component saved
        // by seed.component alone.
        JSONObject section = fidm(ModuleEnum.REPORT_SECTION, "componentId", String.valueOf(seed.component("Account", "A1", "Entity", "E1")));
        section.getJSONObject("reportSection").getJSONObject("styleData").put("decimal", 1);
        JSONObject rs = ((JSONObject) convert(0L, section, ModuleConvertEnum.Fidm, ModuleConvertEnum.Fidm, true).getResult())
                .getJSONObject("reportSection");
        // The report name "Grid" and range "ALL" are filled in from the component, while the
        // styleData decimal set on the source is kept.
        assertEquals("Grid", rs.getJSONObject("report").getString("name"));
        assertEquals("ALL", rs.getJSONObject("report").getString("range"));
        assertEquals(1, rs.getJSONObject("styleData").getIntValue("decimal"));

        // A separate eb model whose section S1 is expected to supply the report name "S1 name". No
        // module id is set on this input.
        ModuleSeed eb = ModuleSeed.eb();
        JSONObject ebSection = DisclosureDefaultJsonHelper.getDefaultJsonObejct(ModuleEnum.EB_REPORT_SECTION);
        ebSection.getJSONObject("specialMap").put("componentId", String.valueOf(eb.section("S1", "", "Account", "A1", "Entity", "E1")));
        MiddleModuleInput in = new MiddleModuleInput();
        in.setDmModelId(eb.dmModelId);
        in.setSourceModule(ebSection);
        in.setBegin(ModuleConvertEnum.Fidm);
        in.setEnd(ModuleConvertEnum.Fidm);
        JSONObject ers = ((JSONObject) ModuleMiddleHelper.convertToThird(in, true).getResult()).getJSONObject("reportSection");
        assertEquals("S1 name", ers.getJSONObject("report").getString("name"));
    }

    @Test
    public void clientReportSectionFindsItsTemplateThroughTheGalleryModule() {
        // A fact of 100 for E1/A1 that the rendered grid later shows as "0.100".
        seed.fact("E1", "A1", "100");
        long e1 = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter[]{new QFilter("number", "=", "E1")}).getLong("id");
        JSONObject section = fidm(ModuleEnum.REPORT_SECTION, "componentId", String.valueOf(seed.component("Account", "A1", "Process", "IRpt")));
        long gallery = store("10", "1", section.toJSONString());
        JSONObject client = (JSONObject) JSON.toJSON(ModuleMiddleHelper.convertToThird(seed.dmModelId, gallery, ModuleConvertEnum.EpmClient, false).getResult());
        // The report-section service is handed the client layout with its "type" key renamed to
        // "Type".
        client.put("Type", client.remove("type"));

        // Entity is previewed at member E1, so the grid reads the E1 fact.
        EpmApiOutput grid = EpmModuleServiceHelper.getReportSectionData(seed.dmModelId, gallery, Collections.singletonMap("Entity", e1), client.toJSONString());
        assertTrue(grid.getMessage(), grid.isSuccess());
        String table = ((JSONObject) grid.getData()).getString("tableNode");
        assertTrue(table, table.contains("\"content\":\"A1 name\"") && table.contains("\"content\":\"0.100\""));

        // the client saved it into the gallery, copied from the gallery report section
        client.put("copyFrom", gallery);
        // The client-saved row (comefrom "4") only points at the gallery section through copyFrom.
        // Its Fidm form is expected to recover the "Grid" report from that gallery module.
        MiddleModuleResult opened = ModuleMiddleHelper.convertToThird(seed.dmModelId, store("10", "4", client.toJSONString()), ModuleConvertEnum.Fidm, false);
        assertTrue(opened.getMessage(), opened.isSuccess());
        assertEquals("Grid", ((JSONObject) opened.getResult()).getJSONObject("reportSection").getJSONObject("report").getString("name"));
    }

    @Test
    public void clientPieWithoutLegendOpensInDisclosureFormat() {
        JSONObject pie = fidm(ModuleEnum.PIE, "legend", "Entity", "detail", "FMONEY");
        // The pie made by fidm is converted to client format with no stored row (id 0) and then
        // saved as a client row.
        JSONObject client = (JSONObject) JSON.toJSON(convert(0L, pie, ModuleConvertEnum.Fidm, ModuleConvertEnum.EpmClient, false).getResult());
        long stored = store("3", "4", client.toJSONString());
        // Opened from the client row, the pie is expected to be type "3" named just "Nm" (not
        // "N-Nm"), with a visible title and the seeded dataset id.
        JSONObject opened = (JSONObject) ModuleMiddleHelper.convertToThird(seed.dmModelId, stored, ModuleConvertEnum.Fidm, false).getResult();
        assertEquals("3", opened.getString("type"));
        assertEquals("Nm", opened.getString("name"));
        assertTrue(opened.getJSONObject("title").getBooleanValue("visible"));
        assertEquals(String.valueOf(ds), opened.getJSONObject("dataset").getString("id"));
    }

    @Test
    public void failedConversionsReportWhy() {
        // Id 404 has no stored row, so the result is unsuccessful with the missing-component
        // message.
        MiddleModuleResult missing = ModuleMiddleHelper.convertToThird(seed.dmModelId, 404L, ModuleConvertEnum.Fidm, false);
        assertFalse(missing.isSuccess());
        assertEquals("组件不存在", missing.getMessage());
        // A null target format is rejected with the input-error message before any lookup.
        assertEquals("输入参数有误。", ModuleMiddleHelper.convertToThird(seed.dmModelId, 1L, null, false).getMessage());

        // An unknown type code "99" fails with a message that includes that code in brackets.
        JSONObject unknown = new JSONObject();
        unknown.put("type", "99");
        MiddleModuleInput in = new MiddleModuleInput();
        in.setDmModelId(seed.dmModelId);
        in.setSourceModule(unknown);
        in.setBegin(ModuleConvertEnum.Fidm);
        in.setEnd(ModuleConvertEnum.EpmClient);
        assertEquals("组件类型[99]不存在，可能版本较低导致。", ModuleMiddleHelper.convertToThird(in, false).getMessage());
    }
}
