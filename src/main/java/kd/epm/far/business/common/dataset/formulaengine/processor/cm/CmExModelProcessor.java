/*
 * Resolves the extension-model number from a formula parameter and looks up that model under the
 * dataset's source model. It records both the model's id and number on the DTO, and an unknown
 * number stops processing with error 208.
 */
package kd.epm.far.business.common.dataset.formulaengine.processor.cm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.formulaengine.exception.FormulaError;
import kd.epm.far.business.common.dataset.formulaengine.exception.InvalidFormulaException;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.IParamProcessor;

public class CmExModelProcessor implements IParamProcessor {
    @Override
    public void process(String param, DatasetDto dto) {
        String newParam = resolveParam(param);
        Long extendsModelId = getExtendsModelId(newParam, dto);
        dto.setExtendsModelId(extendsModelId);
        dto.setExtendsModelNumber(newParam);
    }

    private Long getExtendsModelId(String param, DatasetDto dto){

        // The filter pairs the source model id with the number, so the same number under another
        // model is not matched; only the id field is loaded.
        DynamicObject extendsmodel = BusinessDataServiceHelper.loadSingle("bcm_extendsmodel", "id",
                new QFilter[]{new QFilter("model", "=", dto.getDataSrcId()).and(new QFilter("number", "=", param))});
        if(extendsmodel == null){
            throw new InvalidFormulaException(FormulaError.CODE_208.getCode(), String.format(FormulaError.CODE_208.getMsg(),param));
        }
        return extendsmodel.getLong("id");
    }
}
