// Stand-in for the host platform: answers from role grants kept in the entity store.
//   perm_roleuser (role, user, dimtype, dimobj): the role is assigned to the user on object dimobj of entity type
//                 dimtype (e.g. fidm_model); dimobj 0 means every object of that type.
//   perm_rolefunc (role, app, entity, permitem): the role holds permission item permitem on form entity in app.
// A user with no grants has nothing.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PermissionServiceHelper {
    private static final String ROLE_USER = "perm_roleuser";
    private static final String ROLE_FUNC = "perm_rolefunc";

    /** The objects of the type assigned to the user through any role. */
    public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
        return dimObjs(userId, dimType, null);
    }

    /** The objects assigned to the user through roles that hold the permission item on the form entity in the app. */
    public static HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
        return dimObjs(userId, null, roles(new String[]{"app", "entity", "permitem"}, new Object[]{appId, entityNum, permItemId}));
    }

    /** 1 when a role that holds the item on the entity in the app is assigned to the user on the object (or all objects of its type), else 0. */
    public static int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNum, String permItem) {
        HasPermDimObjResult r = dimObjs(userId, dimType, roles(new String[]{"app", "entity", "permitem"}, new Object[]{appId, entityNum, permItem}));
        return r.hasAllDimObjPerm() || r.getHasPermDimObjs().contains(dimObjId) ? 1 : 0;
    }

    /** Adds (or, with isAdd false, removes) the role's assignment to each user on each of the user's objects. */
    public static void roleAssignUserOrg(String roleId, String dimType, Map<Long, List<Long>> assignInfo, Object unused, boolean isAdd) {
        List<DynamicObject> rows = new ArrayList<>();
        String[] fields = {"role", "user", "dimtype", "dimobj"};
        assignInfo.forEach((user, objs) -> objs.forEach(obj -> {
            Object[] values = {roleId, user, dimType, obj};
            DeleteServiceHelper.delete(ROLE_USER, filters(fields, values));
            if (isAdd) {
                rows.add(row(ROLE_USER, fields, values));
            }
        }));
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** Adds (or removes) the role's permission items, given as app -> entity -> items. */
    public static void roleAssignFuncPerm(String roleId, Map<String, Map<String, List<String>>> perms, boolean isAdd, StringBuilder msg) {
        List<DynamicObject> rows = new ArrayList<>();
        String[] fields = {"role", "app", "entity", "permitem"};
        perms.forEach((app, entities) -> entities.forEach((entity, items) -> items.forEach(item -> {
            Object[] values = {roleId, app, entity, item};
            DeleteServiceHelper.delete(ROLE_FUNC, filters(fields, values));
            if (isAdd) {
                rows.add(row(ROLE_FUNC, fields, values));
            }
        })));
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** The roles whose function grants match the fields. */
    public static Set<String> roles(String[] fields, Object[] values) {
        Set<String> roles = new HashSet<>();
        QueryServiceHelper.query(ROLE_FUNC, "role", filters(fields, values)).forEach(r -> roles.add(r.getString("role")));
        return roles;
    }

    /** The user's objects (of the type, when given) through the roles (any role when null). */
    public static HasPermDimObjResult dimObjs(long userId, String dimType, Set<String> roles) {
        List<QFilter> f = new ArrayList<>();
        f.add(new QFilter("user", "=", userId));
        if (dimType != null) {
            f.add(new QFilter("dimtype", "=", dimType));
        }
        if (roles != null) {
            f.add(new QFilter("role", "in", roles));
        }
        boolean all = false;
        List<Long> objs = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query(ROLE_USER, "dimobj", f.toArray(new QFilter[0]))) {
            long obj = r.getLong("dimobj");
            all |= obj == 0L;
            if (obj != 0L && !objs.contains(obj)) {
                objs.add(obj);
            }
        }
        return new HasPermDimObjResult(all, objs);
    }

    private static QFilter[] filters(String[] fields, Object[] values) {
        QFilter[] f = new QFilter[fields.length];
        for (int i = 0; i < fields.length; i++) {
            f[i] = new QFilter(fields[i], "=", values[i]);
        }
        return f;
    }

    private static DynamicObject row(String entity, String[] fields, Object[] values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fields.length; i++) {
            o.set(fields[i], values[i]);
        }
        return o;
    }
}
