/*
 * Evaluates user-written expressions for variable components. It loads the raw value into cell A1
 * of a throwaway in-memory Apache POI workbook, rewrites the $RS placeholder to A1, and lets POI's
 * formula evaluator compute the result. checkExpression validates a component's prefix and suffix
 * by running calculate with no value. getVar either formats the value or runs its special formula,
 * then adds the data's prefix and suffix and a font colour chosen by getColor. No state is kept
 * between calls, because each calculate builds its own workbook.
 */
package kd.epm.far.business.fidm.module.calculate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.module.calculate.dto.VarResult;
import kd.epm.far.business.fidm.util.TypeUtils;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class VarHelper {

    /**
     * Placeholder for the current value; it is matched ignoring case and replaced by the cell
     * reference A1.
     */
    private static final String CurrentVarName = "$RS";
    /**
     * Rejected outright, because rewriting the $RS inside it would leave $A1, a valid
     * absolute-column reference that POI would accept silently.
     */
    private static final String NotCurrentVarName = "$$RS";

    /**
     * Only objects whose type equals the VAR module type, ignoring case, are checked; null or
     * other types return quietly. Prefix and suffix are read from the dataPoint section, and blank
     * ones are skipped.
     */
    public static void checkExpression(JSONObject itemObject) {
        //检测变量组件前缀、后缀的表达式是否正确
        if (itemObject == null) {
            return;
        }
        String moduleType = itemObject.getString("type");
        if (!ModuleEnum.VAR.getType().equalsIgnoreCase(moduleType)) {
            return;
        }

        String prefix = DisclosureJsonHelper.getValue(itemObject, "dataPoint", "prefix", "");
        if (!StringUtils.isEmpty(prefix)) {
            checkExpression(prefix);
        }
        String suffix = DisclosureJsonHelper.getValue(itemObject, "dataPoint", "suffix", "");
        if (!StringUtils.isEmpty(suffix)) {
            checkExpression(suffix);
        }
    }

    /**
     * Runs calculate in validation mode: with no value, A1 holds 0.0. With the flag off, a $$RS or
     * unparsable formula returns without error, so only evaluation errors other than #DIV/0! raise
     * a KDBizException.
     */
    public static void checkExpression(String expression) {

        VarHelper.calculate(expression, null, false);
    }

    /**
     * Returns the evaluated result as text, or an empty string for an empty expression. When
     * throwKDBizException is false, a rejected or unparsable expression comes back unchanged
     * instead of throwing; evaluation errors are handled by whether varValue is null instead.
     */
    public static String calculate(String expression, Object varValue, boolean throwKDBizException) {
        //计算表达式的值
        if (StringUtils.isEmpty(expression)) {
            return "";
        }
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet("calulate");

        XSSFRow row = sheet.getRow(0);
        if (row == null) {
            row = sheet.createRow(0);
        }

        XSSFCell cell = row.getCell(0);
        if (cell == null) {
            cell = row.createCell(0, CellType.NUMERIC);
        }
        // Numbers are stored as doubles so arithmetic on A1 works; anything else goes in as text,
        // and arithmetic on non-numeric text gives an error value.
        if (varValue == null) {
            //为了校验用
            cell.setCellValue(0.0);
        } else if (TypeUtils.isNumber(varValue)) {
            cell.setCellValue(TypeUtils.convertValueToDoule(varValue).doubleValue());
        } else {
            cell.setCellValue(varValue.toString());
        }

        //写入表达式
        XSSFRow expressionRow = sheet.getRow(1);
        if (expressionRow == null) {
            expressionRow = sheet.createRow(1);
        }
        XSSFCell expressioncell = expressionRow.getCell(1);
        if (expressioncell == null) {
            expressioncell = row.createCell(1, CellType.FORMULA);
        }

        // Uppercasing makes this check ignore case, so $$rs is rejected as well.
        if (expression.toUpperCase().contains(NotCurrentVarName)) {
            if (throwKDBizException) {
                throw new KDBizException(String.format(ResManager.loadKDString("表达式[%1$s]设置有误,不能包含$$RS，请检查。", "VarHelper_2", "epm-far-business", new Object[0]), expression));
            } else {
                return expression;
            }
        }
        try {
            //解决$RS大小写问题
            String realExpresstion = expression.replaceAll("(?i)" + Pattern.quote(CurrentVarName), "A1");
            // setCellFormula parses the text, so a syntax error surfaces here as an exception
            // rather than during evaluation.
            expressioncell.setCellFormula(realExpresstion);
        } catch (Exception ex) {

            if (throwKDBizException) {
                throw new KDBizException(String.format(ResManager.loadKDString("表达式[%1$s]设置有误，请检查。", "VarHelper_0", "epm-far-business", new Object[0]), expression));
            } else {
                return expression;
            }
        }

        FormulaEvaluator evaluator = sheet.getWorkbook().getCreationHelper().createFormulaEvaluator();

        //获取单元格的公式运算结果
        String result = "";
        CellValue cellVal = evaluator.evaluate(expressioncell);
        if (cellVal == null) {
            result = "";
        } else if (cellVal.getCellType() == CellType.NUMERIC) {
            // Numbers come back through String.valueOf(double), unformatted: a result of 1500
            // gives "1500.0".
            result = String.valueOf(cellVal.getNumberValue());
        } else if (cellVal.getCellType() == CellType.ERROR) {
            //异常
            if (varValue == null) {
                // A null varValue means validation with A1 at 0.0, so a formula dividing by $RS
                // yields #DIV/0!, which is accepted as empty. Any other error throws regardless of
                // throwKDBizException.
                if (Objects.equals(cellVal.getErrorValue(), FormulaError.DIV0.getCode())) {
                    //如果公式出现除零错误，则展示空
                    result = "";
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("表达式[%1$s]设置有误:%2$s。", "VarHelper_1", "epm-far-business", new Object[0]), expression, cellVal.formatAsString()));
                }
            } else {
                // With a real value, the error text itself, such as #DIV/0!, is returned for
                // display.
                result = cellVal.formatAsString();
            }
        } else {
            result = cellVal.getStringValue();
        }
        return result;
    }

    /**
     * Returns empty text and colour when varDataObject is null. Without a special formula, a
     * numeric value is formatted by the component's dataFormat, and a non-numeric one keeps its
     * toString ("0" when absent). With a formula, calculate runs in throwing mode and its raw
     * result is used with no dataFormat applied. The prefix and suffix come from the data map's
     * singleValue_prefix and singleValue_suffix entries, not from the dataPoint expressions that
     * checkExpression validates.
     */
    public static VarResult getVar(JSONObject itemObject, Map varDataObject) {
        String result = "";
        String color = "";
        if (varDataObject != null) {
            Object singleValue = varDataObject.get("singleValue");
            String singleValueStr = singleValue == null ? "0" : singleValue.toString();
            //表达式
            String specialFormula = DisclosureJsonHelper.getValue(itemObject, "dataPoint", "specialFormula", "");
            if (StringUtils.isEmpty(specialFormula)) {
                if (TypeUtils.isNumber(singleValue)) {
                    //数字类型，且没有特殊表达式
                    JSONObject dataFormat = CalculateHelper.getDataFormart(itemObject, "dataFormat", "dataPoint");
                    singleValue = CalculateHelper.convertValueToDecimal(singleValueStr, dataFormat);
                    DecimalFormat df = new DecimalFormat(CalculateHelper.getNumberFormatCode(dataFormat));
                    singleValueStr = df.format(singleValue);

                }
            } else {
                //计算表达式
                singleValueStr = VarHelper.calculate(specialFormula, singleValue == null ? new BigDecimal(0) : singleValue, true);
            }
            //条件规则，判断字体颜色
            color = VarHelper.getColor(itemObject, varDataObject);
            //加上前缀和后缀
            String prefixValue = varDataObject.get("singleValue_prefix") == null ? "" : varDataObject.get("singleValue_prefix").toString();
            String suffixValue = varDataObject.get("singleValue_suffix") == null ? "" : varDataObject.get("singleValue_suffix").toString();
            result = prefixValue + singleValueStr + suffixValue;
        }

        return new VarResult(result, color);
    }

    /**
     * Walks the dataPoint conditions in order and returns the colour of the first one that
     * matches; an empty string means no rule applied. Only numeric values are compared, and
     * entries missing a colour, value or operator are skipped.
     */
    private static String getColor(JSONObject itemObject, Map varDataObject) {
        //根据条件，返回字体颜色
        String fontColor = "";

        if (itemObject == null || varDataObject == null) {
            return fontColor;
        }
        JSONObject dataPoint = itemObject.getJSONObject("dataPoint");
        if (dataPoint == null) {
            return fontColor;
        }
        JSONArray conditions = dataPoint.getJSONArray("conditions");
        if (conditions == null || conditions.size() == 0) {
            return fontColor;
        }
        Object singleValue = varDataObject.get("singleValue");
        if (!TypeUtils.isNumber(singleValue)) {
            return fontColor;
        }
        BigDecimal nowVal = TypeUtils.convertToDecimal(singleValue);
        for (Object c : conditions) {
            JSONObject cObject = (JSONObject) c;
            if (cObject == null) {
                continue;
            }
            String color = cObject.getString("color");
            String value = cObject.getString("value");
            String value2 = cObject.getString("value2");
            String condition = cObject.getString("condition");
            if (StringUtils.isEmpty(color) || StringUtils.isEmpty(value) || StringUtils.isEmpty(condition)) {
                continue;
            }
            BigDecimal conditionVal = TypeUtils.convertToDecimal(value);
            BigDecimal conditionVal2 = TypeUtils.convertToDecimal(value2);
            // Trimming lets " >= " match; otherwise operators must match exactly, and an unknown
            // operator never matches.
            condition = condition.trim();

            // All operators use compareTo, which ignores scale, so 1.0 and 1.00
            // are equal.
            if ("==".equalsIgnoreCase(condition) && conditionVal.compareTo(nowVal) == 0) {
                fontColor = color;
            } else if ("!=".equalsIgnoreCase(condition) && conditionVal.compareTo(nowVal) != 0) {
                fontColor = color;
            } else if (">".equalsIgnoreCase(condition) && nowVal.compareTo(conditionVal) > 0) {
                fontColor = color;
            } else if (">=".equalsIgnoreCase(condition) && nowVal.compareTo(conditionVal) >= 0) {
                fontColor = color;
            } else if ("<".equalsIgnoreCase(condition) && nowVal.compareTo(conditionVal) < 0) {
                fontColor = color;
            } else if ("<=".equalsIgnoreCase(condition) && nowVal.compareTo(conditionVal) <= 0) {
                fontColor = color;
            } else if ("between".equalsIgnoreCase(condition) && nowVal.compareTo(conditionVal) >= 0 && nowVal.compareTo(conditionVal2) <= 0) {
                fontColor = color;
            }
            if (!StringUtils.isEmpty(fontColor)) {
                return fontColor;
            }
        }

        return fontColor;
    }

}
