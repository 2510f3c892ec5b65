// Stand-in for the host platform (kd.bos): lists the fields of an entity that a filter can use.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterField;

public class EntityTypeUtil {

    private static final EntityTypeUtil INSTANCE = new EntityTypeUtil();

    public static EntityTypeUtil getInstance() {
        return INSTANCE;
    }

    public List<FilterField> getFilterFields(MainEntityType entityType) {
        List<FilterField> fields = new ArrayList<>();
        for (IDataEntityProperty p : entityType.getAllFields().values()) {
            fields.add(FilterField.create(entityType, p.getName()));
        }
        return fields;
    }
}
