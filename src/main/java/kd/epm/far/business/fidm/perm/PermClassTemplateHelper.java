/*
 * Works out the current user's access level to disclosure templates and their chapters, as
 * DataTypeEnum index strings for no access, read or write. getTemplatePermMap combines three
 * inputs for each template: its catalog from fidm_template, the permission-filtered catalog tree
 * from getTemplateCatalogList, and the user's own per-template assignments. getTemplatePerm
 * applies it to one template, and getChapterPermMap passes that template level to
 * PermClassBaseHelper. Three methods memoise their results in ThreadCache, so a repeated call with
 * the same key in the same thread reuses the first result: getTemplateCatalogList, getTemplatePerm
 * and getChapterPermMap.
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
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;

public class PermClassTemplateHelper {


    /**
     * 从数据库中读取详细的模版目录权限
     */
    public static List<DisclosureTreeDto> getTemplateCatalogList(Long dmModelId, String catalogtype){
        // Cached for the current thread under a key built from the model id and catalog type, so
        // repeated calls within one request query the database only once.
        List<DisclosureTreeDto> catalogExs = (List<DisclosureTreeDto>) ThreadCache.get(CacheKey.BasePrefixString + dmModelId + "_" + catalogtype + "_getTemplateCatalogList", () -> {
            List<QFilter> qFilters = new ArrayList<>(6);
            qFilters.add(new QFilter("model", "=", dmModelId));
            qFilters.add(new QFilter("catalogtype", "=", catalogtype));
            //添加权限
            QFilter permqFilter = PermissionHelper.getReadAndWritePermFilter(dmModelId, "fidm_tmplcatalog");
            qFilters.add(permqFilter);

            // Rows come back ordered by sequence and the list keeps that order; parent.id becomes
            // parentId, which getRoot and findDtoById rely on to relate catalogs.
            DynamicObjectCollection dys = QueryServiceHelper.query("fidm_tmplcatalog",
                    "id,name,number,parent,parent.id",
                    qFilters.toArray(new QFilter[0]),
                    "sequence");
            List<DisclosureTreeDto> catalogs = new ArrayList<>(dys.size());
            for (DynamicObject dy : dys){
                DisclosureTreeDto catalog = new DisclosureTreeDto();
                catalog.setId(dy.getString("id"));
                catalog.setNumber(dy.getString("number"));
                catalog.setName(dy.getString("name"));
                catalog.setParentId(dy.getString("parent.id"));
                catalogs.add(catalog);
            }
            DisclosureTreeDto rootDto = DisclosureTreeHelper.getRoot(catalogs);
            // Read-only marking runs only when getRoot finds a root; for an empty result or no
            // root the plain list is cached and returned.
            if (rootDto != null){
                PermClassBaseHelper.setReadOnly(dmModelId , "fidm", "fidm_tmplcatalog", catalogs, rootDto.getId());
            }
            return catalogs;
        });
        return catalogExs;
    }


    public static String getTemplatePerm(Long templateId) {
        // The cache key holds only the template id. A template that cannot be loaded, or that
        // getTemplatePermMap leaves without an entry, is reported as NO. The model id is read from
        // the template itself.
        String permEx = (String) ThreadCache.get(CacheKey.BasePrefixString + templateId  + "_getTemplatePerm", () -> {
            DynamicObject template = DisclosureTemplateHelper.getTemplate(templateId, false);
            if (template == null){
                return DataTypeEnum.NO.getIndex();
            }
            Long dmModelId = template.getLong("model.id");
            Map<Long, String> templatePermMap = getTemplatePermMap(dmModelId, Collections.singletonList(templateId));
            String perm = templatePermMap.get(templateId);
            if (perm == null){
                return DataTypeEnum.NO.getIndex();
            }
            return perm;
        });
        return permEx;
    }


    /**
     * 获取模版的权限
     */
    public static Map<Long, String> getTemplatePermMap(Long dmModelId, Collection<Long> templateIds){
        // Entries are added while iterating cateLogLMap, a HashMap, so the result order need not
        // match templateIds. Ids not found in fidm_template get no entry.
        Map<Long , String> templatePermMap = new LinkedHashMap<>(templateIds.size());
        //获取所属目录
        Map<Long, Long> cateLogLMap = getTemplateCataLogList(templateIds);

        //获取目录直接指定的权限
        List<DisclosureTreeDto> cateLogList = getTemplateCatalogList(dmModelId , AppCatalogTypeEnum.FIDM_CATALOG.getType());
        //获取个人指定在模版上的权限
        ArrayListMultimap<String, Long> allPermIds = PermClassEntityHelper.getDiscPermissionMap("fidm_template", dmModelId, LongUtil.toLong(RequestContext.get().getUserId()), "fidm");

        // Guava's ArrayListMultimap.get returns an empty list for an absent key, so these lists
        // are never null.
        List<Long> noPermIds = allPermIds.get(DataTypeEnum.NO.getIndex());
        List<Long> readOnlyPermIds = allPermIds.get(DataTypeEnum.READ.getIndex());
        // Precedence for each template: personal NO, then catalog READ or NO, then personal READ,
        // else WRITEIN. For example, a template personally given READ whose catalog is marked NO
        // ends as NO, and a personal NO wins even over a writable catalog.
        for (Map.Entry<Long, Long> cateEntry : cateLogLMap.entrySet()){
            Long templateId = cateEntry.getKey();
            Long cateLogId = cateEntry.getValue();
            //首先判断个人是否指定了权限
            if (noPermIds.contains(templateId)) {
                templatePermMap.put(templateId, DataTypeEnum.NO.getIndex());
                continue;
            }
            // The catalog is matched by string id in the filtered tree. A catalog absent from it,
            // or with a class type other than READ or NO, falls through to the personal READ
            // check.
            DisclosureTreeDto treeDto = DisclosureTreeHelper.findDtoById(cateLogList, cateLogId.toString());
            if (treeDto != null){
                if(DataTypeEnum.READ.getIndex().equalsIgnoreCase(treeDto.getPermClassType())){
                    templatePermMap.put(templateId, DataTypeEnum.READ.getIndex());
                    continue;
                }else if (DataTypeEnum.NO.getIndex().equalsIgnoreCase(treeDto.getPermClassType())){
                    templatePermMap.put(templateId, DataTypeEnum.NO.getIndex());
                    continue;
                }
            }
            if (readOnlyPermIds.contains(templateId)) {
                templatePermMap.put(templateId, DataTypeEnum.READ.getIndex());
                continue;
            }
            //没有个人特殊指定和目录特殊指定，则可以读写
            templatePermMap.put(templateId, DataTypeEnum.WRITEIN.getIndex());
        }
        return templatePermMap;
    }




    /**
     * 获取模版的所属目录
     */
    private static Map<Long, Long> getTemplateCataLogList(Collection<Long> templateIds){
        // Maps template id to catalog id; unknown template ids are simply absent, which is how
        // they drop out of getTemplatePermMap.
        String selectField = "id,templatecatalog.id";
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("id", "in", templateIds));
        DynamicObjectCollection templates = QueryServiceHelper.query("fidm_template", selectField, qfBuilder.toArray());
        Map<Long, Long> catelogMap = new HashMap<>(templates.size());
        for (DynamicObject dy : templates){
            catelogMap.put(dy.getLong("id") , dy.getLong("templatecatalog.id"));
        }
        return catelogMap;
    }




    /**
     * 获得章节的权限
     */
    public static Map<Long, String> getChapterPermMap(Long dmModelId, Long templateId){
        // The cache key uses only the template id, so a later call in the same thread for that
        // template but another dmModelId gets the first result. With no chapters the empty map is
        // returned without working out the template permission.
        Map<Long, String> permEx = (Map<Long, String>) ThreadCache.get(CacheKey.BasePrefixString + templateId  + "_getChapterPermMap", () -> {

            Map<Long, String> chapterPermMap = new LinkedHashMap<>(10);
            List<Long> chapterIds = DisclosureTemplateHelper.getChapterInfoByTemplate(templateId);
            if (chapterIds.size() == 0){
                return chapterPermMap;
            }
            //获得模版的权限
            String templatePerm = getTemplatePerm(templateId);
            return PermClassBaseHelper.getChapterPermMap(dmModelId , chapterIds, templatePerm);
        });
        return permEx;
    }

    /**
     * 获取有效的章节的信息
     */
    public static List<Long> getValiadChaptersByTemplate(Long dmModelId, Long templateId){
        Map<Long, String> chapterPermMap = getChapterPermMap(dmModelId, templateId);
        // Keeps every chapter whose permission is not NO (ignoring case), in the chapter map's
        // order; read-only chapters are kept.
        List<Long> chapterIds = new ArrayList<>(chapterPermMap.size());
        for (Map.Entry<Long , String> chapterEntry : chapterPermMap.entrySet()){
            Long chapterId = chapterEntry.getKey();
            String perm = chapterEntry.getValue();
            if (DataTypeEnum.NO.getIndex().equalsIgnoreCase(perm)){
                continue;
            }
            chapterIds.add(chapterId);
        }
        return chapterIds;
    }

}
