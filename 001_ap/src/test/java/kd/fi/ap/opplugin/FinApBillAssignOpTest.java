/*
 * Tests the assign operation on finance payables in both ways it runs: with an invPks option
 * naming invoices, and inside submit with no option. Each test boots the shared presets plus its
 * own invoice and payable and runs the operation. It then checks the used amount on the payable's
 * invoice row, the payable's uninvoiced amount and the invoice's unrelated amount. In both tests
 * the payable and the invoice move by the same figure.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The finance payable's assign operation: as the invoice picker's callback runs it (invPks: the chosen invoices are
 * assigned) and as the invoice collection of the submit runs it (no invPks: the collected invoice rows are assigned).
 */
class FinApBillAssignOpTest {

    /**
     * Holds write-off types, entity objects, org 1 and currency 1 shared by both tests. The text
     * stops inside the open JSON object after a trailing comma, so it must be followed by further
     * members and a closing brace.
     */
    private static final String PRESETS = "{\"msmod_writeofftype\":[{\"id\":1893666267970144256,\"number\":\"ap_ap\"},"
            + "{\"id\":1893667005572058112,\"number\":\"inv_ap\"},{\"id\":1893666802358029312,\"number\":\"inv_inv\"}],"
            + "\"bos_entityobject\":[{\"id\":\"ap_finapbill\",\"number\":\"ap_finapbill\"},{\"id\":\"ap_invoice\",\"number\":\"ap_invoice\"}],"
            + "\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
            + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2,\"priceprecision\":2}],";

    /**
     * Invoice 11 is audited with 113 unrelated, and payable 21 is audited with 200 uninvoiced on
     * one row, so assigning the whole invoice should leave 87.
     */
    private static final String DATA = PRESETS + "\"ap_invoice\":[{\"id\":11,\"billno\":\"INV1\",\"org\":1,\"currency\":1,\"basecurrency\":1,\"billstatus\":\"C\","
            + "\"invoicestatus\":\"0\",\"invoiceno\":\"N1\",\"pricetaxtotal\":113,\"tax\":13,\"amount\":100,\"unrelatedamt\":113,"
            + "\"entry\":[{\"id\":111,\"e_pricetaxtotal\":113,\"e_unrelatedamt\":113}]}],"
            + "\"ap_finapbill\":[{\"id\":21,\"billno\":\"AP1\",\"org\":1,\"currency\":1,\"basecurrency\":1,\"billstatus\":\"C\","
            + "\"pricetaxtotal\":200,\"uninvoicedamt\":200,\"detailentry\":[{\"id\":211,\"e_pricetaxtotal\":200,\"e_uninvoicedamt\":200}]}]}";

    private static void boot(String json) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData(json);
    }

    @Test
    void assignWithChosenInvoicesAddsTheInvoiceRow() {
        boot(DATA);
        OperateOption option = OperateOption.create();
        // invPks is a JSON array text of invoice ids, in the form the picker callback supplies.
        option.setVariableValue("invPks", "[11]");
        OperationResult result = OperationServiceHelper.executeOperate("assign", "ap_finapbill", new Object[]{21L}, option);
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(21L, "ap_finapbill");
        DynamicObjectCollection invEntry = bill.getDynamicObjectCollection("inventry");
        assertEquals(1, invEntry.size());
        assertEquals(11L, invEntry.get(0).getLong("invid"));
        // compareTo is used so 113 and 113.00 match whatever the scale.
        assertEquals(0, new BigDecimal("113").compareTo(invEntry.get(0).getBigDecimal("i_usedamt")));
        // 200 uninvoiced less the 113 assigned leaves 87.
        assertEquals(0, new BigDecimal("87").compareTo(bill.getBigDecimal("uninvoicedamt")));
        // The invoice's 113 is fully taken, so its unrelated amount reaches zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(BusinessDataServiceHelper.loadSingle(11L, "ap_invoice").getBigDecimal("unrelatedamt")));
    }

    @Test
    void submitCollectionAssignsTheCollectedInvoiceRow() {
        // Both bills start in status A. The payable already carries a collected row for invoice 21
        // (type "1") with no used amount, and the invoice has supplier 5 as counterparty.
        boot(PRESETS + "\"bd_supplier\":[{\"id\":5,\"number\":\"S1\",\"name\":\"Sup 1\"}],"
                + "\"ap_invoice\":[{\"id\":21,\"billno\":\"INV-1\",\"billstatus\":\"A\",\"org\":1,\"currency\":1,"
                + "\"asstacttype\":\"bd_supplier\",\"asstact\":5,\"pricetaxtotal\":100,\"amount\":100,\"unrelatedamt\":100,"
                + "\"entry\":[{\"e_pricetaxtotal\":100,\"e_amount\":100,\"e_unrelatedamt\":100}]}],"
                + "\"ap_finapbill\":[{\"id\":31,\"billno\":\"AP-1\",\"billstatus\":\"A\",\"org\":1,\"currency\":1,"
                + "\"basecurrency\":1,\"quotation\":\"0\",\"exchangerate\":1,\"pricetaxtotal\":60,\"amount\":60,\"uninvoicedamt\":60,"
                + "\"detailentry\":[{\"e_pricetaxtotal\":60,\"e_amount\":60,\"e_uninvoicedamt\":60}],"
                + "\"planentity\":[{\"planpricetax\":60,\"unplansettleamt\":60,\"unplanlockamt\":60}],"
                + "\"inventry\":[{\"invid\":21,\"i_billno\":\"INV-1\",\"i_srctype\":\"1\",\"i_pricetaxtotal\":100,"
                + "\"i_amount\":100,\"i_currency\":1}]}]}");
        // No invPks option is set, so the assign inside submit works from the collected invoice
        // rows.
        OperationResult result = OperationServiceHelper.executeOperate("submit", "ap_finapbill", new Object[]{31L}, OperateOption.create());
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(31L, "ap_finapbill");
        // the bill's 60 takes 60 of the collected invoice's 100
        assertEquals(0, new BigDecimal("60").compareTo(bill.getDynamicObjectCollection("inventry").get(0).getBigDecimal("i_usedamt")));
        // 60 uninvoiced less 60 used leaves zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(bill.getBigDecimal("uninvoicedamt")));
        // 100 unrelated less the 60 taken leaves 40 open on the invoice.
        assertEquals(0, new BigDecimal("40").compareTo(BusinessDataServiceHelper.loadSingle(21L, "ap_invoice").getBigDecimal("unrelatedamt")));
    }
}
