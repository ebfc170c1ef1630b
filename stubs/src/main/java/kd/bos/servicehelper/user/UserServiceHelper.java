// Stand-in for the host platform: users are bos_user rows in the entity store.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {
    private static final String FIELDS = "id,number,name,username,phone,email";

    /** One map of the user's fields per id found. */
    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject u : QueryServiceHelper.query("bos_user", FIELDS, new QFilter[]{new QFilter("id", "in", userIds)})) {
            list.add(toMap(u));
        }
        return list;
    }

    /** The user's fields, or an empty map when the user is unknown. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject u = QueryServiceHelper.queryOne("bos_user", FIELDS, new QFilter[]{new QFilter("id", "=", userId)});
        return u == null ? new HashMap<>() : toMap(u);
    }

    private static Map<String, Object> toMap(DynamicObject u) {
        Map<String, Object> m = new HashMap<>();
        for (String f : FIELDS.split(",")) {
            m.put(f, u.get(f));
        }
        return m;
    }
}
