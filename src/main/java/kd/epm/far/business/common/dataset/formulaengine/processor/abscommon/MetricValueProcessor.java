/*
 * Stores the unquoted, unescaped parameter as the dataset's value. resolveValue can split text of
 * that form into a list.
 */
package kd.epm.far.business.common.dataset.formulaengine.processor.abscommon;

import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.dataset.dto.DatasetDto;

public class MetricValueProcessor implements IParamProcessor {


    @Override
    public void process(String param, DatasetDto dto) {
       dto.setValue(resolveParam(param));

    }

    /**
     * Splits on unescaped commas and keeps escaped characters literally. Empty pieces between
     * commas are kept but a trailing empty piece is not, so "a,,b" gives a, "", b and "a," gives
     * only a. Null or empty input gives an empty list.
     */
    protected List<String> resolveValue(String param) {
        List<String> values=new ArrayList<>(12);
        if(param ==null || param.isEmpty()){
            return values;
        }
        StringBuilder sb=new StringBuilder();
        char[] chars=param.toCharArray();
        int len=param.length();
        for (int i=0;i<chars.length;i++) {
            char c=param.charAt(i);
            if (c=='\\' && i<len-1) {
                sb.append(param.charAt(++i));
            }else if(c==',') {
                values.add(sb.toString());
                sb.setLength(0);
            }else {
                sb.append(c);
            }
        }
        if(sb.length()>0){
            values.add(sb.toString());
        }
        return values;
    }
}
