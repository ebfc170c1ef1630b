/*
 * Checks that HtmlTocHelper.refreshToc rebuilds the mce-toc block from the document's headings. It
 * replaces the stale entries with links nested one list level per heading level and makes the
 * block non-editable.
 */
package kd.epm.far.business.fidm.html.helper;

import static org.junit.Assert.assertEquals;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.junit.Test;

import kd.epm.far.business.FarTestCase;

public class HtmlTocHelperTest extends FarTestCase {

    @Test
    public void rebuildsTocFromHeadingsWithNestedLinks() {
        String html = "<div class=\"mce-toc\" id=\"module5\" data-module-id=\"5\"><h2>目录</h2><ul><li>old</li></ul></div>"
                + "<h1>Intro</h1><h2 id=\"part-a\">Part A</h2><h3>Detail</h3><h1>End</h1><p>text</p>";
        Element body = Jsoup.parse(HtmlTocHelper.refreshToc(html)).body();
        Element toc = body.getElementById("module5");
        assertEquals("false", toc.attr("contenteditable"));
        assertEquals("目录", toc.select("h2").text());
        Elements links = toc.select("a");
        // Four links: the TOC's own h2 caption is left out, and the old li is gone.
        assertEquals(4, links.size());
        assertEquals("#part-a", links.get(1).attr("href"));
        assertEquals("Part A", links.get(1).text());
        // Intro had no id, so one is assigned to it and the link points to that id.
        assertEquals("#" + body.select("h1").first().id(), links.get(0).attr("href"));
        // Detail (h3) sits three lists deep, and End (h1) is back at the top level.
        assertEquals(3, links.get(2).parents().stream().filter(e -> "ul".equals(e.tagName())).count());
        assertEquals(1, links.get(3).parents().stream().filter(e -> "ul".equals(e.tagName())).count());
        assertEquals("End", links.get(3).text());
    }
}
