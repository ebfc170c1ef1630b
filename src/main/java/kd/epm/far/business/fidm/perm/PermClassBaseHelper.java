/*
 * Reads the current user's permission marks for one entity from
 * PermClassEntityHelper.getDiscPermissionMap, keyed by DataTypeEnum index strings, and turns them
 * into ID lists, read-only marks on a tree, or per-chapter permission codes. Each lookup fetches
 * the map again for the user taken from RequestContext, so a caller needing both lists can use
 * getReadOnlyAndNoPermIds, which fetches once. getChapterPermMap combines a parent permission with
 * the chapter entity's own marks.
 */
package kd.epm.far.business.fidm.perm;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.fidm.base.DisclosureTreeHelper;
import kd.epm.far.business.fidm.base.dto.DisclosureTreeDto;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;
import kd.epm.far.common.common.util.LongUtil;

/**
 * 权限基础类
 */
public class PermClassBaseHelper {
    /**
     * 获取无权限的ID列表
     *
     * @param dmModelId 模型ID
     * @param appType   业务类型
     * @param entityName 实体名称
     * @return
     */
    public static List<Long> getNoPermIds(Long dmModelId, String appType, String entityName) {
        // The result is a new list, so callers may change it without touching the multimap;
        // Guava's ArrayListMultimap.get gives an empty list when the user has no marks of that
        // kind.
        List<Long> noPermIds = new ArrayList<>();
        noPermIds.addAll(PermClassEntityHelper.getDiscPermissionMap(entityName, dmModelId, LongUtil.toLong(RequestContext.get().getUserId()), appType).get(DataTypeEnum.NO.getIndex()));
        return noPermIds;
    }

    /**
     * 获取只读的ID列表
     *
     * @param dmModelId 模型ID
     * @param appType   业务类型
     * @param entityName 实体名称
     * @return
     */
    public static List<Long> getReadOnlyIds(Long dmModelId, String appType, String entityName) {
        List<Long> readOnlyPerms = new ArrayList<>();
        readOnlyPerms.addAll(PermClassEntityHelper.getDiscPermissionMap(entityName, dmModelId, LongUtil.toLong(RequestContext.get().getUserId()), appType).get(DataTypeEnum.READ.getIndex()));
        return readOnlyPerms;
    }
    /**
     * 获取只读和无权限的ID列表
     *
     * @param dmModelId 模型ID
     * @param appType   业务类型
     * @param entityName 实体名称
     * @return
     */
    public static List<Long> getReadOnlyAndNoPermIds(Long dmModelId, String appType, String entityName) {
        ArrayListMultimap<String, Long> permMap = PermClassEntityHelper.getDiscPermissionMap(entityName, dmModelId, LongUtil.toLong(RequestContext.get().getUserId()), appType);
        List<Long> readOnlyPerms  = new ArrayList<>();
        // No-permission IDs come first, then read-only ones; an ID listed under both kinds appears
        // twice.
        readOnlyPerms.addAll(permMap.get(DataTypeEnum.NO.getIndex()));
        readOnlyPerms.addAll(permMap.get(DataTypeEnum.READ.getIndex()));
        return readOnlyPerms;
    }

    /**
     * 设置只读
     * @param dmModelId
     * @param appType
     * @param entityName
     * @param rootList
     * @param rootId
     */
    public static void setReadOnly(Long dmModelId, String appType, String entityName, List<DisclosureTreeDto> rootList, String rootId){
        List<Long> readOnlyIds  = getReadOnlyIds(dmModelId,appType,entityName);
        // Tree node ids are strings, so the Long ids are converted before DisclosureTreeHelper
        // marks the nodes below rootId.
        DisclosureTreeHelper.setReadOnly(rootList,rootId,readOnlyIds.stream().map(m->m.toString()).collect(Collectors.toList()));
    }

    public static boolean isNoPerm(String perm){
        // The comparison ignores case, and a null perm gives false.
        if (DataTypeEnum.NO.getIndex().equalsIgnoreCase(perm)){
            return true;
        }
        return false;
    }

    public static boolean isReadPerm(String perm){
        if (DataTypeEnum.READ.getIndex().equalsIgnoreCase(perm)){
            return true;
        }
        return false;
    }

    /**
     * 获取章权限
     * @param dmModelId
     * @param chapterIds
     * @param parentPerm
     * @return
     */
    public static Map<Long,String> getChapterPermMap(Long dmModelId,List<Long> chapterIds, String parentPerm){
        Map<Long,String> chapterPermMap = new LinkedHashMap<>(chapterIds.size());
        // A no-permission parent decides everything, so the permission map is not fetched at all;
        // for example parent NO with chapters [5, 6] gives {5: NO, 6: NO}.
        if (DataTypeEnum.NO.getIndex().equalsIgnoreCase(parentPerm)) {
            // 全部无权限
            for (Long chapterId: chapterIds) {
                chapterPermMap.put(chapterId,DataTypeEnum.NO.getIndex());
            }
            return chapterPermMap;
        }
        // Chapter marks are read for entity fidm_chapter and app fidm regardless of the caller's
        // app.
        ArrayListMultimap<String, Long> allPermIds = PermClassEntityHelper.getDiscPermissionMap("fidm_chapter",dmModelId, LongUtil.toLong(RequestContext.get().getUserId()), "fidm");
        List<Long> noPermIds = allPermIds.get(DataTypeEnum.NO.getIndex());
        List<Long> readOnlyPermIds = allPermIds.get(DataTypeEnum.READ.getIndex());
        // Per chapter, its own no-permission mark wins, then a read-only parent forces READ, then
        // its own read-only mark, else WRITEIN. Example: parent READ, chapter 7 marked NO gives NO
        // and unmarked chapter 8 gives READ. The map keeps the order of chapterIds.
        for (Long chapterId: chapterIds) {
            if (noPermIds.contains(chapterId)){
                chapterPermMap.put(chapterId,DataTypeEnum.NO.getIndex());
                continue;
            }
            if (DataTypeEnum.READ.getIndex().equalsIgnoreCase(parentPerm)) {
                chapterPermMap.put(chapterId,DataTypeEnum.READ.getIndex());
                continue;
            }
            if (readOnlyPermIds.contains(chapterId)){
                chapterPermMap.put(chapterId,DataTypeEnum.READ.getIndex());
                continue;
            }
            chapterPermMap.put(chapterId,DataTypeEnum.WRITEIN.getIndex());
        }
        return chapterPermMap;
    }

}
