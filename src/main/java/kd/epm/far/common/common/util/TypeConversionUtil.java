package kd.epm.far.common.common.util;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Typed reads of form model values.
 */
public class TypeConversionUtil {

    /**
     * The model value of key as text; null when the value is null.
     */
    public static String getStringValue(String key, IDataModel model) {
        Object value = model.getValue(key);
        return value == null ? null : value.toString();
    }
}
