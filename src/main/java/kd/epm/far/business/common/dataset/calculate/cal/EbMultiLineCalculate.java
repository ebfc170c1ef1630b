/*
 * Runs a multi-line EB dataset calculation on top of EPMCalculate. getResult first builds the
 * formula input in beforeCalculate, then resolves the model from the dataset's source id, calls
 * getReslut in multi-line mode, and post-processes the rows in afterCalculate. Post-processing
 * transforms the rows, applies the top limit, adds calculated columns, joins other data using the
 * dimension values collected in dimMembers, and outside preview combines values with names.
 * beforeCalculate must run before the no-argument getResult, because that method reads input.
 */
package kd.epm.far.business.common.dataset.calculate.cal;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.epm.far.business.common.dataset.calculate.base.IDataSetCalculate;
import kd.epm.far.business.common.dataset.calculate.dto.FormulaBaseInputDto;
import kd.epm.far.business.common.dataset.calculate.input.EbMutiLineInput;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetRowHelper;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.far.model.AnalysisDataHandler;
import kd.epm.far.common.common.Pair;

public class EbMultiLineCalculate extends EPMCalculate implements IDataSetCalculate {

    protected DatasetDto dto;

    private FormulaBaseInputDto input;

    /**
     * Set in getResult from the caller's fill properties; it maps a key column to the column whose
     * value is appended to it.
     */
    protected Map<String, String> fillPropertyMap;

    public EbMultiLineCalculate(DatasetDto dto, boolean fromPreview) {
        this.dto = dto;
        this.fromPreview = fromPreview;
    }

    public Object getResult() {
        DynamicObject model = EbServiceHelper.getModel(dto.getDataSrcId());
        // The model's shownumber is used as the model number passed to the EB service.
        return getReslut(model.getString("shownumber"), dto.getEbDataset(), input, true);
    }

    @Override
    public Object getResult(Map<String, Object> varParams, Map<String, Set<String>> dimParams,
                            AnalysisDataHandler handler, Map<String, String> fillProperty) {
        beforeCalculate(varParams, dimParams, handler);
        fillPropertyMap = fillProperty;
        Object calculate = getResult();
        return afterCalculate(calculate);
    }

    @Override
    public void beforeCalculate(Object... params) {
        input = new EbMutiLineInput().create(dto, params);
    }

    @Override
    public Object afterCalculate(Object...params) {
        List<LinkedHashMap<String, Object>> res = (List<LinkedHashMap<String, Object>>) params[0];
        if (CollectionUtils.isEmpty(res)) {
            return res;
        }
        // Row transformation can empty the list, so emptiness is checked again before the first
        // row is read.
        res = DatasetRowHelper.rowTransferHandler(dto, res, fromPreview);
        if (CollectionUtils.isEmpty(res)) {
            return res;
        }
        res = subList(res, input.getTop());
        addColumns(Collections.emptyMap(), getCalculateList(dto), res);
        // Every column of the first row is declared a string column with no values; the dimension
        // columns are then overwritten with the member values gathered by resultHandler.
        Map<String, Pair<DataType, Set<Object>>> columns = Maps.newHashMapWithExpectedSize(dimMembers.size());
        for (Map.Entry<String, Object> entry : res.get(0).entrySet()) {
            columns.put(entry.getKey(), new Pair<>(DataType.StringType, Collections.emptySet()));
        }
        for (Map.Entry<String, Set<Object>> entry : dimMembers.entrySet()) {
            columns.put(entry.getKey(), new Pair<>(DataType.StringType, entry.getValue()));
        }
        res = join(getJoinList(dto), res, columns);
        if (!fromPreview) {
            Iterator<LinkedHashMap<String, Object>> iterator = res.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> re = iterator.next();
                // With fill properties, a row that lacks the paired column is removed and its
                // remaining pairs are skipped. Otherwise the key column becomes "key;pair", e.g.
                // "E01" and "Head" give "E01;Head".
                if (fillPropertyMap != null && !fillPropertyMap.isEmpty()) {
                    for (Map.Entry<String, String> entry : fillPropertyMap.entrySet()) {
                        if (Objects.isNull(re.get(entry.getValue()))) {
                            iterator.remove();
                            break;
                        }
                        String newValue = re.get(entry.getKey()).toString() + ";" + re.get(entry.getValue()).toString();
                        re.put(entry.getKey(), newValue);
                    }
                    continue;
                }
                // Without fill properties, columns that have entries in numberMap become
                // "number;name", using the names collected in getReslut; other columns are left
                // unchanged.
                for (Map.Entry<String, Object> entry : re.entrySet()) {
                    Map<String, String> map = numberMap.get(entry.getKey());
                    if (Objects.isNull(map)) {
                        entry.setValue(entry.getValue());
                        continue;
                    }
                    entry.setValue(entry.getValue() + ";" + map.get(entry.getValue().toString()));
                }
            }
            return res;
        }
        return res;
    }

    @Override
    public Map<Long, String> getOriException() {
        HashMap<Long, String> returnMap = Maps.newHashMap();
        // Reports the single-dataset exception text under the dataset's id.
        returnMap.put(dto.getId(), getSingleException(dto));
        return returnMap;
    }

    @Override
    public void setHasAllDim(Set<String> hasAllDim) {

    }
}
