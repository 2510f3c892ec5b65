/*
 * Builds a purchase order, PO1, with a total of 1000; a payable locking 400 of it; the apply under
 * test, PA1; and an audited apply, PA2, on the same order approved for 300 with 100 paid. It then
 * submits PA1 and reads the result's error and validation info. The submit overloads fill in
 * defaults so that each test states only what it varies. boot is separate so that a test can
 * change the store or drive a form before submitting. PA1's approved amount and the order's
 * isallowoverpay flag are what decide whether the sums cross 1000.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** A prepayment apply may not take a purchase order beyond its total (ApplyPreAmtValidateByCoreBillBalance on submit). */
class ApplyPreAmtValidateByCoreBillBalanceTest {

    private static OperationResult submit(String approved, boolean allowOverPay) {
        return submit(approved, allowOverPay, "400");
    }

    private static OperationResult submit(String approved, boolean allowOverPay, String locked) {
        return submit(approved, allowOverPay, locked, 10);
    }

    /** otherSupplier: the supplier of the other apply PA2 (11 is another version of supplier 10). */
    private static OperationResult submit(String approved, boolean allowOverPay, String locked, long otherSupplier) {
        boot(approved, allowOverPay, locked, otherSupplier);
        // Only PA1, id 1, is submitted; PA2 stays in status C and counts as an existing apply on
        // the same order.
        return OperationServiceHelper.executeOperate("submit", "ap_payapply", new Object[]{1L}, OperateOption.create());
    }

    private static HostRunner boot(String approved, boolean allowOverPay, String locked, long otherSupplier) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Supplier rows 10 and 11 share number S10 and masterid 10; the second test relies on PA2
        // under supplier 11 still counting alongside PA1 under supplier 10.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
                + "\"bd_supplier\":[{\"id\":10,\"number\":\"S10\",\"name\":\"Supplier A\",\"masterid\":10},{\"id\":11,\"number\":\"S10\",\"name\":\"Supplier A\",\"masterid\":10}],"
                + "\"cas_paymentbilltype\":[{\"id\":1,\"number\":\"PRE\",\"biztype\":\"202\"}],"
                + "\"pm_purorderbill\":[{\"id\":500,\"billno\":\"PO1\",\"invoicesupplier\":10,\"totalallamount\":1000,\"isallowoverpay\":" + allowOverPay
                + ",\"settlecurrency\":1,\"createtime\":\"2026-01-01\",\"billentry\":[{\"entrysettleorg\":1}]}],"
                + "\"ap_finapbill\":[{\"id\":7,\"billno\":\"AP7\",\"billstatus\":\"C\",\"org\":1,\"asstacttype\":\"bd_supplier\",\"asstact\":10,"
                + "\"bizdate\":\"2026-02-01\",\"detailentry\":[{\"id\":71,\"corebillid\":500,\"lockedamt\":400}]}],"
                + "\"ap_payapply\":["
                + "{\"id\":1,\"billno\":\"PA1\",\"billstatus\":\"A\",\"settleorg\":1,\"settlecurrency\":1,\"sourcebilltype\":\"pm_purorderbill\","
                + "\"entry\":[{\"e_paymenttype\":1,\"e_corebillid\":500,\"e_corebilltype\":\"pm_purorderbill\",\"e_corebillno\":\"PO1\","
                + "\"e_asstacttype\":\"bd_supplier\",\"e_asstact\":10,\"e_approvedseleamt\":" + approved + "}]},"
                + "{\"id\":2,\"billno\":\"PA2\",\"billstatus\":\"C\",\"settleorg\":1,\"settlecurrency\":1,\"applydate\":\"2026-03-01\","
                + "\"entry\":[{\"e_paymenttype\":1,\"e_corebillid\":500,\"e_corebilltype\":\"pm_purorderbill\",\"e_closestatus\":\"A\","
                + "\"e_asstacttype\":\"bd_supplier\",\"e_asstact\":" + otherSupplier + ",\"e_approvedseleamt\":300,\"e_paidamt\":100}]}]}");
        return host;
    }

    @Test
    void lockedPlusAppliedAmountsMayNotExceedTheOrder() {
        // Following the sum in the test's own comment, 400 locked plus PA2's 300 less 100 paid
        // plus PA1's 500 is 1100, over 1000, so PA1 is refused and stays in status A. With PA1 at
        // 400 the sum is exactly 1000, which passes.
        OperationResult over = submit("500", false);
        assertFalse(over.isSuccess());
        assertTrue(String.valueOf(over.getAllErrorOrValidateInfo()).contains(
                "预付款申请单“PA1”的“核准金额折结算币”超过“采购订单”（编号：PO1）的应付余额"), String.valueOf(over.getAllErrorOrValidateInfo()));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(1L, "ap_payapply").getString("billstatus"));

        OperationResult within = submit("400", false);
        assertTrue(within.isSuccess(), String.valueOf(within.getAllErrorOrValidateInfo()));

        // With isallowoverpay true, the same 1100 is let through and PA1 moves to status B.
        OperationResult allowed = submit("500", true);
        assertTrue(allowed.isSuccess(), String.valueOf(allowed.getAllErrorOrValidateInfo()));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(1L, "ap_payapply").getString("billstatus"));
    }

    @Test
    void anotherApplyToAnotherVersionOfTheSupplierCounts() {
        // PA2 under supplier 11 still counts, giving the same 1100 as the first refused case.
        OperationResult over = submit("500", false, "400", 11);
        assertFalse(over.isSuccess());
        assertTrue(String.valueOf(over.getAllErrorOrValidateInfo()).contains("PO1"), String.valueOf(over.getAllErrorOrValidateInfo()));
    }

    /** With no payable locking the order, an apply approved above the order's total is still refused. */
    @Test
    void anApplyAboveTheOrderIsRefusedWhenNoPayableLocksIt() {
        boot("1200", false, "400", 10);
        // Removing payable 7 drops the 400 lock, leaving PA1's 1200 plus PA2's 200 against 1000;
        // 1200 alone already exceeds the order total.
        MemoryStore.remove("ap_finapbill", 7L);
        OperationResult over = OperationServiceHelper.executeOperate("submit", "ap_payapply", new Object[]{1L}, OperateOption.create());
        assertFalse(over.isSuccess());
        assertTrue(String.valueOf(over.getAllErrorOrValidateInfo()).contains("PO1"), String.valueOf(over.getAllErrorOrValidateInfo()));
    }

    /** An apply made new in its form is dated today, so the next one counts it (400 + 200 + 100 + 400 > 1000). */
    @Test
    void anApplyMadeInItsFormCountsForTheNext() throws Exception {
        HostRunner host = boot("400", false, "400", 10);
        // These commands open a new apply form, fill one entry of 100 against order 500 and
        // supplier 10, then save and submit it. This adds a fourth amount to the order before PA1
        // is submitted.
        for (String command : new String[]{"open ap_payapply", "set settleorg 1", "set settlecurrency 1", "do newentry",
            "set e_paymenttype 1 0", "set e_asstacttype bd_supplier 0", "set e_asstact 10 0", "set e_corebillid 500 0",
            "set e_corebilltype pm_purorderbill 0", "set e_approvedseleamt 100 0", "do save", "do submit"}) {
            host.execute(command);
        }
        // PA1 at 400 passed in the first test; here the extra 100 makes the sum 1100, so it is
        // refused.
        assertFalse(OperationServiceHelper.executeOperate("submit", "ap_payapply", new Object[]{1L}, OperateOption.create()).isSuccess());
    }
}
