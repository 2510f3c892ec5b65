// Stand-in for the host platform (kd.bos): a data object, a property map with its type (entity name).
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient boolean initializing;
    private DynamicObject parent;

    public DynamicObject() {
        this(new DynamicObjectType("dynamicobject"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("dynamicobject") : type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /** The raw values, keyed by property name (for the stand-in's own use). */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    /** Between beginInit and endInit a form model over this object fires no change events. */
    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public boolean isInitializing() {
        return initializing;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            Object v = values.get(name);
            if (v != null && !(v instanceof DynamicObject) && !(v instanceof DynamicObjectCollection)) {
                String ref = refEntity(name);
                if (ref != null) {
                    return MemoryStore.findRef(ref, v);
                }
            }
            return v;
        }
        IDataEntityProperty prop = type.getProperty(name);
        if (prop != null) {
            if (type.isEntry(name)) {
                return getDynamicObjectCollection(name);
            }
            if (prop instanceof kd.bos.entity.property.MuliLangTextProp) {
                // an unset multi-language text is an empty one of its own
                LocaleString text = new LocaleString("");
                values.put(name, text);
                return text;
            }
            return type.defaultValue(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String rest = name.substring(dot + 1);
            Object raw = values.get(name.substring(0, dot));
            if ("id".equals(rest) && raw != null && !(raw instanceof DynamicObject) && !(raw instanceof DynamicObjectCollection)) {
                return raw;
            }
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) head;
                return "id".equals(rest) ? ref.getPkValue() : ref.get(rest);
            }
            return null;
        }
        if (name.endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            if (values.containsKey(base) || refEntity(base) != null) {
                Object raw = values.get(base);
                if (raw != null && !(raw instanceof DynamicObject)) {
                    return raw;
                }
                Object ref = get(base);
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : Long.valueOf(0L);
            }
        }
        return null;
    }

    /** The entity a reference field points at (for a type-chosen one, the value of its type field). */
    private String refEntity(String name) {
        String ref = type.getRefEntity(name);
        IDataEntityProperty prop = ref == null ? type.getProperty(name) : null;
        if (prop instanceof kd.bos.entity.property.ItemClassProp) {
            Object t = get(((kd.bos.entity.property.ItemClassProp) prop).getTypePropName());
            ref = t == null || t.toString().trim().isEmpty() ? null : t.toString();
        }
        return ref;
    }

    public Object get(int index) {
        int i = 0;
        for (Object v : values.values()) {
            if (i++ == index) {
                return v;
            }
        }
        return null;
    }

    public Object get(IDataEntityProperty prop) {
        return get(prop.getName());
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection col = (DynamicObjectCollection) value;
            col.setParent(this);
        }
        if (value instanceof String && type.getProperty(name) instanceof kd.bos.entity.property.MuliLangTextProp) {
            value = new LocaleString((String) value);
        }
        IDataEntityProperty prop = value instanceof Number ? type.getProperty(name) : null;
        if (prop != null && prop.getPropertyType() == BigDecimal.class && !(value instanceof BigDecimal)) {
            value = Values.toBigDecimal(value);
        } else if (prop != null && prop.getPropertyType() == Long.class && value instanceof Integer) {
            value = Long.valueOf((Integer) value);
        }
        // a reference field and its <name>_id are one value: setting either sets the reference (by id or object)
        String base = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        if (base != null && type.getProperty(name) == null && (type.getRefEntity(base) != null
                || type.getProperty(base) instanceof kd.bos.entity.property.ItemClassProp)) {
            values.put(base, value);
            values.remove(name);
            return;
        }
        values.remove(name + "_id");
        values.put(name, value);
    }

    public void set(IDataEntityProperty prop, Object value) {
        set(prop.getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v == null ? null : v.toString());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection col = new DynamicObjectCollection(type.entryType(name), this);
        values.put(name, col);
        return col;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
