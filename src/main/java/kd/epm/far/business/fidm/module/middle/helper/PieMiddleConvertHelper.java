/*
 * Converts pie chart label positions and legends between middle-model nodes and component JSON in
 * both directions. Label positions have two states: type 1 or "inEnd" on one side, and outEnd for
 * everything else. Legend positions use codes "1" to "5". Several alignments fold into one code,
 * so a round trip can change a value. For example, code "1" reads as DownCenter, which writes back
 * as "2".
 */
package kd.epm.far.business.fidm.module.middle.helper;

import com.alibaba.fastjson.JSONObject;

import kd.epm.far.business.common.module.middle.node.format.base.DataFormatNode;
import kd.epm.far.business.common.module.middle.node.format.base.FontNode;
import kd.epm.far.business.common.module.middle.node.format.base.LegendNode;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;

/**
 * @Description 饼图
 */
public class PieMiddleConvertHelper {

    /**
     * Type 1 gives "inEnd", and every other type gives "outEnd". The argument must be non-null.
     */
    public static String getDataLabelEnum(DataFormatNode.DataLabelEnum dataLabelTypeEnum) {
        String dataLabelType = "outEnd";

        if (dataLabelTypeEnum.getType() == 1) {
            dataLabelType = "inEnd";
        }

        return dataLabelType;
    }

    /**
     * The match is case-insensitive. Null or any other string gives outEnd.
     */
    public static DataFormatNode.DataLabelEnum getDataLabelEnumNode(String dataLabelType) {
        DataFormatNode.DataLabelEnum dataLabelTypeEnum = DataFormatNode.DataLabelEnum.outEnd;

        if ("inEnd".equalsIgnoreCase(dataLabelType)) {
            dataLabelTypeEnum = DataFormatNode.DataLabelEnum.inEnd;
        }

        return dataLabelTypeEnum;
    }

    /**
     * A missing legend node gives null. A missing font falls back to size 12.
     */
    public static JSONObject createLegend(LegendNode legendNode) {
        if (legendNode == null) {
            return null;
        }
        JSONObject legend = new JSONObject();
        legend.put("visible", legendNode.visible);
        legend.put("overlay", legendNode.overlay);
        legend.put("fontSize", legendNode.font == null ? 12 : legendNode.font.fontSize);
        legend.put("position", getLegendPosition(legendNode.position));

        return legend;
    }

    /**
     * 创建legend对象
     */
    public static LegendNode createLegendNode(JSONObject legend) {
        LegendNode legendNode = new LegendNode();
        legendNode.visible = DisclosureJsonHelper.getValue(legend, "visible", true);
        legendNode.overlay = DisclosureJsonHelper.getValue(legend, "overlay", true);
        legendNode.font = new FontNode();
        legendNode.font.fontSize = DisclosureJsonHelper.getValue(legend, "fontSize", 12);
        legendNode.position = getLegendPosition(DisclosureJsonHelper.getValue(legend, "position", "1"));
        return legendNode;
    }

    /**
     * The three Down alignments give "2". CenterLeft and LeftUpDui give "3", CenterRight and
     * RightUpDui give "4", and UpRight gives "5". Null and every other alignment give "1".
     */
    public static String getLegendPosition(LegendNode.Alignment position) {
        String val = "1";
        if (position == null) {
            return val;
        }

        if (position == LegendNode.Alignment.DownLeft || position == LegendNode.Alignment.DownCenter || position == LegendNode.Alignment.DownRight) {
            val = "2";
        } else if (position == LegendNode.Alignment.CenterLeft || position == LegendNode.Alignment.LeftUpDui) {
            val = "3";
        } else if (position == LegendNode.Alignment.CenterRight || position == LegendNode.Alignment.RightUpDui) {
            val = "4";
        } else if (position == LegendNode.Alignment.UpRight) {
            val = "5";
        }

        return val;
    }

    /**
     * "2" to "5" map to DownCenter, CenterLeft, CenterRight and UpRight. Null, "1" and anything
     * else fall back to DownCenter.
     */
    public static LegendNode.Alignment getLegendPosition(String position) {
        LegendNode.Alignment val = LegendNode.Alignment.DownCenter;

        if (position == null) {
            return val;
        }

        if (position.equalsIgnoreCase("2")) {
            val = LegendNode.Alignment.DownCenter;
        } else if (position.equalsIgnoreCase("3")) {
            val = LegendNode.Alignment.CenterLeft;
        } else if (position.equalsIgnoreCase("4")) {
            val = LegendNode.Alignment.CenterRight;
        } else if (position.equalsIgnoreCase("5")) {
            val = LegendNode.Alignment.UpRight;
        }

        return val;
    }

}
