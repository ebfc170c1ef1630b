/*
 * Exercises ModuleServiceHelper's component library: catalog root creation, the catalog tree,
 * input checks before a save, client-facing listing, status and delete guards, and report-section
 * previews. Each test starts from a fresh ModuleSeed model and a root catalog made in setup. The
 * module helper hangs repository rows under that root, and restrict puts a row in a permission
 * class that grants the signed-in user a chosen data right. Assertions read back tree rows, result
 * messages and a rendered Word document.
 */
package kd.epm.far.business.common.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Before;
import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.module.dto.Module;
import kd.epm.far.business.common.module.dto.ModuleCatalog;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.module.DisclosureDefaultJsonHelper;
import kd.epm.far.business.fidm.module.ModuleSeed;

public class ModuleServiceHelperTest extends FarTestCase {
    private ModuleSeed seed;
    private long root;

    @Before
    public void seed() {
        seed = ModuleSeed.bcm();
        // Root id made before each test; module uses it as every row's catalog.
        root = ModuleServiceHelper.addCatalogRoot(seed.dmModelId, "1").getLong("id");
    }

    /**
     * Builds the six base key/value pairs (12 entries) and appends any extra pairs after them. For
     * example, module("pie", "3", "status", "1") passes a 14-entry array to save. A key repeated
     * in more, such as template, is passed twice.
     */
    private long module(String number, String type, Object... more) {
        Object[] kv = new Object[more.length + 12];
        System.arraycopy(new Object[]{"model", seed.dmModelId, "number", number, "name", number + " name", "type", type,
                "catalog", root, "template", 0L}, 0, kv, 0, 12);
        System.arraycopy(more, 0, kv, 12, more.length);
        return save("fidm_modulerepository", kv).getLong("id");
    }

    /** Puts the module in a permission class in which the signed-in user has the given data right ("1" none, "2" read). */
    private void restrict(long moduleId, String dataAuth) {
        // Class numbered "PC" plus the module id, scoped to the fidm app and the seed model.
        long pc = save("bcm_permissionclass", "number", "PC" + moduleId, "app", "fidm", "fidmmodel", seed.dmModelId).getLong("id");
        // Links the module row to the class, so the grant below applies to that record.
        save("bcm_permclass_entity", "fidmmodel", seed.dmModelId, "entityname", "fidm_modulerepository", "entityid", moduleId,
                "permclass", pc);
        save("bcm_auth_info", "fidmmodel", seed.dmModelId, "authclass", pc, "users", USER_ID, "usertype", "user",
                "data_auth", dataAuth);
    }

    @Test
    public void catalogRootIsCreatedOnceAndTreeListsPermittedEnabledModules() {
        // A second call with the same model and catalog type returns the existing root instead of
        // creating another.
        assertEquals(root, ModuleServiceHelper.addCatalogRoot(seed.dmModelId, "1").getLong("id"));
        // Of these rows only pie is expected in the tree. off has status "0", far is type 62 with
        // scope "2", and secret is restricted to right "1".
        module("pie", "3", "status", "1", "scope", "1");
        module("off", "3", "status", "0", "scope", "1");
        module("far", "62", "status", "1", "scope", "2");
        restrict(module("secret", "1", "status", "1", "scope", "1"), "1");
        List<Map<String, Object>> tree = ModuleServiceHelper.getModuleList(seed.dmModelId, "1");
        // The root row comes first with moduleType 0, followed by pie with moduleType 1.
        assertEquals("[root:0:组件分类, pie:1:pie name]", tree.stream()
                .map(m -> m.get("number") + ":" + m.get("moduleType") + ":" + m.get("name")).collect(Collectors.toList()).toString());
        // The parent is given as the root id in string form.
        assertEquals(String.valueOf(root), tree.get(1).get("parent"));
        assertEquals("3", ModuleServiceHelper.getModule(seed.dmModelId, Long.valueOf(String.valueOf(tree.get(1).get("id")))).get("type"));

        // A catalog saved with enable "0" is left out of getCatalogs, which returns only the root
        // under long number "root".
        save("fidm_modulecatalog", "model", seed.dmModelId, "number", "old", "catalogtype", "1", "status", "C", "enable", "0");
        List<ModuleCatalog> catalogs = ModuleServiceHelper.getCatalogs(seed.dmModelId);
        assertEquals(1, catalogs.size());
        assertEquals("root", catalogs.get(0).getLongNumber());
    }

    @Test
    public void checkModuleRejectsInvalidInputInOrder() {
        module("M1", "3");
        // Each call keeps every other argument valid, so exactly one check fails, in the order
        // number, number format, duplicate, name, catalog, properties, name length.
        assertEquals("编码不能为空。", ModuleServiceHelper.checkModule(seed.dmModelId, "", "n", 1, "", "{}").getMessage());
        assertFalse(ModuleServiceHelper.checkModule(seed.dmModelId, "a b", "n", 1, "", "{}").isSuccess());
        assertEquals("编码重复。", ModuleServiceHelper.checkModule(seed.dmModelId, "M1", "n", 1, "", "{}").getMessage());
        assertEquals("名称不能为空。", ModuleServiceHelper.checkModule(seed.dmModelId, "M2", "", 1, "", "{}").getMessage());
        assertEquals("组件库分类不能为空。", ModuleServiceHelper.checkModule(seed.dmModelId, "M2", "n", 0, "", "{}").getMessage());
        assertEquals("未选择组件。", ModuleServiceHelper.checkModule(seed.dmModelId, "M2", "n", 1, "", "").getMessage());
        // 51 characters, one past the 50-character limit named in the expected message.
        String longName = String.join("", Collections.nCopies(51, "x"));
        assertEquals("组件名称长度不能超过50。", ModuleServiceHelper.checkModule(seed.dmModelId, "M2", longName, 1, "", "{}").getMessage());
        assertTrue(ModuleServiceHelper.checkModule(seed.dmModelId, "M2", "n", 1, "d", "{}").isSuccess());
        // The name converter trims the surrounding spaces, leaving the 50 inner characters.
        assertEquals(longName.substring(1), ModuleServiceHelper.converToModuleName(" " + longName.substring(1) + " "));
    }

    @Test
    public void clientApiListsWordModulesAndGuardsStatusChangesAndDeletes() {
        JSONObject pie = DisclosureDefaultJsonHelper.getDefaultJsonObejct(ModuleEnum.PIE);
        pie.getJSONObject("dataset").put("id", String.valueOf(seed.dataset("2", "E.{E1;E2},A.A1")));
        pie.getJSONObject("specialMap").put("legend", "Entity");
        // The word row has applytype "17", scope "1", template 0 and client-convertible pie
        // properties.
        long word = module("word", "3", "applytype", "17", "status", "1", "scope", "1", "comefrom", "1", "properties", pie.toJSONString());
        // analysisOnly (applytype "16", scope "2") and tpl (a non-zero template) are expected to
        // be left out of the repository list.
        module("analysisOnly", "62", "applytype", "16", "status", "1", "scope", "2", "comefrom", "3");
        module("tpl", "3", "applytype", "1", "status", "1", "scope", "1", "comefrom", "1", "template", 9L);
        List<Module> modules = ModuleServiceHelper.getModulesForRepository(seed.dmModelId);
        assertEquals(1, modules.size());
        assertEquals("pie", modules.get(0).getTypeNumber());
        // The three-argument getModule returns the properties already in client form, with the
        // legend under layout.
        JSONObject client = JSON.parseObject(ModuleServiceHelper.getModule(seed.dmModelId, word, null).getProperties());
        assertEquals("Entity", client.getJSONObject("layout").getString("legend"));

        // An enabled module cannot be deleted; it must be disabled first.
        assertTrue(ModuleServiceHelper.deleteModule(seed.dmModelId, word).getMessage().contains("已启用"));
        assertTrue(ModuleServiceHelper.setModuleStatus(seed.dmModelId, word, false).isSuccess());
        ResultInfo deleted = ModuleServiceHelper.deleteModule(seed.dmModelId, word);
        assertTrue(deleted.getMessage(), deleted.isSuccess());
        // After the delete the lookup returns null rather than a module.
        assertNull(ModuleServiceHelper.getModule(seed.dmModelId, word, null));

        long readOnly = module("ro", "3", "status", "0", "scope", "1", "comefrom", "1");
        // Right "2" lets the user read the row but not change it.
        restrict(readOnly, "2");
        assertEquals("您没有组件的写权限。", ModuleServiceHelper.setModuleStatus(seed.dmModelId, readOnly, true).getMessage());
        assertEquals("您没有组件的写权限。", ModuleServiceHelper.deleteModule(seed.dmModelId, readOnly).getMessage());
        // The refused delete must leave the row in place.
        assertTrue(QueryServiceHelper.exists("fidm_modulerepository", new QFilter[]{new QFilter("id", "=", readOnly)}));
    }

    @Test
    public void clientReportSectionCarriesPreviewMembersAndRenderedDocument() throws Exception {
        seed.fact("E1", "A1", "100");
        long e1 = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter[]{new QFilter("number", "=", "E1")}).getLong("id");
        JSONObject section = DisclosureDefaultJsonHelper.getDefaultJsonObejct(ModuleEnum.REPORT_SECTION);
        section.getJSONObject("specialMap").put("componentId", String.valueOf(seed.component("Account", "A1", "Process", "IRpt")));
        // A preview member for Entity stored on the section itself.
        section.getJSONObject("reportSection").getJSONArray("reportDims").add(JSON.parseObject(
                "{\"dim_number\":\"Entity\",\"member_id\":\"" + e1 + "\",\"member_number\":\"E1\"}"));
        long id = module("RS", "10", "status", "1", "scope", "1", "comefrom", "2", "properties", section.toJSONString());

        // Passing Entity=E1 as the preview member is expected to come back keyed by the Entity
        // dimension's id.
        Module m = ModuleServiceHelper.getModule(seed.dmModelId, id, Collections.singletonMap("Entity", e1));
        long entityDim = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{new QFilter("number", "=", "Entity")}).getLong("id");
        assertEquals(Collections.singletonMap(entityDim, e1), m.getPreViewDims());
        assertEquals(e1, JSON.parseObject(m.getProperties()).getJSONObject("property").getJSONObject("dimMembers").getLongValue("Entity"));
        // The chart template is a Base64-encoded Word document. Its first table's second row holds
        // the A1 name and the 100 fact rendered as "0.100".
        byte[] doc = Base64.getDecoder().decode(m.getChartTemplateData());
        try (XWPFDocument word = new XWPFDocument(new ByteArrayInputStream(doc))) {
            assertEquals("A1 name", word.getTables().get(0).getRow(1).getCell(0).getText());
            assertEquals("0.100", word.getTables().get(0).getRow(1).getCell(1).getText());
        }
    }
}
