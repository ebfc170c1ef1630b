/*
 * Builds the format, layout and dataset nodes of a shared middle module from disclosure module
 * JSON, with one static factory per node type. Most factories read keys through
 * DisclosureJsonHelper.getValue with a default, so missing keys fall back to fixed values, and
 * several return an object with defaults instead of failing. Only createDatasetNode throws: when
 * the dataset id is invalid, or when the dataset JSON cannot be parsed. Callers pass either the
 * whole module JSON or a sub-object, depending on the method.
 */
package kd.epm.far.business.fidm.module.middle.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.enums.DataPatternEnum;
import kd.epm.far.business.common.module.middle.node.dataset.DatasetNode;
import kd.epm.far.business.common.module.middle.node.format.base.BackgroundNode;
import kd.epm.far.business.common.module.middle.node.format.base.BodyNode;
import kd.epm.far.business.common.module.middle.node.format.base.BorderNode;
import kd.epm.far.business.common.module.middle.node.format.base.DataFormatNode;
import kd.epm.far.business.common.module.middle.node.format.base.FontNode;
import kd.epm.far.business.common.module.middle.node.format.base.InfoNode;
import kd.epm.far.business.common.module.middle.node.format.base.TextNode;
import kd.epm.far.business.common.module.middle.node.format.base.TitleNode;
import kd.epm.far.business.common.module.middle.node.layout.SortNode;
import kd.epm.far.business.far.enums.SortEnum;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.module.middle.base.DisclosureModuleMiddleConstants;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.LongUtil;

public class DisclosureJsonToMiddleHelper {

    /**
     * Shared logger; only the dataset parse failure is written to it, together with the full
     * module JSON.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, DisclosureJsonToMiddleHelper.class);

    /**
     * Copies id, name and number from the top level of the module JSON, defaulting to 0 and empty
     * strings.
     */
    public static InfoNode createInfoNode(JSONObject moduleData) {
        InfoNode infoNode = new InfoNode();
        infoNode.id = DisclosureJsonHelper.getValue(moduleData, "id", 0L);
        infoNode.name = DisclosureJsonHelper.getValue(moduleData, "name", "");
        infoNode.number = DisclosureJsonHelper.getValue(moduleData, "number", "");
        return infoNode;
    }

    /**
     * Checks dataset.id first, then maps the whole "dataset" object onto DatasetNode by
     * serializing it to text and parsing it with fastjson.
     */
    public static DatasetNode createDatasetNode(JSONObject moduleData) {
        Long dataSetId = DisclosureJsonHelper
                .getValue(moduleData, "dataset", "id", 0L);
        // A missing id defaults to 0 and is then checked with LongUtil.isvalidLong; a failed check
        // stops the conversion before any parsing.
        if (!LongUtil.isvalidLong(dataSetId)) {
            throw new KDBizException(ResManager.loadKDString("数据集节点转换，无数据集数据。",
                    "ModuleMiddleHelper_11", "epm-far-business", new Object[0]));
        }
        try {
            return JSON.parseObject(moduleData.getJSONObject("dataset").toJSONString(),
                    DatasetNode.class);
        } catch (Exception ex) {
            // The thrown exception carries only a localized message, so the parse cause and the
            // module JSON survive only in this log entry.
            logger.error("far createDataset error:" + moduleData.toJSONString(), ex);
            throw new KDBizException(ResManager.loadKDString("数据集节点转换异常，请查看详情日志。",
                    "ModuleMiddleHelper_12", "epm-far-business", new Object[0]));
        }
    }

    /**
     * Reads everything from the nested "title" object. The title is visible unless it says
     * otherwise, and the font size defaults to 14. Bold and underline become true only when weight
     * equals "bold" and underline equals "underline", ignoring case.
     */
    public static TitleNode createTitleNode(JSONObject guideModuleData) {
        TitleNode titleNode = new TitleNode();
        titleNode.visible = DisclosureJsonHelper
                .getValue(guideModuleData, "title", "visible", true);
        titleNode.content = DisclosureJsonHelper
                .getValue(guideModuleData, "title", "name", "");
        FontNode fontNode = new FontNode();
        fontNode.fontSize = DisclosureJsonHelper
                .getValue(guideModuleData, "title", "fontSize", 14);
        fontNode.bold = "bold".equalsIgnoreCase(
                DisclosureJsonHelper.getValue(guideModuleData, "title", "weight", ""));
        fontNode.underline = "underline".equalsIgnoreCase(
                DisclosureJsonHelper.getValue(guideModuleData, "title", "underline", ""));
        titleNode.font = fontNode;
        return titleNode;
    }

    /**
     * Width and height default to 15 and 10. Width becomes a percentage of the default width 15,
     * and height a percentage of the module's own width. For example, width 7.5 and height 5 give
     * a body width of 50 and a height of 66.67, with the position reset to 0, 0.
     */
    public static BodyNode createBodyNode(JSONObject moduleData) {
        double width = DisclosureJsonHelper
                .getValue(moduleData, "width", DisclosureModuleMiddleConstants.FIDMModuleWidth);
        double height = DisclosureJsonHelper
                .getValue(moduleData, "height", DisclosureModuleMiddleConstants.FIDMModuleHeight);
        String alignment = DisclosureJsonHelper.getValue(moduleData, "alignment", "2");
        BodyNode bodyNode = new BodyNode();
        // A width of zero or less would make the height ratio divide by zero, so sizes and
        // position then keep BodyNode's own values.
        if (width > 0) {
            bodyNode.width = (width / DisclosureModuleMiddleConstants.FIDMModuleWidth) * 100;
            bodyNode.height = (height / width) * 100;
            bodyNode.positionX = 0.00;
            bodyNode.positionY = 0.00;
        }
        bodyNode.alignment = getBodyAlignment(alignment);
        return bodyNode;
    }

    // 1:left;3:right;其余为居中
    public static BodyNode.AlignmentEnum getBodyAlignment(String alignment) {
        // Uses two separate checks. Null, or any other code including the "2" that createBodyNode
        // uses as its default, stays Center.
        BodyNode.AlignmentEnum val = BodyNode.AlignmentEnum.Center;
        if ("1".equalsIgnoreCase(alignment)) {
            val = BodyNode.AlignmentEnum.Left;
        }
        if ("3".equalsIgnoreCase(alignment)) {
            val = BodyNode.AlignmentEnum.Right;
        }
        return val;
    }

    public static BorderNode createBorderNode(JSONObject moduleData) {
        BorderNode borderNode = new BorderNode();
        borderNode.visible = DisclosureJsonHelper
                .getValue(moduleData, "border", "visible", true);
        return borderNode;
    }

    /**
     * Reads the flat keys of a data-format object passed in directly. The unit code defaults to
     * "1" and is resolved by DataPatternEnum, the number type defaults to "0" (Number), display
     * values are shown by default, and decimals default to 2.
     */
    public static DataFormatNode createDataFormatNode(JSONObject guideDataFormatNode) {
        DataFormatNode dataFormatNode = new DataFormatNode();
        dataFormatNode.visible = DisclosureJsonHelper
                .getValue(guideDataFormatNode, "visible", true);
        dataFormatNode.unit = DataPatternEnum.getDataPatternByType(
                DisclosureJsonHelper.getValue(guideDataFormatNode, "unit", "1"));
        dataFormatNode.thousandth = DisclosureJsonHelper
                .getValue(guideDataFormatNode, "thousandth", false);
        dataFormatNode.currencysign = DisclosureJsonHelper
                .getValue(guideDataFormatNode, "currencysign", "");
        dataFormatNode.dataType = getDataTypeEnumNode(
                DisclosureJsonHelper.getValue(guideDataFormatNode, "numbertype", "0"));
        dataFormatNode.showLegendKey = DisclosureJsonHelper
                .getValue(guideDataFormatNode, "showLegendKey", false);
        dataFormatNode.showCategoryName = DisclosureJsonHelper
                .getValue(guideDataFormatNode, "showCategoryName", false);
        dataFormatNode.showDisplayValue = DisclosureJsonHelper
                .getValue(guideDataFormatNode, "showDisplayValue", true);
        dataFormatNode.showPercent = DisclosureJsonHelper
                .getValue(guideDataFormatNode, "showPercent", false);
        dataFormatNode.showSeriesName = DisclosureJsonHelper
                .getValue(guideDataFormatNode, "showSeriesName", false);
        dataFormatNode.decimalPlace = DisclosureJsonHelper
                .getValue(guideDataFormatNode, "decimal", 2);
        return dataFormatNode;
    }

    // 数值类型: 2: 货币,3: 百分比,其余为数值
    public static DataFormatNode.DataTypeEnum getDataTypeEnumNode(String dataType) {
        // Null, and any code other than "2" or "3", maps to Number.
        DataFormatNode.DataTypeEnum numberType = DataFormatNode.DataTypeEnum.Number;
        if ("2".equalsIgnoreCase(dataType)) {
            numberType = DataFormatNode.DataTypeEnum.Currency;
        } else if ("3".equalsIgnoreCase(dataType)) {
            numberType = DataFormatNode.DataTypeEnum.Percent;
        }
        return numberType;
    }

    public static SortNode createSortNode(JSONObject guideSortNode) {
        // A null object gives null, not an empty node. The type name is resolved by
        // SortEnum.getEnumByName, and priority stays a string defaulting to "0".
        if (guideSortNode == null) {
            return null;
        }
        SortEnum sortEnum = SortEnum
                .getEnumByName(DisclosureJsonHelper.getValue(guideSortNode, "type", ""));
        SortNode sortNode = new SortNode();
        sortNode.type = sortEnum;
        sortNode.customValue = DisclosureJsonHelper
                .getValue(guideSortNode, "customValue", "");
        sortNode.priority = DisclosureJsonHelper
                .getValue(guideSortNode, "priority", "0");
        return sortNode;
    }

    public static FontNode createFontNode(JSONObject guideFontNode) {
        // This font object uses its own keys: "size", defaulting to 18 rather than the title's 14,
        // and italic read from "style". Null input gives null.
        if (guideFontNode == null) {
            return null;
        }
        FontNode fontNode = new FontNode();
        fontNode.fontSize = DisclosureJsonHelper
                .getValue(guideFontNode, "size", 18);
        fontNode.foreColor = DisclosureJsonHelper
                .getValue(guideFontNode, "color", "");
        fontNode.underline = "underline"
                .equalsIgnoreCase(DisclosureJsonHelper.getValue(guideFontNode, "underline", ""));
        fontNode.bold = "bold".equalsIgnoreCase(
                DisclosureJsonHelper.getValue(guideFontNode, "weight", ""));
        fontNode.italic = "italic".equalsIgnoreCase(
                DisclosureJsonHelper.getValue(guideFontNode, "style", ""));
        return fontNode;
    }

    public static TextNode createTextNodeNode(JSONObject text) {
        // Null input yields an empty TextNode with its class defaults rather than null. When the
        // object is present, italic is read from the "italic" key and the text is enabled by
        // default.
        if (text == null) {
            return new TextNode();
        }
        TextNode textNode = new TextNode();
        textNode.fontSize = DisclosureJsonHelper.getValue(text, "fontSize", 14);
        textNode.bold = "bold"
                .equalsIgnoreCase(DisclosureJsonHelper.getValue(text, "weight", ""));
        textNode.italic = "italic"
                .equalsIgnoreCase(DisclosureJsonHelper.getValue(text, "italic", ""));
        textNode.color = DisclosureJsonHelper.getValue(text, "color", "");
        textNode.enable = DisclosureJsonHelper.getValue(text, "enable", true);
        return textNode;
    }

    public static BackgroundNode createBackgroundNode(JSONObject moduleData) {
        // Returns a new BackgroundNode with only its class defaults; no key of moduleData is read.
        BackgroundNode backgroundNode = new BackgroundNode();
        return backgroundNode;
    }


}
