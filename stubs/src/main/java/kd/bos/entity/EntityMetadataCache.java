// Stand-in for the host platform (kd.bos): entity metadata, read once per entity from the classpath file
// metadata/<entity>.properties (format: stubs/README.md, "Entity metadata files").
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, Properties> FILES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            type = build(entity, read(entity));
            TYPES.put(entity, type);
        }
        return type;
    }

    /** The host gives a type with only the listed properties; here the whole type serves. */
    public static MainEntityType getSubDataEntityType(String entity, Collection<String> properties) {
        return getDataEntityType(entity);
    }

    public static LinkSetElement getLinkSet(String entity) {
        Properties p = read(entity);
        LinkSetElement linkSet = new LinkSetElement(p.getProperty("linkset.tracker", "t_" + entity + "_tc"));
        for (String table : split(p.getProperty("linkset.items", "t_" + entity + "_lk"))) {
            linkSet.getItems().add(new LinkSetItemElement(table));
        }
        return linkSet;
    }

    /** Entries of the header that a new form starts with rows in (entry.<e>.defaultrows=N): entry to N. */
    public static Map<String, Integer> getDefaultRows(String entity) {
        Map<String, Integer> rows = new java.util.LinkedHashMap<>();
        Properties p = read(entity);
        for (String entry : split(p.getProperty("entries"))) {
            String n = p.getProperty("entry." + entry + ".defaultrows");
            if (n != null) {
                rows.put(entry, Integer.valueOf(n.trim()));
            }
        }
        return rows;
    }

    /** The fields that take a property of a reference when it is set (carry.<field>=<reference>.<property>): field to source. */
    public static Map<String, String> getCarries(String entity) {
        Map<String, String> carries = new java.util.LinkedHashMap<>();
        Properties p = read(entity);
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("carry.")) {
                carries.put(key.substring("carry.".length()), p.getProperty(key).trim());
            }
        }
        return carries;
    }

    /** The grid columns of a header entry as listed in entry.<e>.columns (null: not listed). */
    public static java.util.List<String> getGridColumns(String entity, String entry) {
        String columns = read(entity).getProperty("entry." + entry + ".columns");
        return columns == null ? null : new java.util.ArrayList<>(java.util.Arrays.asList(split(columns)));
    }

    private static synchronized Properties read(String entity) {
        Properties p = FILES.get(entity);
        if (p != null) {
            return p;
        }
        p = new OrderedProperties();
        InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".properties");
        if (in != null) {
            try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read metadata of " + entity, e);
            }
        }
        FILES.put(entity, p);
        return p;
    }

    private static MainEntityType build(String entity, Properties p) {
        MainEntityType type = "bill".equals(p.getProperty("type")) ? new BillEntityType(entity) : new MainEntityType(entity);
        type.setAlias(p.getProperty("alias", entity));
        type.setMainOrg(p.getProperty("mainorg"));
        type.setDBRouteKey(p.getProperty("dbroute", "fi"));
        if (p.getProperty("displayname") != null) {
            type.setDisplayName(new LocaleString(p.getProperty("displayname")));
        }
        type.addProperty(new DynamicProperty("id", Long.class, 0L));
        Map<String, DynamicObjectType> levels = new HashMap<>();
        addEntries(type, "", p.getProperty("entries"), p, levels);
        for (String key : ((OrderedProperties) p).keys) {
            if (!key.startsWith("field.")) {
                continue;
            }
            String path = key.substring(6);
            int dot = path.lastIndexOf('.');
            DynamicObjectType owner = dot < 0 ? type : levels.get(path.substring(0, dot));
            if (owner == null) {
                throw new IllegalStateException("metadata of " + entity + ": no entry for " + key);
            }
            String name = path.substring(dot + 1);
            owner.addProperty(field(name, p.getProperty(key).trim(), p.getProperty("combo." + name)));
        }
        return type;
    }

    private static void addEntries(DynamicObjectType owner, String prefix, String entries, Properties p,
                                   Map<String, DynamicObjectType> levels) {
        for (String entry : split(entries)) {
            EntryType rowType = new EntryType(entry);
            rowType.setParent(owner);
            rowType.addProperty(new DynamicProperty("id", Long.class, 0L));
            rowType.addProperty(new DynamicProperty("seq", Integer.class, 0));
            owner.addProperty(new EntryProp(entry, rowType));
            levels.put(prefix + entry, rowType);
            addEntries(rowType, prefix + entry + ".", p.getProperty("entry." + entry + ".entries"), p, levels);
        }
    }

    private static DynamicProperty field(String name, String spec, String comboItems) {
        int colon = spec.indexOf(':');
        String kind = colon < 0 ? spec : spec.substring(0, colon);
        String arg = colon < 0 ? null : spec.substring(colon + 1).trim();
        switch (kind) {
            case "decimal":
                return new DecimalProp(name);
            // Integer and long fields become plain DynamicProperty here rather than the host's
            // IntegerProp and LongProp, so instanceof tests on those classes never match in this
            // stub.
            case "integer":
                return new DynamicProperty(name, Integer.class, 0);
            case "long":
                return new DynamicProperty(name, Long.class, 0L);
            case "boolean":
                return new BooleanProp(name);
            case "date":
                return new DateTimeProp(name, "today".equals(arg));
            case "basedata":
                return new BasedataProp(name, arg);
            case "org":
                return new OrgProp(name, arg == null ? "bos_org" : arg);
            case "user":
                return new UserProp(name, arg == null ? "bos_user" : arg);
            case "itemclass":
                return new ItemClassProp(name, arg == null ? name + "type" : arg);
            case "flex":
                return new FlexProp(name);
            case "combo":
                ComboProp combo = new ComboProp(name, arg == null ? "" : arg);
                for (String item : split(comboItems)) {
                    int c = item.indexOf(':');
                    String value = c < 0 ? item : item.substring(0, c);
                    combo.getComboItems().add(new ValueMapItem(value, new LocaleString(c < 0 ? item : item.substring(c + 1))));
                }
                return combo;
            case "text":
                return new TextProp(name);
            case "mltext":
                return new MuliLangTextProp(name);
            default:
                throw new IllegalStateException("unknown field type " + spec + " of " + name);
        }
    }

    /** Keeps the keys in file order, so that fields come in the order the file declares them (as grid columns do). */
    private static final class OrderedProperties extends Properties {
        private final java.util.List<String> keys = new java.util.ArrayList<>();

        @Override
        public synchronized Object put(Object key, Object value) {
            if (!containsKey(key)) {
                keys.add((String) key);
            }
            return super.put(key, value);
        }
    }

    private static String[] split(String list) {
        if (list == null || list.trim().isEmpty()) {
            return new String[0];
        }
        return list.trim().split("\\s*,\\s*");
    }
}
