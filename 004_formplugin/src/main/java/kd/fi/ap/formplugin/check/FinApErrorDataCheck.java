/*
 * Checks one payable bill's header, material-row and plan-row amounts for consistency with its
 * settle status. dataCheck first runs FinApQtyAndAmtDataCheck on the bill and returns its result
 * unchanged if that fails. Otherwise it dispatches on settlestatus to checkUnsettle,
 * checkPartSettle or checkSettled. Each of these applies the same fixed order: header rule, then
 * each material row (a bound check via entryComonCheck plus a status rule), then each plan row
 * (via planComonCheck plus a status rule), then the four row-total versus header comparisons. The
 * first broken rule ends the check with its message.
 */
package kd.fi.ap.formplugin.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;

/**
 * 财务应付单错误数据检查，按结算状态检查表头、物料行、计划行金额的一致性
 **/

public class FinApErrorDataCheck extends AbstractDataCheck {

    /**
     * Entity whose bills this check loads; the field paths in listSelector are resolved against
     * it.
     */
    @Override
    public String getEntityName() {
        return "ap_finapbill";
    }

    /**
     * Fields fetched for each bill; every amount the check methods read through getBigDecimal must
     * be listed here, with entry fields carrying their entry name as a dotted prefix.
     */
    @Override
    public List<String> listSelector() {
        // Sixteen is only the starting capacity; the list grows past it as the later fields are
        // added.
        List<String> selector = new ArrayList<>(16);

        selector.add("id");
        selector.add("billno");
        selector.add("pricetaxtotal");
        selector.add("settleamount");
        selector.add("unsettleamount");
        selector.add("settlestatus");

        // Plan-row fields read by the plan loops and planComonCheck: amount, settled, unsettled,
        // locked and unlocked, plus seq for the messages.
        selector.add("planentity.seq");
        selector.add("planentity.plansettledamt");
        selector.add("planentity.planpricetax");
        selector.add("planentity.unplansettleamt");
        selector.add("planentity.planlockedamt");
        selector.add("planentity.unplanlockamt");

        // Material-row fields read by the detail loops and entryComonCheck, with seq used to
        // number the row in messages.
        selector.add("detailentry.seq");
        selector.add("detailentry.e_pricetaxtotal");
        selector.add("detailentry.settledamt");
        selector.add("detailentry.unsettleamt");
        selector.add("detailentry.lockedamt");
        selector.add("detailentry.unlockamt");

        selector.add("planentity.id");

        // These quantity and amount fields are not read by any method in this class.
        selector.add("detailentry.verifyquantity");
        selector.add("detailentry.verifyamount");
        selector.add("detailentry.e_amount");
        selector.add("detailentry.quantity");

        return selector;
    }

    /**
     * Uses the base class filter unchanged, adding no condition of its own.
     */
    @Override
    public QFilter getExtendQFilter() {

        return getBaseFilter();
    }

    /**
     * Returning false selects the single-bill dataCheck(DynamicObject) path rather than the list
     * overload.
     */
    @Override
    public boolean isBatch() {

        return false;
    }

    /**
     * Runs the quantity-and-amount check before the settlement checks, so a bill failing that
     * check never reaches the status-specific rules.
     */
    @Override
    public DataCheckResult dataCheck(DynamicObject bill) {

        // A new instance is created per bill, so nothing carries over from one bill's check to the
        // next.
        FinApQtyAndAmtDataCheck finApQtyAndAmtDataCheck = new FinApQtyAndAmtDataCheck();
        DataCheckResult dataCheckResult1 = finApQtyAndAmtDataCheck.returnResult(bill);
        if (dataCheckResult1.isSuccess()) {
            String settleStatus = bill.getString("settlestatus");
            // Status codes are matched exactly; any other value falls to the default branch.
            switch (settleStatus) {
                case "unsettle":
                    return checkUnsettle(bill);
                case "partsettle":
                    return checkPartSettle(bill);
                case "settled":
                    return checkSettled(bill);
                // An unknown status gets the same no-argument result that each check method
                // returns when all its rules hold, so such bills are not flagged here.
                default:
                    return new DataCheckResult();
            }
        }
        else {
            return dataCheckResult1;
        }
    }

    /**
     * 检查未结算状态下，表头、物料行、计划行金额的正确性
     * @param bill 单据对象
     */
    public DataCheckResult checkUnsettle(DynamicObject bill) {
        // Header rule for unsettled bills: settled must be exactly zero and unsettled must equal
        // the price-tax total. Example: total 100, settled 0, unsettled 100 passes; settled 0.01
        // fails. compareTo is used so that 100 and 100.00 count as equal despite their different
        // scale.
        BigDecimal recAmount = bill.getBigDecimal("pricetaxtotal");
        BigDecimal settleAmount = bill.getBigDecimal("settleamount");
        BigDecimal unSettleAmount = bill.getBigDecimal("unsettleamount");
        if (settleAmount.compareTo(BigDecimal.ZERO) != 0 || unSettleAmount.compareTo(recAmount) != 0) {
            String msg = ResManager.loadKDString("结算状态为未结算时，“已结算金额”不等于0，或者“未结算金额”不等于“应收金额”。",
                "FinApErrorDataCheck_0", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }

        // Running totals filled by the two loops and compared with the header only after both
        // loops finish, so a bad single row is reported before any mismatch in totals.
        BigDecimal entrySettleAmtSum = BigDecimal.ZERO;
        BigDecimal entryUnSettleAmtSum = BigDecimal.ZERO;
        BigDecimal planSettleAmtSum = BigDecimal.ZERO;
        BigDecimal planUnSettleAmtSum = BigDecimal.ZERO;

        // With no material rows both material totals stay zero. The later total checks then pass
        // only if the header settled and unsettled amounts are also zero.
        DynamicObjectCollection detailEntryCol = bill.getDynamicObjectCollection("detailentry");
        for (DynamicObject entry : detailEntryCol) {
            int e_seq = entry.getInt("seq");
            BigDecimal e_recamount = entry.getBigDecimal("e_pricetaxtotal");
            BigDecimal e_settledamt = entry.getBigDecimal("settledamt");
            BigDecimal e_unsettleamt = entry.getBigDecimal("unsettleamt");
            BigDecimal e_lockedamt = entry.getBigDecimal("lockedamt");
            BigDecimal e_unlockamt = entry.getBigDecimal("unlockamt");
            // The bound check runs before the status rule, so an amount larger than the row total
            // is reported with the bound message, not the status message.
            Map<String, Object> entryMap = entryComonCheck(e_seq, e_recamount, e_settledamt, e_unsettleamt, e_lockedamt, e_unlockamt);
            Boolean isTrue = (Boolean)entryMap.get("isTrue");
            if (!isTrue) {
                return new DataCheckResult(entryMap.get("msg").toString());
            }

            // Row-level form of the header rule. A row with total 40, settled 0 and unsettled 40
            // passes; unsettled 39 fails with this row's seq.
            if (e_settledamt.compareTo(BigDecimal.ZERO) != 0 || e_unsettleamt.compareTo(e_recamount) != 0) {
                String msg = ResManager.loadKDString("结算状态为未结算时，物料行第%s行，“已结算金额”不等于0，或者“未结算金额”不等于“应收金额”。",
                    "FinApErrorDataCheck_1", "fi-ap-formplugin", e_seq);
                return new DataCheckResult(msg);
            }

            // Locked and unlocked amounts are only bounded by entryComonCheck; they are not summed
            // or compared with the header.
            entrySettleAmtSum = entrySettleAmtSum.add(e_settledamt);
            entryUnSettleAmtSum = entryUnSettleAmtSum.add(e_unsettleamt);

        }

        // Plan rows get the same two steps as material rows, using the plan field names.
        DynamicObjectCollection planEntryCol = bill.getDynamicObjectCollection("planentity");
        for (DynamicObject row : planEntryCol) {
            BigDecimal amount = row.getBigDecimal("planpricetax");
            BigDecimal settleAmt = row.getBigDecimal("plansettledamt");
            BigDecimal unSettleAmt = row.getBigDecimal("unplansettleamt");
            BigDecimal lockedAmt = row.getBigDecimal("planlockedamt");
            BigDecimal unLockedAmt = row.getBigDecimal("unplanlockamt");
            int seq = row.getInt("seq");
            Map<String, Object> planMap = planComonCheck(seq, amount, settleAmt, unSettleAmt, lockedAmt, unLockedAmt);
            Boolean isTrue = (Boolean)planMap.get("isTrue");
            if (!isTrue) {
                return new DataCheckResult(planMap.get("msg").toString());
            }

            // The same zero-settled, unsettled-equals-total rule, applied to each plan row.
            if (settleAmt.compareTo(BigDecimal.ZERO) != 0 || unSettleAmt.compareTo(amount) != 0) {
                String msg = ResManager.loadKDString("结算状态为未结算时，计划行第%s行，“已结算金额”不等于0，或者“未结算金额”不等于“应收金额”。",
                    "FinApErrorDataCheck_2", "fi-ap-formplugin", seq);
                return new DataCheckResult(msg);
            }
            planSettleAmtSum = planSettleAmtSum.add(settleAmt);
            planUnSettleAmtSum = planUnSettleAmtSum.add(unSettleAmt);

        }

        // The material and plan totals are each compared with the header separately. Example:
        // material rows settled 0 and 0 give 0, which matches header settled 0. Both sets must
        // match the header, so they also agree with each other.
        if (entrySettleAmtSum.compareTo(settleAmount) != 0) {
            String msg = ResManager.loadKDString("物料行已结算金额合计不等于表头已结算金额。",
                    "FinApErrorDataCheck_3", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }

        if (entryUnSettleAmtSum.compareTo(unSettleAmount) != 0) {
            String msg = ResManager.loadKDString("物料行未结算金额合计不等于表头未结算金额。",
                    "FinApErrorDataCheck_4", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }

        // Plan totals are checked only after both material totals have passed.
        if (planSettleAmtSum.compareTo(settleAmount) != 0) {
            String msg = ResManager.loadKDString("计划行已结算金额合计不等于表头已结算金额。",
                    "FinApErrorDataCheck_5", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }

        if (planUnSettleAmtSum.compareTo(unSettleAmount) != 0) {
            String msg = ResManager.loadKDString("计划行未结算金额合计不等于表头未结算金额。",
                    "FinApErrorDataCheck_6", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }

        return new DataCheckResult();
    }

    /**
     * 检查部分结算状态下，表头、物料行、计划行金额的正确性
     * @param bill 单据对象
     */
    public DataCheckResult checkPartSettle(DynamicObject bill) {
        // Part-settled bills need only settled plus unsettled to equal the total. No rule forces
        // settled above zero or below the total here. Example: total 100, settled 30, unsettled 70
        // passes; settled 30, unsettled 60 gives 90 and fails.
        BigDecimal recAmount = bill.getBigDecimal("pricetaxtotal");
        BigDecimal settleAmount = bill.getBigDecimal("settleamount");
        BigDecimal unSettleAmount = bill.getBigDecimal("unsettleamount");
        // The message keys in this method are numbered 7 to 13, distinct from the keys used in the
        // other status methods.
        if (settleAmount.add(unSettleAmount).compareTo(recAmount) != 0) {
            String msg = ResManager.loadKDString("结算状态为部分结算时，已结算金额 + 未结算金额≠应收金额。",
                    "FinApErrorDataCheck_7", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }

        BigDecimal entrySettleAmtSum = BigDecimal.ZERO;
        BigDecimal entryUnSettleAmtSum = BigDecimal.ZERO;
        BigDecimal planSettleAmtSum = BigDecimal.ZERO;
        BigDecimal planUnSettleAmtSum = BigDecimal.ZERO;

        DynamicObjectCollection detailEntryCol = bill.getDynamicObjectCollection("detailentry");
        for (DynamicObject entry : detailEntryCol) {
            int e_seq = entry.getInt("seq");
            BigDecimal e_recamount = entry.getBigDecimal("e_pricetaxtotal");
            BigDecimal e_settledamt = entry.getBigDecimal("settledamt");
            BigDecimal e_unsettleamt = entry.getBigDecimal("unsettleamt");
            BigDecimal e_lockedamt = entry.getBigDecimal("lockedamt");
            BigDecimal e_unlockamt = entry.getBigDecimal("unlockamt");
            Map<String, Object> entryMap = entryComonCheck(e_seq, e_recamount, e_settledamt, e_unsettleamt, e_lockedamt, e_unlockamt);
            Boolean isTrue = (Boolean)entryMap.get("isTrue");
            if (!isTrue) {
                return new DataCheckResult(entryMap.get("msg").toString());
            }

            // Row-level split rule. A row with total 50, settled 20 and unsettled 30 passes. The
            // header totals are checked later against the sums of these rows.
            if (e_settledamt.add(e_unsettleamt).compareTo(e_recamount) != 0) {
                String msg = ResManager.loadKDString("结算状态为部分结算时，物料行第%s行，已结算金额 + 未结算金额≠应收金额。",
                    "FinApErrorDataCheck_8", "fi-ap-formplugin", e_seq);
                return new DataCheckResult(msg);
            }

            entrySettleAmtSum = entrySettleAmtSum.add(e_settledamt);
            entryUnSettleAmtSum = entryUnSettleAmtSum.add(e_unsettleamt);

        }

        DynamicObjectCollection planEntryCol = bill.getDynamicObjectCollection("planentity");
        for (DynamicObject row : planEntryCol) {
            BigDecimal amount = row.getBigDecimal("planpricetax");
            BigDecimal settleAmt = row.getBigDecimal("plansettledamt");
            BigDecimal unSettleAmt = row.getBigDecimal("unplansettleamt");
            BigDecimal lockedAmt = row.getBigDecimal("planlockedamt");
            BigDecimal unLockedAmt = row.getBigDecimal("unplanlockamt");
            int seq = row.getInt("seq");
            Map<String, Object> planMap = planComonCheck(seq, amount, settleAmt, unSettleAmt, lockedAmt, unLockedAmt);
            Boolean isTrue = (Boolean)planMap.get("isTrue");
            if (!isTrue) {
                return new DataCheckResult(planMap.get("msg").toString());
            }

            // The same split rule applied to each plan row.
            if (settleAmt.add(unSettleAmt).compareTo(amount) != 0) {
                String msg = ResManager.loadKDString("结算状态为部分结算时，计划行第%s行，已结算金额 + 未结算金额≠应收金额。",
                    "FinApErrorDataCheck_9", "fi-ap-formplugin", seq);
                return new DataCheckResult(msg);
            }

            planSettleAmtSum = planSettleAmtSum.add(settleAmt);
            planUnSettleAmtSum = planUnSettleAmtSum.add(unSettleAmt);

        }

        // Example: material rows settled 10 and 20 sum to 30 against header settled 30, which
        // passes. Rows settled 10 and 25 sum to 35 and fail, even though each row's own split was
        // valid.
        if (entrySettleAmtSum.compareTo(settleAmount) != 0) {
            String msg = ResManager.loadKDString("物料行已结算金额合计不等于表头已结算金额。",
                    "FinApErrorDataCheck_10", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }

        if (entryUnSettleAmtSum.compareTo(unSettleAmount) != 0) {
            String msg = ResManager.loadKDString("物料行未结算金额合计不等于表头未结算金额。",
                    "FinApErrorDataCheck_11", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }

        if (planSettleAmtSum.compareTo(settleAmount) != 0) {
            String msg = ResManager.loadKDString("计划行已结算金额合计不等于表头已结算金额。",
                    "FinApErrorDataCheck_12", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }

        if (planUnSettleAmtSum.compareTo(unSettleAmount) != 0) {
            String msg = ResManager.loadKDString("计划行未结算金额合计不等于表头未结算金额。",
                    "FinApErrorDataCheck_13", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }

        return new DataCheckResult();
    }

    /**
     * 检查全部结算状态下，表头、物料行、计划行金额的正确性
     * @param bill 单据对象
     */
    public DataCheckResult checkSettled(DynamicObject bill) {
        // Fully settled is the mirror of the unsettled rule: unsettled must be zero and settled
        // must equal the total. Example: total 100, settled 100, unsettled 0 passes.
        BigDecimal recAmount = bill.getBigDecimal("pricetaxtotal");
        BigDecimal settleAmount = bill.getBigDecimal("settleamount");
        BigDecimal unSettleAmount = bill.getBigDecimal("unsettleamount");
        // Both sides of the condition are tested, so a header with settled equal to total but a
        // leftover unsettled 0.01 still fails.
        if (unSettleAmount.compareTo(BigDecimal.ZERO) != 0 || settleAmount.compareTo(recAmount) != 0) {
            String msg = ResManager.loadKDString("结算状态为全部结算时，“未结算金额”不等于0，或者“已结算金额”不等于“应收金额”。",
                "FinApErrorDataCheck_14", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }

        BigDecimal entrySettleAmtSum = BigDecimal.ZERO;
        BigDecimal entryUnSettleAmtSum = BigDecimal.ZERO;
        BigDecimal planSettleAmtSum = BigDecimal.ZERO;
        BigDecimal planUnSettleAmtSum = BigDecimal.ZERO;

        DynamicObjectCollection detailEntryCol = bill.getDynamicObjectCollection("detailentry");
        for (DynamicObject entry : detailEntryCol) {
            int e_seq = entry.getInt("seq");
            BigDecimal e_recamount = entry.getBigDecimal("e_pricetaxtotal");
            BigDecimal e_settledamt = entry.getBigDecimal("settledamt");
            BigDecimal e_unsettleamt = entry.getBigDecimal("unsettleamt");
            BigDecimal e_lockedamt = entry.getBigDecimal("lockedamt");
            BigDecimal e_unlockamt = entry.getBigDecimal("unlockamt");
            Map<String, Object> entryMap = entryComonCheck(e_seq, e_recamount, e_settledamt, e_unsettleamt, e_lockedamt, e_unlockamt);
            Boolean isTrue = (Boolean)entryMap.get("isTrue");
            if (!isTrue) {
                return new DataCheckResult(entryMap.get("msg").toString());
            }

            // Each material row must be fully settled as well. Row total 60 needs settled 60 and
            // unsettled 0.
            if (e_unsettleamt.compareTo(BigDecimal.ZERO) != 0 || e_settledamt.compareTo(e_recamount) != 0) {
                String msg = ResManager.loadKDString("结算状态为全部结算时，物料行第%s行，“未结算金额”不等于0，或者“已结算金额”不等于“应收金额”。",
                    "FinApErrorDataCheck_15", "fi-ap-formplugin", e_seq);
                return new DataCheckResult(msg);
            }

            entrySettleAmtSum = entrySettleAmtSum.add(e_settledamt);
            entryUnSettleAmtSum = entryUnSettleAmtSum.add(e_unsettleamt);

        }

        DynamicObjectCollection planEntryCol = bill.getDynamicObjectCollection("planentity");
        for (DynamicObject row : planEntryCol) {
            BigDecimal amount = row.getBigDecimal("planpricetax");
            BigDecimal settleAmt = row.getBigDecimal("plansettledamt");
            BigDecimal unSettleAmt = row.getBigDecimal("unplansettleamt");
            BigDecimal lockedAmt = row.getBigDecimal("planlockedamt");
            BigDecimal unLockedAmt = row.getBigDecimal("unplanlockamt");
            int seq = row.getInt("seq");
            Map<String, Object> planMap = planComonCheck(seq, amount, settleAmt, unSettleAmt, lockedAmt, unLockedAmt);
            Boolean isTrue = (Boolean)planMap.get("isTrue");
            if (!isTrue) {
                return new DataCheckResult(planMap.get("msg").toString());
            }

            // The same fully-settled rule applied to each plan row.
            if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0 || settleAmt.compareTo(amount) != 0) {
                String msg = ResManager.loadKDString("结算状态为全部结算时，计划行第%s行，“未结算金额”不等于0，或者“已结算金额”不等于“应收金额”。",
                    "FinApErrorDataCheck_16", "fi-ap-formplugin", seq);
                return new DataCheckResult(msg);
            }
            planSettleAmtSum = planSettleAmtSum.add(settleAmt);
            planUnSettleAmtSum = planUnSettleAmtSum.add(unSettleAmt);

        }

        // The message keys here, 28 and 17 to 19, are separate from the unsettled and part-settled
        // sets even where the text matches.
        if (entrySettleAmtSum.compareTo(settleAmount) != 0) {
            String msg = ResManager.loadKDString("物料行已结算金额合计不等于表头已结算金额。",
                    "FinApErrorDataCheck_28", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }

        if (entryUnSettleAmtSum.compareTo(unSettleAmount) != 0) {
            String msg = ResManager.loadKDString("物料行“未结算金额”合计不等于表头“未结算金额”。",
                    "FinApErrorDataCheck_17", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }

        if (planSettleAmtSum.compareTo(settleAmount) != 0) {
            String msg = ResManager.loadKDString("计划行已结算金额合计不等于表头已结算金额。",
                    "FinApErrorDataCheck_18", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }

        if (planUnSettleAmtSum.compareTo(unSettleAmount) != 0) {
            String msg = ResManager.loadKDString("计划行未结算金额合计不等于表头未结算金额。",
                    "FinApErrorDataCheck_19", "fi-ap-formplugin");
            return new DataCheckResult(msg);
        }

        return new DataCheckResult();
    }

    /**
     * 通用物料行金额检查，各金额的绝对值不能大于应收金额的绝对值
     */
    public Map<String, Object> entryComonCheck(int seq, BigDecimal amount, BigDecimal settleAmt, BigDecimal unSettleAmt, BigDecimal lockedAmt, BigDecimal unLockedAmt) {
        // The result map always holds "isTrue". A "msg" entry is added only when a bound is
        // broken, and callers read "msg" only in that case.
        Map<String, Object> map = new HashMap<>(2);
        Boolean isTrue = Boolean.TRUE;
        Boolean isFalse = Boolean.FALSE;
        map.put("isTrue", isTrue);
        // Compares absolute values so that negative bills, such as red-letter amounts, are bounded
        // the same way. Example: amount -100 with settled -50 passes, since 50 is not above 100;
        // settled -120 fails. Equality with the amount is allowed.
        if (settleAmt.abs().compareTo(amount.abs()) > 0) {
            map.put("isTrue", isFalse);
            String msg = ResManager.loadKDString("物料行第%s行，“已结算金额”大于“应收金额”。",
                    "FinApErrorDataCheck_20", "fi-ap-formplugin", seq);
            map.put("msg", msg);
            return map;
        }
        if (unSettleAmt.abs().compareTo(amount.abs()) > 0) {
            map.put("isTrue", isFalse);
            String msg = ResManager.loadKDString("物料行第%s行，“未结算金额”大于“应收金额”。",
                    "FinApErrorDataCheck_21", "fi-ap-formplugin", seq);
            map.put("msg", msg);
            return map;
        }
        // The four bounds are tried in a fixed order: settled, unsettled, locked, unlocked. Only
        // the first one that fails is reported.
        if (lockedAmt.abs().compareTo(amount.abs()) > 0) {
            map.put("isTrue", isFalse);
            String msg = ResManager.loadKDString("物料行第%s行，“已锁定金额”大于“应收金额”。",
                    "FinApErrorDataCheck_22", "fi-ap-formplugin", seq);
            map.put("msg", msg);
            return map;
        }
        if (unLockedAmt.abs().compareTo(amount.abs()) > 0) {
            map.put("isTrue", isFalse);
            String msg = ResManager.loadKDString("物料行第%s行，“未锁定金额”大于“应收金额”。",
                    "FinApErrorDataCheck_23", "fi-ap-formplugin", seq);
            map.put("msg", msg);
            return map;
        }

        return map;
    }

    /**
     * 通用计划行金额检查，各金额的绝对值不能大于应收金额的绝对值
     */
    public Map<String, Object> planComonCheck(int seq, BigDecimal amount, BigDecimal settleAmt, BigDecimal unSettleAmt, BigDecimal lockedAmt, BigDecimal unLockedAmt) {
        // Plan-row twin of entryComonCheck, with the same absolute-value bounds and check order.
        // Only the message keys (24 to 27) and the row wording differ.
        Map<String, Object> map = new HashMap<>(2);
        Boolean isTrue = Boolean.TRUE;
        Boolean isFalse = Boolean.FALSE;
        map.put("isTrue", isTrue);
        if (settleAmt.abs().compareTo(amount.abs()) > 0) {
            map.put("isTrue", isFalse);
            String msg = ResManager.loadKDString("计划行第%s行，“已结算金额”大于“应收金额”。",
                    "FinApErrorDataCheck_24", "fi-ap-formplugin", seq);
            map.put("msg", msg);
            return map;
        }
        if (unSettleAmt.abs().compareTo(amount.abs()) > 0) {
            map.put("isTrue", isFalse);
            String msg = ResManager.loadKDString("计划行第%s行，“未结算金额”大于“应收金额”。",
                    "FinApErrorDataCheck_25", "fi-ap-formplugin", seq);
            map.put("msg", msg);
            return map;
        }
        if (lockedAmt.abs().compareTo(amount.abs()) > 0) {
            map.put("isTrue", isFalse);
            String msg = ResManager.loadKDString("计划行第%s行，“已锁定金额”大于“应收金额”。",
                    "FinApErrorDataCheck_26", "fi-ap-formplugin", seq);
            map.put("msg", msg);
            return map;
        }
        if (unLockedAmt.abs().compareTo(amount.abs()) > 0) {
            map.put("isTrue", isFalse);
            String msg = ResManager.loadKDString("计划行第%s行，“未锁定金额”大于“应收金额”。",
                    "FinApErrorDataCheck_27", "fi-ap-formplugin", seq);
            map.put("msg", msg);
            return map;
        }

        return map;
    }

    /**
     * List overload required by the base class; with isBatch returning false, checks go through
     * the single-bill dataCheck instead.
     */
    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
        return null;
    }
}
