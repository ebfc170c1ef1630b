/*
 * Splits an expression string in one pass into plain-text pieces and dataset-function calls, in
 * source order. A run of letters and digits followed by '(' counts as a call only when
 * ExpressionDsFlagEnum knows the name. The call's text up to the first ')' becomes an
 * ExpressionDSEval, whose quoted arguments give the dataset number, value fields and conditions.
 */
package kd.epm.far.business.common.expression.calculate.ds;

import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.expression.base.AbstractExpressionEval;
import kd.epm.far.business.common.expression.base.ExpressionDsFlagEnum;
import kd.epm.far.business.common.expression.calculate.condition.ExpressionConditionHelper;
import kd.epm.far.business.common.expression.dto.eval.ExpressionDSEval;
import kd.epm.far.business.common.expression.dto.eval.ExpressionTextEval;
import kd.epm.far.business.fidm.util.TypeUtils;

/**
 * 表达式工具类
 */
public class ExpressionDSSplitBindHelper {
	public static List<AbstractExpressionEval> split(String source) {
		List<AbstractExpressionEval> list = new ArrayList<AbstractExpressionEval>(10);
		if (source == null || source.length() == 0) {
			return list;
		}
		// funNameStr collects the current word, textStr collects plain text, and dsParamStr
		// collects a call's arguments once isGetFuncBegin is set.
		boolean isGetFuncBegin = false;
		StringBuilder funNameStr = new StringBuilder();
		StringBuilder dsParamStr = new StringBuilder();
		StringBuilder textStr = new StringBuilder();
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			if (!isGetFuncBegin) {
				if (Character.isDigit(c) || Character.isLetter(c)) {				
					funNameStr.append(c);
					continue;
				} else {
					// Example, for a recognized name F: in "x+F("a")", 'x' and '+' go to text,
					// then "F(" flushes "x+" as text and starts the arguments; funNameStr keeps
					// "F" until the call closes.
					if(c == '(' && isDsFuncName(funNameStr.toString())) {
						isGetFuncBegin = true;
						if (textStr != null && textStr.length() > 0) {
							list.add(new ExpressionTextEval(textStr.toString()));
						}
						dsParamStr = new StringBuilder("(");
						textStr = new StringBuilder();
					}else {
						// A word not opening a known call is moved into the text together with the
						// character that ended it.
						textStr.append(funNameStr).append(c);
						funNameStr = new StringBuilder();
					}	
				}
			}else {
				dsParamStr.append(c);
				// The first ')' closes the call, even one inside quotes or a nested parenthesis.
				if(c == ')') {
					list.add(createDSEntity(source, funNameStr.toString(),dsParamStr.toString()));
					
					isGetFuncBegin = false;
					funNameStr = new StringBuilder();
					dsParamStr = new StringBuilder();
					textStr = new StringBuilder();
				}
			}
		}
		// A trailing word or an unclosed call is emitted as text. Example: "F("a" gives the text
		// "F("a".
		if (textStr.length() > 0 || funNameStr.length() > 0 || dsParamStr.length() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(textStr);
			sb.append(funNameStr);
			sb.append(dsParamStr);
			list.add(new ExpressionTextEval(sb.toString()));
		}
		return list;
	}
	
	private static boolean isDsFuncName(String funNameStr) {
		ExpressionDsFlagEnum expressionDsFlagEnum = ExpressionDsFlagEnum.getByFuncName(funNameStr);
		return expressionDsFlagEnum != null;
	}
	
	private static ExpressionDSEval createDSEntity(String source, String funName,String paramsStr) {
		ExpressionDSEval funcEval = new ExpressionDSEval();
		funcEval.setDsFlagType(ExpressionDsFlagEnum.getByFuncNameEx(funName).getType());
		funcEval.setSource(source);
		
		/*按双引号切割出 数据集编码、值字段、条件*/
		if(paramsStr != null){
			paramsStr=paramsStr.trim();
			// Quoted parts land at odd indexes. Example: ("d","m,n","c") splits into "(", "d",
			// ",", "m,n", ",", "c", ")", giving number "d", fields m and n, and condition text
			// "c".
			String[] arary = paramsStr.split("\"");
			if (arary.length > 1) {
				funcEval.setDsNumber(arary[1].trim());// 数据集编码
			}
			if (arary.length > 3) { // 值字段，多值逗号隔开
				List<String> columns = TypeUtils.splitString(arary[3].trim(), ",");
				funcEval.setMoneySet(columns);
			}
			if (arary.length > 5) {// 条件部分
				funcEval.setConditions(ExpressionConditionHelper.splitDSCondition(arary[5]));
			}
		}
		return funcEval;
	}	
}
