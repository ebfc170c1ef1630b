// Stand-in for the host platform: flat query rows from the entity store.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Rows are keyed by the select names ("model.number" stays one key); see ORM for the select syntax. */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return ORM.query(entity, select, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return ORM.query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return ORM.query(entity, select, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = ORM.query(entity, select, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !ORM.load(entity, filters, null, 1).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return ORM.find(entity, pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, select, filters, orderBy, -1);
    }

    /** Column types follow the first non-null value of each column (text when none). */
    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = ORM.query(entity, select, filters, orderBy, top);
        List<IDataEntityProperty> props = rows.getDynamicObjectType().getProperties();
        String[] names = new String[props.size()];
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = props.get(i).getName();
            types[i] = DataType.StringType;
            for (DynamicObject r : rows) {
                Object v = r.get(i);
                if (v != null) {
                    // Unlike the platform, which takes column types from the entity's field
                    // metadata, this stub guesses each type from one value. A column whose first
                    // non-null value is the Integer 5 becomes IntegerType even if later rows hold
                    // Longs. A Float column falls to StringType, and its values are stored as
                    // text.
                    types[i] = v instanceof Long ? DataType.LongType : v instanceof Integer ? DataType.IntegerType
                            : v instanceof BigDecimal ? DataType.BigDecimalType : v instanceof Double ? DataType.DoubleType
                            : v instanceof Boolean ? DataType.BooleanType : v instanceof Date ? DataType.DateType : DataType.StringType;
                    break;
                }
            }
        }
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject r : rows) {
            Object[] row = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                Object v = r.get(i);
                row[i] = types[i] == DataType.LongType ? (Object) r.getLong(i) : types[i] == DataType.StringType && v != null ? v.toString() : v;
            }
            data.add(row);
        }
        return Algo.create(algoKey).createDataSet(new Input[]{new CollectionInput(RowMetaFactory.createRowMeta(names, types), data)});
    }
}
