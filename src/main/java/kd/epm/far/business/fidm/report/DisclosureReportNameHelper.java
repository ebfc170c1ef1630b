/*
 * Builds and validates names for disclosure reports stored in fidm_report. createReportName reads
 * the template's naming rule rows and assembles one name for each selected entity member. A name
 * can combine dimension values, literal text, a running sequence number, today's date and the
 * template's name or number. Each built name is checked by the throwing checkReportName, which
 * shares getReportFilter with getMaxDesq. That filter narrows fidm_report by template, model and
 * the selected dimension members. The other two checkReportName overloads validate a new name for
 * an existing report and return a ResultInfo instead of throwing.
 */
package kd.epm.far.business.fidm.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.f7.base.MutilF7DimsionUtils;
import kd.epm.far.business.common.f7.dto.MutilF7DimsionInfo;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.util.FarNumberRule;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.report.dto.ReportNameResult;
import kd.epm.far.common.common.util.DateTimeUtils;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.QFBuilder;

public class DisclosureReportNameHelper {
	private static final String FIELD_MODEL = "model";
	private static final String FIELD_ISPREVIEW = "ispreview";
	private static final String FIELD_NAME = "name";
	private static final String FIELD_BCMENTITY = "bcmentity";
	private static final String FIELD_PERIOD = "period";
	private static final String FIELD_YEAR = "year";
	private static final String FIELD_SCENARIO = "scenario";
	private static final String FIELD_EPMENTITY = "epmentity";
	private static final String FIELD_BUDGETPERIOD = "budgetperiod";
	private static final String FIELD_VERSION = "version";
	private static final String FIELD_DATATYPE = "datatype";

	/**
	 * Throws KDBizException on the first failure it finds: an empty name, a name rejected by
	 * FarNumberRule.checkWordName, a name longer than 100 characters, or a matching fidm_report
	 * row. Because the word check runs before the length check, an overlong name that is also
	 * malformed reports the word-check message.
	 */
	public static void checkReportName(Long dmModelId, Long templateId, List<MutilF7DimsionInfo> mutilF7DimsionInfos, String reportName){
		if (StringUtils.isEmpty(reportName)) {
			throw new KDBizException(ResManager.loadKDString("报告名称不能为空。", "ReportGenerateEditPlugin_1", "epm-far-business", new Object[0]));
		}

        ResultInfo wordNameRes = FarNumberRule.checkWordName(reportName);
        if (!wordNameRes.isSuccess()) {
            throw new KDBizException(wordNameRes.getMessage());
        }
		if (reportName.length() > 100) {
			throw new KDBizException(ResManager.loadKDString("报告名称长度超过限制，最大长度为100。", "ReportServiceHelper_12", "epm-far-business", new Object[0]));
		}

		// The dimension conditions use "in" over every selected member, so a clash with a report
		// of any selected member counts as a duplicate.
		QFBuilder qFilter = getReportFilter(dmModelId,templateId,mutilF7DimsionInfos);
		qFilter.add(new QFilter("name", "=", reportName));

		if (QueryServiceHelper.exists("fidm_report", qFilter.toArray())) {
			throw new KDBizException(ResManager.loadKDString("报告名称已存在。", "ReportGenerateEditPlugin_4", "epm-far-business", new Object[0]));
		}

		}


	/**
	 * The model type picks the report fields to filter on. EB models map the version, budgetPeriod
	 * and entity selections to version, budgetperiod and epmentity. Any other type maps year,
	 * period and entity to year, period and bcmentity. A dimension with no selected members adds
	 * no condition and so leaves the query wider. The template and model conditions are added in
	 * every case.
	 */
	private static QFBuilder getReportFilter(Long dmModelId, Long templateId, List<MutilF7DimsionInfo> mutilF7DimsionInfos){
		ModelInfo modelInfo = new ModelStrategyEx(dmModelId).getModel().getModelInfo();
		QFBuilder reportFilter = new QFBuilder();
		if(DisModelTypeEnum.EB.getType().equalsIgnoreCase(modelInfo.getModelType())){
			List<Long> versionIds = MutilF7DimsionUtils.getMemberId(mutilF7DimsionInfos,"version");
			if(versionIds.size() > 0){
				reportFilter.add(new QFilter(FIELD_VERSION,"in",versionIds));
			}
			List<Long> budgetPeriodIds = MutilF7DimsionUtils.getMemberId(mutilF7DimsionInfos,"budgetPeriod");
			if(budgetPeriodIds.size() > 0){
				reportFilter.add(new QFilter(FIELD_BUDGETPERIOD,"in",budgetPeriodIds));
			}
			List<Long> entityIds = MutilF7DimsionUtils.getMemberId(mutilF7DimsionInfos,"entity");
			if(entityIds.size() > 0){
				reportFilter.add(new QFilter(FIELD_EPMENTITY,"in",entityIds));
			}

		}else{
			List<Long> yearIds = MutilF7DimsionUtils.getMemberId(mutilF7DimsionInfos,"year");
			if(yearIds.size() > 0){
				reportFilter.add(new QFilter(FIELD_YEAR,"in",yearIds));
			}
			List<Long> periodIds = MutilF7DimsionUtils.getMemberId(mutilF7DimsionInfos,"period");
			if(periodIds.size() > 0){
				reportFilter.add(new QFilter(FIELD_PERIOD,"in",periodIds));
			}

			List<Long>  entityIds = MutilF7DimsionUtils.getMemberId(mutilF7DimsionInfos,"entity");
			if(entityIds.size() > 0){
				reportFilter.add(new QFilter(FIELD_BCMENTITY,"in",entityIds));
			}
		}
		reportFilter.add("template","=",templateId);
		reportFilter.add("model","=",dmModelId);

		return reportFilter;
	}


	/**
	 * 生成报告名称
	 */
	public static List<ReportNameResult> createReportName(Long dmModelId, Long templateId, List<MutilF7DimsionInfo> mutilF7DimsionInfos){
		DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId,"fidm_template");
		if(template == null){
			throw new KDBizException(ResManager.loadKDString("报告模板数据不存在。","DisclosureServiceHelper_7", "epm-far-business", new Object[0]));
		}
		// Rows are applied in collection order, and each row appends its text and then its own
		// separator.
		DynamicObjectCollection reportNameRule = template.getDynamicObjectCollection("reportnamedefined");

		if(reportNameRule.size() == 0){
			throw new KDBizException(ResManager.loadKDString("请在报告模板编辑中定义名称规则。","DisclosureServiceHelper_22", "epm-far-business", new Object[0]));
		}
		MutilF7DimsionInfo entityDim = MutilF7DimsionUtils.getDimInfo(mutilF7DimsionInfos,"entity");
		if(entityDim == null || entityDim.getMemberInfos().size() == 0){
			throw new KDBizException(ResManager.loadKDString("组织维度不能为空。","ReportGenerateEditPlugin_5", "epm-far-business", new Object[0]));
		}

		// Numbering starts one above the highest stored desq and rises once for each dsq rule row
		// across all entity members. For example, a stored maximum of 4 with one dsq row and three
		// entities gives 5, 6 and 7.
		int dsq = getMaxDesq(dmModelId,templateId,mutilF7DimsionInfos);
		List<ReportNameResult> reportNameResults = new ArrayList<>(entityDim.getMemberInfos().size());
		for(DimMemberInfo entityMember : entityDim.getMemberInfos()){
			String reportName = "";
			int reportDsq = 0;
			String reportNameStr = "";
			for(DynamicObject reportNameDy : reportNameRule){
				String fieldName = reportNameDy.getString("fieldname");
				// The first three characters of fieldname select the rule kind. A fieldname
				// shorter than three characters makes substring throw, and an unknown prefix
				// appends nothing.
				String fieldType = fieldName.substring(0,3);
				if("dim".equals(fieldType)){
					String dimInfo = fieldName.substring(3, fieldName.length());
					// After "dim" is dropped, the second "/" part, cut at its first "_", is the
					// dimension number. For example, "dimx/period_1" gives "period".
					String dimNumber = dimInfo.split("/")[1];
					dimNumber = dimNumber.split("_")[0];	// 去后缀
					MutilF7DimsionInfo dimsionInfo= MutilF7DimsionUtils.getDimInfo(mutilF7DimsionInfos,dimNumber);
					// A dimension missing from the selections adds neither a value nor a
					// separator.
					if (dimsionInfo == null) {
						continue;
					}
					// Non-entity dimensions use only their first selected member: valuetype "1"
					// appends its number and "2" its name. The entity branch instead uses the
					// current loop member, which is what makes names differ between entities.
					if (!"entity".equalsIgnoreCase(dimNumber)) {
						String valuetype = reportNameDy.getString("valuetype");
						if("1".equals(valuetype)){
							if(dimsionInfo.getMemberInfos().size() > 0){
								String number = dimsionInfo.getMemberInfos().get(0).getNumber();
								reportNameStr += number;
							}
						}else if("2".equals(valuetype)){
							if(dimsionInfo.getMemberInfos().size() > 0){
								String number = dimsionInfo.getMemberInfos().get(0).getName();
								reportNameStr += number;
							}
						}
					}else {
						String valuetype = reportNameDy.getString("valuetype");
						// 取组织成员信息
						if("1".equals(valuetype)){
							String number = entityMember.getNumber();
							reportNameStr += number;
						}else if("2".equals(valuetype)){
							String name = entityMember.getName();
							reportNameStr += name;
						}
					}

					// 分隔符
					reportNameStr = addBreakCombo(reportNameStr, reportNameDy);
					continue;
				}else if("val".equals(fieldType)){
					String value = reportNameDy.getString("value");
					reportNameStr += value;

					// 分隔符
					reportNameStr = addBreakCombo(reportNameStr, reportNameDy);
					continue;
				}else if("dsq".equals(fieldType)){
					reportNameStr += dsq;
					// reportDsq holds the sequence number used in this name. It stays 0 when the
					// template has no dsq row.
					reportDsq = dsq;
					dsq ++;

					// 分隔符
					reportNameStr = addBreakCombo(reportNameStr, reportNameDy);
					continue;
				}else if("dat".equals(fieldType)){
					String valuetype = reportNameDy.getString("valuetype");
					// The formatted date is split on "-". Valuetype "3" appends the day, "4" the
					// month and day, and "5" the year, month and day, all without separators.
					// Other valuetypes append no date text but still get the separator.
					String date = DateTimeUtils.format(new Date(), "yyyy-MM-dd");
					String datesplit[] = date.split("-");
					String day = datesplit[2];
					String month = datesplit[1];
					String year = datesplit[0];
					if("3".equals(valuetype)){
						reportNameStr += day;
					}else if("4".equals(valuetype)){
						reportNameStr += month + day;
					}else if("5".equals(valuetype)){
						reportNameStr += year + month + day;
					}

					// 分隔符
					reportNameStr = addBreakCombo(reportNameStr, reportNameDy);
					continue;
				}else if("tna".equals(fieldType)){
					reportNameStr = reportNameStr + template.getString("name");

					// 分隔符
					reportNameStr = addBreakCombo(reportNameStr, reportNameDy);
					continue;
				}else if("tnm".equals(fieldType)) {
					reportNameStr = reportNameStr + template.getString("number");

					// 分隔符
					reportNameStr = addBreakCombo(reportNameStr, reportNameDy);
				}
			}

			// When every rule produced empty text, the name falls back to the entity name plus "_"
			// plus a generated global id.
			if(!StringUtils.isEmpty(reportNameStr)){
				reportName = reportNameStr;
			}else {
				reportName = entityMember.getName()+"_" + GlobalIdUtil.genGlobalLongId();
			}
			// Each name is checked against saved reports. The first failing name aborts the whole
			// batch by exception, so callers receive either all names or none.
			checkReportName(dmModelId, templateId, mutilF7DimsionInfos,reportName);

			ReportNameResult reportNameResult = new ReportNameResult();
			reportNameResult.setName(reportName);
			reportNameResult.setDesq(reportDsq);
			reportNameResult.setEntityMember(entityMember);
			reportNameResults.add(reportNameResult);

		}
		return reportNameResults;
	}

    /**
     * Returns the highest desq among reports matching the shared filter, plus 1. With no matching
     * rows it returns 1.
     */
    private static int getMaxDesq(Long dmModelId,Long templateId, List<MutilF7DimsionInfo> mutilF7DimsionInfos){
		QFBuilder qfBuilder = getReportFilter(dmModelId,templateId, mutilF7DimsionInfos);
		String selectField = "name,desq";
		DynamicObjectCollection reportList = QueryServiceHelper.query("fidm_report", selectField, qfBuilder.toArray());

		int dsq = 0;
		for(DynamicObject report : reportList){
			if(report.getInt("desq") >= dsq){
				dsq = report.getInt("desq");
			}
		}
		return dsq + 1;
	}


	/**
	 * breakcombo "1" appends "-", "2" appends "." and "3" appends a space. "4" and every other
	 * value append nothing.
	 */
	private static String addBreakCombo(String result, DynamicObject reportName){
		//1横杠；2点号；3空格；其余不加分隔符
		String breakcombo =  reportName.getString( "breakcombo");
		switch (breakcombo) {
			case "1":
				result += "-";
				break;
			case "2":
				result += ".";
				break;
			case "3":
				result += " ";
				break;
			case "4":
				break;
			default:
				break;
		}
		return result;
	}


	/**
	 * 按报告所在的模板、组织及期间等维度校验新报告名称
	 *
	 * @param modelId   模型id
	 * @param report    报告数据
	 * @param newName   新报告名称
	 * @param modelType 模型类型
	 * @return 报告校验信息
	 */
	public static ResultInfo checkReportName(long modelId, DynamicObject report, String newName, String modelType) {

		// Scope for a rename: same model and template, non-preview reports only, and the report's
		// own id excluded, so keeping its current name passes. CM and RPT models also match the
		// report's own bcmentity, year, period and scenario. EB models match epmentity,
		// budgetperiod, version and datatype. Other types compare only model and template.
		List<QFilter> qFilters = new ArrayList<>(10);
		qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
		qFilters.add(new QFilter("template.id", "=", report.getLong("template.id")));
		qFilters.add(new QFilter(FIELD_ISPREVIEW, "=", "0"));
		qFilters.add(new QFilter("id", "!=", report.getLong("id")));
		qFilters.add(new QFilter("name", "=", newName));
		if (DisModelTypeEnum.CM.getType().equals(modelType) ||
				DisModelTypeEnum.RPT.getType().equals(modelType)) {
			qFilters.add(new QFilter(FIELD_BCMENTITY, "=", report.getLong("bcmentity_id")));
			qFilters.add(new QFilter(FIELD_YEAR, "=", report.getLong("year_id")));
			qFilters.add(new QFilter(FIELD_PERIOD, "=", report.getLong("period_id")));
			qFilters.add(new QFilter(FIELD_SCENARIO, "=", report.getLong("scenario_id")));
		} else if (DisModelTypeEnum.EB.getType().equals(modelType)) {
			qFilters.add(new QFilter(FIELD_EPMENTITY, "=", report.getLong("epmentity_id")));
			qFilters.add(new QFilter(FIELD_BUDGETPERIOD, "=", report.getLong("budgetperiod_id")));
			qFilters.add(new QFilter(FIELD_VERSION, "=", report.getLong("version_id")));
			qFilters.add(new QFilter(FIELD_DATATYPE, "=", report.getLong("datatype_id")));
		}
		return checkReportName(newName, qFilters);
	}

	/**
	 * 校验报告名称(字典)
	 *
	 * @param name     报告名称
	 * @param qFilters 复杂查询条件
	 * @return 报告校验信息
	 */
	public static ResultInfo checkReportName(String name, List<QFilter> qFilters) {
		// Unlike the throwing overload, this one returns a failed ResultInfo. Because the length
		// check comes before the query, only names of 1 to 100 characters reach the database. It
		// appends a name condition to the caller's list, so the list must accept additions and is
		// changed after the call.
		if (StringUtils.isEmpty(name)) {
			return ResultInfo.fail(ResManager.loadKDString("报告名称不能为空。", "ReportServiceHelper_11", "epm-far-business", new Object[0]));
		}
		if (name.length() > 100) {
			return ResultInfo.fail(ResManager.loadKDString("报告名称长度超过限制，最大长度为100。", "ReportServiceHelper_12", "epm-far-business", new Object[0]));
		}
		qFilters.add(new QFilter("name", "=", name));
		boolean exists = QueryServiceHelper.exists("fidm_report", qFilters.toArray(new QFilter[0]));
		if (exists) {
			return ResultInfo.fail(ResManager.loadKDString("报告名称已存在。", "ReportServiceHelper_13", "epm-far-business", new Object[0]));
		}
		return ResultInfo.success();
	}

}
