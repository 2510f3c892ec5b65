/*
 * Loads purchase order PO1 with one entry of 1000 for 10 base units, a red payable RED1 of -200
 * for -2 units, and an audited payable AP2 whose amount is the argument. It also loads an enabled
 * execution-control row, then deletes RED1. The test checks that the delete is refused when
 * removing the negative amount would leave the order's payables above its total, and allowed when
 * they come out equal.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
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

/** Deleting a red payable may not leave a purchase order over-paid (FinPaymentSecurityAuditValidator, added by FinApListDeleteOp). */
class FinPaymentSecurityAuditValidatorTest {

    private static OperationResult deleteRedBill(String paidByOthers) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // This row string is spliced into both payables so that both point at order 500, entry
        // 501.
        String row = "\"corebilltype\":\"pm_purorderbill\",\"corebillid\":500,\"corebillentryid\":501";
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
                + "\"bd_supplier\":[{\"id\":10,\"number\":\"S10\",\"name\":\"Supplier A\",\"masterid\":10}],"
                + "\"arap_execcontrol\":[{\"id\":1,\"number\":\"SZJK-PRE-0087\",\"enable\":true}],"
                + "\"pm_purorderbill\":[{\"id\":500,\"billno\":\"PO1\",\"invoicesupplier\":10,\"settlecurrency\":1,\"settleorg\":1,"
                + "\"createtime\":\"2026-01-01\",\"billentry\":[{\"id\":501,\"amountandtax\":1000,\"baseqty\":10}]}],"
                + "\"ap_finapbill\":["
                + "{\"id\":1,\"billno\":\"RED1\",\"billstatus\":\"A\",\"org\":1,\"asstacttype\":\"bd_supplier\",\"asstact\":10,\"currency\":1,"
                + "\"sourcebilltype\":\"pm_purorderbill\",\"bizdate\":\"2026-02-01\",\"detailentry\":[{\"id\":11,\"e_baseunitqty\":-2,\"e_pricetaxtotal\":-200," + row + "}]},"
                + "{\"id\":2,\"billno\":\"AP2\",\"billstatus\":\"C\",\"org\":1,\"asstacttype\":\"bd_supplier\",\"asstact\":10,\"currency\":1,"
                + "\"sourcebilltype\":\"pm_purorderbill\",\"bizdate\":\"2026-02-01\",\"detailentry\":[{\"id\":21,\"e_baseunitqty\":10,\"e_pricetaxtotal\":" + paidByOthers + "," + row + "}]}]}");
        return OperationServiceHelper.executeOperate("delete", "ap_finapbill", new Object[]{1L}, OperateOption.create());
    }

    @Test
    void deletingARedBillMayNotLeaveTheOrderOverPaid() {
        // With AP2 at 1100, deleting RED1 removes its -200 and leaves 1100 against the order's
        // 1000, so the delete is refused and RED1 is still there.
        OperationResult refused = deleteRedBill("1100");
        assertFalse(refused.isSuccess());
        assertTrue(String.valueOf(refused.getAllErrorOrValidateInfo()).contains(
                "单据编号RED1：物料明细第1行，按“采购订单”查询的财务应付单“应付金额”累计值与采购订单“价税合计”的差异超过容差范围"),
                String.valueOf(refused.getAllErrorOrValidateInfo()));
        assertNotNull(BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill"));

        // With AP2 at 1000, the payables left after the deletion equal the order's 1000, so RED1
        // is deleted.
        OperationResult deleted = deleteRedBill("1000");
        assertTrue(deleted.isSuccess(), String.valueOf(deleted.getAllErrorOrValidateInfo()));
        assertNull(BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill"));
    }
}
