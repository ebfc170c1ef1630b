/*
 * Checks HtmlReplaceHelper on bookmark inputs in editor HTML. replaceBookmark swaps each input for
 * the rendered content of its module node (text, image or table), looked up by bookmark key.
 * changeBookmarkElement does the reverse, turning rendered modules back into inputs labelled
 * {{name}}. The tests also cover reading bookmark entries back out, converting sized inputs to
 * images, and replacing the ticket value in image URLs.
 */
package kd.epm.far.business.fidm.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.fidm.word.WordDocs;
import kd.epm.far.business.fidm.word.dto.WordImageNode;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.dto.WordTextNode;

public class HtmlReplaceHelperTest extends FarTestCase {

    private static String input(String key, String name) {
        // The id is the key that replaceBookmark looks up in the node map; the value shows the
        // module name in double braces.
        return "<input class=\"bookmark\" type=\"button\" id=\"" + key + "\" value=\"{{" + name + "}}\">";
    }

    /** A node the way the preview builds one per module: id = bookmark key, userFlag = name, id, type. */
    private static <T extends WordNode> T node(T node, String key, String moduleId, String name, String type) {
        // The result code is "0000" for every node built here.
        node.setId(key);
        node.setDataModeuleId(moduleId);
        node.setDataModeuleResultCode("0000");
        Map<String, String> flag = new HashMap<>();
        flag.put("moduleName", name);
        flag.put("moduleId", moduleId);
        flag.put("moduleType", type);
        node.setUserFlag(flag);
        return node;
    }

    @Test
    public void replacesBookmarksWithModuleContentAndMarksMissingOnes() {
        // Four bookmarks, the last of which (module9) has no node in the map.
        String html = "<p>Revenue is " + input("module1", "Revenue") + " yuan.</p><p>" + input("module2", "Chart")
                + "</p><p>" + input("module3", "Tbl") + "</p><p>" + input("module9", "Gone") + "</p>";
        Map<String, WordNode> nodes = new LinkedHashMap<>();
        WordTextNode var = node(new WordTextNode(), "module1", "1", "Revenue", "1");
        var.setContent("1,234.50");
        nodes.put("module1", var);
        WordImageNode image = node(new WordImageNode(), "module2", "2", "Chart", "3");
        image.setWidth(100);
        image.setHeight(50);
        nodes.put("module2", image);
        // Module type 14, holding a one-row table node.
        nodes.put("module3", node(WordDocs.table(new String[] {"Cash", "100"}), "module3", "3", "Tbl", "14"));

        Element body = Jsoup.parse(HtmlReplaceHelper.replaceBookmark(html, nodes, false)).body();
        // The text node's content replaces the input inline and leaves the surrounding sentence
        // intact.
        assertEquals("Revenue is 1,234.50 yuan.", body.child(0).text());
        // The replacement element keeps the bookmark key as its id and records the module id.
        assertEquals("1", body.getElementById("module1").attr("data-module-id"));
        Element img = body.getElementById("module2");
        assertEquals("img", img.tagName());
        // The image source is a placeholder built from module id 2, not a fetchable URL.
        assertEquals("imagewordmoduleid2", img.attr("src"));
        // A node width of 100 is expected as width 128.0 in the markup.
        assertEquals("128.0", img.attr("width"));
        Element table = body.getElementById("module3");
        assertEquals("table", table.tagName());
        assertEquals("Cash 100", table.text());
        Element missing = body.getElementById("module9");
        // A missing module is shown as its name followed by Module Not Find! on a yellow
        // background, not dropped.
        assertEquals("Gone:Module Not Find!", missing.text());
        assertTrue(missing.attr("style").contains("background-color:#FFFF00"));

        // Reads the bookmarks from the replaced HTML, so each entry reports the element's tag name
        // and module id.
        List<Map<String, String>> found = HtmlReplaceHelper.getBookmarkEntitys(body.html());
        assertEquals("img", found.stream().filter(m -> "module2".equals(m.get("id"))).findFirst().get().get("tagName"));
        assertEquals("3", found.stream().filter(m -> "module3".equals(m.get("id"))).findFirst().get().get("moduleId"));
    }

    @Test
    public void turnsRenderedModulesBackIntoEditableBookmarks() {
        Map<String, JSONObject> items = new HashMap<>();
        items.put("2", JSONObject.parseObject("{id:'2',name:'Chart'}"));
        // The table's item is supplied under both its bookmark key and its module id.
        items.put("module3", JSONObject.parseObject("{id:'3',name:'Tbl'}"));
        items.put("3", JSONObject.parseObject("{id:'3',name:'Tbl'}"));
        String html = "<p><img id=\"module2\" data-module-id=\"2\" src=\"x\" width=\"100\"></p>"
                + "<table id=\"module3\"><tbody><tr><td>Cash</td></tr></tbody></table>";
        Element body = Jsoup.parse(HtmlReplaceHelper.changeBookmarkElement(html, items)).body();
        Element chart = body.getElementById("module2");
        // The image becomes an input that keeps id module2 and shows the module name in braces.
        assertEquals("input", chart.tagName());
        assertEquals("{{Chart}}", chart.val());
        // The table turns into a p holding the input, so body's second child is a paragraph.
        assertEquals("p", body.child(1).tagName());
        assertEquals("{{Tbl}}", body.getElementById("module3").val());

        String sized = "<p><input id=\"module2\" width=\"100\" height=\"50\" type=\"button\" value=\"x\"></p>"
                + "<p><img src=\"/img?kd_cs_ticket=old\"></p>";
        // Converts the sized input back to an img, then swaps the kd_cs_ticket value old for NEW
        // in image sources.
        Element restored = Jsoup.parse(HtmlReplaceHelper.replaceImageTicket(
                HtmlReplaceHelper.replaceInputToIamge(sized), "NEW")).body();
        assertEquals("img", restored.getElementById("module2").tagName());
        assertEquals("/img?kd_cs_ticket=NEW", restored.select("img").get(1).attr("src"));
    }
}
