/*
 * Checks that the fields of the dto's voucher id can be loaded, then records the resolved
 * parameter as the voucher number. A failing lookup is logged and rethrown as code 220 naming the
 * parameter; the fetched fields themselves are not kept.
 */
package kd.epm.far.business.common.dataset.formulaengine.processor.epm;

import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.formulaengine.exception.FormulaError;
import kd.epm.far.business.common.dataset.formulaengine.exception.InvalidFormulaException;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.IParamProcessor;
import kd.epm.far.business.epm.EPMServiceHelper;

/**
 * @描述 : EPM凭证处理类解析凭证
 */
public class EPMVoucherProcessor implements IParamProcessor {

    @Override
    public void process(String param, DatasetDto dto) {
        String resolveParam = resolveParam(param);
        try {
            EPMServiceHelper.getField(dto.getVoucherId());
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new InvalidFormulaException(FormulaError.CODE_220.getCode(), String.format(FormulaError.CODE_220.getMsg(), resolveParam), e);
        }
        // Reached only when the lookup did not throw.
        dto.setVoucherNumber(resolveParam);
        return;
    }
}
