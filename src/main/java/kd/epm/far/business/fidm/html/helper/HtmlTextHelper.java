/*
 * Converts text runs between the Word node model and HTML. toTextHtml renders a WordTextNode as
 * nested formatting wrappers around either a bookmark input button or a styled span, with images
 * and page breaks from its children emitted first; toTextFont supplies the inline CSS. The reverse
 * path starts at createTextNodeList, which walks a Jsoup subtree recursively. It carries inherited
 * formatting in one shared parentStyle map and restores that map after each child. For every text
 * fragment or leaf element it calls createTextNode, which also turns contained img elements into
 * image or module nodes. getText and setText read and write text on either a TextNode or an
 * Element.
 */
package kd.epm.far.business.fidm.html.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.html.base.HtmlUtils;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.business.fidm.word.base.WordConstants;
import kd.epm.far.business.fidm.word.dto.WordImageNode;
import kd.epm.far.business.fidm.word.dto.WordModuleNode;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordParagraphNode;
import kd.epm.far.business.fidm.word.dto.WordTextNode;
import kd.epm.far.business.fidm.word.helper.ColorStyleHelper;
import kd.epm.far.business.fidm.word.helper.WordBookmarkHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class HtmlTextHelper {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(HtmlTextHelper.class);

    /**
     * Wrappers nest in the fixed order underline span, em, sup or sub, strong, then the content
     * element. The innermost element is returned so the caller can keep appending into it. Only
     * Image and PageBreak children produce output; other child types are ignored.
     */
    public static Element toTextHtml(WordTextNode textNode, Element parent) {

        if (textNode.getChilds().size() > 0) {
            for (WordNode node : textNode.getChilds()) {
                if (node.getType() == WordConstants.WordNodeType.Image.getType()) {
                    // A failing image, for example one with null data, is logged and skipped, and
                    // the remaining children still render.
                    try {
                        WordImageNode image = (WordImageNode) node;
                        // The data URL always declares PNG, whatever bytes the image holds.
                        String base64 = "data:image/png;base64," + Base64.getEncoder().encodeToString(image.getData());
                        Element imageElement = new Element("img");
                        HtmlUtils.setCommonElementAttribute(image, imageElement);
                        imageElement.attr("src", base64);
                        imageElement.attr("alt", image.getDescription());
                        imageElement.attr("width", String.valueOf(image.getHtmlWidth()));
                        imageElement.attr("height", String.valueOf(image.getHtmlHeight()));
                        parent.appendChild(imageElement);
                    } catch (Exception ex) {
                        logger.error("dm htmlconvert fail", ex);
                    }
                } else if (node.getType() == WordConstants.WordNodeType.PageBreak.getType()) {
                    toPageBreakHtml(parent);
                }

            }
        }

        if (textNode.getUnderline()) {
            Element span = new Element("span");
            span.attr("style", "text-decoration: underline;");
            parent.appendChild(span);
            parent = span;
        }

        if (textNode.getItalic()) {
            Element em = new Element("em");
            parent.appendChild(em);
            parent = em;
        }

        if ("superscript".equals(textNode.getVerticalAlignment())) {
            Element sup = new Element("sup");
            parent.appendChild(sup);
            parent = sup;
        } else if ("subscript".equals(textNode.getVerticalAlignment())) {
            Element sub = new Element("sub");
            parent.appendChild(sub);
            parent = sub;
        }

        if (textNode.getBold()) {
            Element strong = new Element("strong");
            parent.appendChild(strong);
            parent = strong;
        }
        // A module renders as an input button instead of a span. The button's id is the last
        // bookmark key. Braces are stripped from its value, so content "{{Revenue}}" shows as
        // "Revenue".
        boolean isModule = isModule(textNode);
        if (isModule) {
            Element input = new Element("input");
            HtmlUtils.setCommonElementAttribute(textNode, input);
            if (textNode.getBookMarkKeys().size() > 0) {
                input.attr("id", textNode.getBookMarkKeys().get(textNode.getBookMarkKeys().size() - 1));
            }
            input.attr("class", "bookmark");
            input.attr("type", "button");
            input.attr("value", textNode.getContent() == null ? "" :
                                textNode.getContent().replace("{", "").replace("}", ""));

            Map<String, String> styleData = toTextFont(textNode);
            if (styleData.size() > 0) {
                input.attr("style", HtmlUtils.toStyle(styleData));
            }
            parent.appendChild(input);
            parent = input;
        } else {
            Element span = new Element("span");
            Map<String, String> styleData = toTextFont(textNode);
            if (styleData.size() > 0) {
                span.attr("style", HtmlUtils.toStyle(styleData));
            }
            HtmlUtils.setCommonElementAttribute(textNode, span);
            // Jsoup text() escapes the content, so markup inside the text shows as literal
            // characters rather than tags.
            span.text(HtmlSpecilCharHelper.convertToHtmlText(textNode.getContent()));
            parent.appendChild(span);
            parent = span;
        }

        return parent;
    }

    /**
     * Returns true when any bookmark key is an owner bookmark according to WordBookmarkHelper. It
     * also returns true when the content is wrapped in double braces and the node has no children.
     * For example, "{{a}}" counts, "{a}" does not, and "{{a}}" carrying an image child does not.
     */
    private static boolean isModule(WordTextNode textNode) {
        if (textNode.getBookMarkKeys().size() > 0) {
            for (String bookKey : textNode.getBookMarkKeys()) {
                if (WordBookmarkHelper.isOwnerBookmark(bookKey)) {
                    return true;
                }
            }
        }
        if (textNode.getContent() != null && textNode.getContent().startsWith("{{") && textNode.getContent().endsWith("}}") && textNode.getChilds().size() == 0) {
            return true;
        }
        return false;
    }


    /**
     * Entries are added only for non-empty or positive values, so a plain run yields an empty map
     * and callers omit the style attribute. The font size is computed from the converted family,
     * not the raw one. When a run is both struck through and underlined, only line-through is
     * written.
     */
    public static Map<String, String> toTextFont(WordTextNode textNode) {

        Map<String, String> styleData = new LinkedHashMap<>(2);
        String fontfamily = HtmlFontHelper.convertToHtmlFontFamily(textNode.getFontFamily());
        if (StringUtils.isNotEmpty(fontfamily)) {
            styleData.put("font-family", fontfamily);
        }

        double fontSize = HtmlFontHelper.convertToHtmlFontSize(fontfamily, textNode);
        if (fontSize > 0) {
            styleData.put("font-size", fontSize + "pt");
        }

        String fontColor = textNode.getFontColor();
        if (StringUtils.isNotEmpty(fontColor)) {
            styleData.put("color", fontColor);
        }

        String hightlightColor = textNode.getHightlightColor();
        if (StringUtils.isNotEmpty(hightlightColor)) {
            styleData.put("background-color", hightlightColor);
        }
        if (textNode.getStrikeThrough()) {
            styleData.put("text-decoration", "line-through");
        } else if (textNode.getUnderline()) {
            styleData.put("text-decoration", " underline;");
        }

        return styleData;
    }

    /**
     * Page breaks are kept as an HTML comment marker instead of an element.
     */
    private static void toPageBreakHtml(Element parent) {
        parent.append("<!-- pagebreak -->");
    }

    /**
     * parentStyle carries the inherited state: "1" flags under strong, italic, sup and sub, plus
     * the accumulated CSS under span. oldParentStyle is a copy made on entry. After each element
     * child, every key that child added is put back to its entry value, or removed if it had none,
     * so formatting does not leak to later siblings. For example, <strong>a<em>b</em>c</strong>
     * makes "a" bold, "b" bold and italic, and "c" bold only.
     */
    public static void createTextNodeList(WordParagraphNode paragraphNode, Node parent, Map<String, String> parentStyle, Map<String, JSONObject> itemPropertyList) {

        Map<String, String> oldParentStyle = new HashMap<>(2);
        if (parentStyle == null) {
            parentStyle = new HashMap<>(2);
        }
        for (Map.Entry<String, String> entry : parentStyle.entrySet()) {
            oldParentStyle.put(entry.getKey(), entry.getValue());
        }

        for (Node node : parent.childNodes()) {
            // Bare text is wrapped in a temporary span so createTextNode can treat it like any
            // element; empty text is dropped.
            if (node instanceof TextNode) {
                TextNode tn = (TextNode) node;
                String text = tn.text();
                if (StringUtils.isNotEmpty(text)) {
                    Element textElement = new Element("span");
                    textElement.text(text);
                    WordNode textNode = createTextNode(textElement, parentStyle, itemPropertyList);
                    if (textNode != null) {
                        paragraphNode.getChilds().add(textNode);
                    }
                }
            } else if (node instanceof Element) {
                Element element = (Element) node;
                List<String> removeKeys = new ArrayList<>(2);
                // strong also merges its own style attribute into the span key, so CSS on a strong
                // tag still reaches its text.
                if ("strong".equalsIgnoreCase(element.tagName())) {
                    parentStyle.put("strong", "1");
                    removeKeys.add("strong");
                    createTextNodeListForSpan(element, parentStyle, removeKeys);
                } else if ("em".equalsIgnoreCase(element.tagName())) {
                    parentStyle.put("italic", "1");
                    removeKeys.add("italic");
                } else if ("sup".equalsIgnoreCase(element.tagName())) {
                    parentStyle.put("sup", "1");
                    removeKeys.add("sup");
                } else if ("sub".equalsIgnoreCase(element.tagName())) {
                    parentStyle.put("sub", "1");
                    removeKeys.add("sub");
                } else if ("span".equalsIgnoreCase(element.tagName())) {
                    createTextNodeListForSpan(element, parentStyle, removeKeys);
                }
                // Elements with children recurse. Leaf elements such as img, input or an empty
                // span each become one text node. Tags not matched above still recurse but add no
                // formatting key.
                if (element.childNodes().size() > 0) {
                    createTextNodeList(paragraphNode, element, parentStyle, itemPropertyList);
                } else {
                    WordNode textNode = createTextNode(element, parentStyle, itemPropertyList);
                    if (textNode != null) {
                        paragraphNode.getChilds().add(textNode);
                    }
                }
                for (String key : removeKeys) {
                    if (oldParentStyle.containsKey(key)) {
                        parentStyle.put(key, oldParentStyle.get(key));
                    } else {
                        parentStyle.remove(key);
                    }
                }
            }
        }
    }

    /**
     * Puts the inherited span CSS first and the element's own CSS after it, joined by ";". For
     * example, parent "color:red" and own "font-size:12px" give "color:red;font-size:12px". A null
     * element changes nothing and registers no key to restore.
     */
    public static void createTextNodeListForSpan(Element element, Map<String, String> parentStyle, List<String> removeKeys) {

        if (element == null) return;
        //合并父级span样式
        String spanStypleStr = element.attr("style");
        if (parentStyle.get("span") != null) {
            spanStypleStr = parentStyle.get("span") + ";" + (spanStypleStr == null ? "" : spanStypleStr);
        }
        parentStyle.put("span", spanStypleStr);
        removeKeys.add("span");

    }

    /**
     * Builds the style string as the inherited span CSS, then ";", then the element's own style.
     * The flags come only from parentStyle. text-decoration is read with the multi-value parser,
     * so "underline line-through" sets both flags. Sup is applied after sub, so superscript wins
     * if both flags are set. A bookmark input element mirrors what toTextHtml writes: its id
     * becomes a bookmark key and its value replaces the text content.
     */
    public static WordTextNode createTextNode(Element element, Map<String, String> parentStyle, Map<String, JSONObject> itemPropertyList) {

        WordTextNode textNode = new WordTextNode();

        String stypleStr = parentStyle.get("span") == null ? "" : parentStyle.get("span");
        // Jsoup attr returns "" for a missing attribute, so the separator is always appended.
        if (element.attr("style") != null) {
            stypleStr = stypleStr + ";" + element.attr("style");
        }
        Map<String, String> style = HtmlUtils.fromStyle(stypleStr);
        String fontfamily = style.get("font-family");
        String fontSizeStr = style.get("font-size");
        String fontColorStr = style.get("color");
        String hightlightColorStr = style.get("background-color");

        boolean isBold = "1".equals(parentStyle.get("strong"));
        boolean isItalic = "1".equals(parentStyle.get("italic"));
        boolean isSup = "1".equals(parentStyle.get("sup"));
        boolean isSub = "1".equals(parentStyle.get("sub"));

        Map<String, String> mutilValueStyle = HtmlUtils.fromStyleForMutilValue(stypleStr);
        boolean isStrikeThrough = mutilValueStyle.get("text-decoration") == null ? false : mutilValueStyle.get("text-decoration").contains("line-through");
        boolean isUnderline = mutilValueStyle.get("text-decoration") == null ? false : mutilValueStyle.get("text-decoration").contains("underline");

        HtmlUtils.setCommonNodeProperty(element, textNode);

        String wordFontfamily = HtmlFontHelper.convertToWordFontFamily(fontfamily);
        if (StringUtils.isNotEmpty(wordFontfamily)) {
            textNode.setFontFamily(wordFontfamily);
        }


        double fontSize = HtmlFontHelper.convertToWordFontSize(fontfamily, fontSizeStr);
        if (fontSize > 0) {
            textNode.setFontSize(fontSize);
        }

        textNode.setFontColor(ColorStyleHelper.getHexadecimalColor(fontColorStr));
        textNode.setHightlightColor(ColorStyleHelper.getHexadecimalColor(hightlightColorStr));
        textNode.setBold(isBold);
        textNode.setItalic(isItalic);
        textNode.setStrikeThrough(isStrikeThrough);
        textNode.setUnderline(isUnderline);

        if (isSub) {
            textNode.setVerticalAlignment("subscript");
        }

        if (isSup) {
            textNode.setVerticalAlignment("superscript");
        }


        textNode.setContent(HtmlSpecilCharHelper.convertToWordNodeText(element.text()));
        String instrText = fromInstrText(element);
        textNode.setInstrText(instrText);

        if ("input".equalsIgnoreCase(element.tagName())
            && "bookmark".equalsIgnoreCase(element.attr("class"))
            && "button".equalsIgnoreCase(element.attr("type"))) {
            String id = element.attr("id");
            if (StringUtils.isNotEmpty(id)) {
                textNode.getBookMarkKeys().add(id);
            }
            String value = element.attr("value");
            if (StringUtils.isNotEmpty(value)) {
                textNode.setContent(HtmlSpecilCharHelper.convertToWordNodeText(value));
            }
        }

        List<WordNode> images = createImageAndModuleNode(element, itemPropertyList);
        if (images.size() > 0) {
            textNode.getChilds().addAll(images);
        }

        return textNode;
    }

    private static String fromInstrText(Element element) {
        String instrText = "";
        return instrText;
    }

    /**
     * select("img") matches the element itself if it is an img, as well as its descendants. A
     * missing or non-positive width defaults to 530 and height to 300. An img whose data-module-id
     * has an entry in itemPropertyList becomes a module node sized by dividing by 35.3; every
     * other img becomes an image node sized by dividing by 1.28.
     */
    private static List<WordNode> createImageAndModuleNode(Element element, Map<String, JSONObject> itemPropertyList) {

        // With a null or empty map no module lookup can succeed, so every img becomes an image
        // node.
        if (itemPropertyList == null) {
            itemPropertyList = new LinkedHashMap<>(2);
        }
        List<WordNode> imageNodes = new ArrayList<>(2);
        Elements images = element.select("img");

        for (Element img : images) {
            double width = TypeUtils.convertValueToDoule(img.attr("width"));
            if (width <= 0) width = 530;
            double height = TypeUtils.convertValueToDoule(img.attr("height"));
            if (height <= 0) height = 300;
            String moduleId = img.attr("data-module-id");
            JSONObject itemProperty = itemPropertyList.get(moduleId);
            if (StringUtils.isNotEmpty(moduleId) && itemProperty != null) {
                WordModuleNode moduleNode = new WordModuleNode();
                moduleNode.setWidth(width / 35.3);
                moduleNode.setHeight(height / 35.3);

                // These writes go into the caller's JSON object, so the truncated sizes are
                // visible after return. For example, a width of 530 becomes 15.01… on the node and
                // 15 in the JSON.
                itemProperty.put("width", (int) moduleNode.getWidth() );
                itemProperty.put("height", (int) moduleNode.getHeight());

                moduleNode.setModuleProperties(itemPropertyList.get(moduleId));
                HtmlUtils.setCommonNodeProperty(img, moduleNode);
                imageNodes.add(moduleNode);
            } else {
                WordImageNode imageNode = new WordImageNode();
                imageNode.setName("");
                byte[] fileData;
                String srcData = img.attr("src");
                if (StringUtils.isNotEmpty(srcData)) {
                    // The src is tried first as base64 and then as a URL. If both return null, the
                    // node keeps no data but is still added with its size and alt text.
                    fileData = DisclosureFileHelper.base64ConvertToBytes(srcData);
                    if (fileData == null) {
                        fileData = DisclosureFileHelper.urlConvertToBytes(srcData);
                    }
                    if (fileData != null) {
                        imageNode.setData(fileData);
                    }

                }


                //image size: px convert to point
                imageNode.setWidth(width / 1.28);
                // For example, the default 530 by 300 becomes 414.0625 by 234.375.
                imageNode.setHeight(height / 1.28);
                imageNode.setDescription(img.attr("alt"));
                HtmlUtils.setCommonNodeProperty(img, imageNode);
                imageNodes.add(imageNode);
            }
        }

        return imageNodes;
    }

    /**
     * Both branches normalise the text through convertToWordNodeText. Node types other than text
     * and element, such as comments, return null.
     */
    public static String getText(Node node) {
        String content = null;
        if (node instanceof TextNode) {
            TextNode textNode = (TextNode) node;
            String text = textNode.text();
            content = HtmlSpecilCharHelper.convertToWordNodeText(text);
        } else if (node instanceof Element) {
            Element element = (Element) node;
            String text = element.text();
            content = HtmlSpecilCharHelper.convertToWordNodeText(text);
        }
        return content;
    }

    /**
     * Jsoup text() on an element replaces all of its children with a single text node. Other node
     * types are left unchanged.
     */
    public static void setText(Node node, String text) {
        if (node instanceof TextNode) {
            TextNode textNode = (TextNode) node;
            textNode.text(text);
        } else if (node instanceof Element) {
            Element element = (Element) node;
            element.text(text);
        }
    }

}
