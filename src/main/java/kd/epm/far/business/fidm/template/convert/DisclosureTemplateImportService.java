/*
 * Imports uploaded Word documents as report template chapters. getWordFile flattens an upload into
 * a list of Word file items, unzipping archives to their .doc and .docx entries. createChapter
 * splits each item into pieces and saves each piece as a new file and a chapter record. Without
 * split mode and with several files, all pieces go into the selected template under one running
 * chapter sequence. Otherwise the first file uses the selected template, and each later file gets
 * a deep copy of it numbered by getNewTemplateNumber. Each chapter is saved in a transaction
 * together with the module repository records its pieces reference, replacing any records that
 * have the same ids.
 */
package kd.epm.far.business.fidm.template.convert;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.module.ModuleServiceHelper;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.base.DisclosureLogHelper;
import kd.epm.far.business.fidm.base.DisclosureZipFileHelper;
import kd.epm.far.business.fidm.base.dto.ZipFileItem;
import kd.epm.far.business.fidm.template.convert.dto.TemplateSplitWordDto;
import kd.epm.far.business.fidm.template.convert.dto.TemplateUploadFile;
import kd.epm.far.business.fidm.template.convert.dto.TemplateUploadParam;
import kd.epm.far.business.fidm.template.convert.dto.TemplateUploadSingleParam;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;

/**
 * 解析word、导入领域对象
 */
public class DisclosureTemplateImportService {
    /**
     * Shared by all calls; the logger is only used when saving a chapter or copying a template fails.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosureTemplateImportService.class);

    /**
     * Extensions passed to the unzip helper as the filter for entries of an uploaded archive.
     */
    public static final List<String> FileTypeFilter = Arrays.asList(".doc", ".docx");

    /**
     * Prefix of generated template numbers; getNewTemplateNumber also uses it in a like query to
     * find the numbers already taken in a model.
     */
    public static final String ReportNumberPrefix = "ReportNumber";

    /**
     * 获取模板的编码
     */
    public static String getNewTemplateNumber(Long dmModelId, int index) {
        // Indexes below 10 get a leading zero, so index 3 gives ReportNumber03 and index 12 gives
        // ReportNumber12.
        String templateNumber = ReportNumberPrefix + (index < 10 ? ("0" + index) : index);
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and(new QFilter("number", "like", ReportNumberPrefix + "%"));
        // Only the number column is read, for every template of the model whose number starts with
        // the prefix; the checks below match these numbers exactly.
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_template", "number", filter.toArray());
        List<String> existNumberList = dys.stream().map(m -> m.getString("number")).collect(Collectors.toList());
        // When the model has no prefixed number, the base number is free.
        if (existNumberList.size() == 0) {
            return templateNumber;
        }
        String baseTemplateNumber = templateNumber;
        int childIndex = 1;
        // When the base number is taken, suffixes are tried from -01 upward until a free one is
        // found: if ReportNumber03 and ReportNumber03-01 exist, the result is ReportNumber03-02.
        // From 10 on there is no padding, as in -10.
        if (existNumberList.contains(templateNumber)) {
            templateNumber = baseTemplateNumber + "-" + (childIndex < 10 ? "0" + childIndex : childIndex);
            while (existNumberList.contains(templateNumber)) {
                childIndex++;
                templateNumber = baseTemplateNumber + "-" + (childIndex < 10 ? "0" + childIndex : childIndex);
            }
            return templateNumber;
        }
        return templateNumber;
    }

    /**
     * Returns Word file items in upload order: an archive contributes its matching entries, and
     * any other file is passed through as one item.
     */
    public static List<ZipFileItem> getWordFile(List<TemplateUploadFile> fileList) {
        List<ZipFileItem> fileItemList = new ArrayList<>(100);
        for (TemplateUploadFile file : fileList) {
            if (".zip".equalsIgnoreCase(file.getFileType())) {
                // Entries are extracted using the .doc/.docx filter and the URL prefix; an archive
                // with no matching entries adds nothing.
                List<ZipFileItem> zipFileItemList = DisclosureZipFileHelper.unzipFile(file.getUrl(), FileTypeFilter, DisclosureFileHelper.getUrlPrefix(), file.getFileType());
                if (zipFileItemList.size() > 0) {
                    fileItemList.addAll(zipFileItemList);
                }
            } else {
                // Non-archive files are not checked against FileTypeFilter here; their temp flag,
                // URL and name are copied as they are.
                ZipFileItem zipFileItem = new ZipFileItem();
                zipFileItem.setTempFile(file.isTempFile());
                zipFileItem.setUrl(file.getUrl());
                zipFileItem.setFileName(file.getFileName());
                fileItemList.add(zipFileItem);
            }
        }
        return fileItemList;
    }

    /**
     * Builds chapters from every uploaded file. Only the first file is imported into the selected
     * template; in split mode every later file gets a copy of that template. Always returns true.
     * Errors propagate; only a file whose source template is missing is skipped.
     */
    public static boolean createChapter(TemplateUploadParam uploadParam) {
        //获取打开word的方式
        String openType = DMConfigServiceHelper.getAndCheckOpenWordEnum();
        // Any configured type other than the WPS plugin type, compared ignoring case, falls back
        // to the web editor. The chosen type is stored on every chapter created below.
        OpenWordEnum openWordEnum = OpenWordEnum.WEB;
        if (OpenWordEnum.WPSPLUGIN.getType().equalsIgnoreCase(openType)) {
            openWordEnum = OpenWordEnum.WPSPLUGIN;
        }
        int index = 0;
        List<TemplateUploadSingleParam> singleParamList = new ArrayList<>(uploadParam.getZipFileItems().size());
        for (ZipFileItem zipFileItem : uploadParam.getZipFileItems()) {
            //每个文件生成单独的导入参数，仅第一个文件使用原模板
            index++;
            TemplateUploadSingleParam singleParam = new TemplateUploadSingleParam();
            singleParam.setSourceTemplateId(uploadParam.getTemplateId());
            singleParam.setTemplateId(null);

            singleParam.setDmModelId(uploadParam.getDmModelId());
            singleParam.setConvertmodule(uploadParam.isConvertmodule());
            singleParam.setSplit(uploadParam.isSplit());
            singleParam.setOpenAfterCreate(uploadParam.isOpenAfterCreate());
            singleParam.setSplititem(uploadParam.getSplititem());
            singleParam.setZipFileItem(zipFileItem);
            // The index is 1-based and also feeds getNewTemplateNumber, so the second file's
            // copied template is numbered ReportNumber02 or a suffixed form of it.
            singleParam.setIndex(index);
            if (index == 1) {
                singleParam.setTemplateId(uploadParam.getTemplateId());
            }
            singleParamList.add(singleParam);
        }
        // Only several files without split mode take this branch. A single file, split or not,
        // goes to the per-file branch and is imported into the selected template.
        if (!uploadParam.isSplit() && uploadParam.getZipFileItems().size() > 1) {
            List<TemplateSplitWordDto> fileDataList = new ArrayList<>(100);
            //所有文件都导入同一个模板
            for (TemplateUploadSingleParam singleParam : singleParamList) {
                // Each file is split with the fixed split item "1" rather than the caller's. Every
                // piece is then renamed after its source file without extension, so chapters here
                // are named after files.
                List<TemplateSplitWordDto> dtoList = DisclosureTemplateSplitFileHelper.splitWord(singleParam.getZipFileItem(), "1", singleParam.isConvertmodule());
                for (TemplateSplitWordDto dto : dtoList) {
                    dto.setFileName(DisclosureFileHelper.getFileNameNotFileType(singleParam.getZipFileItem().getFileName()));
                }
                if (dtoList.size() > 0) {
                    fileDataList.addAll(dtoList);
                }
            }
            //创建章节
            int chapterIndex = 1;
            for (TemplateSplitWordDto fileData : fileDataList) {
                String chapterNumber = getChapterNumber(chapterIndex);
                String chapterName = DisclosureFileHelper.getFileNameNotFileType(fileData.getFileName());
                if (StringUtils.isEmpty(chapterName)) {
                    //给与默认的名称
                    chapterName = ResManager.loadKDString("正文", "DisclosureServiceHelper_27", "epm-far-business");
                }
                // Each piece's bytes are saved as a new file under a fresh id that also becomes
                // the chapter id, and the returned URL is stored on the chapter.
                InputStream finalInputStream = new ByteArrayInputStream(fileData.getFileData());
                Long newChapterId = GlobalIdUtil.genGlobalLongId();
                String url = DisclosureFileHelper.saveAsNew(finalInputStream, "fidm", "fidm_webdesign", newChapterId, chapterName);
                createChapter(uploadParam.getDmModelId(), uploadParam.getTemplateId(), newChapterId, chapterNumber, chapterName, openWordEnum, url, chapterIndex, fileData.getModuleList());
                chapterIndex++;
            }
        } else {
            //循环本次上传文件，创建章节
            for (TemplateUploadSingleParam singleParam : singleParamList) {
                List<TemplateSplitWordDto> fileDataList = new ArrayList<>(100);
                //文件拆分
                fileDataList = DisclosureTemplateSplitFileHelper.splitWord(singleParam.getZipFileItem(), singleParam.getSplititem(), singleParam.isConvertmodule());
                //模板要复制或者使用原模板数据
                if (!LongUtil.isvalidLong(singleParam.getTemplateId())) {
                    //复制模板数据，切换模板数据
                    String templateNumber = getNewTemplateNumber(singleParam.getDmModelId(), singleParam.getIndex());
                    String templateName = DisclosureFileHelper.getFileNameNotFileType(singleParam.getZipFileItem().getFileName());
                    if (StringUtils.isEmpty(templateName)) {
                        //名称为空，使用编码
                        templateName = templateNumber;
                    }
                    // The copy takes the number and name just worked out. Its id is only used if
                    // it is valid, because a missing source template returns 0.
                    Long newTemplateId = copyTempalte(singleParam.getSourceTemplateId(), templateNumber, templateName);
                    if (LongUtil.isvalidLong(newTemplateId)) {
                        singleParam.setTemplateId(newTemplateId);
                    }
                }
                // A file whose source template is missing is skipped with no chapters and no
                // error.
                if (!LongUtil.isvalidLong(singleParam.getTemplateId())) {
                    continue;
                }
                //创建章节
                int chapterIndex = 1;
                for (TemplateSplitWordDto fileData : fileDataList) {
                    String chapterNumber = getChapterNumber(chapterIndex);
                    String chapterName = DisclosureFileHelper.getFileNameNotFileType(fileData.getFileName());
                    if (StringUtils.isEmpty(chapterName)) {
                        //给与默认的名称
                        chapterName = ResManager.loadKDString("正文", "DisclosureServiceHelper_27", "epm-far-business");
                    }
                    InputStream finalInputStream = new ByteArrayInputStream(fileData.getFileData());
                    Long newChapterId = GlobalIdUtil.genGlobalLongId();
                    String url = DisclosureFileHelper.saveAsNew(finalInputStream, "fidm", "fidm_webdesign", newChapterId, chapterName);
                    createChapter(singleParam.getDmModelId(), singleParam.getTemplateId(), newChapterId, chapterNumber, chapterName, openWordEnum, url, chapterIndex, fileData.getModuleList());
                    chapterIndex++;
                }
            }
        }
        return true;
    }

    /**
     * Pads to at least three digits: 7 gives 007, 42 gives 042, 123 stays 123, and 1000 is
     * returned unchanged.
     */
    private static String getChapterNumber(int index) {
        String indexStr = String.valueOf(index);
        if (indexStr.length() == 1) {
            indexStr = "00" + indexStr;
        } else if (indexStr.length() == 2) {
            indexStr = "0" + indexStr;
        }
        return indexStr;
    }

    /**
     * Builds one chapter record for the template, plus one entry row and one module repository
     * record per module JSON, then saves them in one transaction. moduleList must not be null
     * because its size is read first; an empty list gives a chapter with no module rows.
     */
    private static void createChapter(Long dmModelId, Long templateId, Long newChapterId, String chapterNumber, String chapterName, OpenWordEnum openWordEnum, String url, int sequence, List<JSONObject> moduleList) {
        // Used only by the failure log below.
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "fidm_template");
        // The template is checked before anything is built, so a missing template creates no
        // chapter.
        if (template == null) {
            throw new KDBizException(ResManager.loadKDString("报告模板数据不存在。", "DisclosureServiceHelper_7", "epm-far-business"));
        }
        // The loaded template is saved after the chapter, so its modify time advances with each
        // new chapter.
        template.set("modifytime", TimeServiceHelper.now());
        DynamicObject chapter = BusinessDataServiceHelper.newDynamicObject("fidm_chapter");
        chapter.set("id", newChapterId);
        chapter.set("model", template.getLong("model.id"));
        chapter.set("template", templateId);
        chapter.set("number", chapterNumber);
        chapter.set("name", chapterName);
        chapter.set("status", "A");
        chapter.set("enable", "1");
        chapter.set("commitstatus", "A");
        chapter.set("sequence", sequence);
        chapter.set("url", url);
        chapter.set("createtime", new Date());
        chapter.set("creator", RequestContext.get().getUserId());
        // The master id is a fresh global id, separate from the chapter id.
        chapter.set("masterid", GlobalIdUtil.genGlobalLongId());
        chapter.set("savewordtype", openWordEnum.getTypeToInt());
        // The come-from type is derived from the save word type just set, read back as a string.
        chapter.set("comefrom", OpenWordEnum.getComefromByType(chapter.getString("savewordtype")).getType());
        //章节引用模块信息
        DynamicObjectCollection chapterModules = chapter.getDynamicObjectCollection("entryentity");

        List<DynamicObject> moduleDyList = new ArrayList<>(moduleList.size());
        List<Long> moduleIds = new ArrayList<>(moduleList.size());
        int moduleIndex = 1;
        for (JSONObject module : moduleList) {
            // The module id from the JSON is used both as the entry row's module reference and as
            // the repository record's own id.
            Long moduleId = module.getLong("id");
            // The bookmark key is read from the nested bookmark object and defaults to an empty
            // string.
            String bookmarkKey = DisclosureJsonHelper.getValue(module, "bookmark", "key", "");
            //章节引用的模块信息
            DynamicObject chapterModule = new DynamicObject(chapterModules.getDynamicObjectType());
            chapterModule.set("module", moduleId);
            chapterModule.set("key", bookmarkKey);
            // Entry rows are numbered from 1 in module list order.
            chapterModule.set("seq", moduleIndex);
            chapterModule.set("id", GlobalIdUtil.genGlobalLongId());
            chapterModules.add(chapterModule);
            //模块信息-保存报告模板下的模块信息【域代码】
            DynamicObject moduleDy = BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
            moduleDy.set("id", moduleId);
            moduleDy.set("model", dmModelId);
            moduleDy.set("template", templateId);
            moduleDy.set("status", "1");
            moduleDy.set("creator", RequestContext.get().getCurrUserId());
            moduleDy.set("createtime", TimeServiceHelper.now());
            moduleDy.set("modifier", RequestContext.get().getCurrUserId());
            moduleDy.set("modifytime", TimeServiceHelper.now());
            moduleDy.set("number", module.getString("number"));
            moduleDy.set("name", ModuleServiceHelper.converToModuleName(module.getString("name")));
            moduleDy.set("type", module.getString("type"));
            // The data set id is read from the nested dataset object and defaults to 0.
            moduleDy.set("datasetid", DisclosureJsonHelper.getValue(module, "dataset", "id", 0L));
            moduleDy.set("scope", "1");
            // The whole module JSON is kept as the properties text.
            moduleDy.set("properties", module.toJSONString());
            moduleDyList.add(moduleDy);
            moduleIds.add(moduleId);
            moduleIndex++;
        }
        try (TXHandle tx = TX.required()) {
            try {
                // Repository records with the same ids are deleted first, so saving them again
                // replaces records left by an earlier import instead of clashing with them.
                if (moduleIds.size() > 0) {
                    DeleteServiceHelper.delete("fidm_modulerepository", new QFilter[]{new QFilter("id", "in", moduleIds)});
                }
                if (moduleDyList.size() > 0) {
                    SaveServiceHelper.save(moduleDyList.toArray(new DynamicObject[0]));
                }
                // The chapter and then the template are saved after the modules, all inside the
                // same transaction.
                SaveServiceHelper.save(new DynamicObject[]{chapter});
                SaveServiceHelper.save(new DynamicObject[]{template});
            } catch (Exception ex) {
                // Marking rollback undoes the delete and any saves already done in this
                // transaction; the failure is then logged and rethrown as a business exception.
                tx.markRollback();
                logger.error("createChapter error", ex);
                DisclosureLogHelper.writeTemplateChapter(OperationResult.FAILURE, OperationName.SAVE, modelStrategyEx.getModel().getModelInfo(), template, chapter);
                throw new KDBizException(ResManager.loadKDString("创建章节失败，详情请查看详情日志。", "DisclosureServiceHelper_26", "epm-far-business"));
            }
        }
    }

    /**
     * Returns the new template's id, or 0 if the source template is missing. A failed save is
     * rolled back, logged and rethrown as a business exception.
     */
    private static Long copyTempalte(Long sourceTemplateId, String newNumber, String newName) {
        // Stays 0 when the source is missing. The failure log also records 0 if the save throws
        // before the id is read.
        Long newId = 0L;
        DynamicObject sourceTemplateDy = BusinessDataServiceHelper.loadSingle(sourceTemplateId, "fidm_template");
        if (sourceTemplateDy == null) {
            return newId;
        }
        try (TXHandle tx = TX.required()) {
            try {
                //复制模板
                DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
                user.set("id", RequestContext.get().getCurrUserId());
                // One timestamp is shared, so the copy's create and modify times are equal.
                Date date = new Date();
                // 模板信息
                CloneUtils cloneUtils = new CloneUtils(true, true);
                // 深复制
                DynamicObject newTemplate = (DynamicObject) cloneUtils.clone(sourceTemplateDy);
                // The copy gets the caller's number and name and status 0; all other fields come
                // from the cloned source template.
                newTemplate.set("number", newNumber);
                newTemplate.set("name", newName);
                newTemplate.set("creator", user);
                newTemplate.set("createtime", date);
                newTemplate.set("modifier", user);
                newTemplate.set("modifytime", date);
                newTemplate.set("status", "0");
                SaveServiceHelper.save(new DynamicObject[]{newTemplate});
                // The id is read from the copy after saving, and createChapter then uses it as the
                // target template for this file's chapters.
                newId = newTemplate.getLong("id");
                DisclosureLogHelper.writeTemplate("fidm_templatelist", OperationResult.SUCCESS, OperationName.CREATE, newId);
            } catch (Exception ex) {
                tx.markRollback();
                logger.error("copyTempalte error", ex);
                DisclosureLogHelper.writeTemplate("fidm_templatelist", OperationResult.FAILURE, OperationName.CREATE, newId);
                throw new KDBizException(ResManager.loadKDString("创建章节失败，详情请查看详情日志。", "DisclosureServiceHelper_26", "epm-far-business"));
            }
        }
        return newId;
    }
}
