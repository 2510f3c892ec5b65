// Stand-in for the host platform (kd.bos): one row of print data, fields by key.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;

public class DataRowSet {

    private final Map<String, Field> fields = new LinkedHashMap<String, Field>();

    public Field getField(String key) {
        return fields.get(key);
    }

    public CollectionField getCollectionField(String key) {
        Field f = fields.get(key);
        return f instanceof CollectionField ? (CollectionField) f : null;
    }

    public void put(String key, Field field) {
        fields.put(key, field);
    }

    public Set<String> getFieldKeys() {
        return fields.keySet();
    }
}
