/*
 * Computes a multi-value dataset whose stored cells are either single-value dataset references
 * (formulatype "1") or expressions over single values (formulatype "2"), producing a map from each
 * cell's number to its value. Callers go through the four-argument getResult: beforeCalculate
 * builds the input, the no-argument getResult calculates, and afterCalculate rewrites
 * scientific-notation values as plain decimals. Referenced datasets are evaluated by the strategy
 * that CalculateStrategy picks for them, either directly or through a callback given to
 * DatasetMutilExpressionHelper. getOriException separately gathers the expressions of every
 * referenced single-value dataset, keyed by dataset id.
 */
package kd.epm.far.business.common.dataset.calculate.cal;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.far.business.common.dataset.calculate.base.IDataSetCalculate;
import kd.epm.far.business.common.dataset.calculate.dto.MutilValueInputDto;
import kd.epm.far.business.common.dataset.calculate.input.MutilValueInput;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetMutilExpressionHelper;
import kd.epm.far.business.far.model.AnalysisDataHandler;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.LongUtil;

public class MutilValueCalculate implements IDataSetCalculate {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(MutilValueCalculate.class);

    /**
     * Calculation id that is passed to every strategy created for a referenced single-value
     * dataset.
     */
    private Long caclId;
    private DynamicObject dataset;
    private MutilValueInputDto input;

    /**
     * input stays null until beforeCalculate runs, so the no-argument getResult cannot be called
     * first.
     */
    public MutilValueCalculate(Long caclId,DynamicObject dataset){
        this.caclId = caclId;
        this.dataset = dataset;

    }

    /**单值数据集表达式map*/
    private Map<Long,String> singleExpMap = Maps.newHashMap();

    /**计算表达式*/
    private Map<String,String> expressionMap = Maps.newHashMap();

    /**
     * 计算
     */
    public Object getResult(){

        // The dataset is reloaded by the input's id to read its model id, which the expression
        // helper needs.
        Long datasetId = input.getDatasetId();
        DynamicObject dataset = DatasetDataReader.getDataSet(datasetId);
        Long modelId = dataset.getLong("discmodel.id");
        DynamicObject[] excelCellList = getCalList(datasetId);
        Map<String,Object> singleMap = new LinkedHashMap<>(10);
        for (DynamicObject dyn : excelCellList) {
            String id = dyn.getString("id");
            String formulatype = dyn.getString("formulatype");
            // Single-value cells only get a null placeholder here. Expression cells put their
            // formula text into the shared expressionMap, which also holds any entries added
            // earlier by getOriException.
            if("1".equals(formulatype)) {
                singleMap.put(id,null);
            }else if("2".equals(formulatype)) {
                expressionMap.put(id,dyn.getString("formulatext"));
            }
        }

        // The helper calls this for each single-value dataset id found in an expression. It loads
        // that dataset, picks its strategy and evaluates it with the same parameters and default
        // dimension members, passing no handler and no fill properties.
        DatasetMutilExpressionHelper.ICaculateOperation caculateOperation = singleDatasetId -> {
            DynamicObject singleDyn = DatasetDataReader.getDataSet(singleDatasetId);
            IDataSetCalculate strategy = CalculateStrategy.getStrategy(caclId,singleDyn,false);
            return strategy.getResult(input.getParams(),input.getDimDefaultMembers(),null,null);
        };
        Map<String,Object> returnMultiMap = DatasetMutilExpressionHelper.calculate(modelId,expressionMap,caculateOperation);
        Map<String,Object> result = new LinkedHashMap<>(excelCellList.length);
        for (DynamicObject dyn : excelCellList) {
            String id = dyn.getString("id");
            String formulatype = dyn.getString("formulatype");
            String number = dyn.getString("number");
            Long singleDatasetId = dyn.getLong("single.dataset.id");

            // singleMap holds only null placeholders, so every single-value cell is evaluated here
            // against its referenced dataset and stored under the cell number.
            if("1".equals(formulatype)) {
                Object singleResult = singleMap.get(id);
                if(singleResult ==null) {
                    singleResult = CalculateStrategy.getStrategy(caclId,DatasetDataReader.getDataSet(singleDatasetId),false).getResult(input.getParams(),input.getDimDefaultMembers(),null,null);
                    result.put(number,singleResult);
                }
            }else {
                result.put(number,returnMultiMap.get(id));
            }
        }
        return result;
    }



    @Override
    public Object getResult(Map<String, Object> varParams, Map<String, Set<String>> dimParams, AnalysisDataHandler handler, Map<String, String> fillProperty) {
        // The order matters: the input must exist before calculating, and afterCalculate expects
        // the map that getResult returns.
        beforeCalculate(varParams,dimParams);
        Object calculate = getResult();
        return afterCalculate(calculate);
    }

    @Override
    public void beforeCalculate(Object... params) {
        // params arrive as (varParams, dimParams), and MutilValueInput turns them into the input
        // DTO together with the dataset.
        this.input = new MutilValueInput().create(dataset,params);
    }

    @Override
    public Object afterCalculate(Object... params) {
        Map<String, Object> result = (Map<String, Object>) params[0];
        // Any value whose text contains "E" or "e" is parsed and rebuilt from its plain form; for
        // example "1.5E+3" becomes 1500. Text that is not a number, such as "Error", fails to
        // parse, is logged, and is left unchanged.
        for(Map.Entry<String, Object> entry : result.entrySet()) {
            String value = entry.getValue().toString();
            if(value.contains("E") || value.contains("e")) {
                try {
                    entry.setValue(new BigDecimal(new BigDecimal(value).toPlainString()));
                } catch (Exception e) {
                    logger.info("transform exception");
                }
            }
        }
        return result;
    }



    @Override
    public Map<Long, String> getOriException() {
        // Collects, by single-value dataset id, the expression of every single-value dataset this
        // multi-value dataset uses, whether it is referenced directly by a cell or named inside a
        // formula.
        DynamicObject[] dys = getCalList(dataset.getLong("id"));
        for (DynamicObject dyn : dys) {
            Long modelId = dyn.getLong("dataset.discmodel.id");
            String formulatype = dyn.getString("formulatype");
            if("1".equals(formulatype)) {
                Long id = dyn.getLong("single.dataset.id");
                DynamicObject singleDS = DatasetDataReader.getSingleDS(LongUtil.toLong(id));
                singleExpMap.put(id,singleDS.getString("expression"));
            }else if("2".equals(formulatype)) {
                String formulaText = dyn.getString("formulatext");
                expressionMap.put(dyn.getString("id"),formulaText);

                // The formula is split on + - * / and parentheses. For example, "A1+B2*3" yields
                // "A1", "B2" and "3"; only tokens containing a letter count as dataset numbers, so
                // "3" is skipped.
                String[] singleNumbers = formulaText.split("[+\\-*/()]");
                for (String number : singleNumbers) {
                    //判断number是不是单值数据集编码，存在字母则认为是单值数据集编码
                    if(number.matches(".*[a-zA-Z].*")){
                        QFilter filter = new QFilter("dataset.discmodel","=",modelId).and("dataset.number","=",number.trim());
                        Collection<DynamicObject> singleDatasets = DatasetDataReader.getSingleDSs(new QFilter[]{filter});
                        // Each named dataset must exist in the same model; otherwise a
                        // KDBizException reports the missing number.
                        if(singleDatasets.isEmpty()){
                            throw new KDBizException(String.format(ResManager.loadKDString("单值数据集 “%1$s” 不存在。","MutilValueCalculate_2","epm-far-business"), number));
                        }
                        Iterator<DynamicObject> iterator = singleDatasets.iterator();

                        // When several datasets match, only the first one the iterator returns is
                        // used.
                        DynamicObject singleDS = iterator.next();
                        Long id = singleDS.getLong("dataset.id");
                        singleExpMap.put(id,singleDS.getString("expression"));
                    }
                }
            }

        }

        return singleExpMap;
    }

    /**
     * Does nothing; this calculation does not use the all-dimension set.
     */
    @Override
    public void setHasAllDim(Set<String> hasAllDim) {
    }

    /**
     * 获取计算指标数据
     */
    private DynamicObject[] getCalList(Long mulId){
        // Loads the cell rows that belong to the multi-value dataset with the given id.
        QFilter qfilter = new QFilter("dataset.id", "=", mulId);
        DynamicObject[] dyns = DatasetDataReader.getMultiDataSetValues(new QFilter[] { qfilter }).toArray(new DynamicObject[0]);
        return dyns;
    }

}
