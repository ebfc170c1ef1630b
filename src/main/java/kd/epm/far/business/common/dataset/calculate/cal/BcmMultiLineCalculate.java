/*
 * Computes a multi-line dataset from a consolidation model and shapes the rows for display.
 * getResult builds the input, rewrites it for drilling or linkage and applies the pre-query
 * permission filter, then runs the inherited calculation and hands the rows to afterCalculate.
 * afterCalculate converts the rows, cuts them to the requested row count, adds property and
 * calculated columns, joins other datasets, hides columns and, outside preview, attaches member
 * names or properties. fillBack regroups and re-sorts the calculator's rows when grouping or
 * ordering is configured.
 */
package kd.epm.far.business.common.dataset.calculate.cal;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.orm.util.CollectionUtils;
import kd.epm.far.business.common.dataset.calculate.DataSetArrangeUtil;
import kd.epm.far.business.common.dataset.calculate.base.IDataSetCalculate;
import kd.epm.far.business.common.dataset.calculate.base.IHandlerData;
import kd.epm.far.business.common.dataset.calculate.dto.FormulaBaseInputDto;
import kd.epm.far.business.common.dataset.calculate.dto.FormulaCalculateInputDto;
import kd.epm.far.business.common.dataset.calculate.input.MutiLineInputInput;
import kd.epm.far.business.common.dataset.dto.DataSetResult;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetMemberHelper;
import kd.epm.far.business.common.dataset.util.DatasetRowHelper;
import kd.epm.far.business.far.model.AnalysisDataHandler;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.enums.FacTabFieldDefEnum;

public class BcmMultiLineCalculate extends BcmCalculate implements IDataSetCalculate, IHandlerData {

    /**
     * Built in beforeCalculate and read by the later steps, so beforeCalculate must run first.
     */
    private FormulaBaseInputDto input;
    /**
     * When true, the rows are passed to the row converter as preview rows, and member names and
     * properties are not filled in.
     */
    private boolean fromPreview;

    public BcmMultiLineCalculate(Long calcId, DatasetDto dto, boolean fromPreview) {
        this.calcId = calcId;
        this.dto = dto;
        this.fromPreview = fromPreview;
    }

    /**
     * The order matters. beforeCalculate must fill input before the calculation, and
     * fillPropertyMap must be set before afterCalculate may call fillProperty.
     */
    @Override
    public Object getResult(Map<String, Object> varParams,
                            Map<String, Set<String>> dimParams,
                            AnalysisDataHandler handler,
                            Map<String,String> fillProperty) {
        //计算前处理
        this.beforeCalculate(varParams, dimParams, handler);

        fillPropertyMap=fillProperty;

        // 2. 计算
        Object calculate = this.getResult(input, dto);
        // 3. 后置处理
        return this.afterCalculate(calculate);
    }

    @Override
    public void beforeCalculate(Object... params) {
        //组装输入参数
        input = new MutiLineInputInput().create(dto, params);
        //数据处理联动钻取
        handlerData(dto, input, params[1], params[2]);

        // 2. 权限前置过滤
        beforeSelectPermFilter(input);
    }

    @Override
    public Object afterCalculate(Object... params) {
        List<LinkedHashMap<String, Object>> result = (List<LinkedHashMap<String, Object>>) params[0];
        if (CollectionUtils.isEmpty(result)) {
            return result;
        }
        result = DatasetRowHelper.rowTransferHandler(dto, result, fromPreview);
        if (CollectionUtils.isEmpty(result)) {
            return result;
        }
        //客户端制定行数
        result = subList(result, input.getTop());
        //属性
        Map<String, Pair<String, Map<String, String>>> map = buildPropertyMap(input.getModelId(), input.getPropertyList());
        addColumns(map, getCalculateList(dto), result);
        // Each column of the first row starts as a string column with no member restriction. The
        // loop below then overrides the collected dimensions with the member sets gathered in
        // dimMembers.
        Map<String, Pair<DataType, Set<Object>>> columns = Maps.newHashMapWithExpectedSize(dimMembers.size());
        for (Map.Entry<String, Object> entry : result.get(0).entrySet()) {
            columns.put(entry.getKey(), new Pair(DataType.StringType, Collections.emptySet()));
        }
        // 其他维度
        for (Map.Entry<String, Set<Object>> entry : dimMembers.entrySet()) {
            columns.put(entry.getKey(), new Pair(DataType.StringType, entry.getValue()));
        }

        //多表关联
        result = join(getJoinList(dto), result, columns);
        // 隐藏列
        hideColumn(input.getData(), result);
        // Names or properties are added last, after hiding, so they are applied only to the
        // columns that are kept.
        if (!fromPreview) {
            // 维度成员加上名称
            if (hasProperty(result)) {
                result = DatasetMemberHelper.menberWithName(result, dto.getDataSrcId(), dto.getExtendsModelId());
            } else {
                result = fillProperty(result);
            }
        }
        return result;
    }

    @Override
    public Map<Long, String> getOriException() {
        HashMap<Long, String> returnMap = Maps.newHashMap();
        returnMap.put(dto.getId(), this.getSingleException(dto));
        return returnMap;
    }

    @Override
    public void setHasAllDim(Set<String> hasAllDim) {
        this.hasAllDim = hasAllDim;
    }

    /**
     * 按分组、排序重新整理结果；未选“BP”时去掉“Process”列
     */
    @Override
    protected List<LinkedHashMap<String, Object>> fillBack(FormulaCalculateService calculateService,
                                                           FormulaCalculateInputDto formulaInput, List<LinkedHashMap<String, Object>> result) {
        //计算器获取的是短码,而在分组，过滤条件等是长码，在此做转换.
        List<String> selectList = calculateService.shortConvertToDimNumber(formulaInput.getShortNumber2Num(), Lists.newArrayList(formulaInput.getContent().split(",")));
        // Group and order codes come from the calculator as short numbers and are turned into full
        // dimension numbers so they match the row keys. The order list is converted with the flag
        // set to true, and the group list with it set to false.
        List<String> groupList = calculateService.getNormalNumberList(formulaInput.getShortNumber2Num(), formulaInput.getGroupList(), false);
        List<String> orderList = calculateService.getNormalNumberList(formulaInput.getShortNumber2Num(), formulaInput.getOrderList(), true);
        //过滤条件的数据要存在
        if (!formulaInput.getMemberinAllCols("BP") && !input.getContent().contains("BP")) {
            // The Process column stays only when BP appears among the filter columns or in the
            // expression. This affects only the regrouped output below.
            selectList.remove("Process");
        }

        //不需要重新数据处理
        if (CollectionUtils.isEmpty(groupList) && CollectionUtils.isEmpty(orderList)) {
            // Without grouping or ordering, the calculator's rows are returned as they are.
            return result;
        }

        List<DataSetResult> dataSets=null;
        DataSetArrangeUtil dsau=new DataSetArrangeUtil();
        List<String> measureList=new LinkedList<>();
        measureList.add(FacTabFieldDefEnum.FIELD_MONEY.getField());
        // The money field is the only measure, and it is summed when rows are grouped.
        if (CollectionUtils.isEmpty(groupList)) {
            dataSets = buildDataSetResult(selectList, orderList, result,measureList);
        } else {
            dataSets = buildDataSetResult(groupList, orderList, result,measureList);
            // With grouping, rows that share the same group values are merged into one row by
            // summing the measure.
            dataSets = dsau.groupbySum(dataSets);
        }

        if (!CollectionUtils.isEmpty(orderList)) {
            dsau.sort(dto.getAsc(), dataSets,measureList);
        }

        // The output columns follow the grouping: the group columns when grouped, otherwise every
        // selected column.
        if (CollectionUtils.isEmpty(groupList) ) {
            result = (List) dsau.getResultByDataSet(selectList,dataSets,-1,measureList);
        } else {
            result = (List) dsau.getResultByDataSet(groupList,dataSets,-1,measureList);
        }

        return result;
    }
}
