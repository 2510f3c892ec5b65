// Stand-in for the shared AR/AP library (kd.fi.arapcommon): extension fields that a transfer carries over, per entry (keys head, detailentry and planentity always present), read from arap_transferextfield (entity, entrykey, fieldkey).
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArApTransferHelper {

    public static Map<String, Set<String>> getTransferExtendFields(String transferEntity) {
        Map<String, Set<String>> result = new HashMap<>();
        result.put("head", new LinkedHashSet<>());
        result.put("detailentry", new LinkedHashSet<>());
        result.put("planentity", new LinkedHashSet<>());
        for (DynamicObject row : QueryServiceHelper.query("arap_transferextfield", "entrykey,fieldkey",
                new QFilter[]{new QFilter("entity", "=", transferEntity)})) {
            String entry = row.getString("entrykey");
            result.computeIfAbsent(entry == null || entry.isEmpty() ? "head" : entry, k -> new LinkedHashSet<>())
                    .add(row.getString("fieldkey"));
        }
        return result;
    }
}
