/*
 * Rewrites the unit and decimal settings inside a report module's JSON from a
 * GenerateInputFormular, changing the module object in place. resetModuleProperty picks a handler
 * by module type. Each handler finds the format objects for that kind of module and passes each
 * one present to resetDataFormart; the report-section handler instead writes into its styleData.
 * Every write sits behind the same unit and decimal checks, so invalid input leaves the module
 * untouched.
 */
package kd.epm.far.business.fidm.report;

import com.alibaba.fastjson.JSONObject;

import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DataPatternEnum;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.report.dto.GenerateInputFormular;

public class DisclosureGenerateModuleHelper {


    public static void resetModuleProperty(GenerateInputFormular generateInputFormula, JSONObject module) {
        if (module == null){
            return;
        }
        if (generateInputFormula == null){
            return;
        }
        //查看模块是否在处理范围内
        String moduleType = module.getString("type");
        // Types outside the formula's module range are left alone. VAR, PIE and DOUGHNUT match
        // ignoring case, the other types only with exact equals, so a differently cased bar or
        // table type matches no branch.
        if (!generateInputFormula.getModuleRange().contains(moduleType)){
            return;
        }
        if (ModuleEnum.VAR.getType().equalsIgnoreCase(moduleType)){
            resetVar(generateInputFormula, module);
        }
        else if (ModuleEnum.PIE.getType().equalsIgnoreCase(moduleType)
        || ModuleEnum.DOUGHNUT.getType().equalsIgnoreCase(moduleType)){
            resetPie(generateInputFormula, module);
        }
        else if (ModuleEnum.STACKED_COLUMNAR.getType().equals(moduleType)
        || ModuleEnum.STACKED_BAR.getType().equals(moduleType)
        || ModuleEnum.CLUSTERED_COLUMNAR.getType().equals(moduleType)
        || ModuleEnum.CLUSTERED_BAR.getType().equals(moduleType)
        || ModuleEnum.LINE.getType().equals(moduleType)
        || ModuleEnum.AREA.getType().equals(moduleType)){
            resetBar(generateInputFormula, module);
        }
        else if (ModuleEnum.LINE_STACKED_COLUMNAR.getType().equals(moduleType)
        || ModuleEnum.LINE_CLUSTERED_COLUMNAR.getType().equals(moduleType)){
            resetLineColumnar(generateInputFormula, module);
        }
        else if (ModuleEnum.TABLE.getType().equals(moduleType)){
            resetTable(generateInputFormula, module);
        }
        else if (ModuleEnum.REPORT_SECTION.getType().equals(moduleType)){
            resetReportSection(generateInputFormula, module);
        }

    }

    /**
     * 处理文本模块的逻辑
     */
    private static void resetReportSection(GenerateInputFormular generateInputFormula, JSONObject module) {
        // Same guards as resetDataFormart: the unit must be non-empty, not "0" and a
        // DataPatternEnum type, and the decimal must be 0 to 10 inclusive; a decimal of 11 leaves
        // the section unchanged. No numbertype check applies here.
        if (StringUtils.isEmpty(generateInputFormula.getUnit()) ||  "0".equalsIgnoreCase(generateInputFormula.getUnit())){
            return;
        }
        if (!DataPatternEnum.containsType(generateInputFormula.getUnit())){
            return;
        }
        if (generateInputFormula.getDecimal() > 10 || generateInputFormula.getDecimal() < 0){
            return;
        }
        JSONObject reportSection = DisclosureJsonHelper.getJsonObject(module, "reportSection");
        if (reportSection == null){
            return;
        }
        // styleData is created and attached when missing, so a valid unit is always stored. The
        // decimal is written only when enabled; otherwise any earlier value stays.
        JSONObject styleData = reportSection.getJSONObject("styleData");
        if (styleData == null){
            styleData = new JSONObject();
            reportSection.put("styleData", styleData);
        }
        styleData.put("unit", generateInputFormula.getUnit());
        if (generateInputFormula.getDecimalEnable()) {
            styleData.put("decimal", generateInputFormula.getDecimal());
        }
    }


    /**
     * 处理变量的逻辑
     */
    private static void resetVar(GenerateInputFormular generateInputFormula, JSONObject module) {
        //需要修改dataFormat.dataPoint
        JSONObject dataPoint = DisclosureJsonHelper.getJsonObject(module,"dataFormat", "dataPoint");
        if (dataPoint != null){
            resetDataFormart(generateInputFormula, dataPoint);
        }
    }



    private static void resetPie(GenerateInputFormular generateInputFormula, JSONObject module){
        JSONObject pie = DisclosureJsonHelper.getJsonObject(module, "dataFormat", "pie");
        if (pie != null){
            resetDataFormart(generateInputFormula, pie);
        }
    }


    private static void resetTable(GenerateInputFormular generateInputFormula, JSONObject module) {
        JSONObject table = DisclosureJsonHelper.getJsonObject(module , "dataFormat" , "table");
        if (table != null){
            resetDataFormart(generateInputFormula ,table);
        }
    }





    /**
     * 处理柱状图和折线图
     */
    private static void resetBar(GenerateInputFormular generateInputFormula, JSONObject module) {
        // Both dataFormat.y1 and axis.y1.dataFormat are updated, each only when present.
        JSONObject y1  = DisclosureJsonHelper.getJsonObject(module,"dataFormat", "y1");
        if (y1 != null ){
            resetDataFormart(generateInputFormula, y1);
        }
        JSONObject yDataFormat1 = DisclosureJsonHelper.getJsonObject(module, "axis", "y1", "dataFormat");
        if (yDataFormat1 != null){
            resetDataFormart(generateInputFormula, yDataFormat1);
        }
    }


    private static void resetLineColumnar(GenerateInputFormular generateInputFormula, JSONObject module) {
        // These charts carry y1 and y2, so both are updated under dataFormat and under axis, each
        // path skipped independently when absent.
        JSONObject y1  = DisclosureJsonHelper.getJsonObject(module,"dataFormat", "y1");
        if (y1 != null ){
            resetDataFormart(generateInputFormula, y1);
        }
        JSONObject y2  = DisclosureJsonHelper.getJsonObject(module,"dataFormat", "y2");
        if (y2 != null ){
            resetDataFormart(generateInputFormula, y2);
        }

        JSONObject yDataFormat1 = DisclosureJsonHelper.getJsonObject(module, "axis", "y1", "dataFormat");
        if (yDataFormat1 != null){
            resetDataFormart(generateInputFormula, yDataFormat1);
        }

        JSONObject yDataFormat2 = DisclosureJsonHelper.getJsonObject(module, "axis", "y2", "dataFormat");
        if (yDataFormat2 != null){
            resetDataFormart(generateInputFormula, yDataFormat2);
        }
    }




    /**
     * 单位和小数点的处理
     */
    private static void resetDataFormart(GenerateInputFormular generateInputFormula, JSONObject dataFormatChild){

        // The checks run again for every format object a handler finds, so an invalid unit or an
        // out-of-range decimal changes none of them.
        if (StringUtils.isEmpty(generateInputFormula.getUnit()) ||  "0".equalsIgnoreCase(generateInputFormula.getUnit())){
            return;
        }
        if (!DataPatternEnum.containsType(generateInputFormula.getUnit())){
            return;
        }
        if (generateInputFormula.getDecimal() > 10 || generateInputFormula.getDecimal() < 0){
            return;
        }
        // Only numbertype "1" or "2" changes; null or any other value keeps its format. With a
        // valid unit, decimal 2 and decimal enabled, a numbertype "1" object gets the unit and
        // decimal 2, while numbertype "3" is left unchanged.
        String numbertype = dataFormatChild.getString("numbertype");
        //仅处理numbertype为1或2的格式
        if ("1".equalsIgnoreCase(numbertype) || "2".equalsIgnoreCase(numbertype)){
            dataFormatChild.put("unit", generateInputFormula.getUnit());
            if (generateInputFormula.getDecimalEnable()) {
                dataFormatChild.put("decimal", generateInputFormula.getDecimal());
            }
        }
    }

}
