/*
 * Configures RPT formulas. The dto is tagged RPT_MODEL with a row type, then seven or eight
 * processors are registered, with the total-value one added only for the exact name RPT.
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
import kd.epm.far.business.common.dataset.formulaengine.processor.rpt.filter.RptFilterProcessor;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.far.enums.DataSetTypeEnum;

public class RptParamHandlerImp extends AbsParamHandler {

    public RptParamHandlerImp(List <String> params) {
        super(params);
    }

    void registerProcessors() {
        processors.add(new BaseDataProcessor());
        // Quotes are stripped once at each end before the comparison, so a quoted RPT still
        // matches. When it does, TotalValueProcessor consumes params[2] and RptFilterProcessor
        // moves from params[2] to params[3].
        if ("RPT".equals(params.get(0).replaceAll("^\"|\"$", ""))) {
            processors.add(new TotalValueProcessor());
        }
        processors.add(new RptFilterProcessor());
        processors.add(new MetricValueProcessor());
        processors.add(new GroupProcessor());
        processors.add(new SortProcessor());
        processors.add(new AscProcessor());
        processors.add(new TopProcessor());
    }

    @Override
    public void buildBaseData() {
        dto.setDataSrcType(DataSrcTypeEnum.RPT_MODEL.getType());
        // This runs from the base constructor, ahead of registerProcessors. MUTI anywhere in the
        // raw name selects MULTIPLE_ROW, otherwise SINGLE_VALUED.
        dto.setType(params.get(0).contains("MUTI") ? DataSetTypeEnum.MULTIPLE_ROW.getType() : DataSetTypeEnum.SINGLE_VALUED.getType());
    }

}
