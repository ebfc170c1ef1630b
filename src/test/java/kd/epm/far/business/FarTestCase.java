package kd.epm.far.business;

import org.junit.Before;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.common.common.cache.GlobalCacheServiceHelper;

/** Base of the job tests: an empty host stand-in and a signed-in user before each test. */
public abstract class FarTestCase {
    protected static final long USER_ID = 1001L;

    @Before
    public void resetHost() {
        ORM.reset();
        ThreadCache.clear();
        AppCache.clearAll();
        FileServiceFactory.getAttachmentFileService().clear();
        CacheFactory.getCommonCacheFactory().getTempFileCache().clear();
        FormView.clearViews();
        JobForm.clear();
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("");
        RequestContext rc = new RequestContext();
        rc.setCurrUserId(USER_ID);
        rc.setUserName("tester");
        rc.setAccountId("acct");
        RequestContext.set(rc);
    }

    /** Saves a new object of the entity with the given name/value pairs; returns it with its id set. */
    public static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
