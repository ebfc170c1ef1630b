/*
 * Builds the calculator that fits a module's type, and provides the shared pieces calculators use:
 * algorithm data sets, the success/failure result object, error text and number formats. Bar,
 * column, line and area charts go to calculators from the analysis package, fed through a request
 * and parameter map built from the module's specialMap. Number formatting starts from
 * getDataFormart, which fills in defaults; convertValueToDecimal and getNumberFormatCode then read
 * the same dataFormat keys.
 */
package kd.epm.far.business.fidm.module.calculate;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.business.common.enums.DataPatternEnum;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.far.calculate.AnalysisBarCalculate;
import kd.epm.far.business.far.calculate.AnalysisLineCalculate;
import kd.epm.far.business.far.calculate.AnalysisLineChartPolyLineCalculate;
import kd.epm.far.business.far.calculate.ICalculate;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.util.TypeUtils;

/**
 * 组件计算帮助类：计算类实例、算法数据集、计算结果(dataResult)与数据格式
 * dataFormat: unit(DataPatternEnum类型)、decimal(小数位)、thousandth(千分位)、numbertype(1数值 2货币 3百分比)、currencysign(币种符号)
 */
public class CalculateHelper {

    /**
     * Result codes put in the "code" key by dataResultSuccess and dataResultFail.
     */
    private static final String SUCCESS_CODE = "0000";
    private static final String FAIL_CODE = "0001";
    /**
     * Plain chart types that go to the analysis calculators; combined line-and-column types are
     * matched earlier and never reach this list.
     */
    private static final List<String> CHART_TYPES = Arrays.asList(ModuleEnum.STACKED_COLUMNAR.getType(), ModuleEnum.STACKED_BAR.getType(),
            ModuleEnum.CLUSTERED_BAR.getType(), ModuleEnum.CLUSTERED_COLUMNAR.getType(), ModuleEnum.LINE.getType(), ModuleEnum.AREA.getType());

    /**
     * 按组件类型创建计算类，无对应计算类时返回null
     */
    public static AbstractCalculate calInstance(Long dmModelId, Object sourceData, JSONObject moduleProperties,
                                                List<DatasetFilterItem> filterItems) {
        // An unknown or missing type matches no branch and returns null, so callers must check the
        // result.
        String type = moduleProperties.getString("type");
        if (ModuleEnum.VAR.getType().equals(type)) {
            return new VarCalculate(dmModelId, sourceData, moduleProperties, filterItems);
        } else if (ModuleEnum.PIE.getType().equals(type) || ModuleEnum.DOUGHNUT.getType().equals(type)) {
            return new PieCalculate(dmModelId, sourceData, moduleProperties, filterItems);
        } else if (ModuleEnum.LINE_STACKED_COLUMNAR.getType().equals(type)
                || ModuleEnum.LINE_CLUSTERED_COLUMNAR.getType().equals(type)) {
            return new LineColumnarCalculate(dmModelId, sourceData, moduleProperties, filterItems);
        } else if (ModuleEnum.TABLE.getType().equals(type)) {
            return new ListCalculate(dmModelId, sourceData, moduleProperties, filterItems);
        } else if (CHART_TYPES.contains(type)) {
            // This subclass reads datasetType and moneyKeys from AbstractCalculate, and a fresh
            // analysis calculator is built on every calculate() call, so it sees their current
            // values.
            return new AbstractCalculate(dmModelId, sourceData, moduleProperties, filterItems) {
                @Override
                public Map<String, Object> calculate() {
                    return analysisChart(type, datasetType, this.sourceData, this.moduleProperties, this.filterItems, moneyKeys).calculate();
                }
            };
        }
        return null;
    }

    /** Bar, column, line and area charts: the analysis app's calculators, fed with the module's axes, legend and sorts. */
    private static ICalculate analysisChart(String type, String datasetType, Object sourceData, JSONObject module,
                                            List<DatasetFilterItem> filterItems, Set<String> moneyKeys) {
        // specialMap must be present; it supplies the x, y and legend field numbers and the
        // optional sort settings.
        JSONObject specialMap = module.getJSONObject("specialMap");
        JSONObject request = new JSONObject();
        request.put("xAxisNumber", specialMap.getString("x"));
        request.put("yAxisNumber", specialMap.getString("y"));
        request.put("legendNumber", specialMap.getString("legend"));
        // A missing sort type or custom value is sent as an empty string.
        request.put("sortSelectX", DisclosureJsonHelper.getValue(specialMap, "xSort", "type", ""));
        request.put("customValueX", DisclosureJsonHelper.getValue(specialMap, "xSort", "customValue", ""));
        request.put("sortSelectY", DisclosureJsonHelper.getValue(specialMap, "legendSort", "type", ""));
        request.put("customValueY", DisclosureJsonHelper.getValue(specialMap, "legendSort", "customValue", ""));
        Map<String, Object> params = new HashMap<>(8);
        params.put("filterItems", filterItems);
        params.put("moneyKeys", moneyKeys);
        // The full module JSON and its dataset node travel with the filter items and money keys in
        // the parameter map.
        params.put("isWithName", true);
        params.put("itemJson", module);
        params.put("datasetJson", module.getJSONObject("dataset"));
        // LINE uses the line calculator, AREA the polyline one, and the stacked and clustered bar
        // and column types all use the bar calculator.
        if (ModuleEnum.LINE.getType().equals(type)) {
            return new AnalysisLineCalculate(datasetType, sourceData, request, params);
        } else if (ModuleEnum.AREA.getType().equals(type)) {
            return new AnalysisLineChartPolyLineCalculate(datasetType, sourceData, request, params);
        }
        return new AnalysisBarCalculate(datasetType, sourceData, request, params);
    }

    public static DataSet createAlgoDataSet(List<Map<String, Object>> data, Set<String> numberKeys) {
        return kd.epm.far.business.far.calculate.CalculateHelper.createAlgoDataSet(data, numberKeys);
    }

    public static DataSet whereByFilter(DataSet dataSet, List<DatasetFilterItem> filterItems, Set<String> numberKeys) {
        return kd.epm.far.business.far.calculate.CalculateHelper.whereByFilter(dataSet, filterItems, numberKeys);
    }

    /**
     * Result shape: {"code":"0000","data":data}.
     */
    public static JSONObject dataResultSuccess(Object data) {
        JSONObject result = new JSONObject();
        result.put("code", SUCCESS_CODE);
        result.put("data", data);
        return result;
    }

    /**
     * Result shape: {"code":"0001","message":msg}.
     */
    public static JSONObject dataResultFail(String msg) {
        JSONObject result = new JSONObject();
        result.put("code", FAIL_CODE);
        result.put("message", msg);
        return result;
    }

    /**
     * 计算结果中的错误信息（errorMsg），无错误时返回空串
     */
    public static String getDataError(String moduleName, Map<String, Object> dataMap) {
        // Null map, null errorMsg and empty errorMsg all count as no error.
        if (dataMap == null || dataMap.get("errorMsg") == null || StringUtils.isEmpty(dataMap.get("errorMsg").toString())) {
            return "";
        }
        // Example: module "Pie1" with errorMsg "no data" gives "Pie1:no data".
        return moduleName + ":" + dataMap.get("errorMsg");
    }

    /**
     * 取数据格式，缺省项补默认值（元、2位小数、千分位、数值）；返回新对象
     */
    public static JSONObject getDataFormart(JSONObject moduleProperties, String firstNodeName, String secondNodeName) {
        // Defaults come first, so any key missing from the module keeps its default.
        JSONObject dataFormat = new JSONObject();
        dataFormat.put("unit", DataPatternEnum.YUAN.getType());
        dataFormat.put("decimal", 2);
        dataFormat.put("thousandth", true);
        dataFormat.put("numbertype", "1");
        dataFormat.put("currencysign", "");
        JSONObject source = DisclosureJsonHelper.getJsonObject(moduleProperties, firstNodeName, secondNodeName);
        if (source != null) {
            // Only non-null values override: a source of {"decimal":0,"unit":null} sets decimal to
            // 0 and keeps the default unit. Keys not among the defaults are copied too.
            for (Map.Entry<String, Object> entry : source.entrySet()) {
                if (entry.getValue() != null) {
                    dataFormat.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return dataFormat;
    }

    /**
     * 按数据格式换算数值：数值/货币按单位折算并按小数位四舍五入，百分比保持原值
     */
    public static BigDecimal convertValueToDecimal(String value, JSONObject dataFormat) {
        BigDecimal result = TypeUtils.convertValueToDecimal(value);
        // A percent value or a null format returns the parsed value with no unit division and no
        // rounding.
        if (dataFormat == null || isPercent(dataFormat)) {
            return result;
        }
        String unit = dataFormat.getString("unit");
        if (StringUtils.isNotEmpty(unit)) {
            // Division without a MathContext is exact: it works for ratios such as 10 or 10000 but
            // throws ArithmeticException when the quotient does not terminate.
            result = result.divide(BigDecimal.valueOf(DataPatternEnum.getDataPatternByType(unit).getRatio()));
        }
        // Example: "1234567.891" with a unit ratio of 10000 and 2 decimals gives 123.4567891,
        // which rounds HALF_UP to 123.46.
        return result.setScale(getDecimal(dataFormat), RoundingMode.HALF_UP);
    }

    /**
     * 数字格式编码（DecimalFormat格式，同时用作Excel图表格式）
     */
    public static String getNumberFormatCode(JSONObject dataFormat) {
        StringBuilder code = new StringBuilder();
        // A null format gives the same pattern as the defaults from getDataFormart.
        if (dataFormat == null) {
            return "#,##0.00";
        }
        // The currency sign is used only for numbertype "2" and is placed before the digits.
        if ("2".equals(dataFormat.getString("numbertype")) && StringUtils.isNotEmpty(dataFormat.getString("currencysign"))) {
            code.append(dataFormat.getString("currencysign"));
        }
        // Here a missing thousandth counts as false, unlike the true default set by
        // getDataFormart.
        code.append(TypeUtils.convertValueToBool(dataFormat.get("thousandth"), false) ? "#,##0" : "0");
        int decimal = getDecimal(dataFormat);
        // Example: currency with sign "¥", thousandth on and 2 decimals gives "¥#,##0.00"; 0
        // decimals give "#,##0" with no point.
        for (int i = 0; i < decimal; i++) {
            code.append(i == 0 ? ".0" : "0");
        }
        // A trailing % makes both DecimalFormat and Excel multiply by 100, so an unscaled 0.125
        // with 1 decimal shows as "12.5%".
        if (isPercent(dataFormat)) {
            code.append('%');
        }
        return code.toString();
    }

    private static boolean isPercent(JSONObject dataFormat) {
        return "3".equals(dataFormat.getString("numbertype"));
    }

    private static int getDecimal(JSONObject dataFormat) {
        // Passes 2 as the fallback when decimal is missing, and clamps negative counts to 0.
        int decimal = TypeUtils.convertValueToInt(dataFormat.get("decimal"), 2);
        return decimal < 0 ? 0 : decimal;
    }
}
