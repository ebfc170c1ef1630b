/*
 * Writes operation-log entries for the "fidm" app that record what was done to templates,
 * chapters, repositories, reports and configuration. Each method builds an AnalysisOpLogParam from
 * a category, an operation name, a form number and ordered format parameters, then hands it to
 * AnalysisOpLogHelper.writeOperationLog. The overloads that take ids load the template or chapter,
 * resolve the model through ModelStrategyEx, and pass the loaded objects to the overloads that
 * take objects. Every method catches its own exceptions and sends them to the shared logger, so a
 * failed log write never reaches the business operation that called it.
 */
package kd.epm.far.business.fidm.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;

public class DisclosureLogHelper {
	
	/**
	 * Records only exceptions raised while building or writing a log entry; every public method
	 * catches into it instead of rethrowing.
	 */
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosureLogHelper.class);

	/**
	 * Resolves the template and its model from the id, then delegates to the object overload. It
	 * returns without logging when the id fails LongUtil.isvalidLong, when no template is found,
	 * or when the template has no valid model id.
	 */
	public static void writeTemplate(String formId,OperationResult result,OperationName operationName,Long templateId) {
		try {
			if (!LongUtil.isvalidLong(templateId)) {
				return;
			}

			DynamicObject template = DisclosureTemplateHelper.getTemplate(templateId,false);
			if (template == null) {
				return;
			}
			// The model id is read through the template's "model" reference; the model number it
			// leads to becomes the first format parameter.
			Long dmModelId = template.getLong("model.id");

			if (!LongUtil.isvalidLong(dmModelId)) {
				return;
			}

			// ModelStrategyEx is built only to obtain the ModelInfo that the object overload
			// requires.
			ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);

			ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
			writeTemplate(formId,result,operationName,modelInfo,template);
		} catch (Exception ex) {
			logger.error("dm log error", ex);
		}
		
	}


	
	/**
	 * Without a ModelInfo nothing is logged, because its number is the first format parameter. A
	 * null template is still logged, with an empty template number.
	 */
	public static void writeTemplate(String formId,OperationResult result,OperationName operationName,ModelInfo modelInfo,DynamicObject template) {
		try {
			if (modelInfo == null) {
				return;
			}
			String templateNumebr = template == null ? "" : template.getString("number");
			

			// The format parameters are passed in this order: model number, then template number.
			AnalysisOpLogParam logParam = new AnalysisOpLogParam()
					.buildOpCategory(OperationCategory.TEMPLATE)
					.buildOpName(operationName)
					.buildFormNumber(formId)
					.buildAppId("fidm")
					.buildFormatParams(new Object[] {modelInfo.getNumber(),templateNumebr})
					.buildOpResult(result);
			AnalysisOpLogHelper.writeOperationLog(logParam);
		} catch (Exception ex) {
			logger.error("dm log error", ex);
		}
	
	}

	/**
	 * Derives both the model and the template from the chapter, so only the chapter id is needed.
	 * It stops if the chapter is missing or if either its model id or its template id is invalid.
	 */
	public static void writeTemplateChapter(OperationResult result,OperationName operationName,Long chapterId) {
		try {
			DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId, false);
			if (chapter == null) {
				return;
			}
			Long dmModelId = chapter.getLong("model.id");

			if (!LongUtil.isvalidLong(dmModelId)) {
				return;
			}
			Long templateId = chapter.getLong("template.id");
			if (!LongUtil.isvalidLong(templateId)) {
				return;
			}
			ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
			ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
			// This lookup can return null; the object overload then logs an empty template number
			// instead of skipping the entry.
			DynamicObject template = DisclosureTemplateHelper.getTemplate(templateId,false);
			writeTemplateChapter(result,operationName,modelInfo,template,chapter);
		} catch (Exception ex) {
			logger.error("dm log error", ex);
		}
	}

	/**
	 * The caller supplies the model, so only the template is taken from the chapter; the chapter's
	 * own model reference is not checked.
	 */
	public static void writeTemplateChapter(OperationResult result,OperationName operationName,ModelInfo modelInfo,Long chapterId) {
		try {
			if (modelInfo == null) {
				return;
			}

			DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId, false);
			if (chapter == null) {
				return;
			}
			Long templateId = chapter.getLong("template.id");

			if (!LongUtil.isvalidLong(templateId)) {
				return;
			}
			DynamicObject template = DisclosureTemplateHelper.getTemplate(templateId,false);
			writeTemplateChapter(result,operationName,modelInfo,template,chapter);
		} catch (Exception ex) {
			logger.error("dm log error", ex);
		}
	}



	/**
	 * The form number is always "fidm_webdesign". The parameters are ordered model number,
	 * template number, chapter number, and each missing object contributes an empty string.
	 */
	public static void writeTemplateChapter(OperationResult result,OperationName operationName,ModelInfo modelInfo,DynamicObject template,DynamicObject chapter) {
		try {
			if (modelInfo == null) {
				return;
			}
		
			String chapterNumber = chapter == null ? "" : chapter.getString("number");
			String templateNumebr = template == null ? "" : template.getString("number");
		    
			AnalysisOpLogParam logParam = new AnalysisOpLogParam()
					.buildOpCategory(OperationCategory.TEMPLATECHAPTER)
					.buildOpName(operationName)
					.buildFormNumber("fidm_webdesign")
					.buildAppId("fidm")
					.buildFormatParams(new Object[] {modelInfo.getNumber(),templateNumebr,chapterNumber})
					.buildOpResult(result);
			AnalysisOpLogHelper.writeOperationLog(logParam);
		} catch (Exception ex) {
			logger.error("dm log error", ex);
		}
	}



	/**
	 * Logs a chapter-repository action under the repository list form, with the model number and
	 * chapter number as parameters.
	 */
	public static void writeChapteRepository(OperationResult result,OperationName operationName,ModelInfo modelInfo,DynamicObject chapter) {
		try {
			if (modelInfo == null) {
				return;
			}
			String chapterNumber = chapter == null ? "" : chapter.getString("number");
			
		    
			AnalysisOpLogParam logParam = new AnalysisOpLogParam()
					.buildOpCategory(OperationCategory.CHAPTEREPOSITORY)
					.buildOpName(operationName)
					.buildFormNumber("fidm_chapterepositorylist")
					.buildAppId("fidm")
					.buildFormatParams(new Object[] {modelInfo.getNumber(),chapterNumber})
					.buildOpResult(result);
			AnalysisOpLogHelper.writeOperationLog(logParam);
		} catch (Exception ex) {
			logger.error("dm log error", ex);
		}
	
	}
	
	/**
	 * Module actions use the COMPONENT_GALLERY category and the "fidm_webdesign" form; a null
	 * module logs an empty number.
	 */
	public static void writeModuleRepository(OperationResult result,OperationName operationName,ModelInfo modelInfo,DynamicObject module) {
		try {
			if (modelInfo == null) {
				return;
			}
			String moduleNumebr = module == null ? "" : module.getString("number");
			
		    
			AnalysisOpLogParam logParam = new AnalysisOpLogParam()
					.buildOpCategory(OperationCategory.COMPONENT_GALLERY)
					.buildOpName(operationName)
					.buildFormNumber("fidm_webdesign")
					.buildAppId("fidm")
					.buildFormatParams(new Object[] {modelInfo.getNumber(),moduleNumebr})
					.buildOpResult(result);
			AnalysisOpLogHelper.writeOperationLog(logParam);
		} catch (Exception ex) {
			logger.error("dm log error", ex);
		}
	
	}
	

	
	/**
	 * Produces the same entry as the overload below, which takes the operation name as its last
	 * argument.
	 */
	public static void writeReportChapter(OperationResult result, OperationName operationName,ModelInfo modelInfo,DynamicObject report, DynamicObject chapter) {
		try {
			if (modelInfo == null) {
				return;
			}
		
			String chapterNumber = chapter == null ? "" : chapter.getString("number");
			// Reports are identified by name rather than number, and the name is passed through
			// TypeUtils.toPinYinString before it is logged.
			String reportName = report == null ? "" : report.getString("name");
		    
			AnalysisOpLogParam logParam = new AnalysisOpLogParam()
					.buildOpCategory(OperationCategory.REPORT)
					.buildOpName(operationName)
					.buildFormNumber("fidm_webreport_edit")
					.buildAppId("fidm")
					.buildFormatParams(new Object[] {modelInfo.getNumber(),TypeUtils.toPinYinString(reportName),chapterNumber})
					.buildOpResult(result);
			AnalysisOpLogHelper.writeOperationLog(logParam);
		} catch (Exception ex) {
			logger.error("dm log error", ex);
		}

	}

	/**
	 * Same entry as the overload above: REPORT category, the "fidm_webreport_edit" form, and
	 * parameters model number, converted report name, chapter number.
	 */
	public static void writeReportChapter(OperationResult result, ModelInfo modelInfo,DynamicObject report,
										  DynamicObject chapter, OperationName operate) {
		try {
			if (modelInfo == null) {
				return;
			}

			String chapterNumber = chapter == null ? "" : chapter.getString("number");
			String reportName = report == null ? "" : report.getString("name");

			AnalysisOpLogParam logParam = new AnalysisOpLogParam()
					.buildOpCategory(OperationCategory.REPORT)
					.buildOpName(operate)
					.buildFormNumber("fidm_webreport_edit")
					.buildAppId("fidm")
					.buildFormatParams(new Object[] {modelInfo.getNumber(),TypeUtils.toPinYinString(reportName),chapterNumber})
					.buildOpResult(result);
			AnalysisOpLogHelper.writeOperationLog(logParam);
		} catch (Exception ex) {
			logger.error("dm log error", ex);
		}

	}

	/**
	 * Logs a report operation with the parameters model number, year, period, organisation and
	 * converted report name; a null report yields empty strings for all of them.
	 */
	public static void writeReportOper(OperationResult result,ModelInfo modelInfo,DynamicObject report, OperationName operate) {
		try {
			if (modelInfo == null) {
				return;
			}
			String reportName = report == null ? "" : report.getString("name");
			String year = report == null ? "" : report.getString("year.number");
			String period = report == null ? "" : report.getString("period.number");
			String org = report == null ? "" : report.getString("bcmentity.number");
			// The period and organisation each fall back to a second field when the first is
			// empty. For example, if period.number is "" and budgetperiod.number is "P1", then
			// "P1" is logged; if both are empty, "" is logged.
			if (StringUtils.isEmpty(period)){
				period = (report == null ? "" : report.getString("budgetperiod.number"));
			}
			if (StringUtils.isEmpty(org)){
				org = (report == null ? "" : report.getString("epmentity.number"));
			}

			AnalysisOpLogParam logParam = new AnalysisOpLogParam()
					.buildOpCategory(OperationCategory.REPORT)
					.buildOpName(operate)
					.buildFormNumber("fidm_webreport_edit")
					.buildAppId("fidm")
					.buildFormatParams(new Object[] {modelInfo.getNumber(),year,period,org,TypeUtils.toPinYinString(reportName)})
					.buildOpResult(result);
			AnalysisOpLogHelper.writeOperationLog(logParam);
		} catch (Exception ex) {
			logger.error("dm log error", ex);
		}

	}

	/**
	 * Records report generation under the TEMPLATE category. The operation name is always
	 * GENERALMYREPORT, whatever the caller is doing.
	 */
	public static void writeReportCreate(OperationResult result,ModelInfo modelInfo,DynamicObject template,Long reportId) {
		try {
			
			// The report is loaded from "fidm_report" before the ModelInfo check, so this load
			// runs even when no entry is written.
			DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId,"fidm_report");

			if (modelInfo == null) {
				return;
			}
			String templateNumebr = template == null ? "" : template.getString("number");
			String templateName = template == null ? "" : template.getString("name");
			String reportName = report == null ? "" : report.getString("name");
			String year = report == null ? "" : report.getString("year.number");
			String period = report == null ? "" : report.getString("period.number");
			String org = report == null ? "" : report.getString("bcmentity.number");
			// These fallbacks are the same as in writeReportOper: budgetperiod replaces an empty
			// period, and epmentity replaces an empty bcmentity.
			if (StringUtils.isEmpty(period)){
				period = (report == null ? "" : report.getString("budgetperiod.number"));
			}
			if (StringUtils.isEmpty(org)){
				org = (report == null ? "" : report.getString("epmentity.number"));
			}
			// Six parameters, in this order: model number, template number, year, period,
			// organisation, converted report name. The template name read above is not among them.
			AnalysisOpLogParam logParam = new AnalysisOpLogParam()
					.buildOpCategory(OperationCategory.TEMPLATE)
					.buildOpName(OperationName.GENERALMYREPORT)
					.buildFormNumber("fidm_report_generate")
					.buildAppId("fidm")
					.buildFormatParams(new Object[] {modelInfo.getNumber(),templateNumebr,year,period,org,TypeUtils.toPinYinString(reportName)})
					.buildOpResult(result);
			AnalysisOpLogHelper.writeOperationLog(logParam);
		} catch (Exception ex) {
			logger.error("dm log error", ex);
		}

	}

	/**
	 * Writes one separate entry per catalog element, each with the model number and that element's
	 * number.
	 */
	public static void writeTemplateCataLog(OperationResult result, OperationName operationName,ModelInfo modelInfo,DynamicObject[] templateCataLog) {
		try {
			if (modelInfo == null) {
				return;
			}

			// A null array throws inside the try and is only logged. An exception on one element
			// also stops the entries for every element after it.
			for (DynamicObject dyn : templateCataLog) {
				String catalogNumber = dyn == null ? "" : dyn.getString("number");
				AnalysisOpLogParam logParam = new AnalysisOpLogParam()
						.buildOpCategory(OperationCategory.TEMPLATE)
						.buildOpName(operationName)
						.buildFormNumber("fidm_templatelist")
						.buildAppId("fidm")
						.buildFormatParams(new Object[] {modelInfo.getNumber(),catalogNumber})
						.buildOpResult(result);
				AnalysisOpLogHelper.writeOperationLog(logParam);
			}
		} catch (Exception ex) {
			logger.error("dm log error", ex);
		}

	}

	/**
	 * Has no ModelInfo check. Both values go into the MODEL-category entry exactly as given, nulls
	 * included.
	 */
	public static void writeConfigLog(OperationResult result,OperationName operationName,String firstValue,String secondValue) {
		try {
			AnalysisOpLogParam logParam = new AnalysisOpLogParam()
					.buildOpCategory(OperationCategory.MODEL)
					.buildOpName(operationName)
					.buildFormNumber("fidm_configsetting")
					.buildAppId("fidm")
					.buildFormatParams(new Object[] {firstValue,secondValue})
					.buildOpResult(result);
			AnalysisOpLogHelper.writeOperationLog(logParam);
		} catch (Exception ex) {
			logger.error("dm log error", ex);
		}

	}

}
