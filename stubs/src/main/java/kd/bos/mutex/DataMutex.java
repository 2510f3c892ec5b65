// Stand-in for the host platform (kd.bos): data locks held by a user on objects of an entity (a network
// control): a lock is granted unless another holder has it.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;

public class DataMutex implements Closeable {

    private static final Map<String, Map<String, String>> LOCKS = new HashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(Object objId, Object groupId, Object entityKey) {
        return entityKey + "|" + groupId + "|" + objId;
    }

    /** Each request: dataObjId, groupId, entityKey, operationKey (isStrict); gives dataObjId -> granted. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) throws IOException {
        Map<String, Boolean> result = new LinkedHashMap<>();
        String user = String.valueOf(RequestContext.get().getCurrUserId());
        synchronized (LOCKS) {
            for (Map<String, Object> r : requests) {
                String objId = String.valueOf(r.get("dataObjId"));
                String k = key(objId, r.get("groupId"), r.get("entityKey"));
                Map<String, String> info = LOCKS.get(k);
                if (info == null) {
                    info = new HashMap<>();
                    info.put("userid", user);
                    info.put("lockedTime", String.valueOf(System.currentTimeMillis()));
                    info.put("opkey", String.valueOf(r.get("operationKey")));
                    LOCKS.put(k, info);
                    result.put(objId, Boolean.TRUE);
                } else {
                    result.put(objId, user.equals(info.get("userid")) && !Boolean.TRUE.equals(r.get("isStrict")));
                }
            }
        }
        return result;
    }

    /** Frees the locks; gives dataObjId -> freed (false when none was held). */
    public Map<String, Boolean> batchRelease(List<Map<String, Object>> requests) throws IOException {
        Map<String, Boolean> result = new LinkedHashMap<>();
        synchronized (LOCKS) {
            for (Map<String, Object> r : requests) {
                String objId = String.valueOf(r.get("dataObjId"));
                result.put(objId, LOCKS.remove(key(objId, r.get("groupId"), r.get("entityKey"))) != null);
            }
        }
        return result;
    }

    /** Who holds a lock (userid, lockedTime, opkey), or null. */
    public Map<String, String> getLockInfo(String objId, String groupId, String entityKey) {
        synchronized (LOCKS) {
            Map<String, String> info = LOCKS.get(key(objId, groupId, entityKey));
            return info == null ? null : new HashMap<>(info);
        }
    }

    @Override
    public void close() throws IOException {
    }
}
