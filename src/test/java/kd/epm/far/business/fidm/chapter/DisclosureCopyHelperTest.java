/*
 * Checks that DisclosureCopyHelper.copyChapter(oldId, newId) fills an existing target chapter with
 * the source chapter's variables, datasets with their single rows, module entries, word history
 * and stored .docx. Modules are cloned with new ids and new bookmark keys. Every place that named
 * the old module id or key must then name the new pair: module properties, history content and the
 * Word bookmark.
 */
package kd.epm.far.business.fidm.chapter;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Date;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DisclosureCopyHelperTest extends FidmCase {

    @Test
    public void copiesVariablesDatasetsModulesDesignAndWordBookmarks() throws Exception {
        long model = model();
        // Module 555 stores its own id in its properties, so the clone's properties must be
        // rewritten to the clone's id.
        save("fidm_modulerepository", "id", 555L, "model", model, "name", "m", "properties", "{id:'555',type:'14'}");
        // The uploaded document wraps its first paragraph in bookmark oldkey, the same key as the
        // chapter's module entry.
        String url = upload("/fidm/old.docx", docx("oldkey", "text"));
        long oldId = addModule(save("fidm_chapter", "model", model, "name", "c1", "url", url, "savewordtype", "3", "modifytime", new Date()), 555L, "oldkey").getLong("id");
        long newId = save("fidm_chapter", "model", model, "name", "c2").getLong("id");
        save("fidm_disc_variable", "chapterid", oldId, "model", model, "number", "v1");
        long ds = save("fidm_dataset", "chapterid", oldId, "discmodel", model, "number", "ds1").getLong("id");
        save("fidm_dataset_single", "dataset", ds, "number", "s1");
        // History content refers to module 555 and key oldkey; after the copy it must name the new
        // module and key instead.
        save("fidm_word_history", "model", model, "chapterid", oldId, "reportId", 0L, "type", "3",
                "content", "{m:555,k:'oldkey'}", "modifytime", new Date());

        DisclosureCopyHelper.copyChapter(oldId, newId);

        DynamicObject copy = load(newId, "fidm_chapter");
        DynamicObjectCollection rows = copy.getDynamicObjectCollection("entryentity");
        assertEquals(1, rows.size());
        long newMid = rows.get(0).getLong("module.id");
        String newKey = rows.get(0).getString("key");
        // The cloned module gets a new id; its properties carry that id and a bookmark key equal
        // to the entry row's key.
        assertNotEquals(555L, newMid);
        JSONObject props = JSON.parseObject(load(newMid, "fidm_modulerepository").getString("properties"));
        assertEquals(String.valueOf(newMid), props.getString("id"));
        assertEquals(newKey, props.getJSONObject("bookmark").getString("key"));
        assertTrue(exists("fidm_disc_variable", "chapterid", newId));
        DynamicObject newDs = QueryServiceHelper.queryOne("fidm_dataset", "id", new QFilter("chapterid", "=", newId).toArray());
        assertTrue(exists("fidm_dataset_single", "dataset", newDs.getLong("id")));
        String html = QueryServiceHelper.queryOne("fidm_word_history", "content", new QFilter("chapterid", "=", newId).toArray()).getString("content");
        // Exact match: only the id and key are replaced, and the rest of the content is kept as it
        // was.
        assertEquals("{m:" + newMid + ",k:'" + newKey + "'}", html);
        // The copy stores its own file, whose first bookmark is renamed to the new key.
        assertNotEquals(url, copy.getString("url"));
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(file(copy.getString("url"), false)))) {
            assertEquals(newKey, doc.getParagraphs().get(0).getCTP().getBookmarkStartArray(0).getName());
        }
    }
}
