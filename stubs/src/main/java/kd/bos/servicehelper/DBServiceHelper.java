// Stand-in for the host platform: new unique ids (the store's id sequence).
package kd.bos.servicehelper;

import kd.bos.orm.ORM;

public class DBServiceHelper {

    public static long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ORM.genId();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return ORM.genId();
    }
}
