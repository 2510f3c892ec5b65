// Stand-in for the host platform (kd.bos): a date field.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {

    /** Whether a new object (BusinessDataServiceHelper.newDynamicObject) starts with today's date here. */
    private boolean defaultToday;

    public DateTimeProp(String name) {
        super(name, Date.class, null);
    }

    public DateTimeProp(String name, boolean defaultToday) {
        this(name);
        this.defaultToday = defaultToday;
    }

    public boolean isDefaultToday() {
        return defaultToday;
    }
}
