/*
 * Converts table settings between component JSON and middle-model nodes in both directions.
 * Columns come from the table.property array and visibility flags from table.columnVisible. Text
 * alignment is handled separately. Column sorts go through
 * DisclosureJsonToMiddleHelper.createSortNode on read and DisclosureMiddleToJsonHelper.createSort
 * on write. Columns whose col_type matches no enum are skipped when read. When written, every type
 * other than "2" becomes "1".
 */
package kd.epm.far.business.fidm.module.middle.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.module.middle.node.format.base.FontNode;
import kd.epm.far.business.common.module.middle.node.layout.table.TableColumnNode;
import kd.epm.far.business.common.module.middle.node.layout.table.TableDisplayNode;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;

/**
 * @Description 表格
 */
public class TableMiddleConvertHelper {

    /**
     * A null module or a missing or empty property array gives an empty list. Each element must be
     * a JSON object.
     */
    public static List<TableColumnNode> getTableColumnNodes(JSONObject module) {
        List<TableColumnNode> tableColumnNodes = new ArrayList<>(1);
        if (module == null) {
            return tableColumnNodes;
        }
        JSONArray property = DisclosureJsonHelper.getJSONArray(module, "table", "property");
        if (property == null || property.size() == 0) {
            return tableColumnNodes;
        }

        for (Object itemObject : property) {
            // 列表
            JSONObject column = (JSONObject) itemObject;
            // Columns with a missing or unknown col_type are skipped entirely.
            TableColumnNode.ColTypeEnum colTypeEnum = getConditionEnum(column.getString("col_type"));
            if (colTypeEnum == null) {
                continue;
            }

            TableColumnNode columnNode = new TableColumnNode();
            columnNode.number = column.getString("column");
            columnNode.name = column.getString("column_default_name");
            columnNode.rename = column.getString("column_name");
            columnNode.type = colTypeEnum;
            columnNode.sort = DisclosureJsonToMiddleHelper.createSortNode(DisclosureJsonHelper.getJsonObject(column, "sort"));
            columnNode.prefix = column.getString("prefix");
            columnNode.suffix = column.getString("suffix");
            // getBoolean and getDouble return null when the key is absent, so visibility and width
            // can arrive unset.
            columnNode.visible = column.getBoolean("show");
            columnNode.width = column.getDouble("column_width");

            tableColumnNodes.add(columnNode);
        }

        return tableColumnNodes;
    }

    /**
     * Never returns null: a null or empty list gives an empty array.
     */
    public static JSONArray getTableColumns(List<TableColumnNode> tableColumnNodes) {
        JSONArray columns = new JSONArray();
        if (tableColumnNodes == null || tableColumnNodes.size() == 0) {
            return columns;
        }

        for (TableColumnNode columnNode : tableColumnNodes) {
            JSONObject column = new JSONObject();
            column.put("column", columnNode.number);
            column.put("column_default_name", columnNode.name);
            column.put("column_name", columnNode.rename);
            column.put("prefix", columnNode.prefix);
            column.put("suffix", columnNode.suffix);
            column.put("show", columnNode.visible);
            column.put("col_type", getColTypeEnumNode(columnNode.type));

            // The width key is written only when a width is set, so an unset width stays absent
            // rather than null.
            if (columnNode.width != null) {
                column.put("column_width", columnNode.width);

            }
            // createSort always returns an object, so every column carries a sort entry, with
            // empty strings when the node has no sort.
            JSONObject sort = DisclosureMiddleToJsonHelper.createSort(columnNode.sort);
            if (sort != null) {
                column.put("sort", sort);
            }

            columns.add(column);
        }

        return columns;
    }

    /**
     * Only type "2" is kept (case-insensitive). Null and every other type give "1".
     */
    public static String getColTypeEnumNode(TableColumnNode.ColTypeEnum colTypeEnum) {
        if (colTypeEnum == null) {
            return "1";
        }

        if (colTypeEnum.getType().equalsIgnoreCase("2")) {
            return "2";
        }

        return "1";
    }

    /**
     * Matches the code against each enum's type, ignoring case. Null or an unmatched code gives
     * null.
     */
    public static TableColumnNode.ColTypeEnum getConditionEnum(String colType) {
        if (colType == null) {
            return null;
        }
        for (TableColumnNode.ColTypeEnum item : TableColumnNode.ColTypeEnum.values()) {
            if (item.getType().equalsIgnoreCase(colType)) {
                return item;
            }
        }

        return null;
    }

    /**
     * When table.columnVisible is absent, the node keeps its constructor defaults. Otherwise top,
     * sort and priority get false as their fallback and the other flags get true.
     */
    public static TableDisplayNode getTableDisplayNode(JSONObject module) {
        TableDisplayNode displayNode = new TableDisplayNode();
        JSONObject columnVisible = DisclosureJsonHelper.getJsonObject(module, "table", "columnVisible");
        if (columnVisible == null) {
            return displayNode;
        }

        displayNode.top = DisclosureJsonHelper.getValue(columnVisible, "top", false);
        displayNode.prefix = DisclosureJsonHelper.getValue(columnVisible, "prefix", true);
        displayNode.suffix = DisclosureJsonHelper.getValue(columnVisible, "suffix", true);
        displayNode.rename = DisclosureJsonHelper.getValue(columnVisible, "column_name", true);
        displayNode.show = DisclosureJsonHelper.getValue(columnVisible, "show", true);
        displayNode.width = DisclosureJsonHelper.getValue(columnVisible, "column_width", true);
        displayNode.sort = DisclosureJsonHelper.getValue(columnVisible, "sort", false);
        displayNode.priority = DisclosureJsonHelper.getValue(columnVisible, "priority", false);

        return displayNode;
    }

    /**
     * A null node gives null. The key names mirror those read by getTableDisplayNode, with rename
     * written as "column_name" and width as "column_width".
     */
    public static JSONObject getTableDisplay(TableDisplayNode displayNode) {
        JSONObject columnVisible = new JSONObject();
        if (displayNode == null) {
            return null;
        }
        columnVisible.put("top", displayNode.top);
        columnVisible.put("prefix", displayNode.prefix);
        columnVisible.put("suffix", displayNode.suffix);
        columnVisible.put("column_name", displayNode.rename);
        columnVisible.put("show", displayNode.show);
        columnVisible.put("column_width", displayNode.width);
        columnVisible.put("sort", displayNode.sort);
        columnVisible.put("priority", displayNode.priority);

        return columnVisible;
    }

    /**
     * "center" and "right" are matched case-insensitively. Null or any other text gives Left.
     */
    public static FontNode.AlignmentEnum getAlignmentEnum(String align) {
        FontNode.AlignmentEnum alignmentEnum = FontNode.AlignmentEnum.Left;
        if (align == null) {
            return alignmentEnum;
        }

        if ("center".equalsIgnoreCase(align)) {
            alignmentEnum = FontNode.AlignmentEnum.Center;
        } else if ("right".equalsIgnoreCase(align)) {
            alignmentEnum = FontNode.AlignmentEnum.Right;
        }

        return alignmentEnum;
    }

    /**
     * Compares by type code. Center gives "center", Right gives "right", and null or anything else
     * gives "left".
     */
    public static String getAlignmentEnum(FontNode.AlignmentEnum alignmentEnum) {
        String align = "left";
        if (alignmentEnum == null) {
            return align;
        }

        if (FontNode.AlignmentEnum.Center.getType() == alignmentEnum.getType()) {
            align = "center";
        } else if (FontNode.AlignmentEnum.Right.getType() == alignmentEnum.getType()) {
            align = "right";
        }

        return align;
    }

}
