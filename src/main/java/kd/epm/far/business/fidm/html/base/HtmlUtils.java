/*
 * Converts between inline CSS style strings and ordered maps, and copies the id, data-module-id
 * and data-module-resultcode attributes between Jsoup elements and WordNode objects. fromStyle
 * keeps the last value of a repeated property, fromStyleForMutilValue joins repeated values with
 * ";", and toStyle writes a map back as "key:value;" pairs in map order.
 */
package kd.epm.far.business.fidm.html.base;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.word.dto.WordNode;

import org.jsoup.nodes.Element;

public class HtmlUtils {


    /**
     * map 样式 转换为字符串
     *
     * @param styleData 样式
     * @return 样式字符串
     */
    public static String toStyle(Map<String, String> styleData) {
        // Null or empty gives "". For example, {color=red, background-color=#FFFF00} becomes
        // "color:red;background-color:#FFFF00;".
        if (styleData == null || styleData.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, String> entry : styleData.entrySet()) {
            sb.append(entry.getKey());
            sb.append(":");
            sb.append(entry.getValue());
            sb.append(";");
        }
        return sb.toString();
    }

    /**
     * html 样式字符串转换为 map 格式
     *
     * @param styleStr 样式字符串
     * @return
     */
    public static Map<String, String> fromStyle(String styleStr) {
        //一个标签重复的属性，通常会使用 后面的覆盖前面的值
        Map<String, String> styleData = new LinkedHashMap<>(2);
        // Null or empty input gives an empty map; a LinkedHashMap keeps declarations in their
        // original order for toStyle.
        if (!StringUtils.isNotEmpty(styleStr)) {
            return styleData;
        }

        String[] array = styleStr.split(";");
        for (String item : array) {
            // Whole declarations are lowercased, values included, so "Color:Red" becomes
            // color=red. index > 0 drops items with no colon or no name, and
            // "color:red;COLOR:blue" yields {color=blue}.
            item = item.toLowerCase();
            if (StringUtils.isNotEmpty(item)) {
                int index = item.indexOf(":");
                if (index > 0) {
                    styleData.put(item.substring(0, index).trim(), item.substring(index + 1).trim());
                }
            }
        }
        return styleData;
    }

    /**
     * html 样式字符串转换为 map 格式
     * 一个标签重复的属性使用 ；连接
     * @param styleStr 样式字符串
     * @return
     */
    public static Map<String, String> fromStyleForMutilValue(String styleStr) {
        //一个标签重复的属性，通常会使用 ； 连接
        Map<String, String> styleData = new LinkedHashMap<>(2);
        if (!StringUtils.isNotEmpty(styleStr)) {
            return styleData;
        }

        String[] array = styleStr.split(";");
        for (String item : array) {
            item = item.toLowerCase();
            if (StringUtils.isNotEmpty(item)) {
                int index = item.indexOf(":");
                if (index > 0) {
                    String key = item.substring(0, index).trim();
                    String value =item.substring(index + 1).trim();
                    // Repeated keys are joined instead of overwritten, so "color:red;COLOR:blue"
                    // yields {color="red;blue"}, which toStyle would write as "color:red;blue;".
                    if (styleData.containsKey(key)) {
                        value = styleData.get(key)+";"+value;
                    }
                    styleData.put(key,value) ;
                }
            }
        }
        return styleData;
    }



    /**
     * 设置 Html 元素属性
     *
     * @param node
     * @param item
     */
    public static void setCommonElementAttribute(WordNode node, Element item) {
        // Only non-empty node values are written, so an attribute already on the element survives
        // when the matching node field is empty.
        if (StringUtils.isNotEmpty(node.getId())) {
            item.attr("id", node.getId());
        }
        if (StringUtils.isNotEmpty(node.getDataModeuleId())) {
            item.attr("data-module-id", node.getDataModeuleId());
        }
        if (StringUtils.isNotEmpty(node.getDataModeuleResultCode())) {
            item.attr("data-module-resultcode", node.getDataModeuleResultCode());
        }
    }

    /**
     * 根据 Html 元素获取模块节点属性，并将属性赋值给模块节点
     *
     * @param item
     * @param node
     */
    public static void setCommonNodeProperty(Element item,WordNode node) {


        // This is the reverse copy: attributes that are absent or empty on the element leave the
        // node's existing values unchanged.
        if (StringUtils.isNotEmpty(item.attr("id"))) {
            node.setId(item.attr("id"));
        }
        if (StringUtils.isNotEmpty(item.attr("data-module-id"))) {
            node.setDataModeuleId(item.attr("data-module-id"));
        }
        if (StringUtils.isNotEmpty(item.attr("data-module-resultcode"))) {
            node.setDataModeuleResultCode(item.attr("data-module-resultcode"));
        }

    }


}
