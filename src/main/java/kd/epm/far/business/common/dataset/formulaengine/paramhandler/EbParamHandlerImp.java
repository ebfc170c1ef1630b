/*
 * Handles EB formulas against the EB_MODEL source. After the dto gets its source and row type,
 * eight or nine processors are registered, with EbDataSetProcessor second. The total-value step is
 * included only for the exact name EB.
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
import kd.epm.far.business.common.dataset.formulaengine.processor.eb.EbDataSetProcessor;
import kd.epm.far.business.common.dataset.formulaengine.processor.eb.filter.EbFilterProcessor;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.far.enums.DataSetTypeEnum;

public class EbParamHandlerImp extends AbsParamHandler {

    public EbParamHandlerImp(List <String> params) {
        super(params);
    }

    void registerProcessors() {
        processors.add(new BaseDataProcessor());
        processors.add(new EbDataSetProcessor());
        // After one leading and one trailing double quote are stripped, only a name equal to EB
        // adds TotalValueProcessor. It then takes params[3] and pushes the filter to params[4];
        // any other name leaves the filter at params[3].
        if ("EB".equals(params.get(0).replaceAll("^\"|\"$", ""))) {
            processors.add(new TotalValueProcessor());
        }
        processors.add(new EbFilterProcessor());
        processors.add(new MetricValueProcessor());
        processors.add(new GroupProcessor());
        processors.add(new SortProcessor());
        processors.add(new AscProcessor());
        processors.add(new TopProcessor());
    }

    @Override
    public void buildBaseData() {
        dto.setDataSrcType(DataSrcTypeEnum.EB_MODEL.getType());
        // This is evaluated before registerProcessors runs. A name containing MUTI gives
        // MULTIPLE_ROW, any other gives SINGLE_VALUED.
        dto.setType(params.get(0).contains("MUTI") ? DataSetTypeEnum.MULTIPLE_ROW.getType() : DataSetTypeEnum.SINGLE_VALUED.getType());
    }
}
