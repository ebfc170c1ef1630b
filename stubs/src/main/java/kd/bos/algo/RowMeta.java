// Stand-in for the host platform: the columns of a DataSet; names match without regard to case.
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    RowMeta(String[] names, DataType[] types) {
        fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
            index.putIfAbsent(names[i].trim().toLowerCase(), i);
        }
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    /** Null for an unknown name unless failIfNotFound. */
    public Field getField(String name, boolean failIfNotFound) {
        int i = index(name, failIfNotFound);
        return i < 0 ? null : fields[i];
    }

    int index(String name, boolean failIfNotFound) {
        Integer i = index.get(name.trim().toLowerCase());
        if (i == null && failIfNotFound) {
            throw new IllegalArgumentException("Unknown field " + name + " in " + Arrays.toString(getFieldNames()));
        }
        return i == null ? -1 : i;
    }

    DataType type(int i) {
        return fields[i].getDataType();
    }
}
