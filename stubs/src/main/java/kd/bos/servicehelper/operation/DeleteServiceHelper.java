// Stand-in for the host platform (kd.bos): removes data objects from the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.ObjectQuery;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes the objects that meet the filters; gives how many went. */
    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = ObjectQuery.match(entity, filters);
        for (DynamicObject obj : found) {
            MemoryStore.remove(entity, obj.getPkValue());
        }
        return found.size();
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            MemoryStore.remove(type.getName(), pk);
        }
    }
}
