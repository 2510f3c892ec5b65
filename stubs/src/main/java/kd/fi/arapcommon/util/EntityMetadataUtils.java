// Stand-in for the shared AR/AP library (kd.fi.arapcommon): questions about an entity's properties.
package kd.fi.arapcommon.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class EntityMetadataUtils {

    /** Names of the properties the object's type holds (the header level). */
    public static List<String> getProperties(DynamicObject obj) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            names.add(p.getName());
        }
        return names;
    }

    public static boolean isExistProperty(DynamicObject obj, String propertyName) {
        return obj != null && obj.getDataEntityType().getProperties().get(propertyName) != null;
    }

    /** A reduced type of the entity holding only the listed (comma-separated) properties. */
    public static DynamicObjectType getSubEntityType(String entity, String properties) {
        List<String> names = new ArrayList<>();
        for (String p : properties.split(",")) {
            if (!p.trim().isEmpty()) {
                names.add(p.trim());
            }
        }
        return EntityMetadataCache.getSubDataEntityType(entity, names);
    }
}
