// Stand-in for the host platform (kd.bos): the type of a data object: its name, properties and parent type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements IDataEntityType {

    private String name;
    private IDataEntityType parent;
    private LocaleString displayName;
    private String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtendName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getAlias() {
        return alias == null ? name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(IDataEntityProperty prop) {
        if (prop instanceof DynamicProperty) {
            ((DynamicProperty) prop).setParent(this);
        }
        properties.add(prop);
    }

    /** Finds a property here or in any entry below (by its plain name). */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty q : properties) {
            if (q instanceof EntryProp) {
                p = ((EntryProp) q).getDynamicCollectionItemPropertyType().findProperty(name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /** The entity that a reference field points at, or null when unknown. */
    public String getRefEntity(String field) {
        IDataEntityProperty p = properties.get(field);
        return p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
    }

    public boolean isEntry(String field) {
        return properties.get(field) instanceof EntryProp;
    }

    /** The row type of an entry (an empty type named after the entry when the metadata does not know it). */
    public DynamicObjectType entryType(String entry) {
        IDataEntityProperty p = properties.get(entry);
        if (p instanceof EntryProp) {
            return ((EntryProp) p).getDynamicCollectionItemPropertyType();
        }
        DynamicObjectType t = new DynamicObjectType(entry);
        t.setParent(this);
        return t;
    }

    /** The value a declared field has before it is set (zero, false, the combo default). */
    public Object defaultValue(String field) {
        IDataEntityProperty p = properties.get(field);
        return p instanceof DynamicProperty ? ((DynamicProperty) p).getDefValue() : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
