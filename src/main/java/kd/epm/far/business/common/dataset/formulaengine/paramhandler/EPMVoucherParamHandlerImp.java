/*
 * Prepares EPM_VOUCHER formulas. The dto is tagged with that source and a row type, and seven
 * fixed processors are registered with no total-value step.
 */
package kd.epm.far.business.common.dataset.formulaengine.paramhandler;

import java.util.List;

import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.AscProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.BaseDataProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.GroupProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.SortProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.TopProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.epm.EPMFilterProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.epm.EPMValueProcessor;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.far.enums.DataSetTypeEnum;

public class EPMVoucherParamHandlerImp extends AbsParamHandler {

    public EPMVoucherParamHandlerImp(List <String> params) {
        super(params);
    }

    void registerProcessors() {
        // The order is fixed with no name check. params[1] goes to base data, params[2] to
        // EPMFilterProcessor, params[3] to EPMValueProcessor, and so on up to params[7] for
        // TopProcessor; getObject ignores anything beyond that.
        processors.add(new BaseDataProcessor());
        processors.add(new EPMFilterProcessor());
        processors.add(new EPMValueProcessor());
        processors.add(new GroupProcessor());
        processors.add(new SortProcessor());
        processors.add(new AscProcessor());
        processors.add(new TopProcessor());

    }

    @Override
    public void buildBaseData() {
        dto.setDataSrcType(DataSrcTypeEnum.EPM_VOUCHER.getType());
        // This is a substring test on the raw name: containing MUTI gives MULTIPLE_ROW, otherwise
        // SINGLE_VALUED.
        dto.setType(params.get(0).contains("MUTI") ? DataSetTypeEnum.MULTIPLE_ROW.getType() : DataSetTypeEnum.SINGLE_VALUED.getType());
    }


}
