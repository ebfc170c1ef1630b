/*
 * Sets the dataset's sort flag from the parameter after its quotes and escapes are removed.
 */
package kd.epm.far.business.common.dataset.formulaengine.processor.abscommon;

import kd.epm.far.business.common.dataset.dto.DatasetDto;

public class AscProcessor implements IParamProcessor{

    @Override
    public void process(String param, DatasetDto dto) {
        String newParam=resolveParam(param);
        dto.setAsc(getAscType(newParam));
    }

    public String getAscType(String param){
        // "1"升序, "2"倒序
        if("desc".equalsIgnoreCase(param)){
            return "2";
        }
        return "1";
    }
}
