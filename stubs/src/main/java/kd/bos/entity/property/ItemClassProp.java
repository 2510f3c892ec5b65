// Stand-in for the host platform (kd.bos): a reference field whose entity another field (the type field)
// names, e.g. asstact with asstacttype.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassProp extends DynamicProperty {

    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, DynamicObject.class, null);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
