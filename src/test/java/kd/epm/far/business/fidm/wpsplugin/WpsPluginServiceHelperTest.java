/*
 * Follows one chapter record through WpsPluginServiceHelper. dataInit opens the chapter and
 * reports a tip, and saveTemplateChapter stores an uploaded edit with its item bookmarks.
 * Reopening the chapter then gives no tip, and dataMiddle wraps a type and url. Each step reads
 * the fidm_chapter record that the step before it saved.
 */
package kd.epm.far.business.fidm.wpsplugin;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.chapter.FidmCase;

public class WpsPluginServiceHelperTest extends FidmCase {

    @Test
    public void opensChapterCopyAndSavesUploadedDocument() {
        long model = model();
        long tpl = template(model);
        String url = upload("/fidm/c.docx", docx(null, "WebSaved"));
        // The chapter starts with savewordtype "3" and a url to a document reading "WebSaved".
        long chapter = save("fidm_chapter", "model", model, "template", tpl, "number", "c1", "name", "Chapter", "url", url, "savewordtype", "3").getLong("id");
        List<String> tips = new ArrayList<>();

        // dataInit appends its notices to the caller's list; this chapter gets exactly one.
        JSONObject init = WpsPluginServiceHelper.dataInit(model, chapter, false, tips, null);
        JSONObject page = init.getJSONObject("pageConfig");
        assertEquals(String.valueOf(chapter), page.getString("id"));
        assertEquals("c1", page.getString("number"));
        // The wpsUrl is a temp file holding the chapter's current text.
        assertEquals("WebSaved", text(file(page.getString("wpsUrl"), true)));
        assertEquals(1, tips.size());

        // The edited document is uploaded as a temp file, and its url replaces saveUploadUrl in
        // the page config sent back.
        page.put("saveUploadUrl", DisclosureFileHelper.uploadTempFile(new ByteArrayInputStream(docx(null, "EditedInWps")), "x", DisclosureFileHelper.getUrlPrefix()));
        JSONObject args = new JSONObject();
        args.put("pageConfig", page);
        args.put("itemList", JSONArray.parseArray("[{id:'77',name:'m',type:'14'}]"));
        // The bookmark is linked to item 77 through itemId and has key "k77".
        args.put("bookmarkList", JSONArray.parseArray("[{itemId:'77',key:'k77'}]"));
        assertTrue(WpsPluginServiceHelper.saveTemplateChapter(model, chapter, args.toJSONString()));

        DynamicObject saved = load(chapter, "fidm_chapter");
        // After saving, the url points to a stored file with the edited text, savewordtype is 2,
        // and the first entry row keeps the bookmark key.
        assertEquals("EditedInWps", text(file(saved.getString("url"), false)));
        assertEquals(2, saved.getInt("savewordtype"));
        assertEquals("k77", saved.getDynamicObjectCollection("entryentity").get(0).getString("key"));
        tips.clear();
        // Opening the saved chapter again adds no tip.
        WpsPluginServiceHelper.dataInit(model, chapter, false, tips, null);
        assertTrue(tips.isEmpty());

        // dataMiddle puts "DATA_MIDDLE" as dataType and the given url under data.url.
        JSONObject middle = WpsPluginServiceHelper.dataMiddle("docx", "u");
        assertEquals("DATA_MIDDLE", middle.getString("dataType"));
        assertEquals("u", middle.getJSONObject("data").getString("url"));
    }
}
