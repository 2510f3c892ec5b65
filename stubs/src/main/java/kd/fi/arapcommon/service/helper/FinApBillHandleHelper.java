// Stand-in for the shared AR/AP library (kd.fi.arapcommon): payable (finance) bill helpers of settlement: the
// fields to load, loading the bills that can settle, their settle objects and the locked amounts of their rows.
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.SettleEngine;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public final class FinApBillHandleHelper {

    public static final String ENTITY = "ap_finapbill";

    private FinApBillHandleHelper() {
    }

    /** Fields needed to write back locked and unlocked amounts of the rows and plan rows. */
    public static List<String> getLockWBSelector() {
        return new ArrayList<>(Arrays.asList("id", "org", "billstatus", "pricetaxtotal", "detailentry.id",
                "detailentry.seq", "detailentry.e_pricetaxtotal", "detailentry.lockedamt", "detailentry.unlockamt",
                "planentity.id", "planentity.seq", "planentity.planpricetax", "planentity.planlockedamt",
                "planentity.unplanlockamt"));
    }

    /** Fields a settlement reads and writes on a payable. */
    public static List<String> getSelector() {
        return new ArrayList<>(Arrays.asList("id", "billno", "org", "billstatus", "bizdate", "currency", "exchangerate",
                "asstacttype", "asstact", "settlestatus", "unsettleamount", "settleamount", "unsettleamountbase",
                "pricetaxtotal", "detailentry.id", "detailentry.seq", "detailentry.e_pricetaxtotal",
                "detailentry.unsettleamt", "detailentry.settledamt", "detailentry.unsettleamtbase",
                "detailentry.lockedamt", "detailentry.unlockamt", "detailentry.corebillid", "detailentry.corebillentryid",
                "planentity.id", "planentity.seq", "planentity.planpricetax", "planentity.unplansettleamt",
                "planentity.plansettledamt", "planentity.unplansettlelocamt", "planentity.planlockedamt",
                "planentity.unplanlockamt", "planentity.planduedate"));
    }

    public static DynamicObject[] load(QFilter[] filters) {
        return load(filters, false);
    }

    /**
     * Audited payables (also submitted ones when submitSettle is set) that match the filters.
     */
    public static DynamicObject[] load(QFilter[] filters, boolean submitSettle) {
        List<QFilter> list = new ArrayList<>(Arrays.asList(filters));
        list.add(submitSettle ? new QFilter("billstatus", "in", Arrays.asList("B", "C")) : new QFilter("billstatus", "=", "C"));
        return BusinessDataServiceHelper.load(ENTITY, String.join(",", getSelector()), list.toArray(new QFilter[0]));
    }

    public static List<BillSettleVO> getMainListVO(DynamicObject[] mains, SettleSchemeVO scheme) {
        return SettleEngine.toVOs(mains, scheme);
    }

    public static List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return SettleEngine.toVOs(assts, null);
    }

    /** Takes the settled amounts off the payables of the main side (rows or plan rows, totals, settle status). */
    public static void disposeByMainBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
        SettleEngine.writeBack(resultEntryList, true, scheme);
    }

    /** Takes the settled amounts off the payables of the assistant side. */
    public static void disposeByAsstBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
        SettleEngine.writeBack(resultEntryList, false, scheme);
    }

    /**
     * Locks (isLock) or releases the amount on the payable row with this id: its locked amount grows (or shrinks)
     * and its unlocked amount shrinks (or grows) by it.
     */
    public static void disposeLockedAmt(long entryId, BigDecimal amount, Boolean isLock) {
        if (entryId == 0L || amount == null) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(ENTITY, String.join(",", getLockWBSelector()),
                new QFilter[]{new QFilter("detailentry.id", "=", entryId)});
        BigDecimal delta = Boolean.TRUE.equals(isLock) ? amount : amount.negate();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                if (row.getLong("id") == entryId) {
                    row.set("lockedamt", SettleEngine.nz(row.getBigDecimal("lockedamt")).add(delta));
                    row.set("unlockamt", SettleEngine.nz(row.getBigDecimal("unlockamt")).subtract(delta));
                }
            }
        }
        if (bills.length > 0) {
            SaveServiceHelper.save(bills);
        }
    }
}
