/*
 * Makes sure a model has a root catalog in far_myanalysiscatalog, where the root is found by the
 * model id together with the number "root".
 */
package kd.epm.far.business.far.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MyAnalysisService {
    /**
     * Returns true when the root already existed and nothing was saved, and false when this call
     * created and saved a new root.
     */
    public static boolean createMyAnalysisCatalogRoot(Long dmModelId) {
        try {
            QFilter mqFilter = new QFilter("model", "=", dmModelId);
            QFilter nqFilter = new QFilter("number", "=", "root");

            boolean exists = QueryServiceHelper.exists("far_myanalysiscatalog", new QFilter[]{mqFilter, nqFilter});
            if (!exists) {
                // The new root is a leaf with status "C", enable "1", number and longnumber both
                // "root", and a localized name.
                DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("far_myanalysiscatalog");
                catalog.set("model", dmModelId);
                catalog.set("number", "root");
                catalog.set("longnumber", "root");
                catalog.set("name", ResManager.loadKDString("我的分析", "MyAnalysisListPlugin_11", "epm-far-business", new Object[0]));
                catalog.set("isleaf", Boolean.TRUE);
                catalog.set("status", "C");
                catalog.set("enable", "1");
                SaveServiceHelper.save(catalog.getDynamicObjectType(), new Object[]{catalog});
            }
            return exists;
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
