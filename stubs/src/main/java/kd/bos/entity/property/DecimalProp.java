// Stand-in for the host platform (kd.bos): a decimal field (zero until set).
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    public DecimalProp(String name) {
        super(name, BigDecimal.class, BigDecimal.ZERO);
    }
}
