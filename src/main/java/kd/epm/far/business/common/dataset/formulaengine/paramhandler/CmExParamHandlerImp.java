/*
 * Configures a handler for CM_EXT-style formulas. The dto is marked with the MERGE_MODEL source
 * and a row type. Then nine or eight processors are registered, with the total-value step added
 * only when the name is exactly CM_EXT.
 */
package kd.epm.far.business.common.dataset.formulaengine.paramhandler;

import java.util.List;

import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.AscProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.BaseDataProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.GroupProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.SortProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.TopProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.TotalValueProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.cm.CmExModelProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.cm.filter.CmExFilterProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.cm.metric.CmEXMetricValueProcessor;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.far.enums.DataSetTypeEnum;

public class CmExParamHandlerImp extends AbsParamHandler {

    public CmExParamHandlerImp(List <String> params) {
        super(params);
    }

    void registerProcessors() {
        processors.add(new BaseDataProcessor());
        processors.add(new CmExModelProcessor());
        // The regex drops one leading and one trailing double quote, so a quoted CM_EXT still
        // matches. Inserting TotalValueProcessor here shifts every later param by one: for
        // example, the filter reads params[4] instead of params[3].
        if ("CM_EXT".equals(params.get(0).replaceAll("^\"|\"$", ""))) {
            processors.add(new TotalValueProcessor());
        }
        processors.add(new CmExFilterProcessor());
        processors.add(new CmEXMetricValueProcessor());
        processors.add(new GroupProcessor());
        processors.add(new SortProcessor());
        processors.add(new AscProcessor());
        processors.add(new TopProcessor());

    }

    @Override
    public void buildBaseData() {
        dto.setDataSrcType(DataSrcTypeEnum.MERGE_MODEL.getType());
        // This runs before registerProcessors. It is a plain substring test on the unstripped
        // name, so quotes around it make no difference.
        dto.setType(params.get(0).contains("MUTI") ? DataSetTypeEnum.MULTIPLE_ROW.getType() : DataSetTypeEnum.SINGLE_VALUED.getType());
    }
}
