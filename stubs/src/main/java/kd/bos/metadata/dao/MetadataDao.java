// Stand-in for the host platform: a form's id is its number and it shows the entity of the same number.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** A FormMetadata for Form, an EntityMetadata for Entity. */
    public static Object readRuntimeMeta(Object id, MetaCategory category) {
        return category == MetaCategory.Form ? new FormMetadata(String.valueOf(id)) : new EntityMetadata(String.valueOf(id));
    }
}
