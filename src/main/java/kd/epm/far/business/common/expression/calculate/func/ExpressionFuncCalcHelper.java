/*
 * Computes the display result of a formula cell from its child evaluations. When the cell's source
 * holds a {{...}} block and references a data set, calc concatenates the children's result
 * strings. It then evaluates the text between the first {{ and the last }} as an Excel formula
 * through Apache POI in a throwaway workbook. When POI cannot produce a value, or returns an error
 * cell, the plain concatenated text becomes the result. Results are written into the eval through
 * ExpressionUtils.
 */
package kd.epm.far.business.common.expression.calculate.func;

import java.math.BigDecimal;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.expression.base.AbstractExpressionEval;
import kd.epm.far.business.common.expression.base.ExpressionUtils;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExpressionFuncCalcHelper {
    private static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(ExpressionFuncCalcHelper.class);

    /**
     * Returns false only for a null eval; every other path writes a result into it and returns
     * true, including the error case.
     */
    public static boolean calc(AbstractExpressionEval dsEval) {
        String tips = "";
        if (dsEval == null) {
            return false;
        }
        // With zero or one child, no formula is evaluated and the source result is set directly.
        if (dsEval.getChilds().size() == 0) {
            ExpressionUtils.setSourceResult(dsEval);
            return true;
        }
        if (dsEval.getChilds().size() == 1) {
            ExpressionUtils.setSourceResult(dsEval, dsEval.getChilds().get(0));
            return true;
        }
        boolean isNeedCalc = (ExpressionUtils.containDs(dsEval) && ExpressionFuncSplitFlagHelper.containExpressionFlag(dsEval.getSource()));
        // A floating data-set reference cannot share a calculated cell with other content, so the
        // cell gets an error result instead.
        if (dsEval.getChilds().size() > 0 && isNeedCalc && ExpressionUtils.containFloatDs(dsEval)) {
            tips = ResManager.loadKDString("浮动绑定公式单元格内不支持存在其他内容。", "ExpressionDSHelper_10", "epm-far-business");
            ExpressionUtils.setErrorResult(dsEval, tips);
            return true;
        }
        StringBuilder expressionStr = new StringBuilder();
        for (AbstractExpressionEval expressionEval : dsEval.getChilds()) {
            expressionStr.append(expressionEval.getResultStr());
        }
        StringBuilder expressionResult = new StringBuilder(expressionStr);
        if (isNeedCalc) {
            // Only the part between the outer braces is passed to POI, so text outside them is
            // dropped from the formula.
            String expressionLast = ExpressionFuncSplitFlagHelper.replaceExpressionFlag(expressionStr.toString());
            CellValue cellVal = calculate(expressionLast);
            if (cellVal != null) {
                if (cellVal.getCellType() == CellType.NUMERIC) {
                    BigDecimal cellResultE = TypeUtils.convertValueToDecimal(String.valueOf(cellVal.getNumberValue()));
                    // A double printed in scientific notation, such as 1.0E10, is shown as its
                    // plain form "10000000000".
                    if (String.valueOf(cellVal.getNumberValue()).toLowerCase().contains("e")) {
                        ExpressionUtils.setSuccessResult(dsEval, cellResultE, cellResultE.toPlainString());
                        return true;
                    }
                    // For example, "1+2" evaluates to 3.0 and is shown as "3".
                    ExpressionUtils.setSuccessResult(dsEval, cellResultE, getNumberValue(expressionLast, String.valueOf(cellVal.getNumberValue())));
                    return true;
                } else if (cellVal.getCellType() != CellType.ERROR) {
                    ExpressionUtils.setSuccessResult(dsEval, cellVal.getCellType() == CellType.BOOLEAN ? String.valueOf(cellVal.getBooleanValue()) : cellVal.getStringValue());
                    return true;
                }
            }
        }
        ExpressionUtils.setSuccessResult(dsEval, expressionResult.toString());
        return true;
    }

    /**
     * Strips a trailing ".0" unless the formula uses ROUND, so ROUND(2.5,0) keeps "3.0" while 2+1
     * gives "3".
     */
    private static String getNumberValue(String expression, String numberValue) {
        if (expression == null) {
            return numberValue;
        }
        if (expression.toUpperCase(Locale.ENGLISH).contains("ROUND")) {
            return numberValue;
        }
        if (numberValue.endsWith(".0")) {
            return numberValue.substring(0, numberValue.length() - 2);
        }
        return numberValue;
    }

    /**
     * Returns null for an empty expression, or when POI rejects the formula or fails to evaluate
     * it; both failures are logged.
     */
    private static CellValue calculate(String expression) {
        if (StringUtils.isEmpty(expression)) {
            return null;
        }
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet("calulate");
        XSSFRow row = sheet.getRow(0);
        if (row == null) {
            row = sheet.createRow(0);
        }
        XSSFRow expressionRow = sheet.getRow(1);
        if (expressionRow == null) {
            expressionRow = sheet.createRow(1);
        }
        // The freshly created row has no cells, so the formula cell is created in row 0, column 1.
        XSSFCell expressioncell = expressionRow.getCell(1);
        if (expressioncell == null) {
            expressioncell = row.createCell(1, CellType.FORMULA);
        }
        String realExpresstion = expression;
        try {
            expressioncell.setCellFormula(realExpresstion);
        } catch (Exception ex) {
            logger.error("dm calculate poi setCellFormula error", ex);
            return null;
        }
        try {
            CellValue cellVal = sheet.getWorkbook().getCreationHelper().createFormulaEvaluator().evaluate(expressioncell);
            return cellVal;
        } catch (Exception ex) {
            logger.error("dm calculate poi evaluate error", ex);
            return null;
        }
    }
}
