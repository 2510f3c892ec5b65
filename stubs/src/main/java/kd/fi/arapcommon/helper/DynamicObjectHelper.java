// Stand-in for the shared AR/AP library (kd.fi.arapcommon): ids of data objects.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectHelper {

    public static List<Long> getLongIds(List<DynamicObject> objects) {
        List<Long> ids = new ArrayList<>(objects.size());
        for (DynamicObject obj : objects) {
            ids.add(Long.valueOf(obj.getPkValue().toString()));
        }
        return ids;
    }
}
