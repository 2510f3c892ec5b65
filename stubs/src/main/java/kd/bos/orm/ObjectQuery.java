// Stand-in for the host platform (kd.bos): runs a query over the in-memory store: each object gives one
// row, or one row per entry row when a field of an entry is selected or filtered ("entry.field", or a
// plain field name that only an entry has); "ref.field" follows references; a reference gives its id.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class ObjectQuery {

    private ObjectQuery() {
    }

    /** The select list: [field, column name] pairs ("x as y" or "x y" names the column y). */
    public static List<String[]> columns(String selectFields) {
        List<String[]> cols = new ArrayList<>();
        if (selectFields == null) {
            return cols;
        }
        for (String item : selectFields.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+");
            if (parts.length == 1) {
                // "field alias" also names the column
                parts = s.split("\\s+");
            }
            cols.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        return cols;
    }

    /** Stored objects of the entity of which at least one row meets all the filters (the stored ones). */
    public static List<DynamicObject> match(String entity, QFilter[] filters) {
        Set<String> paths = filterPaths(filters);
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : MemoryStore.all(entity)) {
            for (Function<String, Object> row : rows(obj, paths)) {
                if (test(filters, row)) {
                    found.add(obj);
                    break;
                }
            }
        }
        return found;
    }

    /** The rows of a query, as ordered maps column -> value. */
    public static List<Map<String, Object>> query(String entity, String selectFields, QFilter[] filters,
                                                  String orderBy, int top) {
        List<String[]> cols = columns(selectFields);
        Set<String> paths = filterPaths(filters);
        for (String[] c : cols) {
            paths.add(c[0]);
        }
        List<String[]> order = orderColumns(orderBy);
        for (String[] o : order) {
            paths.add(o[0]);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        final Map<Map<String, Object>, Object[]> sortKeys = new java.util.IdentityHashMap<>();
        for (DynamicObject obj : MemoryStore.all(entity)) {
            for (Function<String, Object> row : rows(obj, paths)) {
                if (!test(filters, row)) {
                    continue;
                }
                Map<String, Object> r = new LinkedHashMap<>();
                for (String[] c : cols) {
                    r.put(c[1], plain(row.apply(c[0])));
                }
                Object[] keys = new Object[order.size()];
                for (int i = 0; i < keys.length; i++) {
                    keys[i] = plain(row.apply(order.get(i)[0]));
                }
                sortKeys.put(r, keys);
                result.add(r);
            }
        }
        if (!order.isEmpty()) {
            final List<String[]> ord = order;
            Collections.sort(result, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    Object[] ka = sortKeys.get(a);
                    Object[] kb = sortKeys.get(b);
                    for (int i = 0; i < ord.size(); i++) {
                        int c = Values.compare(ka[i], kb[i]);
                        if (c != 0) {
                            return ord.get(i)[1] == null ? c : -c;
                        }
                    }
                    return 0;
                }
            });
        }
        return top > 0 && result.size() > top ? new ArrayList<>(result.subList(0, top)) : result;
    }

    /** "a desc, b" -> [a, "desc"], [b, null]. */
    public static List<String[]> orderColumns(String orderBy) {
        List<String[]> order = new ArrayList<>();
        if (orderBy == null) {
            return order;
        }
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
                order.add(new String[]{parts[0], desc ? "desc" : null});
            }
        }
        return order;
    }

    private static Set<String> filterPaths(QFilter[] filters) {
        Set<String> paths = new LinkedHashSet<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(f.getProperties());
                }
            }
        }
        return paths;
    }

    private static boolean test(QFilter[] filters, Function<String, Object> row) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A value as a query gives it: a reference as its id, a multi-language text as its text. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObjectCollection) {
            return null;
        }
        return v;
    }

    /** The rows an object gives for the paths used: one per combination of the entry rows used. */
    public static List<Function<String, Object>> rows(final DynamicObject obj, Set<String> paths) {
        final Map<String, List<String>> chains = new HashMap<>();
        Set<List<String>> used = new LinkedHashSet<>();
        for (String p : paths) {
            List<String> chain = entryChain(obj, p);
            chains.put(p, chain);
            for (int i = 1; i <= chain.size(); i++) {
                used.add(chain.subList(0, i));
            }
        }
        List<Map<List<String>, DynamicObject>> contexts = new ArrayList<>();
        contexts.add(new HashMap<List<String>, DynamicObject>());
        for (List<String> chain : used) {
            List<Map<List<String>, DynamicObject>> next = new ArrayList<>();
            for (Map<List<String>, DynamicObject> ctx : contexts) {
                DynamicObject owner = chain.size() == 1 ? obj : ctx.get(chain.subList(0, chain.size() - 1));
                Object rows = owner == null ? null : owner.getValues().get(chain.get(chain.size() - 1));
                if (!(rows instanceof DynamicObjectCollection) || ((DynamicObjectCollection) rows).isEmpty()) {
                    Map<List<String>, DynamicObject> c = new HashMap<>(ctx);
                    c.put(chain, null);
                    next.add(c);
                    continue;
                }
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    Map<List<String>, DynamicObject> c = new HashMap<>(ctx);
                    c.put(chain, row);
                    next.add(c);
                }
            }
            contexts = next;
        }
        List<Function<String, Object>> result = new ArrayList<>();
        for (final Map<List<String>, DynamicObject> ctx : contexts) {
            result.add(new Function<String, Object>() {
                @Override
                public Object apply(String path) {
                    List<String> chain = chains.containsKey(path) ? chains.get(path) : entryChain(obj, path);
                    DynamicObject start = chain.isEmpty() ? obj : ctx.get(chain);
                    if (start == null) {
                        return null;
                    }
                    List<String> segs = Arrays.asList(path.split("\\."));
                    int skip = segs.size() >= chain.size() && segs.subList(0, chain.size()).equals(chain) ? chain.size() : 0;
                    return skip == segs.size() ? start.getPkValue() : walk(start, segs.subList(skip, segs.size()));
                }
            });
        }
        return result;
    }

    private static Object walk(DynamicObject start, List<String> segs) {
        Object v = start;
        for (int i = 0; i < segs.size(); i++) {
            if (!(v instanceof DynamicObject)) {
                return null;
            }
            DynamicObject o = (DynamicObject) v;
            String seg = segs.get(i);
            Object raw = o.getValues().get(seg);
            boolean idOnly = i == segs.size() - 1 || (i == segs.size() - 2 && "id".equals(segs.get(i + 1)));
            if (idOnly && raw != null && !(raw instanceof DynamicObject) && !(raw instanceof DynamicObjectCollection)) {
                return raw;
            }
            v = "id".equals(seg) ? o.getPkValue() : o.get(seg);
        }
        return v;
    }

    /** The entries (from the header down) that a field path goes through. */
    static List<String> entryChain(DynamicObject obj, String path) {
        String[] segs = path.split("\\.");
        List<String> chain = new ArrayList<>();
        DynamicObjectType type = obj.getDynamicObjectType();
        Object sample = obj;
        // a path that ends with an entry's name stands for the entry row's id (e.g. "entry" in ids)
        for (int i = 0; i < segs.length; i++) {
            DynamicObjectType rowType = entryType(sample, type, segs[i]);
            if (rowType == null) {
                break;
            }
            chain.add(segs[i]);
            Object rows = sample instanceof DynamicObject ? ((DynamicObject) sample).getValues().get(segs[i]) : null;
            sample = rows instanceof DynamicObjectCollection && !((DynamicObjectCollection) rows).isEmpty()
                    ? ((DynamicObjectCollection) rows).get(0) : null;
            type = rowType;
        }
        if (chain.isEmpty() && !has(obj, type, segs[0])) {
            List<String> inEntry = findInEntries(obj, type, segs[0]);
            if (inEntry != null) {
                return inEntry;
            }
        }
        return chain;
    }

    private static DynamicObjectType entryType(Object sample, DynamicObjectType type, String name) {
        if (type.isEntry(name)) {
            return type.entryType(name);
        }
        Object v = sample instanceof DynamicObject ? ((DynamicObject) sample).getValues().get(name) : null;
        return v instanceof DynamicObjectCollection ? ((DynamicObjectCollection) v).getDynamicObjectType() : null;
    }

    private static boolean has(Object sample, DynamicObjectType type, String name) {
        return "id".equals(name) || type.getProperty(name) != null
                || (sample instanceof DynamicObject && ((DynamicObject) sample).getValues().containsKey(name));
    }

    private static List<String> findInEntries(Object sample, DynamicObjectType type, String field) {
        Set<String> entries = new LinkedHashSet<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
            if (type.isEntry(p.getName())) {
                entries.add(p.getName());
            }
        }
        if (sample instanceof DynamicObject) {
            for (Map.Entry<String, Object> e : ((DynamicObject) sample).getValues().entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection) {
                    entries.add(e.getKey());
                }
            }
        }
        for (String entry : entries) {
            Object rows = sample instanceof DynamicObject ? ((DynamicObject) sample).getValues().get(entry) : null;
            Object row = rows instanceof DynamicObjectCollection && !((DynamicObjectCollection) rows).isEmpty()
                    ? ((DynamicObjectCollection) rows).get(0) : null;
            DynamicObjectType rowType = entryType(sample, type, entry);
            if (rowType != null && !"id".equals(field) && has(row, rowType, field)) {
                return new ArrayList<>(Collections.singletonList(entry));
            }
            if (rowType != null) {
                List<String> deeper = findInEntries(row, rowType, field);
                if (deeper != null) {
                    deeper.add(0, entry);
                    return deeper;
                }
            }
        }
        return null;
    }

    /** The type of the objects that the store holds for an entity. */
    public static DynamicObjectType typeOf(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }
}
