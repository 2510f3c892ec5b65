// Stand-in for the shared AR/AP library (kd.fi.arapcommon): a premium (retention) payable drawn from a source
// payable locks that amount on the source: for each premium row, the source row it came from
// (e_sourcebillentryid) gets its locked amount raised and its unlocked amount lowered by the row's price-tax total,
// and the plan rows of the source likewise: a plan row of the bill that names its source plan row
// (p_sourcebillentryid, a transfer payable's) by its own amount there, the rest in order, kept on the bill's lockentry
// rows (l_entryid / l_lockedamt) as a settlement keeps its locks, so that its undo gives each plan row back what it
// took. The caller checks and saves the source (and the bill).
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class PremiumWBFinBillServiceHelper {

    private PremiumWBFinBillServiceHelper() {
    }

    public static void saveWriteBack(DynamicObject sourceFinBill, DynamicObject premiumBill) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : premiumBill.getDynamicObjectCollection("detailentry")) {
            BigDecimal amt = nz(row.getBigDecimal("e_pricetaxtotal"));
            total = total.add(amt);
            long srcEntryId = row.getLong("e_sourcebillentryid");
            for (DynamicObject src : sourceFinBill.getDynamicObjectCollection("detailentry")) {
                if (src.getLong("id") == srcEntryId) {
                    src.set("lockedamt", nz(src.getBigDecimal("lockedamt")).add(amt));
                    src.set("unlockamt", nz(src.getBigDecimal("unlockamt")).subtract(amt));
                }
            }
        }
        lockPlanRows(sourceFinBill, premiumBill, total, BigDecimal.ONE);
    }

    /**
     * Locks (sign 1) or releases (sign -1) on the source's plan rows the plan amount of each plan row of the bill that
     * names one of them (p_sourcebillid / p_sourcebillentryid), and what is left of the amount: a lock in order, kept on
     * the bill's lockentry rows; a release from those rows, then (a bill without them) in order.
     */
    static void lockPlanRows(DynamicObject source, DynamicObject bill, BigDecimal amount, BigDecimal sign) {
        BigDecimal rest = amount;
        for (DynamicObject row : bill.getDynamicObjectCollection("planentity")) {
            if (row.getLong("p_sourcebillid") != source.getLong("id")) {
                continue;
            }
            BigDecimal amt = nz(row.getBigDecimal("planpricetax"));
            for (DynamicObject plan : source.getDynamicObjectCollection("planentity")) {
                if (plan.getLong("id") == row.getLong("p_sourcebillentryid")) {
                    plan.set("planlockedamt", nz(plan.getBigDecimal("planlockedamt")).add(amt.multiply(sign)));
                    plan.set("unplanlockamt", nz(plan.getBigDecimal("unplanlockamt")).subtract(amt.multiply(sign)));
                    rest = rest.subtract(amt);
                }
            }
        }
        DynamicObjectCollection locks = bill.getDynamicObjectCollection("lockentry");
        for (DynamicObject lock : locks) {
            for (DynamicObject plan : source.getDynamicObjectCollection("planentity")) {
                if (sign.signum() < 0 && plan.getLong("id") == lock.getLong("l_entryid")) {
                    BigDecimal amt = nz(lock.getBigDecimal("l_lockedamt"));
                    plan.set("planlockedamt", nz(plan.getBigDecimal("planlockedamt")).subtract(amt));
                    plan.set("unplanlockamt", nz(plan.getBigDecimal("unplanlockamt")).add(amt));
                    rest = rest.subtract(amt);
                }
            }
        }
        lockPlanRows(source, rest.multiply(sign), sign.signum() > 0 ? locks : null);
    }

    /** Locks (positive) or releases (negative) the amount on the plan rows in order; a lock kept on locks, if given. */
    static void lockPlanRows(DynamicObject bill, BigDecimal amount, DynamicObjectCollection locks) {
        BigDecimal rest = amount;
        for (DynamicObject plan : bill.getDynamicObjectCollection("planentity")) {
            if (rest.signum() == 0) {
                break;
            }
            BigDecimal room = rest.signum() > 0 ? nz(plan.getBigDecimal("unplanlockamt")) : nz(plan.getBigDecimal("planlockedamt")).negate();
            BigDecimal take = rest.abs().min(room.abs());
            if (rest.signum() < 0) {
                take = take.negate();
            }
            plan.set("planlockedamt", nz(plan.getBigDecimal("planlockedamt")).add(take));
            plan.set("unplanlockamt", nz(plan.getBigDecimal("unplanlockamt")).subtract(take));
            rest = rest.subtract(take);
            if (locks != null && take.signum() != 0) {
                DynamicObject lock = locks.addNew();
                lock.set("l_entryid", plan.getLong("id"));
                lock.set("l_lockedamt", take);
            }
        }
    }

    static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
