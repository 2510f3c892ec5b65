package kd.fi.ap.business.fin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.service.fin.EntryDisposer;

/**
 * 付款计划处理: when a bill made from a finance payable bill (a transfer) is deleted, the amount it
 * had locked on the source bill's payment plan (planentity) is released again: the locked amount
 * (planlockedamt) goes down and the unlocked amount (unplanlockamt) goes up by the same amount, so
 * that locked plus unlocked still equals the plan amount.
 */
public class PlanEntryDisposer implements EntryDisposer {

    @Override
    public Collection<String> getSelectors() {
        List<String> selectors = new ArrayList<>(8);
        selectors.add("id");
        selectors.add("planentity.id");
        selectors.add("planentity.seq");
        selectors.add("planentity.planpricetax");
        selectors.add("planentity.planlockedamt");
        selectors.add("planentity.unplanlockamt");
        return selectors;
    }

    /**
     * Releases amount from the plan rows' locked amounts, from the last plan row to the first (the
     * rows are locked from the first one on), each row giving back at most what it holds locked.
     * A negative amount releases negative locks the same way. Whatever cannot be matched to a
     * locked amount is left alone.
     */
    @Override
    public void deleteDispose(DynamicObject bill, BigDecimal amount) {
        if (bill == null || amount == null || amount.signum() == 0) {
            return;
        }
        DynamicObjectCollection planEntries = bill.getDynamicObjectCollection("planentity");
        BigDecimal remain = amount;
        for (int i = planEntries.size() - 1; i >= 0 && remain.signum() != 0; i--) {
            DynamicObject plan = planEntries.get(i);
            BigDecimal lockedAmt = plan.getBigDecimal("planlockedamt");
            if (lockedAmt.signum() == 0 || lockedAmt.signum() != remain.signum()) {
                continue;
            }
            BigDecimal release = lockedAmt.abs().compareTo(remain.abs()) >= 0 ? remain : lockedAmt;
            plan.set("planlockedamt", lockedAmt.subtract(release));
            plan.set("unplanlockamt", plan.getBigDecimal("unplanlockamt").add(release));
            remain = remain.subtract(release);
        }
    }
}
