/*
 * Evaluates a data-set expression that may match several rows: getSum folds the filtered rows into
 * one value, and getMultiRow returns each filtered row as a map. The constructor stores the inputs
 * and collects the numbers of columns whose col_type is "2" as money keys. It then calls init()
 * and check(), and check records an error on dsEval when multiSourceData is not a List. Both query
 * methods build a ModelStrategyEx from the input's model id to resolve names from dsEval's money
 * set into dsInfo columns, and read rows from getDataSet() narrowed by filter().
 */
package kd.epm.far.business.common.expression.calculate.ds;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.expression.base.AbstractCalculate;
import kd.epm.far.business.common.expression.base.ExpressionUtils;
import kd.epm.far.business.common.expression.dto.ExpressionInput;
import kd.epm.far.business.common.expression.dto.calc.DataSetCaclColumn;
import kd.epm.far.business.common.expression.dto.calc.DatasetCalcInfo;
import kd.epm.far.business.common.expression.dto.eval.ExpressionDSEval;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.fidm.util.TypeUtils;

/**
 * @Description 多行计算
 */
public class ExpressionMutilLineCalculate extends AbstractCalculate{
    protected ExpressionInput input;
    protected DatasetCalcInfo dsInfo;
    protected ExpressionDSEval dsEval;

    public ExpressionMutilLineCalculate(ExpressionInput input, DatasetCalcInfo dsInfo, ExpressionDSEval dsEval, Object sourceData) {
        this.input = input;
        this.dsEval = dsEval;
        this.dsInfo = dsInfo;
        this.sourceData = sourceData;
        // Columns with col_type "2" are the numeric ones: both query methods read them with
        // getBigDecimal and read all others as strings.
        this.moneyKeys = this.dsInfo.getColumns().stream().filter(m -> "2".equalsIgnoreCase(m.getCol_type())).map(m -> m.getNumber()).collect(Collectors.toSet());
        init();
        // check inspects multiSourceData, so it runs after init(). It only marks dsEval as failed
        // and does not throw, so construction still completes.
        check();
    }

    private void check() {
        String tips = "";
        if (!(this.multiSourceData instanceof List)) {
            tips = ResManager.loadKDString("未知的数据集计算结果。", "ExpressionDSHelper_14", "epm-far-business");
            ExpressionUtils.setErrorResult(dsEval, tips);
            return;
        }
    }

    /**
     * Returns a BigDecimal sum for a numeric column, or the single shared text value for any other
     * column.
     */
    public Object getSum() {
        BigDecimal result = new BigDecimal(0);
        // A null or empty source list gives BigDecimal zero, even when the requested column is not
        // numeric.
        if (this.sourceData == null) {
            return result;
        }
        List list = (List) this.sourceData;
        if (list.size() == 0) {
            return result;
        }
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(this.input.getDmModelId());
        // Only the first name in the money set is used here; an unknown name throws instead of
        // being skipped.
        DataSetCaclColumn column = ExpressionDSHelper.getColum(modelStrategyEx, dsInfo, dsEval.getMoneySet().get(0));
        if (column == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("度量值\"%1$s\"不存在。", "ExpressionDSHelper_3", "epm-far-business"), dsEval.getMoneySet().get(0)));
        }
        String fmoney = getDataSetColumnName(column.getNumber());
        boolean isExistMoney = "2".equalsIgnoreCase(column.getCol_type());
        DataSet dataSet = this.getDataSet();
        dataSet = filter(this.input, this.dsEval, this.dsInfo, dataSet);
        // Numeric column: every filtered row is added, so rows holding 10.5 and 4.5 give 15.0.
        if (isExistMoney) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                BigDecimal val = row.getBigDecimal(fmoney);
                result = result.add(TypeUtils.convertToDecimal(val));
            }
            return result;
        } else {
            // Text column: each filtered row must hold the same trimmed value, compared ignoring
            // case, and a null value counts as empty. For example, "A" then " a " returns "A",
            // while "A" then "B" throws.
            int index = 0;
            String resultStr = "";
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String val = row.getString(fmoney);
                if (val == null) {
                    val = "";
                }
                val = val.trim();
                if (index == 0) {
                    resultStr = val;
                } else {
                    if (!resultStr.equalsIgnoreCase(val)) {
                        throw new KDBizException(ResManager.loadKDString("存在多条不相同成员。", "ExpressionDSHelper_22", "epm-far-business"));
                    }
                }
                index++;
            }
            // With no filtered rows, this is the empty string.
            return resultStr;
        }
    }

    /**
     * Returns one map per filtered row, holding the requested columns keyed by column number. The
     * column order follows the money set, or dsInfo order when "*" is requested.
     */
    public List<Map<String, Object>> getMultiRow() {
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(this.input.getDmModelId());
        List<Map<String, Object>> list = new ArrayList<>(2);
        Map<String, DataSetCaclColumn> columnConvertMap = new LinkedHashMap<>(10);
        String[] soucreSums = dsEval.getMoneySet().toArray(new String[0]);
        boolean isAll = false;
        // Names that resolve to no column, or to an empty dataset column name, are skipped
        // silently. A "*" stops the scan.
        for (String oldSum : soucreSums) {
            if ("*".equalsIgnoreCase(oldSum)) {
                isAll = true;
                break;
            }
            DataSetCaclColumn column = ExpressionDSHelper.getColum(modelStrategyEx, dsInfo, oldSum);
            String newSum = column == null ? null : getDataSetColumnName(column.getNumber());
            if (column != null && StringUtils.isNotEmpty(newSum)) {
                // The map is keyed by dataset column name, so two names resolving to the same
                // column produce a single output entry.
                columnConvertMap.put(newSum, column);
            }
        }
        // A "*" anywhere discards the names resolved before it and takes every dsInfo column
        // instead.
        if (isAll) {
            columnConvertMap.clear();
            for (DataSetCaclColumn column : dsInfo.getColumns()) {
                String newSum = getDataSetColumnName(column.getNumber());
                columnConvertMap.put(newSum, column);
            }
        }
        DataSet dataSet = this.getDataSet();
        dataSet = filter(this.input, this.dsEval, this.dsInfo, dataSet);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            LinkedHashMap<String, Object> itemMap = new LinkedHashMap<String, Object>(columnConvertMap.size());
            for (Map.Entry<String, DataSetCaclColumn> newColumn : columnConvertMap.entrySet()) {
                DataSetCaclColumn column = newColumn.getValue();
                if ("2".equalsIgnoreCase(column.getCol_type())) {
                    BigDecimal val = row.getBigDecimal(newColumn.getKey());
                    // Output keys are column numbers, not the dataset column names used to read
                    // the row.
                    itemMap.put(column.getNumber(), TypeUtils.convertToDecimal(val));
                } else {
                    itemMap.put(column.getNumber(), row.getString(newColumn.getKey()));
                }
            }
            list.add(itemMap);
        }
        return list;
    }
}
