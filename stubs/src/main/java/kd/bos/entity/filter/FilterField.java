// Stand-in for the host platform (kd.bos): a field that can be filtered on (name, full name, caption, property).
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class FilterField {

    private final String fieldName;
    private final String fullFieldName;
    private final LocaleString caption;
    private final IDataEntityProperty fieldProp;

    public FilterField(String fieldName, String fullFieldName, LocaleString caption, IDataEntityProperty fieldProp) {
        this.fieldName = fieldName;
        this.fullFieldName = fullFieldName;
        this.caption = caption;
        this.fieldProp = fieldProp;
    }

    /** The filter field of a field of the entity ("field" or "entry.field"); caption from its display name. */
    public static FilterField create(MainEntityType entityType, String fieldName) {
        String last = fieldName.substring(fieldName.lastIndexOf('.') + 1);
        IDataEntityProperty prop = entityType.findProperty(last);
        LocaleString caption = prop == null || prop.getDisplayName() == null ? new LocaleString(fieldName)
                : prop.getDisplayName();
        return new FilterField(fieldName, fieldName, caption, prop);
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }
}
