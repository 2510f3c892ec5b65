// Stand-in for the shared AR/AP library (kd.fi.arapcommon): freezing of payables: which core bills (purchase
// orders, contracts) of the payables have prepayment in transit (a payment apply row for that core bill, not
// closed, whose approved amount is not paid yet), by core bill id with "coreBillId_orgId_asstactId"; and
// setting the freeze state of bills and their rows.
package kd.fi.arapcommon.service.freeze;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class FreezeServiceHelper {

    private FreezeServiceHelper() {
    }

    public static Map<Long, String> findNeedFreezeBill(Collection<Long> finApBillIds) {
        Map<Long, String> result = new HashMap<>();
        if (finApBillIds == null || finApBillIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("ap_finapbill",
                "id,detailentry.corebillid,detailentry.e_conbillid", new QFilter[]{new QFilter("id", "in", finApBillIds)});
        Set<Long> coreIds = new HashSet<>();
        for (DynamicObject row : rows) {
            if (row.getLong("detailentry.corebillid") != 0L) {
                coreIds.add(row.getLong("detailentry.corebillid"));
            }
            if (row.getLong("detailentry.e_conbillid") != 0L) {
                coreIds.add(row.getLong("detailentry.e_conbillid"));
            }
        }
        if (coreIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection applies = QueryServiceHelper.query("ap_payapply",
                "id,settleorg,entry.e_asstact,entry.e_corebillid,entry.e_closestatus,entry.e_approvedamt,entry.e_paidamt",
                new QFilter[]{new QFilter("entry.e_corebillid", "in", new ArrayList<>(coreIds)),
                    new QFilter("billstatus", "in", Arrays.asList("B", "C"))});
        for (DynamicObject apply : applies) {
            BigDecimal approved = nz(apply.getBigDecimal("entry.e_approvedamt"));
            BigDecimal paid = nz(apply.getBigDecimal("entry.e_paidamt"));
            if ("B".equals(apply.getString("entry.e_closestatus")) || paid.compareTo(approved) >= 0) {
                continue;
            }
            long coreId = apply.getLong("entry.e_corebillid");
            result.put(coreId, coreId + "_" + apply.getLong("settleorg") + "_" + apply.getLong("entry.e_asstact"));
        }
        return result;
    }

    /**
     * Sets the freeze state of the rows (all rows of the bills when rowIds is empty) and the bills' own state
     * (allfreeze, partfreeze or unfreeze by their rows).
     */
    public static void setFreezeState(DynamicObject[] bills, String entryKey, String entryStateField, String headStateField,
            List<Long> rowIds, boolean freeze) {
        for (DynamicObject bill : bills) {
            int frozen = 0;
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
            for (DynamicObject row : entries) {
                if (rowIds == null || rowIds.isEmpty() || rowIds.contains(row.getLong("id"))) {
                    row.set(entryStateField, freeze ? "allfreeze" : "unfreeze");
                }
                if ("allfreeze".equals(row.getString(entryStateField))) {
                    frozen++;
                }
            }
            bill.set(headStateField, frozen == 0 ? "unfreeze" : frozen == entries.size() ? "allfreeze" : "partfreeze");
        }
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
