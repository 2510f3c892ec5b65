package kd.fi.ap.mservice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 费用引用: finds the expense reimbursement bills (entities of the expense app, "er_" ...) that
 * finance payable bills were made from (BOTP links upstream). Such payable bills come from expense
 * claims and are kept out of the purchase controls.
 */
public class ApExpenseCostService {

    public static final String EXPENSE_ENTITY_PREFIX = "er_";

    /**
     * For every detail row of a bill made from expense bills: row id -> the ids of those expense
     * bills, comma separated, in ascending order. Bills not made from expense bills add nothing.
     */
    public Map<Long, String> ExpenseIdsByBotp(DynamicObject[] bills) {
        Map<Long, String> result = new HashMap<>(8);
        if (bills == null) {
            return result;
        }
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            if (billId == 0L) {
                continue;
            }
            String entityName = bill.getDataEntityType().getName();
            Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(entityName, new Long[]{billId});
            Set<Long> expenseIds = new TreeSet<>();
            if (sourceBills != null) {
                for (Map.Entry<String, HashSet<Long>> entry : sourceBills.entrySet()) {
                    if (entry.getKey() != null && entry.getKey().startsWith(EXPENSE_ENTITY_PREFIX)) {
                        expenseIds.addAll(entry.getValue());
                    }
                }
            }
            if (expenseIds.isEmpty()) {
                continue;
            }
            StringBuilder ids = new StringBuilder();
            for (Long expenseId : expenseIds) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(expenseId);
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                result.put(row.getLong("id"), ids.toString());
            }
        }
        return result;
    }
}
