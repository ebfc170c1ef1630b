/*
 * Converts HTML fragments into a Word node tree and back, using jsoup for parsing. fromHtml looks
 * only at the direct children of the body. A table-of-contents div is rewritten into a bookmark
 * paragraph; paragraph-like tags go first through list handling and then, if that yields nothing,
 * through single-paragraph conversion; tables go through createTableNode. HTML lengths become Word
 * lengths by multiplying by 15.5. itemPropertyList is shared with the text and cell helpers for
 * every conversion. toHtml walks the root's children and hands paragraph and table nodes to their
 * HTML helpers.
 */
package kd.epm.far.business.fidm.html;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.html.base.HtmlUtils;
import kd.epm.far.business.fidm.html.helper.HtmlFontHelper;
import kd.epm.far.business.fidm.html.helper.HtmlParagraphHelper;
import kd.epm.far.business.fidm.html.helper.HtmlSpecilCharHelper;
import kd.epm.far.business.fidm.html.helper.HtmlTableCellHelper;
import kd.epm.far.business.fidm.html.helper.HtmlTableHelper;
import kd.epm.far.business.fidm.html.helper.HtmlTextHelper;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.business.fidm.word.base.WordConstants;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordPageBreakNode;
import kd.epm.far.business.fidm.word.dto.WordParagraphNode;
import kd.epm.far.business.fidm.word.dto.WordRootNode;
import kd.epm.far.business.fidm.word.dto.WordTableCellBorders;
import kd.epm.far.business.fidm.word.dto.WordTableCellNode;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.dto.WordTableRowNode;
import kd.epm.far.business.fidm.word.dto.WordTextNode;
import kd.epm.far.business.fidm.word.helper.WordWidthHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.GlobalIdUtil;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/***
 * html转换类
 *
 *
 */
public class HtmlConvert {
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(HtmlConvert.class);
    /**
     * Passed to every text and cell helper call; the constructors keep it non-null, defaulting to
     * an empty insertion-ordered map.
     */
    private Map<String, JSONObject> itemPropertyList = new LinkedHashMap<>(2);

    public HtmlConvert() {

    }

    /**
     * A null argument is replaced with an empty map so the helpers never receive null.
     */
    public HtmlConvert(Map<String, JSONObject> itemPropertyList) {
        this.itemPropertyList = itemPropertyList;
        if (this.itemPropertyList == null) {
            this.itemPropertyList = new LinkedHashMap<>(2);
        }
    }

    /**
     * 转换成html文档对象
     * @param html
     * @param contentType 文档内容类型
     * @return
     */
    public WordRootNode fromHtml(String html, int contentType) {
        // The root is built before the empty check, so empty or null input still returns a root
        // carrying the requested content type.
        WordRootNode rootNode = new WordRootNode(contentType);
        if (StringUtils.isEmpty(html)) {
            return rootNode;
        }
        // Normalization runs before parsing, so jsoup sees the helper's rewritten text rather than
        // the raw input.
        html = HtmlSpecilCharHelper.convertToHtmlTextByEmptyChar(html);
        Document doc = Jsoup.parse(html);
        Element body = doc.body();
        // Only top-level body children are examined; any tag that is not a TOC div, paragraph-like
        // or a table is dropped with all its content.
        for (Element element : body.children()) {
            String tagName = element.tagName().toLowerCase();
            // The class must equal exactly "mce-toc"; a div with several classes does not match
            // and is skipped like any other div.
            if ("div".equals(tagName) && StringUtils.isNotEmpty(element.attr("class"))
                    && "mce-toc".equals(element.attr("class"))) {
                // 目录转换为带书签的段落
                element.tagName("p");
                Element span = new Element("span");
                // The id and module attributes are copied to the span before clearAttributes runs
                // below, so this order must stay.
                span.attr("id", element.attr("id"));
                span.attr("class", "bookmark");
                span.attr("data-module-id", element.attr("data-module-id"));
                span.attr("data-module-resultcode", element.attr("data-module-resultcode"));
                element.clearAttributes();
                span.text("Table of Contents");
                element.html("");
                element.appendChild(span);
                // Re-reading the tag name turns "div" into "p", so the rewritten TOC falls into
                // the paragraph branch.
                tagName = element.tagName().toLowerCase();
            }
            // Accepts "p", any two-letter tag (ul, ol, h1 to h6, td and so on) and any tag
            // starting with "h"; a top-level ul or ol therefore reaches list handling.
            if ("p".equals(tagName) || tagName.length() == 2 || tagName.startsWith("h")) {
                // paragraph
                List<WordParagraphNode> paragraphNodes = fromParagraphNumId(element);
                // An empty list means no ul or ol was found (or the list was empty), so the
                // element becomes one ordinary paragraph.
                if (paragraphNodes.size() == 0) {
                    WordParagraphNode paragraphNode = createWordParagraph(element, tagName);
                    paragraphNodes.add(paragraphNode);
                }
                if (paragraphNodes.size() > 0) {
                    rootNode.getChilds().addAll(paragraphNodes);
                }
            } else if ("table".equals(tagName)) {
                // Null means the table had no direct tbody child, and the whole table is left out
                // of the result.
                WordTableNode tableNode = createTableNode(element);
                if (tableNode != null) {
                    rootNode.getChilds().add(tableNode);
                }
            }
        }
        return rootNode;
    }

    /**
     * 转换table标签
     * @param element
     * @return
     */
    private WordTableNode createTableNode(Element element) {
        return createTableNode(element, false);
    }

    /***
     * 创建表格节点对象
     * @param element
     * @param isAddElement 是否记录table元素对象
     * @return
     */
    public WordTableNode createTableNode(Element element, boolean isAddElement) {
        WordTableNode tableNode = new WordTableNode();

        // 只获取其中的内容
        Element tbody = element.children().stream()
                .filter(m -> "tbody".equalsIgnoreCase(m.tagName()))
                .findFirst()
                .orElse(null);
        if (tbody == null) {
            return null;
        }
        // Common attributes are applied only once a tbody is known to exist.
        HtmlUtils.setCommonElementAttribute(tableNode, element);
        Element caption = element.children().stream()
                .filter(m -> "caption".equalsIgnoreCase(m.tagName()))
                .findFirst()
                .orElse(null);
        if (caption != null) {
            // A caption becomes an extra first row holding one borderless, centered cell. For
            // example, a first body row with one colspan="2" cell and two plain cells gives a span
            // of 4.
            WordTableRowNode rowNode = new WordTableRowNode();
            // 表标题行应该有特定高度 todo
            rowNode.setHeight(15.5 * 21d);
            WordTableCellNode cellNode = new WordTableCellNode();
            int cellMaxCount = 0;
            if (tbody.children().size() > 0) {
                for (Element cellElement : tbody.children().first().children()) {
                    int colSpan = TypeUtils.convertValueToInt(cellElement.attr("colspan"));
                    // Colspan values of 1 or below count as a single column.
                    if (colSpan > 1) {
                        cellMaxCount += colSpan;
                    } else {
                        cellMaxCount += 1;
                    }
                }
            }
            // With no tbody rows the count stays 0 and the span is left unset.
            if (cellMaxCount > 0) {
                cellNode.setColumnSpan(cellMaxCount);
            }
            // 移除边框 todo
            WordTableCellBorders headCellBorders = new WordTableCellBorders();
            headCellBorders.getLeft().setType(WordConstants.WordBorderType.None.getType());
            headCellBorders.getRight().setType(WordConstants.WordBorderType.None.getType());
            headCellBorders.getTop().setType(WordConstants.WordBorderType.None.getType());
            headCellBorders.getBottom().setType(WordConstants.WordBorderType.None.getType());
            cellNode.setBorders(headCellBorders);
            if (isAddElement) {
                // Keeping the source element lets callers map the Word cell back to its HTML
                // caption.
                cellNode.setUserFlag(caption);
            }
            rowNode.getChilds().add(cellNode);

            WordParagraphNode paragraphNode = new WordParagraphNode();
            paragraphNode.setAlignment(ParagraphAlignment.CENTER);
            cellNode.getChilds().add(paragraphNode);

            // The caption text is built by the same helper as paragraph text, so item properties
            // apply to it as well.
            HtmlTextHelper.createTextNodeList(paragraphNode, caption, null, itemPropertyList);
            tableNode.getChilds().add(rowNode);
        }

        // 表格的宽度:
        double tableWidth = 542d;
        Map<String, String> tableStyleData = HtmlUtils.fromStyle(element.attr("style"));
        if (tableStyleData.containsKey("width")) {
            // 页面宽度
            String widthStr = tableStyleData.get("width");

            if (StringUtils.isNotEmpty(widthStr)) {
                if (widthStr.contains("%")) {
                    // 百分比宽度
                    tableWidth = TypeUtils.convertValueToDoule(widthStr.replace("%", ""));
                    // 无效宽度时设置为0.99%
                    if(tableWidth <=0){
                        tableWidth = 0.99;
                    }
                    tableNode.setWidth(tableWidth / 100);
                    tableNode.setWidthType(WordConstants.WordWidthType.Percentage.getType());
                } else {
                    // 绝对宽度
                    double width = HtmlFontHelper.convertHtmlLength(tableStyleData.get("width"));
                    if (width > 0) {
                        tableWidth = width;
                    }
                    tableNode.setWidth(tableWidth * 15.5);
                    tableNode.setWidthType(WordConstants.WordWidthType.Absolute.getType());
                }
            }
        }
        // Repeats the absolute scaling for any table whose width type is already absolute,
        // including one with no style width; for an explicit absolute width it writes the same
        // value again.
        if (tableNode.getWidthType() == WordConstants.WordWidthType.Absolute.getType()) {
            tableNode.setWidth(tableWidth * 15.5);
        }

        // 网格
        double tableBorder = TypeUtils.convertValueToDoule(element.attr("border"));
        Object tableAlignment = tableStyleData.get("float");
        // Float center maps to alignment 2 and right to 3. Otherwise margin-left becomes an indent
        // scaled by 567/36.14; for example, 72.28 gives 1134.
        if("center".equals(tableAlignment)) {
            tableNode.setAlignment(2);
        } else if("right".equals(tableAlignment)) {
            tableNode.setAlignment(3);
        }else{
            //设置缩进
            double leftInd = TypeUtils.convertValueToDoule(HtmlFontHelper.removeHtmlLengthTag(tableStyleData.get("margin-left")));
            if (leftInd != 0) {
                tableNode.setLeftInd(leftInd * 567 /36.14);
            }
        }
        // Each tbody child is treated as a row and each of its children as a cell, whatever their
        // tag names.
        for (Element rowElement : tbody.children()) {
            WordTableRowNode rowNode = new WordTableRowNode();
            Map<String, String> rowStyleData = HtmlUtils.fromStyle(rowElement.attr("style"));
            if (rowStyleData.containsKey("height")) {
                double height = HtmlFontHelper.convertHtmlLength(rowStyleData.get("height"));
                // Row heights are scaled by 15.5; a missing or non-positive height leaves the row
                // height unset.
                if (height > 0) {
                    rowNode.setHeight(height * 15.5);
                }
            }
            // The row width adds up the widths of cells that declare a width. The row is marked
            // percentage if any such cell used a percentage, even when other cells were absolute.
            boolean isPercentageLength = false;
            double rowWidth = 0d;
            for (Element cellElement : rowElement.children()) {
                Map<String, String> cellStyleData = HtmlUtils.fromStyle(cellElement.attr("style"));
                WordTableCellNode cellNode = new WordTableCellNode();

                // 高亮色
                if (cellStyleData.containsKey("background-color")) {
                    // 颜色高亮 ffff00 6位
                    String hightlightColor = cellStyleData.get("background-color").replace("#", "");
                    if (StringUtils.isNotEmpty(hightlightColor)) {
                        cellNode.setHightlightColor(hightlightColor);
                    }
                }
                // 处理样式
                String textAlign = cellStyleData.get("text-align");
                // The cell's text-align is handed to the helper, which builds the cell's
                // paragraphs.
                List<WordParagraphNode> paragraphNodes = HtmlTableCellHelper.createWordCellParagraphList(cellElement, textAlign, itemPropertyList);
                if (paragraphNodes.size() > 0) {
                    cellNode.getChilds().addAll(paragraphNodes);
                }
                // 处理宽度
                if (cellStyleData.containsKey("width")){
                    double cellWidth = 0;

                    if (cellStyleData.get("width").contains("%")) {
                        // 百分比
                        cellWidth = TypeUtils
                                .convertValueToDoule(cellStyleData.get("width").replace("%","")) / 100;
                        if (cellWidth > 0) {
                            cellNode.setWidth(cellWidth);
                            cellNode.setWidthType(WordConstants.WordWidthType.Percentage.getType());
                            isPercentageLength = true;
                        }
                    } else {
                        // 绝对宽度
                        cellWidth = HtmlFontHelper
                                .convertHtmlLength(cellStyleData.get("width"));
                        if (cellWidth > 0) {
                            // An absolute cell width is the converted length × 15.5, matching the
                            // row and table scaling.
                            cellNode.setWidth(cellWidth * 15.5);
                            cellNode.setWidthType(WordConstants.WordWidthType.Absolute.getType());
                        }
                    }
                    // A declared width that fails conversion still adds the cell's current width,
                    // which may be 0.
                    rowWidth += cellNode.getWidth();
                }
                //是否合并行
                int rowSpan = TypeUtils.convertValueToInt(cellElement.attr("rowspan"));
                if (rowSpan > 1) {
                    cellNode.setRowSpan(rowSpan);
                }
                int colSpan = TypeUtils.convertValueToInt(cellElement.attr("colspan"));
                if (colSpan > 1) {
                    cellNode.setColumnSpan(colSpan);
                }
                // 网格 todo
                if (cellStyleData.get("border-width") == null && tableBorder > 0 && !(tableBorder == 1)) {
                    // 简单处理全部边框 todo 4个边框图判断 都有都为true
                    cellStyleData.put("border-width", String.valueOf(tableBorder));
                }
                // Borders are built from the cell style, which may have been updated just above.
                cellNode.setBorders(HtmlTableCellHelper.createWordCellBorders(cellStyleData));
                // 元素记录
                if (isAddElement) {
                    cellNode.setUserFlag(cellElement);
                }

                if (cellNode != null) {
                    rowNode.getChilds().add(cellNode);
                }
            }
            // 行的宽度
            rowNode.setWidth(rowWidth);
            rowNode.setWidthType(isPercentageLength ? WordConstants.WordWidthType.Percentage.getType() : WordConstants.WordWidthType.Absolute.getType());
            tableNode.getChilds().add(rowNode);
        }
        // 处理为0的列宽，补齐宽度（保证页面宽度正常）
        WordWidthHelper.resetTableCellZeroWidth(tableNode);
        return tableNode;
    }

    /***
     * 创建节点 段落对象
     * @param element 元素对象
     * @param tagName <p> 标签
     * @return
     */
    private WordParagraphNode createWordParagraph(Element element, String tagName) {
        WordParagraphNode paragraphNode = new WordParagraphNode();
        // 段落对齐方式
        paragraphNode.setAlignment(HtmlParagraphHelper.fromParagraphAlignment(element));
        paragraphNode.setTitleStyle(fromParagraphHtmlTag(tagName));
        Map<String, String> style = HtmlUtils.fromStyle(element.attr("style"));
        //判断缩进
        String paddingLeft = style.get("padding-left");
        if (StringUtils.isNotEmpty(paddingLeft)) {
            // Indents of 40 units each, using integer division: "80px" gives 2 and is set, while
            // "40px" or "60px" gives 1 and is ignored because only values above 1 are kept.
            int leftChars = TypeUtils.convertValueToInt(HtmlFontHelper.removeHtmlLengthTag(paddingLeft)).intValue() / 40;
            if (leftChars > 1) {
                paragraphNode.setLeftChars(leftChars);
            }
        }
        String  lineHeightStr =  style.get("line-height");
        if (StringUtils.isNotEmpty(lineHeightStr)) {
            // The line height is kept only if it converts to a positive number.
            double lineHeight = TypeUtils.convertValueToDoule(lineHeightStr);
            if (lineHeight > 0) {
                paragraphNode.setLineHegiht(lineHeight);
            }
        }


        // 内容部分
        HtmlTextHelper.createTextNodeList(paragraphNode, element, null, itemPropertyList);
        // 编写新增换页符，多余的标签忽略，会自动处理。
        if(element.html().contains("<!-- pagebreak -->")){
            WordNode textNode = new WordTextNode();
            textNode.getChilds().add(new WordPageBreakNode());
            paragraphNode.getChilds().add(textNode);
        }
        return paragraphNode;
    }

    /**
     * 处理列表
     * @param element
     * @return
     */
    private List<WordParagraphNode> fromParagraphNumId(Element element) {
        // One id per call, so all items of one ordered list share the numbering "ol-<id>";
        // unordered items all share the plain "ul" numbering.
        String id = String.valueOf(GlobalIdUtil.genGlobalLongId());
        List<WordParagraphNode> paragraphNodes = new ArrayList<>(2);
        String parentTag = "ul";
        // Takes the first ul at or under the element (jsoup's select can match the element
        // itself), and looks for ol only when there is no ul. A block that holds both yields only
        // the ul items.
        Element ul = element.select(parentTag).first();
        if (ul == null) {
            // 可能是有序项目符号
            parentTag = "ol";
            ul = element.select("ol").first();
        }
        if (ul == null) {
            return paragraphNodes;
        }
        // 空列表不处理
        if(ul.children().size() == 0) {
            return paragraphNodes;
        }
        // Selects every descendant li, nested ones included, in document order.
        Elements liElements = ul.select("li");
        // 层级的标签
        Map<Element, Integer> elementMap = new LinkedHashMap<>(2);
        for (Element li : liElements) {
        	Element liParent = li.parent();
            int level = 0;
            // 当前ul所在选择器向上遍历
            while (liParent != null && !ul.equals(liParent)) {
                if (parentTag.equals(liParent.tagName())) {
                    level++;
                }
                liParent = liParent.parent();
                if (liParent == null) {
                    break;
                }
            }
            elementMap.put(li, level);
        }
        // The map keeps document order, so nested items come out right after their parent items as
        // flat paragraphs.
        for (Map.Entry<Element, Integer> entry : elementMap.entrySet()) {
            // 拷贝一份li元素
            Element copyLi = new Element("li");
            // appendChild会将节点移出原元素，先复制子节点列表
            for (Node child : new ArrayList<>(entry.getKey().childNodes())) {
                // 过滤嵌套元素
                if(!(child instanceof Element
                        && parentTag.equals(((Element)child).tagName()))){
                    copyLi.appendChild(child);
                }
            }
            // 创建段落节点对象
            WordParagraphNode paragraphNode = createWordParagraph(copyLi, copyLi.tagName());
            if (paragraphNode != null) {
                if ("ol".equals(parentTag)) {
                    paragraphNode.setNumIdStr("ol-" + id);
                } else {
                    paragraphNode.setNumIdStr("ul");
                }
                // A nesting level above 0 is written as the paragraph's left value; top-level
                // items keep the default.
                if (entry.getValue() > 0) {
                    paragraphNode.setLeft(entry.getValue());
                }
                paragraphNodes.add(paragraphNode);
            }

        }
        return paragraphNodes;
    }

    /**
     * word内部段落样式
     * @param tagName
     * @return
     */
    private int fromParagraphHtmlTag(String tagName) {
        int titleStyle = 0;
        // The digits after "h" become the level, for example "h3" gives 3; a negative result is
        // clamped to 0 below, and tags not starting with "h" give 0.
        if (tagName.startsWith("h") && tagName.length() > 1) {
            // 标题级别取h后的数字
            titleStyle = TypeUtils.convertValueToInt(tagName.replace("h", ""));
        }
        if (titleStyle < 0) {
            titleStyle = 0;
        }
        return titleStyle;
    }

    /**
     * 转换为html字符串
     * @param rootNode
     * @return
     */
    public String toHtml(WordRootNode rootNode) {
        // A null or childless root gives an empty string rather than an empty body.
        if (rootNode == null || rootNode.getChilds().size() == 0) {
            return "";
        }
        Document doc = Jsoup.parse("");
        Element body = doc.body();
        // Only paragraph and table nodes produce output; children of any other type are skipped.
        for (WordNode node : rootNode.getChilds()) {
            if (node.getType() == WordConstants.WordNodeType.Paragraph.getType()) {
                WordParagraphNode paragraph = (WordParagraphNode) node;
                if (paragraph != null) {
                    HtmlParagraphHelper.toParagraphHtml(paragraph, body);
                }
            } else if (node.getType() == WordConstants.WordNodeType.Table.getType()) {
                WordTableNode table = (WordTableNode) node;
                if (table != null) {
                    HtmlTableHelper.toTableHtml(table, body);
                }
            }
        }

        // The helpers append directly to the body, and the body's inner HTML is then passed
        // through the special-character helper before being returned.
        return HtmlSpecilCharHelper.convertToHtmlBody(body.html());
    }



}
