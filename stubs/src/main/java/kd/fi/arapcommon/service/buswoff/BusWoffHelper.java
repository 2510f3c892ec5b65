// Stand-in for the shared AR/AP library (kd.fi.arapcommon): business write-off. A payable written off against
// business (estimated) payables ("ap_busbill") is recorded in "ap_buswoffrecord" rows (finbillid, finentryid,
// busbillid, busentryid, wofftype, woffamt, wofflocamt, woffnotaxamt, woffnotaxlocamt, wofftax, wofftaxlocal,
// woffqty, iswrittenoff); the business rows keep the open amounts (e_unwoff*). Undoing gives the amounts back.
package kd.fi.arapcommon.service.buswoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.util.StdConfig;

public final class BusWoffHelper {

    public static final String RECORD = "ap_buswoffrecord";
    public static final String BUSBILL = "ap_busbill";

    /** Record amount fields and the business row's open field each gives back to. */
    static final String[][] AMOUNTS = {
        {"woffamt", "e_unwoffamt", "unwoffamt"},
        {"wofflocamt", "e_unwofflocamt", "unwofflocamt"},
        {"woffnotaxamt", "e_unwoffnotaxamt", "unwoffnotaxamt"},
        {"woffnotaxlocamt", "e_unwoffnotaxlocamt", "unwoffnotaxlocamt"},
        {"wofftax", "e_unwofftax", "unwofftax"},
        {"wofftaxlocal", "e_unwofftaxlocal", "unwofftaxlocal"},
        {"woffqty", "e_unwoffqty", null}};

    private BusWoffHelper() {
    }

    /** Whether the newer write-off service handles all payables (setting "woffServiceV2", on unless "false"). */
    public static Boolean woffServiceV2() {
        return !"false".equals(StdConfig.get("woffServiceV2"));
    }

    public static DynamicObject[] loadRecords(QFilter... filters) {
        return BusinessDataServiceHelper.load(RECORD, "id,finbillid,finentryid,busbillid,busentryid,wofftype,woffamt,"
                + "wofflocamt,woffnotaxamt,woffnotaxlocamt,wofftax,wofftaxlocal,woffqty,iswrittenoff", filters);
    }

    /**
     * Adds sign x the record amounts to the open amounts of the business rows (1: give back, -1: take again)
     * and saves the business bills.
     */
    public static void applyToBusBills(DynamicObject[] records, int sign) {
        Map<Long, DynamicObject> bills = new HashMap<>();
        for (DynamicObject rec : records) {
            long busId = rec.getLong("busbillid");
            DynamicObject bus = bills.get(busId);
            if (bus == null) {
                bus = BusinessDataServiceHelper.loadSingle(busId, BUSBILL);
                if (bus == null) {
                    continue;
                }
                bills.put(busId, bus);
            }
            for (DynamicObject row : bus.getDynamicObjectCollection("entry")) {
                if (row.getLong("id") != rec.getLong("busentryid")) {
                    continue;
                }
                for (String[] a : AMOUNTS) {
                    BigDecimal v = nz(rec.getBigDecimal(a[0]));
                    BigDecimal delta = sign > 0 ? v : v.negate();
                    row.set(a[1], nz(row.getBigDecimal(a[1])).add(delta));
                    if (a[2] != null) {
                        bus.set(a[2], nz(bus.getBigDecimal(a[2])).add(delta));
                    }
                }
            }
        }
        if (!bills.isEmpty()) {
            SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        }
    }

    /** Undoes the write-offs of the payables whose records are of the type (null: any type); the payables done. */
    public static BusWoffResult unWoff(Collection<Long> finBillIds, String woffType) {
        BusWoffResult result = new BusWoffResult();
        if (finBillIds == null || finBillIds.isEmpty()) {
            return result;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("finbillid", "in", new ArrayList<>(finBillIds)));
        if (woffType != null) {
            filters.add(new QFilter("wofftype", "=", woffType));
        }
        DynamicObject[] records = loadRecords(filters.toArray(new QFilter[0]));
        applyToBusBills(records, 1);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject rec : records) {
            ids.add(rec.getPkValue());
            result.getFinBillIds().add(rec.getLong("finbillid"));
        }
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(RECORD, new QFilter[]{new QFilter("id", "in", ids)});
        }
        return result;
    }

    /**
     * A payable was written off (reversed) by the write-off bills: the business write-offs of their source payables
     * are given back to the business bills and marked as written off.
     */
    public static void finWriteOffWriteBackBusForSave(boolean isAr, Collection<DynamicObject> writeOffBills) {
        markSources(writeOffBills, true);
    }

    public static void finWriteOffWriteBackBusForSave(boolean isAr, DynamicObject[] writeOffBills) {
        markSources(java.util.Arrays.asList(writeOffBills), true);
    }

    /** The write-off bills are unaudited: the business write-offs of their source payables apply again. */
    public static void finWriteOffWriteBackBusForUnAudit(boolean isAr, DynamicObject[] writeOffBills) {
        markSources(java.util.Arrays.asList(writeOffBills), false);
    }

    private static void markSources(Collection<DynamicObject> writeOffBills, boolean writtenOff) {
        Set<Long> srcIds = new LinkedHashSet<>();
        for (DynamicObject bill : writeOffBills) {
            if (bill.getBoolean("iswrittenoff") && bill.getString("sourcebillid") != null && !bill.getString("sourcebillid").isEmpty()) {
                srcIds.add(Long.valueOf(bill.getString("sourcebillid")));
            }
        }
        if (srcIds.isEmpty()) {
            return;
        }
        DynamicObject[] records = loadRecords(new QFilter("finbillid", "in", new ArrayList<>(srcIds)),
                new QFilter("iswrittenoff", "=", !writtenOff));
        if (records.length == 0) {
            return;
        }
        applyToBusBills(records, writtenOff ? 1 : -1);
        for (DynamicObject rec : records) {
            rec.set("iswrittenoff", writtenOff);
        }
        SaveServiceHelper.save(records);
    }

    static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
