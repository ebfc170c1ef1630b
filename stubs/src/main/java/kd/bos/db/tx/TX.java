// Stand-in for the host platform: transactions over the entity store and the SQL database; nested scopes join the outer one.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.ORM;

public class TX {

    private static int depth;
    private static boolean rollback;
    private static Map<String, Map<Object, DynamicObject>> snapshot;

    public static TXHandle required() {
        return new TXHandle();
    }

    static synchronized void begin() {
        if (depth++ == 0) {
            rollback = false;
            snapshot = ORM.snapshot();
            DB.begin();
        }
    }

    static synchronized void markRollback() {
        rollback = true;
    }

    static synchronized void end() {
        if (--depth == 0) {
            if (rollback) {
                ORM.restore(snapshot);
            }
            snapshot = null;
            DB.end(!rollback);
        }
    }
}
