// Stand-in for the shared AR/AP library (kd.fi.arapcommon): checks before writing off payables: the bills they
// were settled with (from the settle records, by entity: the bill numbers), the confirmation lines for them, and
// whether any selected bill has a flag set.
package kd.fi.arapcommon.service.writeoff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.SettleEngine;

public final class WriteOffHelper {

    private WriteOffHelper() {
    }

    public static Map<String, Set<String>> getSettleBillNumberMap(Object[] billIds) {
        Map<String, Set<String>> map = new LinkedHashMap<>();
        List<Object> ids = Arrays.asList(billIds);
        for (DynamicObject rec : SettleEngine.loadRecords(new QFilter("mainbillid", "in", ids),
                new QFilter("hadwrittenoff", "=", Boolean.FALSE), new QFilter("iswrittenoff", "=", Boolean.FALSE))) {
            for (DynamicObject row : rec.getDynamicObjectCollection("entry")) {
                String entity = row.getString("e_billentity");
                DynamicObject asst = QueryServiceHelper.queryOne(entity, "billno",
                        new QFilter[]{new QFilter("id", "=", row.getLong("billid"))});
                add(map, entity, asst == null ? String.valueOf(row.getLong("billid")) : asst.getString("billno"));
            }
        }
        for (DynamicObject rec : SettleEngine.loadRecords(new QFilter("entry.billid", "in", ids),
                new QFilter("hadwrittenoff", "=", Boolean.FALSE), new QFilter("iswrittenoff", "=", Boolean.FALSE))) {
            add(map, rec.getString("mainbilltype"), rec.getString("billno"));
        }
        return map;
    }

    private static void add(Map<String, Set<String>> map, String entity, String billNo) {
        Set<String> set = map.get(entity);
        if (set == null) {
            set = new LinkedHashSet<>();
            map.put(entity, set);
        }
        set.add(billNo);
    }

    /** One line per entity: "entity: no1, no2". */
    public static List<String> getOperationConfirmMessage(Map<String, Set<String>> settleBillNumberMap, boolean isAr) {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : settleBillNumberMap.entrySet()) {
            lines.add(e.getKey() + ": " + String.join(", ", e.getValue()));
        }
        return lines;
    }

    public static boolean containProperty(ListSelectedRowCollection selectedRows, String entity, String property) {
        Object[] pks = selectedRows.getPrimaryKeyValues();
        if (pks.length == 0) {
            return false;
        }
        return QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("id", "in", Arrays.asList(pks)),
            new QFilter(property, "=", Boolean.TRUE)});
    }
}
