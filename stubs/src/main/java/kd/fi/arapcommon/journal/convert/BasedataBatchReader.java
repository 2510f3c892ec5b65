// Stand-in for the shared AR/AP library (kd.fi.arapcommon): reads base data objects of several types in one go:
// callers register (type, id) pairs, the first read loads each type's ids at once.
package kd.fi.arapcommon.journal.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataBatchReader {

    private final Map<String, Set<Object>> params = new HashMap<>();
    private final Map<String, Map<Object, DynamicObject>> loaded = new HashMap<>();

    public void addParam(String type, Object id) {
        if (type == null || type.isEmpty() || id == null) {
            return;
        }
        Object pk = id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id;
        Set<Object> ids = params.get(type);
        if (ids == null) {
            ids = new LinkedHashSet<>();
            params.put(type, ids);
        }
        ids.add(pk);
    }

    public DynamicObject read(String type, Object id) {
        if (type == null || type.isEmpty() || id == null) {
            return null;
        }
        Object pk = id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id;
        Map<Object, DynamicObject> map = loaded.get(type);
        if (map == null || !map.containsKey(pk)) {
            addParam(type, pk);
            map = new HashMap<>();
            for (DynamicObject obj : BusinessDataServiceHelper.load(type, "id,number,name",
                    new QFilter[]{new QFilter("id", "in", new ArrayList<>(params.get(type)))})) {
                map.put(obj.getPkValue(), obj);
            }
            loaded.put(type, map);
        }
        return map.get(pk);
    }
}
