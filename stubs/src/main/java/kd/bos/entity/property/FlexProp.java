// Stand-in for the host platform (kd.bos): a flexible (auxiliary) field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FlexProp extends DynamicProperty {

    public FlexProp(String name) {
        super(name, Object.class, null);
    }
}
