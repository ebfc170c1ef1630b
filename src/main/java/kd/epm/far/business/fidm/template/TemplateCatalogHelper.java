/*
 * Maintains a tree of template catalogs stored as fidm_tmplcatalog rows, each scoped to a model
 * and a catalog type, through add, update, delete, reorder and query operations. Each node carries
 * a dotted longnumber path, a level, an isleaf flag and a sequence among its siblings, and every
 * write path keeps these fields consistent with the parent link. Write checks go through
 * hasWritePermission, which walks up the parent chain, so a user must hold write rights on every
 * ancestor up to the root. addCatalogRoot creates the root that addCatalog needs as a first
 * parent, and deleteCatalog moves templates out of removed nodes before deleting them.
 */
package kd.epm.far.business.fidm.template;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.org.model.EnableEnum;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.AppCatalogTypeEnum;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.util.FarNumberRule;
import kd.epm.far.business.common.util.PlatUtil;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.base.DisclosureLogHelper;
import kd.epm.far.business.fidm.template.dto.TempCatalog;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.GlobalIdUtil;

public class TemplateCatalogHelper {
    /**
     * 获取分类数据
     */
    public static List<TempCatalog> getCatalogs(long modelId, List<Long> catalogIds, boolean onlyWritePermission) {
        // Builds the filters for the model and catalog type, adds an optional id restriction and a
        // permission filter, then maps each row into a TempCatalog with parent, permission class
        // and audit fields.
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", QCP.equals, modelId));
        qFilters.add(new QFilter("catalogtype", QCP.equals, AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        // The chained filter combines the checked status and enabled flag with an "or" on parent
        // 0, so root rows are part of the match alongside checked, enabled ones.
        qFilters.add(new QFilter("status", QCP.equals, StatusEnum.Checked.toString())
                .and("enable", QCP.equals, EnableEnum.Enable.toString())
                .or("parent", QCP.equals, 0));
        // A null list means no id restriction at all, while an empty list short-circuits to an
        // empty result before any query runs.
        if (catalogIds != null) {
            qFilters.add(new QFilter("id", QCP.in, catalogIds));
            if (catalogIds.isEmpty()) {
                // 返回空
                return new ArrayList<>(0);
            }
        }
        // addCatalog passes true here so a parent is accepted only when the user may write to it;
        // other callers can ask for readable rows too.
        if (onlyWritePermission) {
            // 取写权限的数据
            QFilter permqFilter = PermissionHelper.getWritePermFilter(modelId, "fidm_tmplcatalog");
            qFilters.add(permqFilter);
        } else {
            // 取读写权限的数据
            QFilter permqFilter = PermissionHelper.getReadAndWritePermFilter(modelId, "fidm_tmplcatalog");
            qFilters.add(permqFilter);
        }
        // The dotted paths such as parent.name and creator.name read fields of referenced rows in
        // the same query, so no extra lookups are needed per catalog.
        String selectProperties = "id,number,name,longnumber,sequence,level,isleaf,parent.id,parent.name," +
                "instruction,permclass.id,permclass.number,creator.name,createtime,modifier.name,modifytime";
        DynamicObjectCollection catalogDatas = QueryServiceHelper.query("fidm_tmplcatalog",
                selectProperties, qFilters.toArray(new QFilter[0]));
        List<TempCatalog> catalogs = new ArrayList<>(catalogDatas.size());
        for (DynamicObject dy : catalogDatas) {
            TempCatalog catalog = new TempCatalog();
            catalog.setId(dy.getLong("id"));
            catalog.setNumber(dy.getString("number"));
            catalog.setName(dy.getString("name"));
            catalog.setLongNumber(dy.getString("longnumber"));
            catalog.setLevel(dy.getInt("level"));
            catalog.setIsLeaf(dy.getBoolean("isleaf"));
            catalog.setDseq(dy.getInt("sequence"));
            catalog.setParentId(dy.getLong("parent.id"));
            catalog.setDescription(dy.getString("instruction"));
            catalog.setPermClassId(dy.getLong("permclass.id"));
            catalog.setPermClassNumber(dy.getString("permclass.number"));
            catalog.setParentName(dy.getString("parent.name"));
            catalog.setCreator(dy.getString("creator.name"));
            catalog.setCreateTime(dy.getDate("createtime"));
            catalog.setModifier(dy.getString("modifier.name"));
            catalog.setModifyTime(dy.getDate("modifytime"));
            catalogs.add(catalog);
        }
        return catalogs;
    }

    /**
     * 保存分类数据
     *
     * @param parentId    父级id
     * @param description 说明
     */
    public static ResultInfo addCatalog(long modelId, String number, String name, long parentId, long permClassId, String description) {
        // Validates the number first and then the name, returning the first failure as a
        // ResultInfo, then inserts the child under a writable parent and registers its permission
        // class; on success the result carries the new id.
        ResultInfo resultInfo = null;
        if (StringUtils.isEmpty(number)) {
            resultInfo = ResultInfo.fail(ResManager.loadKDString("分类编码不能为空。", "TemplateCatalogHelper_0", "epm-far-business", new Object[0]));
            return resultInfo;
        }
        if (number.length() > 30) {
            resultInfo = ResultInfo.fail(ResManager.loadKDString("分类编码长度不能超过30。", "TemplateCatalogHelper_13", "epm-far-business", new Object[0]));
            return resultInfo;
        }
        // The dot is the separator in longnumber, and descendant lookup during delete splits paths
        // on it, so a number containing one would corrupt the subtree match.
        if (number.contains(".") || number.contains("-")) {
            resultInfo = ResultInfo.fail(ResManager.loadKDString("分类编码不能包含半角小数点或者半角横线。", "TemplateCatalogHelper_12", "epm-far-business", new Object[0]));
            return resultInfo;
        }
        if (!FarNumberRule.checkNumber(number)) {
            resultInfo = ResultInfo.fail(ResManager.loadKDString("分类编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "TemplateCatalogHelper_11", "epm-far-business", new Object[0]));
            return resultInfo;
        }
        // Uniqueness is checked across the whole model and catalog type, not only among siblings,
        // so two branches cannot reuse a number.
        if (existsCatalogByNumber(modelId, number)) {
            resultInfo = ResultInfo.fail(ResManager.loadKDString("分类编码已存在。", "TemplateCatalogHelper_1", "epm-far-business", new Object[0]));
            return resultInfo;
        }
        if (StringUtils.isEmpty(name)) {
            resultInfo = ResultInfo.fail(ResManager.loadKDString("分类名称不能为空。", "TemplateCatalogHelper_4", "epm-far-business", new Object[0]));
            return resultInfo;
        }
        // Passing id 0 excludes no existing row, so any catalog with the same name in the model
        // counts as a clash.
        if (existsCatalogByName(modelId, 0L, name)) {
            resultInfo = ResultInfo.fail(ResManager.loadKDString("分类名称已存在。", "TemplateCatalogHelper_2", "epm-far-business", new Object[0]));
            return resultInfo;
        }
        if (name.length() > 100) {
            resultInfo = ResultInfo.fail(ResManager.loadKDString("分类名称长度不能超过100。", "TemplateCatalogHelper_14", "epm-far-business", new Object[0]));
            return resultInfo;
        }
        if (StringUtils.isNotEmpty(description) && description.length() > 500) {
            resultInfo = ResultInfo.fail(ResManager.loadKDString("分类说明长度不能超过500。", "TemplateCatalogHelper_15", "epm-far-business", new Object[0]));
            return resultInfo;
        }
        // The parent must be returned by getCatalogs with the write filter; this rejects both a
        // missing parent and one the user cannot write.
        List<Long> catalogIds = new ArrayList<>(1);
        catalogIds.add(parentId);
        List<TempCatalog> parents = getCatalogs(modelId, catalogIds, true);
        if (parents.isEmpty()) {
            resultInfo = ResultInfo.fail(ResManager.loadKDString("上级分类不存在或无权限。", "TemplateCatalogHelper_5", "epm-far-business", new Object[0]));
            return resultInfo;
        }

        // The id is generated up front because it is also stored as masterid and handed to the
        // permission registration after the save.
        long id = GlobalIdUtil.genGlobalLongId();
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        // The parent gains a child, so it is reloaded in full and marked as no longer a leaf; it
        // is saved in the same call as the new row.
        DynamicObject parentCatalog = BusinessDataServiceHelper.loadSingle(parentId, "fidm_tmplcatalog");
        parentCatalog.set("isleaf", false);
        DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("fidm_tmplcatalog");
        catalog.set("id", id);
        catalog.set("masterid", id);
        catalog.set("model", modelId);
        catalog.set("number", number);
        catalog.set("name", name);
        // Example: a parent with longnumber "root.fin" and level 2 plus number "bs" gives
        // longnumber "root.fin.bs" and level 3.
        catalog.set("longnumber", parents.get(0).getLongNumber() + "." + number);
        catalog.set("level", parents.get(0).getLevel() + 1);
        catalog.set("isleaf", true);
        // New children go to the end of the sibling list: with siblings at sequences 1, 2 and 5,
        // the new row gets 6.
        catalog.set("sequence", getMaxDesq(modelId, parentId));
        catalog.set("parent", parentId);
        catalog.set("instruction", description);
        catalog.set("permclass", permClassId);
        catalog.set("catalogtype", AppCatalogTypeEnum.FIDM_CATALOG.getType());
        catalog.set("status", StatusEnum.Checked.toString());
        catalog.set("enable", EnableEnum.Enable.toString());
        catalog.set("creator", userId);
        catalog.set("createtime", now);
        catalog.set("modifier", userId);
        catalog.set("modifytime", now);
        SaveServiceHelper.save(new DynamicObject[]{parentCatalog, catalog});
        // The permission class link is written after the row exists, using the generated id and
        // the add-new status.
        PermissionHelper.savePermClassEntity(modelId, id, "fidm_tmplcatalog", permClassId, OperationStatus.ADDNEW);
        return ResultInfo.success(id);
    }

    /**
     * 修改分类数据
     *
     * @param permClassId 权限id
     * @param description 说明
     */
    public static ResultInfo updateCatalog(long modelId, long catalogId, String name, long permClassId, String description) {
        // Loads the catalog by model, type and id, checks existence and write rights up the parent
        // chain, validates the name and description, then saves the new values and updates the
        // permission class link.
        ResultInfo resultInfo = null;
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", QCP.equals, modelId));
        qFilters.add(new QFilter("catalogtype", QCP.equals, AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        qFilters.add(new QFilter("id", QCP.equals, catalogId));
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle("fidm_tmplcatalog", qFilters.toArray(new QFilter[0]));
        if (catalog == null || !hasWritePermission(modelId, catalogId)) {
            resultInfo = ResultInfo.fail(ResManager.loadKDString("分类已不存在或无权限。", "TemplateCatalogHelper_6", "epm-far-business", new Object[0]));
            return resultInfo;
        }
        if (StringUtils.isEmpty(name)) {
            resultInfo = ResultInfo.fail(ResManager.loadKDString("分类名称不能为空。", "TemplateCatalogHelper_4", "epm-far-business", new Object[0]));
            return resultInfo;
        }
        // Passing the catalog's own id excludes it, so keeping the current name is not reported as
        // a duplicate.
        if (existsCatalogByName(modelId, catalogId, name)) {
            resultInfo = ResultInfo.fail(ResManager.loadKDString("分类名称已存在。", "TemplateCatalogHelper_7", "epm-far-business", new Object[0]));
            return resultInfo;
        }
        if (name.length() > 100) {
            resultInfo = ResultInfo.fail(ResManager.loadKDString("分类名称长度不能超过100。", "TemplateCatalogHelper_14", "epm-far-business", new Object[0]));
            return resultInfo;
        }
        if (StringUtils.isNotEmpty(description) && description.length() > 500) {
            resultInfo = ResultInfo.fail(ResManager.loadKDString("分类说明长度不能超过500。", "TemplateCatalogHelper_15", "epm-far-business", new Object[0]));
            return resultInfo;
        }
        // Number, longnumber, parent and sequence are not touched, so the tree position and paths
        // of descendants stay unchanged.
        catalog.set("name", name);
        catalog.set("permclass", permClassId);
        catalog.set("instruction", description);
        catalog.set("modifier", RequestContext.get().getCurrUserId());
        catalog.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{catalog});
        PermissionHelper.savePermClassEntity(modelId, catalogId, "fidm_tmplcatalog", permClassId, OperationStatus.EDIT);
        return ResultInfo.success(catalogId);
    }

    /**
     * 删除分类数据及其所有下级分类，分类下的模板移动到被删除分类的父结点下
     */
    public static ResultInfo deleteCatalog(long modelId, long catalogId) {
        // Removes the catalog and every descendant, reassigns their templates to the deleted
        // catalog's parent, fixes the parent's leaf flag, clears permission links and writes an
        // operation log; the root cannot be deleted.
        ResultInfo resultInfo = null;
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", QCP.equals, modelId));
        qFilters.add(new QFilter("catalogtype", QCP.equals, AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        qFilters.add(new QFilter("id", QCP.equals, catalogId));
        // Model info is read before the transaction so both the success and failure logs can use
        // it.
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
        ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle("fidm_tmplcatalog", qFilters.toArray(new QFilter[0]));
        if (catalog == null || !hasWritePermission(modelId, catalogId)) {
            resultInfo = ResultInfo.fail(ResManager.loadKDString("分类已不存在或无权限。", "TemplateCatalogHelper_6", "epm-far-business", new Object[0]));
            return resultInfo;
        }
        // A parent id of 0 marks the root node, which must stay so the tree keeps a top.
        if (catalog.getLong("parent.id") == 0) {
            // 根节点不能删除
            resultInfo = ResultInfo.fail(ResManager.loadKDString("根节点不能删除。", "TemplateCatalogHelper_8", "epm-far-business", new Object[0]));
            return resultInfo;
        }
        // The descendant list is a mutable list, so the catalog's own id can be appended; the
        // result holds the full set of ids to delete.
        List<Long> catalogIds = getCatalogIdsByLongNumber(modelId, catalog.getString("longnumber"));
        catalogIds.add(catalogId);

        // The id, number and name of every doomed catalog are captured before deletion so the log
        // can still describe them afterwards.
        DynamicObject[] catalogs = QueryServiceHelper.query("fidm_tmplcatalog", "id,number,name", new QFilter("id", QCP.in, catalogIds).toArray()).toArray(new DynamicObject[0]);

        // The steps below run inside the lambda given to PlatUtil.executeWithTXNew, and any
        // exception is logged as a failure and rethrown to the caller.
        PlatUtil.executeWithTXNew(x->{
            try {
                // 分类下面模板
                DynamicObject[] templates = getTemplatesByCatalogIds(modelId, catalogIds);
                if (templates != null && templates.length > 0) {
                    // 将模板存放分类从删除的分类下面移动到当前分类的父结点下
                    for (DynamicObject template : templates) {
                        // Every affected template goes to the direct parent of the deleted
                        // catalog, even one that sat in a deeper descendant.
                        template.set("templatecatalog", catalog.getLong("parent.id"));
                    }
                    SaveServiceHelper.save(templates);
                }
                // Deletion uses the full id list gathered earlier, covering the catalog and all of
                // its descendants in one call.
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fidm_tmplcatalog"), catalogIds.toArray());

                List<QFilter> qFilters1 = new ArrayList<>(6);
                qFilters1.add(new QFilter("model", QCP.equals, modelId));
                qFilters1.add(new QFilter("catalogtype", QCP.equals, AppCatalogTypeEnum.FIDM_CATALOG.getType()));
                qFilters1.add(new QFilter("parent", QCP.equals, catalog.getLong("parent.id")));
                // Excluding the deleted id finds whether the parent still has any other child; if
                // none remain, the parent is reset to a leaf.
                qFilters1.add(new QFilter("id", QCP.not_equals, catalogId));
                boolean existsChild = QueryServiceHelper.exists("fidm_tmplcatalog", qFilters1.toArray(new QFilter[0]));
                if (!existsChild) {
                    DynamicObject parent = BusinessDataServiceHelper.loadSingle(catalog.getLong("parent.id"), "fidm_tmplcatalog");
                    parent.set("isleaf", true);
                    SaveServiceHelper.save(new DynamicObject[]{parent});
                }
                // Each removed id gets its permission class link saved with class 0 under the edit
                // status.
                for (long id : catalogIds) {
                    PermissionHelper.savePermClassEntity(modelId, id, "fidm_tmplcatalog", 0, OperationStatus.EDIT);
                }
                DisclosureLogHelper.writeTemplateCataLog(OperationResult.SUCCESS,OperationName.CATALOG_DELETE,modelInfo,catalogs);
            } catch (Exception ex) {
                DisclosureLogHelper.writeTemplateCataLog(OperationResult.FAILURE,OperationName.CATALOG_DELETE,modelInfo,catalogs);
                throw ex;
            }
        });

        return ResultInfo.success(catalogId);
    }

    /**
     * 移动分类数据
     *
     * @param type      1 上移，其他 下移
     */
    public static ResultInfo moveCatalog(long modelId, long catalogId, int type) {
        // Swaps the sequence of a catalog with its nearest sibling above it (type 1) or below it
        // (any other type), returning the sibling's id.
        ResultInfo resultInfo = null;
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", QCP.equals, modelId));
        qFilters.add(new QFilter("catalogtype", QCP.equals, AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        qFilters.add(new QFilter("id", QCP.equals, catalogId));
        DynamicObject currentCatalog = BusinessDataServiceHelper.loadSingle("fidm_tmplcatalog", qFilters.toArray(new QFilter[0]));
        if (currentCatalog == null) {
            resultInfo = ResultInfo.fail(ResManager.loadKDString("分类已不存在或无权限。", "TemplateCatalogHelper_6", "epm-far-business", new Object[0]));
            return resultInfo;
        }
        // Write rights are checked on the parent, since reordering changes the order of that
        // parent's children.
        if (!hasWritePermission(modelId, currentCatalog.getLong("parent.id"))) {
            resultInfo = ResultInfo.fail(ResManager.loadKDString("上级分类不存在或无权限。", "TemplateCatalogHelper_5", "epm-far-business", new Object[0]));
            return resultInfo;
        }
        // The current sequence is kept so it can be given to the sibling in the swap.
        int seq = currentCatalog.getInt("sequence");
        List<QFilter> qMoveFilters = new ArrayList<>(6);
        qMoveFilters.add(new QFilter("model", QCP.equals, modelId));
        qMoveFilters.add(new QFilter("catalogtype", QCP.equals, AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        qMoveFilters.add(new QFilter("parent", QCP.equals, currentCatalog.getLong("parent.id")));
        long moveId;
        // Example: siblings at sequences 1, 3 and 4 with the current one at 3; moving up picks the
        // highest below 3, which is 1, while moving down picks the lowest above 3, which is 4.
        if (type == 1) {
            // 上移
            qMoveFilters.add(new QFilter("sequence", QCP.less_than, seq));
            // 查出上一个，降序 limit 1
            DynamicObject[] dys = BusinessDataServiceHelper.load("fidm_tmplcatalog",
                    "id,sequence", qMoveFilters.toArray(new QFilter[0]), "sequence desc", 1);
            if (dys == null || dys.length == 0) {
                resultInfo = ResultInfo.fail(ResManager.loadKDString("该分类已是当前父节点的第一个，不能上移。", "TemplateCatalogHelper_9", "epm-far-business", new Object[0]));
                return resultInfo;
            }
            // An empty lookup means no sibling lies in that direction, which was reported as a
            // failure above, so this id always names a real neighbour.
            moveId = dys[0].getLong("id");
        } else {
            // 下移
            qMoveFilters.add(new QFilter("sequence", QCP.large_than, seq));
            // 查出下一个，升序 limit 1
            DynamicObject[] dys = BusinessDataServiceHelper.load("fidm_tmplcatalog",
                    "id,sequence", qMoveFilters.toArray(new QFilter[0]), "sequence asc", 1);
            if (dys == null || dys.length == 0) {
                resultInfo = ResultInfo.fail(ResManager.loadKDString("该分类已是当前父节点的最后一个，不能下移。", "TemplateCatalogHelper_10", "epm-far-business", new Object[0]));
                return resultInfo;
            }
            moveId = dys[0].getLong("id");
        }

        // The neighbour is reloaded in full so its sequence can be saved; after the swap the
        // current catalog takes the neighbour's value and the neighbour takes the old one.
        DynamicObject dyMove = BusinessDataReader.loadSingle(moveId,
                EntityMetadataCache.getDataEntityType("fidm_tmplcatalog"));
        if (dyMove != null) {
            currentCatalog.set("sequence", dyMove.getInt("sequence"));
            dyMove.set("sequence", seq);
            SaveServiceHelper.save(new DynamicObject[]{currentCatalog, dyMove});
        }
        // The sibling id is returned even if the reload found nothing and no swap was saved.
        return ResultInfo.success(moveId);
    }

    /**
     * 判断分类编码是否存在
     */
    private static boolean existsCatalogByNumber(long modelId, String number) {
        // Checks whether any catalog of the same model and catalog type already uses the number.
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", QCP.equals, modelId));
        qFilters.add(new QFilter("catalogtype", QCP.equals, AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        qFilters.add(new QFilter("number", QCP.equals, number));
        return QueryServiceHelper.exists("fidm_tmplcatalog", qFilters.toArray(new QFilter[0]));
    }

    /**
     * 判断分类名称是否存在
     */
    private static boolean existsCatalogByName(long modelId, long id, String name) {
        // Checks whether any catalog of the same model and catalog type, other than the one with
        // the given id, uses the name.
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", QCP.equals, modelId));
        qFilters.add(new QFilter("catalogtype", QCP.equals, AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        qFilters.add(new QFilter("name", QCP.equals, name));
        qFilters.add(new QFilter("id", QCP.not_equals, id));
        return QueryServiceHelper.exists("fidm_tmplcatalog", qFilters.toArray(new QFilter[0]));
    }

    private static int getMaxDesq(long modelId, long parentId) {
        // Returns one more than the highest sibling sequence under the parent, or 1 when the
        // parent has no children yet.
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", QCP.equals, modelId));
        qFilters.add(new QFilter("catalogtype", QCP.equals, AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        qFilters.add(new QFilter("parent", QCP.equals, parentId));
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_tmplcatalog",
                "sequence", qFilters.toArray(new QFilter[0]),
                "sequence desc", 1);
        if (dys == null || dys.isEmpty()) {
            return 1;
        }
        return dys.get(0).getInt("sequence") + 1;
    }

    /**
     * 根据longnumber，查找下级所有的分类id（包含下级）
     */
    private static List<Long> getCatalogIdsByLongNumber(long modelId, String longNumber) {
        // Collects the ids of all catalogs whose longnumber lies below the given path at any
        // depth, leaving out the catalog itself.
        List<Long> ids = new ArrayList<>(6);
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", QCP.equals, modelId));
        qFilters.add(new QFilter("catalogtype", QCP.equals, AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        // The trailing ".%" matches only deeper paths, so the node with exactly this longnumber is
        // not returned.
        qFilters.add(new QFilter("longnumber", QCP.like, longNumber + ".%"));
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_tmplcatalog",
                "id,longnumber",
                qFilters.toArray(new QFilter[0]));
        if (dys != null) {
            for (DynamicObject row : dys) {
                String rowLongNumber = row.getString("longnumber");
                // The prefix is checked again because an underscore is allowed in numbers and acts
                // as a one-character wildcard in SQL LIKE; with "root.a_b" the pattern would also
                // match "root.axb.c", which this test drops.
                if (rowLongNumber != null && rowLongNumber.startsWith(longNumber + ".")) {
                    ids.add(row.getLong("id"));
                }
            }
        }
        return ids;
    }

    private static DynamicObject[] getTemplatesByCatalogIds(long modelId, List<Long> catalogIds) {
        // Finds template ids in the given catalogs for the model, filtered by output type and
        // catalog type, then loads the full objects so their catalog field can be changed and
        // saved.
        List<QFilter> qFilters = new ArrayList<>(5);
        qFilters.add(new QFilter("model", QCP.equals, modelId));
        qFilters.add(new QFilter("outputtype", QCP.equals, String.valueOf(1)));
        qFilters.add(new QFilter("templatecatalog.catalogtype", QCP.equals, AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        qFilters.add(new QFilter("templatecatalog.id", QCP.in, catalogIds));
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_template",
                "id", qFilters.toArray(new QFilter[0]));
        if (dys != null) {
            List<Long> ids = new ArrayList<>(dys.size());
            for (DynamicObject dy : dys) {
                ids.add(dy.getLong("id"));
            }
            // Loading by id returns objects that can be saved, unlike the plain query rows used to
            // find the ids.
            return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("fidm_template"));
        }
        return new DynamicObject[0];
    }


    /**
     * 添加披露模板分类树根节点，按模型和分类类型查找，已存在则直接返回，不存在则新建保存
     */
    public static DynamicObject addCatalogRoot(Long dmModelId, DiscTemplateCatalogTypeEnum catalogTypeEnum) {
        // Looks up the root of the given catalog type by the fixed number "root" and creates it
        // only when missing, so repeated calls return the same node.
        QFilter mqFilter = new QFilter("model", QCP.equals, dmModelId);
        QFilter nqFilter = new QFilter("number", QCP.equals, "root");
        QFilter catelogType = new QFilter("catalogtype", QCP.equals, catalogTypeEnum.getType());
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle("fidm_tmplcatalog", new QFilter[]{mqFilter, nqFilter,catelogType});
        if (catalog == null) {
            catalog = BusinessDataServiceHelper.newDynamicObject("fidm_tmplcatalog");
            catalog.set("model", dmModelId);
            catalog.set("number", "root");
            // The longnumber is set to "root" so children built by addCatalog get paths like
            // "root.x".
            catalog.set("longnumber", "root");
            catalog.set("name", catalogTypeEnum.getLanguageName());
            catalog.set("isleaf",Boolean.TRUE);
            catalog.set("catalogtype",catalogTypeEnum.getType());
            catalog.set("status","C");
            catalog.set("enable","1");
            SaveServiceHelper.save(catalog.getDynamicObjectType(), new Object[]{catalog});
        }
        return catalog;
    }


    /**
     * 是否有权限（递归上级）
     */
    public static boolean hasWritePermission(long modelId, long catalogId) {
        // Requires write permission on this catalog and then on each ancestor in turn, stopping at
        // a node whose parent id is 0; a missing catalog anywhere in the chain yields false.
        DynamicObject catalog = BusinessDataServiceHelper.loadSingleFromCache(catalogId, "fidm_tmplcatalog");
        if (catalog != null) {
            boolean result = PermissionHelper.hasWritePerm(modelId, "fidm_tmplcatalog", catalogId);
            if (result) {
                if (catalog.getLong("parent.id") == 0) {
                    return true;
                }
                // Example: for C under B under root A, the rights on C, then B, then A are
                // checked, and only if all three pass is true returned.
                return hasWritePermission(modelId, catalog.getLong("parent.id"));
            }
        }
        return false;
    }
}
