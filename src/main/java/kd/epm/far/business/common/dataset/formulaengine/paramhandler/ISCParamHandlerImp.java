/*
 * Sets up ISC_METADATA formulas. The dto gets that source and a row type, and eight processors are
 * registered in a fixed order, with ISCTableProcessor second and no total-value step.
 */
package kd.epm.far.business.common.dataset.formulaengine.paramhandler;

import java.util.List;

import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.AscProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.BaseDataProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.GroupProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.SortProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.TopProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.isc.ISCTableProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.isc.filter.ISCFilterProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.isc.metric.ISCMetricValueProcessor;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.far.enums.DataSetTypeEnum;

public class ISCParamHandlerImp extends AbsParamHandler {

    public ISCParamHandlerImp(List <String> params) {
        super(params);
    }

    void registerProcessors() {
        // No name check changes this list, so params[1] through params[8] map one-to-one onto
        // these eight processors. With fewer params, the trailing processors, such as
        // TopProcessor, are not run.
        processors.add(new BaseDataProcessor());
        processors.add(new ISCTableProcessor());
        processors.add(new ISCFilterProcessor());
        processors.add(new ISCMetricValueProcessor());
        processors.add(new GroupProcessor());
        processors.add(new SortProcessor());
        processors.add(new AscProcessor());
        processors.add(new TopProcessor());
    }

    @Override
    public void buildBaseData() {
        dto.setDataSrcType(DataSrcTypeEnum.ISC_METADATA.getType());
        // This is a plain substring test on the name as given, quoted or not: MUTI anywhere gives
        // MULTIPLE_ROW, otherwise SINGLE_VALUED.
        dto.setType(params.get(0).contains("MUTI") ? DataSetTypeEnum.MULTIPLE_ROW.getType() : DataSetTypeEnum.SINGLE_VALUED.getType());
    }

}
