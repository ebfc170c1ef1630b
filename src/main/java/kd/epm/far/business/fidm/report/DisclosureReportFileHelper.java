/*
 * Builds downloadable files for disclosure reports and chapters. The batch downloadReport merges
 * each report into a Word document, optionally converts it to PDF, collects the results as zip
 * items and optionally zips them, reporting progress through the consumer. The view-based
 * downloadReport and downloadChapter resolve a single URL and push a "download" client action to
 * the form view. They then write an export operation log against the report's model.
 */
package kd.epm.far.business.fidm.report;

import com.google.common.base.Joiner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureLogHelper;
import kd.epm.far.business.fidm.base.DisclosureZipFileHelper;
import kd.epm.far.business.fidm.base.dto.ZipFileItem;
import kd.epm.far.business.fidm.report.dto.ReportDownloadInput;
import kd.epm.far.business.fidm.report.dto.ReportDownloadResult;
import kd.epm.far.business.fidm.task.dto.TaskMessage;
import kd.epm.far.business.fidm.word.WordToPdfUtils;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.GlobalIdUtil;

/**
 * 信息披露-报告-文件辅助类
 * 
 */
public class DisclosureReportFileHelper {
	protected static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosureReportFileHelper.class);
	/**
	 * Total progress budget for one batch download, divided evenly among the requested reports.
	 */
	private static final Double MaxProcessValue = 10000d;
	
	/**
	 * 下载报告
	 * 
	 * @param input
	 * @param taskConsumer
	 * @return
	 */
	public static ReportDownloadResult downloadReport(ReportDownloadInput input, Consumer<TaskMessage> taskConsumer) {
		// 提示信息
		List<String> msgList = new ArrayList<>(2);
		// 入参
		List<Long> reportIds = input.getReportIds();
		String fileType = input.getFileType();
		// 临时文件
		String timeStr = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The current day's yyyyMMdd stamp is substituted into the localized name template to form
		// the zip name.
		String zipFileName = String.format(ResManager.loadKDString("我的报告%s", "DisclosureReportHelper_4", "epm-far-business"),
				timeStr);
		List<ZipFileItem> zipFileItemList = new ArrayList<>(reportIds.size());

		List<String> fileNames = new ArrayList<>(reportIds.size());
		// Each report's share of the progress budget; for example, 4 reports give 2500 per
		// message. With an empty id list this is a double division by zero, giving Infinity, but
		// the loop then never runs.
		Double chapterProcessValue = MaxProcessValue / reportIds.size();
		for (Long reportId : reportIds) {
			if (taskConsumer != null) {
				// Progress is reported before the report is loaded, so reports skipped below still
				// use up their share of the total.
				taskConsumer.accept(new TaskMessage(chapterProcessValue, ""));
			}

			List<String> strTips = new ArrayList<>(10);
			DynamicObject report = DisclosureReportHelper.getReport(reportId, false);
			// Reports that cannot be loaded are skipped without adding any tip.
			if (report == null) {
				continue;
			}
			String reportName = report.getString("name");
			// 合并报告文件
			String docUrl = DisclosureReportHelper.mergeReport(reportId, strTips);
			for (String tip : strTips) {
				msgList.add(reportName + "：" + tip);
			}
			if (StringUtils.isEmpty(docUrl)) {
				continue;
			}
			// 防止文件命名重复
			if (StringUtils.isEmpty(reportName)) {
				reportName = String.valueOf(GlobalIdUtil.genGlobalLongId());
			}
			// Only first occurrences are recorded in fileNames. A second report named "A" becomes
			// "A" followed by a generated id, which keeps entry names inside the zip distinct.
			if (fileNames.contains(reportName)) {
				reportName = reportName + GlobalIdUtil.genGlobalLongId();
			} else {
				fileNames.add(reportName);
			}
			
			ZipFileItem zipFileItem = new ZipFileItem();
			// 默认是Word
			zipFileItem.setFileName(reportName + ".docx");
			zipFileItem.setUrl(docUrl);
			// The Word entry points at the stored merged document, so it is not flagged as a
			// temporary file. The PDF branch flags its converted output as temporary.
			zipFileItem.setTempFile(false);
			// PDF
			if ("pdf".equalsIgnoreCase(fileType)) {
				String pdfUrl = WordToPdfUtils.getPdfUrl(docUrl, reportName, DisclosureFileHelper.getUrlPrefix());
				zipFileItem.setFileName(reportName + ".pdf");
				zipFileItem.setUrl(pdfUrl);
				zipFileItem.setTempFile(true);
			}

			zipFileItemList.add(zipFileItem);
		}

		String tempUrl = "";
		// When no zip is requested, zipUrl stays empty and callers use the individual zip items
		// instead.
		if (input.isNeedZip()) {
			tempUrl = DisclosureZipFileHelper.zipFile(zipFileName, zipFileItemList, DisclosureFileHelper.getUrlPrefix());
		}
		ReportDownloadResult reportDownloadResult = new ReportDownloadResult();
		reportDownloadResult.setInput(input);
		reportDownloadResult.setTips(msgList);
		reportDownloadResult.setZipFileItems(zipFileItemList);
		reportDownloadResult.setZipUrl(tempUrl);
		return reportDownloadResult;
	}

	/**
	 * 下载报告
	 * 
	 * @param view
	 * @param reportId
	 * @param fileType
	 * @return 下载链接
	 */
	public static String downloadReport(IFormView view, Long reportId, String fileType) {
		DynamicObject report = DisclosureReportHelper.getReport(reportId);
		if (report == null) {
			return "";
		}
		String reportName = report.getString("name");
		List<String> strMessage = new ArrayList<>(2);
		String docUrl = DisclosureReportHelper.mergeReport(reportId, strMessage);
		// An empty merge URL means failure. The error is shown only when a view is supplied, and
		// an empty string is returned.
		if (StringUtils.isEmpty(docUrl)) {
			String errInfo = ResManager.loadKDString("下载报告失败。", "DisclosureReportHelper_2", "epm-far-business");
			if (view != null) {
				view.showErrorNotification(errInfo);
			}
			return "";
		}

		String doownloadUrl = "";
		// 生成pdf
		if ("pdf".equalsIgnoreCase(fileType)) {
			doownloadUrl = WordToPdfUtils.getPdfUrl(docUrl, reportName, DisclosureFileHelper.getUrlPrefix());
		} else {
			doownloadUrl = UrlService.getAttachmentFullUrl(docUrl);
		}
		if (view != null) {
			((IClientViewProxy) view.getService(IClientViewProxy.class)).addAction("download", doownloadUrl);
			// Merge warnings are shown as one message, one per line, after the download action has
			// been queued.
			if (strMessage != null && strMessage.size() > 0) {
				String title = ResManager.loadKDString("文件下载异常信息", "DisclosureReportHelper_5", "epm-far-business");
				view.showMessage(title, Joiner.on("\n").join(strMessage), MessageTypes.Default);
			}
			// The operation log is written only when a view is present. The report is reloaded as
			// a full business object to read its model id.
			DynamicObject reportEx = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
			Long dmModelId = reportEx.getLong("model.id");
			ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
			ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
			DisclosureLogHelper.writeReportOper(OperationResult.SUCCESS, modelInfo,  reportEx, OperationName.EXPORT_REPORT2);
		}
		return doownloadUrl;
	}

	/**
	 * 下载章节
	 * 
	 * @param view
	 * @param reportId
	 * @param chapterId
	 * @param fileType  word/pdf
	 */
	public static void downloadChapter(IFormView view, Long reportId, Long chapterId, String fileType) {
		// The view must not be null, because both the error path and the download path dereference
		// it.
		DynamicObject chapter = QueryServiceHelper.queryOne("fidm_chapter", "id,number,name,previewurl,model.id",
				new QFilter("id", "=", chapterId).toArray());
		if (chapter == null) {
			String errInfo = ResManager.loadKDString("下载章节失败。", "DisclosureReportHelper_3", "epm-far-business");
			view.showErrorNotification(errInfo);
			return;
		}
		// The chapter's preview URL is taken as its stored Word document and passed on without an
		// emptiness check.
		String docUrl = chapter.getString("previewurl");
		String fileName = chapter.getString("name");

		if ("pdf".equalsIgnoreCase(fileType)) {
			String pdfUrl = WordToPdfUtils.getPdfUrl(docUrl, fileName, DisclosureFileHelper.getUrlPrefix());
			((IClientViewProxy) view.getService(IClientViewProxy.class)).addAction("download", pdfUrl);
		} else {
			// Word
			String wordUrl = UrlService.getAttachmentFullUrl(docUrl);
			((IClientViewProxy) view.getService(IClientViewProxy.class)).addAction("download", wordUrl);
		}
		
		// The log entry uses the model of the report loaded by reportId, not the model.id queried
		// with the chapter.
		DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
		Long dmModelId = report.getLong("model.id");
		ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
		ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
		DisclosureLogHelper.writeReportChapter(OperationResult.SUCCESS, modelInfo, report, chapter,  OperationName.EXPORT_REPORT);

	}

}
