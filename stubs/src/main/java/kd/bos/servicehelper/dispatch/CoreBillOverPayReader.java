// Stand-in for other apps' services (purchase orders, contracts, outsourcing orders): reads a core bill from
// the store for the over-payment check: header isallowoverpay, invoicesupplier, settlecurrency, createtime;
// rows of the bill's first entry with settleorg (the row's, else the header's), amountandtax, baseqty,
// receivebaseqtyup.
package kd.bos.servicehelper.dispatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class CoreBillOverPayReader {

    private CoreBillOverPayReader() {
    }

    /** For each bill id (with the wanted entry ids), the bill's over-payment data. */
    public static List<Map<String, Object>> read(String entity, Map<Long, Set<Long>> billEntryIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        String entryKey = null;
        for (IDataEntityProperty p : type.getProperties()) {
            if (type.isEntry(p.getName())) {
                entryKey = p.getName();
                break;
            }
        }
        for (Map.Entry<Long, Set<Long>> e : billEntryIds.entrySet()) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(e.getKey(), entity);
            if (bill == null) {
                continue;
            }
            Map<String, Object> info = new HashMap<>();
            info.put("billid", e.getKey());
            info.put("isallowoverpay", has(bill, "isallowoverpay") && bill.getBoolean("isallowoverpay"));
            info.put("invoicesupplier", id(bill, "invoicesupplier"));
            info.put("settlecurrency", id(bill, "settlecurrency"));
            info.put("createtime", has(bill, "createtime") ? bill.getDate("createtime") : null);
            List<Map<String, Object>> entries = new ArrayList<>();
            if (entryKey != null) {
                for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                    Long entryId = Long.valueOf(String.valueOf(row.getPkValue()));
                    if (e.getValue() != null && !e.getValue().isEmpty() && !e.getValue().contains(entryId)) {
                        continue;
                    }
                    Map<String, Object> entry = new HashMap<>();
                    entry.put("entryid", entryId);
                    Long org = id(row, "settleorg");
                    entry.put("settleorg", org != null ? org : id(bill, "settleorg"));
                    entry.put("amountandtax", has(row, "amountandtax") ? row.getBigDecimal("amountandtax") : null);
                    entry.put("baseqty", has(row, "baseqty") ? row.getBigDecimal("baseqty") : null);
                    if (has(row, "receivebaseqtyup")) {
                        entry.put("receivebaseqtyup", row.getBigDecimal("receivebaseqtyup"));
                    }
                    entries.add(entry);
                }
            }
            info.put("entryinfo", entries);
            result.add(info);
        }
        return result;
    }

    private static boolean has(DynamicObject object, String field) {
        return object.getDataEntityType().getProperties().get(field) != null;
    }

    private static Long id(DynamicObject object, String field) {
        if (!has(object, field)) {
            return null;
        }
        Object value = object.get(field);
        if (value instanceof DynamicObject) {
            return Long.valueOf(String.valueOf(((DynamicObject) value).getPkValue()));
        }
        return value == null ? null : Long.valueOf(String.valueOf(value));
    }
}
