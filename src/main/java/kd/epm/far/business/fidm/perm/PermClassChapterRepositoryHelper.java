/*
 * Works out what the current user may do in the chapter repository: which catalogs
 * (fidm_chaptergroup) they see, which chapters (fidm_chapter) they may query, and a permission
 * code per chapter. getChapterRepositoryList builds the catalog list from the read-or-write filter
 * and marks read-only nodes from the tree root; getChapterRepositoryPermMap then looks each
 * chapter's catalog up in that list and merges the catalog mark with the chapter's own marks. The
 * catalog list is kept in ThreadCache under a key built from the model id, so repeated calls on
 * one thread reuse the built list.
 */
package kd.epm.far.business.fidm.perm;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.enums.AppCatalogTypeEnum;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.fidm.base.DisclosureTreeHelper;
import kd.epm.far.business.fidm.base.dto.DisclosureTreeDto;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;

/**
 * 披露资源目录权限
 */
public class PermClassChapterRepositoryHelper {
    /**
     * 获取资源披露目录列表
     *
     * @param dmModelId     模型ID
     * @return
     */
    public static List<DisclosureTreeDto> getChapterRepositoryList(Long dmModelId) {
        // Only catalogs passing the read-or-write filter are loaded, in sequence order; each row
        // becomes a DTO with string id, number, name and parent id.
        List<DisclosureTreeDto> catalogExs = (List<DisclosureTreeDto>) ThreadCache.get(CacheKey.BasePrefixString + dmModelId + "_getChapterRepositoryList", () -> {
            List<QFilter> qFilters = getChapterRepositoryCatalogFilters(dmModelId);
            DynamicObjectCollection dys = QueryServiceHelper.query("fidm_chaptergroup", "id,name,number,parent,parent.id", qFilters.toArray(new QFilter[0]),"sequence");

            List<DisclosureTreeDto> catalogs = new ArrayList<>(dys.size());
            for (DynamicObject dy : dys) {
                DisclosureTreeDto catalog = new DisclosureTreeDto();
                catalog.setId(dy.getString("id"));
                catalog.setNumber(dy.getString("number"));
                catalog.setName(dy.getString("name"));
                catalog.setParentId(dy.getString("parent.id"));
                catalogs.add(catalog);
            }
            DisclosureTreeDto rootDto = DisclosureTreeHelper.getRoot(catalogs);
            // If no root is found among the loaded catalogs, no read-only marks are set.
            if (rootDto!=null) {
                PermClassBaseHelper.setReadOnly(dmModelId, "fidm", "fidm_chaptergroup", catalogs, rootDto.getId());
            }
            return catalogs;
        });
        return catalogExs;
    }

    /**
     * 获取章资源库可写的ID
     *
     * @param dmModelId
     * @return
     */
    public static List<QFilter> getChapterRepositoryCatalogdWritePermFilter(Long dmModelId) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", dmModelId));
        qFilters.add(new QFilter("catalogtype", "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        // Both read-only and no-permission catalogs are excluded, leaving writable ones; with no
        // marks at all the id condition is left off, so every catalog of the model and catalog
        // type passes.
        List<Long> permIds = PermClassBaseHelper.getReadOnlyAndNoPermIds(dmModelId, "fidm", "fidm_chaptergroup");
        if (permIds.size()>0){
            qFilters.add(new QFilter("id", "not in", permIds));
        }
        return qFilters;
    }

    /**
     * 获取章资源库有权限ID过滤条件
     *
     * @param dmModelId
     * @return
     */
    public static List<QFilter> getChapterRepositoryCatalogFilters(Long dmModelId) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", dmModelId));
        qFilters.add(new QFilter("catalogtype", "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        // Unlike the writable filter above, this one also admits read-only catalogs, through
        // PermissionHelper.
        QFilter permqFilter = PermissionHelper.getReadAndWritePermFilter(dmModelId, "fidm_chaptergroup");
        qFilters.add(permqFilter);
        return qFilters;
    }

    /**
     * 获取章资源库有权限ID过滤条件
     *
     * @param dmModelId
     * @return
     */
    public static List<QFilter> getChapterRepositoryListFilters(Long dmModelId) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", dmModelId));
        // Chapters must have template 0 and a non-zero group, and the group must be one of the
        // catalogs the user can see.
        qFilters.add(new QFilter("template", "=", 0));
        qFilters.add(new QFilter("group", "!=", 0));

        List<QFilter> catalogFilters = getChapterRepositoryCatalogFilters(dmModelId);

        // The visible catalogs are queried here and their ids passed on as a plain list.
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_chaptergroup", "id", catalogFilters.toArray(new QFilter[]{}), "sequence");
        List<Long> catalogs = dys.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
        // With no visible catalog the group is limited to 0, which the group filter above excludes,
        // so no chapter passes.
        if (catalogs.size() > 0) {
            qFilters.add(new QFilter("group", "in", catalogs));
        } else {
            qFilters.add(new QFilter("group", "=", 0));
        }
        // The chapter's own read-or-write filter is added on top of the catalog restriction.
        QFilter permqFilter = PermissionHelper.getReadAndWritePermFilter(dmModelId, "fidm_chapter");
        qFilters.add(permqFilter);
        return qFilters;
    }

    /**
     * 通过章的ID获取权限
     *
     * @param dmModelId
     * @param chapterIds
     * @return
     */
    public static Map<Long,String> getChapterRepositoryPermMap(Long dmModelId, List<Long> chapterIds){
        Map<Long,String> chapterPermMap = new LinkedHashMap<>(chapterIds.size());

        // Chapter ids are mapped to catalog ids by a query, so ids with no fidm_chapter row are
        // left out of the result map; getChapterRepositoryPerm turns such a gap into NO.
        Map<Long,Long> cateLogLMap = getCataLogList(chapterIds);
        List<DisclosureTreeDto> cateLogList = getChapterRepositoryList(dmModelId);

        ArrayListMultimap<String, Long> allPermIds = PermClassEntityHelper.getDiscPermissionMap("fidm_chapter",
                dmModelId, LongUtil.toLong(RequestContext.get().getUserId()), "fidm");
        List<Long> noPermIds = allPermIds.get(DataTypeEnum.NO.getIndex());
        List<Long> readOnlyPermIds = allPermIds.get(DataTypeEnum.READ.getIndex());

        // Precedence: chapter no-permission, then the catalog's read-only or no-permission mark,
        // then chapter read-only, else write. A catalog missing from the visible list means no
        // permission.
        for (Map.Entry<Long, Long> cateEntry: cateLogLMap.entrySet()) {
            Long chapterId = cateEntry.getKey();
            Long cateLogId = cateEntry.getValue();
            // Example: unmarked chapter 9 in catalog 3 marked READ gives READ; in a catalog
            // without a mark it gives WRITEIN unless chapter 9 carries its own read-only mark.
            if (noPermIds.contains(chapterId)){
                chapterPermMap.put(chapterId,DataTypeEnum.NO.getIndex());
                continue;
            }
            // The catalog id is turned into a string to match the string ids of the tree DTOs.
            DisclosureTreeDto treeDto = DisclosureTreeHelper.findDtoById(cateLogList, cateLogId.toString());
            if (treeDto!=null) {
                if (DataTypeEnum.READ.getIndex().equalsIgnoreCase( treeDto.getPermClassType())){
                    chapterPermMap.put(chapterId,DataTypeEnum.READ.getIndex());
                    continue;
                }
                if (DataTypeEnum.NO.getIndex().equalsIgnoreCase( treeDto.getPermClassType())){
                    chapterPermMap.put(chapterId,DataTypeEnum.NO.getIndex());
                    continue;
                }
            } else {
                chapterPermMap.put(chapterId,DataTypeEnum.NO.getIndex());
                continue;
            }
            if (readOnlyPermIds.contains(chapterId)) {
                chapterPermMap.put(chapterId,DataTypeEnum.READ.getIndex());
                continue;
            }
            chapterPermMap.put(chapterId,DataTypeEnum.WRITEIN.getIndex());
        }
        return chapterPermMap;
    }

    /**
     * 通过章的ID获取权限
     *
     * @param dmModelId
     * @return
     */
    public static String getChapterRepositoryPerm(Long dmModelId, Long chapterId){
        // A chapter that cannot be loaded gets NO without the permission lookup.
        DynamicObject chapterDy =  DisclosureChapterHelper.getChapter(chapterId, false);
        if (chapterDy==null){
            return DataTypeEnum.NO.getIndex();
        }

        Map<Long,String> chapterPermMap =  getChapterRepositoryPermMap(dmModelId,Collections.singletonList(chapterId));
        String perm = chapterPermMap.get(chapterId);
        // An id missing from the map is treated as no permission as well.
        if (perm==null){
            return DataTypeEnum.NO.getIndex();
        }
        return perm;
    }


    /**
     * 获取目录
     *
     * @param chapterIds
     * @return
     */
    private static Map<Long,Long> getCataLogList(Collection<Long> chapterIds){
        // Duplicate chapter ids collapse into one key, and the result is a HashMap, so the
        // caller's LinkedHashMap is filled in hash order rather than the order of chapterIds.
        String selectField = "id,group.id";
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("id", "in", chapterIds));
        DynamicObjectCollection chapters = QueryServiceHelper.query("fidm_chapter", selectField, qfBuilder.toArray());
        Map<Long,Long> catelogMap = new HashMap<>(chapters.size());
        for (DynamicObject dy: chapters) {
            catelogMap.put(dy.getLong("id"),dy.getLong("group.id"));
        }
        return catelogMap;
    }
}
