/*
 * Converts a report-section module between its fastjson JSON form and the BCMSectionShareModule
 * middle model, in both directions. toMiddle reads info, then layout (template id, name, range and
 * dimension members), then format (body, style, table settings and cell margins), taking values
 * from the "reportSection" subtree with a fixed fallback for each missing key. toModule starts
 * from the default JSON for REPORT_SECTION and writes info, layout and format back into it. The
 * layout step loads the template record by id so the report name and range come from that record
 * rather than from the middle model. Each conversion swaps in a fresh tips list.
 */
package kd.epm.far.business.fidm.module.middle;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleConvert;
import kd.epm.far.business.common.module.middle.base.MiddleModuleInput;
import kd.epm.far.business.common.module.middle.dto.BCMSectionShareModule;
import kd.epm.far.business.common.module.middle.node.format.base.InfoNode;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.module.DisclosureDefaultJsonHelper;
import kd.epm.far.business.fidm.module.ReportSectionHelper;
import kd.epm.far.business.fidm.module.middle.helper.BCMSectionMiddleConvertHelper;
import kd.epm.far.business.fidm.module.middle.helper.DisclosureJsonToMiddleHelper;
import kd.epm.far.business.fidm.module.middle.helper.DisclosureMiddleToJsonHelper;

public class BCMSectionModuleConvert implements IMiddleModuleConvert<BCMSectionShareModule, JSONObject> {

    /**
     * Messages for the caller, read through getTips; each toMiddle and toModule call replaces it
     * with a new empty list, so a list fetched before a conversion is not the one that conversion
     * uses.
     */
    private List<String> tips = new ArrayList<>(100);

    @Override
    public List<String> getTips() {
        return tips;
    }

    @Override
    public BCMSectionShareModule toMiddle(MiddleModuleInput input, JSONObject module) {
        this.tips = new ArrayList<>(100);
        BCMSectionShareModule middle = new BCMSectionShareModule();
        middle.info = DisclosureJsonToMiddleHelper.createInfoNode(module);
        // Layout and format are read straight from the JSON and do not depend on the info node
        // built above.
        middle.layout = createLayoutNode(module);
        middle.format = createFormatNode(module);
        return middle;
    }

    private BCMSectionShareModule.LayoutNode createLayoutNode(JSONObject module) {
        BCMSectionShareModule.LayoutNode layout = new BCMSectionShareModule.LayoutNode();
        // The template id comes from ReportSectionHelper, while name and range are read from
        // reportSection.report and become "" when absent.
        layout.bcmTemplateId = ReportSectionHelper.getBCMTemplateId(module);
        layout.bcmTemplateName = DisclosureJsonHelper.getValue(module, "reportSection", "report", "name", "");
        layout.area = DisclosureJsonHelper.getValue(module, "reportSection", "report", "range", "");
        layout.dimMemberMap = ReportSectionHelper.createReportDims(module);
        return layout;
    }

    /**
     * Public so that the format part can be read on its own; it builds the body, style, table and
     * cell parts from the same module JSON.
     */
    public BCMSectionShareModule.FormatNode createFormatNode(JSONObject module) {

        BCMSectionShareModule.FormatNode formatNode = new BCMSectionShareModule.FormatNode();

        formatNode.body = DisclosureJsonToMiddleHelper.createBodyNode(module);
        formatNode.styleNode = createStyleNode(module);
        formatNode.tableNode = createTableFormatNode(module);
        formatNode.cellFormatNode = createCellFormatNode(module);
        return formatNode;
    }


    /**
     * 创建样式序列化对象
     */
    private BCMSectionShareModule.StyleNode createStyleNode(JSONObject module) {
        BCMSectionShareModule.StyleNode styleNode = new BCMSectionShareModule.StyleNode();
        JSONObject styleData = DisclosureJsonHelper.getJsonObject(module, "reportSection", "styleData");
        // With no styleData the node keeps its own field defaults, not the fallbacks below; those
        // fallbacks ("1", "3", "2", true, 2) apply only when styleData exists but lacks a key.
        if (styleData == null) {
            return styleNode;
        }
        // Stored codes are strings, and the helper maps each one to its enum.
        styleNode.styleSource = BCMSectionMiddleConvertHelper.createStyleEnum(DisclosureJsonHelper.getValue(styleData, "styleSource", "1"));
        styleNode.floatDisplay = BCMSectionMiddleConvertHelper.createDisplayEnum(DisclosureJsonHelper.getValue(styleData, "floatDisplay", "3"));
        styleNode.unit = BCMSectionMiddleConvertHelper.createUnitEnum(DisclosureJsonHelper.getValue(styleData, "unit", "2"));
        styleNode.decimalEnable = DisclosureJsonHelper.getValue(styleData, "decimalEnable", true);
        // The JSON key is "decimal" while the field is decimalPlaces; 2 is used when the key is
        // missing.
        styleNode.decimalPlaces = DisclosureJsonHelper.getValue(styleData, "decimal", 2);
        return styleNode;
    }

    private BCMSectionShareModule.TableFormatNode createTableFormatNode(JSONObject module) {
        BCMSectionShareModule.TableFormatNode tableFormatNode = new BCMSectionShareModule.TableFormatNode();
        // Both flags fall back to false, widthRate to 1.0 and columnType to "1" when reportSection
        // or the key is absent.
        tableFormatNode.cellFontFit = DisclosureJsonHelper.getValue(module, "reportSection", "cellFontFit", false);
        tableFormatNode.ignoreEmptyRowCol = DisclosureJsonHelper.getValue(module, "reportSection", "ignoreEmptyRowCol", false);
        tableFormatNode.widthRate = DisclosureJsonHelper.getValue(module, "reportSection", "widthRate", 1.0);
        tableFormatNode.columnType = BCMSectionMiddleConvertHelper.createColumnTypeEnum(DisclosureJsonHelper.getValue(module, "reportSection", "columnType", "1"));
        return tableFormatNode;
    }

    private BCMSectionShareModule.CellFormatNode createCellFormatNode(JSONObject module) {
        BCMSectionShareModule.CellFormatNode cellFormatNode = new BCMSectionShareModule.CellFormatNode();
        // Each margin comes from reportSection.cell and falls back to 0.0 on its own, so a cell
        // with only "top" still yields 0.0 for the other three.
        cellFormatNode.top = DisclosureJsonHelper.getValue(module, "reportSection", "cell", "top", 0.0);
        cellFormatNode.bottom = DisclosureJsonHelper.getValue(module, "reportSection", "cell", "bottom", 0.0);
        cellFormatNode.left = DisclosureJsonHelper.getValue(module, "reportSection", "cell", "left", 0.0);
        cellFormatNode.right = DisclosureJsonHelper.getValue(module, "reportSection", "cell", "right", 0.0);
        return cellFormatNode;
    }


    /**
     * 将中间模型对象转成JSON对象
     */
    @Override
    public JSONObject toModule(MiddleModuleInput input, BCMSectionShareModule middle) {
        this.tips = new ArrayList<>(100);
        ModuleEnum moduleEnum = ModuleEnum.REPORT_SECTION;
        // The default JSON supplies the structure; the writers below only fill reportSection,
        // styleData and cell where this default already has them.
        JSONObject module = DisclosureDefaultJsonHelper.getDefaultJsonObejct(moduleEnum);
        createInfo(moduleEnum, module, middle.info);
        // createLayout throws when the layout or its dimension map is missing, so in that case no
        // module is returned and format is never written.
        createLayout(input.getDmModelId(), module, middle.layout);
        createFormat(module, middle.format);
        return module;
    }

    /**
     * The type is put after the helper call, so it always ends as the enum's type whatever the
     * helper wrote; info must not be null because info.number is read.
     */
    public void createInfo(ModuleEnum moduleEnum, JSONObject section, InfoNode info) {
        DisclosureMiddleToJsonHelper.createInfo(section, info);
        section.put("type", moduleEnum.getType());
        // When the number is null or empty it becomes the enum's number with "01" appended.
        if (StringUtils.isEmpty(info.number)) {
            section.put("number", moduleEnum.getNumber() + "01");
        }
    }

    /**
     * Precondition: layout and layout.dimMemberMap are non-null, otherwise a localized
     * KDBizException is thrown; bcmTemplateId must also be set because toString is called on it.
     */
    public void createLayout(Long dmModelId, JSONObject module, BCMSectionShareModule.LayoutNode layout) {
        // 读取模板id, 维度
        if (layout == null || layout.dimMemberMap == null) {
            throw new KDBizException(ResManager.loadKDString("无布局数据，无法转换。", "DisclosureMiddleJsonHelper_3", "epm-far-business"));
        }
        // The template record found for the id supplies the report name and the "selectedarea"
        // range written below.
        DynamicObject bcmTemplateDy = ReportSectionHelper.getTemplateId(layout.bcmTemplateId);
        //模板构造
        JSONObject specialMap = new JSONObject();
        // specialMap is replaced as a whole and holds only componentId, the template id as a
        // string.
        specialMap.put("componentId", layout.bcmTemplateId.toString());
        module.put("specialMap", specialMap);
        JSONObject report = new JSONObject();
        report.put("name", bcmTemplateDy.getString("name"));
        report.put("range", bcmTemplateDy.getString("selectedarea"));
        // getJSONObject is used directly here, so the default JSON must contain reportSection for
        // this write.
        module.getJSONObject("reportSection").put("report", report);
        JSONObject reportSection = DisclosureJsonHelper.getJsonObject(module, "reportSection");
        if (reportSection != null) {
            // Dimensions are rebuilt for the target dmModelId from the middle dimension map.
            reportSection.put("reportDims", ReportSectionHelper.createReportDims(dmModelId, layout.dimMemberMap));
        }
    }

    /**
     * format must be non-null; the body goes through the shared helper and the three format parts
     * are written only where their JSON targets exist.
     */
    public void createFormat(JSONObject module, BCMSectionShareModule.FormatNode format) {
        DisclosureMiddleToJsonHelper.createBody(module, format.body);
        createStyleNode(module, format.styleNode);
        createTableFormatNode(module, format.tableNode);
        createCellFormatNode(module, format.cellFormatNode);
    }

    /**
     * 创建样式
     */
    private void createStyleNode(JSONObject module, BCMSectionShareModule.StyleNode styleNode) {
        JSONObject styleData = DisclosureJsonHelper.getJsonObject(module, "reportSection", "styleData");
        if (styleData == null) {
            return;
        }
        // The same-named helper overloads turn each enum back into the value stored in styleData.
        styleData.put("styleSource", BCMSectionMiddleConvertHelper.createStyleEnum(styleNode.styleSource));
        styleData.put("floatDisplay", BCMSectionMiddleConvertHelper.createDisplayEnum(styleNode.floatDisplay));
        styleData.put("unit", BCMSectionMiddleConvertHelper.createUnitEnum(styleNode.unit));
        styleData.put("decimalEnable", styleNode.decimalEnable);
        // Written under "decimal", the key read back in toMiddle.
        styleData.put("decimal", styleNode.decimalPlaces);
    }

    private void createTableFormatNode(JSONObject module, BCMSectionShareModule.TableFormatNode tableFormatNode) {
        // Table settings, when the middle module has them, are written only into an existing reportSection.
        JSONObject reportSection = DisclosureJsonHelper.getJsonObject(module, "reportSection");
        if (reportSection == null || tableFormatNode == null) {
            return;
        }
        reportSection.put("cellFontFit", tableFormatNode.cellFontFit);
        reportSection.put("ignoreEmptyRowCol", tableFormatNode.ignoreEmptyRowCol);
        reportSection.put("cellFontFit", tableFormatNode.cellFontFit);
        reportSection.put("widthRate", tableFormatNode.widthRate);
        // columnType goes back through the helper overload that takes the enum.
        reportSection.put("columnType", BCMSectionMiddleConvertHelper.createColumnTypeEnum(tableFormatNode.columnType));
    }

    private void createCellFormatNode(JSONObject module, BCMSectionShareModule.CellFormatNode cellFormatNode) {
        // Margins, when the middle module has them, are written only into an existing cell object.
        JSONObject cell = DisclosureJsonHelper.getJsonObject(module, "reportSection", "cell");
        if (cell == null || cellFormatNode == null) {
            return;
        }
        // Each margin is stored as the double held in the middle node.
        cell.put("top", cellFormatNode.top);
        cell.put("bottom", cellFormatNode.bottom);
        cell.put("left", cellFormatNode.left);
        cell.put("right", cellFormatNode.right);
    }


}
