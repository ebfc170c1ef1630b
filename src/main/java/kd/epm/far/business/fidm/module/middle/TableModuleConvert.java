/*
 * Converts a table module between disclosure JSON and a TableShareModule, in both directions.
 * toMiddle gathers info and dataset through the shared helpers. It builds the layout from the
 * module's "table" object (columns, column display, aggregation, top count, alignments and display
 * type). It builds the format from the title, dataFormat.table, the table font, the border and the
 * body. toModule starts from the default TABLE JSON and writes info, dataset, layout and format in
 * that order. Layout values, alignments and the font are written only into a table, textStyle or
 * align object already present in that JSON. The tips list is replaced on each call and is filled
 * only by the dataset helper in toModule.
 */
package kd.epm.far.business.fidm.module.middle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleConvert;
import kd.epm.far.business.common.module.middle.base.MiddleModuleInput;
import kd.epm.far.business.common.module.middle.dto.TableShareModule;
import kd.epm.far.business.common.module.middle.node.format.base.DataFormatNode;
import kd.epm.far.business.common.module.middle.node.format.base.InfoNode;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.module.DisclosureDefaultJsonHelper;
import kd.epm.far.business.fidm.module.middle.helper.DisclosureJsonToMiddleHelper;
import kd.epm.far.business.fidm.module.middle.helper.DisclosureMiddleToJsonHelper;
import kd.epm.far.business.fidm.module.middle.helper.TableMiddleConvertHelper;

public class TableModuleConvert implements IMiddleModuleConvert<TableShareModule, JSONObject> {

    /**
     * Conversion messages, reset by both toMiddle and toModule; 100 is only the initial capacity.
     */
    private List<String> tips = new ArrayList<>(100);

    @Override
    public List<String> getTips() {
        return this.tips;
    }

    @Override
    public TableShareModule toMiddle(MiddleModuleInput input, JSONObject module) {

        // Resetting here drops tips from any earlier conversion on this instance.
        this.tips = new ArrayList<>(100);

        // 信息页签
        TableShareModule middle = new TableShareModule();
        middle.info = DisclosureJsonToMiddleHelper.createInfoNode(module);
        //数据集页签
        middle.dataset = DisclosureJsonToMiddleHelper.createDatasetNode(module);
        //布局页签
        middle.layout = createLayoutNode(module);
        //格式页签
        middle.format = createFormatNode(module);

        return middle;
    }

    /**
     * Columns and column display are read from the whole module, so they are filled even when
     * there is no table object. Aggregation defaults to true and top to 10 when absent. Alignments
     * and the show-text flag are set only when table exists.
     */
    private TableShareModule.LayoutNode createLayoutNode(JSONObject module) {
        JSONObject table = DisclosureJsonHelper.getJsonObject(module, "table");
        TableShareModule.LayoutNode layout = new TableShareModule.LayoutNode();
        //row
        layout.tableColumns = new ArrayList<>(TableMiddleConvertHelper.getTableColumnNodes(module));
        //列值显示
        layout.display = TableMiddleConvertHelper.getTableDisplayNode(module);
        //是否聚合
        layout.isAggregation = DisclosureJsonHelper.getValue(module, "table", "isAggregation", true);
        //maxNum
        layout.top = DisclosureJsonHelper.getValue(module, "table", "top", 10);

        if (table != null) {
            //alignment
            layout.textColumnAlign = TableMiddleConvertHelper.getAlignmentEnum(DisclosureJsonHelper.getValue(table, "textStyle", "align", "text", "left"));
            layout.numberColumnAlign = TableMiddleConvertHelper.getAlignmentEnum(DisclosureJsonHelper.getValue(table, "textStyle", "align", "number", "right"));

            //显示代码
            layout.isShowText = "1".equalsIgnoreCase(DisclosureJsonHelper.getValue(module, "table", "displayType", "0"));

        }
        return layout;
    }

    /**
     * The font comes from table.textStyle.font, the same path createFormat writes back to. The
     * data format is null when dataFormat.table is absent.
     */
    public static TableShareModule.FormatNode createFormatNode(JSONObject module) {
        TableShareModule.FormatNode formatNode = new TableShareModule.FormatNode();
        //标题
        formatNode.title = DisclosureJsonToMiddleHelper.createTitleNode(module);
        //数据格式
        formatNode.dataFormat = createDataFormatNode(module);
        //表格字体
        formatNode.font = DisclosureJsonToMiddleHelper.createFontNode(
                DisclosureJsonHelper.getJsonObject(module, "table", "textStyle", "font")
        );
        //边框
        formatNode.border = DisclosureJsonToMiddleHelper.createBorderNode(module);
        //背景
        formatNode.body = DisclosureJsonToMiddleHelper.createBodyNode(module);
        return formatNode;
    }

    /**
     * Looks up module.dataFormat.table and returns null without calling the shared helper when it
     * is absent.
     */
    private static DataFormatNode createDataFormatNode(JSONObject module) {
        JSONObject dataFormat = DisclosureJsonHelper.getJsonObject(module, "dataFormat", "table");
        if (dataFormat == null) {
            return null;
        }

        DataFormatNode dataFormatNode = DisclosureJsonToMiddleHelper.createDataFormatNode(dataFormat);
        return dataFormatNode;
    }


    @Override
    public JSONObject toModule(MiddleModuleInput input, TableShareModule middle) {
        this.tips = new ArrayList<>(100);
        //组件类型
        ModuleEnum moduleEnum = ModuleEnum.TABLE;
        //module
        JSONObject module = DisclosureDefaultJsonHelper.getDefaultJsonObejct(ModuleEnum.TABLE);
        //信息页签
        createInfo(moduleEnum, module, middle.info);
        //数据集页签
        DisclosureMiddleToJsonHelper.createDataset(input.getDmModelId(), this.tips, module, middle.dataset);
        //布局页签
        createLayout(module, middle.layout);
        //格式页签
        createFormat(module, middle.format);

        return module;
    }


    /**
     * The type comes from the given enum, and a missing number becomes that enum's number with
     * "01" appended.
     */
    public static void createInfo(ModuleEnum moduleEnum, JSONObject module, InfoNode infoNode) {
        DisclosureMiddleToJsonHelper.createInfo(module, infoNode);
        //分类
        module.put("type", moduleEnum.getType());
        //number
        if (StringUtils.isEmpty(infoNode.number)) {
            module.put("number", moduleEnum.getNumber() + "01");
        }
    }

    /**
     * Skipped when the node is null or the default JSON has no table object. Columns and display
     * overwrite "property" and "columnVisible" only when the helpers return non-null.
     */
    public static void createLayout(JSONObject module, TableShareModule.LayoutNode layoutNode) {
        if (layoutNode == null) {
            return;
        }

        JSONObject table = DisclosureJsonHelper.getJsonObject(module, "table");
        if (table == null) {
            return;
        }

        //row
        JSONArray tableColumns = TableMiddleConvertHelper.getTableColumns(layoutNode.tableColumns);
        if (tableColumns != null) {
            table.put("property", tableColumns);
        }
        //列值显示
        JSONObject display = TableMiddleConvertHelper.getTableDisplay(layoutNode.display);
        if (display != null) {
            table.put("columnVisible", display);
        }

        //是否聚合
        table.put("isAggregation", Boolean.valueOf(layoutNode.isAggregation));
        //maxNum
        table.put("top", Integer.valueOf(layoutNode.top));

        //alignment
        JSONObject textStyleAlign = DisclosureJsonHelper.getJsonObject(table, "textStyle", "align");
        // Alignments are written only when table.textStyle.align already exists, so a module
        // without it keeps no alignment from the middle.
        if (textStyleAlign != null) {
            textStyleAlign.put("number", TableMiddleConvertHelper.getAlignmentEnum(layoutNode.numberColumnAlign));
            textStyleAlign.put("text", TableMiddleConvertHelper.getAlignmentEnum(layoutNode.textColumnAlign));
        }
        //显示代码
        table.put("displayType", Integer.valueOf(layoutNode.isShowText ? 1 : 0));


    }


    private static void createFormat(JSONObject module, TableShareModule.FormatNode formatNode) {
        if (formatNode == null) {
            return;
        }


        //数据格式
        JSONObject pieDataFormat = DisclosureMiddleToJsonHelper.createDataFormat(formatNode.dataFormat);
        // Written under dataFormat.table with visible set to true. This replaces the whole
        // dataFormat object in the default JSON.
        if (pieDataFormat != null) {
            pieDataFormat.put("visible", Boolean.valueOf(true));
            JSONObject dataFormat = new JSONObject();
            dataFormat.put("table", pieDataFormat);
            module.put("dataFormat", dataFormat);
        }

        //表格字体
        JSONObject font = DisclosureMiddleToJsonHelper.createFontNode(formatNode.font);
        // The font result is stored as returned, with no null check, whenever table.textStyle
        // exists.
        JSONObject textStyle = DisclosureJsonHelper.getJsonObject(module, "table", "textStyle");
        if (textStyle != null) {
            textStyle.put("font", font);
        }

        //标题
        JSONObject titleObj = DisclosureMiddleToJsonHelper.createTitle(formatNode.title);
        // The default title is replaced only when the helper builds a non-null title.
        if (titleObj != null) {
            module.put("title", titleObj);
        }

        //背景
        DisclosureMiddleToJsonHelper.createBody(module, formatNode.body);
        //边框
        DisclosureMiddleToJsonHelper.createBoder(module, formatNode.border);

    }


}
