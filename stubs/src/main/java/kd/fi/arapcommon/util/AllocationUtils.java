// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the expense allocation rows (entry allocationentry) of a finance payable.
package kd.fi.arapcommon.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class AllocationUtils {

    /** Amount precision of the bill's base currency (2 when it has none). */
    public static int getBaseCurrencyPrecision(DynamicObject bill) {
        DynamicObject base = bill.getDynamicObject("basecurrency");
        int precision = base == null ? 0 : base.getInt("amtprecision");
        return precision == 0 && base == null ? 2 : precision;
    }

    /** An allocating bill whose allocated amounts no longer add up to the bill amount must be spread again. */
    public static boolean isNeedRecalculate(BigDecimal billAmt, DynamicObject bill) {
        if (!bill.getBoolean("isexpensealloc")) {
            return false;
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("allocationentry");
        if (rows.isEmpty()) {
            return false;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            sum = sum.add(row.getBigDecimal("a_allocationamt"));
        }
        return sum.compareTo(billAmt == null ? BigDecimal.ZERO : billAmt) != 0;
    }

    /**
     * Spreads the amount and its base-currency value over the rows by their percentage
     * (a_allocationper); the last row takes the rounding rest when the percentages make 100.
     */
    public static void executeCalculation(BigDecimal billAmt, BigDecimal billLocAmt, DynamicObject bill) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("allocationentry");
        if (rows.isEmpty()) {
            return;
        }
        DynamicObject currency = bill.getDynamicObject("currency");
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        int locPrecision = getBaseCurrencyPrecision(bill);
        BigDecimal amt = billAmt == null ? BigDecimal.ZERO : billAmt;
        BigDecimal locAmt = billLocAmt == null ? BigDecimal.ZERO : billLocAmt;
        BigDecimal perSum = BigDecimal.ZERO;
        BigDecimal amtSum = BigDecimal.ZERO;
        BigDecimal locSum = BigDecimal.ZERO;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            BigDecimal per = row.getBigDecimal("a_allocationper");
            perSum = perSum.add(per);
            BigDecimal rowAmt = amt.multiply(per).divide(BigDecimal.valueOf(100), precision, RoundingMode.HALF_UP);
            BigDecimal rowLoc = locAmt.multiply(per).divide(BigDecimal.valueOf(100), locPrecision, RoundingMode.HALF_UP);
            if (i == rows.size() - 1 && perSum.compareTo(BigDecimal.valueOf(100)) == 0) {
                rowAmt = amt.subtract(amtSum);
                rowLoc = locAmt.subtract(locSum);
            }
            amtSum = amtSum.add(rowAmt);
            locSum = locSum.add(rowLoc);
            row.set("a_allocationamt", rowAmt);
            row.set("a_localamt", rowLoc);
        }
    }
}
