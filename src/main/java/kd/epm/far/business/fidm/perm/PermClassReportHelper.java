/*
 * Gives the current user's permission on disclosure templates, reports and the chapters inside a
 * report. getReportTreeList merges the template catalog list from PermClassTemplateHelper with the
 * templates the user is not barred from; getReportPermMap ranks a report's own marks against its
 * template's permission; getReportPerm and getChapterPermMapByReport pass the report's permission
 * down to its chapters through PermClassBaseHelper.getChapterPermMap. Single-report results are
 * kept in ThreadCache under keys built from the report id, and the chapter id where given, so
 * repeated calls on one thread reuse them.
 */
package kd.epm.far.business.fidm.perm;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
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
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.fidm.base.dto.DisclosureTreeDto;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;

/**
 * 披露报告权限
 */
public class PermClassReportHelper {
    /**
     * 获取模板目录及模板的树列表（含权限）
     *
     * @param dmModelId
     * @param catalogtype
     * @return
     */
    public static List<DisclosureTreeDto> getReportTreeList(Long dmModelId, String catalogtype) {
        // Each catalog gets the catalog type and icon; templates are appended to a copy of the
        // thread-cached catalog list.
        List<DisclosureTreeDto> catalogs = new ArrayList<>(PermClassTemplateHelper.getTemplateCatalogList(dmModelId,catalogtype));
        // The map lets each template find its parent catalog by string id. The copied list holds
        // the same DTO objects that getTemplateCatalogList returned, so the type and icon set here
        // are set on those objects.
        Map<String, DisclosureTreeDto> catalogMap = new HashMap<>(catalogs.size());
        for (DisclosureTreeDto catalog:catalogs) {
            catalog.setType("catalog");
            catalog.setIcon("kdfont kdfont-wenjianjia");
            catalogMap.put(catalog.getId(),catalog);
        }

        // The catalog type chooses which app's template marks are read.
        String appId = AppCatalogTypeEnum.getByType(catalogtype).getAppId();

        ArrayListMultimap<String, Long> allPermIds = PermClassEntityHelper.getDiscPermissionMap("fidm_template",
                dmModelId, LongUtil.toLong(RequestContext.get().getUserId()), appId);
        List<Long> noPermIds = allPermIds.get(DataTypeEnum.NO.getIndex());
        List<Long> readOnlyPermIds = allPermIds.get(DataTypeEnum.READ.getIndex());

        QFilter qFilter = new QFilter("model", "=", dmModelId);
        // Templates with a no-permission mark are left out of the query; with no such marks the
        // condition is skipped.
        if (noPermIds.size()>0){
            qFilter.and(new QFilter("id", "not in", noPermIds));
        }
        List<Long> cataLogIds = catalogs.stream().map(m->LongUtil.toLong(m.getId())).collect(Collectors.toList());
        // Only templates whose catalog is in the visible catalog list are fetched, ordered by
        // sequence then number.
        qFilter.and(new QFilter("templatecatalog", "in", cataLogIds));

        DynamicObjectCollection templateDys = QueryServiceHelper.query("fidm_template", "id,name,number,templatecatalog",qFilter.toArray(), "sequence asc, number asc");
        List<DisclosureTreeDto> templateList =  new ArrayList<>(templateDys.size());
        for (DynamicObject dy: templateDys) {
            DisclosureTreeDto template = new DisclosureTreeDto();
            template.setId(dy.getString("id"));
            template.setNumber(dy.getString("number"));
            template.setName(dy.getString("name"));
            template.setParentId(dy.getString("templatecatalog"));
            template.setType("template");
            templateList.add(template);
        }

        // Per template, its own no-permission mark comes first, then a READ or NO mark on its
        // catalog, then its own read-only mark; otherwise the permission type is left unset.
        // Example: template 12 in a READ catalog gives READ even without a mark of its own.
        for (DisclosureTreeDto template: templateList) {
            Long templateId = LongUtil.toLong(template.getId());
            if (noPermIds.contains(templateId)){
                template.setPermClassType(DataTypeEnum.NO.getIndex());
                continue;
            }
            DisclosureTreeDto catalog = catalogMap.get(template.getParentId());
            if (catalog!=null) {
                if (DataTypeEnum.READ.getIndex().equalsIgnoreCase( catalog.getPermClassType())){
                    template.setPermClassType(DataTypeEnum.READ.getIndex());
                    continue;
                }
                if (DataTypeEnum.NO.getIndex().equalsIgnoreCase( catalog.getPermClassType())){
                    template.setPermClassType(DataTypeEnum.NO.getIndex());
                    continue;
                }
            }
            if (readOnlyPermIds.contains(templateId)){
                template.setPermClassType(DataTypeEnum.READ.getIndex());
            }
        }
        // Templates follow all catalogs in the returned list, told apart by type catalog or
        // template.
        if (templateList.size()>0){
            catalogs.addAll(templateList);
        }
        return catalogs;
    }

    /**
     * 通过报告ID获取报告权限
     *
     * @param dmModelId 模型ID
     * @param reportIds 报告ID
     * @return
     */
    public static Map<Long,String> getReportPermMap(Long dmModelId, List<Long> reportIds){
        Map<Long,String> reportPermMap = new LinkedHashMap<>(reportIds.size());

        // Reports are mapped to template ids by one query, so report ids without a fidm_report row
        // get no entry; the template ids, repeats included, go to getTemplatePermMap in one call.
        Map<Long,Long> reportTemplateMap = getTemplatesByReportIds(reportIds);

        Map<Long,String> templatePermMap = PermClassTemplateHelper.getTemplatePermMap(dmModelId,reportTemplateMap.values());

        ArrayListMultimap<String, Long> allPermIds = PermClassEntityHelper.getDiscPermissionMap("fidm_report",
                dmModelId, LongUtil.toLong(RequestContext.get().getUserId()), "fidm");
        List<Long> noPermIds = allPermIds.get(DataTypeEnum.NO.getIndex());
        List<Long> readOnlyPermIds = allPermIds.get(DataTypeEnum.READ.getIndex());

        for (Map.Entry<Long, Long> cateEntry: reportTemplateMap.entrySet()) {
            Long reportId = cateEntry.getKey();
            Long templateId = cateEntry.getValue();
            // Precedence: the report's no-permission mark, then a template READ or NO, then the
            // report's read-only mark, else WRITEIN; a template missing from templatePermMap adds
            // no restriction. Example: unmarked report 20 whose template is READ gives READ, and
            // with no template restriction it gives WRITEIN.
            if (noPermIds.contains(reportId)){
                reportPermMap.put(reportId,DataTypeEnum.NO.getIndex());
                continue;
            }
            String templatePerm = templatePermMap.get(templateId);
            if (templatePerm!=null) {
                if (DataTypeEnum.READ.getIndex().equalsIgnoreCase( templatePerm)){
                    reportPermMap.put(reportId,DataTypeEnum.READ.getIndex());
                    continue;
                }
                if (DataTypeEnum.NO.getIndex().equalsIgnoreCase( templatePerm)){
                    reportPermMap.put(reportId,DataTypeEnum.NO.getIndex());
                    continue;
                }
            }
            if (readOnlyPermIds.contains(reportId)) {
                reportPermMap.put(reportId,DataTypeEnum.READ.getIndex());
                continue;
            }
            reportPermMap.put(reportId,DataTypeEnum.WRITEIN.getIndex());
        }
        return reportPermMap;
    }

    /**
     * 通过报告获取模板
     *
     * @param reportIds
     * @return
     */
    private static Map<Long,Long> getTemplatesByReportIds(List<Long> reportIds){
        // Duplicate report ids collapse, and the result is a HashMap, so reportPermMap is filled
        // in hash order rather than the order of reportIds.
        String selectField = "id,template.id";
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("id", "in", reportIds));
        DynamicObjectCollection templates = QueryServiceHelper.query("fidm_report", selectField, qfBuilder.toArray());
        Map<Long,Long> catelogMap = new HashMap<>(templates.size());
        for (DynamicObject dy: templates) {
            catelogMap.put(dy.getLong("id"),dy.getLong("template.id"));
        }
        return catelogMap;
    }

    /**
     * 通过报告获取权限
     *
     * @param reportId
     * @return
     */
    public static String getReportPerm(Long reportId){
        // The model id is read from the report itself, so callers pass only the report id; a
        // report that cannot be loaded, or an id the map lacks, gives NO.
        String permEx = (String) ThreadCache.get(CacheKey.BasePrefixString + reportId + "_getReportPerm", () -> {
            DynamicObject report = DisclosureReportHelper.getReport(reportId, false);
            if (report == null) {
                return DataTypeEnum.NO.getIndex();
            }

            Long dmModelId = report.getLong("model.id");
            Map<Long,String> reportPermMap =  getReportPermMap(dmModelId,Collections.singletonList(reportId));
            String perm = reportPermMap.get(reportId);
            if (perm==null){
                return DataTypeEnum.NO.getIndex();
            }
            return perm;
        });
        return permEx;
    }

    /**
     * 通过fidm_report的ID获取章的权限
     *
     * @param dmModelId
     * @param reportId
     * @return
     */
    public static Map<Long, String> getChapterPermMapByReport(Long dmModelId,Long reportId) {
        // The cache key holds only the report id, so on one thread a report's chapter map is built
        // once, with the dmModelId of the first call.
        Map<Long, String> permEx = (Map<Long, String>) ThreadCache.get(CacheKey.BasePrefixString + reportId + "_getChapterPermMapByReport", () -> {
            Map<Long, String> chapterPermMap = new LinkedHashMap<>(10);
            List<Long> chapterIds = DisclosureReportHelper.getChapterInfoByReport(reportId);
            if (chapterIds.size() == 0) {
                return chapterPermMap;
            }
            // The report's permission becomes the parent permission: NO marks every chapter NO,
            // and READ caps every chapter at READ.
            String reportPerm =  getReportPerm(reportId);
            return PermClassBaseHelper.getChapterPermMap(dmModelId,chapterIds,reportPerm);
        });
        return permEx;
    }

    /**
     * 获取有效章
     *
     * @param dmModelId
     * @param reportId
     * @return
     */
    public static List<Long> getValiadChaptersByReport(Long dmModelId,Long reportId) {
        Map<Long, String> chapterPermMap = getChapterPermMapByReport(dmModelId,reportId);
        List<Long> chapterIds = new ArrayList<>(chapterPermMap.size());
        // Chapters marked READ or WRITEIN are kept, in the order of the permission map, which
        // follows the chapter ids from getChapterInfoByReport.
        for (Map.Entry<Long,String> chapterEntry: chapterPermMap.entrySet()) {
            Long chapterId = chapterEntry.getKey();
            String perm = chapterEntry.getValue();
            if (DataTypeEnum.NO.getIndex().equalsIgnoreCase(perm)){
                continue;
            }
            chapterIds.add(chapterId);
        }
        return chapterIds;
    }

    /**
     * 通过报告ID和章的ID获取报告内的章权限
     *
     * @param dmModelId
     * @param reportId
     * @param chapterId
     * @return
     */
    public static String getReportChapterPerm(Long dmModelId, Long reportId, Long chapterId) {
        // The chapter id is part of the key, so each chapter of a report is cached apart; a
        // chapter absent from the report's map gives NO.
        String permEx = (String) ThreadCache.get(CacheKey.BasePrefixString + reportId + "_" + chapterId + "_getReportChapterPerm", () -> {
            Map<Long, String> chapterPermMap = getChapterPermMapByReport(dmModelId,reportId);
            String perm = chapterPermMap.get(chapterId);
            if (perm == null) {
                return DataTypeEnum.NO.getIndex();
            }
            return perm;
        });
        return permEx;
    }

}
