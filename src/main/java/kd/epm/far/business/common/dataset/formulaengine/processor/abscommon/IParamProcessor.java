/*
 * Shared contract and string helpers for processors that each turn one formula parameter into
 * fields of a DatasetDto. Implementations call resolveParam, or the quote check and unquote steps,
 * before their own parsing. Escape handling is the same across them: a backslash makes the next
 * character literal.
 */
package kd.epm.far.business.common.dataset.formulaengine.processor.abscommon;

import java.util.Arrays;
import java.util.List;

import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.formulaengine.exception.FormulaError;
import kd.epm.far.business.common.dataset.formulaengine.exception.InvalidFormulaException;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

public interface IParamProcessor {

    WatchLogger log=BcmLogFactory.getWatchLogInstance(true,IParamProcessor.class);
    /**
     * These characters carry syntax in filter text, and the parsers drop them unless they are
     * escaped.
     */
    List<String> SYSTEM_KEYS = Arrays.asList("{", "}", "[", "]", ".", ",","\"","*");
    /**
     * A single character here starts an operator. The two-character entries are the only pairs
     * accepted.
     */
    List<String> OPERATOR_KEYS = Arrays.asList( "<", ">", "=", "<>", ">=", "<=","%");

    /**
     * 参数转化处理
     * @param param
     * @param dto
     */
    void process(String param, DatasetDto dto);

    /**
     * 参数转化处理前的检查
     *
     */
    default void beforeCheck(String paramStr){
       if(!checkParamStr(paramStr)) {
           throw new InvalidFormulaException(FormulaError.CODE_205.getCode(), FormulaError.CODE_205.getMsg());
       }
    }

    /**
     * 检查入参是否合法
     *
     */
    default boolean checkParamStr(String paramStr){
       // Only a leading and a trailing double quote are checked, and a lone quote character
       // satisfies both.
       if (paramStr.startsWith("\"") && paramStr.endsWith("\"")) {
            return true;
        }
        return false;
    }

    /**
     *  删除""
     */
    default String removeDoubleQuotes(String paramStr){
        // Removes at most one quote at each end.
        paramStr=paramStr.replaceAll("^\"|\"$","");
        return paramStr;
    }

    /**
     * Example: "a\,b" with its quotes gives a,b. A final lone backslash is kept as it is.
     */
    default String resolveParam(String sourcekey) {
        String sk=removeDoubleQuotes(sourcekey);
        StringBuilder sb=new StringBuilder();
        int len=sk.length();
        for (int i=0;i<len;i++) {
            char c=sk.charAt(i);
            if (c=='\\' && i<len-1) {
                sb.append(sk.charAt(++i));
            }else {
                sb.append(sk.charAt(i));
            }
        }
        return sb.toString();
    }

}
