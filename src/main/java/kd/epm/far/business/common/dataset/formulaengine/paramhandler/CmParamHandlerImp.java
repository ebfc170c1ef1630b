/*
 * Sets up handling for CM formulas. The dto gets the MERGE_MODEL source and a row type, then seven
 * or eight processors are registered, beginning with the base-data step.
 */
package kd.epm.far.business.common.dataset.formulaengine.paramhandler;

import java.util.List;

import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.AscProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.BaseDataProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.GroupProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.MetricValueProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.SortProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.TopProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.TotalValueProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.cm.filter.CmFilterProcessor;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.far.enums.DataSetTypeEnum;

public class CmParamHandlerImp extends AbsParamHandler {

    public CmParamHandlerImp(List <String> params) {
        super(params);
    }

    void registerProcessors() {
        processors.add(new BaseDataProcessor());
        // Only the exact name CM, after one surrounding pair of double quotes is stripped, adds
        // TotalValueProcessor at position 1. In that case params[2] goes to it and the filter
        // takes params[3]; for any other name the filter takes params[2].
        if ("CM".equals(params.get(0).replaceAll("^\"|\"$", ""))) {
            processors.add(new TotalValueProcessor());
        }
        processors.add(new CmFilterProcessor());
        processors.add(new MetricValueProcessor());
        processors.add(new GroupProcessor());
        processors.add(new SortProcessor());
        processors.add(new AscProcessor());
        processors.add(new TopProcessor());

    }

    @Override
    public void buildBaseData() {
        dto.setDataSrcType(DataSrcTypeEnum.MERGE_MODEL.getType());
        // Any name containing MUTI yields MULTIPLE_ROW, and any other name yields SINGLE_VALUED.
        // This runs before registerProcessors.
        dto.setType(params.get(0).contains("MUTI") ? DataSetTypeEnum.MULTIPLE_ROW.getType() : DataSetTypeEnum.SINGLE_VALUED.getType());
    }
}
