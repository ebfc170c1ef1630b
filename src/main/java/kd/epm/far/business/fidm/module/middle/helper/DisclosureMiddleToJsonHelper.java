/*
 * Turns shared middle-model nodes into the fastjson objects the disclosure component stores. These
 * nodes cover info, dataset, title, body, border, data format, sort and font. createInfo,
 * createDataset, createBody and createBoder write keys straight into the caller's module object.
 * The other builders return a new object for the caller to attach, and all of them except
 * createSort give null for a null node. Enum values become short string codes. Failures surface as
 * KDBizException with localized text and are logged through the one static logger.
 */
package kd.epm.far.business.fidm.module.middle.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.module.middle.helper.DatasetNodeHelper;
import kd.epm.far.business.common.module.middle.node.dataset.DatasetNode;
import kd.epm.far.business.common.module.middle.node.format.base.BodyNode;
import kd.epm.far.business.common.module.middle.node.format.base.BorderNode;
import kd.epm.far.business.common.module.middle.node.format.base.DataFormatNode;
import kd.epm.far.business.common.module.middle.node.format.base.FontNode;
import kd.epm.far.business.common.module.middle.node.format.base.InfoNode;
import kd.epm.far.business.common.module.middle.node.format.base.TitleNode;
import kd.epm.far.business.common.module.middle.node.layout.SortNode;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

/**
 * @Description 中间共享模型转换json util
 */
public class DisclosureMiddleToJsonHelper {

    /**
     * Static logger shared by every method here; only the parse and dataset failure paths write to
     * it.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, DisclosureMiddleToJsonHelper.class);

    /**
     * Any parse failure is logged with its cause and rethrown as KDBizException, so callers only
     * ever deal with that one business exception type.
     */
    public static JSONObject getDefaultJsonObejct(String defaultStr) {
        try {
            return JSON.parseObject(defaultStr);
        } catch (Exception ex) {
            String msg = ResManager.loadKDString("获取组件默认属性异常。", "DisclosureMiddleJsonHelper_0", "epm-far-business", new Object[0]);
            logger.error(msg, ex);
            throw new KDBizException(msg);
        }
    }

    /**
     * The id is stored as a string, and it must be non-null because toString is called on it.
     */
    public static void createInfo(JSONObject module, InfoNode infoNode) {
        module.put("id", infoNode.id.toString());
        module.put("number", infoNode.number);
        module.put("name", infoNode.name);
    }

    /**
     * Precondition: datasetNode must be present, or the conversion stops with a localized error.
     * resetDatasetNode receives the model id, a fixed 0L and the tips list. Its result goes
     * through a JSON string and back, so "dataset" holds a plain JSONObject rather than the node
     * itself.
     */
    public static void createDataset(Long dmModelId, List<String> strTips, JSONObject module, DatasetNode datasetNode) {
        if (datasetNode == null) {
            throw new KDBizException(ResManager.loadKDString("无数据集数据，无法转换。", "DisclosureMiddleJsonHelper_1", "epm-far-business", new Object[0]));
        }
        try {
            DatasetNode newDataset = DatasetNodeHelper.resetDatasetNode(dmModelId, 0L, datasetNode, strTips);

            JSONObject datasetObj = JSONObject.parseObject(JSONObject.toJSONString(newDataset));
            module.put("dataset", datasetObj);
        }catch (KDBizException bizException){
            throw bizException;
        }catch (Exception ex){
            // The module JSON is logged next to the stack trace so the failing component can be
            // identified.
            logger.error("fidm createDataset error:"+module.toJSONString(), ex);
            throw new KDBizException(ResManager.loadKDString("数据集转换异常，请查看详情日志。", "DisclosureMiddleJsonHelper_2", "epm-far-business", new Object[0]));
        }
    }

    /**
     * A null node gives null. Without a font, the size falls back to 18 and weight and underline
     * start empty. For example, bold false gives "" and the check below turns it into "normal".
     */
    public static JSONObject createTitle(TitleNode titleNode) {
        if (titleNode == null) {
            return null;
        }
        JSONObject title = new JSONObject();
        title.put("visible", titleNode.visible);
        title.put("name", titleNode.content);
        title.put("fontSize", titleNode.font == null ? 18 : titleNode.font.fontSize);
        title.put("weight", titleNode.font == null ? "" : (titleNode.font.bold ? "bold" : ""));
        title.put("underline", titleNode.font == null ? "" : (titleNode.font.underline ? "underline" : ""));

        // Empty flags become "normal" so the weight and underline keys are never blank, unlike
        // createFontNode, which keeps "".
        if(StringUtils.isEmpty(title.getString("weight"))){
            title.put("weight", "normal");
        }
        if(StringUtils.isEmpty(title.getString("underline"))){
            title.put("underline", "normal");
        }
        return title;
    }

    public static void createBody(JSONObject module, BodyNode bodyNode) {
        // A zero width or height counts as unset, and the module is left with no size or alignment
        // keys at all.
        if (module == null || bodyNode == null || bodyNode.width == 0 || bodyNode.height == 0) {
            return;
        }

        // Width is a percentage of the 15-unit default and height a percentage of the width. For
        // example, width 200 gives 30 and height 60 then gives 18.
        double width = 15 * bodyNode.width / 100;
        double height = width * bodyNode.height / 100;
        module.put("width", width);
        module.put("height", height);
        module.put("alignment", getBodyAlignment(bodyNode.alignment));
    }

    /**
     * Left maps to "1" and Right to "3". Every other value, including null, gives "2".
     */
    public static String getBodyAlignment(BodyNode.AlignmentEnum alignment) {
        String val = "2";

        if (alignment == BodyNode.AlignmentEnum.Left) {
            val = "1";
        } else if (alignment == BodyNode.AlignmentEnum.Right) {
            val = "3";
        }

        return val;
    }

    /**
     * Only the visible flag is carried over, and it replaces any border object already on the
     * module.
     */
    public static void createBoder(JSONObject module, BorderNode borderNode) {
        if (module == null || borderNode == null) {
            return;
        }

        JSONObject borderObj = new JSONObject();
        borderObj.put("visible", borderNode.visible);
        module.put("border", borderObj);
    }

    /**
     * A null node gives null.
     */
    public static JSONObject createDataFormat(DataFormatNode dataFormatNode) {
        if (dataFormatNode == null) {
            return null;
        }
        // Decimal places outside 0..10 are reset to 2 on the input node itself, so the caller's
        // node is changed as well. For example, -1 or 12 both become 2.
        if (dataFormatNode.decimalPlace < 0 || dataFormatNode.decimalPlace > 10) {
            dataFormatNode.decimalPlace = 2;
        }

        JSONObject dataFormat = new JSONObject();
        dataFormat.put("visible", dataFormatNode.visible);
        // The unit must be non-null because its type code is read directly.
        dataFormat.put("unit", dataFormatNode.unit.getType());
        dataFormat.put("thousandth", dataFormatNode.thousandth);
        dataFormat.put("currencysign", dataFormatNode.currencysign);
        dataFormat.put("numbertype", getDataTypeEnum(dataFormatNode.dataType));
        dataFormat.put("showLegendKey", dataFormatNode.showLegendKey);
        dataFormat.put("showCategoryName", dataFormatNode.showCategoryName);
        dataFormat.put("showDisplayValue", dataFormatNode.showDisplayValue);
        dataFormat.put("showPercent", dataFormatNode.showPercent);
        dataFormat.put("showSeriesName", dataFormatNode.showSeriesName);
        dataFormat.put("decimal", dataFormatNode.decimalPlace);


        return dataFormat;
    }

    /**
     * Codes are shifted up by one: type 1 gives "2", type 2 gives "3", and any other type gives
     * "1". The argument must be non-null.
     */
    public static String getDataTypeEnum(DataFormatNode.DataTypeEnum dataTypeEnum) {
        String numberType = "1";
        if (dataTypeEnum.getType() == 1) {
            numberType = "2";
        } else if (dataTypeEnum.getType() == 2) {
            numberType = "3";
        }

        return numberType;
    }

    /**
     * Never returns null. A missing node, or a node without a type, yields empty strings, so
     * callers can always attach the result.
     */
    public static JSONObject createSort(SortNode sortNode) {
        String type = "";
        String customValue = "";
        if (sortNode != null) {
            type = sortNode.type == null ? "" : sortNode.type.getName();
            customValue = sortNode.customValue;
        }
        JSONObject sort = new JSONObject();
        sort.put("type", type);
        sort.put("customValue", customValue);

        return sort;
    }

    /**
     * Each flag becomes its CSS-style word or an empty string. No "normal" substitution is made
     * here.
     */
    public static JSONObject createFontNode(FontNode fontNode) {
        if (fontNode == null) {
            return null;
        }
        JSONObject font = new JSONObject();
        font.put("size", fontNode.fontSize);
        font.put("color", fontNode.foreColor);
        font.put("underline", fontNode.underline ? "underline" : "");
        font.put("weight", fontNode.bold ? "bold" : "");
        font.put("style", fontNode.italic ? "italic" : "");
        return font;
    }
}
