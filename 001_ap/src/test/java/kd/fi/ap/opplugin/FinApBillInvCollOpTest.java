/*
 * Tests that submitting a finance payable also audits the invoices on its collected rows, and that
 * one failing invoice stops the whole submit. submitWithInvoice boots one payable of 60 and one
 * invoice of 100, both in status A, then submits the payable. The two tests differ only in whether
 * the invoice has a counterparty.
 */
package kd.fi.ap.opplugin;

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

/** Submitting a finance payable collects its invoices. */
class FinApBillInvCollOpTest {

    private static void boot(String json) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData(json);
    }

    /**
     * The fragment is spliced in right before "pricetaxtotal", so a non-empty value must end with
     * a comma; an empty string leaves the invoice with no asstacttype or asstact.
     */
    private static OperationResult submitWithInvoice(String invoiceAsstact) {
        boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"amtprecision\":2,\"priceprecision\":2}],"
                + "\"bd_supplier\":[{\"id\":5,\"number\":\"S1\",\"name\":\"Sup 1\"}],"
                + "\"ap_invoice\":[{\"id\":21,\"billno\":\"INV-1\",\"billstatus\":\"A\",\"org\":1,\"currency\":1,"
                + invoiceAsstact + "\"pricetaxtotal\":100,\"amount\":100,\"unrelatedamt\":100,"
                + "\"entry\":[{\"e_pricetaxtotal\":100,\"e_amount\":100,\"e_unrelatedamt\":100}]}],"
                + "\"ap_finapbill\":[{\"id\":31,\"billno\":\"AP-1\",\"billstatus\":\"A\",\"org\":1,\"currency\":1,"
                + "\"basecurrency\":1,\"quotation\":\"0\",\"exchangerate\":1,\"pricetaxtotal\":60,\"amount\":60,"
                + "\"detailentry\":[{\"e_pricetaxtotal\":60,\"e_amount\":60}],"
                + "\"planentity\":[{\"planpricetax\":60,\"unplansettleamt\":60,\"unplanlockamt\":60}],"
                + "\"inventry\":[{\"invid\":21,\"i_billno\":\"INV-1\",\"i_srctype\":\"1\",\"i_pricetaxtotal\":100,"
                + "\"i_amount\":100,\"i_currency\":1}]}]}");
        return OperationServiceHelper.executeOperate("submit", "ap_finapbill", new Object[]{31L}, OperateOption.create());
    }

    /**
     * Reads the stored billstatus afresh, so it shows what the operation committed.
     */
    private static String status(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity).getString("billstatus");
    }

    @Test
    void submitAuditsTheCollectedInvoice() {
        OperationResult result = submitWithInvoice("\"asstacttype\":\"bd_supplier\",\"asstact\":5,");
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        // B for the submitted payable and C for the audited invoice.
        assertEquals("B", status(31L, "ap_finapbill"));
        assertEquals("C", status(21L, "ap_invoice"));
    }

    @Test
    void aCollectedInvoiceThatCannotBeAuditedStopsTheSubmit() {
        // Without a counterparty the invoice cannot be audited.
        OperationResult result = submitWithInvoice("");
        String messages = String.valueOf(result.getAllErrorOrValidateInfo());
        assertFalse(result.isSuccess());
        // The error names the payable AP-1 and mentions the counterparty field (往来户).
        assertTrue(messages.contains("AP-1") && messages.contains("往来户"), messages);
        // Both stay in A, so neither the payable's submit nor the invoice audit is kept.
        assertEquals("A", status(31L, "ap_finapbill"));
        assertEquals("A", status(21L, "ap_invoice"));
    }
}
