// Stand-in for the host platform (kd.bos): loads whole data objects (copies) from the in-memory store,
// and makes new ones of an entity's type.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.ObjectQuery;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        // header date fields declared date:today start with today's date, as the host's field defaults do
        for (Object p : object.getDynamicObjectType().getProperties()) {
            if (p instanceof kd.bos.entity.property.DateTimeProp && ((kd.bos.entity.property.DateTimeProp) p).isDefaultToday()) {
                object.set(((kd.bos.entity.property.DateTimeProp) p).getName(), Values.toDate(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
            }
        }
        return object;
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entity, selectProperties, filters, orderBy, -1);
    }

    /**
     * selectProperties is never read in this stub, so every match comes back as a full copy with
     * all its fields, unlike the host's load, which fills only the listed properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = new ArrayList<>(ObjectQuery.match(entity, filters));
        final List<String[]> order = ObjectQuery.orderColumns(orderBy);
        if (!order.isEmpty()) {
            Collections.sort(found, new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject a, DynamicObject b) {
                    for (String[] o : order) {
                        int c = Values.compare(a.get(o[0]), b.get(o[0]));
                        if (c != 0) {
                            return o[1] == null ? c : -c;
                        }
                    }
                    return 0;
                }
            });
        }
        if (top > 0 && found.size() > top) {
            found = found.subList(0, top);
        }
        DynamicObject[] result = new DynamicObject[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = MemoryStore.copy(found.get(i));
        }
        return result;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = MemoryStore.get(type.getName(), pk);
            if (obj != null) {
                found.add(MemoryStore.copy(obj));
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject obj = MemoryStore.get(entity, pk);
        return obj == null ? null : MemoryStore.copy(obj);
    }

    /**
     * The selectProperties argument is ignored here and the whole stored object is copied, whereas
     * the host loads just the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectProperties, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    /**
     * This stub keeps no cache: it reads the in-memory store exactly as loadSingle does, while the
     * host serves these calls from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadFromCache(entity, selectProperties, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters,
                                                           String orderBy) {
        return byId(Arrays.asList(load(entity, selectProperties, filters, orderBy, -1)));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byId(Arrays.asList(load(pks, EntityMetadataCache.getDataEntityType(entity))));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byId(Arrays.asList(load(pks, type)));
    }

    private static Map<Object, DynamicObject> byId(List<DynamicObject> objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
