// Stand-in for the host platform: deletes from the entity store.
package kd.bos.data;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataWriter {

    public static void delete(String entity, QFilter[] filters) {
        ORM.delete(entity, filters);
    }
}
