// Stand-in for the host platform (kd.bos): stores data objects (copies) in the in-memory store; new
// objects and new entry rows get their ids here, entry rows their seq. An object whose row was deleted since it was
// loaded is not stored again (the host updates the row, which is gone).
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            if (MemoryStore.isDeleted(obj.getDataEntityType().getName(), obj.getPkValue())) {
                continue;
            }
            assignIds(obj);
            MemoryStore.put(obj);
        }
        return objs;
    }

    public static Object[] save(IDataEntityType type, Object[] objs) {
        DynamicObject[] list = new DynamicObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            list[i] = (DynamicObject) objs[i];
        }
        return save(list);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static void update(DynamicObject obj) {
        save(new DynamicObject[]{obj});
    }

    private static void assignIds(DynamicObject obj) {
        Object id = obj.getValues().get("id");
        if (id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0L)) {
            obj.set("id", DB.genLongId(obj.getDataEntityType().getName()));
        }
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    seq++;
                    if (row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    assignIds(row);
                }
            }
        }
    }
}
