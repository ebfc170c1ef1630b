/*
 * Converts between HTML tables and the Word table node model, in both directions. getTableNodes
 * cleans the HTML string, parses it with Jsoup and hands each table directly under the body to
 * HtmlConvert.createTableNode. toNewTableHtml and toTableHtml go the other way: they build a
 * table/tbody/tr/td tree whose cell contents are rendered by HtmlParagraphHelper. After each row
 * is built, resetTdRowspan may strip that row's rowspan attributes. An exception while building is
 * logged, and whatever table element exists at that point is still returned.
 */
package kd.epm.far.business.fidm.html.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.html.HtmlConvert;
import kd.epm.far.business.fidm.html.base.HtmlUtils;
import kd.epm.far.business.fidm.word.base.WordConstants;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordParagraphNode;
import kd.epm.far.business.fidm.word.dto.WordTableCellNode;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.dto.WordTableRowNode;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class HtmlTableHelper {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(HtmlTableHelper.class);

    /**
     * Only direct children of body are checked, so a table wrapped in a div or nested in another
     * table is not picked up. The tuple holds the node list and the parsed body, which lets the
     * caller keep editing the same DOM; its third slot is always null. Empty input gives an empty
     * list and a null body.
     */
    public static Tuple<List<WordTableNode>, Element, String> getTableNodes(String html) {
        List<WordTableNode> tableNodes = new ArrayList<>(100);

        if (StringUtils.isEmpty(html)) return new Tuple(tableNodes, null, null);

        html = HtmlSpecilCharHelper.convertToHtmlTextByEmptyChar(html);

        HtmlConvert htmlConvert = new HtmlConvert();
        Document doc = Jsoup.parse(html);
        Element body = doc.body();
        WordTableNode tableNode = null;
        for (Element element : body.children()) {
            String tagName = element.tagName().toLowerCase();
            if ("table".equals(tagName)) {
                tableNode = htmlConvert.createTableNode(element, true);
                if (tableNode != null) {
                    tableNodes.add(tableNode);
                }
            }
        }

        return new Tuple(tableNodes, body, null);
    }

    /**
     * Builds the table in a throwaway empty document and returns that body's HTML through
     * convertToHtmlBody. A null node gives "". A non-empty id replaces any id that
     * setCommonElementAttribute already put on the table, because Jsoup attr overwrites.
     */
    public static String toNewTableHtml(WordTableNode tableNode, String id) {
        String html = "";
        if (tableNode == null) {
            return html;
        }
        Document doc = Jsoup.parse("");
        Element body = doc.body();
        Element tableElement = toTableHtml(tableNode, body);
        if (tableElement == null) return "";
        if (StringUtils.isNotEmpty(id)) {
            tableElement.attr("id", id);
        }
        return HtmlSpecilCharHelper.convertToHtmlBody(body.html());
    }

    /**
     * The table is appended to parent only after its own attributes are set. An exception before
     * that point returns a detached table, while a later exception leaves a partly filled table
     * inside parent.
     */
    public static Element toTableHtml(WordTableNode tableNode, Element parent) {
        Element table = new Element("table");
        try {
            Map<String, String> tableStyleData = new LinkedHashMap<>(2);
            tableStyleData.put("border-collapse", "collapse");
            tableStyleData.put("border-style", "none");
            // A width of zero or less falls back to a near-full percentage. A percentage width is
            // stored as a fraction, so 0.5 becomes "50.0%". Any other width type uses getHtmlWidth
            // in px.
            if (tableNode.getWidth() <= 0) {
                tableStyleData.put("width", "99.7797%");
            } else {
                if (WordConstants.WordWidthType.Percentage.getType() == tableNode.getWidthType()) {
                    tableStyleData.put("width", tableNode.getWidth() * 100 + "%");
                } else {
                    tableStyleData.put("width", tableNode.getHtmlWidth() + "px");
                }
            }

            if (tableNode.getAlignment() == 2) { //CENTER
                tableStyleData.put("float", "none");
                tableStyleData.put("margin-left", "auto");
                tableStyleData.put("margin-right", "auto");
            } else if (tableNode.getAlignment() == 3) {//RIGHT
                tableStyleData.put("float", "right");
                tableStyleData.put("margin-left", "auto");
                tableStyleData.put("margin-right", "auto");
            } else {
                // Only a table that is neither centred nor right-aligned gets its left indent,
                // scaled by 36.14/567: an indent of 567 gives 36.14px and 1134 gives 72.28px.
                if (tableNode.getLeftInd() != 0) {
                    tableStyleData.put("margin-left", (tableNode.getLeftInd()) * 36.14 / 567 + "px");
                }
            }

            HtmlUtils.setCommonElementAttribute(tableNode, table);
            // This is set after setCommonElementAttribute, so it replaces any style that call may
            // have written.
            table.attr("style", HtmlUtils.toStyle(tableStyleData));
            table.attr("border", "1");
            // The bookmark class needs both a node id and a data module id; either one alone is
            // not enough.
            if (StringUtils.isNotEmpty(tableNode.getId())
                && StringUtils.isNotEmpty(tableNode.getDataModeuleId())) {
                table.attr("class", "bookmark");
            }

            parent.appendChild(table);
            parent = table;

            Element tbody = new Element("tbody");
            parent.appendChild(tbody);
            // Null rows and cells are skipped. A child of the wrong type throws
            // ClassCastException, which lands in the outer catch and stops all further rows.
            for (int rowIndex = 0; rowIndex < tableNode.getChilds().size(); rowIndex++) {
                WordTableRowNode rowNode = (WordTableRowNode) tableNode.getChilds().get(rowIndex);
                if (rowNode == null) {
                    continue;
                }
                Element tr = new Element("tr");
                Map<String, String> rowStyleData = new LinkedHashMap<>(2);
                if (rowNode.getHeight() > 0) {
                    rowStyleData.put("height", rowNode.getHtmlHeight() + "px");
                }
                if (rowStyleData.size() > 0) {
                    tr.attr("style", HtmlUtils.toStyle(rowStyleData));
                }

                tbody.appendChild(tr);
                for (int cellIndex = 0; cellIndex < rowNode.getChilds().size(); cellIndex++) {
                    WordTableCellNode cellNode = (WordTableCellNode) rowNode.getChilds().get(cellIndex);
                    if (cellNode == null) {
                        continue;
                    }
                    Element td = new Element("td");
                    Map<String, String> cellStyleData = new LinkedHashMap<>(2);

                    if (StringUtils.isNotEmpty(cellNode.getFontColor())) {
                        cellStyleData.put("color", cellNode.getFontColor());
                    }

                    if (StringUtils.isNotEmpty(cellNode.getHightlightColor())) {
                        cellStyleData.put("background-color", cellNode.getHightlightColor());
                    }
                    // A width of zero still passes this test and produces a width entry.
                    if (cellNode.getWidth() >= 0) {
                        if (WordConstants.WordWidthType.Percentage.getType() == cellNode.getWidthType()) {
                            cellStyleData.put("width", (cellNode.getWidth() * 100) + "%");
                        } else {
                            cellStyleData.put("width", cellNode.getHtmlWidth() + "px");
                        }
                    }
                    cellStyleData.put("word-break", "break-all");
                    // Border styles are merged after width and word-break, so any key they share
                    // overrides the earlier value.
                    cellStyleData.putAll(HtmlTableCellHelper.toTableCellBorderStyles(cellNode));

                    // Padding comes from the table-level margins, so every cell gets the same
                    // padding.
                    if (tableNode.getMargins() != null) {
                        String marginStr = HtmlTableCellHelper.getCellMargin(tableNode.getMargins());
                        if (!StringUtils.isEmpty(marginStr)) {
                            cellStyleData.put("padding", marginStr);
                        }
                    }

                    if (cellStyleData.size() > 0) {
                        td.attr("style", HtmlUtils.toStyle(cellStyleData));
                    }

                    // Spans of 1 or less are left off because a missing attribute already means a
                    // span of 1.
                    if (cellNode.getColumnSpan() > 1) {
                        td.attr("colspan", String.valueOf(cellNode.getColumnSpan()));
                    }

                    if (cellNode.getRowSpan() > 1) {
                        td.attr("rowspan", String.valueOf(cellNode.getRowSpan()));
                    }
                    tr.appendChild(td);
                    for (WordNode paragraph : cellNode.getChilds()) {
                        WordParagraphNode paragraphNode = (WordParagraphNode) paragraph;
                        if (paragraphNode == null) {
                            continue;
                        }
                        HtmlParagraphHelper.toParagraphHtml(paragraphNode, td);
                    }
                }

                // Runs once per row, after all of that row's cells exist, because it compares
                // every cell's rowspan.
                resetTdRowspan(tr);
            }
        } catch (Exception ex) {
            logger.error("dm html createtable error", ex);
        }

        return table;
    }

    /**
     处理rowspan可以合并成功的情况：整行单元格rowspan相同时移除rowspan
     */
    private static void resetTdRowspan(Element tr) {
        // Nothing changes unless the first cell has a rowspan and every cell matches it. For
        // example, "2","2","2" removes all three, while "2","2","3" or a cell with no rowspan
        // keeps them all.
        if (tr == null) {return;}
        Element fisrtTd = tr.children().first();
        if (fisrtTd == null) return;
        String fisrtRowspan = fisrtTd.attr("rowspan");
        if (StringUtils.isEmpty(fisrtRowspan)) {
            return;
        }
        for (Node tdItem : tr.children()) {
            Element td = (Element) tdItem;
            if (td == null) continue;
            String rowspanTd = td.attr("rowspan");
            if (StringUtils.isEmpty(rowspanTd)) {
                return;
            } else if (!fisrtRowspan.equals(rowspanTd)) {
                return;
            }
        }

        // Reached only when the loop above found no missing or different value.
        for (Node tdItem : tr.children()) {
            Element td = (Element) tdItem;
            if (td == null) continue;
            td.removeAttr("rowspan");
        }
    }

}
