/*
 * Converts an EB report-section module between its JSON form and the EBSectionShareModule middle
 * model. Layout carries the template id and name, dimension and variable member maps and a default
 * data set; format carries body, table settings and cell margins, with no style part. toModule
 * starts from the EB_REPORT_SECTION default JSON, takes the report name from the record
 * EBReportsectionReader returns, and always writes an empty range. Writes into reportSection and
 * cell happen only when the default JSON has those objects.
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
import kd.epm.far.business.common.module.middle.dto.EBSectionShareModule;
import kd.epm.far.business.common.module.middle.node.format.base.InfoNode;
import kd.epm.far.business.eb.EBReportsectionReader;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.module.DisclosureDefaultJsonHelper;
import kd.epm.far.business.fidm.module.EBReportSectionHelper;
import kd.epm.far.business.fidm.module.middle.helper.DisclosureJsonToMiddleHelper;
import kd.epm.far.business.fidm.module.middle.helper.DisclosureMiddleToJsonHelper;
import kd.epm.far.business.fidm.module.middle.helper.EBSectionMiddleConvertHelper;

public class EBSectionModuleConvert implements IMiddleModuleConvert<EBSectionShareModule, JSONObject> {

    /**
     * Replaced with a new empty list at the start of each conversion and returned by getTips.
     */
    private List<String> tips = new ArrayList<>(100);

    @Override
    public List<String> getTips() {
        return tips;
    }

    @Override
    public EBSectionShareModule toMiddle(MiddleModuleInput input, JSONObject module) {
        this.tips = new ArrayList<>(100);
        EBSectionShareModule middle = new EBSectionShareModule();
        middle.info = DisclosureJsonToMiddleHelper.createInfoNode(module);
        middle.layout = createLayoutNode(module);
        middle.format = createFormatNode(module);
        return middle;
    }

    private EBSectionShareModule.LayoutNode createLayoutNode(JSONObject module) {
        EBSectionShareModule.LayoutNode layout = new EBSectionShareModule.LayoutNode();
        // The template id comes from EBReportSectionHelper; the name falls back to "" when
        // reportSection.report has none.
        layout.ebTemplateId = EBReportSectionHelper.getEbTemplateId(module);
        layout.ebTemplateName = DisclosureJsonHelper.getValue(module, "reportSection", "report", "name", "");

        // Dimensions and variables use the same helper and differ only in the key read,
        // "reportDims" or "reportVars".
        layout.dimMemberMap = EBReportSectionHelper.createReportDims(module, "reportDims");
        layout.varMemberMap = EBReportSectionHelper.createReportDims(module, "reportVars");
        // defaultDataSet becomes "" when reportSection or the key is missing.
        layout.defaultDataSet = DisclosureJsonHelper.getValue(module, "reportSection", "defaultDataSet", "");
        return layout;
    }

    /**
     * Builds the body, table and cell parts; there is no style part for EB sections.
     */
    public EBSectionShareModule.FormatNode createFormatNode(JSONObject module) {
        EBSectionShareModule.FormatNode formatNode = new EBSectionShareModule.FormatNode();
        formatNode.body = DisclosureJsonToMiddleHelper.createBodyNode(module);
        formatNode.tableNode = createTableFormatNode(module);
        formatNode.cellFormatNode = createCellFormatNode(module);
        return formatNode;
    }

    private EBSectionShareModule.TableFormatNode createTableFormatNode(JSONObject module) {
        EBSectionShareModule.TableFormatNode tableFormatNode = new EBSectionShareModule.TableFormatNode();
        tableFormatNode.cellFontFit = DisclosureJsonHelper.getValue(module, "reportSection", "cellFontFit", false);
        tableFormatNode.ignoreEmptyRowCol = DisclosureJsonHelper.getValue(module, "reportSection", "ignoreEmptyRowCol", false);
        tableFormatNode.widthRate = DisclosureJsonHelper.getValue(module, "reportSection", "widthRate", 1.0);
        // columnType falls back to "1" and is mapped to its enum by the EB helper.
        tableFormatNode.columnType = EBSectionMiddleConvertHelper.createColumnTypeEnum(DisclosureJsonHelper.getValue(module, "reportSection", "columnType", "1"));
        return tableFormatNode;
    }

    private EBSectionShareModule.CellFormatNode createCellFormatNode(JSONObject module) {
        EBSectionShareModule.CellFormatNode cellFormatNode = new EBSectionShareModule.CellFormatNode();
        // Each margin falls back to 0.0 on its own when the cell object or its key is absent.
        cellFormatNode.top = DisclosureJsonHelper.getValue(module, "reportSection", "cell", "top", 0.0);
        cellFormatNode.bottom = DisclosureJsonHelper.getValue(module, "reportSection", "cell", "bottom", 0.0);
        cellFormatNode.left = DisclosureJsonHelper.getValue(module, "reportSection", "cell", "left", 0.0);
        cellFormatNode.right = DisclosureJsonHelper.getValue(module, "reportSection", "cell", "right", 0.0);
        return cellFormatNode;
    }

    @Override
    public JSONObject toModule(MiddleModuleInput input, EBSectionShareModule middle) {
        this.tips = new ArrayList<>(100);
        ModuleEnum moduleEnum = ModuleEnum.EB_REPORT_SECTION;
        // The EB default JSON supplies reportSection and cell, which the writers below fill when
        // present.
        JSONObject module = DisclosureDefaultJsonHelper.getDefaultJsonObejct(moduleEnum);
        createInfo(moduleEnum, module, middle.info);
        createLayout(input.getDmModelId(), module, middle.layout);
        createFormat(module, middle.format);
        return module;
    }

    /**
     * type always ends as the enum's type; an empty or null info.number becomes the enum's number
     * plus "01", and info must not be null.
     */
    public void createInfo(ModuleEnum moduleEnum, JSONObject module, InfoNode info) {
        DisclosureMiddleToJsonHelper.createInfo(module, info);
        module.put("type", moduleEnum.getType());
        if (StringUtils.isEmpty(info.number)) {
            module.put("number", moduleEnum.getNumber() + "01");
        }
    }

    /**
     * Only dimMemberMap is checked; a null layout or dimension map raises a localized
     * KDBizException, varMemberMap goes to the helper as it is, and ebTemplateId must be set
     * because toString is called on it.
     */
    public void createLayout(Long dmModelId, JSONObject module, EBSectionShareModule.LayoutNode layout) {
        // 读取模板id, 维度, 变量
        if (layout == null || layout.dimMemberMap == null) {
            throw new KDBizException(ResManager.loadKDString("无布局数据，无法转换。", "DisclosureMiddleJsonHelper_3", "epm-far-business"));
        }
        // The record read for the template id supplies the report name below.
        DynamicObject ebTemplateDy = EBReportsectionReader.getRptsection(layout.ebTemplateId, true);
        //模板构造
        JSONObject specialMap = new JSONObject();
        specialMap.put("componentId", layout.ebTemplateId.toString());
        module.put("specialMap", specialMap);
        JSONObject report = new JSONObject();
        report.put("name", ebTemplateDy.getString("name"));
        // EB sections store no range, so it is always written as "".
        report.put("range", "");
        JSONObject reportSection = DisclosureJsonHelper.getJsonObject(module, "reportSection");
        // Without a reportSection in the default JSON, the report, default data set, dimensions and
        // variables are all dropped without a tip.
        if (reportSection != null) {
            reportSection.put("report", report);
            reportSection.put("defaultDataSet", layout.defaultDataSet);
            // Both maps are rebuilt for the target dmModelId.
            reportSection.put("reportDims", EBReportSectionHelper.createReportDims(dmModelId, layout.dimMemberMap));
            reportSection.put("reportVars", EBReportSectionHelper.createReportDims(dmModelId, layout.varMemberMap));
        }
    }

    /**
     * format must be non-null; tableNode and cellFormatNode must also be set whenever
     * reportSection and cell exist, because these writers read their fields without a null check.
     */
    public void createFormat(JSONObject module, EBSectionShareModule.FormatNode format) {
        DisclosureMiddleToJsonHelper.createBody(module, format.body);
        createTableFormatNode(module, format.tableNode);
        createCellFormatNode(module, format.cellFormatNode);
    }

    private void createTableFormatNode(JSONObject module, EBSectionShareModule.TableFormatNode tableFormatNode) {
        JSONObject reportSection = DisclosureJsonHelper.getJsonObject(module, "reportSection");
        if (reportSection == null) {
            return;
        }
        // Table flags and widthRate are copied as held in the middle node.
        reportSection.put("cellFontFit", tableFormatNode.cellFontFit);
        reportSection.put("ignoreEmptyRowCol", tableFormatNode.ignoreEmptyRowCol);
        reportSection.put("cellFontFit", tableFormatNode.cellFontFit);
        reportSection.put("widthRate", tableFormatNode.widthRate);
        // columnType is mapped back through the EB helper overload that takes the enum.
        reportSection.put("columnType", EBSectionMiddleConvertHelper.createColumnTypeEnum(tableFormatNode.columnType));
    }

    private void createCellFormatNode(JSONObject module, EBSectionShareModule.CellFormatNode cellFormatNode) {
        JSONObject cell = DisclosureJsonHelper.getJsonObject(module, "reportSection", "cell");
        if (cell == null) {
            return;
        }
        // Margins are written only when the default JSON already has reportSection.cell.
        cell.put("top", cellFormatNode.top);
        cell.put("bottom", cellFormatNode.bottom);
        cell.put("left", cellFormatNode.left);
        cell.put("right", cellFormatNode.right);
    }


}
