/*
 * Parses the parameter into the dataset's top count.
 */
package kd.epm.far.business.common.dataset.formulaengine.processor.abscommon;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.formulaengine.exception.FormulaError;
import kd.epm.far.business.common.dataset.formulaengine.exception.InvalidFormulaException;

public class TopProcessor implements IParamProcessor{


    @Override
    public void process(String param, DatasetDto dto) {
        try{
            // A blank parameter after unquoting sets top to 0. Any other text must parse as an
            // int. Non-numeric or out-of-range text raises CODE_214 with the original parameter,
            // keeping the exception as the cause.
            if(StringUtils.isBlank(resolveParam(param))){
                dto.setTop(0);
                return;
            }
            dto.setTop(Integer.parseInt(resolveParam(param)));
        }catch (Exception e){
            throw new InvalidFormulaException(FormulaError.CODE_214.getCode(),String.format(FormulaError.CODE_214.getMsg(),param),e);
        }

    }
}
