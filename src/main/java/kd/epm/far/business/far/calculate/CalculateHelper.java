/*
 * Static helpers for visualization calculations. calInstance picks the calculator class for a
 * module through ModuleEnum and constructs it by reflection, passing the dataset request JSON and
 * a parameter map. createAlgoDataSet builds an Algo DataSet from a list of maps, and whereByFilter
 * narrows such a dataset with one where expression per filter item. The remaining methods validate
 * numeric strings and evaluate spreadsheet-style formulas with Apache POI.
 */
package kd.epm.far.business.far.calculate;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.business.far.enums.ModuleEnum;
import kd.epm.far.business.far.enums.VariableTypeEnum;
import kd.epm.far.business.far.model.ParamData;
import kd.epm.far.business.fidm.util.TypeUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CalculateHelper {

    public static final String DATASETTYPE_SINGLE = "1";
    public static final String DATASETTYPE_MULTIROW = "2";
    public static final String DATASETTYPE_MULTI = "3";

    public static final String ERROR_MSG = "errorMsg";

    public static ICalculate calInstance(String moduleType, String datasetType, Object sourceData,
        JSONObject itemObject, List<DatasetFilterItem> filterItems, Set<String> moneyKeys, Boolean isWithName) {
        AbstractCalculate calculateObj = null;
        try {
            // These keys become the params map handed to the calculator constructor, alongside the
            // dataset's "request" object as its property.
            Map<String, Object> params = new HashMap<>();
            params.put("filterItems", filterItems);
            params.put("moneyKeys", moneyKeys);
            params.put("isWithName", isWithName);
            params.put("datasetJson", itemObject.getJSONObject("dataset"));
            params.put("itemJson", itemObject);
            ModuleEnum moduleEnum = ModuleEnum.getModuleByType(moduleType);
            // Only the first entry of getConstructors() is used, and Java gives no fixed order for
            // that array. The class must therefore expose exactly one public constructor taking
            // (String, Object, Object, Map).
            Constructor constructor = moduleEnum.getCalculateClass().getConstructors()[0];
            calculateObj =
                    (AbstractCalculate)constructor.newInstance(datasetType, sourceData, itemObject.getJSONObject("dataset").getJSONObject("request"),params);
        } catch (Exception e) {
            // Any failure, including an unknown module or an itemObject without dataset.request,
            // surfaces as this generic business exception. The original exception is not attached.
            throw new KDBizException(ResManager.loadKDString("创建可视化对象实例失败。","CalculateHelper_0","epm-far-business"));
        }
        return calculateObj;
    }

    /**
     * Column names come from the first map's keys only. Keys that appear only in later maps are
     * dropped, and a column missing from a map becomes null in that row.
     */
    public static DataSet createAlgoDataSet(List<Map<String, Object>> data, Set<String> numberKeys) {
        List<String> columnList = null;
        if (CollectionUtils.isNotEmpty(data)) {
            columnList = new ArrayList<>(data.get(0).keySet());
        } else {
            columnList = new ArrayList<>();
        }
        List<DataType> typeList = new ArrayList<>(columnList.size());
        for (String column : columnList) {
            // Columns listed in numberKeys are typed BigDecimal and every other column is a
            // string. A null numberKeys makes all columns strings.
            if (Objects.nonNull(numberKeys) && numberKeys.contains(column)) {
                typeList.add(DataType.BigDecimalType);
            } else {
                typeList.add(DataType.StringType);
            }
        }
        Collection<Object[]> coll = new ArrayList<>(data.size());
        for (Map<String, Object> map : data) {
            Object[] tempData = new Object[columnList.size()];
            for (int i = 0; i < columnList.size(); i++) {
                tempData[i] = map.get(columnList.get(i));
            }
            coll.add(tempData);
        }
        String[] columnsArr = columnList.toArray(new String[columnList.size()]);
        DataType[] dataTypesArr = typeList.toArray(new DataType[typeList.size()]);
        RowMeta rowMeta = RowMetaFactory.createRowMeta(columnsArr, dataTypesArr);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        // One CollectionInput feeds the Algo context, which is named after this class.
        DataSet dataSet = Algo.create(CalculateHelper.class.getName()).createDataSet(new Input[] {inputs});
        return dataSet;
    }

    @Deprecated
    public static DataSet whereByFilter(DataSet dataSet, DynamicObjectCollection datasetfilter,
        Set<String> numberKeys) {
        // This overload reads the same four fields from DynamicObject rows and builds expressions
        // exactly as the list-based overload below does.
        if (CollectionUtils.isEmpty(datasetfilter)) {
            return dataSet;
        }
        for (DynamicObject filter : datasetfilter) {
            String filterName = filter.getString("dimensionnumber");
            String filterValue = filter.getString("membernumber");
            String condition = filter.getString("condition");
            String value = filter.getString("value");
            String realValue = null;
            if (Objects.nonNull(numberKeys) && numberKeys.contains(filterName)) {
                realValue = value;
            } else {
                realValue = "'" + filterValue + "'";
            }
            if (Objects.equals("is null", condition) || Objects.equals("is not null", condition)) {
                condition = " " + condition;
                realValue = "";
            }
            dataSet = dataSet.where(filterName + condition + realValue);
        }
        return dataSet;
    }

    public static DataSet whereByFilter(DataSet dataSet, List<DatasetFilterItem> datasetfilter,
        Set<String> numberKeys) {
        if (CollectionUtils.isEmpty(datasetfilter)) {
            return dataSet;
        }
        for (DatasetFilterItem filter : datasetfilter) {
            String filterName = filter.getDimensionNumber();
            String filterValue = filter.getMemberNumber();
            String condition = filter.getCondition();
            String value = filter.getValue();
            String realValue = null;
            // Numeric columns compare against the raw value unquoted, while other columns compare
            // against the quoted member number. For example, "amount" with ">" and "100" gives
            // amount>100, and "entity" with "=" and "E01" gives entity='E01'.
            if (Objects.nonNull(numberKeys) && numberKeys.contains(filterName)) {
                realValue = value;
            } else {
                realValue = "'" + filterValue + "'";
            }
            // Null checks take no operand, so the value is dropped and a space is inserted,
            // producing for example entity is null.
            if (Objects.equals("is null", condition) || Objects.equals("is not null", condition)) {
                condition = " " + condition;
                realValue = "";
            }
            // Each filter is applied to the result of the previous one, so all conditions must
            // hold together.
            dataSet = dataSet.where(filterName + condition + realValue);
        }
        return dataSet;
    }

    /**
     * @return 是否是 某一维度的查询 条件配置
     */
    public static boolean isDimQueryConfig(ParamData paramData) {
        Integer valueType = paramData.getValuetype();
        String dimId = paramData.getDimid();
        // The result is true only when the value type is the DIM code and no dimension id is set.
        if (VariableTypeEnum.DIM.getCode() == valueType.intValue() && Objects.isNull(dimId)) {
            return true;
        }
        return false;
    }

    /**
     * 校验数字是否合法
     */
    public static boolean checkNumber(String value) {
        // The string is scanned from right to left. It accepts digits, at most one dot, and a
        // minus sign only at index 0, and then only if a digit was seen. Examples: "-1.5", "1."
        // and ".5" pass, while "-", ".", "1.2.3" and "+1" fail. Character.isDigit also accepts
        // non-ASCII Unicode digits.
        int dotCount = 0;
        boolean hasDigit = false;
        if (StringUtils.isEmpty(value)) {
            return false;
        }
        int i = value.length();
        while (--i >= 0) {
            char c = value.charAt(i);
            if (i == 0 && c == '-') {
                return hasDigit;
            } else if (c == '.') {
                if (++dotCount >= 2) {
                    return false;
                } else {
                    continue;
                }
            } else if (!Character.isDigit(c)) {
                return false;
            }
            hasDigit = true;
        }
        return hasDigit;
    }

    /**
     * 校验大于0的整数或0 利用正则表达式判断字符串是否是数字 需要考虑的是0的问题
     */
    public static boolean isPositiveInteger(String value, boolean needZero) {
        if (StringUtils.isEmpty(value)) {
            return false;
        }
        // Without needZero, the number must start with 1-9, so "0" and "012" fail. With needZero,
        // any run of digits passes, including "0" and "007".
        String pattern = "^[1-9]\\d*$";
        if (needZero) {
            pattern = "^\\d*$";
        }
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(value);
        return m.matches();
    }

    public static BigDecimal calculateByExpression(String expression) {
        BigDecimal res = new BigDecimal(0);
        // A blank expression yields zero without creating a workbook.
        if (StringUtils.isBlank(expression)) {
            return res;
        }
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet("calulate");
        // The formula goes into cell B1 of a throwaway in-memory sheet. A freshly created row has
        // no cells, so the creation branch always runs here.
        XSSFRow row = sheet.createRow(0);
        XSSFCell cell = row.getCell(1);
        if (cell == null) {
            cell = row.createCell(1, CellType.FORMULA);
        }
        try {
            // POI parses the formula at this point, and a syntax error is rethrown as a business
            // exception naming the expression.
            cell.setCellFormula(expression);
        } catch (Exception ex) {
            throw new KDBizException(String.format(ResManager.loadKDString("表达式[%1$s]计算异常，请检查。","MutilValueCalculate_0","epm-far-business"), expression));
        }
        CellValue cellVal = sheet.getWorkbook().getCreationHelper().createFormulaEvaluator().evaluate(cell);
        // A numeric result such as 7.0 for "1+2*3" is converted through its string form. String,
        // boolean or error results leave the value at zero.
        if (cellVal != null && cellVal.getCellType() == CellType.NUMERIC) {
            res = TypeUtils.convertValueToDecimal(String.valueOf(cellVal.getNumberValue()));
        }
        return res;
    }
}
