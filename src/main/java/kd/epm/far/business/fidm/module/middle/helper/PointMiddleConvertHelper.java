/*
 * Converts data-point colour conditions between PointConditionNode lists and the JSON array under
 * dataPoint.conditions. In both directions, entries whose condition cannot be mapped are dropped,
 * not stored with a default. The JSON key "value" pairs with value1, and "value2" with value2. A
 * string-to-alignment legend mapping is also included and matches the pie helper's.
 */
package kd.epm.far.business.fidm.module.middle.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.epm.far.business.common.module.middle.node.format.base.LegendNode;
import kd.epm.far.business.common.module.middle.node.format.point.PointConditionNode;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;

/**
 * @Description 点
 */
public class PointMiddleConvertHelper {

    /**
     * Never returns null: a null or empty list gives an empty array.
     */
    public static JSONArray createPointCondition(List<PointConditionNode> pointConditionNodes) {
        JSONArray conditions = new JSONArray();
        if (pointConditionNodes == null || pointConditionNodes.size() == 0) {
            return conditions;
        }

        for (PointConditionNode conditionNode : pointConditionNodes) {
            String condition = getConditionEnum(conditionNode.condition);
            // A null condition, or one whose type code is empty, is skipped so that no entry is
            // written without a condition.
            if (StringUtils.isEmpty(condition)) {
                continue;
            }

            JSONObject cObject = new JSONObject();
            cObject.put("color", conditionNode.color);
            cObject.put("value", conditionNode.value1);
            cObject.put("value2", conditionNode.value2);
            cObject.put("condition", condition);

            conditions.add(cObject);
        }

        return conditions;
    }

    /**
     * Reads dataPoint.conditions. A missing or empty array gives an empty, mutable list.
     */
    public static List<PointConditionNode> createPointConditionNode(JSONObject module) {
        List<PointConditionNode> pointConditionNodes = new ArrayList<>(10);
        JSONArray conditions = DisclosureJsonHelper.getJSONArray(module, "dataPoint", "conditions");
        if (conditions == null || conditions.size() == 0) {
            return pointConditionNodes;
        }

        for (Object c : conditions) {
            // Each element must be a JSON object, since the cast fails otherwise. Null elements
            // are skipped.
            JSONObject cObject = (JSONObject) c;
            if (cObject == null) {
                continue;
            }
            String color = cObject.getString("color");
            String value = cObject.getString("value");
            String value2 = cObject.getString("value2");
            String condition = cObject.getString("condition");
            PointConditionNode.ConditionEnum conditionEnum = getConditionEnumNode(condition);
            // Condition codes that match no enum type are dropped, so unknown conditions vanish on
            // load.
            if (conditionEnum == null) {
                continue;
            }

            PointConditionNode pointConditionNode = new PointConditionNode();
            pointConditionNode.condition = conditionEnum;
            pointConditionNode.color = color;
            pointConditionNode.value1 = value;
            pointConditionNode.value2 = value2;
            pointConditionNodes.add(pointConditionNode);

        }

        return pointConditionNodes;
    }

    /**
     * Compares the code against each enum's type, ignoring case. An empty or unmatched code gives
     * null.
     */
    public static PointConditionNode.ConditionEnum getConditionEnumNode(String condition) {
        if (StringUtils.isEmpty(condition)) {
            return null;
        }
        for (PointConditionNode.ConditionEnum item : PointConditionNode.ConditionEnum.values()) {
            if (item.getType().equalsIgnoreCase(condition)) {
                return item;
            }
        }

        return null;
    }

    public static String getConditionEnum(PointConditionNode.ConditionEnum position) {
        if (position == null) {
            return null;
        }

        return position.getType();
    }

    /**
     * "2" to "5" map to DownCenter, CenterLeft, CenterRight and UpRight. Null and any other code
     * give DownCenter.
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
