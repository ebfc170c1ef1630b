/*
 * Covers the design-page data built by DisclosureDesignHelper. The first test builds the dataset
 * node returned for the F7 picker, adds a library module into a chapter and opens the module save
 * form. The second test loads a chapter's design data when a stored dataset no longer fits its
 * module. Datasets are seeded through FidmCase.dataset with member expressions over the model's
 * Entity and Account dimensions. Module properties are JSON strings that the helper parses and
 * rewrites.
 */
package kd.epm.far.business.fidm.design;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.far.business.fidm.chapter.FidmCase;

public class DisclosureDesignHelperTest extends FidmCase {

    @Test
    public void buildsDatasetNodeAndAddsLibraryModuleWithCopiedDataset() {
        long model = model();
        long tpl = template(model);
        long chapter = save("fidm_chapter", "model", model, "template", tpl, "number", "c1", "name", "c1").getLong("id");
        // Expression E.$Curs,A.$acc$ shapes the node: the columns are the two dimensions followed
        // by the value field FMONEY, the linked variable acc appears in varParams, and Entity is
        // the first dimension parameter.
        long ds = dataset(model, "DS1", "2", 0, "E.$Curs,A.$acc$");
        // acc is a model-wide variable (chapter id 0) with default A1, linked to DS1 on the next
        // line.
        long acc = save("fidm_disc_variable", "model", model, "number", "acc", "name", "acc", "valuetype", "1", "defaultvalue", "A1", "scope", "1", "chapterid", 0L).getLong("id");
        save("fidm_dataset_variable", "dataset", ds, "variable", acc);

        JSONObject f7 = (JSONObject) DisclosureDesignHelper.dsF7Result(model, chapter, load(ds, "fidm_dataset"), "dataset");
        assertEquals("dataset", f7.getString("primaryKey"));
        JSONObject node = f7.getJSONObject("data");
        assertEquals("[Entity, Account, FMONEY]", node.getJSONArray("columns").stream().map(c -> ((JSONObject) c).getString("number")).collect(Collectors.toList()).toString());
        assertEquals("acc", node.getJSONArray("varParams").getJSONObject(0).getString("number"));
        JSONObject dim = node.getJSONArray("dimParams").getJSONObject(0);
        assertEquals("Entity", dim.getString("number"));
        assertEquals("2", dim.getString("isDim"));

        long other = save("fidm_chapter", "model", model, "template", tpl, "number", "c2", "name", "c2").getLong("id");
        // DS2 belongs to chapter c2, so adding its module to chapter c1 must not reuse it.
        long own = dataset(model, "DS2", "1", other, "E.E1,A.A1");
        long module = save("fidm_modulerepository", "model", model, "number", "M1", "name", "lib point", "type", "1",
                "properties", "{\"id\":\"1\",\"type\":\"1\",\"name\":\"lib point\",\"dataset\":{\"id\":\"" + own + "\"}}").getLong("id");
        // moduleAddItem returns a new item with its own id, copyfrom pointing at the library
        // module, and a copied dataset now owned by chapter c1.
        JSONObject item = DisclosureDesignHelper.moduleAddItem(model, chapter, "{\"id\":\"" + module + "\"}", "3");
        assertEquals(String.valueOf(module), item.getJSONObject("copyfrom").getString("id"));
        assertNotEquals(String.valueOf(module), item.getString("id"));
        long copied = item.getJSONObject("dataset").getLong("id");
        assertNotEquals(own, copied);
        assertEquals(chapter, load(copied, "fidm_dataset").getLong("chapterid"));

        FormView view = new FormView(new FormShowParameter(), null);
        // saveModule opens fidm_modulesave and packs the item's dataset id and properties into the
        // inputEnityParam JSON string.
        DisclosureDesignHelper.saveModule(view, new AbstractFormPlugin() { }, model, "{\"item\":" + item.toJSONString() + "}");
        FormShowParameter shown = view.shownForms.get(0);
        assertEquals("fidm_modulesave", shown.getFormId());
        JSONObject input = JSON.parseObject((String) shown.getCustomParam("inputEnityParam"));
        assertEquals(copied, input.getLongValue("datasetid"));
        assertEquals(item.getString("id"), JSON.parseObject(input.getString("properties")).getString("id"));
    }

    @Test
    public void loadKeepsStoredColumnsWhenTheDatasetNoLongerChecks() {
        long model = model();
        long chapter = save("fidm_chapter", "model", model, "template", template(model), "number", "c1", "name", "c1").getLong("id");
        // The stored module already lists column FMONEY in its dataset detail, while the dataset
        // itself uses expression E.All,A.A1.
        long ds = dataset(model, "DS1", "2", 0, "E.All,A.A1");
        long module = save("fidm_modulerepository", "model", model, "number", "M1", "name", "pt", "type", "1", "properties",
                "{\"id\":\"1\",\"type\":\"1\",\"name\":\"pt\",\"dataset\":{\"id\":\"" + ds + "\",\"detail\":[{\"number\":\"FMONEY\"}]}}").getLong("id");
        addModule(load(chapter, "fidm_chapter"), module, "k1");

        List<String> tips = new ArrayList<>();
        // Loading adds one tip for this module yet still returns the item with its stored detail
        // column FMONEY.
        Map<String, Object> data = DisclosureDesignHelper.getDataInit(model, chapter, false, tips);
        assertEquals(1, tips.size());
        JSONObject item = ((List<JSONObject>) data.get("itemList")).get(0);
        assertEquals("FMONEY", item.getJSONObject("dataset").getJSONArray("detail").getJSONObject(0).getString("number"));
    }
}
