// Stand-in for the host platform (kd.bos): the one in-memory store of a run (entity -> id -> data object)
// behind the load, query, save and delete helpers. Objects go in and come out as copies. Entities whose metadata
// declare the same table (alias) share their rows, as two entities over one table do in the host (ap_init, ap_closeaccount).
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.TextProp;

public final class MemoryStore {

    private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();

    /** The ids deleted per entity: a save of a loaded object whose row was deleted updates nothing, as in the host. */
    private static final Map<String, Set<Object>> DELETED = new HashMap<>();

    private MemoryStore() {
    }

    /** The key of an id: numbers (also numbers in text) as Long, other text as it is. */
    public static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String) {
            String s = ((String) id).trim();
            try {
                return new BigDecimal(s).longValueExact();
            } catch (ArithmeticException | NumberFormatException e) {
                return s;
            }
        }
        return id;
    }

    private static synchronized Map<Object, DynamicObject> table(String entity) {
        String alias = kd.bos.entity.EntityMetadataCache.getDataEntityType(entity).getAlias();
        String name = alias == null || alias.isEmpty() ? entity : alias;
        Map<Object, DynamicObject> t = DATA.get(name);
        if (t == null) {
            t = new LinkedHashMap<>();
            DATA.put(name, t);
        }
        return t;
    }

    /** Stores a copy of the object under its entity and id (the id must be set). */
    public static synchronized void put(DynamicObject obj) {
        deleted(obj.getDataEntityType().getName()).remove(key(obj.getPkValue()));
        table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), copy(obj));
    }

    /** Whether the object of this entity and id was deleted (and not stored again since). */
    public static synchronized boolean isDeleted(String entity, Object id) {
        return deleted(entity).contains(key(id));
    }

    private static synchronized Set<Object> deleted(String entity) {
        Set<Object> d = DELETED.get(entity);
        if (d == null) {
            d = new HashSet<>();
            DELETED.put(entity, d);
        }
        return d;
    }

    /** The stored object itself (not a copy), or null. */
    public static synchronized DynamicObject get(String entity, Object id) {
        return table(entity).get(key(id));
    }

    /** The stored objects themselves, in the order they were first stored. */
    public static synchronized List<DynamicObject> all(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized boolean remove(String entity, Object id) {
        boolean removed = table(entity).remove(key(id)) != null;
        if (removed) {
            deleted(entity).add(key(id));
        }
        return removed;
    }

    /** What else a clear empties (e.g. the push links kept in the embedded database). */
    private static final List<Runnable> CLEAR_HOOKS = new ArrayList<>();

    public static synchronized void onClear(Runnable hook) {
        CLEAR_HOOKS.add(hook);
    }

    public static synchronized void clear() {
        DATA.clear();
        DELETED.clear();
        for (Runnable hook : CLEAR_HOOKS) {
            hook.run();
        }
    }

    /** A copy of everything stored (for a transaction that may roll back). */
    public static synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> t : DATA.entrySet()) {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (Map.Entry<Object, DynamicObject> e : t.getValue().entrySet()) {
                rows.put(e.getKey(), copy(e.getValue()));
            }
            copy.put(t.getKey(), rows);
        }
        Map<String, Set<Object>> deleted = new HashMap<>();
        for (Map.Entry<String, Set<Object>> d : DELETED.entrySet()) {
            deleted.put(d.getKey(), new HashSet<>(d.getValue()));
        }
        return new Object[]{copy, deleted};
    }

    /** Puts back what a snapshot holds. */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        DATA.clear();
        DATA.putAll((Map<String, Map<Object, DynamicObject>>) ((Object[]) snapshot)[0]);
        DELETED.clear();
        DELETED.putAll((Map<String, Set<Object>>) ((Object[]) snapshot)[1]);
    }

    /** A referenced object from its id (empty ids and unknown ones give null). */
    public static DynamicObject findRef(String entity, Object id) {
        Object k = key(id);
        if (k == null || "".equals(k) || Long.valueOf(0L).equals(k)) {
            return null;
        }
        return get(entity, k);
    }

    /**
     * A data object of a type from plain values (as read from JSON): a list of maps becomes the rows of
     * that entry; a reference may be given as its id.
     */
    @SuppressWarnings("unchecked")
    public static DynamicObject fromMap(DynamicObjectType type, Map<String, Object> values) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof List) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (List<Object>) v) {
                    DynamicObject r = fromMap(rows.getDynamicObjectType(), (Map<String, Object>) row);
                    rows.add(r);
                    if (!r.getValues().containsKey("seq")) {
                        r.set("seq", rows.size());
                    }
                }
            } else {
                obj.set(e.getKey(), coerce(type, e.getKey(), v));
            }
        }
        return obj;
    }

    /** A JSON value as the declared field wants it (whole numbers are Long when nothing is declared). */
    private static Object coerce(DynamicObjectType type, String name, Object v) {
        kd.bos.dataentity.metadata.IDataEntityProperty p = type.getProperty(name);
        Class<?> want = p == null ? null : p.getPropertyType();
        if (v instanceof String && want == java.util.Date.class) {
            return kd.bos.dataentity.entity.Values.toDate(v);
        }
        if (!(v instanceof Number)) {
            return v;
        }
        if (want == BigDecimal.class) {
            return kd.bos.dataentity.entity.Values.toBigDecimal(v);
        }
        if (want == Integer.class) {
            return ((Number) v).intValue();
        }
        return v instanceof Integer || v instanceof Short ? Long.valueOf(((Number) v).longValue()) : v;
    }

    /** A deep copy: the entries are copied, referenced objects are shared. */
    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject c = new DynamicObject(obj.getDynamicObjectType());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), c);
                for (DynamicObject row : src) {
                    rows.add(copy(row));
                }
                c.set(e.getKey(), rows);
            } else if (v == null && obj.getDynamicObjectType().getProperty(e.getKey()) instanceof TextProp) {
                // the store keeps no null text: a text field saved empty reads "" when loaded, as the host's does
                continue;
            } else {
                c.set(e.getKey(), v);
            }
        }
        return c;
    }
}
