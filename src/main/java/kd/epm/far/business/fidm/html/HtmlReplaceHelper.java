/*
 * Converts report-template HTML between its stored form and its editor form, and fills it with
 * generated module content, using Jsoup to parse and rewrite elements. getRealElement picks the
 * elements that carry a data-module-id, or an id that WordBookmarkHelper.isOwnerBookmark accepts.
 * changeBookmarkElement, replaceBookmark and getBookmarkEntitys all work on that list.
 * changeBookmarkElement turns matched img, input and table elements into "{{name}}" button inputs.
 * replaceBookmark later resolves such placeholders, and spans whose text is a module name, to
 * WordNode values, and replaceElement rewrites each as text, a table of contents, an image or a
 * table. The last two methods patch image ticket parameters and restore sized inputs to img tags,
 * and they return the input string unchanged when nothing matched.
 */
package kd.epm.far.business.fidm.html;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.fidm.html.base.HtmlUtils;
import kd.epm.far.business.fidm.html.helper.HtmlSpecilCharHelper;
import kd.epm.far.business.fidm.html.helper.HtmlTableHelper;
import kd.epm.far.business.fidm.html.helper.HtmlTextHelper;
import kd.epm.far.business.fidm.html.helper.HtmlTocHelper;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.business.fidm.word.dto.WordImageNode;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.dto.WordTextNode;
import kd.epm.far.business.fidm.word.helper.WordBookmarkHelper;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlReplaceHelper {

    /**
     * 根据条件获取Html 替换的元素
     *
     * @param body
     * @return
     */
    private static List<Element> getRealElement(Element body) {

        // A null body gives an empty list; 500 is only the initial capacity.
        List<Element> elementList = new ArrayList<>(500);
        if (body == null) {
            return elementList;
        }
        // getAllElements includes the body itself and every descendant in document order, so the
        // result keeps that order.
        Elements bookmarks = body.getAllElements();
        for (Element element : bookmarks) {
            String moduleId = element.attr("data-module-id");
            String bookmarkKey = element.attr("id");

            if (StringUtils.isEmpty(bookmarkKey) && StringUtils.isEmpty(moduleId)) {
                continue;
            }
            // Any element with a data-module-id is kept whatever its id, while an element with
            // only an id is kept just when isOwnerBookmark accepts that id.
            if (StringUtils.isEmpty(moduleId) && !StringUtils.isEmpty(bookmarkKey) && !WordBookmarkHelper.isOwnerBookmark(bookmarkKey)) {
                continue;
            }
            elementList.add(element);

        }
        return elementList;
    }

    /**
     * 替换 模块节点为 编辑器中的 要素样式，以便编辑
     *
     * @param html
     * @param itemPropertyMap
     * @return
     */
    public static String changeBookmarkElement(String html, Map<String, JSONObject> itemPropertyMap) {
        // Null or empty input is returned as is, without parsing.
        if (StringUtils.isEmpty(html)) {
            return html;
        }
        Document doc = Jsoup.parse(html);
        Element body = doc.body();
        List<Element> elementList = getRealElement(body);
        for (Element element : elementList) {

            //根据模块的ID 或者 书签的Key 获取模块名称
            JSONObject itemProperty = null;
            String moduleId = element.attr("data-module-id");
            String bookmarkKey = element.attr("id");
            // Without a module id, the bookmark key is resolved in two steps: for example, id
            // "bm1" maps to a property whose "id" is "m7", and "m7" must then also be a key in the
            // map, or the element is skipped.
            if (StringUtils.isEmpty(moduleId)) {
                itemProperty = itemPropertyMap.get(bookmarkKey);
                if (itemProperty == null) {
                    continue;
                }
                moduleId = itemProperty.getString("id");
            }
            itemProperty = itemPropertyMap.get(moduleId);
            if (itemProperty == null) {
                continue;
            }
            // Elements other than img, input and table are left untouched; a table becomes an
            // empty p that holds a new button input.
            if (!"img".equals(element.tagName()) && !"input".equals(element.tagName())) {
                if ("table".equals(element.tagName())) {
                    //将Table 转换为替换元素，用于模块的页面处理标记
                    List<String> attributeKey = element.attributes().asList().stream().map(m -> m.getKey()).collect(Collectors.toList());
                    for (String key : attributeKey) {
                        element.removeAttr(key);
                    }
                    element.children().remove();
                    element.tagName("p");

                    Element input = new Element("input");
                    input.attr("id", bookmarkKey);
                    input.attr("class", "bookmark");
                    input.attr("type", "button");
                    // The module name is wrapped in double braces, for example "Profit" becomes
                    // "{{Profit}}"; replaceBookmark strips the braces again to find the module by
                    // name.
                    input.attr("value", "{{"+itemProperty.getString("name")+"}}");

                    element.appendChild(input);
                }
                continue;
            }
            //将Image 转换为button 替换元素，用于模块的页面处理标记
            List<String> attributeKey = element.attributes().asList().stream().map(m -> m.getKey()).collect(Collectors.toList());
            for (String key : attributeKey) {
                element.removeAttr(key);
            }
            element.children().remove();
            element.attr("id", bookmarkKey);
            element.attr("class", "bookmark");
            element.attr("type", "button");
            element.attr("value","{{"+itemProperty.getString("name")+"}}");
            element.tagName("input");
        }
        // Only the body's inner HTML is returned, passed through convertToHtmlBody.
        return HtmlSpecilCharHelper.convertToHtmlBody(body.html());
    }

    /**
     * 将模块节点替换进模板中
     *
     * @param html
     * @param imageBookmarks
     * @return
     */
    public static String replaceBookmark(String html, Map<String, WordNode> imageBookmarks ,boolean nullNodeExists) {
        Document doc = Jsoup.parse(html);

        Element body = doc.body();

        List<Element> elementList = getRealElement(body);
        for (Element element : elementList) {
            String id = element.attr("id");
            String moduleId = element.attr("data-module-id");
            // The first lookup is by element id; only when that fails is the module name in the
            // value attribute tried.
            WordNode node = imageBookmarks.get(id);
            // The do-while(false) runs once, and its break leaves the block as soon as the name
            // search has run.
            do {
                if (node == null) {
                    String moduleName = element.attr("value");
                    if (StringUtils.isNotEmpty(moduleName)) {
                        // All braces are removed, so "{{Profit}}" becomes "Profit", which is
                        // compared case-insensitively with each node's userFlag "moduleName"; a
                        // match also replaces id and moduleId with the entry's key and module id.
                        moduleName = moduleName.replace("{","") .replace("}","");
                        //获取当前书签关联的模块的ID
                        for (Map.Entry<String, WordNode> entry  : imageBookmarks.entrySet()) {

                            Map<String, String> userFlag = (Map<String, String>) entry.getValue().getUserFlag();
                            if (userFlag != null  ) {
                                //使用模块名称 找到当前的书签关联的模块
                                if (userFlag.get("moduleName").equalsIgnoreCase(moduleName)) {
                                    node = entry.getValue();
                                    id = entry.getKey();
                                    moduleId = entry.getValue().getDataModeuleId();
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            }while (false);


            // When nothing matched and nullNodeExists is false, a placeholder text node with
            // result code "0001" is created. A value of "{{Profit}}" gives "Profit:Module Not
            // Find!", a value without the braces is kept as is, and an empty value gives "Module
            // Not Find!". Because the code is not "0000", replaceElement highlights it in yellow.
            if (node == null && !nullNodeExists) {
                WordTextNode textNode = new WordTextNode();
                textNode.setId(id);
                textNode.setDataModeuleId(moduleId);
                textNode.setDataModeuleResultCode("0001");
                String moduleNameTips = element.attr("value");
                if (StringUtils.isNotEmpty(moduleNameTips)) {
                    if (moduleNameTips.startsWith("{{") && moduleNameTips.endsWith("}}")) {
                        moduleNameTips = moduleNameTips.replace("{","").replace("}","")+":Module Not Find!";
                    }
                }else {
                    moduleNameTips ="Module Not Find!";
                }
                textNode.setContent(HtmlSpecilCharHelper.convertToWordNodeText(moduleNameTips));
                node = textNode;
            }

            if (node != null) {
                replaceElement(body, element, node, id);
            }
        }


        // The second pass selects spans after the first pass has run, so it also sees spans
        // created there. Spans whose class contains "bookmark" are skipped, and any other span is
        // matched by its whole text against the module names.
        Elements spans = body.select("span");
        for (Element element : spans) {

            String className = element.attr("class");
            if (StringUtils.isNotEmpty(className) && className.indexOf("bookmark") >= 0) {
                continue;
            }
            WordNode node = null;
            String id = "";
            String moduleName = element.text();
            //使用模块名称 找到当前的书签关联的模块

            for (Map.Entry<String, WordNode> entry : imageBookmarks.entrySet()) {
                Map<String, String > userFlag = (Map<String, String>) entry.getValue().getUserFlag();
                if (userFlag != null) {
                    if (userFlag.get("moduleName").equalsIgnoreCase(moduleName)) {
                        node = entry.getValue();
                        id = entry.getKey();
                        break;
                    }
                }
            }

            //设置属性
            replaceElement(body, element, node, id);


        }
        return HtmlSpecilCharHelper.convertToHtmlBody(body.html());
    }

    /**
     * 替换 html 中的 匹配的元素，为模块节点信息
     *
     * @param body
     * @param element
     * @param node
     */
    private static void replaceElement(Element body, Element element, WordNode node, String bookmarkKey) {
        if (element == null) {
            return;
        }
        if (node == null) {
            return;
        }

        // A missing userFlag is replaced by an empty map, so the moduleType and moduleId lookups
        // below give null instead of failing.
        Map<String, String> userFlag = (Map) node.getUserFlag();
        if (userFlag == null) {
            userFlag = new HashMap<>(2);
        }
        String moduleId = userFlag.get("moduleId");
        //设置属性
        element.attr("id", bookmarkKey);
        element.attr("data-module-id", node.getDataModeuleId());
        element.attr("data-module-resultcode", node.getDataModeuleResultCode());


        if (node instanceof WordTextNode) {
            // A text node whose userFlag moduleType equals the TOC type is turned into a table of
            // contents, and the body is passed so the helper can work on the whole document.
            if (ModuleEnum.TOC.getType().equals(userFlag.get("moduleType"))) {
                //创建目录

                HtmlTocHelper.createToc( body, element);

            } else {

                WordTextNode textNode = (WordTextNode) node;

                element.tagName("span");

                element.text(HtmlSpecilCharHelper.convertToHtmlText( textNode.getContent()));

                // For any result code other than "0000", the element stays a span with the plain
                // text. A yellow background is merged into its existing style through fromStyle
                // and toStyle, the node's attributes are reapplied, and the leftover button
                // attributes value and type are removed.
                if (!node.getDataModeuleResultCode().equals("0000")) {
                    //设置 字体背景为 黄色
                    Map<String,String> styleData = HtmlUtils.fromStyle(element.attr("style"));
                    styleData.put("background-color","#FFFF00");
                    element.attr("style", HtmlUtils.toStyle(styleData));

                    HtmlUtils.setCommonElementAttribute(textNode, element);

                    element.removeAttr("value");
                    element.removeAttr("type");
                }else {

                    // For "0000", the formatted text is built in a temporary p, and its children
                    // are spliced into the parent at the element's position. For example, an
                    // element at node index 2 with three new children yields children at 2, 3 and
                    // 4. If there is no parent or nothing was built, the element stays a span with
                    // the converted text.
                    Element newP = new Element("p");
                    HtmlTextHelper.toTextHtml(textNode, newP);
                    if (element.parent() != null && newP.children().size() > 0) {
                        Element oldParent = element.parent();
                        int index = oldParent.childNodes().indexOf(element);
                        if (index >= 0) {
                            element.remove();
                            //插入时子元素会从 newP 中移出，先复制一份
                            List<Element> newChildren = new ArrayList<>(newP.children());
                            for (int i = 0; i < newChildren.size(); i++) {
                                oldParent.insertChildren(index + i, newChildren.get(i));
                            }
                        }

                    }
                }
            }
        } else if (node instanceof WordImageNode) {
            // Image src is set to the literal prefix followed by the module id from userFlag, for
            // example "m7" gives "imagewordmoduleidm7", and the size comes from the node's HTML
            // width and height.
            WordImageNode imageNode = (WordImageNode) node;
            element.tagName("img");
            element.text("");
            element.attr("src", "imagewordmoduleid" + moduleId);
            element.attr("alt", imageNode.getDescription());
            element.attr("width", String.valueOf(imageNode.getHtmlWidth()));
            element.attr("height", String.valueOf(imageNode.getHtmlHeight()));

            element.removeAttr("value");
            element.removeAttr("type");
        } else if (node instanceof WordTableNode) {
            // The table is built from the node and inserted before the element, and then the
            // element is removed. If nothing is built or the element has no parent, the element is
            // left as it is.
            WordTableNode tableNode = (WordTableNode) node;
            //创建表格

            Element newElement = HtmlTableHelper.toTableHtml(tableNode, element.parent());
            if (newElement != null && element.parent() != null) {
                int index = element.parent().childNodes().indexOf(element);
                if (index >= 0) {
                    element.parent().insertChildren(index, newElement);
                }
                element.remove();
            }
        }
    }


    /**
     * 获取 书签的信息，主要是用于模板替换
     *
     * @param html
     * @return
     */
    public static List<Map<String, String>> getBookmarkEntitys(String html) {
        Document doc = Jsoup.parse(html);
        Element body = doc.body();
        // Each map holds id, moduleId and tagName for one element from getRealElement, in document
        // order; attributes that are absent come back as empty strings from Jsoup.
        List<Map<String, String>> list = new ArrayList<>(2);

        List<Element> elementList = getRealElement(body);
        for (Element element : elementList) {
            Map<String, String> item = new HashMap<>(2);
            item.put("id", element.attr("id"));
            item.put("moduleId", element.attr("data-module-id"));
            item.put("tagName", element.tagName());
            list.add(item);
        }

        return list;
    }

    /**
     * 替换 html 中的 图片的 Ticket信息
     *
     * @param html
     * @param ticket
     * @return
     */
    public static String replaceImageTicket(String html, String ticket) {
        if (StringUtils.isEmpty(html)) {
            return html;
        }
        boolean isChange = false;
        Document doc = Jsoup.parse(html);
        Elements images = doc.select("img");
        for (Element img : images) {
            String src = img.attr("src");
            if (StringUtils.isEmpty(src)) {
                continue;
            }
            // Inline data URIs carry no ticket and are skipped.
            if (src.startsWith("data:image")) {
                continue;
            }
            // startIndex > 0 leaves a src that begins with "kd_cs_ticket" untouched. Everything
            // from that name onward is replaced, so "a?x=1&kd_cs_ticket=old&y=2" becomes
            // "a?x=1&kd_cs_ticket=" followed by the new ticket, and "&y=2" is dropped.
            int startIndex = src.indexOf("kd_cs_ticket");
            if (startIndex > 0) {
                src = src.substring(0, startIndex)+"kd_cs_ticket="+ticket;

                img.attr("src", src);
                isChange = true;
            }
        }
        // The re-serialized body is returned only when at least one src changed; otherwise the
        // caller gets back its original string.
        if (isChange) {
            return doc.body().html();
        }

        return html;
    }

    /**
     * 将带有宽高的 input 元素还原为图片
     *
     * @param html
     * @return
     */
    public static String replaceInputToIamge(String html) {
        if (StringUtils.isEmpty(html)) {
            return html;
        }
        boolean isChange = false;
        Document doc = Jsoup.parse(html);
        Elements inputs = doc.select("input");

        // Only inputs with an id and a positive width and height are converted, for example width
        // "100" with height "0" is skipped. Their other attributes are kept, so any src already on
        // them carries over to the img.
        for (Element element : inputs) {
            String id = element.attr("id");
            if (StringUtils.isEmpty(id)) {
                continue;
            }
            String heightStr = element.attr("height");
            String widthStr = element.attr("width");
            if (StringUtils.isEmpty( heightStr) ||  StringUtils.isEmpty( widthStr)){
                continue;
            }
            int height = TypeUtils.convertValueToInt(heightStr);
            int width = TypeUtils.convertValueToInt(widthStr);
            if (width <= 0 || height <= 0) {
                continue;
            }
            element.tagName("img");
            element.text("");
            element.attr("alt", "");

            element.removeAttr("value");
            element.removeAttr("type");
            isChange = true;
        }
        if (isChange) {
            return doc.body().html();
        }
        return html;
    }


}
