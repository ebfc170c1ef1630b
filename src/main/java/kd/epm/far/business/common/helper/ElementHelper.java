/*
 * Builds and styles form elements for parameter panels: single- and multi-select base-data pickers
 * plus layout settings for base-data and text edit elements. addBaseEditElement looks up a
 * dimension's name, number and member model in the supplied map and adds a picker to the panel. It
 * records each added dimension in the page cache, under the caller's key, as a serialized map from
 * dimension number to short number, so a repeat call for the same dimension adds nothing. The
 * buildF7Style* methods differ only in margins, label-width formula, height, width, label
 * direction and whether input is required.
 */
package kd.epm.far.business.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.epm.far.business.common.control.Area;
import kd.epm.far.business.common.control.BaseEditElement;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.control.MultiBaseEditElement;
import kd.epm.far.business.common.control.TextEditElement;
import kd.epm.far.business.common.util.StringLengthUtil;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.util.ObjectSerialUtil;

/**
 * @ Description：元素帮助
 */
public class ElementHelper {
    /**
     * 创建多选基础资料控件
     *
     * @param name         名称
     * @param sign         编号
     * @param entityNumber 实体编码
     * @return 基础资料控件
     */
    public static MultiBaseEditElement createMultiBaseEditElement(String name, String sign, String entityNumber) {
        MultiBaseEditElement baseEdit = new MultiBaseEditElement(name, sign, entityNumber);
        // Fuzzy search is turned off and a custom button font class is set before styling;
        // buildF7StyleWithInput(false) leaves the picker optional.
        baseEdit.setFuzzySearch(false);
        baseEdit.setBtnFontClass("kdfont kdfont-zidingyi");
        buildF7StyleWithInput(baseEdit, false);
        // Runs after the style helper, so this 5% width replaces the 15% that
        // buildF7StyleWithInput assigns.
        baseEdit.setWidth(new LocaleString("5%"));
        return baseEdit;
    }

    /**
     * 根据维度短编码添加维度控件
     *
     * @param paramPanel 面板
     * @param shortNumber 维度短编码
     * @param isCur 是否单选
     * @param allDimMap 所有维度缓存
     * @param pageCache 页面缓存
     * @param cacheKey 缓存key
     * @return 维度控件
     */
    public static Element addBaseEditElement(Area paramPanel, String shortNumber, boolean isCur, Map<String,
            Map<String, String>> allDimMap, IPageCache pageCache, String cacheKey) {
        // allDimMap is keyed by short number, and each inner map must hold "name", "number" and
        // "membermodel"; an unknown short number stops the call with a localized business
        // exception.
        Map<String, String> dimMap = allDimMap.get(shortNumber);
        if (dimMap == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("维度“%s”不存在。", "ElementHelper_0",
                    "epm-far-business"), shortNumber));
        }

        // A null value means nothing has been added under this cache key yet.
        String s = pageCache.get(cacheKey);
        if (s == null) {
            Element baseEditElement;
            // isCur chooses a single-select picker (label cropped to 20) over a multi-select one
            // (label uncropped); the label is name plus short number in brackets, e.g.
            // "Account(A)".
            if (isCur) {
                baseEditElement = ElementHelper.createBaseEditElement(dimMap.get("name") + "(" + shortNumber + ")", dimMap.get("number"), dimMap.get("membermodel"));
            } else {
                baseEditElement = ElementHelper.createMultiBaseEditElement(dimMap.get("name") + "(" + shortNumber + ")", dimMap.get("number"), dimMap.get("membermodel"));
            }
            paramPanel.addElement(baseEditElement);
            Map<String, String> dimensionNumberMap = new HashMap<>(16);
            dimensionNumberMap.put(dimMap.get("number"), shortNumber);
            // Starts the cache entry with this dimension, so a later call for the same number
            // returns null instead of adding a duplicate.
            pageCache.put(cacheKey, toByteSerialized(dimensionNumberMap));
            return baseEditElement;
        }
        Map<String, String> dimensionNumberMap = deSerializedBytes(s);
        // A cache entry that deserializes to null or an empty map also returns null, and no
        // element is added.
        if (dimensionNumberMap == null || dimensionNumberMap.isEmpty()) {
            return null;
        }
        // Duplicates are detected by dimension number, not by short number.
        if (dimensionNumberMap.containsKey(dimMap.get("number"))) {
            return null;
        }
        Element baseEditElement;
        if (isCur) {
            baseEditElement = ElementHelper.createBaseEditElement(dimMap.get("name") + "(" + shortNumber + ")", dimMap.get("number"), dimMap.get("membermodel"));
        } else {
            baseEditElement = ElementHelper.createMultiBaseEditElement(dimMap.get("name") + "(" + shortNumber + ")", dimMap.get("number"), dimMap.get("membermodel"));
        }
        paramPanel.addElement(baseEditElement);
        dimensionNumberMap.put(dimMap.get("number"), shortNumber);
        // The deserialized map is a separate copy, so the updated map must be written back to the
        // cache or the next call would not see this dimension.
        pageCache.put(cacheKey, toByteSerialized(dimensionNumberMap));
        return baseEditElement;
    }

    /**
     * Null input gives null; otherwise the result is cast unchecked to the caller's target type,
     * so a type mismatch shows up as a ClassCastException at the caller's assignment.
     */
    private static <T> T deSerializedBytes(String serial) {
        return serial == null ? null : (T) ObjectSerialUtil.deSerializedBytes(serial);
    }

    /**
     * 创建单选基础资料控件
     *
     * @param name         名称
     * @param sign         编号
     * @param entityNumber 实体编码
     * @return 基础资料控件
     */
    private static BaseEditElement createBaseEditElement(String name, String sign, String entityNumber) {
        // The label goes through StringLengthUtil.cropNameString with limit 20 before the element
        // is built.
        name = StringLengthUtil.cropNameString(name,20);
        BaseEditElement baseEdit = new BaseEditElement(name, sign, entityNumber);
        buildF7StyleWithInput(baseEdit, false);
        // Set after styling, so the 5% width replaces the style helper's 15%.
        baseEdit.setWidth(new LocaleString("5%"));
        return baseEdit;
    }

    /**
     * 字节序列化
     */
    private static String toByteSerialized(Object t) {
        return ObjectSerialUtil.toByteSerialized(t);
    }


    /**
     * 设置基础资料控件样式
     *
     * @param F7 基础资料控件
     */
    public static void buildF7Style(Element F7) {
        // Same as buildF7StyleWithInput with the element marked as required.
        buildF7StyleWithInput(F7, true);
    }


    /**
     * The element's name must be non-null, since its length sets the label width.
     */
    public static void buildF7StyleWithInput(Element F7,boolean mustInput){

// 根据字段长度设置宽度
        // 自定义样式
        Style sl = new Style();
// 控件的上下左右的margin
        Margin mg = new Margin();
        mg.setTop("10px");
        mg.setBottom("30px");
        mg.setRight("0");
        mg.setLeft("20px");
        sl.setMargin(mg);
        final String name = F7.getName();
        // Twelve pixels per character plus one, capped at 80: a 3-character name gives 48px, while
        // a 6-character name gives 84 and is cut to 80.
        int labelLength = (name.length() + 1) * 12;
        if (labelLength > 80) {
            labelLength = 80;
        }
// label的长度
        final LocaleString LabelLength = new LocaleString(labelLength + "px");
// 设置控件的长度
        F7.setLabelWidth(LabelLength);
//高度
        F7.setHeight(new LocaleString("40px"));
        F7.setStyle(sl);
// 输入框宽度
        F7.setWidth(new LocaleString("15%"));
//字体大小
        F7.setFontSize(12);
//设置文字对齐方式
        F7.setFieldTextAlign("left");
        // Label direction is "v" here, while buildPivotF7Style uses "h".
        F7.setLabelDirection("v");
        F7.setMustInput(mustInput);
    }

    public static int getTextLength(String text) {
        // The count from TypeUtils.countChineseChars is multiplied by 6.5, truncated, and then 12
        // is added; a count of 3 gives 19.5, then 19, then 31.
        return ((int) (TypeUtils.countChineseChars(text) * 6.5)) + 12;
    }

    /**
     * 设置基础资料控件样式
     *
     * @param F7 基础资料控件
     */
    public static void buildPivotF7Style(Element F7) {
        // 根据字段长度设置宽度
        // 自定义样式
        Style sl = new Style();
        // 控件的上下左右的margin
        Margin mg = new Margin();
        // Tighter 5px top and bottom margins and a 30px height; the label width uses the same
        // capped formula as buildF7StyleWithInput.
        mg.setTop("5px");
        mg.setBottom("5px");
        mg.setRight("0");
        mg.setLeft("20px");
        sl.setMargin(mg);
        final String name = F7.getName();
        int labelLength = (name.length() + 1) * 12;
        if (labelLength > 80) {
            labelLength = 80;
        }
        // label的长度
        final LocaleString LabelLength = new LocaleString(labelLength + "px");
        // 设置控件的长度
        F7.setLabelWidth(LabelLength);
        // 高度
        F7.setHeight(new LocaleString("30px"));
        F7.setStyle(sl);
        // 输入框宽度
        F7.setWidth(new LocaleString("15%"));
        // 字体大小
        F7.setFontSize(12);
        // 设置文字对齐方式
        F7.setFieldTextAlign("left");
        F7.setLabelDirection("h");
        // Always marks the element as required and sets label direction "h".
        F7.setMustInput(true);
    }

    /**
     * 设置表头基础资料控件样式
     *
     * @param F7 基础资料控件
     */
    public static void buildF7StyleList(Element F7) {
        // 根据字段长度设置宽度
        // 自定义样式
        Style sl = new Style();
        // 控件的上下左右的margin
        Margin mg = new Margin();
        // The label width comes from getTextLength with no cap, the width is a fixed 280px, and
        // label direction and the required flag are not touched, so the element keeps whatever it
        // had.
        mg.setTop("10px");
        mg.setBottom("10px");
        mg.setRight("40px");
        mg.setLeft("5px");
        sl.setMargin(mg);
        String name = F7.getName();
        // labe字长度
        String LabelLength = getTextLength(name) + "px";
        // 设置控件的长度
        F7.setLabelWidth(new LocaleString(LabelLength));
        // 高度
        F7.setHeight(new LocaleString("28px"));
        F7.setStyle(sl);
        // 输入框宽度
        F7.setWidth(new LocaleString("280px"));
        // 字体大小
        F7.setFontSize(12);
        // 设置文字对齐方式
        F7.setFieldTextAlign("left");
    }

    /**
     * 设置表头基础资料控件样式
     */
    public static void buildF7StyleListForMutil(TextEditElement F7) {
        // 根据字段长度设置宽度
        // 自定义样式
        Style sl = new Style();
        // 控件的上下左右的margin
        Margin mg = new Margin();
        // Same settings as buildF7StyleList, but it accepts only a TextEditElement.
        mg.setTop("10px");
        mg.setBottom("10px");
        mg.setRight("40px");
        mg.setLeft("5px");
        sl.setMargin(mg);
        String name = F7.getName();
        // labe字长度
        String LabelLength = getTextLength(name) + "px";
        // 设置控件的长度
        F7.setLabelWidth(new LocaleString(LabelLength));
        // 高度
        F7.setHeight(new LocaleString("28px"));
        F7.setStyle(sl);
        // 输入框宽度
        F7.setWidth(new LocaleString("280px"));
        // 字体大小
        F7.setFontSize(12);
        // 设置文字对齐方式
        F7.setFieldTextAlign("left");
    }

    /**
     * 设置表头基础资料控件样式
     */
    public static void buildF7StyleForGenrate(TextEditElement F7, int index) {

        // 自定义样式
        Style sl = new Style();
        // 控件的上下左右的margin
        Margin mg = new Margin();
        mg.setTop("20px");
        mg.setBottom("20px");
        // Positions that are not multiples of 3 get a 60px right margin and multiples get 0px:
        // index 1 and 2 give 60px, while 0 and 3 give 0px.
        if ((index % 3) != 0) {
            mg.setRight("60px");
        } else {
            mg.setRight("0px");
        }
        mg.setLeft("0");
        sl.setMargin(mg);
        String name = F7.getName();
        // labe字长度
        String LabelLength = getTextLength(name) + "px";
        // 设置控件的长度
        F7.setLabelWidth(new LocaleString(LabelLength));
        // 高度
        F7.setHeight(new LocaleString("40px"));
        F7.setStyle(sl);
        // 输入框宽度
        F7.setWidth(new LocaleString("210px"));
        // 字体大小
        F7.setFontSize(12);
        // 设置文字对齐方式
        F7.setFieldTextAlign("left");
        F7.setMustInput(true);
    }

    /**
     * Same layout as the TextEditElement overload, applied to a BaseEditElement.
     */
    public static void buildF7StyleForGenrate(BaseEditElement F7, int index) {
        // 自定义样式
        Style sl = new Style();
        // 控件的上下左右的margin
        Margin mg = new Margin();
        mg.setTop("20px");
        mg.setBottom("20px");
        if ((index % 3) != 0) {
            mg.setRight("60px");
        } else {
            mg.setRight("0px");
        }
        mg.setLeft("0");
        sl.setMargin(mg);
        String name = F7.getName();
        // label字长度
        String LabelLength = getTextLength(name) + "px";
        // 设置控件的长度
        F7.setLabelWidth(new LocaleString(LabelLength));
        // 高度
        F7.setHeight(new LocaleString("40px"));
        F7.setStyle(sl);
        // 输入框宽度
        F7.setWidth(new LocaleString("210px"));
        // 字体大小
        F7.setFontSize(12);
        // 设置文字对齐方式
        F7.setFieldTextAlign("left");
        F7.setMustInput(true);
    }

    public static void buildF7StyleForPreview(BaseEditElement F7, int index) {
        // 自定义样式
        Style sl = new Style();
        // 控件的上下左右的margin
        Margin mg = new Margin();
        mg.setTop("20px");
        mg.setBottom("20px");
        // The cycle is 2 here, so odd indexes get 60px and even indexes get 0px.
        if ((index % 2) != 0) {
            mg.setRight("60px");
        } else {
            mg.setRight("0px");
        }
        mg.setLeft("0");
        sl.setMargin(mg);
        String name = F7.getName();
        // labe字长度
        String LabelLength = (name.length() + 1) * 12 + "px";
        // 设置控件的长度
        F7.setLabelWidth(new LocaleString(LabelLength));
        // 高度
        F7.setHeight(new LocaleString("40px"));
        F7.setStyle(sl);
        // 输入框宽度
        F7.setWidth(new LocaleString("210px"));
        // 字体大小
        F7.setFontSize(12);
        // 设置文字对齐方式
        F7.setFieldTextAlign("left");
        F7.setLabelDirection("v");
        F7.setMustInput(true);
    }

}
