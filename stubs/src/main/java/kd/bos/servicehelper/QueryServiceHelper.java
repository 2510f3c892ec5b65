// Stand-in for the host platform (kd.bos): flat queries over the in-memory store: rows of the selected
// fields ("entry.field", "ref.field", "x as y"), as a collection of plain objects or as a data set.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.ObjectQuery;
import kd.bos.orm.query.QFilter;

/**
 * Every query here reads rows from the in-memory store through ObjectQuery, then wraps them either
 * as plain objects with one Object-typed property per selected column or as a data set.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
                                                int top) {
        List<Map<String, Object>> rows = ObjectQuery.query(entity, selectFields, filters, orderBy, top);
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String[] c : ObjectQuery.columns(selectFields)) {
            type.addProperty(new DynamicProperty(c[1], Object.class, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Map<String, Object> row : rows) {
            DynamicObject obj = new DynamicObject(type);
            for (Map.Entry<String, Object> e : row.entrySet()) {
                obj.set(e.getKey(), e.getValue());
            }
            result.add(obj);
        }
        return result;
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters,
                                                String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !ObjectQuery.match(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return MemoryStore.get(entity, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : ObjectQuery.query(entity, "id", filters, orderBy, -1)) {
            Object id = row.get("id");
            if (!ids.contains(id)) {
                ids.add(id);
            }
            if (top > 0 && ids.size() >= top) {
                break;
            }
        }
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy, int top) {
        List<String[]> cols = ObjectQuery.columns(selectFields);
        List<Map<String, Object>> rows = ObjectQuery.query(entity, selectFields, filters, orderBy, top);
        List<Object[]> values = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            values.add(row.values().toArray());
        }
        Field[] fields = new Field[cols.size()];
        for (int i = 0; i < fields.length; i++) {
            // In this stub a column's type comes from its first non-null value, or AnyType when
            // every value is null, not from the entity's field metadata.
            DataType t = DataType.AnyType;
            for (Object[] v : values) {
                if (v[i] != null) {
                    t = DataType.of(v[i]);
                    break;
                }
            }
            fields[i] = new Field(cols.get(i)[1], t);
        }
        return new DataSet(new RowMeta(fields), values);
    }
}
