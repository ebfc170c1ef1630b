/*
 * Runs the web editor's load-and-save cycle for a template chapter. dataInit builds the editor
 * payload from the chapter's stored Word file. saveTemplateChapter takes the editor JSON back and
 * writes module rows, bookmark references, the body file and a history row. Later steps check that
 * the next load shows the save, that saving with no items deletes their modules, and that an
 * unusable dataset or a mismatched page id makes the save fail.
 */
package kd.epm.far.business.fidm.web;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.fidm.chapter.FidmCase;

public class WebServiceHelperTest extends FidmCase {

    @Test
    public void loadsAndSavesTemplateChapterInWebEditor() {
        long model = model();
        long tpl = template(model);
        String url = upload("/fidm/c.docx", docx(null, "OpeningText"));
        long chapter = save("fidm_chapter", "model", model, "template", tpl, "number", "c1", "name", "Chapter", "url", url, "savewordtype", "3").getLong("id");
        List<String> tips = new ArrayList<>();

        // The dataInit result goes through the vue helper before its fields are read; tips
        // collects warnings and stays empty for this chapter.
        JSONObject init = vue(WebServiceHelper.dataInit(model, chapter, false, tips, null));
        assertEquals("DATA_INIT", init.getString("dataType"));
        JSONObject page = init.getJSONObject("pageConfig");
        assertEquals(String.valueOf(chapter), page.getString("id"));
        assertTrue(page.getString("html"), page.getString("html").contains("OpeningText"));
        assertEquals("T1", init.getJSONObject("template").getString("number"));
        assertEquals("Chapter", init.getJSONArray("chapter").getJSONObject(0).getString("name"));
        assertTrue(tips.isEmpty());

        // Item id 4242 becomes the module repository id, and the bookmark list links that item to
        // key bm1.
        JSONObject item = JSONObject.parseObject("{id:'4242',number:'VAR01',name:'point',type:'1'}");
        page.put("html", "<p>SavedBody</p>");
        JSONObject args = new JSONObject();
        args.put("pageConfig", page);
        args.put("itemList", new JSONArray(java.util.Collections.singletonList(item)));
        args.put("bookmarkList", JSONArray.parseArray("[{itemId:'4242',key:'bm1'}]"));
        assertTrue(WebServiceHelper.saveTemplateChapter(model, chapter, args.toJSONString()));

        DynamicObject saved = load(chapter, "fidm_chapter");
        assertEquals("bm1", saved.getDynamicObjectCollection("entryentity").get(0).getString("key"));
        assertEquals(4242L, saved.getDynamicObjectCollection("entryentity").get(0).getLong("module.id"));
        assertEquals("point", load(4242L, "fidm_modulerepository").getString("name"));
        // The saved body replaces the chapter's Word file, and a history row of type 3 keeps the
        // same content.
        assertEquals("SavedBody", text(file(saved.getString("url"), false)));
        assertTrue(QueryServiceHelper.queryOne("fidm_word_history", "content", new QFilter("chapterid", "=", chapter).and("type", "=", "3").toArray())
                .getString("content").contains("SavedBody"));
        JSONObject again = vue(WebServiceHelper.dataInit(model, chapter, false, tips, null));
        assertTrue(again.getJSONObject("pageConfig").getString("html").contains("SavedBody"));
        assertEquals("4242", again.getJSONArray("itemList").getJSONObject(0).getString("id"));

        // Attaching a dataset built from a member list the save cannot resolve makes it fail with
        // a message that starts with the item name point.
        item.put("dataset", JSONObject.parseObject("{id:'" + dataset(model, "BAD", "1", chapter, "E.$nope$,A.A1") + "'}"));
        assertTrue(failure(() -> WebServiceHelper.saveTemplateChapter(model, chapter, args.toJSONString())).startsWith("point:"));
        args.put("itemList", new JSONArray());
        // Saving with an empty item list deletes the module row and clears the chapter's reference
        // entries.
        assertTrue(WebServiceHelper.saveTemplateChapter(model, chapter, args.toJSONString()));
        assertNull(load(4242L, "fidm_modulerepository"));
        assertTrue(load(chapter, "fidm_chapter").getDynamicObjectCollection("entryentity").isEmpty());

        // A page id that does not match the chapter makes the save fail with a message naming the
        // chapter.
        page.put("id", "1");
        assertTrue(failure(() -> WebServiceHelper.saveTemplateChapter(model, chapter, args.toJSONString())).contains("Chapter"));
    }
}
