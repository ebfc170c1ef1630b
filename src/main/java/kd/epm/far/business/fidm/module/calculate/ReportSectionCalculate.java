/*
 * Builds a report-slice table for a disclosure module: it loads the linked component and template,
 * picks the dimension members to query, fetches the sheet's data and styles through
 * BCMMsServiceHelper, and converts them into a Word table node. createReportSection drives the
 * flow and calls the private helpers in order: getDimMemberMap fills both the member map sent to
 * the service and the dimension list logged in the result, while the unit and scale helpers turn
 * style settings into query parameters. After conversion, the table node gets its id, alignment,
 * indent and cell margins from the module properties. Failures come back as fail results built by
 * CalculateHelper, except a disabled template, which throws.
 */
package kd.epm.far.business.fidm.module.calculate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.bcm.dto.ReportSectionResult;
import kd.epm.far.business.common.dataset.calculate.dto.FormularLogInfo;
import kd.epm.far.business.common.enums.DataPatternEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.far.DimDefaultValueHelper;
import kd.epm.far.business.far.model.DimDefaultValueVo;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.excel.ExcelConvert;
import kd.epm.far.business.fidm.excel.dto.TableConvertParam;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.business.fidm.word.dto.WordTableCellMargin;
import kd.epm.far.business.fidm.word.dto.WordTableCellMargins;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.LongUtil;

/**
 * Stateless apart from the shared logger, so one instance can serve any number of modules.
 */
public class ReportSectionCalculate {
	private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportSectionCalculate.class);

    /**
     * Returns a success result whose payload holds an empty "list", the table node as a JSON
     * string and the formula log; it returns a fail result with the module name in the message
     * when the slice settings, the component, the fetched data or the converted table is missing.
     */
    public JSONObject createReportSection(Long dmModelId,
                                          List<DimensionInfo> dimDefaultMemberMap,
                                          JSONObject moduleProperties) {
        String msg = "";
        String moduleName = moduleProperties.getString("name");
        JSONObject reportSection = moduleProperties.getJSONObject("reportSection");
        if (reportSection == null) {
            msg = String.format(ResManager.loadKDString("%s：无报表切片的关键设置，请重新操作报表切片保存。",
                    "ModuleDataGeneralHelper_2", "epm-far-business"), moduleName);
            return CalculateHelper.dataResultFail(msg);
        }

        // The component id is stored as a string in specialMap and is converted to a long for the
        // query; an empty id yields no row and takes the invalid-data branch below.
        String componentId = DisclosureJsonHelper.getValue(moduleProperties, "specialMap",
                "componentId", "");
        DynamicObject component = QueryServiceHelper.queryOne("bcm_component_info",
                "id,template.templatetype,template.id,template.status,selectedarea", new QFilter("id", "=", LongUtil.toLong(componentId)).toArray());
        if (component == null) {
            msg = String
                    .format(ResManager
                                    .loadKDString(
                                            "%s:关联编制报表的数据无效，请重新操作报表切片保存。",
                                            "ModuleDataGeneralHelper_3",
                                            "epm-far-business"),
                            moduleName);
            return CalculateHelper.dataResultFail(msg);
        }
        // A template status of "0" stops the whole calculation with an exception rather than a
        // fail result.
        if("0".equalsIgnoreCase(component.getString("template.status"))){
            throw new KDBizException(ResManager.loadKDString("当前报表切片引用模板已禁用，请检查。", "DisclosureServiceHelper_28", "epm-far-business"));
        }

        // Filled by getDimMemberMap as a side effect and returned later in the "formular" entry.
        List<DimensionInfo> dimLogList = new ArrayList<>(20);
        // map结构，key： 维度number+"Id"/"Number"
        Map<String, String> dimMemberMap = getDimMemberMap(dmModelId, dimDefaultMemberMap,
                reportSection, dimLogList);

        String selectedarea = component.getString("selectedarea");
        Long templateId = component.getLong("template.id");
        // 查询component对应的excel信息
        Map<String, Object> params = new LinkedHashMap<>(3);
        params.put("modelId", dmModelId);
        params.put("templateId", templateId);
        params.put("dimMemberMap", dimMemberMap);
        // Keys in this map are the parameter names read by the remote service, so they must not be
        // renamed; "floatDispay" is spelled as the service expects.
        params.put("viewDataUnit", convertToViewDataunit(moduleProperties));
        // 设置取值的小数位
        params.put("scale", convertToScale(moduleProperties));
        params.put("sourceStyle", DisclosureJsonHelper
                .getValue(moduleProperties, "reportSection", "styleData", "styleSource", "1"));
        params.put("floatDispay", DisclosureJsonHelper
                .getValue(moduleProperties, "reportSection", "styleData", "floatDisplay", "3"));

        // 查询报表的数据和样式等
        ReportSectionResult reportSectionResult = BCMMsServiceHelper.getExcelDataByReportsection(params);
        if (reportSectionResult == null) {
            msg = String
                    .format(ResManager
                                    .loadKDString(
                                            "%s:关联编制报表的数据获取失败无效，详情请查看日志。",
                                            "ModuleDataGeneralHelper_17",
                                            "epm-far-business"),
                            moduleName);
            return CalculateHelper.dataResultFail(msg);
        }

        // The stored selected area is recomputed against the area data returned with the sheet, so
        // rows added since the slice was saved are covered.
        selectedarea = ReportSectionAreaHelper.getFloatArea(selectedarea,
                reportSectionResult.getAreaData());

        String columnType = DisclosureJsonHelper.getValue(moduleProperties, "reportSection",
                "columnType", "1");
        // Read as a double with 1.0 as the default, so a missing setting keeps the converted
        // widths unchanged.
        double widthRate = DisclosureJsonHelper.getValue(moduleProperties, "reportSection",
                "widthRate", 1.0);

        // 去除空白行列默认值为true,去除空白行列
        boolean ignoreEmptyRowCol = DisclosureJsonHelper.getValue(moduleProperties,
                "reportSection", "ignoreEmptyRowCol", true);
        boolean cellFontFit = DisclosureJsonHelper.getValue(moduleProperties, "reportSection", "cellFontFit", false);

        TableConvertParam tableConvertParam = new TableConvertParam(columnType, widthRate,
                selectedarea);
        tableConvertParam.setRemoveEmptyCell(ignoreEmptyRowCol);
        tableConvertParam.setCellFontFit(cellFontFit);

        // Conversion uses the recomputed area and the empty-row and empty-column flag together.
        WordTableNode tableNode = new ExcelConvert(reportSectionResult.getExcelData(), tableConvertParam).createReportSection();
        resetTableNoode(tableNode, moduleProperties);
        resetTableCellMargin(tableNode, moduleProperties);
        // A table with no child rows counts as empty, the same as no table at all.
        if (tableNode == null
                || tableNode.getChilds().size() == 0) {
            msg = String.format(ResManager.loadKDString("%s:报表切片区域无数据，请补充后重试。",
                    "ModuleDataGeneralHelper_18", "epm-far-business"), moduleName);
            return CalculateHelper.dataResultFail(msg);
        }

        JSONObject result = new JSONObject();
        // {"list": [], "tableNode": "{\"id\": \"0\",\"alignment\": \"\"}"}
        result.put("list", new ArrayList<>(2));
        result.put("tableNode", JSON.toJSONString(tableNode));
        // Only dimensions that actually received a member are logged, one entry per dimension
        // number.
        result.put("formular", createFormularLogInfo(dimLogList));
        return CalculateHelper.dataResultSuccess(result);
    }

    /**
     * Wraps the chosen dimensions in a log entry with empty text, since a slice has no formula
     * expression of its own.
     */
    private FormularLogInfo createFormularLogInfo(List<DimensionInfo> dimLogList) {
        FormularLogInfo logInfo = new FormularLogInfo();
        logInfo.setText("");
        logInfo.setDimList(dimLogList);
        return logInfo;
    }

    // 设置表格id，表格对齐方式，表格左缩进(默认是0)
    private void resetTableNoode(WordTableNode tableNode, JSONObject moduleProperties) {
        // The bookmark key becomes the table id, with an empty id when the module has no bookmark.
        String bookKey = DisclosureJsonHelper.getValue(moduleProperties, "bookmark", "key", "");
        tableNode.setId(bookKey);

        String alignment = DisclosureJsonHelper.getValue(moduleProperties, "alignment", "2");
        // Alignment is kept as a string property and is parsed here; a value that cannot be parsed
        // falls back to 2, the same as the default.
        tableNode.setAlignment(TypeUtils.convertValueToInt(alignment, 2));

        double leftInd = DisclosureJsonHelper.getValue(moduleProperties, "reportSection", "left", 0.0);
        // The left indent setting is multiplied by 567 before storing, so an indent of 0.5 becomes
        // 283.5 and the default of 0 keeps the table flush.
        tableNode.setLeftInd(leftInd * 567L);
    }

    /**
     * Each of the four cell margins is read from reportSection.cell with a default of 0.2 and
     * multiplied by 567; for example, the default gives 0.2 × 567 = 113.4 on every side.
     */
    private void resetTableCellMargin(WordTableNode tableNode, JSONObject moduleProperties) {
        WordTableCellMargins wordTableCellMargins = new WordTableCellMargins();
        double left = DisclosureJsonHelper.getValue(moduleProperties, "reportSection", "cell", "left", 0.2);
        WordTableCellMargin leftMargin = new WordTableCellMargin();
        leftMargin.setWidth(567L * left);
        wordTableCellMargins.setLeft(leftMargin);

        double right = DisclosureJsonHelper.getValue(moduleProperties, "reportSection", "cell", "right", 0.2);
        WordTableCellMargin rightMargin = new WordTableCellMargin();
        rightMargin.setWidth(567L * right);
        wordTableCellMargins.setRight(rightMargin);

        double top = DisclosureJsonHelper.getValue(moduleProperties, "reportSection", "cell", "top", 0.2);
        WordTableCellMargin topMargin = new WordTableCellMargin();
        topMargin.setWidth(567L * top);
        wordTableCellMargins.setTop(topMargin);

        double bottom = DisclosureJsonHelper.getValue(moduleProperties, "reportSection", "cell", "bottom", 0.2);
        WordTableCellMargin bottomMargin = new WordTableCellMargin();
        bottomMargin.setWidth(567L * bottom);
        wordTableCellMargins.setBottom(bottomMargin);

        tableNode.setMargins(wordTableCellMargins);
    }

    // 维度和Key规则 dimNumberId/dimNumberNumber
    private Map<String, String> getDimMemberMap(Long dmModelId, List<DimensionInfo> dimDefaultMemberMap,
                                                JSONObject reportSection,
                                                List<DimensionInfo> dimLogList) {
        Map<String, String> dimMemberMap = new HashMap<>(20);
        Map<String, DimensionInfo> dimLogMap = new HashMap<>(20);

        // 默认维度值
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        // setMembers is called on these model DimensionInfo objects and on the caller's items
        // below, so both lists are changed in place.
        List<DimensionInfo> allDimList = modelStrategyEx.getDim().getDimList();

        ModelInfo model = modelStrategyEx.getModel().getModelInfo();
        String modeltype = model.getModelType();
        // The model type decides which default-value configuration the helper looks up for each
        // dimension.
        DisModelTypeEnum enumByType = DisModelTypeEnum.getEnumByType(modeltype);
        for (DimensionInfo item : allDimList) {
            DimDefaultValueVo defaultValueVo = DimDefaultValueHelper
                    .getDefaultValue(item.getShortNumber(), dmModelId, enumByType);
            // A default is used only when its number resolves to an existing member; otherwise the
            // dimension gets no entry from this step.
            if (defaultValueVo != null && StringUtils.isNotEmpty(defaultValueVo.getDefaultValue())) {
                DimMemberInfo bcmMember = modelStrategyEx.getDimMember()
                        .findMemberByNumber(item.getNumber(), defaultValueVo.getDefaultValue(), false);
                if (bcmMember != null) {
                    // When the stored member id is not a valid long, "0" is sent as the id while
                    // the number still goes in, so the service can match by number.
                    dimMemberMap.put(item.getNumber() + "Id", LongUtil.isvalidLong(defaultValueVo.getMemberId())? defaultValueVo.getMemberId().toString():"0");
                    dimMemberMap.put(item.getNumber() + "Number", defaultValueVo.getDefaultValue());
                    item.setMembers(Collections.singletonList(bcmMember));
                    dimLogMap.put(item.getNumber(), item);
                }
            }
        }

        // 传入的维度取值，只取第一个成员
        for (DimensionInfo item : dimDefaultMemberMap) {
            // 没有成员的维度跳过
            if (item.getMembers() == null
                    || item.getMembers().size() == 0) {
                continue;
            }

            dimMemberMap.put(item.getNumber() + "Id", item.getMembers().get(0).getId().toString());
            dimMemberMap.put(item.getNumber() + "Number", item.getMembers().get(0).getNumber());

            // 只记录当前取值的成员
            item.setMembers(Collections.singletonList(item.getMembers().get(0)));
            dimLogMap.put(item.getNumber(), item);
        }

        // A missing reportDims array is treated as empty, so only the defaults and passed-in
        // members apply.
        for (Object dimObject : reportSection.getJSONArray("reportDims") == null ? Collections.emptyList() : reportSection.getJSONArray("reportDims")) {
            JSONObject dim = (JSONObject) dimObject;
            if (dim == null) {
                continue;
            }

            String dimNumber = dim.getString("dim_number");
            if (StringUtils.isEmpty(dimNumber)) {
                continue;
            }

            // Entries without a member id are skipped, but the member number is copied even when
            // it is null.
            if (StringUtils.isEmpty(dim.getString("member_id"))) {
                continue;
            }
            // key规则"Id/Number"
            dimMemberMap.put(dimNumber + "Id", dim.getString("member_id"));
            dimMemberMap.put(dimNumber + "Number", dim.getString("member_number"));

            // The slice's choice always goes into the query map, but it is logged only when the
            // dimension exists in the model and the id is a valid long; otherwise an earlier log
            // entry for that dimension stays.
            DimensionInfo item = DimensionUtils.getDimByNumber(allDimList, dimNumber);
            if (item != null
                    && LongUtil.isvalidLong(dim.getLong("member_id"))) {
                DimMemberInfo memberInfo = new DimMemberInfo();
                memberInfo.setId(dim.getLong("member_id"));
                memberInfo.setName(dim.getString("member_name"));
                memberInfo.setNumber(dim.getString("member_number"));

                item.setMembers(Collections.singletonList(memberInfo));
                dimLogMap.put(item.getNumber(), item);
            }
        }

        // The log list comes from a HashMap, so its order does not follow the model's dimension
        // order.
        for (Map.Entry<String, DimensionInfo> item : dimLogMap.entrySet()) {
            dimLogList.add(item.getValue());
        }
        return dimMemberMap;
    }

    // 转为取数的单位
    private int convertToViewDataunit(JSONObject moduleProperties) {
        String dataPatternType = DisclosureJsonHelper.getValue(moduleProperties, "reportSection",
                "styleData", "unit", "0");
        int viewDataUnit = 1;
        if (DataPatternEnum.THOUSAND_YUAN.getType().equalsIgnoreCase(dataPatternType)) {
            viewDataUnit = 3;

        } else if (DataPatternEnum.TEN_THOUSAND_YUAN.getType().equalsIgnoreCase(dataPatternType)) {
            viewDataUnit = 4;

        } else if (DataPatternEnum.MILLION_YUAN.getType().equalsIgnoreCase(dataPatternType)) {
            viewDataUnit = 6;

        } else if (DataPatternEnum.BILLION_YUAN.getType().equalsIgnoreCase(dataPatternType)) {
            viewDataUnit = 8;

        } else if (DataPatternEnum.YUAN.getType().equalsIgnoreCase(dataPatternType)) {
            viewDataUnit = 0;
        }
        return viewDataUnit;
    }

    // 设置取值的小数位
    private int convertToScale(JSONObject moduleProperties) {
        int scale = -1;
        boolean decimalEnable = DisclosureJsonHelper.getValue(moduleProperties, "reportSection",
                "styleData", "decimalEnable", false);
        if (decimalEnable) {
            scale = DisclosureJsonHelper.getValue(moduleProperties, "reportSection", "styleData",
                    "decimal", 2);
        }
        // A negative configured count such as -3 is folded to -1, so the service sees only -1 or a
        // non-negative scale.
        if (scale < 0) {
            scale = -1;
        }
        return scale;
    }
}
