// Stand-in for the host platform (kd.bos): a property (field) of a data object type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    IDataEntityType getParent();

    Class<?> getPropertyType();

    LocaleString getDisplayName();

    String getAlias();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
