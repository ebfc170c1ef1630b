/*
 * Turns a list of row maps into an algo DataSet whose columns carry temporary aliases, then
 * narrows it by expression conditions. Callers set sourceData and moneyKeys, then call init before
 * anything else. init gives each original key a newCol_N alias, cuts every non-null cell of the
 * form number;name down to its number, and records the name for later lookup. getDataSet turns the
 * money columns into BigDecimal and builds the DataSet. filter maps each condition's column
 * through the same alias table and chains one where clause per condition.
 */
package kd.epm.far.business.common.expression.base;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.expression.calculate.condition.ExpressionConditionHelper;
import kd.epm.far.business.common.expression.calculate.condition.ExpressionConditionLikeHelper;
import kd.epm.far.business.common.expression.calculate.condition.ExpressionConditionMemberHelper;
import kd.epm.far.business.common.expression.calculate.condition.ExpressionConditionOperHelper;
import kd.epm.far.business.common.expression.calculate.condition.ExpressionConditionVarHelper;
import kd.epm.far.business.common.expression.dto.ExpressionInput;
import kd.epm.far.business.common.expression.dto.calc.DataSetCaclColumn;
import kd.epm.far.business.common.expression.dto.calc.DatasetCalcInfo;
import kd.epm.far.business.common.expression.dto.eval.ExpressionDSEval;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSCondition;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSConditionLike;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSConditionMember;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSConditionOper;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSConditionVar;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.fidm.module.calculate.CalculateHelper;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

import org.apache.commons.collections4.CollectionUtils;

public class AbstractCalculate {
    private final static WatchLogger logger = BcmLogFactory.getWatchLogInstance(AbstractCalculate.class);
    /**
     * 数据源
     */
    protected Object sourceData;
    /**
     * 货币字段
     */
    protected Set<String> moneyKeys;
    /**
     * 【值】字段名称映射关系，key：number_value;value:name;
     */
    protected Map<String, String> multiDataNameMap = new HashMap<>(2);
    /**
     * 处理后的，数据源
     */
    protected List<Map<String, Object>> multiSourceData = new ArrayList<>(2);
    /**
     * dataset 数据字段前缀
     */
    protected String multiColumnPre = "newCol_";
    /**
     * 替换的数据字段（key：真实数据字段-- value: 替换后的临时字段newCol_下标）
     */
    protected Map<String, String> multiColumnNameMap = new HashMap<>(2);
    /**
     * 替换后的货币数据字段
     */
    protected Set<String> multiMoneyKeys = new HashSet<>(2);

    /**
     * Order matters: data columns are aliased first, so money keys absent from every row get the
     * numbers after them. The name map is built last because it reads the aliased rows and also
     * rewrites their cells.
     */
    public void init() {
        List<Map<String, Object>> list = (List<Map<String, Object>>) sourceData;
        // A fresh map on each init makes aliases restart at newCol_1 rather than continuing from a
        // previous run.
        this.multiColumnNameMap = new HashMap<>(2);
        this.multiSourceData = convertToNewMutiList(list, multiColumnNameMap);
        this.multiMoneyKeys = convertToNewMutiMoney(moneyKeys, multiColumnNameMap);
        this.multiDataNameMap = getSourceDataName(multiSourceData, multiMoneyKeys);
    }

    /**
     * Copies each row into a new map keyed by alias and leaves the original row maps untouched.
     * Starting from an empty map, a first row holding keys a and b gives one newCol_1 and the
     * other newCol_2, in the row's iteration order; a later row that adds c gives c newCol_3.
     */
    private List<Map<String, Object>> convertToNewMutiList(List<Map<String, Object>> source, Map<String, String> nameMap) {
        List<Map<String, Object>> result = new ArrayList<>(2);
        // Numbering continues after the aliases already in the map, so a new alias never collides
        // with an existing one.
        int index = nameMap.size() + 1;
        for (Map<String, Object> item : source) {
            Map<String, Object> newItem = new HashMap<>(2);
            for (Entry<String, Object> entry : item.entrySet()) {
                if (!nameMap.containsKey(entry.getKey())) {
                    nameMap.put(entry.getKey(), this.multiColumnPre + index);
                    index++;
                }
                newItem.put(nameMap.get(entry.getKey()), entry.getValue());
            }
            result.add(newItem);
        }
        return result;
    }

    /**
     * Returns the aliased names of the money keys, and gives a new alias to any money key missing
     * from every row; a null set yields an empty set. With three data aliases, an unseen money key
     * m becomes newCol_4.
     */
    private Set<String> convertToNewMutiMoney(Set<String> source, Map<String, String> nameMap) {
        Set<String> realMoneyKeys = new HashSet<>(2);
        if (source != null) {
            int index = nameMap.size() + 1;
            for (String item : source) {
                if (!nameMap.containsKey(item)) {
                    nameMap.put(item, this.multiColumnPre + index);
                    index++;
                }
                realMoneyKeys.add(nameMap.get(item));
            }
        }
        return realMoneyKeys;
    }

    /**
     * Translates an original column name into its alias. Empty names and names that were never
     * aliased come back unchanged, so callers may pass either form.
     */
    protected String getDataSetColumnName(String name) {
        if (StringUtils.isEmpty(name)) {
            return name;
        }
        if (this.multiColumnNameMap.containsKey(name)) {
            return this.multiColumnNameMap.get(name);
        }
        return name;
    }

    /**
     * Rewrites each non-null cell of the aliased rows in place to its number part. For non-money
     * columns it also records alias_number → name. A cell 1001;Cash in column newCol_2 becomes
     * 1001 and adds newCol_2_1001 → Cash. A cell without ';' serves as both number and name.
     */
    private Map<String, String> getSourceDataName(List<Map<String, Object>> newSource, Set<String> newMoneyKeys) {
        Map<String, String> result = new HashMap<>(2);
        if (CollectionUtils.isEmpty(newSource)) {
            return result;
        }
        String[] value;
        for (Map<String, Object> e : newSource) {
            for (Entry<String, Object> entry : e.entrySet()) {
                String key = entry.getKey();
                Object valueObj = entry.getValue();
                if (Objects.isNull(valueObj)) {
                    continue;
                }
                if (valueObj instanceof String) {
                    // split drops trailing empty parts, so x; behaves like x, and a lone ; yields
                    // an empty number and an empty name.
                    value = ((String) valueObj).split(";");
                } else {
                    value = valueObj.toString().split(";");
                }
                String number = "";
                String name = "";
                if (value.length > 0) {
                    number = value[0];
                }
                if (value.length == 1) {
                    name = value[0];
                } else if (value.length > 1) {
                    name = value[1];
                }
                // This replaces the value of an existing key, which is not a structural change, so
                // the entrySet loop keeps running. Money cells are trimmed here too.
                e.put(key, number);
                // Money columns get no name entry, so a name lookup on them returns null.
                if (!newMoneyKeys.contains(key)) {
                    result.put(key + "_" + number, name);
                }
            }

        }
        return result;
    }

    /**
     * The column must be given by its alias. The result is null when no name was recorded, for
     * example for money columns or for a number that is absent from the source.
     */
    protected String getMemberName(Row row, String dimensionNumber) {
        return this.getMemberName(row.getString(dimensionNumber), dimensionNumber);
    }

    protected String getMemberName(String memberNumber, String dimensionNumber) {
        return this.multiDataNameMap.get(dimensionNumber + "_" + memberNumber);
    }

    /**
     * 获取dataset
     *
     * @return
     */
    protected DataSet getDataSet() {
        BigDecimal val;
        Object d;
        // Rewrites every money column of every aliased row in place, using zero when a cell is
        // missing or null, so each row has a numeric value before the DataSet is built.
        for (Map<String, Object> item : multiSourceData) {
            for (String valeCol : multiMoneyKeys) {
                val = new BigDecimal(0);
                d = item.get(valeCol);
                if (Objects.nonNull(d)) {
                    val = TypeUtils.convertValueToDecimal(d.toString());
                }
                item.put(valeCol, val);
            }
        }
        DataSet dataSet = CalculateHelper.createAlgoDataSet(this.multiSourceData, this.multiMoneyKeys);
        return dataSet;
    }

    /**
     * Each condition becomes its own where clause, so conditions combine with AND while the items
     * inside one condition are joined with OR. Items yielding a=1 and a=2 give the clause (a=1) or
     * (a=2). With no conditions, the input DataSet is returned as it came in.
     */
    protected DataSet filter(ExpressionInput input, ExpressionDSEval dsEval, DatasetCalcInfo dsInfo, DataSet dataSet) {
        if (dsEval.getConditions().size() == 0) {
            return dataSet;
        }

        // Built once per call and shared by column resolution and the member filter helper.
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(input.getDmModelId());
        for (ExpressionDSCondition condition : dsEval.getConditions()) {
            // Conditions with a blank column number are skipped, as are conditions whose column
            // the helper cannot resolve.
            if (condition.getColumnNumber() == null || StringUtils.isEmpty(condition.getColumnNumber().trim())) {
                continue;
            }

            DataSetCaclColumn column = ExpressionConditionHelper.getColum(modelStrategyEx, dsInfo, condition);
            if (column == null) {
                continue;
            }
            // Conditions name original columns, but the DataSet only knows the aliases created by
            // init.
            String datasetColumn = getDataSetColumnName(column.getNumber());
            StringBuilder orString = new StringBuilder();
            // Item types other than these four yield an empty string and are ignored, as is any
            // empty filter returned by a helper.
            for (AbstractExpressionConditionItem item : condition.getItems()) {
                String fiterStr = "";
                if (item instanceof ExpressionDSConditionVar) {
                    fiterStr = ExpressionConditionVarHelper.getFilter((ExpressionDSConditionVar) item, column, datasetColumn, input.getDimensionInfos());
                } else if (item instanceof ExpressionDSConditionLike) {
                    fiterStr = ExpressionConditionLikeHelper.getFilter((ExpressionDSConditionLike) item, column, datasetColumn);
                } else if (item instanceof ExpressionDSConditionMember) {
                    fiterStr = ExpressionConditionMemberHelper.getFilter(modelStrategyEx, (ExpressionDSConditionMember) item, column, datasetColumn);
                } else if (item instanceof ExpressionDSConditionOper) {
                    fiterStr = ExpressionConditionOperHelper.getFilter((ExpressionDSConditionOper) item, column, datasetColumn);
                }
                if (StringUtils.isNotEmpty(fiterStr)) {
                    if (orString.length() > 0) {
                        orString.append(" or ");
                    }
                    orString.append("(");
                    orString.append(fiterStr);
                    orString.append(")");
                }
            }

            // If every item produced an empty filter, the condition is dropped rather than applied
            // as an empty where clause.
            if (orString.length() > 0) {
                dataSet = dataSet.where(orString.toString());
            }
        }
        return dataSet;
    }
}
