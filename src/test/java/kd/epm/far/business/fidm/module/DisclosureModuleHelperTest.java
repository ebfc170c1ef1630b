/*
 * Seeds a disclosure model through ModuleSeed, saves catalog, module and permission rows, and then
 * checks DisclosureModuleHelper. The gallery list filters modules. Legacy property JSON is
 * converted to the new schema on load. A TOC module with no properties still loads, and a report
 * section without report dimensions adds none. Every ModuleEnum default JSON names its own type.
 * The module helper supplies the required fields, so each test adds only what it varies.
 */
package kd.epm.far.business.fidm.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.model.dto.DimensionInfo;

public class DisclosureModuleHelperTest extends FarTestCase {

    private static long module(ModuleSeed s, String number, String type, String properties, Object... more) {
        // Ten slots hold the five fixed key-value pairs, followed by the caller's extra pairs, and
        // save receives them as one flat key-value list.
        Object[] kv = new Object[more.length + 10];
        System.arraycopy(new Object[]{"model", s.dmModelId, "number", number, "name", number + " name", "type", type, "properties", properties},
                0, kv, 0, 10);
        System.arraycopy(more, 0, kv, 10, more.length);
        return save("fidm_modulerepository", kv).getLong("id");
    }

    @Test
    public void galleryListsEnabledPermittedModulesUnderTheirCatalogs() {
        ModuleSeed s = ModuleSeed.bcm();
        long root = save("fidm_modulecatalog", "model", s.dmModelId, "number", "root", "name", "Root", "parent", 0L,
                "catalogtype", "1", "level", 1).getLong("id");
        long cat = save("fidm_modulecatalog", "model", s.dmModelId, "number", "C1", "name", "Charts", "parent", root,
                "catalogtype", "1", "level", 2).getLong("id");
        // Only status, type and scope vary between these modules; pie is the baseline entry
        // expected in the list.
        module(s, "pie", "3", "", "catalog", cat, "status", "1", "scope", "1", "comefrom", "1");
        module(s, "off", "3", "", "catalog", cat, "status", "0", "scope", "1", "comefrom", "1");
        // Scope here carries a trailing space, and farpie is still expected in the list.
        module(s, "farpie", "62", "", "catalog", cat, "status", "1", "scope", "2 ", "comefrom", "3");
        module(s, "clock", "81", "", "catalog", cat, "status", "1", "scope", "2", "comefrom", "3");
        // This module is bound to a permission class below and is expected to drop out of the
        // list.
        long hidden = module(s, "hidden", "1", "", "catalog", cat, "status", "1", "scope", "1", "comefrom", "1");
        long permClass = save("bcm_permissionclass", "number", "PC", "app", "fidm").getLong("id");
        save("bcm_permclass_entity", "fidmmodel", s.dmModelId, "entityname", "fidm_modulerepository", "entityid", hidden,
                "permclass", permClass);

        List<Map<String, Object>> list = DisclosureModuleHelper.getModuleList(s.dmModelId);
        // Expected: the catalogs (moduleType 0), with root shown under a fixed name, then pie and
        // farpie (moduleType 1). off (status 0), clock (type 81) and hidden are absent, and
        // farpie's stored type 62 is reported as 3.
        assertEquals("[root:0:组件分类, C1:0:Charts, pie:1:3, farpie:1:3]", list.stream()
                .map(m -> m.get("number") + ":" + m.get("moduleType") + ":" + ("0".equals(m.get("moduleType")) ? m.get("name") : m.get("type")))
                .collect(Collectors.toList()).toString());
        // Modules point at their catalog, and C1 points at root, by id written as a string.
        assertEquals(String.valueOf(cat), list.get(2).get("parent"));
        assertEquals(String.valueOf(root), list.get(1).get("parent"));
    }

    @Test
    public void legacyModuleIsConvertedToTheNewSchema() {
        ModuleSeed s = ModuleSeed.bcm();
        long ds = s.dataset("2", "E.{E1;E2},A.A1");
        // Old layout with commonProperty and specialProperty; the key names are kept exactly as
        // the converter reads them.
        String legacy = "{\"commonProperty\":{\"title\":\"Sales\",\"titileSize\":14,\"legendVisibale\":true,\"dataLabel\":\"0\","
                + "\"dataPattern\":{\"unit\":\"2\",\"decimal\":\"1\"},\"datasetId\":" + ds + ",\"reportDims\":[],\"varParams\":{}},"
                + "\"specialProperty\":{\"type\":\"3\",\"specialMap\":{\"legend\":\"Entity\",\"detail\":\"FMONEY\"}}}";
        long id = module(s, "P1", "3", legacy);

        JSONObject m = DisclosureModuleHelper.getModule(s.dmModelId, id);
        // A loaded name joins the number and the name with a hyphen.
        assertEquals("P1-P1 name", m.getString("name"));
        assertEquals("3", m.getString("type"));
        assertEquals("Sales", m.getJSONObject("title").getString("name"));
        assertEquals(14, m.getJSONObject("title").getIntValue("fontSize"));
        assertEquals(true, m.getJSONObject("legend").getBoolean("visible"));
        JSONObject pie = m.getJSONObject("dataFormat").getJSONObject("pie");
        assertEquals("2", pie.getString("unit"));
        assertEquals("1", pie.getString("decimal"));
        // dataLabel "0" becomes visible false on the pie format.
        assertEquals(false, pie.getBoolean("visible"));
        assertEquals("Entity", m.getJSONObject("specialMap").getString("legend"));
        JSONObject dataset = m.getJSONObject("dataset");
        assertEquals(String.valueOf(ds), dataset.getString("id"));
        // The dataset id and number come from the seeded dataset; detail lists the two dataset
        // dimensions followed by the specialMap detail member.
        assertEquals("DS2", dataset.getString("number"));
        assertEquals("[Entity, Account, FMONEY]", dataset.getJSONArray("detail").stream()
                .map(d -> ((JSONObject) d).getString("id")).collect(Collectors.toList()).toString());
    }

    @Test
    public void tocModuleWithoutPropertiesStillLoads() {
        ModuleSeed s = ModuleSeed.bcm();
        // Type 11 with empty properties.
        JSONObject toc = DisclosureModuleHelper.getModule(s.dmModelId, module(s, "T1", "11", ""));
        assertEquals("T1-T1 name", toc.getString("name"));
        // An empty property map converts to null rather than throwing.
        assertNull(DisclosureOldModuleHelper.converToNewVersion(s.dmModelId, 0L, new java.util.HashMap<>()));
    }

    @Test
    public void reportSectionWithoutReportDimsAddsNoDimension() {
        ModuleSeed s = ModuleSeed.bcm();
        JSONObject section = JSONObject.parseObject("{\"type\":\"" + ModuleEnum.REPORT_SECTION.getType() + "\",\"name\":\"RS\",\"reportSection\":{},"
                + "\"specialMap\":{\"componentId\":\"" + s.component("Account", "A1", "Process", "IRpt") + "\"}}");
        List<DimensionInfo> dims = new ArrayList<>();
        // The empty reportSection object supplies no report dimensions, so the list passed in
        // stays empty.
        DisclosureModuleHelper.previewModuleByReportSection(s.dmModelId, section, dims);
        assertEquals(0, dims.size());
    }

    @Test
    public void defaultJsonOfEveryKindCarriesItsOwnType() {
        for (ModuleEnum kind : ModuleEnum.values()) {
            // The enum name is the failure message, so a mismatch names the kind that failed.
            assertEquals(kind.name(), kind.getType(), DisclosureDefaultJsonHelper.getDefaultJsonObejct(kind).getString("type"));
        }
    }
}
