/*
 * Checks the assign operation, which adds invoices to a payment apply's inventry, against four
 * setups built by assign. Each call clears the store, reboots the host and reloads the same data.
 * Only three things vary between calls: the bill status, the org's identicalpartyinvcom setting
 * and the invoice ids passed in the invPks option. So the calls in one test share no state.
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

/** Assigning invoices to a payment apply (PayApplyAssignValidator). */
class PayApplyAssignValidatorTest {

    /**
     * Invoices 90 and 91 are audited (status C) and 92 is in status B. 91's asstactname differs
     * from the supplier name on the bill's only entry row, so it is the invoice the name rule can
     * reject.
     */
    private static OperationResult assign(String billStatus, String sameNameRule, String invoiceIds) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        String invoice = "\"org\":1,\"invoicestatus\":\"0\",\"billstatus\":\"C\",\"asstacttype\":\"bd_supplier\",\"receivablessupp\":10,"
                + "\"unrelatedamt\":100,\"pricetaxtotal\":100,\"currency\":1,\"businesssource\":\"\"";
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"bd_supplier\":[{\"id\":10,\"number\":\"S10\",\"name\":\"Supplier A\",\"masterid\":10}],"
                + "\"er_invoicecloudcfg\":[{\"id\":1,\"org\":1,\"identicalpartyinvcom\":\"" + sameNameRule + "\"}],"
                + "\"ap_invoice\":[{\"id\":90,\"billno\":\"INV90\",\"asstactname\":\"Supplier A\"," + invoice + "},"
                + "{\"id\":91,\"billno\":\"INV91\",\"asstactname\":\"Other Co\"," + invoice + "},"
                + "{\"id\":92,\"billno\":\"INV92\",\"asstactname\":\"Supplier A\"," + invoice.replace("\"billstatus\":\"C\"", "\"billstatus\":\"B\"") + "}],"
                + "\"ap_payapply\":[{\"id\":1,\"billno\":\"PA1\",\"billstatus\":\"" + billStatus + "\",\"isprepayinvoice\":true,"
                + "\"applyorg\":1,\"settleorg\":1,\"settlecurrency\":1,\"applyamount\":100,"
                + "\"entry\":[{\"e_asstacttype\":\"bd_supplier\",\"e_asstact\":10,\"e_applyamount\":100}]}]}");
        OperateOption option = OperateOption.create();
        // invPks carries the chosen invoice ids as an array written into a string, e.g. "[90,91]".
        option.setVariableValue("invPks", invoiceIds);
        return OperationServiceHelper.executeOperate("assign", "ap_payapply", new Object[]{1L}, option);
    }

    private static String errors(OperationResult result) {
        return String.valueOf(result.getAllErrorOrValidateInfo());
    }

    @Test
    void onlyFreeAuditedInvoicesOfTheSupplierCanBeAssigned() {
        // With rule "1" the name mismatch of invoice 91 is let through, so both invoices become
        // inventry rows.
        OperationResult ok = assign("A", "1", "[90,91]");
        assertTrue(ok.isSuccess(), errors(ok));
        assertEquals(2, BusinessDataServiceHelper.loadSingle(1L, "ap_payapply").getDynamicObjectCollection("inventry").size());

        // Status B fails even though the chosen invoice is valid.
        OperationResult notSaved = assign("B", "1", "[90]");
        assertFalse(notSaved.isSuccess());
        assertTrue(errors(notSaved).contains("付款申请单非“暂存”状态，不允许指定发票"), errors(notSaved));

        OperationResult unaudited = assign("A", "1", "[90,92]");
        assertFalse(unaudited.isSuccess());
        assertTrue(errors(unaudited).contains("所选收票单不满足以下条件，不允许“指定应付”"), errors(unaudited));

        // With rule "0" names must match. The error cites row 1 and INV91, and INV90, whose name
        // matches, must not appear.
        OperationResult otherName = assign("A", "0", "[90,91]");
        assertFalse(otherName.isSuccess());
        assertTrue(errors(otherName).contains("付款申请单第1行“往来户”与收票单（编号：INV91）“销方名称”不一致"), errors(otherName));
        assertFalse(errors(otherName).contains("INV90"), errors(otherName));
    }
}
