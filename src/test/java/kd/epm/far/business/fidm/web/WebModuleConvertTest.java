/*
 * Checks how web-editor module items become chart and preview data. resetDataResultByWebData
 * copies each item's edited data into its dataResult, and convertToHtml then turns an item into
 * the payload for its chart type or into an error code. createPreviewHtml fills bookmark inputs in
 * chapter HTML with report values stored in word history, and savePreviewHtml with
 * getChapterPreviewJsonObject stores the preview and reads it back.
 */
package kd.epm.far.business.fidm.web;

import static org.junit.Assert.*;

import org.jsoup.Jsoup;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.far.business.fidm.chapter.FidmCase;
import kd.epm.far.business.fidm.html.dto.HtmlNode;
import kd.epm.far.business.fidm.html.dto.HtmlPreviewNode;

public class WebModuleConvertTest extends FidmCase {

    @Test
    public void webEditedChartDataIsStoredAndConvertedBackForTheChart() {
        // Three items: a type 5 chart whose web data has new axes and series, a type 3 item with
        // name/value pairs, and a type 3 item whose data result already failed with code 0002.
        JSONArray items = JSONArray.parseArray("[{type:'5',dataResult:{code:'0000',data:{data:{xAxis:['old'],series:[]}}},"
                + "data:{yAxis:['a','b'],series:[{name:'s',type:'x',data:['1','2.5']}]}},"
                + "{type:'3',dataResult:{code:'0000',data:{data:[]}},data:[{name:'p',value:'3'}]},"
                + "{type:'3',dataResult:{code:'0002',message:'boom',data:{data:[]}},data:[{name:'q',value:'4'}]}]");
        WebModuleRefreshHelper.resetDataResultByWebData(items);
        JSONObject bar = items.getJSONObject(0), pie = items.getJSONObject(1), failed = items.getJSONObject(2);

        JSONObject chart = WebModuleConvert.convertToHtml(bar).getJSONObject("data");
        // The y axis comes from the web-edited data, not from the older dataResult holding the old
        // x axis.
        assertEquals("[\"a\",\"b\"]", chart.getJSONArray("yAxis").toJSONString());
        JSONObject series = chart.getJSONArray("series").getJSONObject(0);
        // Series type x is rewritten to bar, string values become numbers so 2.5 reads back as a
        // double, and labels are placed inside.
        assertEquals("bar", series.getString("type"));
        assertEquals(2.5, series.getJSONArray("data").getDoubleValue(1), 0);
        assertEquals("inside", series.getJSONObject("label").getString("position"));
        assertEquals(3, WebModuleConvert.convertToHtml(pie).getJSONArray("data").getJSONObject(0).getIntValue("value"));
        // A failed data result converts to code 0001 with its original message, and its empty data
        // is not replaced by the web data.
        JSONObject error = WebModuleConvert.convertToHtml(failed);
        assertEquals("0001", error.getString("code"));
        assertEquals("boom", error.getString("message"));
        assertEquals(0, failed.getJSONObject("dataResult").getJSONObject("data").getJSONArray("data").size());
        // A bare type 1 item with no data result also converts to code 0001.
        assertEquals("0001", WebModuleConvert.convertToHtml(JSONObject.parseObject("{type:'1'}")).getString("code"));
    }

    @Test
    public void previewHtmlShowsReportResultsAtTheirBookmarks() {
        long model = model();
        String item = "{id:'9',name:'Rev',type:'1',bookmark:{key:'module9'},dataResult:{code:'0000',data:{singleValue:1234.5}}}";
        // Word history for report 7, chapter 8 holds one item whose bookmark key module9 matches
        // the id of the input in the HTML below.
        save("fidm_word_history", "model", model, "reportid", 7L, "chapterid", 8L, "type", "1", "content", "{itemList:[" + item + "]}");
        HtmlNode source = new HtmlNode("<p>Revenue <input class=\"bookmark\" type=\"button\" id=\"module9\" value=\"{{Rev}}\"></p>", "", "");
        WebHtmlService service = new WebHtmlService();
        HtmlPreviewNode preview = service.createPreviewHtml(model, 7L, 8L, source);
        // The {{Rev}} input is replaced by the single value 1234.5, written with a thousands
        // separator and two decimals.
        assertEquals("Revenue 1,234.50", Jsoup.parse(preview.getHtmlNode().getHtml()).text());
        // There is no history for chapter 99, so the HTML comes back unchanged.
        assertEquals(source.getHtml(), service.createPreviewHtml(model, 7L, 99L, source).getHtmlNode().getHtml());

        service.savePreviewHtml(model, 7L, 8L, "/u", preview);
        HtmlPreviewNode stored = JSONObject.parseObject(service.getChapterPreviewJsonObject(7L, 8L).getString("content"), HtmlPreviewNode.class);
        assertEquals(preview.getHtmlNode().getHtml(), stored.getHtmlNode().getHtml());
    }
}
