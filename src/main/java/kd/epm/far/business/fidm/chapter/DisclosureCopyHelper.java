/*
 * Copies a disclosure chapter and the records attached to it into an existing target chapter
 * record: its variables, its datasets with their single, variable and multivalue child rows, the
 * modules it embeds, its design HTML record and its Word document. copyChapter runs these steps
 * inside one transaction. copyChapterModule clones each module under a fresh id and bookmark name
 * and returns a list of ChapterModuleCopyResult pairs. copyChapterHtml uses that list for text
 * substitution, and copyChapterFile uses it, through changeParagraph, to rename bookmarks in the
 * document. changeParagraph writes the Word bookmark ids it assigns back into those shared result
 * objects so that matching bookmark ends can be remapped. The copyVariable overload that takes a
 * number and a name is a separate entry point that clones one variable outside any chapter.
 */
package kd.epm.far.business.fidm.chapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.xwpf.NiceXWPFDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.WordDataType;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.ICopyOperation;
import kd.epm.far.business.fidm.chapter.dto.ChapterModuleCopyResult;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.business.fidm.web.WebHtmlService;
import kd.epm.far.business.fidm.word.WordConvert;
import kd.epm.far.business.fidm.word.dto.IWordOperation;
import kd.epm.far.business.fidm.word.helper.WordBookmarkHelper;
import kd.epm.far.business.fidm.word.helper.WordNodeHelper;
import kd.epm.far.business.fidm.word.helper.WordRepairHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.GlobalIdUtil;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTMarkupRange;

/**
 * Holds only static members, so every call works on its arguments and the database and keeps no
 * state of its own between calls.
 */
public class DisclosureCopyHelper {

    /**
     * Used by copyChapter and copyChapterHtml to log failures together with their stack traces.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosureCopyHelper.class);

    /**
     * Both ids must refer to existing fidm_chapter records; if either load returns null, the
     * method returns without copying anything or throwing. The target chapter is changed in memory
     * by the steps below and saved once at the end.
     */
    public static void copyChapter(Long oldChapterId, Long newChapterId) {
        DynamicObject oldChapterDy = BusinessDataServiceHelper.loadSingle(oldChapterId,"fidm_chapter");
        if(oldChapterDy == null)
        {
            return;
        }
        DynamicObject newChapterDy = BusinessDataServiceHelper.loadSingle(newChapterId,"fidm_chapter");
        if(newChapterDy == null)
        {
            return;
        }
        // One clone helper, one user reference and one timestamp are shared by every step, so all
        // copied records carry the same creator, modifier and dates.
        CloneUtils cloneUtils = new CloneUtils(true, true);
        // Only the id is set: this is a reference to the current user for the creator and modifier
        // fields, not a loaded user record.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", RequestContext.get().getCurrUserId());
        Date date = new Date();
        //复制附件
        newChapterDy.set("url",oldChapterDy.getString("url"));
        // The url copied just above must already be on the target before copyChapterFile runs,
        // because that method reads the source document from the target's url and replaces it with
        // the url of the saved copy. copyChapterModule must run before copyChapterHtml and
        // copyChapterFile because both use its module mapping. The chapter save comes last, so the
        // rebuilt module entries and the new url are persisted together.
        try (TXHandle tx = TX.required()) {
            try {
                //复制变量
                copyVariable(cloneUtils,oldChapterId,newChapterId,user,date);
                //复制数据集
                copyDataSet(cloneUtils,oldChapterId,newChapterId,user,date);

                //复制模块
                List<ChapterModuleCopyResult> moduleMap = copyChapterModule(cloneUtils,oldChapterId,newChapterDy,user,date,null);
                //复制设计器
                copyChapterHtml(oldChapterId,newChapterId, user, date,moduleMap );
                //复制文件
                copyChapterFile(oldChapterId,newChapterId,newChapterDy, moduleMap);

                //保存新章节
                SaveServiceHelper.save(new DynamicObject[]{newChapterDy});
            } catch (Exception e) {
                // Any exception rolls back every record saved so far, including variables,
                // datasets and modules. copyChapterHtml catches its own errors, so a failure there
                // never reaches this block. The rethrown KDBizException carries only the message,
                // so the original stack trace is kept only in the log.
                tx.markRollback();
                logger.error("dm copyChapter fail",e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 复制变量
     * @param oldValId 原变量id
     * @param newNumber 新number
     * @param newName 新name
     * @return 新变量id
     */
    public static  Long copyVariable(Long oldValId,String newNumber,String newName)
    {
        // This overload opens no transaction and takes no state from a caller; it builds its own
        // clone helper, user reference and timestamp.
        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", RequestContext.get().getCurrUserId());
        Date date = new Date();


        DynamicObject oldVariable = BusinessDataServiceHelper.loadSingle(oldValId,"fidm_disc_variable");
        DynamicObject newVariable = (DynamicObject) cloneUtils.clone(oldVariable);
        // The copy gets a fresh global id; apart from the id, number, name, chapter and audit
        // fields, every value comes from the deep clone.
        Long newId = GlobalIdUtil.genGlobalLongId();
        newVariable.set("id", newId);
        newVariable.set("number", newNumber);
        newVariable.set("name", newName);
        // A chapter id of 0 detaches the copy from any chapter, whereas the chapter-level overload
        // sets the target chapter id.
        newVariable.set("chapterid", 0L );
        newVariable.set("creator", user);
        newVariable.set("createdate", date);
        newVariable.set("modifier", user);
        newVariable.set("modifydate", date);
        SaveServiceHelper.save(new DynamicObject[]{newVariable});
        return newId;
    }



    /**
     * 复制附件
     * @param oldChapterId 原章节id
     * @param newChapterId 新章节id
     * @param newChapter 更新新章节内容
     * @param moduleMap 新旧模块关系表
     */
    public static void  copyChapterFile(Long oldChapterId,Long newChapterId,DynamicObject newChapter, List<ChapterModuleCopyResult> moduleMap)
    {
        // Both values are read from the target chapter, so the caller must already have copied the
        // source url onto it; an empty url means there is nothing to copy.
        String docUrl = newChapter.getString("url");
        String docName = newChapter.getString("name");
        if(StringUtils.isEmpty(docUrl))
            return;

        // If the source chapter has no module entries, the method returns early and the target
        // keeps the source url, so both chapters point at the same stored file.
        DynamicObject oldChapter = BusinessDataServiceHelper.loadSingle(oldChapterId,"fidm_chapter");
        DynamicObjectCollection oldChapterModules = oldChapter.getDynamicObjectCollection("entryentity");
        if(oldChapterModules.size() == 0)
            return;
        // The source stream and the in-memory output are both closed by try-with-resources,
        // whichever branch runs below.
        try (InputStream inputStream =  DisclosureFileHelper.getFileInputStream(docUrl,false)) {
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                String url = "";
                // With a non-empty mapping, the document is parsed, each paragraph is rewritten by
                // changeParagraph, the result is repaired and serialized to memory, and it is
                // stored as a new file under the target chapter id. Otherwise the original bytes
                // are stored unchanged under the target chapter id.
                if (moduleMap != null && moduleMap.size() > 0) {
                    //替换段落中的模块书签
                    IWordOperation wordOperation = (XWPFParagraph paragraph) -> changeParagraph(paragraph, moduleMap);
                    WordConvert convert = new WordConvert();
                    NiceXWPFDocument newDoc = convert.changeWordCotnent(inputStream, wordOperation);
                    WordRepairHelper.repair(newDoc);

                    //把返回的文件保存
                    newDoc.write(outputStream);
                    byte[] fileData = outputStream.toByteArray();
                    InputStream newFileIns = new ByteArrayInputStream(fileData);
                    url = DisclosureFileHelper.saveAsNew(newFileIns, "fidm", "fidm_webpreview", newChapterId, docName);
                }
                else
                {
                    url = DisclosureFileHelper.saveAsNew(inputStream, "fidm", "fidm_webpreview", newChapterId, docName);
                }

                // Only the in-memory chapter is updated here; the caller's save persists the new
                // url.
                newChapter.set("url",url);
            }
        }
        catch (KDBizException e){
            // A KDBizException is passed on unchanged; only an IOException is wrapped, with a
            // localized message saying the file failed to load.
            throw e;
        }catch (IOException e){
            throw new RuntimeException(ResManager.loadKDString("加载文件失败。","ReportGenerateService_0","epm-far-business",new Object[0]),e);
        }
    }

    /**
     * 段落处理
     * @param paragraph 段落
     * @param moduleMap 新旧关系表
     */
    public static void changeParagraph(XWPFParagraph paragraph,List<ChapterModuleCopyResult> moduleMap)
    {
        // Returns without doing anything when the paragraph is null or the mapping is null or
        // empty.
        if(paragraph == null || moduleMap == null || moduleMap.size() == 0)
            return;

        // In this first pass, each bookmark start whose name equals an entry's old bookmark key,
        // ignoring case, gets a newly generated global id and the entry's new key as its name. For
        // example, a start with the old key and id 7 is renamed to the new key with a fresh id
        // such as 9001, and the entry records the pair 7 → 9001.
        for(CTBookmark bookStart: paragraph.getCTP().getBookmarkStartArray())
        {
            String bookStartId = bookStart.getId().toString();
            String bookKey = WordNodeHelper.getNodeValue(bookStart.getDomNode(), "w:name");
            if(StringUtils.isEmpty(bookStartId) || StringUtils.isEmpty(bookKey))
            {
                continue;
            }

            ChapterModuleCopyResult find = moduleMap.stream().filter(m->bookKey.equalsIgnoreCase(m.getOldBookmarkKey())).findFirst().orElse(null);
            if(find == null || StringUtils.isEmpty(find.getNewBookmarkKey()))
            {
                continue;
            }
            BigInteger newBookStartId =BigInteger.valueOf(GlobalIdUtil.genGlobalLongId());
            bookStart.setId(newBookStartId);
            bookStart.setName(find.getNewBookmarkKey());

            // The id pair is recorded only for the first matching start of each entry. Any later
            // start with the same name is still renamed and given a new id, but that pair is not
            // recorded.
            if(StringUtils.isEmpty(find.getOldWordBookmarkId()))
            {
                find.setOldWordBookmarkId(bookStartId);
                find.setNewWordBookmarkId(newBookStartId.toString());
            }

        }
        //对应的关闭标签修改
        for(CTMarkupRange  bookEnd: paragraph.getCTP().getBookmarkEndArray())
        {
            // This pass runs after the start pass, so an end in the same paragraph as its start
            // finds the recorded pair. Because the entries persist across calls, an end in a later
            // paragraph is matched as well. An end whose id matches no recorded old id keeps its
            // id.
            if(bookEnd == null)
                continue;
            String bookStartId = String.valueOf(bookEnd.getId());
            if(StringUtils.isEmpty(bookStartId))
                continue;

            // Ends are matched by the Word bookmark id in its string form, not by the bookmark
            // name.
            ChapterModuleCopyResult find = moduleMap.stream().filter(m->bookStartId.equalsIgnoreCase(m.getOldWordBookmarkId())).findFirst().orElse(null);
            if(find != null) {
                // The new id is stored on the entry as a string, so it is converted back to a long
                // for the end element.
                bookEnd.setId(BigInteger.valueOf(TypeUtils.convertToLong(find.getNewWordBookmarkId())));
            }
        }
    }

    /**
     * Copies every variable whose chapterid equals the source chapter. The ids are queried first,
     * then the full records are loaded, and each clone gets a new id, the target chapter and the
     * shared audit values. All clones are saved in one batch; with no matching variables the save
     * receives an empty array.
     */
    public static void copyVariable(CloneUtils cloneUtils,long oldChapterId, long newChapterId, DynamicObject user,Date date)
    {
        DynamicObject[] oldVariables = BusinessDataServiceHelper.load(
                QueryServiceHelper.query("fidm_disc_variable", "id", new QFilter("chapterid", "=", oldChapterId).toArray()).stream()
                        .map(c -> c.getLong("id"))
                        .toArray(),
                MetadataServiceHelper.getDataEntityType("fidm_disc_variable")
        );
        List<DynamicObject> newValues = new ArrayList<>(oldVariables.length);

        for (DynamicObject dy : oldVariables) {
            DynamicObject newVariable = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newVariable.set("id", newId);
            newVariable.set("chapterid", newChapterId);
            newVariable.set("creator", user);
            newVariable.set("createdate", date);
            newVariable.set("modifier", user);
            newVariable.set("modifydate", date);
            newValues.add(newVariable);
        }
        SaveServiceHelper.save(newValues.toArray(new DynamicObject[0]));
    }



    /**
     * 复制数据集
     * @param oldChapterId 原章节id
     * @param newChapterId 新章节id
     * @param user 当前用户
     * @param date date
     */
    public static void copyDataSet(CloneUtils cloneUtils,long oldChapterId, long newChapterId, DynamicObject user,Date date)
    {
        // The datasets are cloned and saved before their child rows, so that each child can point
        // at the new dataset object.
        DynamicObject[] oldDataSets = BusinessDataServiceHelper.load(
                QueryServiceHelper.query("fidm_dataset", "id", new QFilter("chapterid", "=", oldChapterId).toArray()).stream()
                        .map(c -> c.getLong("id"))
                        .toArray(),
                MetadataServiceHelper.getDataEntityType("fidm_dataset")
        );
        // 原数据集id -> 新数据集
        Map<Long,DynamicObject> oldDataSetId2new = new HashMap<>(oldDataSets.length);

        // Each clone is stored in the map under its source dataset id; the child loops below use
        // this map to find the new parent.
        for (DynamicObject dy : oldDataSets) {
            DynamicObject newDataSet = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newDataSet.set("id", newId);
            newDataSet.set("chapterid", newChapterId);
            newDataSet.set("creator", user);
            newDataSet.set("createtime", date);
            newDataSet.set("modifier", user);
            newDataSet.set("modifytime", date);
            oldDataSetId2new.put(dy.getLong("id"),newDataSet);
        }

        SaveServiceHelper.save(oldDataSetId2new.values().toArray(new DynamicObject[0]));

        // The single, variable and multivalue child tables all follow the same pattern. Rows whose
        // dataset is one of the source dataset ids are cloned with new ids and pointed at the
        // cloned dataset, found through the row's old dataset.id. For example, a row of dataset
        // 100 whose clone is dataset 500 is saved pointing at 500. No audit fields are set on
        // child rows.
        DynamicObject[] oldDataSetSingles = BusinessDataServiceHelper.load(
                QueryServiceHelper.query("fidm_dataset_single", "id", new QFilter("dataset", "in", oldDataSetId2new.keySet()).toArray()).stream()
                        .map(c -> c.getLong("id"))
                        .toArray(),
                MetadataServiceHelper.getDataEntityType("fidm_dataset_single")
        );
        List<DynamicObject> newDataSetSingles = new ArrayList<>(oldDataSetSingles.length);


        for (DynamicObject dy : oldDataSetSingles) {
            DynamicObject newDataSetSingle = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newDataSetSingle.set("id", newId);
            newDataSetSingle.set("dataset",oldDataSetId2new.get(dy.getLong("dataset.id")));
            newDataSetSingles.add(newDataSetSingle);
        }

        SaveServiceHelper.save(newDataSetSingles.toArray( new DynamicObject[0]));


        DynamicObject[] oldDataSetVars = BusinessDataServiceHelper.load(
                QueryServiceHelper.query("fidm_dataset_variable", "id", new QFilter("dataset", "in", oldDataSetId2new.keySet()).toArray()).stream()
                        .map(c -> c.getLong("id"))
                        .toArray(),
                MetadataServiceHelper.getDataEntityType("fidm_dataset_variable")
        );
        List<DynamicObject> newDataSetVars = new ArrayList<>(oldDataSetSingles.length);


        for (DynamicObject dy : oldDataSetVars) {
            DynamicObject newDataSetVar = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newDataSetVar.set("id", newId);
            newDataSetVar.set("dataset",oldDataSetId2new.get(dy.getLong("dataset.id")));
            newDataSetVars.add(newDataSetVar);
        }

        SaveServiceHelper.save(newDataSetVars.toArray( new DynamicObject[0]));

        DynamicObject[] oldDataSetMultivalues = BusinessDataServiceHelper.load(
                QueryServiceHelper.query("fidm_dataset_multivalue", "id", new QFilter("dataset", "in", oldDataSetId2new.keySet()).toArray()).stream()
                        .map(c -> c.getLong("id"))
                        .toArray(),
                MetadataServiceHelper.getDataEntityType("fidm_dataset_multivalue")
        );
        List<DynamicObject> newDataSetMultivalues = new ArrayList<>(oldDataSetSingles.length);


        for (DynamicObject dy : oldDataSetMultivalues) {
            DynamicObject newDataSetVar = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newDataSetVar.set("id", newId);
            newDataSetVar.set("dataset",oldDataSetId2new.get(dy.getLong("dataset.id")));
            newDataSetMultivalues.add(newDataSetVar);
        }

        SaveServiceHelper.save(newDataSetMultivalues.toArray( new DynamicObject[0]));
    }


    /**
     * 复制章节内的模块
     * @param cloneUtils clone
     * @param oldChapterId oldChapterId
     * @param newChapter newChapter
     * @param user 当前用户
     * @param date date
     * @param copyOperation copyOperation
     * @return 新旧模块关系表
     */
    public static List<ChapterModuleCopyResult>  copyChapterModule(CloneUtils cloneUtils,long oldChapterId, DynamicObject newChapter, DynamicObject user,Date date, ICopyOperation copyOperation)
    {
        // The 100 is only an initial capacity; the list grows as needed.
        List<ChapterModuleCopyResult> moduleMap = new ArrayList<ChapterModuleCopyResult>(100);
        DynamicObject oldChapter = BusinessDataServiceHelper.loadSingle(oldChapterId,"fidm_chapter");
        DynamicObjectCollection oldChapterModules = oldChapter.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection newChapterModules = newChapter.getDynamicObjectCollection("entryentity");
        // Collects the distinct, non-zero module ids from the source chapter's entries. A module
        // referenced by several entries is therefore cloned once and produces one new entry.
        List<Long> moduleIds = oldChapterModules.stream().map(e-> e.getLong("module.id") ).
                filter(e-> !e.equals(0L)).distinct().collect(Collectors.toList());

        // With no module ids, the target's existing entries are left untouched and an empty list
        // is returned.
        if(moduleIds.size() > 0) {
            // 清空新章节的模块
            newChapterModules.clear();

            // The target's entries were cleared just above in memory only; the caller's save of
            // the chapter persists the rebuilt collection.
            List<DynamicObject> saveNewModules = new ArrayList<>(10);

            DynamicObject[] oldModuleList = BusinessDataServiceHelper.load(moduleIds.toArray(), EntityMetadataCache.getDataEntityType("fidm_modulerepository"));
            for (DynamicObject oldModule : oldModuleList) {
                DynamicObject newModule = (DynamicObject) cloneUtils.clone(oldModule);
                Long newId = GlobalIdUtil.genGlobalLongId();
                // The bookmark name is derived from the new module id, so each copied module gets
                // its own name.
                String newBookmarkKey = WordBookmarkHelper.createBookmarName(newId);
                String oldBookmarkKey = "";
                //原章节中该模块的书签

                DynamicObject oldChapterModule = oldChapterModules.stream().filter(x -> Objects.equals(x.getString("module.id"), oldModule.getString("id")))
                        .findAny().orElse(null);

                // The old key is taken from whichever source entry references this module. If
                // there is none, it stays empty, and copyChapterHtml then skips key replacement
                // for this module.
                if (oldChapterModule != null) {
                    oldBookmarkKey = oldChapterModule.getString("key");
                }

                newModule.set("id", newId);
                newModule.set("creator", user);
                newModule.set("createtime", date);
                newModule.set("modifier", user);
                newModule.set("modifytime", date);
                String propertiesStr = newModule.getString("properties");
                // The properties JSON is rewritten only when it is non-empty and is not the
                // literal text "null". Its id is set to the new module id, a bookmark node is
                // built with the new key, and the optional copyOperation may change it using the
                // target chapter id. Otherwise the cloned value is kept as it is.
                if(StringUtils.isNotEmpty(propertiesStr) && !propertiesStr.equals("null")) {

                    JSONObject itemObject = JSON.parseObject(propertiesStr);
                    if (itemObject != null) {
                        itemObject.put("id", newId.toString());
                        WordBookmarkHelper.createBookmarkNode(itemObject, newBookmarkKey);
                        if (copyOperation != null)
                            copyOperation.changeModule(newChapter.getLong("id"), itemObject);

                        newModule.set("properties", itemObject.toJSONString());
                    }
                }
                saveNewModules.add(newModule);


                // Adds a new entry row that links the target chapter to the cloned module under
                // the new bookmark key; the row gets its own fresh id.
                DynamicObject dyn = new DynamicObject(newChapterModules.getDynamicObjectType());
                dyn.set("module",newId);
                dyn.set("key",newBookmarkKey);
                dyn.set("id",GlobalIdUtil.genGlobalLongId());
                newChapterModules.add(dyn);

                // The Word bookmark id fields of this result are left empty here; changeParagraph
                // fills them in when it renames the matching bookmark start.
                ChapterModuleCopyResult copyResult = new ChapterModuleCopyResult();
                copyResult.setNewModuleId(newId);
                copyResult.setNewBookmarkKey(newBookmarkKey);
                copyResult.setOldModuleId(oldModule.getLong("id"));
                copyResult.setOldBookmarkKey(oldBookmarkKey);
                moduleMap.add(copyResult);
            }

            // All cloned modules are saved in one batch after the loop.
            SaveServiceHelper.save(saveNewModules.toArray(new DynamicObject[0]));
        }

        return moduleMap;
    }

    /**
     * 章节copyhtml
     * @param oldChapterId 源章节
     * @param newChapterId 目标章节
     * @param user user
     * @param date date
     * @param moduleMap 老新模块关系
     */
    public static void copyChapterHtml(Long oldChapterId,Long newChapterId,DynamicObject user,Date date, List<ChapterModuleCopyResult> moduleMap)
    {
        // Any error here, including a null mapping, is logged and swallowed, so the chapter copy
        // goes on without a design record instead of rolling back.
        try {
            WebHtmlService webHtmlService = new WebHtmlService();
            // When the source chapter has no design HTML record, nothing is copied.
            DynamicObject oldHtmlDy = webHtmlService.getChapterDesginHtmlObject(oldChapterId,null);
            if(oldHtmlDy == null)
            {
                return;
            }
            // Reloads the record by its id from fidm_word_history so that its content and other
            // fields can be read.
            oldHtmlDy = BusinessDataServiceHelper.loadSingle(oldHtmlDy.getLong("id"),"fidm_word_history");
            String htmlJson = oldHtmlDy.getString("content");
            //替换htmljson
            for (ChapterModuleCopyResult entry: moduleMap) {
                htmlJson = htmlJson.replace(entry.getOldModuleId().toString(),entry.getNewModuleId().toString());
                if(StringUtils.isNotEmpty(entry.getOldBookmarkKey())) {
                    htmlJson = htmlJson.replace(entry.getOldBookmarkKey(), entry.getNewBookmarkKey());
                }
            }

            // The new record copies model, remark, docid, downloadurl and name from the source and
            // takes the rewritten content. Its type is set to the chapter design JSON type,
            // reportId to 0 and chapterid to the target chapter.
            DynamicObject newhtmlDy = BusinessDataServiceHelper.newDynamicObject("fidm_word_history");
            newhtmlDy.set("id", GlobalIdUtil.genGlobalLongId());
            newhtmlDy.set("model",oldHtmlDy.getLong("model.id"));
            newhtmlDy.set("remark",oldHtmlDy.getString("remark"));
            newhtmlDy.set("docid",oldHtmlDy.getString("docid"));
            newhtmlDy.set("type", WordDataType.ChapterDeginJson.getType());
            newhtmlDy.set("reportId",0L);
            newhtmlDy.set("chapterid",newChapterId);
            newhtmlDy.set("creator", user);
            newhtmlDy.set("createtime", date);
            newhtmlDy.set("modifier", user);
            newhtmlDy.set("modifytime", date);

            newhtmlDy.set("downloadurl",oldHtmlDy.getString("downloadurl"));
            newhtmlDy.set("content",htmlJson);
            newhtmlDy.set("name",oldHtmlDy.getString("name"));
            SaveServiceHelper.save(new DynamicObject[]{newhtmlDy});
        }
        catch (Exception ex)
        {
            logger.error("dm copyChapterHtml eroor",ex);
        }

    }


}
