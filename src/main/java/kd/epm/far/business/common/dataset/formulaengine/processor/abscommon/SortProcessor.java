/*
 * Stores the unquoted, unescaped parameter unchanged as the dataset's order-by text.
 */
package kd.epm.far.business.common.dataset.formulaengine.processor.abscommon;

import kd.epm.far.business.common.dataset.dto.DatasetDto;

public class SortProcessor implements IParamProcessor{

    @Override
    public void process(String param, DatasetDto dto) {
        dto.setOrderBy(resolveParam(param));
    }
}
