/*
 * Reads and updates the status of fidm_model records by primary key, and creates the starting data
 * for a newly saved model. The status update stamps the current user and time on every changed
 * record. createPrepareData adds two module catalog roots, then chooses admin permission, template
 * catalog and a third catalog root according to the application number.
 */
package kd.epm.far.business.common.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.common.module.ModuleServiceHelper;
import kd.epm.far.business.common.perm.FarFunPermissionHelper;
import kd.epm.far.business.far.utils.MyAnalysisService;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.template.TemplateCatalogHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;

public class DiscModelService {
    public static Map<Long,DynamicObject> getDiscModelStatus(Object[] primaryKeyValues) {

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", primaryKeyValues);
        // Records not found are absent from the map; primaryKeyValues must be non-null.
        Map<Long,DynamicObject> result = new HashMap<>(primaryKeyValues.length);
        DynamicObject[] dos = QueryServiceHelper.query("fidm_model", "id,name,number,status", qfBuilder.toArray()).toArray(new DynamicObject[0]);
        for ( DynamicObject object : dos) {
            result.put(object.getLong("id"), object);
        }
        return result;
    }

    public static void updateDiscModelStatus(String isEnable, Object[] primaryKeyValues) {

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", primaryKeyValues);
        // Only records whose status differs from the target are loaded, so records already at that
        // status keep their old modifier and time.
        qfBuilder.add("status", "!=", isEnable);
        DynamicObject[] dos = BusinessDataServiceHelper.load("fidm_model", "id,nuber,name,status,modifier,modifytime", qfBuilder.toArray());

        Arrays.stream(dos).forEach(p -> {
            p.set("status", isEnable);
            // The current user id is stored as a Long in the modifier field.
            p.set("modifier", Long.valueOf(RequestContext.get().getCurrUserId()));
            p.set("modifytime", TimeServiceHelper.now());
        });
        // Saves all changed records in one call; if nothing matched, an empty array is passed.
        SaveServiceHelper.save(dos);
    }


    public static void createPrepareData( Long dmModelId,String appId) {
        // Model ids that LongUtil rejects make the method do nothing.
        if (!LongUtil.isvalidLong(dmModelId)) {
            return;
        }
        // Both module catalog roots are added whatever the application.
        ModuleServiceHelper.addCatalogRoot(dmModelId, "1");
        ModuleServiceHelper.addCatalogRoot(dmModelId, "2");
        //添加默认目录
        if(ApplicationTypeEnum.FAR.getAppnum().equals(appId)){
            FarFunPermissionHelper.addFarAdminPermission(dmModelId, RequestContext.get().getCurrUserId());
            TemplateCatalogHelper.addCatalogRoot(dmModelId, DiscTemplateCatalogTypeEnum.FAR_CATALOG);
            MyAnalysisService.createMyAnalysisCatalogRoot(dmModelId);
        }else {
            // Any other application gets fidm admin permission for the current user, the
            // TMPL_CATALOG template root and a chapter catalog root.
            FarFunPermissionHelper.addFidmAdminPermission(dmModelId, RequestContext.get().getCurrUserId());
            TemplateCatalogHelper.addCatalogRoot(dmModelId, DiscTemplateCatalogTypeEnum.TMPL_CATALOG);
            DisclosureChapterHelper.getAndCreateChapterCatalogRoot(dmModelId);
        }

    }

}
