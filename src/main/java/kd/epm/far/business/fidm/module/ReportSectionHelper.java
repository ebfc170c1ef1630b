/*
 * Reads and fills in the settings of report-section modules, which are JSON objects whose
 * dimension and member choices are stored under "reportDims". Display names for dimensions and
 * members come from the model that ModelStrategyEx loads. The linked row in bcm_component_info
 * supplies the template name, the selected area and the template id. The template id is used to
 * fetch the template's Excel bytes and render the selected area as an HTML table. Two overloads
 * turn reportDims into a dimension-number to member-number map and back again. The methods share
 * no state apart from the logger, so they can be called in any order.
 */
package kd.epm.far.business.fidm.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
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
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.excel.ExcelConvert;
import kd.epm.far.business.fidm.excel.dto.TableConvertParam;
import kd.epm.far.business.fidm.html.helper.HtmlTableHelper;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.LongUtil;

public class ReportSectionHelper {

    /**
     * Used only by createReportSection, to log a lookup failure for a single reportDims entry.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportSectionHelper.class);

    /**
     * Enriches each entry of commonProperty.reportDims in place with dim_name and member_name
     * taken from the model. It then wraps that same array in a new object under "reportDims", so
     * the entries the caller already holds are changed too.
     */
    public static JSONObject createReportSection(Long dmModelId, JSONObject oldModule) {
        JSONObject reportSection = new JSONObject();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        List<DimensionInfo> allDims = modelStrategyEx.getDim().getDimList();
        JSONArray jsonArray = DisclosureJsonHelper.getJSONArray(oldModule, "commonProperty", "reportDims");
        // A missing or empty array is still stored under "reportDims", as null or as an empty
        // array, so callers always find the key.
        if (jsonArray == null || jsonArray.size() <= 0){
            reportSection.put("reportDims", jsonArray);
            return reportSection;
        }
        for (Object reportDimObject : jsonArray) {
            JSONObject reportDim = (JSONObject)reportDimObject;
            if (reportDim == null) {
                continue;
            }

            // Each entry gets its own try block, so one bad entry is logged and skipped without
            // stopping the loop. An entry that fails after dim_name was set keeps dim_name but
            // gets no member_name.
            try{
                DimensionInfo dimDy = DimensionUtils.getDimByNumber(allDims, TypeUtils.convertToString(reportDim.get("dim_number")));
                if(null==dimDy)
                    continue;
                reportDim.put("dim_name", dimDy.getName());
                // Entries with no member_id keep only the dimension name that was added above.
                if (StringUtils.isEmpty(reportDim.getString("member_id"))){
                    continue;
                }
                // The member is looked up by the dimension's entity name and the numeric member id
                // parsed from its string form.
                DimMemberInfo sourceMember = modelStrategyEx.getDimMember().findMemberById(dimDy.getEntityName(), LongUtil.toLong(reportDim.getString("member_id")), false);
                if(null==sourceMember)
                    continue;
                reportDim.put("member_name", sourceMember.getName());
            }catch (Exception ex){
                logger.error("dm createReportSection  getMemberInfo Error", ex);
                continue;
            }
        }
        reportSection.put("reportDims", jsonArray);
        return reportSection;
    }

    /**
     * Adds reportSection.report with the template name and range to modules in the older layout. A
     * module counts as older only when it has neither commonProperty nor specialProperty. It must
     * also be of the report-section type and already have a reportSection object. moduleProperties
     * is changed in place. The method returns quietly when any of these conditions fails or no
     * component row is found.
     */
    public static void repairReportSection(JSONObject moduleProperties){
        if(moduleProperties == null){
            return;
        }
        if(moduleProperties.get("commonProperty") != null || moduleProperties.get("specialProperty") !=null){
            return;
        }
        String moduleType = moduleProperties.getString("type");
        if( !ModuleEnum.REPORT_SECTION.getType().equals(moduleType)){
            return;
        }
        JSONObject reportSection = moduleProperties.getJSONObject("reportSection");
        if ( reportSection == null ){
            return;
        }
        String componentId = DisclosureJsonHelper.getValue(moduleProperties,"specialMap","componentId","");
        DynamicObject component = QueryServiceHelper.queryOne("bcm_component_info", "id,selectedarea,template.id,template.name",
                new QFilter("id", "=", LongUtil.toLong(componentId)).toArray());
        if ( component == null ){
            return;
        }
        String templateName = component.getString("template.name");
        if(StringUtils.isEmpty(templateName)){
            // When the template reference has no name, a localized message saying the template was
            // deleted is stored as the name instead.
            templateName = ResManager.loadKDString("报表模板已删除。", "DisclosureServiceHelper_10", "epm-far-business");
        }
        String selectedarea = component.getString("selectedarea");
        // The cell range separator is changed, so "A1:D10" is stored as "A1-D10".
        if(!StringUtils.isEmpty(selectedarea)){
            selectedarea = selectedarea.replace(":", "-");
        }
        JSONObject report = new JSONObject();
        report.put("name", templateName);
        report.put("range", selectedarea);
        reportSection.put("report", report);
        return;
    }

    /**
     * Returns the model dimensions listed in reportSection.reportDims, each with its chosen member
     * appended. It returns an empty list when the module is null, is not a report section, or has
     * no reportDims. It throws KDBizException when reportSection is missing or the linked
     * component row cannot be found.
     */
    public static List<DimensionInfo> getDimList(Long dmModelId, JSONObject moduleProperties){
        String msg = "";
        List<DimensionInfo> result = new ArrayList<>(100);
        if(moduleProperties == null){
            return result;
        }
        String moduleType = DisclosureJsonHelper.getValue(moduleProperties,"type", "");
        if( !ModuleEnum.REPORT_SECTION.getType().equals(moduleType)){
            return result;
        }
        String moduleName = moduleProperties.getString("name");
        JSONObject reportSection = moduleProperties.getJSONObject("reportSection");
        if ( reportSection == null ){
            msg = String.format(ResManager.loadKDString("%s：无报表切片的关键设置，请重新操作报表切片保存。", "ModuleDataGeneralHelper_2", "epm-far-business"), moduleName);
            throw new KDBizException(msg);
        }

        String componentId = DisclosureJsonHelper.getValue(moduleProperties,"specialMap","componentId","");
        // The component row is fetched only to check that it exists; none of its fields are read.
        DynamicObject component = QueryServiceHelper.queryOne("bcm_component_info", "id", new QFilter("id", "=", LongUtil.toLong(componentId)).toArray());
        if ( component == null ){
            msg = String.format(ResManager.loadKDString("%s:关联编制报表的数据无效，请重新操作报表切片保存。", "ModuleDataGeneralHelper_3", "epm-far-business"), moduleName);
            throw new KDBizException(msg);
        }
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        List<DimensionInfo> allDimensions = modelStrategyEx.getDim().getDimList();
        JSONArray reportDims = reportSection.getJSONArray("reportDims");
        if ( reportDims == null ) {
            return result;
        }
        for ( Object dimObject : reportDims ) {
            JSONObject dim = (JSONObject)dimObject;
            if ( dim == null ) {
                continue;
            }
            String dim_number = dim.getString("dim_number");
            String member_id = dim.getString("member_id");
            String member_number = dim.getString("member_number");
            String member_name = dim.getString("member_name");
            DimensionInfo find = DimensionUtils.getDimByNumber(allDimensions, dim_number);
            // The member is built from the id, number and name stored in the JSON, with no model
            // lookup. It is added to the members list of the DimensionInfo returned by the model
            // lookup.
            if ( find != null && StringUtils.isNotEmpty(member_id)){
                DimMemberInfo memberInfo = new DimMemberInfo();
                memberInfo.setId(LongUtil.toLong(member_id));
                memberInfo.setNumber(member_number);
                memberInfo.setName(member_name);
                find.getMembers().add(memberInfo);
            }
            // Entries whose dim_number is not in the model are dropped. A known dimension is still
            // returned even when no member was chosen.
            if ( find != null ) {
                result.add(find);
            }
        }
        return result;
    }

    /**
     * Renders the selected area of the linked template as HTML, tagged with the module id. It
     * applies only to older-layout report-section modules and returns "" for all others. Each step
     * can throw KDBizException: a missing reportSection, a missing component, no Excel bytes, or a
     * table with no child nodes.
     */
    public static String getDesigStyle(JSONObject moduleProperties){
        if( moduleProperties == null){
            return "";
        }
        if( moduleProperties.get("commonProperty") != null || moduleProperties.get("specialProperty") != null){
            return "";
        }
        String moduleType = DisclosureJsonHelper.getValue(moduleProperties,"type", "");
        if( !ModuleEnum.REPORT_SECTION.getType().equals(moduleType)){
            return "";
        }
        // 如果存在报表模板数据信息有 则重新获取报表刷出页面
        String msg = "";
        String moduleName = moduleProperties.getString("name");
        JSONObject reportSection = moduleProperties.getJSONObject("reportSection");
        if ( reportSection == null ){
            msg = String.format(ResManager.loadKDString("%s：无报表切片的关键设置，请重新操作报表切片保存。", "ModuleDataGeneralHelper_2", "epm-far-business"), moduleName);
            throw new KDBizException(msg);
        }

        String componentId = DisclosureJsonHelper.getValue(moduleProperties,"specialMap","componentId","");
        DynamicObject component = QueryServiceHelper.queryOne("bcm_component_info", "id,template.id,selectedarea", new QFilter("id", "=", LongUtil.toLong(componentId)).toArray());
        if ( component == null ){
            msg = String.format(ResManager.loadKDString("%s:关联编制报表的数据无效，请重新操作报表切片保存。", "ModuleDataGeneralHelper_3", "epm-far-business"), moduleName);
            throw new KDBizException(msg);
        }

        Long templateId = component.getLong("template.id");
        String selectedarea = component.getString("selectedarea");

        // The template service call receives just one parameter, the template id.
        Map<String, Object> params = new LinkedHashMap<>(3);
        params.put("templateId" , templateId);
        byte[] excelData = BCMMsServiceHelper.getTemplateExcelByReportsection(params);
        if (excelData == null){
            msg = String.format(ResManager.loadKDString("%s:关联编制报表的数据获取失败无效，详情请查看日志。", "ModuleDataGeneralHelper_17", "epm-far-business"), moduleName);
            throw new KDBizException(msg);
        }
        // The conversion uses fixed settings: column type "2", a scale of 1.0, empty rows and
        // columns removed, and font fitting turned off.
        String columnType = "2";
        boolean cellFontFit = false;
        boolean ignoreEmptyRowCol=true;
        TableConvertParam tableConvertParam = new TableConvertParam(columnType, 1.0, selectedarea);
        tableConvertParam.setRemoveEmptyCell(ignoreEmptyRowCol);
        tableConvertParam.setCellFontFit(cellFontFit);
        WordTableNode tableNode = new ExcelConvert(excelData, tableConvertParam).createReportSection();
        if(tableNode == null || tableNode.getChilds().size() == 0){
            msg = String.format(ResManager.loadKDString("%s:报表切片区域无数据，请补充后重试。", "ModuleDataGeneralHelper_18", "epm-far-business"), moduleName);
            throw new KDBizException(msg);
        }
        // These settings are written back only after the table has been checked as non-empty. A
        // failed render therefore leaves reportSection unchanged.
        reportSection.put("columnType", columnType);
        reportSection.put("cellFontFit", cellFontFit);
        reportSection.put("ignoreEmptyRowCol", ignoreEmptyRowCol);
        return HtmlTableHelper.toNewTableHtml(tableNode,moduleProperties.getString("id"));
    }

    /**
     * Checks that the component named in specialMap exists, then returns that component id, not a
     * template id. moduleProperties must not be null, because getString is called on it first.
     */
    public static Long getBCMTemplateId(JSONObject moduleProperties){
        String msg = "";
        String moduleName = moduleProperties.getString("name");
        String componentId = DisclosureJsonHelper.getValue(moduleProperties,"specialMap","componentId","");
        DynamicObject component = QueryServiceHelper.queryOne("bcm_component_info", "id,template.templatetype,template.id,selectedarea", new QFilter("id", "=", LongUtil.toLong(componentId)).toArray());
        if ( component == null ){
            msg = String.format(ResManager.loadKDString("%s:关联编制报表的数据无效，请重新操作报表切片保存。", "ModuleDataGeneralHelper_3", "epm-far-business"), moduleName);
            throw new KDBizException(msg);
        }
        return LongUtil.toLong(componentId);
    }

    /**
     * Returns the whole component row: id, name, template type, template id and selected area.
     * When the row is missing, the error message uses the report-section module name, since no
     * module name is available here.
     */
    public static DynamicObject getTemplateId(Long componentId){
        String msg = "";
        DynamicObject component = QueryServiceHelper.queryOne("bcm_component_info", "id,name,template.templatetype,template.id,selectedarea", new QFilter("id", "=", LongUtil.toLong(componentId)).toArray());
        if ( component == null ){
            msg = String.format(ResManager.loadKDString("%s:关联编制报表的数据无效，请重新操作报表切片保存。", "ModuleDataGeneralHelper_3", "epm-far-business"), ModuleEnum.REPORT_SECTION.getName());
            throw new KDBizException(msg);
        }
        return component;
    }

    /**
     * Maps dim_number to member_number in array order. A repeated dim_number keeps its first
     * position but takes the last member_number. An entry with no member gets a null value.
     */
    public static Map<String, String> createReportDims(JSONObject module){
        Map<String, String> dimMemberMap = new LinkedHashMap<>(10);
        JSONArray reportDims = DisclosureJsonHelper.getJSONArray(module, "reportSection", "reportDims");
        if ( reportDims == null || reportDims.size() == 0 ){
            return dimMemberMap;
        }
        for (Object itemObject: reportDims) {
            JSONObject item = (JSONObject) itemObject;
            dimMemberMap.put(item.getString("dim_number"), item.getString("member_number"));
        }
		return dimMemberMap;
    }

    /**
     * Builds reportDims entries from a dimension-number to member-number map, using the model's
     * dimensions and members. Dimension numbers not found in the model are skipped. Member fields
     * are added only when the map value is non-empty and a member with that number exists.
     * Otherwise the entry carries only the dimension fields.
     */
    public static JSONArray createReportDims(Long dmModelId, Map<String, String> dimMemberMap){
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        List<DimensionInfo> allDims = modelStrategyEx.getDim().getDimList();
        String dimEntity = modelStrategyEx.getDim().getDimEntity();
        JSONArray reportDims = new JSONArray();
        for (Map.Entry<String, String> entry : dimMemberMap.entrySet()) {
            DimensionInfo dimensionInfo = DimensionUtils.getDimByNumber(allDims, entry.getKey());
            if(dimensionInfo == null){
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("dim_id", dimensionInfo.getId().toString());
            item.put("dim_name", dimensionInfo.getName());
            item.put("dim_number", dimensionInfo.getNumber());
            item.put("memberentitynumber", dimensionInfo.getEntityName());
            // Every entry gets the same model-level dimension entity, while memberentitynumber
            // differs per dimension.
            item.put("dataentitynumber", dimEntity);
            if (!StringUtils.isEmpty(entry.getValue())) {
                // The member is found by dimension number and member number, whereas
                // createReportSection looks members up by entity name and id.
                DimMemberInfo sourceMember = modelStrategyEx.getDimMember().findMemberByNumber(dimensionInfo.getNumber(), entry.getValue(), false);
                if (sourceMember != null) {
                    item.put("member_id", sourceMember.getId().toString());
                    item.put("member_number", sourceMember.getNumber());
                    item.put("member_name", sourceMember.getName());
                }
            }
            reportDims.add(item);
        }
        return reportDims;
    }
}
