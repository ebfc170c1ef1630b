/*
 * Converts between a chart module's JSON layout (keys such as "c", "config", "dataset", "w", "h",
 * "x" and "y") and the typed middle-layer node objects that describe the module. The create
 * methods read values from the JSON through DisclosureJsonHelper.getValue, giving a default for
 * every key, and build a node. Most create methods have a matching set method that writes the
 * node's fields back to the same keys through DisclosureJsonHelper.setValue, so a module can be
 * read, edited as nodes and written again. Small lookup methods translate JSON strings and ints to
 * the node enums and back. The only shared state is the static logger and the mutable static
 * FarModuleUnit, which scales the body size in both directions.
 */
package kd.epm.far.business.far.module.middle.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DataPatternEnum;
import kd.epm.far.business.common.module.middle.node.dataset.DatasetNode;
import kd.epm.far.business.common.module.middle.node.format.ChartParametersNode;
import kd.epm.far.business.common.module.middle.node.format.CompLinkageNode;
import kd.epm.far.business.common.module.middle.node.format.DataAreaZoomNode;
import kd.epm.far.business.common.module.middle.node.format.DataDrillingDownNode;
import kd.epm.far.business.common.module.middle.node.format.DataJointSearchNode;
import kd.epm.far.business.common.module.middle.node.format.DataNextLevelNode;
import kd.epm.far.business.common.module.middle.node.format.DataPenetrationNode;
import kd.epm.far.business.common.module.middle.node.format.axis.AxisNode;
import kd.epm.far.business.common.module.middle.node.format.axis.AxisSettingsNode;
import kd.epm.far.business.common.module.middle.node.format.axis.AxisValueNode;
import kd.epm.far.business.common.module.middle.node.format.axis.GridLineNode;
import kd.epm.far.business.common.module.middle.node.format.base.BackgroundNode;
import kd.epm.far.business.common.module.middle.node.format.base.BodyNode;
import kd.epm.far.business.common.module.middle.node.format.base.BorderNode;
import kd.epm.far.business.common.module.middle.node.format.base.DataFormatNode;
import kd.epm.far.business.common.module.middle.node.format.base.DescriptNode;
import kd.epm.far.business.common.module.middle.node.format.base.FontNode;
import kd.epm.far.business.common.module.middle.node.format.base.InfoNode;
import kd.epm.far.business.common.module.middle.node.format.base.LegendNode;
import kd.epm.far.business.common.module.middle.node.format.base.RotateNode;
import kd.epm.far.business.common.module.middle.node.format.base.ScrollNode;
import kd.epm.far.business.common.module.middle.node.format.base.TextNode;
import kd.epm.far.business.common.module.middle.node.format.base.TimeRefreshNode;
import kd.epm.far.business.common.module.middle.node.format.base.TitleNode;
import kd.epm.far.business.common.module.middle.node.layout.SortNode;
import kd.epm.far.business.far.enums.SortEnum;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.common.common.json.JacksonUtils;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.LongUtil;

public class AnalysisMiddleNodeHelper {

    /**
     * Receives the full module or config JSON whenever a fastjson or Jackson conversion fails, so
     * the log shows the input behind each wrapped KDBizException.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, AnalysisMiddleNodeHelper.class);

    /**
     * Reference width in layout units: a body width is stored as a percent of this value, so a
     * module with w = 250 gets width 50. It is public, static and not final, so changing it
     * rescales both createBodyNode and setBody.
     */
    public static double FarModuleUnit = 500d;

    /**
     * Every field falls back to a default when its key is absent: id 0, empty name and number,
     * level 0 and index 1.
     */
    public static InfoNode createInfo(JSONObject module) {
        InfoNode info = new InfoNode();
        info.id = DisclosureJsonHelper.getValue(module, "id", 0l);
        info.name = DisclosureJsonHelper.getValue(module, "name", "");
        info.number = DisclosureJsonHelper.getValue(module, "number", "");
        info.level = DisclosureJsonHelper.getValue(module, "level", 0);
        info.index = DisclosureJsonHelper.getValue(module, "index", 1);
        return info;
    }

    /**
     * Fails before parsing unless dataset.id passes LongUtil.isvalidLong. That exception is thrown
     * outside the try, so it reaches the caller unwrapped. After the check, fastjson maps the
     * whole "dataset" object onto a DatasetNode. Any parse failure is logged with the full module
     * JSON and rethrown as a KDBizException with a localized message.
     */
    public static DatasetNode createDataset(JSONObject module) {
        Long datasetId = DisclosureJsonHelper.getValue(module, "dataset", "id", 0l);
        if(!LongUtil.isvalidLong(datasetId)){
            throw  new KDBizException(ResManager.loadKDString("数据集节点转换，无数据集数据。", "ModuleMiddleHelper_11", "epm-far-business"));
        }
        try {
            return JSON.parseObject(module.getJSONObject("dataset").toJSONString(), DatasetNode.class);
        } catch (Exception ex) {
            logger.error("far createDataset error:" + module.toJSONString(), ex);
            throw new KDBizException(ResManager.loadKDString("数据集节点转换异常，请查看详情日志。", "ModuleMiddleHelper_12", "epm-far-business"));
        }
    }

    /**
     * Width is a percent of FarModuleUnit, while height and both positions are percents of the
     * module's own width. Example: w = 250, h = 100, x = 50, y = 25 gives width 50, height 40,
     * positionX 20 and positionY 10. A missing w defaults to 500 and gives width 100. When w is
     * zero or negative, every field keeps its BodyNode default, which also avoids dividing by
     * zero.
     */
    public static BodyNode createBodyNode(JSONObject module) {
        double width = DisclosureJsonHelper.getValue(module, "w", FarModuleUnit);
        double height = DisclosureJsonHelper.getValue(module, "h", 0);
        double positionX = DisclosureJsonHelper.getValue(module, "x", 0);
        double positionY = DisclosureJsonHelper.getValue(module, "y", 0);
        BodyNode bodyNode = new BodyNode();
        if (width > 0) {
            bodyNode.width = width / FarModuleUnit * 100;
            bodyNode.height = height / width * 100;
            bodyNode.positionX = positionX / width * 100;
            bodyNode.positionY =positionY / width * 100;
        }
        return bodyNode;
    }

    /**
     * Both names are keys under dataset.request supplied by the caller. The method returns null,
     * not an empty node, when the selected sort name is missing or empty, or when SortEnum does
     * not recognise it. Callers must therefore handle null. The custom value is copied as read and
     * may be empty.
     */
    public static SortNode createSortNode(JSONObject module, String sortSelectNodeName, String customValueNodeName) {
        String typeName = DisclosureJsonHelper.getValue(module, "dataset", "request", sortSelectNodeName, "");
        String customValue = DisclosureJsonHelper.getValue(module, "dataset", "request", customValueNodeName, "");
        if (StringUtils.isEmpty(typeName)) {
            return null;
        }
        SortEnum sortEnum = SortEnum.getEnumByName(typeName);
        if (sortEnum == null) {
            return null;
        }
        SortNode sortNode = new SortNode();
        sortNode.type = SortEnum.getEnumByName(typeName);
        sortNode.customValue = customValue;
        return sortNode;
    }

    /**
     * Most values come from the sub-object named by dataFormatNodeName, for example
     * "xDigitalFormat". Two do not: visible comes from charts.label.show and angle from the
     * top-level tagRotate. Every format built from the same config therefore shares those two
     * values. The unit is stored in the JSON as a ratio with default 1 and is turned into a
     * DataPatternEnum. setDataFormat writes it back with getRatio.
     */
    public static DataFormatNode createDataFormatNode(JSONObject config, String dataFormatNodeName) {
        DataFormatNode dataFormatNode = new DataFormatNode();
        dataFormatNode.visible = DisclosureJsonHelper.getValue(config, "charts", "label", "show", true);
        dataFormatNode.unit = DataPatternEnum.getDataPatternByRatio(DisclosureJsonHelper.getValue(config, dataFormatNodeName, "unit", 1));
        dataFormatNode.dataLabelType = getDataFormatDataLabel(DisclosureJsonHelper.getValue(config, dataFormatNodeName, "dataLabelType", "default"));
        dataFormatNode.currencysign= DisclosureJsonHelper.getValue(config, dataFormatNodeName, "currencySymbols", "");
        dataFormatNode.data= DisclosureJsonHelper.getValue(config, dataFormatNodeName, "data", "");
        dataFormatNode.unitarea= DisclosureJsonHelper.getValue(config, dataFormatNodeName, "unitarea", 1);
        dataFormatNode.dataType = getDataFormatDataType(DisclosureJsonHelper.getValue(config, dataFormatNodeName, "digitalType", "digital"));
        dataFormatNode.thousandth = DisclosureJsonHelper.getValue(config, dataFormatNodeName, "enableThousands", false);
        dataFormatNode.decimalPlace = DisclosureJsonHelper.getValue(config, dataFormatNodeName, "decimalPlace", 2);
        dataFormatNode.enable = DisclosureJsonHelper.getValue(config, dataFormatNodeName, "enable", false);
        //label rotation angle, defaults to 0
        dataFormatNode.angle = DisclosureJsonHelper.getValue(config,"tagRotate",0);
        dataFormatNode.alignment = getAlignmentEnum(DisclosureJsonHelper.getValue(config, dataFormatNodeName, "align", "center"));
        return dataFormatNode;
    }

    /**
     * Only "default", in any case, maps to outEnd. Every other value maps to inEnd, and so does
     * null, because equalsIgnoreCase(null) is false. setDataFormat reverses this by writing outEnd
     * back as "default".
     */
    private static DataFormatNode.DataLabelEnum getDataFormatDataLabel(String dataType) {
        if ("default".equalsIgnoreCase(dataType)) {
            return DataFormatNode.DataLabelEnum.outEnd;
        }
        return DataFormatNode.DataLabelEnum.inEnd;
    }

    /**
     * The JSON stores the type as "currency", "percent" or anything else, with "digital" as the
     * default. Unmatched values become Number. getDataFormatByType maps Number back to "digital".
     */
    private static DataFormatNode.DataTypeEnum getDataFormatDataType(String dataType) {
        if ("currency".equalsIgnoreCase(dataType)) {
            return DataFormatNode.DataTypeEnum.Currency;
        }
        if ("percent".equalsIgnoreCase(dataType)) {
            return DataFormatNode.DataTypeEnum.Percent;
        }
        return DataFormatNode.DataTypeEnum.Number;
    }

    /**
     * Visibility and font both come from c.title, but the title text comes from the top-level
     * "title" key. setTitle writes to the same split locations.
     */
    public static TitleNode createTitleNode(JSONObject module) {
        TitleNode titleNode = new TitleNode();
        titleNode.visible = DisclosureJsonHelper.getValue(module, "c", "title", "show", true);
        titleNode.content = DisclosureJsonHelper.getValue(module, "title", "");
        titleNode.font = createFontNodeNode(DisclosureJsonHelper.getJsonObject(module, "c", "title"));
        return titleNode;
    }

    /**
     * A null source gives a default FontNode instead of an exception. Bold, italic and underline
     * are true only for the exact keywords, in any case. A missing fontStyle or a "normal" value,
     * which setFontStyle writes for non-italic text, therefore reads back as false.
     */
    public static FontNode createFontNodeNode(JSONObject font) {
        if (font == null) {
            return new FontNode();
        }
        FontNode fontNode = new FontNode();
        fontNode.fontSize = DisclosureJsonHelper.getValue(font, "fontSize", 14);
        fontNode.bold = "bold".equalsIgnoreCase(DisclosureJsonHelper.getValue(font, "fontWeight", ""));
        fontNode.italic = "italic".equalsIgnoreCase(DisclosureJsonHelper.getValue(font, "fontStyle", ""));
        fontNode.underline = "underline".equalsIgnoreCase(DisclosureJsonHelper.getValue(font, "underline", ""));
        fontNode.foreColor = DisclosureJsonHelper.getValue(font, "foreColor", "");
        fontNode.backColor = DisclosureJsonHelper.getValue(font, "backColor", "");
        fontNode.alignment = getAlignmentEnum(DisclosureJsonHelper.getValue(font, "align", "center"));
        fontNode.color = DisclosureJsonHelper.getValue(font, "color", "");
        return fontNode;
    }

    /**
     * Same keyword rules as createFontNodeNode, without alignment, underline or fore and back
     * colours. Missing enable defaults to true.
     */
    public static TextNode createTextNodeNode(JSONObject text) {
        if (text == null) {
            return new TextNode();
        }
        TextNode textNode = new TextNode();
        textNode.fontSize = DisclosureJsonHelper.getValue(text, "fontSize", 14);
        textNode.bold = "bold".equalsIgnoreCase(DisclosureJsonHelper.getValue(text, "fontWeight", ""));
        textNode.italic = "italic".equalsIgnoreCase(DisclosureJsonHelper.getValue(text, "fontStyle", ""));
        textNode.color = DisclosureJsonHelper.getValue(text, "color", "");
        textNode.enable = DisclosureJsonHelper.getValue(text, "enable", true);
        return textNode;
    }

    /**
     * The flag is read from the key "enabled", not "enable". setAxisValueNode writes the same key.
     * Missing min and max default to 0.
     */
    public static AxisValueNode createAxisValueNodeNode(JSONObject text) {
        if (text == null) {
            return new AxisValueNode();
        }
        AxisValueNode axisValueNode = new AxisValueNode();
        axisValueNode.max = DisclosureJsonHelper.getValue(text, "max", 0);
        axisValueNode.min = DisclosureJsonHelper.getValue(text, "min", 0);
        axisValueNode.enable = DisclosureJsonHelper.getValue(text, "enabled", false);

        return axisValueNode;
    }


    /**
     * Right and center are matched in any case. Anything else, including null or an empty string,
     * becomes Left. getAlignByEnum reverses the mapping.
     */
    public static FontNode.AlignmentEnum getAlignmentEnum(String align) {
        if ("right".equalsIgnoreCase(align)) {
            return FontNode.AlignmentEnum.Right;
        }
        if ("center".equalsIgnoreCase(align)) {
            return FontNode.AlignmentEnum.Center;
        }
        return FontNode.AlignmentEnum.Left;
    }

    /**
     * Linear scan of the Alignment values for the one whose type equals the stored int. Unmatched
     * ints fall back to UpLeft. setLegend writes position.getType() back.
     */
    public static LegendNode.Alignment getLegendAlign(int align) {
        for (LegendNode.Alignment value : LegendNode.Alignment.values()) {
            if (value.getType() == align) {
                return value;
            }
        }
        return LegendNode.Alignment.UpLeft;
    }

    /**
     * Reads c.bkColor, c.opacity and c.showBack. Transparency defaults to 1 and visibility to
     * true.
     */
    public static BackgroundNode createBackgroundNode(JSONObject module) {
        BackgroundNode backgroundNode = new BackgroundNode();
        backgroundNode.color = DisclosureJsonHelper.getValue(module, "c", "bkColor", "");
        backgroundNode.transparency = DisclosureJsonHelper.getValue(module, "c", "opacity", 1d);
        backgroundNode.visible = DisclosureJsonHelper.getValue(module, "c", "showBack", true);
        return backgroundNode;
    }

    /**
     * Width is read as a double with default 1, but setBorder writes it back cast to int. Style
     * defaults to "dotted".
     */
    public static BorderNode createBorderNode(JSONObject module) {
        BorderNode borderNode = new BorderNode();
        borderNode.color = DisclosureJsonHelper.getValue(module, "c", "borderColor", "");
        borderNode.transparency = DisclosureJsonHelper.getValue(module, "c", "borderOpacity", 1d);
        borderNode.visible = DisclosureJsonHelper.getValue(module, "c", "showBorder", true);
        borderNode.witdh = DisclosureJsonHelper.getValue(module, "c", "borderWidth", 1d);
        borderNode.borderStyle =DisclosureJsonHelper.getValue(module, "c", "borderStyle", "dotted");
        return borderNode;
    }

    /**
     * Reverse of the parsing overload: the node is serialized with Jackson, re-parsed with
     * fastjson, and each top-level key is copied into the module's existing "dataset" object. Keys
     * the node does not produce keep their old values. If the module has no "dataset" object, the
     * put fails and lands in the generic catch, which logs and wraps it. An existing
     * KDBizException is rethrown as is, so it is not wrapped twice.
     */
    public static void createDataset(JSONObject module, DatasetNode datasetNode) {
        if (datasetNode == null) {
            throw new KDBizException(ResManager.loadKDString("无数据集数据，无法转换。", "AnalysisMiddleNodeHelper_1", "epm-far-business"));
        }
        try {
            JSONObject dataset = module.getJSONObject("dataset");
            JSONObject datasetObj = JSONObject.parseObject(JacksonUtils.toJson(datasetNode));
            for (String key : datasetObj.keySet()) {
                Object value = datasetObj.get(key);
                dataset.put(key, value);
            }

        } catch (KDBizException bizException) {
            throw bizException;
        } catch (Exception ex) {
            logger.error("fidm createDataset error:" + module.toJSONString(), ex);
            throw new KDBizException(ResManager.loadKDString("数据集转换异常，请查看详情日志。", "AnalysisMiddleNodeHelper_2", "epm-far-business"));
        }
    }

    /**
     * Maps a DataTypeEnum type code to the JSON keyword read by getDataFormatDataType. Any code
     * other than Currency or Percent gives "digital".
     */
    public static String getDataFormatByType(Integer type) {
        String dataType = "digital";
        if (type == DataFormatNode.DataTypeEnum.Currency.getType()) {
            dataType = "currency";
        } else if (type == DataFormatNode.DataTypeEnum.Percent.getType()) {
            dataType = "percent";
        }
        return dataType;
    }

    /**
     * Returns an empty string when the code matches none of the three alignments. The set methods
     * pass "center" as the default alongside it.
     */
    public static String getAlignByEnum(Integer type) {
        String align = "";
        if (type == FontNode.AlignmentEnum.Right.getType()) {
            align = "right";
        } else if (type == FontNode.AlignmentEnum.Center.getType()) {
            align = "center";
        } else if (type == FontNode.AlignmentEnum.Left.getType()) {
            align = "left";
        }
        return align;
    }


    /**
     * Does nothing when the target JSON is null. Otherwise fontNode, its alignment and its
     * backColor must be non-null, because each is dereferenced here. backColor is written in upper
     * case, and non-italic or non-underlined text is written as "normal" or "none" rather than
     * left empty.
     */
    public static void setFontStyle(JSONObject font, FontNode fontNode) {
        if (font != null) {
            DisclosureJsonHelper.setValue(font, "fontSize", fontNode.fontSize, 14);
            DisclosureJsonHelper.setValue(font, "fontWeight", fontNode.bold ? "bold" : "", "");
            DisclosureJsonHelper.setValue(font, "fontStyle", fontNode.italic ? "italic" : "normal", "");
            DisclosureJsonHelper.setValue(font, "underline", fontNode.underline ? "underline" : "none", "");
            String align = getAlignByEnum(fontNode.alignment.getType());
            DisclosureJsonHelper.setValue(font, "align", align, "center");
            DisclosureJsonHelper.setValue(font, "foreColor", fontNode.foreColor, "");
            DisclosureJsonHelper.setValue(font, "backColor", fontNode.backColor.toUpperCase(), "");
            DisclosureJsonHelper.setValue(font, "color", fontNode.color, "");
        }
    }

    /**
     * Mirrors createDataFormatNode, including the two shared keys charts.label.show and tagRotate
     * outside the named sub-object. A null format leaves the config untouched. unit, dataType and
     * alignment must be non-null. dataLabelType outEnd is written as "default", and other values
     * are written as their String.valueOf form.
     */
    public static void setDataFormat(JSONObject config, DataFormatNode formatObj, String name) {
        if (formatObj != null) {
            DisclosureJsonHelper.setValue(config, "charts", "label", "show", formatObj.visible, true);
            DisclosureJsonHelper.setValue(config, name, "unit", formatObj.unit.getRatio(), 1);
            DisclosureJsonHelper.setValue(config, name, "enableThousands", formatObj.thousandth, false);
            DisclosureJsonHelper.setValue(config, name, "currencySymbols",formatObj.currencysign, "");
            DisclosureJsonHelper.setValue(config, name, "decimalPlace", formatObj.decimalPlace, 2);
            DisclosureJsonHelper.setValue(config, name, "digitalType", getDataFormatByType(formatObj.dataType.getType()), "digital");
            DisclosureJsonHelper.setValue(config, name, "enable", formatObj.enable, true);
            DisclosureJsonHelper.setValue(config, name, "dataLabelType", formatObj.dataLabelType == DataFormatNode.DataLabelEnum.outEnd ? "default" : String.valueOf(formatObj.dataLabelType), "default");
            DisclosureJsonHelper.setValue(config, name, "data", formatObj.data, "");
            DisclosureJsonHelper.setValue(config, name, "unitarea", formatObj.unitarea, 1);
            //label rotation angle
            DisclosureJsonHelper.setValue(config,"tagRotate",formatObj.angle,0);
            String alignByEnum = getAlignByEnum(formatObj.alignment.getType());
            DisclosureJsonHelper.setValue(config, name, "align", alignByEnum, "center");
        }
    }

    /**
     * Does nothing when the target JSON is null. Otherwise textNode must be non-null. Non-italic
     * text is written as "normal".
     */
    public static void setTextNode(JSONObject text, TextNode textNode) {
        if (text != null) {
            DisclosureJsonHelper.setValue(text, "fontSize", textNode.fontSize, 14);
            DisclosureJsonHelper.setValue(text, "fontWeight", textNode.bold ? "bold" : "", "");
            DisclosureJsonHelper.setValue(text, "fontStyle", textNode.italic ? "italic" : "normal", "");
            DisclosureJsonHelper.setValue(text, "color", textNode.color, "");
            DisclosureJsonHelper.setValue(text, "enable", textNode.enable, true);

        }
    }

    /**
     * Writes min, max and "enabled", the keys read by createAxisValueNodeNode. Only an existing
     * axis object is updated; a missing one is never created.
     */
    public static void setAxisValueNode(JSONObject axis, AxisValueNode axisValueNode) {
        if (axis != null) {
            DisclosureJsonHelper.setValue(axis, "min", axisValueNode.min, 0);
            DisclosureJsonHelper.setValue(axis, "max", axisValueNode.max, 0);
            DisclosureJsonHelper.setValue(axis, "enabled", axisValueNode.enable, false);
        }
    }

    /**
     * A null config leaves size at its RotateNode default, and a missing "rotate" key gives 0. No
     * matching set method exists here.
     */
    public static RotateNode createRotateNode(JSONObject config) {
        RotateNode rotate = new RotateNode();
        if (config != null) {
            rotate.size = DisclosureJsonHelper.getValue(config, "rotate", 0);
        }
        return rotate;
    }

    /**
     * Both dataDrillingDown and compLinkage must be present as objects. If either is missing,
     * getJSONObject returns null, toJSONString fails, and the error is logged and rethrown as a
     * KDBizException with its own message. The next-level and joint-search parts are read field by
     * field with defaults and do not go through these try blocks.
     */
    public static DataPenetrationNode createDataPenetrationNode(JSONObject config) {
        DataPenetrationNode dataPenetrationNode = new DataPenetrationNode();
        try {
            dataPenetrationNode.dataDrillingDown = JSON.parseObject(config.getJSONObject("dataDrillingDown").toJSONString(), DataDrillingDownNode.class);
        } catch (Exception ex) {
            logger.error("far createDataset error:" + config.toJSONString(), ex);
            throw new KDBizException(ResManager.loadKDString("钻取转换异常，请查看详情日志。", "ModuleMiddleHelper_18", "epm-far-business"));
        }
        try {
            dataPenetrationNode.compLinkage = JSON.parseObject(config.getJSONObject("compLinkage").toJSONString(), CompLinkageNode.class);
        } catch (Exception ex) {
            logger.error("far createDataset error:" + config.toJSONString(), ex);
            throw new KDBizException(ResManager.loadKDString("组件联动转换异常，请查看详情日志。", "ModuleMiddleHelper_19", "epm-far-business"));
        }
        dataPenetrationNode.dataNextLevel = createDataNextLevelNode(config);
        dataPenetrationNode.dataJointSearch = createDataJointSearchNode(config);
        return dataPenetrationNode;
    }

    /**
     * Reads dataJointSearch.status with default false.
     */
    private static DataJointSearchNode createDataJointSearchNode(JSONObject config) {
        DataJointSearchNode dataJointSearchNode = new DataJointSearchNode();
        dataJointSearchNode.status = DisclosureJsonHelper.getValue(config, "dataJointSearch", "status", false);
        return dataJointSearchNode;
    }

    /**
     * openStyle is read from the top level of config, not from inside dataNextLevel.
     * setDataPenetration writes it to the same place.
     */
    private static DataNextLevelNode createDataNextLevelNode(JSONObject config) {
        DataNextLevelNode dataNextLevelNode = new DataNextLevelNode();
        dataNextLevelNode.openStyle = DisclosureJsonHelper.getValue(config, "openStyle", "");
        dataNextLevelNode.status = DisclosureJsonHelper.getValue(config, "dataNextLevel", "status", false);
        dataNextLevelNode.nextLevelData = DisclosureJsonHelper.getValue(config, "dataNextLevel", "nextLevelData", "");
        return dataNextLevelNode;
    }

    /**
     * Reads desp.show with default false, and desp.content with default empty.
     */
    public static DescriptNode createDespNode(JSONObject config) {
        DescriptNode despNode = new DescriptNode();
        despNode.visible = DisclosureJsonHelper.getValue(config, "desp", "show", false);
        despNode.content = DisclosureJsonHelper.getValue(config, "desp", "content", "");
        return despNode;
    }

    /**
     * gridLineShow is a boolean, while the four axis-line flags are kept as the strings "true" and
     * "false". The defaults are "true" for mainLevelMainShaft and "false" for the others.
     */
    public static GridLineNode createGridLineNode(JSONObject config) {
        GridLineNode gridLineNode = new GridLineNode();
        gridLineNode.gridLineShow = DisclosureJsonHelper.getValue(config, "gridLineShow", true);
        gridLineNode.spindleSecondaryVertical = DisclosureJsonHelper.getValue(config, "spindleSecondaryVertical", "false");
        gridLineNode.mainLevelMainShaft = DisclosureJsonHelper.getValue(config, "mainLevelMainShaft", "true");
        gridLineNode.spindleSecondaryLevel = DisclosureJsonHelper.getValue(config, "spindleSecondaryLevel", "false");
        gridLineNode.mainVerticalAxis = DisclosureJsonHelper.getValue(config, "mainVerticalAxis", "false");
        return gridLineNode;
    }

    /**
     * Refresh is off by default, and the interval defaults to 3.
     */
    public static TimeRefreshNode createTimeRefreshNode(JSONObject config) {
        TimeRefreshNode timeRefreshNode = new TimeRefreshNode();
        timeRefreshNode.enableTimedRefresh = DisclosureJsonHelper.getValue(config, "enableTimedRefresh", false);
        timeRefreshNode.timeInterval = DisclosureJsonHelper.getValue(config, "timeInterval", 3);
        return timeRefreshNode;
    }

    /**
     * Builds both axes from the same module: x from the x keys, and y from the y keys plus the
     * secondary line-axis keys.
     */
    public static AxisSettingsNode createAxisSettingsNode(JSONObject module) {
        AxisSettingsNode axisSettingsNode = new AxisSettingsNode();
        axisSettingsNode.xAxis = createAxAxisNode(module, "xAxis");
        axisSettingsNode.yAxis = createAxAxisNode(module, "yAxis");
        return axisSettingsNode;
    }

    /**
     * Requires module.c.config to exist, because both lookups are dereferenced directly. Any type
     * other than "xAxis" is treated as the y axis. Axis renames and name rotation come from
     * dataset.request, and everything else comes from config.
     */
    public static AxisNode createAxAxisNode(JSONObject module, String type) {
        AxisNode axisNode = new AxisNode();
        JSONObject c = module.getJSONObject("c");
        JSONObject config = c.getJSONObject("config");
        String axisReName;
        DataFormatNode dataFormat;
        TextNode textStyle;
        int nameRotate;
        int rotate;
        AxisValueNode axisValue;
        if ("xAxis".equals(type)) {
            axisReName = DisclosureJsonHelper.getValue(module, "dataset", "request", "xAxisReName", "");
            dataFormat = createDataFormatNode(config, "xDigitalFormat");
            textStyle = createTextNodeNode(DisclosureJsonHelper.getJsonObject(config, "xTextStyle"));
            nameRotate = DisclosureJsonHelper.getValue(module, "dataset", "request", "xnameRotate", 0);
            rotate = DisclosureJsonHelper.getValue(config, "xRotate", 0);
            axisValue = createAxisValueNodeNode(DisclosureJsonHelper.getJsonObject(config, "xAxisValue"));
        } else {
            axisReName = DisclosureJsonHelper.getValue(module, "dataset", "request", "yAxisReName", "");
            dataFormat = createDataFormatNode(config, "yDigitalFormat");
            textStyle = createTextNodeNode(DisclosureJsonHelper.getJsonObject(config, "yTextStyle"));
            nameRotate = DisclosureJsonHelper.getValue(module, "dataset", "request", "ynameRotate", 0);
            rotate = DisclosureJsonHelper.getValue(config, "yRotate", 0);
            axisValue = createAxisValueNodeNode(DisclosureJsonHelper.getJsonObject(config, "yAxisValue"));

            // Only the y axis fills the secondary line-axis fields, from the yL and yLine keys. On
            // an x-axis node these fields keep their AxisNode defaults.
            axisNode.lDataFormat = createDataFormatNode(config, "yLDigitalFormat");
            axisNode.lAxisValue = createAxisValueNodeNode(DisclosureJsonHelper.getJsonObject(config, "yLAxisValue"));
            axisNode.yLineRotate = DisclosureJsonHelper.getValue(config, "yLineRotate", 0);
            axisNode.yLineSubRotate = DisclosureJsonHelper.getValue(config, "yLineSubRotate", 0);
            axisNode.yAxisLineReName = DisclosureJsonHelper.getValue(module, "dataset", "request", "yAxisLineReName", "");
        }
        axisNode.axisReName = axisReName;
        axisNode.dataFormat = dataFormat;
        axisNode.textStyle = textStyle;
        axisNode.rotate = rotate;
        axisNode.nameRotate = nameRotate;
        axisNode.axisValue = axisValue;

        // Name gaps live in the charts array for this axis type, not in the per-axis keys read
        // above.
        createNameGapNode(config, axisNode, type);
        return axisNode;
    }

    /**
     * Element 0 of charts[type] holds the main axis nameGap and element 1 the secondary line axis
     * nameGap. Each element is re-parsed from its toString form. Missing arrays, elements or keys
     * leave 0. Example: charts.yAxis = [{"nameGap":30},{"nameGap":20}] gives nameGap 30 and
     * lineNameGap 20.
     */
    private static void createNameGapNode(JSONObject config, AxisNode axisNode, String type) {
        int nameGap = 0;
        int lineNameGap = 0;
        JSONObject charts = DisclosureJsonHelper.getJsonObject(config, "charts");
        JSONArray axisArray = DisclosureJsonHelper.getJSONArray(charts, type);
        if (axisArray != null && axisArray.size() > 0) {
            Object first = axisArray.get(0);
            if (!ObjectUtils.isEmpty(first)) {
                JSONObject jsonObject = JSONObject.parseObject(first.toString());
                nameGap = DisclosureJsonHelper.getValue(jsonObject, "nameGap", 0);
            }
            if (axisArray.size() > 1) {
                Object line = axisArray.get(1);
                if (!ObjectUtils.isEmpty(line)) {
                    JSONObject jsonObject = JSONObject.parseObject(line.toString());
                    lineNameGap = DisclosureJsonHelper.getValue(jsonObject, "nameGap", 0);
                }
            }
        }
        axisNode.nameGap = nameGap;
        axisNode.lineNameGap = lineNameGap;
    }

    /**
     * Reads dataAreaZoom.status with default false.
     */
    public static DataAreaZoomNode createDataAreaZoomNode(JSONObject config) {
        DataAreaZoomNode dataAreaZoomNode = new DataAreaZoomNode();
        dataAreaZoomNode.status = DisclosureJsonHelper.getValue(config, "dataAreaZoom", "status", false);
        return dataAreaZoomNode;
    }

    /**
     * Visibility is read from c.show inside charts.legend. Position and font come from
     * c.config.legendPos and c.config.tagTextStyle. A missing tagTextStyle gives a default
     * FontNode.
     */
    public static LegendNode createLegendNode(JSONObject module) {
        JSONObject charts = DisclosureJsonHelper.getJsonObject(module, "c", "config", "charts");
        JSONObject legend = DisclosureJsonHelper.getJsonObject(charts, "legend");
        LegendNode legendNode = new LegendNode();
        legendNode.visible = DisclosureJsonHelper.getValue(legend, "c", "show", true);
        legendNode.position = getLegendAlign(DisclosureJsonHelper.getValue(module, "c", "config", "legendPos", 0));
        legendNode.font = createFontNodeNode(DisclosureJsonHelper.getJsonObject(module, "c", "config", "tagTextStyle"));
        return legendNode;
    }

    /**
     * Drill-down and component-linkage nodes are serialized with Jackson and re-parsed as
     * JSONObjects. When that parse yields null, the key is left untouched. The default passed with
     * each write is the serialized form of a freshly built node. Null next-level or joint-search
     * nodes are replaced by defaults, so those keys are always written. The joint-search value is
     * passed as the node object itself.
     */
    public static void setDataPenetration(JSONObject config, DataPenetrationNode dataPenetrationNode) {
        JSONObject dataDrillingDown = JSONObject.parseObject(JacksonUtils.toJson(dataPenetrationNode.dataDrillingDown));

        if (dataDrillingDown != null) {
            DisclosureJsonHelper.setValue(config, "dataDrillingDown", dataDrillingDown, JSONObject.parseObject(JacksonUtils.toJson(new DataDrillingDownNode())));
        }

        JSONObject compLinkage = JSONObject.parseObject(JacksonUtils.toJson(dataPenetrationNode.compLinkage));
        if (compLinkage != null) {
            DisclosureJsonHelper.setValue(config, "compLinkage", compLinkage, JSONObject.parseObject(JacksonUtils.toJson(new CompLinkageNode())));
        }
        DataNextLevelNode dataNextLevelNode = dataPenetrationNode.dataNextLevel;
        if (dataNextLevelNode == null) {
            dataNextLevelNode = new DataNextLevelNode();
        }
        DisclosureJsonHelper.setValue(config, "openStyle", dataNextLevelNode.openStyle, "");
        DisclosureJsonHelper.setValue(config, "dataNextLevel", "status", dataNextLevelNode.status, false);
        DisclosureJsonHelper.setValue(config, "dataNextLevel", "nextLevelData", dataNextLevelNode.nextLevelData, "");
        DataJointSearchNode dataJointSearch = dataPenetrationNode.dataJointSearch;
        if (dataJointSearch == null) {
            dataJointSearch = new DataJointSearchNode();
        }
        DisclosureJsonHelper.setValue(config, "dataJointSearch", dataJointSearch, new DataJointSearchNode());
    }

    /**
     * A null node is replaced by a default, so all five keys are always written with the same
     * defaults that createGridLineNode uses.
     */
    public static void setGridLine(JSONObject config, GridLineNode gridLineNode) {
        if (gridLineNode == null) {
            gridLineNode = new GridLineNode();
        }
        DisclosureJsonHelper.setValue(config, "gridLineShow", gridLineNode.gridLineShow, true);
        DisclosureJsonHelper.setValue(config, "spindleSecondaryVertical", gridLineNode.spindleSecondaryVertical, "false");
        DisclosureJsonHelper.setValue(config, "mainLevelMainShaft", gridLineNode.mainLevelMainShaft, "true");
        DisclosureJsonHelper.setValue(config, "spindleSecondaryLevel", gridLineNode.spindleSecondaryLevel, "false");
        DisclosureJsonHelper.setValue(config, "mainVerticalAxis", gridLineNode.mainVerticalAxis, "false");
    }

    /**
     * Writes x first, then y. Each call needs module.c.config to exist.
     */
    public static void setAxisSettingsNode(JSONObject module, AxisSettingsNode axisSettingsNode) {
        setAxAxisNode(module, "xAxis", axisSettingsNode.xAxis);
        setAxAxisNode(module, "yAxis", axisSettingsNode.yAxis);
    }

    /**
     * Mirror of createAxAxisNode and needs the same c.config structure. A null axis node becomes a
     * default one. Text-style and axis-value sub-objects are updated only if they already exist in
     * config. A null data format skips the matching digital-format keys.
     */
    private static void setAxAxisNode(JSONObject module, String type, AxisNode axisNode) {
        JSONObject c = module.getJSONObject("c");
        JSONObject config = c.getJSONObject("config");
        if (axisNode == null) {
            axisNode = new AxisNode();
        }

        if ("xAxis".equals(type)) {
            DisclosureJsonHelper.setValue(module, "dataset", "request", "xAxisReName", axisNode.axisReName, "");
            setDataFormat(config, axisNode.dataFormat, "xDigitalFormat");
            setTextNode(config.getJSONObject("xTextStyle"), axisNode.textStyle);
            DisclosureJsonHelper.setValue(module, "dataset", "request", "xnameRotate", axisNode.nameRotate, 0);
            DisclosureJsonHelper.setValue(config, "xRotate", axisNode.rotate, 0);
            setAxisValueNode(config.getJSONObject("xAxisValue"), axisNode.axisValue);
        } else {
            DisclosureJsonHelper.setValue(module, "dataset", "request", "yAxisReName", axisNode.axisReName, "");
            setDataFormat(config, axisNode.dataFormat, "yDigitalFormat");
            setTextNode(config.getJSONObject("yTextStyle"), axisNode.textStyle);
            DisclosureJsonHelper.setValue(module, "dataset", "request", "ynameRotate", axisNode.nameRotate, 0);
            DisclosureJsonHelper.setValue(config, "yRotate", axisNode.rotate, 0);
            setAxisValueNode(config.getJSONObject("yAxisValue"), axisNode.axisValue);

            setDataFormat(config, axisNode.lDataFormat, "yLDigitalFormat");
            setAxisValueNode(config.getJSONObject("yLAxisValue"), axisNode.lAxisValue);
            DisclosureJsonHelper.setValue(config, "yLineRotate", axisNode.yLineRotate, 0);
            DisclosureJsonHelper.setValue(config, "yLineSubRotate", axisNode.yLineSubRotate, 0);

            DisclosureJsonHelper.setValue(module, "dataset", "request", "yAxisLineReName", axisNode.yAxisLineReName, "");
        }
        setNameGapNode(config, axisNode, type);
    }

    /**
     * Only updates elements that already exist in charts[type]: element 0 gets nameGap and element
     * 1 gets lineNameGap. Each element is replaced by a re-parsed JSONObject, so an element stored
     * as a JSON string comes back as an object. A missing array or element is never created.
     */
    private static void setNameGapNode(JSONObject config, AxisNode axisNode, String type) {
        if (axisNode == null) {
            axisNode = new AxisNode();
        }
        JSONObject charts = DisclosureJsonHelper.getJsonObject(config, "charts");
        JSONArray axisArray = DisclosureJsonHelper.getJSONArray(charts, type);
        if (axisArray != null && axisArray.size() > 0) {
            Object first = axisArray.get(0);
            if (!ObjectUtils.isEmpty(first)) {
                JSONObject jsonObject = JSONObject.parseObject(first.toString());
                jsonObject.put("nameGap", axisNode.nameGap);
                axisArray.set(0, jsonObject);
            }
            if (axisArray.size() > 1) {
                Object line = axisArray.get(1);
                if (!ObjectUtils.isEmpty(line)) {
                    JSONObject jsonObject = JSONObject.parseObject(line.toString());
                    jsonObject.put("nameGap", axisNode.lineNameGap);
                    axisArray.set(1, jsonObject);
                }
            }
        }

    }

    /**
     * Serializes the zoom node with Jackson and writes it as a JSONObject. The default is the
     * serialized form of a fresh DataAreaZoomNode.
     */
    public static void setDataAreaZoom(JSONObject config, DataAreaZoomNode dataAreaZoom) {
        JSONObject datasetObj = JSONObject.parseObject(JacksonUtils.toJson(dataAreaZoom));
        DisclosureJsonHelper.setValue(config, "dataAreaZoom", datasetObj, JSONObject.parseObject(JacksonUtils.toJson(new DataAreaZoomNode())));
    }

    /**
     * Writes the main data format under the "digitalFormat" sub-object. The axis formats use their
     * own names.
     */
    public static void setDataFormat(JSONObject config, DataFormatNode dataFormat) {
        setDataFormat(config, dataFormat, "digitalFormat");
    }

    /**
     * titleNode must be non-null. The show flag and content are always written, but the font is
     * written only when c.title exists after the first write.
     */
    public static void setTitle(JSONObject module, TitleNode titleNode) {
        DisclosureJsonHelper.setValue(module, "c", "title", "show", titleNode.visible, true);
        DisclosureJsonHelper.setValue(module, "title", titleNode.content, "");
        FontNode fontNode = titleNode.font;
        JSONObject font = DisclosureJsonHelper.getJsonObject(module, "c", "title");
        setFontStyle(font, fontNode);
    }

    /**
     * A null legend node becomes a default one. Its position must be non-null, because getType is
     * called on it. The show flag goes into charts.legend.c, matching createLegendNode.
     */
    public static void setLegend(JSONObject module, LegendNode legendNode) {
        JSONObject charts = DisclosureJsonHelper.getJsonObject(module, "c", "config", "charts");
        JSONObject legend = DisclosureJsonHelper.getJsonObject(charts, "legend");
        if (legendNode == null) {
            legendNode = new LegendNode();
        }
        DisclosureJsonHelper.setValue(legend, "c", "show", legendNode.visible, true);
        DisclosureJsonHelper.setValue(module, "c", "config", "legendPos", legendNode.position.getType(), 0);
        setFontStyle(DisclosureJsonHelper.getJsonObject(module, "c", "config", "tagTextStyle"), legendNode.font);
    }

    /**
     * Inverse of createBodyNode. w is width percent times FarModuleUnit, and h, x and y are their
     * percents applied to that new w. Example: width 50, height 40, positionX 20 gives w 250, h
     * 100 and x 50. A non-positive width resets w to FarModuleUnit and h, x and y to 0.
     */
    public static void setBody(JSONObject module, BodyNode body) {
        if (body == null) {
            body = new BodyNode();
        }
        double widthData = body.width;
        if (widthData > 0) {
            double resultWidth = widthData / 100 * FarModuleUnit;
            DisclosureJsonHelper.setValue(module, "w", resultWidth, FarModuleUnit);
            DisclosureJsonHelper.setValue(module, "h", body.height / 100 * resultWidth, 0);
            DisclosureJsonHelper.setValue(module, "x", body.positionX / 100 * resultWidth, 0);
            DisclosureJsonHelper.setValue(module, "y", body.positionY / 100 * resultWidth, 0);
        } else {
            DisclosureJsonHelper.setValue(module, "w", FarModuleUnit, "");
            DisclosureJsonHelper.setValue(module, "h", 0, 0);
            DisclosureJsonHelper.setValue(module, "x", 0, 0);
            DisclosureJsonHelper.setValue(module, "y", 0, 0);
        }
    }

    /**
     * A null node is replaced by a default, so the three background keys are always written.
     */
    public static void setBackground(JSONObject module, BackgroundNode backgroundNode) {
        if (backgroundNode == null) {
            backgroundNode = new BackgroundNode();
        }
        DisclosureJsonHelper.setValue(module, "c", "bkColor", backgroundNode.color, "");
        DisclosureJsonHelper.setValue(module, "c", "opacity", backgroundNode.transparency, 1);
        DisclosureJsonHelper.setValue(module, "c", "showBack", backgroundNode.visible, true);
    }

    /**
     * The width is cast to int before writing, so 1.5 is stored as 1 and createBorderNode reads
     * back 1.0.
     */
    public static void setBorder(JSONObject module, BorderNode borderNode) {
        if (borderNode == null) {
            borderNode = new BorderNode();
        }
        DisclosureJsonHelper.setValue(module, "c", "borderColor", borderNode.color, "");
        DisclosureJsonHelper.setValue(module, "c", "borderOpacity", borderNode.transparency, 1);
        DisclosureJsonHelper.setValue(module, "c", "showBorder", borderNode.visible, true);
        DisclosureJsonHelper.setValue(module, "c", "borderWidth", (int)borderNode.witdh, 1);
        DisclosureJsonHelper.setValue(module, "c", "borderStyle",borderNode.borderStyle, "dotted");
    }

    /**
     * A null table model leaves enable at its ScrollNode default. A present model without isScroll
     * gives true.
     */
    public static ScrollNode createScrollNode(JSONObject tableModel) {

        ScrollNode scroll = new ScrollNode();

        if (tableModel != null) {
            scroll.enable =  DisclosureJsonHelper.getValue(tableModel, "isScroll", true);
        }

        return scroll;
    }

    /**
     * A null config leaves the node's default. A present config without chartParameters gives
     * false.
     */
    public static ChartParametersNode createChartParametersNode(JSONObject config){

        ChartParametersNode chartParameters = new ChartParametersNode();

        if (config != null) {
            chartParameters.enable =  DisclosureJsonHelper.getValue(config, "chartParameters", false);
        }

        return chartParameters;
    }
}
