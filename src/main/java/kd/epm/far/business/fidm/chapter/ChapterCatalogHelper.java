/*
 * Maintains the model's tree of chapter catalogs, stored as "fidm_chaptergroup" rows of the FIDM
 * catalog type: it lists them as ChapterCatalog objects, creates and edits them, deletes whole
 * subtrees, and swaps sibling order. A node with a parent stores a dotted longnumber, made of the
 * parent's longnumber plus its own number, and a level one above the parent's. Descendants are
 * found by longnumber prefix, so moving a node rewrites the prefix and level of its whole subtree.
 * Before a change, hasWritePermission walks up the parent chain. Multi-record writes run in a new
 * transaction, which also keeps each parent's isleaf flag in step.
 */
package kd.epm.far.business.fidm.chapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.org.model.EnableEnum;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.AppCatalogTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.util.FarNumberRule;
import kd.epm.far.business.common.util.PlatUtil;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.base.DisclosureLogHelper;
import kd.epm.far.business.fidm.chapter.dto.ChapterCatalog;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.GlobalIdUtil;

public class ChapterCatalogHelper {

    /**
     * Only static helpers exist here, so no instances are made.
     */
    private ChapterCatalogHelper() {
    }

    /**
     * Returns the model's checked and enabled FIDM catalogs that pass a permission filter: only
     * writable ones when onlyWritePermission is true, otherwise readable or writable ones. Each
     * row is copied field by field into a new ChapterCatalog, with "sequence" stored as Dseq. No
     * ordering is requested, so callers that need sibling order must sort by Dseq themselves. When
     * no row matches, an empty list is returned, not null.
     */
    public static List<ChapterCatalog> getChapterCatalogs(long modelId, boolean onlyWritePermission) {
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("catalogtype", "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        qFilters.add(new QFilter("status", "=", StatusEnum.Checked.toString()));
        qFilters.add(new QFilter("enable", "=", EnableEnum.Enable.toString()));
        if (onlyWritePermission) {
            // 写权限 查看 有编辑权限分类
            QFilter permqFilter = PermissionHelper.getWritePermFilter(modelId, "fidm_chaptergroup");
            qFilters.add(permqFilter);
        } else {
            // 读权限(含写权限) 查看 可读权限分类
            QFilter permqFilter = PermissionHelper.getReadAndWritePermFilter(modelId, "fidm_chaptergroup");
            qFilters.add(permqFilter);
        }
        DynamicObjectCollection catalogDatas = QueryServiceHelper.query("fidm_chaptergroup",
                "id,number,name,longnumber,sequence,level,isleaf,parent.id,parent.name,permclass.id,permclass.number,instruction",
                qFilters.toArray(new QFilter[0]));
        // Sized to the row count, so the list holds exactly one catalog per queried row.
        List<ChapterCatalog> catalogs = new ArrayList<>(catalogDatas.size());
        for (DynamicObject dy : catalogDatas) {
            ChapterCatalog catalog = new ChapterCatalog();
            catalog.setId(dy.getLong("id"));
            catalog.setNumber(dy.getString("number"));
            catalog.setName(dy.getString("name"));
            catalog.setLongNumber(dy.getString("longnumber"));
            catalog.setLevel(dy.getInt("level"));
            catalog.setIsLeaf(dy.getBoolean("isleaf"));
            catalog.setDseq(dy.getInt("sequence"));
            catalog.setParentId(dy.getLong("parent.id"));
            catalog.setParentName(dy.getString("parent.name"));
            catalog.setPermClassId(dy.getLong("permclass.id"));
            catalog.setPermClassNumber(dy.getString("permclass.number"));
            catalog.setDescription(dy.getString("instruction"));
            catalogs.add(catalog);
        }
        return catalogs;
    }

    /**
     * Saves a new catalog when its id is 0, otherwise edits the stored one. It returns a failure
     * carrying the first validation or permission message, or success with the catalog id. The
     * record is built or loaded first, then the tree fields are derived from the parent, and all
     * writes happen in one transaction.
     */
    public static ResultInfo saveChapterCatalog(long modelId, ChapterCatalog chapterCatalog) {
        Date now = TimeServiceHelper.now();
        long userId = RequestContext.get().getCurrUserId();
        int oldLevel;
        long oldParentId;
        String oldLongNumber;
        OperationStatus status;
        DynamicObject catalog;
        String msg = saveCheck(modelId, chapterCatalog);
        if (StringUtils.isNotEmpty(msg)) {
            return ResultInfo.fail(msg);
        }
        // A new node has no record yet, so write permission is checked on the chosen parent.
        // oldParentId 0 makes the parent-change test below true whenever a parent is given, which
        // appends the new node after its siblings.
        if (chapterCatalog.getId() == 0) {
            if (hasWritePermission(modelId, chapterCatalog.getParentId()) == false) {
                return ResultInfo.fail(ResManager.loadKDString("当前章节分类您仅有“只读”权限，不能进行此操作。", "ChapterCatalogHelper_13", "epm-far-business", new Object[0]));
            }
            oldLevel = 1;
            oldParentId = 0;
            oldLongNumber = StringUtils.getEmpty();
            status = OperationStatus.ADDNEW;
            // The id is generated here, reused as masterid and written back into the DTO, so the
            // permission save and the returned result carry it.
            chapterCatalog.setId(GlobalIdUtil.genGlobalLongId());
            catalog = BusinessDataServiceHelper.newDynamicObject("fidm_chaptergroup");
            catalog.set("id", chapterCatalog.getId());
            catalog.set("masterid", chapterCatalog.getId());
            catalog.set("number", chapterCatalog.getNumber());
            catalog.set("status", StatusEnum.Checked);
            catalog.set("enable", EnableEnum.Enable);
            // A new node starts as a leaf; it becomes a non-leaf only when a child is later saved
            // under it.
            catalog.set("isleaf", true);
            catalog.set("model", modelId);
            catalog.set("catalogtype", AppCatalogTypeEnum.FIDM_CATALOG.getType());
            catalog.set("creator", userId);
            catalog.set("createtime", now);
        } else {
            if (hasWritePermission(modelId, chapterCatalog.getId()) == false) {
                return ResultInfo.fail(ResManager.loadKDString("当前章节分类您仅有“只读”权限，不能进行此操作。", "ChapterCatalogHelper_13", "epm-far-business", new Object[0]));
            }
            status = OperationStatus.EDIT;
            // The stored parent, longnumber and level are captured before they are overwritten,
            // because the subtree rewrite in the transaction needs the old values.
            catalog = BusinessDataServiceHelper.loadSingle(chapterCatalog.getId(), "fidm_chaptergroup");
            oldParentId = catalog.getLong("parent.id");
            oldLongNumber = catalog.getString("longnumber");
            oldLevel = catalog.getInt("level");
            // Cycle guard: the node plus every descendant found by longnumber prefix. For example,
            // editing "root.a" with parent "root.a.b" is rejected, since the tree would loop.
            List<Long> selfAndChildren = getChildrenIds(modelId, chapterCatalog.getId(), oldLongNumber);
            selfAndChildren.add(chapterCatalog.getId());
            if (selfAndChildren.contains(chapterCatalog.getParentId())) {
                return ResultInfo.fail(ResManager.loadKDString("上级分类不能是当前分类或其下级分类。", "ChapterCatalogHelper_15", "epm-far-business", new Object[0]));
            }
        }
        catalog.set("name", chapterCatalog.getName());
        catalog.set("instruction", chapterCatalog.getDescription());
        catalog.set("parent", chapterCatalog.getParentId());
        catalog.set("permclass", chapterCatalog.getPermClassId());
        catalog.set("modifier", userId);
        catalog.set("modifytime", now);
        // Sequence is reassigned only when the parent changes, placing the node after the current
        // last sibling; an edit that keeps the parent keeps its position.
        if (oldParentId != chapterCatalog.getParentId()) {
            catalog.set("sequence", getCatalogMaxDesq(modelId, chapterCatalog.getParentId()));
        }
        // The parent drives longnumber and level. Example: parent "root.a" at level 2, number "b"
        // gives "root.a.b" at level 3. On edit, number is never copied from the DTO, so the stored
        // number is used. With no parent record (root), both fields stay as they are.
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(chapterCatalog.getParentId(), "fidm_chaptergroup");
        if (parent != null) {
            catalog.set("longnumber", parent.getString("longnumber") + "." + catalog.getString("number"));
            catalog.set("level", parent.getInt("level") + 1);
        }
        // The catalog save, parent leaf flag, permission class and subtree rewrite commit or roll
        // back together.
        PlatUtil.executeWithTXNew(tx -> {
            SaveServiceHelper.save(new DynamicObject[]{catalog});
            // 更新父级节点为非叶子节点
            if (parent != null && parent.getBoolean("isleaf")) {
                // The new parent now has a child, so it stops being a leaf.
                parent.set("isleaf", false);
                SaveServiceHelper.save(new DynamicObject[]{parent});
            }
            //保存权限分组
            PermissionHelper.savePermClassEntity(modelId, chapterCatalog.getId(), "fidm_chaptergroup", chapterCatalog.getPermClassId(), status);
            //移动章节分类
            if (status == OperationStatus.EDIT && oldParentId != chapterCatalog.getParentId()) {
                // Descendants still carry the old prefix, so they are found by oldLongNumber; the
                // id filter in getChildrenIds keeps the catalog itself out.
                List<Long> ids = getChildrenIds(modelId, chapterCatalog.getId(), oldLongNumber);
                if (!ids.isEmpty()) {
                    DynamicObject[] dys = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("fidm_chaptergroup"));
                    for (DynamicObject dy : dys) {
                        // Old prefix swapped for new, level shifted by the same amount. Example:
                        // moving "root.a" (level 2) under "root.c" gives "root.c.a" (level 3);
                        // child "root.a.x" at level 3 becomes "root.c.a.x" at level 4.
                        dy.set("longnumber", dy.getString("longnumber").replaceFirst(oldLongNumber, catalog.getString("longnumber")));
                        dy.set("level", dy.getInt("level") + catalog.getInt("level") - oldLevel);
                        dy.set("modifier", userId);
                        dy.set("modifytime", now);
                    }
                    SaveServiceHelper.save(dys);
                }
                // 原父级没有子节点时更新为叶子节点
                if (oldParentId != 0) {
                    // Only for edits that changed the parent: the old parent turns back into a
                    // leaf if nothing else remains under it.
                    updateParentLeaf(modelId, oldParentId, chapterCatalog.getId());
                }
            }
        });
        return ResultInfo.success(chapterCatalog.getId());
    }


    /**
     * Deletes a catalog with all its descendants, after write-permission, existence and not-root
     * checks. Chapters under any removed catalog are moved to the deleted catalog's parent, and
     * the permission class of each removed id is cleared. The outcome is logged either way.
     */
    public static ResultInfo deleteChapterCatalog(long modelId, long catalogId) {
        if (hasWritePermission(modelId, catalogId) == false) {
            return ResultInfo.fail(ResManager.loadKDString("当前章节分类您仅有“只读”权限，不能进行此操作。", "ChapterCatalogHelper_13", "epm-far-business", new Object[0]));
        }
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(catalogId, "fidm_chaptergroup");
        if (catalog == null || catalogId == 0) {
            return ResultInfo.fail(ResManager.loadKDString("分类已不存在。", "ChapterCatalogHelper_0", "epm-far-business", new Object[0]));
        }
        long parentId = catalog.getLong("parent.id");
        if (parentId == 0) {
            return ResultInfo.fail(ResManager.loadKDString("根节点不能删除。", "ChapterCatalogHelper_1", "epm-far-business", new Object[0]));
        }

        // Model info is read before the transaction so both the success and the failure log entry
        // can use it.
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId);
        ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();

        // The list returned by getChildrenIds is mutable, so the catalog's own id is appended to
        // form the full removal set.
        List<Long> catalogIds = getChildrenIds(modelId, catalogId, catalog.getString("longnumber"));
        catalogIds.add(catalogId);
        //查找所有子节点下的章节
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_chapter", "id,number,name", new QFilter[]{new QFilter("group", "in", catalogIds)});
        PlatUtil.executeWithTXNew(tx -> {
            try {
                //移动章节
                DynamicObject[] chapters = BusinessDataServiceHelper.load(dys.stream().map(d -> d.getLong("id")).toArray(), EntityMetadataCache.getDataEntityType("fidm_chapter"));
                if (chapters != null && chapters.length > 0) {
                    for (DynamicObject chapter : chapters) {
                        chapter.set("group", parentId);
                    }
                    SaveServiceHelper.save(chapters);
                }
                //删除所有章节分类
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fidm_chaptergroup"), catalogIds.toArray());
                for (long id : catalogIds) {
                    // Passing 0 with EDIT status clears the permission class for each removed id.
                    PermissionHelper.savePermClassEntity(modelId, id, "fidm_chaptergroup", 0L, OperationStatus.EDIT);
                }

                // Only siblings count here, because descendants hung under catalogId, not
                // parentId.
                updateParentLeaf(modelId, parentId, catalogId);
                DisclosureLogHelper.writeChapteRepository(OperationResult.SUCCESS, OperationName.CATALOG_DELETE, modelInfo, catalog);
            } catch (Exception ex) {
                // The failure is logged, then rethrown so the transaction rolls back and the
                // caller sees the error.
                DisclosureLogHelper.writeChapteRepository(OperationResult.FAILURE, OperationName.CATALOG_DELETE, modelInfo, catalog);
                throw ex;
            }
        });
        return ResultInfo.success(catalogId);
    }

    /**
     * Sets the parent back to a leaf when no catalog other than the given one stays under it.
     */
    private static void updateParentLeaf(long modelId, long parentId, long catalogId) {
        // 判断父级是否存在子节点
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("catalogtype", "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        qFilters.add(new QFilter("parent", "=", parentId));
        // The catalog is excluded in case it is still visible under the parent inside the
        // transaction. If no sibling remains, the parent becomes a leaf.
        qFilters.add(new QFilter("id", "!=", catalogId));
        // An exists query is enough; only whether any other child remains matters.
        boolean existsChild = QueryServiceHelper.exists("fidm_chaptergroup", qFilters.toArray(new QFilter[0]));
        if (!existsChild) {
            // 更新父级节点为叶子节点
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, "fidm_chaptergroup");
            parent.set("isleaf", true);
            SaveServiceHelper.save(new DynamicObject[]{parent});
        }
    }

    /**
     * 移动章节分类
     *
     * @param type      1:向上,其他:向下
     */
    public static ResultInfo moveChapterCatalog(long modelId, long catalogId, int type) {
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(catalogId, "fidm_chaptergroup");
        if (catalog == null) {
            return ResultInfo.fail(ResManager.loadKDString("分类已不存在。", "ChapterCatalogHelper_0", "epm-far-business", new Object[0]));
        }
        if (hasWritePermission(modelId, catalog.getLong("parent.id")) == false) {
            return ResultInfo.fail(ResManager.loadKDString("上级章节分类您仅有“只读”权限，不能进行此操作。", "ChapterCatalogHelper_14", "epm-far-business", new Object[0]));
        }
        // The move swaps sequence with the nearest sibling in the chosen direction. Example:
        // siblings at 1, 3 and 5 and moving 3 up gives candidates below 3 sorted descending, so 1
        // is picked; afterwards the moved node holds 1 and the neighbour holds 3.
        int seq = catalog.getInt("sequence");
        // Siblings come from the readable-catalog list, so siblings without read permission are
        // not considered as swap partners.
        List<ChapterCatalog> catalogs = getChapterCatalogs(modelId, false);
        List<ChapterCatalog> temps;
        if (type == 1) {
            temps = catalogs.stream().filter(c -> c.getParentId() == catalog.getLong("parent.id") && c.getDseq() < seq).sorted(Comparator.comparing(ChapterCatalog::getDseq).reversed()).collect(Collectors.toList());
            if (temps.isEmpty()) {
                return ResultInfo.fail(ResManager.loadKDString("该分类已是当前父节点的第一个，不能上移。", "ChapterCatalogHelper_2", "epm-far-business", new Object[0]));
            }
        } else {
            temps = catalogs.stream().filter(c -> c.getParentId() == catalog.getLong("parent.id") && c.getDseq() > seq).sorted(Comparator.comparing(ChapterCatalog::getDseq)).collect(Collectors.toList());
            if (temps.isEmpty()) {
                return ResultInfo.fail(ResManager.loadKDString("该分类已是当前父节点的最后一个，不能下移。", "ChapterCatalogHelper_3", "epm-far-business", new Object[0]));
            }
        }
        long moveId = temps.get(0).getId();
        // The neighbour is loaded fresh; if it cannot be loaded, no swap is saved.
        DynamicObject dyMove = BusinessDataReader.loadSingle(moveId, EntityMetadataCache.getDataEntityType("fidm_chaptergroup"));
        if (dyMove != null) {
            catalog.set("sequence", dyMove.getInt("sequence"));
            dyMove.set("sequence", seq);
            // Both rows are saved in one call so the two sequences change together.
            SaveServiceHelper.save(new DynamicObject[]{catalog, dyMove});
        }
        return ResultInfo.success(catalogId);
    }

    /**
     * Returns an empty string when every check passes, otherwise the message of the first failing
     * check, in this order. A new catalog needs a number that is non-empty, unused within the
     * model's FIDM catalogs and valid for FarNumberRule; an edited one must still exist. Edits
     * must still supply the number, since its length is read. Every catalog except number "root"
     * needs an existing parent.
     */
    private static String saveCheck(long modelId, ChapterCatalog chapterCatalog) {
        if (chapterCatalog.getId() == 0) {
            if (StringUtils.isEmpty(chapterCatalog.getNumber())) {
                return ResManager.loadKDString("分类编码不能为空。", "ChapterCatalogHelper_4", "epm-far-business", new Object[0]);
            }
            if (existsChapterCatalog(modelId, 0, chapterCatalog.getNumber())) {
                return ResManager.loadKDString("分类编码已存在。", "ChapterCatalogHelper_5", "epm-far-business", new Object[0]);
            }
            if (!FarNumberRule.checkNumber(chapterCatalog.getNumber())) {
                return ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                        "ChapterCatalogHelper_6", "epm-far-business", new Object[0]);
            }
        } else {
            if (!existsChapterCatalog(modelId, chapterCatalog.getId(), StringUtils.getEmpty())) {
                return ResManager.loadKDString("分类已不存在。", "ChapterCatalogHelper_0", "epm-far-business", new Object[0]);
            }
        }
        if (StringUtils.isEmpty(chapterCatalog.getName())) {
            return ResManager.loadKDString("分类名称不能为空。", "ChapterCatalogHelper_7", "epm-far-business", new Object[0]);
        }
        // Limits: number up to 30 characters, name up to 50, description up to 100; an empty
        // description skips its check.
        if (chapterCatalog.getNumber().length() > 30) {
            return ResManager.loadKDString("分类编码长度不能超过30。", "ChapterCatalogHelper_10", "epm-far-business", new Object[0]);
        }
        if (chapterCatalog.getName().length() > 50) {
            return ResManager.loadKDString("分类名称长度不能超过50。", "ChapterCatalogHelper_11", "epm-far-business", new Object[0]);
        }
        if (StringUtils.isNotEmpty(chapterCatalog.getDescription()) && chapterCatalog.getDescription().length() > 100) {
            return ResManager.loadKDString("分类描述说明长度不能超过100。", "ChapterCatalogHelper_12", "epm-far-business", new Object[0]);
        }
        if (!"root".equals(chapterCatalog.getNumber())) {
            if (chapterCatalog.getParentId() == 0) {
                return ResManager.loadKDString("请选择上级分类。", "ChapterCatalogHelper_8", "epm-far-business", new Object[0]);
            }
            if (!existsChapterCatalog(modelId, chapterCatalog.getParentId(), StringUtils.getEmpty())) {
                return ResManager.loadKDString("上级分类不存在。", "ChapterCatalogHelper_9", "epm-far-business", new Object[0]);
            }
        }
        return StringUtils.getEmpty();
    }

    /**
     * A non-empty number makes this a model-wide number lookup that ignores id; an empty number
     * makes it an id lookup.
     */
    private static boolean existsChapterCatalog(long modelId, long id, String number) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("catalogtype", "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        if (StringUtils.isEmpty(number)) {
            qFilters.add(new QFilter("id", "=", id));
        } else {
            qFilters.add(new QFilter("number", "=", number));
        }
        return QueryServiceHelper.exists("fidm_chaptergroup", qFilters.toArray(new QFilter[0]));
    }

    /**
     * Next sibling sequence: the highest existing sequence under the parent plus one, for example
     * 1, 2, 4 gives 5. A parent with no children gives 1. Only the top row of a descending sort is
     * fetched.
     */
    private static int getCatalogMaxDesq(long modelId, Long parentId) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("parent", "=", parentId));
        qFilters.add(new QFilter("catalogtype", "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_chaptergroup", "sequence", qFilters.toArray(new QFilter[0]), "sequence desc", 1);
        if (dys != null && !dys.isEmpty()) {
            return dys.get(0).getInt("sequence") + 1;
        }
        return 1;
    }

    /**
     * Finds descendants at every depth by the "longNumber." prefix and returns them as a mutable
     * list, empty when none match. In SQL LIKE, "_" is a wildcard and numbers may contain
     * underscores, so the pattern can match extra rows; the startsWith check below drops them.
     */
    private static List<Long> getChildrenIds(long modelId, long id, String longNumber) {
        List<Long> ids = new ArrayList<>(6);
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("catalogtype", "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        qFilters.add(new QFilter("id", "!=", id));
        // The trailing dot keeps "root.ab" out of the children of "root.a".
        qFilters.add(new QFilter("longnumber", "like", longNumber + ".%"));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("fidm_chaptergroup", "id,longnumber", qFilters.toArray(new QFilter[0]));
        if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
            for (DynamicObject row : dynamicObjects) {
                // Only positive ids whose long number literally starts with "x." are kept.
                if (row.getLong("id") > 0 && row.getString("longnumber").startsWith(longNumber + ".")) {
                    ids.add(row.getLong("id"));
                }
            }
        }
        return ids;
    }

    /**
     * 是否有编辑权限
     */
    public static boolean hasWritePermission(long modelId, long catalogId) {
        DynamicObject catalog = BusinessDataServiceHelper.loadSingleFromCache(catalogId, "fidm_chaptergroup");
        if (catalog != null) {
            //当前节点有写权限,且父节点也有权限 才有权限进行操作
            boolean result = PermissionHelper.hasWritePerm(modelId, "fidm_chaptergroup", catalogId);
            if (result) {
                if (catalog.getLong("parent.id") == 0) {
                    return true;
                }
                return hasWritePermission(modelId, catalog.getLong("parent.id"));
            }
        }
        return false;
    }
}
