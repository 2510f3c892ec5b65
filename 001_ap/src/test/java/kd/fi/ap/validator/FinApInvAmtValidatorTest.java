/*
 * Loads invoice INV90 with a total of 100 and two payables drawn from it: AP1 at 60 in status A
 * and AP2 at 50, already audited. It links both payable entries to the invoice entry through the
 * tracker and then submits AP1. The argument sets only AP2's hadwrittenoff flag, so the two runs
 * differ in that one field. A second test loads AP1 alone at 120, with no tracker links and no app
 * parameter row.
 */
package kd.fi.ap.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Submitting a payable made from an invoice keeps all its payables within the invoice total (FinApInvAmtValidator). */
class FinApInvAmtValidatorTest {

    private static OperationResult submit(boolean otherWrittenOff) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // The app parameter row sets ap_024 to false for org 1; it appears only in this setup, not
        // in the single-payable test.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"arap_appparameter\":[{\"id\":1,\"appid\":\"ap\",\"org\":1,\"paramkey\":\"ap_024\",\"paramvalue\":false}],"
                + "\"ap_invoice\":[{\"id\":90,\"billno\":\"INV90\",\"pricetaxtotal\":100,\"entry\":[{\"id\":901}]}],"
                + "\"ap_finapbill\":["
                + "{\"id\":1,\"billno\":\"AP1\",\"billstatus\":\"A\",\"org\":1,\"sourcebilltype\":\"ap_invoice\",\"sourcebillid\":90,"
                + "\"detailentry\":[{\"id\":11,\"e_pricetaxtotal\":60,\"detailentry_lk\":[{\"detailentry_lk_sbillid\":90}]}]},"
                + "{\"id\":2,\"billno\":\"AP2\",\"billstatus\":\"C\",\"org\":1,\"sourcebilltype\":\"ap_invoice\",\"hadwrittenoff\":" + otherWrittenOff + ","
                + "\"detailentry\":[{\"id\":21,\"e_pricetaxtotal\":50,\"detailentry_lk\":[{\"detailentry_lk_sbillid\":90}]}]}]}");
        // Both links start at invoice entry 901 and end at payable entries 11 and 21, so the
        // invoice's downstream links reach both payables.
        BFTrackerServiceHelper.saveLink(new BFRowId("ap_invoice", 90L, 901L), new BFRowId("ap_finapbill", 1L, 11L));
        BFTrackerServiceHelper.saveLink(new BFRowId("ap_invoice", 90L, 901L), new BFRowId("ap_finapbill", 2L, 21L));
        return OperationServiceHelper.executeOperate("submit", "ap_finapbill", new Object[]{1L}, OperateOption.create());
    }

    @Test
    void payablesBeyondTheInvoiceTotalAreNotSubmitted() {
        // Without the written-off flag, 60 plus 50 is 110, over the invoice's 100, so AP1 is
        // refused and stays in status A.
        OperationResult result = submit(false);
        assertFalse(result.isSuccess());
        assertTrue(String.valueOf(result.getAllErrorOrValidateInfo()).contains(
                "单据编号“AP1”：按收票单“INV90”查询的财务应付单“应付金额”之和超过收票单“价税合计”"), String.valueOf(result.getAllErrorOrValidateInfo()));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill").getString("billstatus"));

        result = submit(true);
        // With AP2 flagged as written off, the same pair passes and AP1 moves to status B, so
        // AP2's 50 is left out of the sum.
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill").getString("billstatus"));
    }

    /** The first payable of an invoice, above the invoice total, is not submitted either. */
    @Test
    void aFirstPayableAboveTheInvoiceTotalIsNotSubmitted() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"ap_invoice\":[{\"id\":90,\"billno\":\"INV90\",\"pricetaxtotal\":100,\"entry\":[{\"id\":901}]}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"billstatus\":\"A\",\"org\":1,\"sourcebilltype\":\"ap_invoice\",\"sourcebillid\":90,"
                + "\"detailentry\":[{\"id\":11,\"e_pricetaxtotal\":120,\"detailentry_lk\":[{\"detailentry_lk_sbillid\":90}]}]}]}");
        // No tracker links are saved here; 120 alone exceeds 100 and is still refused, so the
        // refusal does not depend on an earlier payable existing.
        OperationResult result = OperationServiceHelper.executeOperate("submit", "ap_finapbill", new Object[]{1L}, OperateOption.create());
        assertFalse(result.isSuccess());
        assertTrue(String.valueOf(result.getAllErrorOrValidateInfo()).contains("INV90"), String.valueOf(result.getAllErrorOrValidateInfo()));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill").getString("billstatus"));
    }
}
