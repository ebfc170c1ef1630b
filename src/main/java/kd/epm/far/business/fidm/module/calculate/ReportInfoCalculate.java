/*
 * Builds the text used to name an exported file or worksheet from a module's "specialMap"
 * settings: an optional prefix followed by one chosen piece of report info. createReportInfo
 * selects that piece. For a date, it reads the year and period from the context dimension members:
 * EB models use one BudgetPeriod member split at its last ".", and other models use separate Year
 * and Period members. It then looks up the period's expmonth and expday and passes them to the
 * formatting overload of getDateStr. The lookup and formatting helpers report invalid input by
 * throwing KDBizException, which createReportInfo turns into a failed CalculateHelper result.
 */
package kd.epm.far.business.fidm.module.calculate;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.common.common.enums.dimension.SysDimensionEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

/**
 * 导出文件名和工作表的编报信息获取方法
 */
public class ReportInfoCalculate {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportInfoCalculate.class);

    /**
     * 编报信息-生成导出文件名和工作表文本
     * 示例：2023年第二季度实体2
     */
    public static JSONObject createReportInfo(Long dmModelId, String modifyname, List<DimensionInfo> dimDefaultMembers, JSONObject moduleProperties) {
        // The result is a failure carrying a message, or a success whose payload holds "text"; an
        // empty or unrecognised rptInfoNumber yields just the prefix, which may itself be an empty
        // string.
        String msg = "";
        String moduleName = moduleProperties.getString("name");
        // 获取编报信息的配置
        JSONObject specialMap = moduleProperties.getJSONObject("specialMap");
        // Without specialMap there is no prefix or info choice to read, so the method stops with a
        // failure message naming the module.
        if (null == specialMap) {
            msg = String.format(ResManager.loadKDString("%s：无编报信息的关键设置，请重新操作报表切片保存。", "ModuleDataGeneralHelper_6", "epm-far-business", new Object[0]),
                    moduleName);
            return CalculateHelper.dataResultFail(msg);
        }
        
        // The model type decides where the date comes from: EB models keep year and period in one
        // BudgetPeriod member, other models in separate Year and Period members.
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        String  modelType = modelStrategyEx.getModel().getModelInfo().getModelType(); 
        
        StringBuilder strText = new StringBuilder();
        String rptPrefix = specialMap.getString("rptPrefix");
        if (StringUtils.isEmpty(rptPrefix) == false) {
            strText.append(rptPrefix);
        }
        // 编报信息：日期格式取自年、期间维度，主体信息取自实体维度
        String rptInfoNumber = specialMap.getString("rptInfoNumber");
        if (StringUtils.isEmpty(rptInfoNumber) == false) {
            if (rptInfoNumber.equals("modifytime")) {
                String rptDateFormatNumber = specialMap.get("rptDateFormatNumber") == null ? "" : specialMap.get("rptDateFormatNumber").toString();
                if (StringUtils.isEmpty(rptDateFormatNumber)) {
                    // With the default "YYYYMMDD", year "FY2023", month 2 and day 31, the text
                    // becomes "20230228" once the day is capped to the month's end.
                    rptDateFormatNumber = "YYYYMMDD";
                }
                String format = "";
                try {
                    if(DisModelTypeEnum.EB.getType().equalsIgnoreCase(modelType)) {
	                    //根据期间维度，取出年期。
	    				DimensionInfo periodDim = getDim(dimDefaultMembers, "BudgetPeriod");
	    				// dmModelId is passed as is here; getEBDateStr resolves the underlying
	    				// model id through its own ModelStrategyEx.
	    				format = getEBDateStr(dmModelId, moduleName, rptDateFormatNumber, periodDim);
                    }else {
	                    String yearNumber = getDimStr(dimDefaultMembers, SysDimensionEnum.Year.getNumber(), true);
	                    String periodNumber = getDimStr(dimDefaultMembers, SysDimensionEnum.Period.getNumber(), true);
	                    // The resolved model id is passed because bcm_periodmembertree is filtered
	                    // by model.id.
	                    format = getDateStr(modelStrategyEx.getModel().getModelInfo().getModelId(), moduleName, rptDateFormatNumber, yearNumber, periodNumber);
                    }
                } catch ( KDBizException kEx) {
                    // Turns the helpers' validation errors into a failed result instead of letting
                    // them propagate to the caller.
                    return CalculateHelper.dataResultFail(kEx.getMessage());
                }
                
                // An empty formatted date adds nothing, leaving only the prefix.
                if (!StringUtils.isEmpty(format)) {
                    strText.append(format);
                }
            } else if (rptInfoNumber.equals("entity.name")) {
                // entity.name appends the first selected Entity member's name, while entity.number
                // appends its code.
                String entityName = getDimStr(dimDefaultMembers, SysDimensionEnum.Entity.getNumber(), false);
                if (!StringUtils.isEmpty(entityName)) {
                    strText.append(entityName);
                }
            } else if (rptInfoNumber.equals("entity.number")) {
                String entityNumber = getDimStr(dimDefaultMembers, SysDimensionEnum.Entity.getNumber(), true);
                if (!StringUtils.isEmpty(entityNumber)) {
                    strText.append(entityNumber);
                }
            } else if (rptInfoNumber.equals("modifyname")) {
            	// modifyname comes from the caller rather than from the dimensions and is appended
            	// only when non-empty.
            	if(StringUtils.isNotEmpty(modifyname)){
            		strText.append(modifyname);
            	}
            }
        }
        JSONObject result = new JSONObject();
        result.put("text", strText.toString());
        return CalculateHelper.dataResultSuccess(result);
    }
    
    /**
     * 通过上下文的维度选择，获取指定维度的number或name
     */
    private static String getDimStr(List<DimensionInfo> dimDefaultMembers, String dimNumber,
        boolean isNumber) {
        // Uses the first member of the dimension with the given number; stays empty when that
        // dimension is absent or has no members, which getDateStr then reports as an invalid year
        // or period.
        String number = "";
        // 通过上下文的维度成员获取维度成员
        DimensionInfo dimInfo = DimensionUtils.getDimByNumber(dimDefaultMembers, dimNumber);
        if (dimInfo != null && dimInfo.getMembers().size() > 0) {
            if (isNumber) {
                // 取number
                number = dimInfo.getMembers().get(0).getNumber();
            } else {
                // 取name
                number = dimInfo.getMembers().get(0).getName();
            }
        }
        return number;
    }

	/**
     * 通过上下文的维度选择，获取指定维度
     */
    private static DimensionInfo getDim(List<DimensionInfo> dimDefaultMembers, String dimNumber) {
        // 通过上下文的维度成员获取维度成员
        DimensionInfo dimInfo = DimensionUtils.getDimByNumber(dimDefaultMembers, dimNumber);
        // May be null when no dimension in the list matches; getEBDateStr checks for that before
        // use.
        return dimInfo;
    }
    
    /**
     * Path for non-EB models: checks the year and period codes, loads the period member by code
     * within the model to get its month and day, then formats them.
     */
    private static String getDateStr(Long modelId, String moduleName, String dateFormat, String yearNumber,
        String periodNumber) {
        String msg = "";
        if (kd.bos.util.StringUtils.isEmpty(yearNumber)) {
            msg = String.format(ResManager.loadKDString("%s：财年参数不合法。", "ModuleDataGeneralHelper_14", "epm-far-business", new Object[0]), moduleName);
            throw new KDBizException(msg);
        }
        if (kd.bos.util.StringUtils.isEmpty(periodNumber)) {
            msg = String.format(ResManager.loadKDString("%s：期间参数不合法。", "ModuleDataGeneralHelper_13", "epm-far-business", new Object[0]), moduleName);
            throw new KDBizException(msg);
        }
        QFilter modelFilter = new QFilter("model.id", "=", modelId);
        QFilter numberFilter = new QFilter("number", "=", periodNumber);
        DynamicObject periodDy = BusinessDataServiceHelper.loadSingleFromCache(
                "bcm_periodmembertree", "id, expday, expmonth",
                new QFilter[] {numberFilter, modelFilter});
        // A missing record means the period code is not found for this model and is reported as an
        // invalid period.
        if (null == periodDy) {
            msg = String.format(ResManager.loadKDString("%s：期间参数不合法。", "ModuleDataGeneralHelper_13", "epm-far-business", new Object[0]), moduleName);
            throw new KDBizException(msg);
        }
        // expmonth and expday fill the MM, Q and DD placeholders, and the month also derives the
        // quarter.
        Integer expmonth = periodDy.getInt("expmonth"); // 月
        Integer expday = periodDy.getInt("expday"); // 日
        return getDateStr(moduleName, dateFormat, yearNumber, periodNumber, expmonth, expday);
    }
    
    /**
     * Path for EB models: the first period member supplies the lookup id, searched in the table
     * named by the dimension's entity name, as well as the year and period codes.
     */
    private static String getEBDateStr(Long dmModelId,  String moduleName, String dateFormat, DimensionInfo periodDim) {
    	String msg = "";
    	String result = "";
    	ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
    	if (null == periodDim || periodDim.getMembers().size() == 0) {
            msg = String.format(ResManager.loadKDString("%s：期间参数不合法。", "ModuleDataGeneralHelper_13", "epm-far-business", new Object[0]), moduleName);
            throw new KDBizException(msg);
        }
    	DimMemberInfo memberInfo = periodDim.getMembers().get(0);
        QFilter modelFilter = new QFilter("model.id", "=", modelStrategyEx.getModel().getModelInfo().getModelId());
        QFilter numberFilter = new QFilter("id", "=", memberInfo.getId());
        DynamicObject periodDy = BusinessDataServiceHelper.loadSingleFromCache(
                periodDim.getEntityName(), "id, expday, expmonth",
                new QFilter[] {numberFilter, modelFilter});
        if (null == periodDy) {
            msg = String.format(ResManager.loadKDString("%s：期间参数不合法。", "ModuleDataGeneralHelper_13", "epm-far-business", new Object[0]), moduleName);
            throw new KDBizException(msg);
        }
        
        // 成员编码形如“年.期间”，按最后一个“.”拆分
        int splitIndex = memberInfo.getNumber().lastIndexOf(".");
        // Everything before the last "." is the year and the rest is the period, so "FY2023.Q_Q2"
        // gives year "FY2023" and period "Q_Q2".
        String yearNumber = memberInfo.getNumber().substring(0, splitIndex);
        String periodNumber = memberInfo.getNumber().substring(splitIndex + 1,memberInfo.getNumber().length());
        
		Integer expmonth = periodDy.getInt("expmonth"); // 月
		Integer expday = periodDy.getInt("expday"); // 日
		return getDateStr(moduleName, dateFormat, yearNumber, periodNumber, expmonth, expday);
    }
    
    /**
     * Placeholders are tested against the original dateFormat but replaced in the running result,
     * so replacement order does not change which placeholders are recognised.
     */
    private static String getDateStr(String moduleName, String dateFormat, String yearNumber,
            String periodNumber, Integer expmonth, Integer expday) {
    	// Formats containing a Chinese character, or exactly "MM" in any case, get unpadded
    	// numbers; others pad values below 10 with a zero, so with month 6 "YYYY年Q季度" gives
    	// "2023年2季度" while "YYYYQ" gives "202302".
    	boolean containChiness = containsChinese(dateFormat);
    	if("MM".equalsIgnoreCase(dateFormat)) {
    		containChiness = Boolean.TRUE;
    	}
        // 日不超过该年该月的最后一天
        int lastDay = getLastday(yearNumber,expmonth, expday);
        // Caps the day at the last day of that month in that year, so day 31 in April becomes 30;
        // getLastday throws when the year is not numeric after removing "FY".
        expday = expday< lastDay ? expday : lastDay;
        // A month and day both of zero leave nothing to format, so the period is rejected.
        if(expmonth == 0 && expday == 0) {
        	String msg = String.format(ResManager.loadKDString("%s：期间参数不合法。", "ModuleDataGeneralHelper_13", "epm-far-business", new Object[0]), moduleName);
            throw new KDBizException(msg);
        }
        // 格式化[年]：YYYY;yyyy 2023
        String result = dateFormat;
        // Only one year placeholder is replaced, with YYYY preferred when both forms appear.
        if (dateFormat.contains("YYYY"))
            result =
                    dateFormat.replace("YYYY", yearNumber.replace("FY", ""));
        else if (dateFormat.contains("yyyy"))
            result =
                    dateFormat.replace("yyyy", yearNumber.replace("FY", ""));
        // 格式化[月]：MM 01 12
        if (dateFormat.contains("MM")) {
            if (containChiness) {
                result = result.replace("MM", Integer.toString(expmonth));
            } else
                result = result.replace("MM",
                        expmonth < 10 ? "0" + expmonth : Integer.toString(expmonth));
        }
        // 格式化[季度]：Q 1 4
        if (dateFormat.contains("Q") && expmonth != 0) {
            int periodNum = 0;
            // 月份转季度
            if (expmonth > 12) {
                periodNum = 4;
            } else {
                // Months 1 to 12 map to quarters by rounding month/3 up, so month 7 gives 3;
                // months above 12 count as the fourth quarter.
                periodNum = (int) Math.ceil((double) expmonth / 3);
            }
            // 季度期间处理：从期间编码中取季度号
            if (periodNumber.contains("Q_Q")) {
                // A quarter period code such as "Q_Q2" overrides the month-derived quarter with
                // the number after "Q_Q".
                periodNum = Integer.parseInt(periodNumber.replace("Q_Q", "").trim());
            }
            // Every "Q" character in the result is replaced, including any inside literal text of
            // the format.
            if (containChiness) {
                result = result.replace("Q", Integer.toString(periodNum));
            } else
                result = result.replace("Q",
                        periodNum < 10 ? "0" + periodNum : Integer.toString(periodNum));
        }
        // 格式化[日]：DD 01 31
        if (dateFormat.contains("DD")) {
            // The day used here is already capped to the month's last day.
            if (containChiness) {
                result = result.replace("DD", Integer.toString(expday));
            } else
                result = result.replace("DD",
                        expday < 10 ? "0" + expday : Integer.toString(expday));
        }
        return result;
    }
    
    /**
     * 判定字符串中是否含有中文
     */
    private static boolean containsChinese(String str) {
        // Matches any character in the range U+4E00 to U+9FA5; a single such character is enough.
        Pattern pattern = Pattern.compile("[\u4E00-\u9FA5]");
        Matcher matcher = pattern.matcher(str);
        return matcher.find();
    }

    /**
     * Strips "FY" from the year and converts the 1-based month to Calendar's 0-based month; any
     * parse or other failure becomes a KDBizException with a fixed invalid-fiscal-year message.
     */
    private static Integer getLastday(String yearNumber, int expmonth, int expday) {
        try {
            int year = Integer.parseInt(yearNumber.replace("FY", ""));
            int monthOfYear = expmonth;
            return getLastDay(year, monthOfYear - 1, expday);
        } catch (Exception ex) {
            String msg = ResManager.loadKDString("财年参数不合法，请检查。", "ModuleDataGeneralHelper_24", "epm-far-business", new Object[0]);
            throw new KDBizException(msg);
        }
    }

    private static int getLastDay(int year, int month, int day) {
        // Clearing first drops the current time's fields so that only year and month decide the
        // answer, e.g. year 2024 with month index 1 gives 29.
        Calendar c = Calendar.getInstance();
        // 先调用c.clear()，避免保留当前时间的其他字段
        c.clear();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        // 得到某年某月最大天数
        int maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DATE, maxDay);
        return c.get(Calendar.DATE);
    }
}
