// Stand-in for the host platform.
package kd.bos.permission.cache;

import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class UserHasPermDimObjCache {
    /** The objects of the type granted to the user through roles that hold a function permission in the app. */
    public HasPermDimObjResult getUserHasPermDimObjs(long userId, String appId, String dimType) {
        return PermissionServiceHelper.dimObjs(userId, dimType, PermissionServiceHelper.roles(new String[]{"app"}, new Object[]{appId}));
    }
}
