/*
 * Validates a Variable's fields and stops at the first broken rule by throwing KDBizException with
 * a localized message. valid first checks the length and number format that apply to every
 * variable. It then confirms the type is known and is not the dimension type, and applies per-type
 * checks to the default value and enum items. The private helpers checkNotBlank and
 * checkLengthLimit raise the exception for blank or over-long strings. fidmModel is read only for
 * enum-type variables, and nothing is stored between calls.
 */
package kd.epm.far.business.common.variable.util;

import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.dataset.util.DatasetSpecialVarHelper;
import kd.epm.far.business.common.enums.DmVariableTypeEnum;
import kd.epm.far.business.common.util.FarNumberRule;
import kd.epm.far.business.common.variable.dto.Variable;
import kd.epm.far.business.common.variable.dto.VariableEnum;

public class VariableCheckUtil {
	
	private static void checkNotBlank(String s, String msg) {
        if (StringUtils.isBlank(s)) {
            throw new KDBizException(msg);
        }
    }
	
	/**
	 * Rejects s when it has more than len characters, so a string of exactly len passes; s must
	 * not be null, since its length is read directly.
	 */
	private static void checkLengthLimit(int len,String s,String msg) {
		if(s.length() > len) {
			throw new KDBizException(msg);
		}
	}
	
	/**
	 * Checks run in a fixed order, so a variable that breaks several rules is reported only for
	 * the first one reached.
	 */
	public static void valid(Variable var, DynamicObject fidmModel) {
		
		checkLengthLimit(25, var.getNumber(), ResManager.loadKDString("编码字符过长，需控制在25个字符以内。", "VariableCheckUtil_1", "epm-far-business", new Object[0]));
		checkLengthLimit(50, var.getName(), ResManager.loadKDString("名称字符过长，需控制在50个字符以内。", "VariableCheckUtil_2", "epm-far-business", new Object[0]));
		checkLengthLimit(250, var.getDescribe(), ResManager.loadKDString("描述字符过长，需控制在250个字符以内。", "VariableCheckUtil_3", "epm-far-business", new Object[0]));
		checkLengthLimit(250, var.getDefaultValue(), ResManager.loadKDString("默认值字符过长，需控制在250个字符以内。", "VariableCheckUtil_13", "epm-far-business", new Object[0]));
		if(!FarNumberRule.checkNumber(var.getNumber())){
			throw new KDBizException(ResManager.loadKDString("变量编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "VariableService_3", "epm-far-business", new Object[0]));
		}
		
		// The dimension type is rejected here, before the type lookup below, so it gets its own
		// message even though it is a listed type.
		if(DmVariableTypeEnum.DIM.getIndex().equals(var.getType())) {
			throw new KDBizException(ResManager.loadKDString("暂不支持维度类型导入。", "VariableCheckUtil_4", "epm-far-business", new Object[0]));
		}
		 DmVariableTypeEnum[] variableTypes = DmVariableTypeEnum.values();
		 boolean wrongType = true;
		 // The type must equal the index of some DmVariableTypeEnum constant; anything else,
		 // including an unmatched value, ends in the "type does not exist" error.
		 for (DmVariableTypeEnum typeEnum : variableTypes) {
	            if (typeEnum.getIndex().equals(var.getType())) {
	            	wrongType = false;
	            	break;
	            }
		 }
		 if(wrongType) {
			 throw new KDBizException( ResManager.loadKDString("变量类型不存在或设置错误。", "VariableCheckUtil_5", "epm-far-business", new Object[0]));
		 }
		// Only enum-type variables may carry enum items; an empty or null list is accepted for
		// every other type.
		if(!DmVariableTypeEnum.ENUM.getIndex().equals(var.getType())) {
			List<VariableEnum> enumList = var.getEnums();
			if (Objects.nonNull(enumList) && enumList.size() != 0 ) {
				throw new KDBizException( ResManager.loadKDString("非枚举类型变量不能填写枚举项。", "VariableCheckUtil_17", "epm-far-business", new Object[0]));	
			}
		}
		
		if(DmVariableTypeEnum.TEXT.getIndex().equals(var.getType())) {
			if (DatasetSpecialVarHelper.isContainSpecialChar(var.getDefaultValue())){
                throw new KDBizException(ResManager.loadKDString("文本类型变量的默认值不能含有$符。","VariableService_18","epm-far-business", new Object[0]));
			}
		}else if(DmVariableTypeEnum.NUM.getIndex().equals(var.getType())) {
			String numValue = var.getDefaultValue();
			// The first pass allows only an optional leading minus sign followed by digits, dots
			// and commas, so letters or spaces fail early with a character-set message.
			String regEx = "^(-)?[0-9.,]+$";
            Matcher matcher1 = Pattern.compile(regEx).matcher(numValue);
            if(!matcher1.matches()) {
            	throw new KDBizException( ResManager.loadKDString("数值类型默认值仅支持阿拉伯数字，小数点，负数符号和千分位逗号。", "VariableCheckUtil_6", "epm-far-business", new Object[0]));
            }
            // Thousands commas are removed before the structural check, so "-1,234.5" becomes
            // "-1234.5" and matches with four integer digits.
            String cleanNumValue = numValue.replaceAll(",", "");
            // Requires one to thirteen integer digits and at most one decimal point, so "1.2.3"
            // and ",," (which cleans to an empty string) fail here although they passed the first
            // pattern.
            String regex = "^(-)?(\\d{1,13})(\\.\\d+)?$";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher2 = pattern.matcher(cleanNumValue);
             if(!matcher2.matches()) {
 				throw new KDBizException( ResManager.loadKDString("请检查数值类型的默认值是否正常，小数点前的数值限制13位，小数点后保留限制10位，超出将自动保留10位。", "VariableCheckUtil_7", "epm-far-business", new Object[0]));
            }
		}else if(DmVariableTypeEnum.DATE.getIndex().equals(var.getType())) {
			// The pattern only fixes the shape; the strict parse below catches impossible values
			// such as month 13, which fit the shape.
			if(!var.getDefaultValue().matches("^\\d{4}-\\d{2}-\\d{2}$")) {
				throw new KDBizException( ResManager.loadKDString("请检查日期类型的默认值是否有效，日期格式要求为“YYYY-MM-DD”。", "VariableCheckUtil_8", "epm-far-business", new Object[0]));
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // With leniency off, SimpleDateFormat refuses out-of-range fields instead of rolling
            // them into the next month or year.
            sdf.setLenient(false);
            try {
				sdf.parse(var.getDefaultValue());
			} catch (ParseException e) {
				throw new KDBizException( ResManager.loadKDString("请检查日期类型的默认值是否有效，日期格式要求为“YYYY-MM-DD”。", "VariableCheckUtil_8", "epm-far-business", new Object[0]));
			}
		
		}else if(DmVariableTypeEnum.ENUM.getIndex().equals(var.getType())) {
			// Enum-type variables are refused when the model referenced by fidmModel has the
			// entity type name "epm_model".
			if(Objects.equals("epm_model",  fidmModel.getDynamicObject("model").getDataEntityType().getName())) {
				throw new KDBizException( ResManager.loadKDString("目前预算体系不支持枚举类型变量。", "VariableCheckUtil_15", "epm-far-business", new Object[0]));
			}
			List<VariableEnum> enumList = var.getEnums();
			if (Objects.isNull(enumList) || enumList.size() == 0 ) {
				throw new KDBizException( ResManager.loadKDString("枚举类型变量的枚举项不能为空。", "VariableCheckUtil_16", "epm-far-business", new Object[0]));
				
			}
			// Collects enum item numbers; a failed add means a duplicate number, which is
			// rejected.
			Set<String> numSet =  Sets.newHashSet();
			for(VariableEnum enumObject:enumList) {
				checkNotBlank(enumObject.getNumber(), ResManager.loadKDString("枚举项编码不能为空。", "VariableCheckUtil_9", "epm-far-business", new Object[0]));
				checkNotBlank(enumObject.getName(), ResManager.loadKDString("枚举项名称不能为空。", "VariableCheckUtil_10", "epm-far-business", new Object[0]));
				checkLengthLimit(50, enumObject.getNumber(), ResManager.loadKDString("枚举项编码字符过长，需控制在50个字符以内。", "VariableCheckUtil_11", "epm-far-business", new Object[0]));
				checkLengthLimit(50, enumObject.getName(), ResManager.loadKDString("枚举项名称字符过长，需控制在50个字符以内。", "VariableCheckUtil_12", "epm-far-business", new Object[0]));
				
				// Each enum item number must pass the same FarNumberRule check as the variable
				// number.
				if(!FarNumberRule.checkNumber(enumObject.getNumber())){
					throw new KDBizException(ResManager.loadKDString("变量编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "VariableService_3", "epm-far-business", new Object[0]));
				}
				
				if(Objects.nonNull(enumObject.getNumber())) {
					if (!numSet.add(enumObject.getNumber())) {
			            throw new KDBizException(ResManager.loadKDString("枚举项编码不能重复。","VariableService_13","epm-far-business", new Object[0]));
			        }
				}
			}
			// The default value must match one of the collected enum item numbers exactly, with no
			// trimming or case folding.
			if (!numSet.contains(var.getDefaultValue())) {
				throw new KDBizException( ResManager.loadKDString("枚举类型变量默认值仅支持设置为枚举项中的编码。", "VariableCheckUtil_14", "epm-far-business", new Object[0]));
			}
		}
		
	}
}
