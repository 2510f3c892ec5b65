// Stand-in for the host platform (kd.bos): the permission items granted to users and roles, kept in the store
// as perm_userperm rows (holder: user or role id, entitynum, permitem; "*" as entity or item grants all).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PermissionServiceHelper {

    static final String ENTITY = "perm_userperm";

    public static synchronized void grant(Object holder, String entityNumber, String permItemId) {
        if (!holds(holder, entityNumber, permItemId)) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("holder", String.valueOf(holder));
            row.set("entitynum", entityNumber);
            row.set("permitem", permItemId);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /** Whether the holder has the permission item on the entity (directly or through a "*" grant). */
    public static synchronized boolean hasPerm(Object holder, String entityNumber, String permItemId) {
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "holder,entitynum,permitem",
                new QFilter[]{new QFilter("holder", "=", String.valueOf(holder))})) {
            String entity = row.getString("entitynum");
            String item = row.getString("permitem");
            if (("*".equals(entity) || String.valueOf(entityNumber).equals(entity))
                    && ("*".equals(item) || String.valueOf(permItemId).equals(item))) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(Object holder, String entityNumber, String permItemId) {
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("holder", "=", String.valueOf(holder)),
                new QFilter("entitynum", "=", entityNumber), new QFilter("permitem", "=", permItemId)});
    }

    /**
     * For each row {old entity, old permission item, new entity, new permission item, app}, every holder of
     * the old item on the old entity is also granted the new item on the new entity. What was done is
     * written to processInfo.
     */
    public static synchronized PermResult appendPermItemAuthUpgrade(List<Object[]> oldEntPerItem2NewMapList,
            StringBuilder processInfo) {
        int added = 0;
        for (Object[] map : oldEntPerItem2NewMapList) {
            if (map == null || map.length < 4) {
                processInfo.append("a row without old and new entity and item");
                return new PermResult(false, processInfo.toString());
            }
            List<String> holders = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query(ENTITY, "holder", new QFilter[]{
                    new QFilter("entitynum", "=", map[0]), new QFilter("permitem", "=", map[1])})) {
                holders.add(row.getString("holder"));
            }
            for (String holder : holders) {
                if (!holds(holder, (String) map[2], (String) map[3])) {
                    grant(holder, (String) map[2], (String) map[3]);
                    added++;
                }
            }
        }
        processInfo.append("granted ").append(added).append(" permission items");
        return new PermResult(true, processInfo.toString());
    }
}
