/*
 * Unit tests of allocTotal without a host. Plain param lists go in. The checks cover the results
 * and the object params, which the service reduces in place.
 */
package kd.fi.ap.business.invoicematchv2.service.auto.alloc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The invoice's unmatched amount or quantity is spread over the match objects in order. */
class AutoAllocServiceTest {

    /**
     * Builds a param from a bill id, an entry id, and its unmatched base quantity and total amount
     * parsed from text.
     */
    private static AutoAllocParam param(long billId, long entryId, String qty, String amt) {
        AutoAllocParam p = new AutoAllocParam();
        p.setBillId(billId);
        p.setBillEntryId(entryId);
        p.setUnMatchBaseQty(new BigDecimal(qty));
        p.setUnMatchTotalAmt(new BigDecimal(amt));
        return p;
    }

    @Test
    void totalAmountIsTakenFromTheObjectsInOrderUntilUsedUp() {
        // The invoices total 100 + 50 = 150, taken from the objects in order. Entry 21 gives all
        // 80, entry 22 has 0 and yields no result, and entry 31 gives the remaining 70 and keeps
        // 20. Entry 41 is not reached and keeps 30.
        List<AutoAllocParam> invoices = Arrays.asList(param(1, 11, "0", "100"), param(1, 12, "0", "50"));
        List<AutoAllocParam> objects = new ArrayList<>(Arrays.asList(
                param(2, 21, "0", "80"), param(2, 22, "0", "0"), param(3, 31, "0", "90"), param(4, 41, "0", "30")));
        // false is passed here, where amounts are allocated; the quantity test below passes true.
        List<AutoAllocResult> results = new AutoAllocService(false).allocTotal(invoices, objects);

        assertEquals(2, results.size());
        assertEquals(Long.valueOf(21), results.get(0).getBillEntryId());
        assertEquals(0, new BigDecimal("80").compareTo(results.get(0).getCurMatchTotalAmt()));
        assertEquals(Long.valueOf(31), results.get(1).getBillEntryId());
        assertEquals(0, new BigDecimal("70").compareTo(results.get(1).getCurMatchTotalAmt()));
        assertEquals(0, new BigDecimal("20").compareTo(objects.get(2).getUnMatchTotalAmt()));
        assertEquals(0, new BigDecimal("30").compareTo(objects.get(3).getUnMatchTotalAmt()));
    }

    @Test
    void negativeQuantityOnlyNetsAgainstNegativeObjects() {
        List<AutoAllocParam> invoices = Arrays.asList(param(1, 11, "-5", "0"));
        // The invoice's -5 skips entry 21 at +4 and takes -5 from entry 22 at -8, which keeps -3.
        List<AutoAllocParam> objects = Arrays.asList(param(2, 21, "4", "0"), param(2, 22, "-8", "0"));
        List<AutoAllocResult> results = new AutoAllocService(true).allocTotal(invoices, objects);

        assertEquals(1, results.size());
        assertEquals(Long.valueOf(22), results.get(0).getBillEntryId());
        assertEquals(0, new BigDecimal("-5").compareTo(results.get(0).getCurMatchBaseQty()));
        assertEquals(0, new BigDecimal("-3").compareTo(objects.get(1).getUnMatchBaseQty()));
    }
}
