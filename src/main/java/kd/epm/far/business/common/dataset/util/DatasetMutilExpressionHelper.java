/*
 * Evaluates arithmetic formulas written over dataset numbers or column names by rewriting each
 * name to a cell reference and letting an Apache POI in-memory workbook compute the result. Both
 * calculate methods work the same way. Each name found in a formula gets a 1-based row index,
 * shared by all formulas in the call. Its value goes into column A of that row, the rewritten
 * formula goes into column B of its own row, and the evaluated cell is turned back into a Java
 * value keyed by the formula's key. Names are replaced longest first through a marker, which
 * getExcelFormulatext later turns into A-column references. The checkExpression methods run
 * calculate with fixed operand values (zero, the text "A" or VALUE), so that a formula POI cannot
 * parse raises KDBizException.
 */
package kd.epm.far.business.common.dataset.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.far.business.common.dataset.dto.DatasetCalculateVo;
import kd.epm.far.business.far.calculate.CalculateHelper;
import kd.epm.far.business.fidm.util.TypeUtils;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 多值表达式计算
 */
public class DatasetMutilExpressionHelper {

    /**
     * 多值表达式计算-明细数据，table类型的都传到excel第一列
     */
    protected static final String Single_DS_EXCEL_COLUNM = "A";
    /**
     * 多值表达式计算-数值区间，table类型的都传到excel第二列
     */
    protected static final String Mutil_DS_EXCEL_COLUNM = "B";
    /**
     * 多值转单值临时标识，用于编译
     */
    protected static final String SINGLE_FORMULAR_TEMP = "&&&&&&&&";

    /**
     * Fixed decimal written into the operand cell of every measure by checkExpression(expression,
     * columns, measures); column names get the text "A" instead, so a formula mixing both is
     * evaluated with one number and one string.
     */
    private static final BigDecimal VALUE = new BigDecimal("3.141592");

    /**
     * Callback through which calculate(modelId, ...) fetches the operand value of one single
     * dataset by its id; it is called once per distinct id referenced by the formulas, and it must
     * return non-null because the caller calls toString on the result.
     */
    public interface ICaculateOperation {
        Object getSingleValue(Long singleDatasetId);
    }

    /**
     * One cell of the work sheet. It is either an operand (formulatype "1", input value in
     * excelValue, placed in column A) or a formula (formulatype "2", lineNumber as result key,
     * rewritten text in excelFormulatext, evaluated result stored back in excelValue).
     * excelCellLocationIndex is 1-based, and the sheet row is that index minus one.
     */
    public static class ExcelCellEntity{
        public String lineNumber;
        public String formulatype;
        public Long singleDatasetId;
        public String singleDatasetNumber;
        public String formulatext;
        public String excelFormulatext;
        public int excelCellLocationIndex;
        public Object excelValue;
    }

    /**
     * Validates a multi-value formula against the model's single datasets. First, every
     * letter-bearing token must be in singleDatasetNum. Then the formula is evaluated once with a
     * null callback, so every dataset operand is 0. Only a formula POI cannot parse throws; error
     * results such as division by zero come back as values, and the result map is discarded.
     */
    public static void checkExpression(Long modelId, String expression, Set<String> singleDatasetNum) {

        //校验 "计算公式中包含的数据集"必须在数据集面板中选中 --报表计算服务
        checkSingleDatasetInMultiExpressionSelected(singleDatasetNum, expression);

        //校验计算表达式 多值填0 计算报错--报表计算服务
        Map<String, String> expressionMap = new HashMap<>(2);
        // The key "1" is never read back; only an exception thrown by calculate matters here.
        expressionMap.put("1",expression);
        calculate(modelId, expressionMap, null);
    }

    /**
     * Checks a formula over detail columns and measures by evaluating it once, so a formula POI
     * cannot parse raises KDBizException from calculate. If a name is both a column and a measure,
     * it gets VALUE, because measures are put into the map last.
     */
    public static void checkExpression(String expression,Set<String> columns,Set<String> measures) {
        DatasetCalculateVo calculateVo = new DatasetCalculateVo();
        calculateVo.setNumber("calculateNumber");
        calculateVo.setExpression(expression);

        Map<String,Object> map  = Maps.newHashMapWithExpectedSize(columns.size() + measures.size());
        columns.forEach(t -> map.put(t, "A"));
        measures.forEach(t -> map.put(t, VALUE));
        calculate(Lists.newArrayList(calculateVo),map);
    }

    /**
     * Evaluates each vo's expression against the operand values in params and returns the results
     * keyed by vo number; duplicate numbers keep only the last expression. Numbers come back as
     * plain decimal strings, errors as their Excel text such as "#DIV/0!", strings unchanged,
     * booleans as "true"/"false", and a missing or blank result as BigDecimal zero.
     */
    public static Map<String,Object> calculate(List<DatasetCalculateVo> list, Map<String,Object> params) {
        Map<String,ExcelCellEntity> columnsMap = new LinkedHashMap<>(10);//单值公式，即：明细数据集
        Map<String,ExcelCellEntity> expressionMap = new LinkedHashMap<>(10);//多值公式，即：区间公式
        // Operand rows are numbered across all expressions, so an operand used by two expressions
        // gets a single cell.
        int singleIndex = 1;

        for (DatasetCalculateVo vo : list) {
            ExcelCellEntity mulilEntity = new ExcelCellEntity();
            mulilEntity.lineNumber = vo.getNumber();
            mulilEntity.formulatype="2";
            mulilEntity.formulatext = vo.getExpression();
            expressionMap.put(mulilEntity.lineNumber, mulilEntity);
        }

        // Each expression gets its own row in column B, in list order.
        int mutilIndex = 1;

        if(expressionMap.size() > 0) {

            List<String> columnsList = Lists.newArrayListWithExpectedSize(params.size());
            Map<String,Object> newParams = Maps.newHashMapWithExpectedSize(params.size());

            for(Map.Entry<String, Object> entry : params.entrySet()) {
                String number = entry.getKey();
                Object value = entry.getValue();
                // A key of the form dim='member', as built by DatasetRowHelper when numbers are
                // hidden, is reduced to the member by dropping the first and last character after
                // "=". For example, ORG='O1' becomes O1, and the value is stored under the reduced
                // name.
                if (number.contains("=")) {
                    String[] split = number.split("=");
                    number = split[1].substring(1, split[1].length() - 1);
                    columnsList.add(number);
                } else {
                    columnsList.add(number);
                }
                newParams.put(number,value);
            }

            // Longest names go first. With names "AB" and "A", the formula "AB+A" has "AB"
            // replaced before "A", so the shorter name cannot cut into the longer one.
            columnsList =  columnsList
                    .stream()
                    .sorted((first, second) -> second.length() - first.length())
                    .collect(Collectors.toList());

            for (Map.Entry<String, ExcelCellEntity> mutil : expressionMap.entrySet()) {
                ExcelCellEntity multiEntity = mutil.getValue();
                String formulatext = multiEntity.formulatext;

                // Each name found is replaced everywhere by marker, index, marker rather than
                // directly by a reference like A1, so that a later, shorter name such as "A"
                // cannot match inside an already rewritten reference.
                for (String column : columnsList) {
                    if(formulatext.contains(column)){
                        if (!columnsMap.containsKey(column)) {

                            ExcelCellEntity entity = new ExcelCellEntity();
                            entity.formulatype ="1";
                            entity.singleDatasetNumber = column;
                            entity.formulatext = column;
                            entity.excelCellLocationIndex = singleIndex;
                            entity.excelFormulatext = Mutil_DS_EXCEL_COLUNM + singleIndex;
                            // The name always comes from newParams's keys, but its value may be
                            // null, which is handled when the cell is written.
                            entity.excelValue = newParams.get(column);
                            singleIndex = singleIndex + 1;
                            columnsMap.put(column, entity);
                        }
                        int excelCellLocationIndex = columnsMap.get(column).excelCellLocationIndex;

                        formulatext = formulatext.replace(column, SINGLE_FORMULAR_TEMP + excelCellLocationIndex + SINGLE_FORMULAR_TEMP);
                    }
                }
                // Passing the operand count so far covers every index this expression can hold.
                // For example, "x/y" with x and y first seen here becomes
                // marker1marker/marker2marker and then A1/A2.
                multiEntity.excelFormulatext = getExcelFormulatext(formulatext, columnsMap.size());
                multiEntity.excelCellLocationIndex = mutilIndex;
                mutilIndex = mutilIndex + 1;
            }
        }

        Map<String,Object> returnMap = new HashMap<>(16);

        // A fresh workbook per call, so nothing carries over between calls.
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet("calulate");

        // Operand values go to column A at row index minus one, so index 1 is cell A1, matching
        // the references written by getExcelFormulatext.
        for (Map.Entry<String, ExcelCellEntity> column : columnsMap.entrySet()) {
            XSSFRow row = sheet.getRow(column.getValue().excelCellLocationIndex-1);
            if (row == null) {
                row = sheet.createRow(column.getValue().excelCellLocationIndex-1);
            }

            XSSFCell cell = row.getCell(0);
            if (cell == null) {
                cell = row.createCell(0, CellType.NUMERIC);
            }

            // 支持excel中支持直接输入字符串
            // 结果值在excel的A列
            if(column.getValue().excelValue == null){
                // A null operand becomes an empty string cell.
                cell.setCellValue("");
            } else if (CalculateHelper.checkNumber(column.getValue().excelValue.toString())) {
                // Values accepted by CalculateHelper.checkNumber are written as doubles so
                // arithmetic works on them; anything else goes in as text, and Excel arithmetic on
                // non-numeric text yields #VALUE!.
                cell.setCellValue(TypeUtils.convertValueToDoule(column.getValue().excelValue).doubleValue());
            } else {
                cell.setCellValue(column.getValue().excelValue.toString());
            }
        }

        // Formulas sit in column B, so they never overwrite the column-A operands, even when both
        // share a row.
        for (Map.Entry<String, ExcelCellEntity> multi : expressionMap.entrySet()) {
            ExcelCellEntity multiEntity = multi.getValue();

            XSSFRow row = sheet.getRow(multiEntity.excelCellLocationIndex-1);
            if (row == null) {
                row = sheet.createRow(multiEntity.excelCellLocationIndex-1);
            }

            XSSFCell cell = row.getCell(1);
            if (cell == null) {
                cell = row.createCell(1, CellType.FORMULA);
            }

            // A parse failure is reported as KDBizException naming the original, unrewritten
            // formula text.
            try {
                cell.setCellFormula(multiEntity.excelFormulatext);
            }catch (Exception ex){
                throw new KDBizException(String.format(ResManager.loadKDString("表达式[%1$s]计算异常，请检查。", "MutilValueCalculate_0", "epm-far-business", new Object[0]), multiEntity.formulatext));
            }

            // 重新计算单元格值,返回一个新的CellValue值
            CellValue cellVal = sheet.getWorkbook().getCreationHelper()
                    .createFormulaEvaluator().evaluate(cell);

            if (cellVal == null) {
                multiEntity.excelValue = new BigDecimal(0);
            }else if (cellVal.getCellType() ==  CellType.NUMERIC) {
                // The numeric result is returned as toPlainString text here, whereas
                // calculate(modelId, ...) keeps the converted number itself.
                multiEntity.excelValue = TypeUtils.convertValueToDecimal(String.valueOf(cellVal.getNumberValue())).toPlainString();
            } else if (cellVal.getCellType() ==  CellType.ERROR) {
                // 单元格的结果值,
                multiEntity.excelValue = cellVal.formatAsString();
                if (Objects.equals(cellVal.getErrorValue(), FormulaError.DIV0.getCode())) {
                    multiEntity.excelValue = cellVal.formatAsString();
                }
                if (Objects.equals(cellVal.getErrorValue(), FormulaError.VALUE.getCode())) {
                    multiEntity.excelValue = cellVal.formatAsString();
                }
            } else if (cellVal.getCellType() == CellType.STRING) {
                multiEntity.excelValue = cellVal.getStringValue();
            } else if (cellVal.getCellType() ==  CellType.BOOLEAN) {
                multiEntity.excelValue = cellVal.getBooleanValue()+"";
            }else {
                multiEntity.excelValue = new BigDecimal(0);
            }
            returnMap.put(multiEntity.lineNumber, multiEntity.excelValue);
        }
        return returnMap;
    }

    /**
     * 计算多个数据集的表达式(用于返回数据集列表)
     * @param valFunction 数据集取数函数，只有返回数据集列表时才需要传，在检测计算公式时传null
     * @return input:<number, exression> output:<number, value>
     */
    public static Map<String,Object>  calculate(Long modelId, Map<String,String> expressionMap, ICaculateOperation valFunction) {
        // Operands are keyed by dataset id, so two numbers resolving to the same id share one cell
        // and one fetched value.
        Map<Long,ExcelCellEntity> singleMap = new LinkedHashMap<>(10);//单值公式，即：明细数据集，key:数据集ID
        Map<String,ExcelCellEntity> mutilMap = new LinkedHashMap<>(10);//多值公式，即：多值计算、合并计算、区间计算，key:数据集名称
        int singleIndex = 1;

        for (Map.Entry<String,String> expression : expressionMap.entrySet()) {
            ExcelCellEntity mulilEntity = new ExcelCellEntity();
            mulilEntity.lineNumber = expression.getKey();
            mulilEntity.formulatype="2";
            mulilEntity.formulatext = expression.getValue();
            mutilMap.put(mulilEntity.lineNumber, mulilEntity);
        }

        int mutilIndex = 1;

       if(mutilMap.size() > 0) {

           // Every single dataset of the model is a candidate name; it only becomes an operand if
           // its number occurs in some formula text.
           Map<String, DynamicObject> numberidmaps = getAllSingleDsMap(modelId);

           // 拿到所有单值数据集的编码
           String[] singleNumberList = numberidmaps.keySet().toArray(new String[0]);
           // Longest numbers first, for the same reason as in the other calculate: a number
           // contained in a longer one must not be replaced inside it.
           Arrays.sort(singleNumberList, (first, second) -> second.length() - first.length());



           for (Map.Entry<String, ExcelCellEntity> mutil : mutilMap.entrySet()) {
               ExcelCellEntity multiEntity = mutil.getValue();
               String formulatext = multiEntity.formulatext;

               // 从多值公式中获取单值数据集的表达式, 得到每个数据集唯一的索引
               for (String singleNumber : singleNumberList) {
                   if(formulatext.contains(singleNumber)){
                       DynamicObject singleDs = numberidmaps.get(singleNumber);
                       Long singleId = singleDs.getLong("dataset.id");//可能是主数据集，也可能是子数据集
                       if (!singleMap.containsKey(singleId)) {

                           ExcelCellEntity entity = new ExcelCellEntity();
                           entity.formulatype ="1";
                           entity.singleDatasetId = singleId;
                           // The number is taken from the dataset row itself, which can differ
                           // from the matched key only by the trimming done in getAllSingleDsMap.
                           entity.singleDatasetNumber = singleDs.getString("dataset.number");
                           entity.formulatext = singleDs.getString("dataset.number");
                           entity.excelCellLocationIndex = singleIndex;
                           entity.excelFormulatext = Mutil_DS_EXCEL_COLUNM + singleIndex;
                           singleIndex = singleIndex + 1;
                           singleMap.put(singleId, entity);
                       }
                       int excelCellLocationIndex = singleMap.get(singleId).excelCellLocationIndex;

                       formulatext = formulatext.replace(singleNumber, SINGLE_FORMULAR_TEMP + excelCellLocationIndex + SINGLE_FORMULAR_TEMP);
                   }
               }
               multiEntity.excelFormulatext = getExcelFormulatext(formulatext, singleMap.size());
               multiEntity.excelCellLocationIndex = mutilIndex;
               mutilIndex = mutilIndex + 1;
           }
       }

        Map<String,Object> returnMap = new HashMap<>(16);

        // With a null callback every operand is BigDecimal zero, which the checkExpression path
        // relies on. Otherwise getSingleValue is called once per distinct id, in first-seen order.
        for(Map.Entry<Long,ExcelCellEntity> single : singleMap.entrySet()){
            Object val = new BigDecimal(0);
            if(null != valFunction) {
                val = valFunction.getSingleValue(single.getKey());
            }
            single.getValue().excelValue = val;
        }

        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet("calulate");

        for (Map.Entry<Long, ExcelCellEntity> single : singleMap.entrySet()) {
            XSSFRow row = sheet.getRow(single.getValue().excelCellLocationIndex-1);
            if (row == null) {
                row = sheet.createRow(single.getValue().excelCellLocationIndex-1);
            }

            XSSFCell cell = row.getCell(0);
            if (cell == null) {
                cell = row.createCell(0, CellType.NUMERIC);
            }

            // 支持excel中支持直接输入字符串
            // 结果值在excel的A列
            if (CalculateHelper.checkNumber(single.getValue().excelValue.toString())) {
                // The operand value must be non-null here, because toString is called on it before
                // checkNumber.
                cell.setCellValue(TypeUtils.convertValueToDoule(single.getValue().excelValue).doubleValue());
            } else {
                cell.setCellValue(single.getValue().excelValue.toString());
            }
        }

        for (Map.Entry<String, ExcelCellEntity> multi : mutilMap.entrySet()) {
            ExcelCellEntity multiEntity = multi.getValue();

            XSSFRow row = sheet.getRow(multiEntity.excelCellLocationIndex-1);
            if (row == null) {
                row = sheet.createRow(multiEntity.excelCellLocationIndex-1);
            }

            XSSFCell cell = row.getCell(1);
            if (cell == null) {
                cell = row.createCell(1, CellType.FORMULA);
            }

            try {
                cell.setCellFormula(multiEntity.excelFormulatext);
            }catch (Exception ex){
                throw new KDBizException(String.format(ResManager.loadKDString("表达式[%1$s]计算异常，请检查。", "MutilValueCalculate_0", "epm-far-business", new Object[0]), multiEntity.formulatext));
            }

            // 重新计算单元格值,返回一个新的CellValue值
            CellValue cellVal = sheet.getWorkbook().getCreationHelper()
                    .createFormulaEvaluator().evaluate(cell);

            if (cellVal == null) {
                multiEntity.excelValue = new BigDecimal(0);
            }else if (cellVal.getCellType() ==  CellType.NUMERIC) {//数值
                // The numeric result is kept as the converted number, not as text.
                multiEntity.excelValue = TypeUtils.convertValueToDecimal(String.valueOf(cellVal.getNumberValue()));
            } else if (cellVal.getCellType() ==  CellType.ERROR) {//错误
                // Division by zero becomes 0 only on the check path (null callback), where every
                // operand is 0; with real values "#DIV/0!" is returned like any other error.
                if (Objects.equals(cellVal.getErrorValue(), FormulaError.DIV0.getCode())
                        && null == valFunction) {

                    /**
                     * 反查计算中，单值数据集在数据集列表查出来全0或空， 会出现其中一个公式计算如0/0，因此对原公式或解析后的公式检测逻辑进行调整，
                     * 即：原公式或解析后的公式中如出现0/0则解析成功，其他情况下仍旧报错。由于公式计算的结果，无法判断0/0 是原公式中出现的还是由单值数据集全0或空引起，因此，
                     * 在反查计算中如出现0/0的情况，可以跳过报错，并用0 显示，其他仍旧报错。
                     */
                    multiEntity.excelValue = new BigDecimal(0);
                } else {
                    // Other error results are returned as their Excel text, e.g. "#VALUE!", and
                    // nothing is thrown.
                    multiEntity.excelValue = cellVal.formatAsString();
                }
            } else if (cellVal.getCellType() ==  CellType.STRING) {//字符串
                multiEntity.excelValue = cellVal.getStringValue();
            } else {
                // Booleans, blanks and any other result types become zero here, unlike the other
                // calculate, which returns booleans as text.
                multiEntity.excelValue = new BigDecimal(0);
            }
            returnMap.put(multiEntity.lineNumber, multiEntity.excelValue);
        }
        return returnMap;
    }

    /**
     * Splits the formula on + - * / and parentheses, and requires each token containing an ASCII
     * letter, once trimmed, to be in the set; tokens of digits or spaces are ignored. For example,
     * "ds1*(ds2+3)" yields ds1, an empty token, ds2 and 3, so ds1 and ds2 must be present. The
     * message shows the token untrimmed.
     */
    public static void checkSingleDatasetInMultiExpressionSelected(Set<String> singleDatasetNumberSet, String formulaText) {
        // 使用正则表达式或分词方法从公式中提取字符
        String[] singleNumbers = formulaText.split("[+\\-*/()]");

        for (String number : singleNumbers) {
            // 检查提取的字符是否为字母
            if (number.matches(".*[a-zA-Z].*") && !singleDatasetNumberSet.contains(number.trim())) {
                //"多值公式" %1$s 中的 "单值公式" %2$s 必须添加到分录中
                throw new KDBizException(String.format(ResManager.loadKDString("\"多值公式\" %1$s 中的 \"单值公式\" %2$s 必须添加到分录中。", "MutilValueCalculate_1", "epm-far-business", new Object[0]), formulaText, number));
            }
        }
    }

    /**
     * 将多公式解析为Excel公式
     */
    private static String getExcelFormulatext(String formulatext, int singleIndex) {
        // Indices 1 to singleIndex are all tried, so the marker of any operand created so far
        // becomes "A" plus its index; markers the expression does not hold are simply not found.
        for (int i = 1; i < singleIndex+1; i++) {
           formulatext = formulatext.replace(SINGLE_FORMULAR_TEMP + i + SINGLE_FORMULAR_TEMP, Single_DS_EXCEL_COLUNM + i);
        }
        return formulatext;
    }

    /**
     * Loads the model's single datasets (type "1") through DatasetDataReader.getSingleDSs and keys
     * them by trimmed dataset number; if two share a number, the later one wins.
     */
    private static Map<String,DynamicObject> getAllSingleDsMap(Long modelId) {
        QFilter qf = new QFilter("dataset.discmodel","=", modelId).and("dataset.type", "=", "1");
        Collection<DynamicObject> singledsList = DatasetDataReader.getSingleDSs(new QFilter[]{qf});
        Map<String,DynamicObject> numberidmaps = new HashMap<>(singledsList.size());
        singledsList.forEach(s -> numberidmaps.put(s.getString("dataset.number").trim(), s));
        return numberidmaps;
    }
}
