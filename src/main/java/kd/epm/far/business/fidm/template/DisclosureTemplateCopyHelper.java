/*
 * Copies a disclosure report template together with its chapters and, for each chapter, its
 * variables, data sets, modules, HTML body and files, all inside one transaction. copyTempalte
 * clones the template row, resets number, name, audit fields, status and permission class, and
 * saves it; copyChapter then clones each chapter of the old template and hands each old and new
 * chapter id pair to DisclosureCopyHelper. An operation-log entry is written on success and on
 * failure. Any exception marks the whole copy for rollback and is rethrown as a KDBizException
 * carrying only the message.
 */
package kd.epm.far.business.fidm.template;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.fidm.chapter.DisclosureCopyHelper;
import kd.epm.far.business.fidm.chapter.dto.ChapterModuleCopyResult;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.GlobalIdUtil;

/**
 * 披露模板复制
 */
public class DisclosureTemplateCopyHelper {

	/**
	 * 复制财务披露报告模板
	 * @param sourceTemplateDy
	 * @param newNumber
	 * @param newName
	 * @return 新模板id
	 */
	public static long copyTempalte(DynamicObject sourceTemplateDy, String newNumber, String newName){
		long newId = 0;
		try (TXHandle tx = TX.required()){
			try {
				// An empty bos_user object holding just the current user's id serves as the
				// creator and modifier value on the template and on every copied chapter.
				DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
				user.set("id", RequestContext.get().getCurrUserId());

				// One timestamp is shared by all copied rows, so create and modify times match
				// across the template and its chapters.
				Date date = new Date();
				// The same CloneUtils instance is passed down to every chapter and child copy.
				CloneUtils cloneUtils = new CloneUtils(true,true);
				DynamicObject newTemplate = (DynamicObject)cloneUtils.clone(sourceTemplateDy);
				newTemplate.set("number", newNumber);
				newTemplate.set("name", newName);
				newTemplate.set("creator", user);
				newTemplate.set("createtime", date);
				newTemplate.set("modifier", user);
				newTemplate.set("modifytime", date);
				newTemplate.set("status", "0");
				newTemplate.set("permclass", null);

				// Saved before the chapters, which reference newTemplate through their template
				// field.
				SaveServiceHelper.save(new DynamicObject[] {newTemplate});
				long oldTemplateId = sourceTemplateDy.getLong("id");
				copyChapter(cloneUtils, oldTemplateId, newTemplate, user, date);
				newId = newTemplate.getLong("id");

				// Logged against the source template, so the entry shows the model number and the
				// number of the template copied from.
				writeOpLog(OperationResult.SUCCESS, sourceTemplateDy, "fidm");
			} catch (Exception e) {
				// Marks the transaction for rollback, so the template and all rows saved by the
				// chapter copies are undone when the handle closes. The original exception's type
				// and stack trace are dropped, and only its message reaches the caller.
				tx.markRollback();
				writeOpLog(OperationResult.FAILURE, sourceTemplateDy, "fidm");
				throw new KDBizException(e.getMessage());
			}
		}
		return newId;
	}

	/**
	 * 复制模板下的各章节，以及章节下的各个内容
	 * @param cloneUtils
	 * @param oldTemplateId
	 * @param newTemplate
	 */
	private static void copyChapter(CloneUtils cloneUtils, long oldTemplateId, DynamicObject newTemplate,
			DynamicObject user, Date date){
		// Queries only the ids of chapters whose template is the old id, then loads the full
		// chapter objects for them; a template with no chapters yields an empty array and no child
		// copies.
		DynamicObject[] oldChapters = BusinessDataServiceHelper.load(QueryServiceHelper.query("fidm_chapter", "id",
                        new QFilter("template", "=", oldTemplateId).toArray()).stream()
						.map(c->c.getLong("id")).toArray(),
				MetadataServiceHelper.getDataEntityType("fidm_chapter"));
		List<DynamicObject> newValues = new ArrayList<>(oldChapters.length);
		user.set("id", RequestContext.get().getCurrUserId());

		for (DynamicObject dy : oldChapters) {
			DynamicObject newChapter = (DynamicObject) cloneUtils.clone(dy);
			long oldChapterId = dy.getLong("id");
			// The id is generated up front rather than at save time, because the variable, data
			// set, module, HTML and file copies below need newChapterId before the chapters are
			// saved after the loop.
			long newChapterId = GlobalIdUtil.genGlobalLongId();
			newChapter.set("id", newChapterId);
			newChapter.set("template", newTemplate);
			// Preview URL, commit and send-back people and times, and permission class are
			// cleared, and commitstatus is set to A, so the copy carries none of the source
			// chapter's values for these.
			newChapter.set("previewurl", null);
			newChapter.set("creator", user);
			newChapter.set("createtime", date);
			newChapter.set("modifier", user);
			newChapter.set("modifytime", date);
			newChapter.set("commitstatus", "A");
			newChapter.set("commitor", null);
			newChapter.set("committime", null);
			newChapter.set("sendbacker", null);
			newChapter.set("sendbacktime", null);
			newChapter.set("permclass", null);
			newValues.add(newChapter);

			//复制变量，数据集
			DisclosureCopyHelper.copyVariable(cloneUtils, oldChapterId, newChapterId, user, date);
			DisclosureCopyHelper.copyDataSet(cloneUtils, oldChapterId, newChapterId, user, date);
			//复制组件并获取组件的新老对应关系
			List<ChapterModuleCopyResult> moduleMap = DisclosureCopyHelper.copyChapterModule(cloneUtils, oldChapterId,newChapter, user, date,null);
			//复制html正文内容
			DisclosureCopyHelper.copyChapterHtml(oldChapterId, newChapterId, user, date, moduleMap);
			//复制图片内容
			DisclosureCopyHelper.copyChapterFile(oldChapterId, newChapterId, newChapter, moduleMap);
		}
		// All chapter copies are saved in one batch after their children, within the caller's
		// transaction.
		SaveServiceHelper.save(newValues.toArray(new DynamicObject[0]));
	}

	/**
	 * Returns without logging when the template has no model, so such templates leave no op-log
	 * entry on either success or failure.
	 */
	private static void writeOpLog(OperationResult result, DynamicObject template, String appId) {
		DynamicObject model = template.getDynamicObject("model");
		if(Objects.isNull(model)){
			return;
		}
		String templateNumber = template.getString("number");
		AnalysisOpLogParam logParam = new AnalysisOpLogParam()
				.buildOpCategory(OperationCategory.TEMPLATE)
				.buildOpName(OperationName.COPY)
				.buildFormNumber("fidm_templatelist")
				.buildAppId(appId)
				.buildFormatParams(new Object[]{model.getString("number"), templateNumber})
				.buildOpResult(result);
		AnalysisOpLogHelper.writeOperationLog(logParam);
	}
}
