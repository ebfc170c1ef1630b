/*
 * Splits a raw formula parameter string into quoted chunks and validates them. beforeResolve first
 * requires the whole string to start and end with a double quote. It then scans character by
 * character, tracking whether it is inside quotes, and cuts chunks at commas. Finally
 * afterCheckValida requires at least one chunk, each quoted at both ends. Callers such as
 * FormulaStrategy then unquote individual chunks with removeDoubleQuotes.
 */
package kd.epm.far.business.common.dataset.formulaengine;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.far.business.common.dataset.formulaengine.exception.FormulaError;
import kd.epm.far.business.common.dataset.formulaengine.exception.InvalidFormulaException;

public interface IDataFormula {
	
	/**
	 * Splits on a comma only when it lies outside quotes and the next character is a quote, so
	 * "CM","x" gives the chunks "CM" and "x" with their quotes kept. A comma inside quotes
	 * followed by a quote, or outside quotes not followed by one, raises CODE_203 with the comma's
	 * zero-based index and the text gathered so far. Other commas inside quotes stay part of the
	 * chunk.
	 */
	public default List<String> beforeResolve(String paramJson) {
		beforeCheckValida(paramJson);
		int len = paramJson.length();
		List<String> chunks = new ArrayList<>(len);
        boolean inDoubleQuotes = false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            char c = paramJson.charAt(i);
            int nextIdx= (i<len-1)?i+1:i;
            // A backslash and the character after it are copied as a pair, so an escaped quote
            // does not toggle the in-quotes state.
            if (c == '\\' && i <len-1) {
            	//跳过转移字符
                sb.append(c).append(paramJson.charAt(++i));
            }else if (c == '\"') {
            	inDoubleQuotes=!inDoubleQuotes;
                sb.append(c);
            } else if (c == ',' && !inDoubleQuotes &&paramJson.charAt(nextIdx)=='\"') {
            	//双引号外的','
                chunks.add(sb.toString());
                sb.setLength(0);
            } else if (c==',' && ((inDoubleQuotes && paramJson.charAt(nextIdx)=='\"')
            		||(!inDoubleQuotes &&paramJson.charAt(nextIdx)!='\"')) ) {
            	// ,双引号内后紧挨着双引号"   , "内容无双引号
            	// ,双引号外后无紧挨着双引号  内容无双引号
            	throw new InvalidFormulaException(FormulaError.CODE_203.getCode(),  String.format( FormulaError.CODE_203.getMsg(), i,sb.toString()));
            }else {
            	sb.append(c);
            }
        }
		// Flushes the last chunk, which has no comma after it to trigger the split.
		if (sb.length() > 0) {
			chunks.add(sb.toString());
		}
		afterCheckValida(chunks);
		return chunks;
	}
	
	public default void beforeCheckValida(String sourceKey) {
	        if (StringUtils.isEmpty(sourceKey)) {
	            throw new InvalidFormulaException(FormulaError.CODE_202.getCode(),FormulaError.CODE_202.getMsg());
	        }
	        if (!sourceKey.startsWith("\"")) {
	            throw new InvalidFormulaException( FormulaError.CODE_203.getCode(),  String.format( FormulaError.CODE_203.getMsg(), 1,sourceKey));
	        }
	        if (!sourceKey.endsWith("\"")) {
	            throw new InvalidFormulaException( FormulaError.CODE_203.getCode(), String.format( FormulaError.CODE_203.getMsg(),sourceKey.length(),sourceKey));
	        }
	     }

	     /**
	      * Each chunk must itself start and end with a quote: "a"x,"b" splits into "a"x and "b",
	      * and "a"x fails here with CODE_203.
	      */
	     public default void afterCheckValida(List<String> chunks) {
	        if (chunks.isEmpty()) {
	            throw new InvalidFormulaException( FormulaError.CODE_204.getCode(), FormulaError.CODE_204.getMsg());
	        }
	        for (String chunk : chunks) {
	           beforeCheckValida(chunk);
	        }
	     }
	     
	     
	     public default String removeDoubleQuotes(String key) {
	    	 	if (StringUtils.isEmpty(key)) {
		            throw new InvalidFormulaException( FormulaError.CODE_205.getCode(), FormulaError.CODE_205.getMsg());
		        }
		        // Strips only one leading and one trailing quote, so "CM" becomes CM and inner
		        // quotes are kept.
		        return key.replaceAll("^\"|\"$", "");
	     }
}
