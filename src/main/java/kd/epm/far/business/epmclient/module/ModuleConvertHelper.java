/*
 * Converts one stored report module, given as JSON plus its Module record, into the JSON string
 * sent to the client. convertToClient first builds a BaseModule with the fields every module
 * shares, then picks a builder by module type. Each builder reads its own part of the JSON into a
 * property, layout or dataset object and serializes the result with fastjson. Most builders share
 * getDataSet and getNumberFormat, and the sort, report-info and date-format lookups turn JSON
 * strings into int codes. An optional GenerateInputFormular can override money unit and decimals
 * for module types listed in its module range.
 */
package kd.epm.far.business.epmclient.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.module.dto.Module;
import kd.epm.far.business.epmclient.module.dto.BaseModule;
import kd.epm.far.business.epmclient.module.dto.ComboChartModule;
import kd.epm.far.business.epmclient.module.dto.DataPointModule;
import kd.epm.far.business.epmclient.module.dto.ReportInfoModule;
import kd.epm.far.business.epmclient.module.dto.ReportSectionModule;
import kd.epm.far.business.epmclient.module.dto.TableModule;
import kd.epm.far.business.epmclient.module.dto.TocModule;
import kd.epm.far.business.epmclient.module.dto.XYAxisChartModule;
import kd.epm.far.business.epmclient.module.dto.YAxisChartModule;
import kd.epm.far.business.epmclient.module.dto.property.ComboChartLayout;
import kd.epm.far.business.epmclient.module.dto.property.DataPointProperty;
import kd.epm.far.business.epmclient.module.dto.property.DataSetFilter;
import kd.epm.far.business.epmclient.module.dto.property.DataSetProperty;
import kd.epm.far.business.epmclient.module.dto.property.ModuleDimMember;
import kd.epm.far.business.epmclient.module.dto.property.NumberFormat;
import kd.epm.far.business.epmclient.module.dto.property.ReportInfoProperty;
import kd.epm.far.business.epmclient.module.dto.property.ReportSectionProperty;
import kd.epm.far.business.epmclient.module.dto.property.TableColumn;
import kd.epm.far.business.epmclient.module.dto.property.TableProperty;
import kd.epm.far.business.epmclient.module.dto.property.XYAxisChartLayout;
import kd.epm.far.business.epmclient.module.dto.property.YAxisChartLayout;
import kd.epm.far.business.epmclient.module.dto.property.YAxisChartProperty;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.report.dto.GenerateInputFormular;

public class ModuleConvertHelper {

    /**
     * Holds only static helpers, so the private constructor keeps the class from being
     * instantiated.
     */
    private ModuleConvertHelper() {}

    /**
     * Returns the client JSON for one module. The type string picks the builder, while the
     * BaseModule type comes from the JSON "type" field, so the two are read separately.
     * inputFormular may be null; every builder that uses it checks for null first.
     */
    public static String convertToClient(String type, Module module, JSONObject moduleJson, GenerateInputFormular inputFormular) {
        BaseModule baseModule = getBaseModule(module, moduleJson);

        // The enum lookup must happen before the switch, because every case label below is a
        // ModuleEnum constant.
        ModuleEnum moduleType = ModuleEnum.getModuleByType(type);

        // Pie and doughnut share the single-axis builder, and the six line, area, bar and column
        // kinds share the XY builder. Only the data point, table, report section and single-axis
        // builders receive inputFormular, so XY and combo charts never take unit or decimal
        // overrides.
        switch (moduleType) {
            case TOC:
                return JSON.toJSONString(new TocModule(baseModule));
            case VAR:
                return getDataPointModule(moduleJson, baseModule, inputFormular);
            case REPORT_INFO:
                return getReportInfoModule(moduleJson, baseModule);
            case TABLE:
                return getTableModule(moduleJson, baseModule, inputFormular);
            case REPORT_SECTION:
                return getReportSectionModule(moduleJson, baseModule, inputFormular);
            case PIE:
            case DOUGHNUT:
                return getYAxisChartModule(moduleJson, baseModule, inputFormular);
            case LINE:
            case AREA:
            case STACKED_COLUMNAR:
            case STACKED_BAR:
            case CLUSTERED_BAR:
            case CLUSTERED_COLUMNAR:
                return getXyAxisChartModule(moduleJson, baseModule);
            case LINE_STACKED_COLUMNAR:
            case LINE_CLUSTERED_COLUMNAR:
                return getComboChartModule(moduleJson, baseModule);
        }

        // Any type without a case, such as one added to ModuleEnum later, falls through here and
        // sends only the shared key, name, type and copyFrom fields.
        return JSON.toJSONString(baseModule);
    }

    /**
     * Builds the fields common to every client module. id and name are read with "" as the default
     * passed, and type is read with 0.
     */
    private static BaseModule getBaseModule(Module module, JSONObject moduleJson) {
        BaseModule baseModule = new BaseModule();

        baseModule.setKey(DisclosureJsonHelper.getValue(moduleJson, "id", ""));
        baseModule.setName(DisclosureJsonHelper.getValue(moduleJson, "name", ""));
        baseModule.setType(DisclosureJsonHelper.getValue(moduleJson, "type", 0));
        // copyFrom is the one shared field taken from the Module record rather than from the JSON.
        baseModule.setCopyFrom(module.getCopyFrom());

        return baseModule;
    }

    /**
     * Builds a variable (data point) module from its formula expression, its number format, and
     * the dataset read by getDataSet.
     */
    private static String getDataPointModule(JSONObject moduleJson, BaseModule baseModule, GenerateInputFormular inputFormular) {
        JSONObject dataPointJson = DisclosureJsonHelper.getJsonObject(moduleJson, "dataPoint");
        // The number format sits under dataFormat.dataPoint, a different node from the dataPoint
        // object that holds the formula.
        JSONObject numberFormatJson = DisclosureJsonHelper.getJsonObject(moduleJson, "dataFormat", "dataPoint");
        String expression = DisclosureJsonHelper.getValue(dataPointJson, "specialFormula", "");

        DataPointProperty property = new DataPointProperty();
        property.setExpression(expression);
        property.setNumberFormat(getNumberFormat(numberFormatJson));
        // The override applies only when the caller's module range contains the VAR type.
        // Otherwise the unit and decimals read from the JSON stay as they are.
        if(null != inputFormular && inputFormular.getModuleRange().contains(ModuleEnum.VAR.getType())) {
            // A unit of "0" means keep the JSON unit. Any other value replaces it, and a
            // non-numeric unit makes parseInt throw NumberFormatException.
            if(!"0".equals(inputFormular.getUnit())) {
                property.getNumberFormat().setMoneyUnit(Integer.parseInt(inputFormular.getUnit()));
            }
            // The decimal count is replaced only when decimals are enabled. With decimals
            // disabled, the JSON value, or the default 2, remains.
            if(inputFormular.getDecimalEnable()) {
                property.getNumberFormat().setDecimalCount(inputFormular.getDecimal());
            }
        }

        DataPointModule dataPointModule = new DataPointModule(baseModule);
        dataPointModule.setDataSet(getDataSet(moduleJson));
        dataPointModule.setProperty(property);

        return JSON.toJSONString(dataPointModule);
    }

    /**
     * Builds a report-info module. The prefix is copied as text, and the info kind and date format
     * strings are turned into int codes by the two lookup methods below.
     */
    private static String getReportInfoModule(JSONObject moduleJson, BaseModule baseModule) {
        JSONObject reportInfoJson = DisclosureJsonHelper.getJsonObject(moduleJson, "specialMap");

        ReportInfoProperty property = new ReportInfoProperty();
        property.setPrefix(DisclosureJsonHelper.getValue(reportInfoJson, "rptPrefix", ""));
        property.setReportInfoType(getReportInfoType(DisclosureJsonHelper.getValue(reportInfoJson, "rptInfoNumber", "")));
        property.setDateFormat(getReportInfoDateFormat(DisclosureJsonHelper.getValue(reportInfoJson, "rptDateFormatNumber", "")));

        ReportInfoModule reportInfoModule = new ReportInfoModule(baseModule);
        reportInfoModule.setProperty(property);

        return JSON.toJSONString(reportInfoModule);
    }

    /**
     * Builds a table module with one TableColumn per element of table.property, in array order,
     * plus the table number format and the dataset.
     */
    private static String getTableModule(JSONObject moduleJson, BaseModule baseModule, GenerateInputFormular inputFormular) {
        JSONArray propertyArray = DisclosureJsonHelper.getJSONArray(moduleJson, "table", "property");
        JSONObject numberFormatJson = DisclosureJsonHelper.getJsonObject(moduleJson, "dataFormat", "table");

        List<TableColumn> columns = new ArrayList<>(propertyArray.size());

        // Each array element is cast to JSONObject, so an element that is not an object throws
        // ClassCastException.
        for (Object prop : propertyArray) {
            JSONObject propertyJson = (JSONObject) prop;

            TableColumn column = new TableColumn();
            column.setType(DisclosureJsonHelper.getValue(propertyJson, "col_type", 1));
            column.setNumber(DisclosureJsonHelper.getValue(propertyJson, "column", ""));
            column.setName(DisclosureJsonHelper.getValue(propertyJson, "column_name", ""));
            // Sort priority and type are read from a nested "sort" object. Without them, the
            // column gets priority 1 and sort type 0, because "" maps to 0 in getSortType.
            column.setSortColumnIndex(DisclosureJsonHelper.getValue(propertyJson, "sort", "priority", 1));
            column.setSortType(getSortType(DisclosureJsonHelper.getValue(propertyJson, "sort", "type", "")));
            column.setSortCustomValue(DisclosureJsonHelper.getValue(propertyJson, "sort", "customValue", ""));
            columns.add(column);
        }

        TableProperty property = new TableProperty();
        property.setColumns(columns);
        property.setNumberFormat(getNumberFormat(numberFormatJson));
        // This is the same override rule as the data point module, but keyed on the TABLE type.
        if(null != inputFormular && inputFormular.getModuleRange().contains(ModuleEnum.TABLE.getType())) {
            if(!"0".equals(inputFormular.getUnit())) {
                property.getNumberFormat().setMoneyUnit(Integer.parseInt(inputFormular.getUnit()));
            }
            if(inputFormular.getDecimalEnable()) {
                property.getNumberFormat().setDecimalCount(inputFormular.getDecimal());
            }
        }

        TableModule tableModule = new TableModule(baseModule);
        tableModule.setDataSet(getDataSet(moduleJson));
        tableModule.setProperty(property);

        return JSON.toJSONString(tableModule);
    }

    /**
     * Builds a report-section module. Report name and range come from reportSection.report, and
     * the unit and decimal settings come from reportSection.styleData.
     */
    private static String getReportSectionModule(JSONObject moduleJson, BaseModule baseModule, GenerateInputFormular inputFormular) {
        JSONObject reportSection = DisclosureJsonHelper.getJsonObject(moduleJson, "reportSection");
        JSONObject reportJson = DisclosureJsonHelper.getJsonObject(reportSection, "report");
        JSONObject numberFormatJson = DisclosureJsonHelper.getJsonObject(reportSection, "styleData");
        JSONArray dimsJson = DisclosureJsonHelper.getJSONArray(reportSection, "reportDims");

        ReportSectionProperty property = new ReportSectionProperty();
        property.setReportName(DisclosureJsonHelper.getValue(reportJson, "name", ""));
        property.setReportRange(DisclosureJsonHelper.getValue(reportJson, "range", ""));
        property.setMoneyUnit(DisclosureJsonHelper.getValue(numberFormatJson, "unit", 0));
        property.setDecimalEnable(DisclosureJsonHelper.getValue(numberFormatJson, "decimalEnable", false));
        // Defaults are unit 0, decimals disabled and 2 decimal places, unlike getNumberFormat,
        // whose default unit is 1.
        property.setDecimalCount(DisclosureJsonHelper.getValue(numberFormatJson, "decimal", 2));
        // Unlike the data point and table rules, being in range here always copies decimalEnable
        // and the decimal count from inputFormular. Only the unit still honours the "0" means keep
        // rule.
        if(null != inputFormular && inputFormular.getModuleRange().contains(ModuleEnum.REPORT_SECTION.getType())) {
            if(!"0".equals(inputFormular.getUnit())) {
                property.setMoneyUnit(Integer.parseInt(inputFormular.getUnit()));
            }
            property.setDecimalEnable(inputFormular.getDecimalEnable());
            property.setDecimalCount(inputFormular.getDecimal());
        }

        // Maps each dimension number to its member id. If a dim_number appears twice, the later
        // entry replaces the earlier one, and a missing member_id is stored as 0.
        Map<String, Long> dimMembers = new HashMap<>(dimsJson.size());

        for (Object dimJson : dimsJson) {
            JSONObject dim = (JSONObject) dimJson;

            String dimNumber = DisclosureJsonHelper.getValue(dim, "dim_number", "");
            long memberId = DisclosureJsonHelper.getValue(dim, "member_id", 0L);

            dimMembers.put(dimNumber, memberId);
        }

        property.setDimMembers(dimMembers);

        ReportSectionModule reportSectionModule = new ReportSectionModule(baseModule);
        reportSectionModule.setProperty(property);

        return JSON.toJSONString(reportSectionModule);
    }

    /**
     * Builds the single-axis chart used for pie and doughnut. The detail field becomes the Y axis,
     * and the legend is read with its own sort settings.
     */
    private static String getYAxisChartModule(JSONObject moduleJson, BaseModule baseModule, GenerateInputFormular inputFormular) {
        JSONObject specialMap = DisclosureJsonHelper.getJsonObject(moduleJson, "specialMap");
        JSONObject legendSort = DisclosureJsonHelper.getJsonObject(specialMap, "legendSort");

        YAxisChartLayout layout = new YAxisChartLayout();
        layout.setYAxis(DisclosureJsonHelper.getValue(specialMap, "detail", ""));
        layout.setLegend(DisclosureJsonHelper.getValue(specialMap, "legend", ""));
        layout.setLegendSortType(getSortType(DisclosureJsonHelper.getValue(legendSort, "type", "")));
        layout.setLegendSortCustomValue(DisclosureJsonHelper.getValue(legendSort, "customValue", ""));

        YAxisChartProperty property = new YAxisChartProperty();
        // The unit is read from dataFormat.pie.unit, with a default of 1, for doughnut charts as
        // well as pie charts.
        property.setMoneyUnit(DisclosureJsonHelper.getValue(moduleJson, "dataFormat", "pie", "unit", 1));
        // The range check uses the module's own numeric type from the JSON, turned into a string,
        // rather than a fixed enum type. Pie and doughnut are therefore matched separately. Only
        // the money unit is overridden here, never decimals.
        if(null != inputFormular && inputFormular.getModuleRange().contains(String.valueOf(baseModule.getType()))) {
            if(!"0".equals(inputFormular.getUnit())) {
                property.setMoneyUnit(Integer.parseInt(inputFormular.getUnit()));
            }
        }

        YAxisChartModule yAxisChartModule = new YAxisChartModule(baseModule);
        yAxisChartModule.setDataSet(getDataSet(moduleJson));
        yAxisChartModule.setLayout(layout);
        yAxisChartModule.setProperty(property);

        return JSON.toJSONString(yAxisChartModule);
    }

    /**
     * Builds line, area, bar and column charts. The x and y fields become the axes, x and legend
     * each get a sort type and custom sort value, and no property or number format is set.
     */
    private static String getXyAxisChartModule(JSONObject moduleJson, BaseModule baseModule) {
        JSONObject specialMap = DisclosureJsonHelper.getJsonObject(moduleJson, "specialMap");

        JSONObject xSort = DisclosureJsonHelper.getJsonObject(specialMap, "xSort");
        JSONObject legendSort = DisclosureJsonHelper.getJsonObject(specialMap, "legendSort");

        XYAxisChartLayout layout = new XYAxisChartLayout();
        layout.setXAxis(DisclosureJsonHelper.getValue(specialMap, "x", ""));
        layout.setXSortType(getSortType(DisclosureJsonHelper.getValue(xSort, "type", "")));
        layout.setXSortCustomValue(DisclosureJsonHelper.getValue(xSort, "customValue", ""));

        layout.setYAxis(DisclosureJsonHelper.getValue(specialMap, "y", ""));
        layout.setLegend(DisclosureJsonHelper.getValue(specialMap, "legend", ""));
        layout.setLegendSortType(getSortType(DisclosureJsonHelper.getValue(legendSort, "type", "")));
        layout.setLegendSortCustomValue(DisclosureJsonHelper.getValue(legendSort, "customValue", ""));

        XYAxisChartModule xyAxisChartModule = new XYAxisChartModule(baseModule);
        xyAxisChartModule.setDataSet(getDataSet(moduleJson));
        xyAxisChartModule.setLayout(layout);

        return JSON.toJSONString(xyAxisChartModule);
    }

    /**
     * Builds the combo charts. The columnar series uses y with columnarlegend, the line series
     * uses y1 with linelegend, and each legend has its own sort object.
     */
    private static String getComboChartModule(JSONObject moduleJson, BaseModule baseModule) {
        JSONObject specialMap = DisclosureJsonHelper.getJsonObject(moduleJson, "specialMap");

        JSONObject xSort = DisclosureJsonHelper.getJsonObject(specialMap, "xSort");
        JSONObject columnarLegendSort = DisclosureJsonHelper.getJsonObject(specialMap, "columnarlegendSort");
        JSONObject lineLegendSort = DisclosureJsonHelper.getJsonObject(specialMap, "linelegendSort");

        ComboChartLayout layout = new ComboChartLayout();
        layout.setXAxis(DisclosureJsonHelper.getValue(specialMap, "x", ""));
        layout.setXSortType(getSortType(DisclosureJsonHelper.getValue(xSort, "type", "")));
        layout.setXSortCustomValue(DisclosureJsonHelper.getValue(xSort, "customValue", ""));

        layout.setYAxis(DisclosureJsonHelper.getValue(specialMap, "y", ""));
        layout.setLegend(DisclosureJsonHelper.getValue(specialMap, "columnarlegend", ""));
        layout.setLegendSortType(getSortType(DisclosureJsonHelper.getValue(columnarLegendSort, "type", "")));
        layout.setLegendSortCustomValue(DisclosureJsonHelper.getValue(columnarLegendSort, "customValue", ""));

        // The second axis and second legend hold the line series, read from the y1, linelegend and
        // linelegendSort keys.
        layout.setY2Axis(DisclosureJsonHelper.getValue(specialMap, "y1", ""));
        layout.setLegend2(DisclosureJsonHelper.getValue(specialMap, "linelegend", ""));
        layout.setLegend2SortType(getSortType(DisclosureJsonHelper.getValue(lineLegendSort, "type", "")));
        layout.setLegend2SortCustomValue(DisclosureJsonHelper.getValue(lineLegendSort, "customValue", ""));

        ComboChartModule comboChartModule = new ComboChartModule(baseModule);
        comboChartModule.setDataSet(getDataSet(moduleJson));
        comboChartModule.setLayout(layout);

        return JSON.toJSONString(comboChartModule);
    }

    /**
     * Reads the module's "dataset" node into the dataset property shared by data point, table and
     * chart modules, including filters, variables and dimension members.
     */
    private static DataSetProperty getDataSet(JSONObject moduleJson) {
        JSONObject dataSetJson = DisclosureJsonHelper.getJsonObject(moduleJson, "dataset");

        DataSetProperty dataSet = new DataSetProperty();
        dataSet.setId(DisclosureJsonHelper.getValue(dataSetJson, "id", 0L));
        dataSet.setType(DisclosureJsonHelper.getValue(dataSetJson, "type", 0));
        // multiValueId is taken from the nested formula.id, with 0 as the default passed.
        dataSet.setMultiValueId(DisclosureJsonHelper.getValue(dataSetJson, "formula", "id", 0L));
        dataSet.setFilters(getDataSetFilters(dataSetJson));
        dataSet.setVariables(getDataSetVariables(dataSetJson));
        dataSet.setDimMembers(getDataSetDimMembers(dataSetJson));

        return dataSet;
    }

    /**
     * Converts each entry of the "datesetFilterItems" array, a key spelled this way in the JSON,
     * into a field, comparison and value filter, keeping array order.
     */
    private static List<DataSetFilter> getDataSetFilters(JSONObject dataSetJson) {
        JSONArray filterArray = DisclosureJsonHelper.getJSONArray(dataSetJson, "datesetFilterItems");

        List<DataSetFilter> filters = new ArrayList<>(filterArray.size());

        for (Object filter : filterArray) {
            JSONObject filterJson = (JSONObject) filter;

            DataSetFilter filterItem = new DataSetFilter();
            filterItem.setField(DisclosureJsonHelper.getValue(filterJson, "dimensionNumber", ""));
            filterItem.setCompare(DisclosureJsonHelper.getValue(filterJson, "condition", ""));
            long memberId = DisclosureJsonHelper.getValue(filterJson, "memberId", 0L);
            // A positive memberId means the filter points at a dimension member, so the member's
            // number is used as the value. With memberId 0 or missing, the literal "value" text is
            // used instead.
            if (memberId > 0) {
                filterItem.setValue(DisclosureJsonHelper.getValue(filterJson, "memberNumber", ""));
            } else {
                filterItem.setValue(DisclosureJsonHelper.getValue(filterJson, "value", ""));
            }

            filters.add(filterItem);
        }

        return filters;
    }

    /**
     * Collects the dataset's variable parameters as number to modifyvalue. If a number repeats,
     * the last value wins, and entries without a number are stored under "".
     */
    private static Map<String, String> getDataSetVariables(JSONObject dataSetJson) {
        JSONArray varArray = DisclosureJsonHelper.getJSONArray(dataSetJson, "varParams");
        Map<String, String> variables = new HashMap<>(varArray.size());

        for (Object varObject : varArray) {
            JSONObject varJson = (JSONObject) varObject;

            String number = DisclosureJsonHelper.getValue(varJson, "number", "");
            String value = DisclosureJsonHelper.getValue(varJson, "modifyvalue", "");

            variables.put(number, value);
        }
        return variables;
    }

    /**
     * Turns each dimParams entry into a ModuleDimMember holding the dimension id and a one-entry
     * member map.
     */
    private static List<ModuleDimMember> getDataSetDimMembers(JSONObject dataSetJson) {
        JSONArray dimArray = DisclosureJsonHelper.getJSONArray(dataSetJson, "dimParams");
        List<ModuleDimMember> dims = new ArrayList<>(dimArray.size());

        for (Object dim : dimArray) {
            JSONObject dimJson = (JSONObject) dim;

            ModuleDimMember dimMember = new ModuleDimMember();
            long dimId = DisclosureJsonHelper.getValue(dimJson, "id", 0L);
            long memberId = DisclosureJsonHelper.getValue(dimJson, "member", "id", 0L);

            Map<Long, Integer> members = new HashMap<>(1);
            // Every dimension gets exactly one member, keyed by member.id and mapped to 10. A
            // missing member id becomes key 0.
            members.put(memberId, 10);
            dimMember.setDimensionId(dimId);
            dimMember.setMembers(members);

            dims.add(dimMember);
        }
        return dims;
    }

    /**
     * Reads a number format, passing these defaults: data type 1, unit 1, currency symbol "", 2
     * decimals and no thousands separator. The callers may then override the unit and decimals.
     */
    private static NumberFormat getNumberFormat(JSONObject numberFormatJson) {
        NumberFormat numberFormat = new NumberFormat();
        numberFormat.setDataType(DisclosureJsonHelper.getValue(numberFormatJson, "numbertype", 1));
        numberFormat.setMoneyUnit(DisclosureJsonHelper.getValue(numberFormatJson, "unit", 1));
        numberFormat.setCurrencySymbol(DisclosureJsonHelper.getValue(numberFormatJson, "currencysign", ""));
        numberFormat.setDecimalCount(DisclosureJsonHelper.getValue(numberFormatJson, "decimal", 2));
        numberFormat.setIsThousandth(DisclosureJsonHelper.getValue(numberFormatJson, "thousandth", false));
        return numberFormat;
    }

    /**
     * Maps the report-info field name to its client code, for example "modifytime" to 3. Unknown
     * names fall back to 1, the same code as "entity.name".
     */
    private static int getReportInfoType(String type) {
        switch (type) {
            case "entity.name":
                return 1;
            case "entity.number":
                return 2;
            case "modifytime":
                return 3;
            case "modifyname":
                return 4;
        }
        return 1;
    }

    /**
     * Maps a date pattern string to its client code in listed order, for example "YYYY-Q" to 9 and
     * "MM" to 12. Any unlisted pattern, including "", becomes 1, the same code as "YYYYMMDD".
     */
    private static int getReportInfoDateFormat(String format) {
        switch (format) {
            case "YYYYMMDD":
                return 1;
            case "YYYY-MM-DD":
                return 2;
            case "YYYY/MM/DD":
                return 3;
            case "YYYY年MM月DD日":
                return 4;
            case "YYYYMM":
                return 5;
            case "YYYY-MM":
                return 6;
            case "YYYY年MM月":
                return 7;
            case "YYYYQ":
                return 8;
            case "YYYY-Q":
                return 9;
            case "YYYY年Q季":
                return 10;
            case "YYYY":
                return 11;
            case "MM":
                return 12;
        }
        return 1;
    }

    /**
     * Maps a sort keyword to its client code, for example "moneyDesc" to 4 and "custom" to 5. Both
     * "" and unknown keywords give 0, so a missing sort object and an unrecognised one look the
     * same to the client.
     */
    private static int getSortType(String sortType) {
        switch (sortType) {
            case "":
                return 0;
            case "nameAsc":
                return 1;
            case "nameDesc":
                return 2;
            case "moneyAsc":
                return 3;
            case "moneyDesc":
                return 4;
            case "custom":
                return 5;
        }
        return 0;
    }
}
