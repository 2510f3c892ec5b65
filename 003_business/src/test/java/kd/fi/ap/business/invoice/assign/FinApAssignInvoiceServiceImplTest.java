/*
 * Runs the payable service for hand-assigned invoices against a booted in-memory host. Each test
 * clears the store, boots the host and loads one JSON data set, then calls the service or an
 * operation directly. The second test edits the shared data set by string replacement before it is
 * loaded. Results are read back from the store with loadSingle, so each assertion checks what was
 * saved.
 */
package kd.fi.ap.business.invoice.assign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;

/**
 * Invoices assigned to a finance payable bill by hand, then released again; a deduction changed by the
 * assignment is told to the invoice cloud (ApUpdateTaxDeductionECService).
 */
class FinApAssignInvoiceServiceImplTest {

    /** The host's preset write-off types and entity objects the match records refer to. */
    static final String PRESETS = "\"msmod_writeofftype\":[{\"id\":1893666267970144256,\"number\":\"ap_ap\"},"
            + "{\"id\":1893667005572058112,\"number\":\"inv_ap\"},{\"id\":1893666802358029312,\"number\":\"inv_inv\"}],"
            + "\"bos_entityobject\":[{\"id\":\"ap_finapbill\",\"number\":\"ap_finapbill\"},{\"id\":\"ap_invoice\",\"number\":\"ap_invoice\"}],";

    /**
     * Holds one audited invoice 11 and one audited payable 21, both in org 1 and currency 1. The
     * invoice is 113 in total, 100 net and 13 tax, with all 113 unrelated and one entry row. The
     * payable has 200 uninvoiced. The invoice is smaller than the payable, so after an assignment
     * the payable is left partly uninvoiced.
     */
    static final String DATA = "{" + PRESETS + "\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
            + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
            + "\"ap_invoice\":[{\"id\":11,\"billno\":\"INV1\",\"org\":1,\"currency\":1,\"basecurrency\":1,\"billstatus\":\"C\","
            + "\"invoicestatus\":\"0\",\"invoiceno\":\"N1\",\"pricetaxtotal\":113,\"tax\":13,\"amount\":100,\"unrelatedamt\":113,"
            + "\"entry\":[{\"id\":111,\"e_pricetaxtotal\":113,\"e_unrelatedamt\":113}]}],"
            + "\"ap_finapbill\":[{\"id\":21,\"billno\":\"AP1\",\"org\":1,\"currency\":1,\"basecurrency\":1,\"billstatus\":\"C\","
            + "\"pricetaxtotal\":200,\"uninvoicedamt\":200,\"detailentry\":[{\"id\":211,\"e_pricetaxtotal\":200,\"e_uninvoicedamt\":200}]}]}";

    @Test
    void assignAddsTheInvoiceRowAndAntiAssignReleasesIt() {
        // The host prints into a discarded buffer, which keeps its log out of the test output. The
        // store is cleared before boot so that rows left by an earlier test in this JVM cannot
        // show up here.
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData(DATA);
        // Assigns invoice 11 to payable 21 under operate key assign for the ap app. The same param
        // object is reused for antiAssign below, so both calls name the same pair.
        AssignInvoiceParam param = new AssignInvoiceParam().setBillIds(Collections.singletonList(21L))
                .setInvoiceIds(Collections.singletonList(11L)).setOperateKey("assign").setAppId("ap");
        FinApAssignInvoiceServiceImpl service = new FinApAssignInvoiceServiceImpl();
        service.assign(param);

        // The payable is reloaded from the store, so the checks see what assign saved.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(21L, "ap_finapbill");
        DynamicObjectCollection invEntry = bill.getDynamicObjectCollection("inventry");
        assertEquals(1, invEntry.size());
        assertEquals(11L, invEntry.get(0).getLong("invid"));
        // compareTo is used instead of equals so that 113 and 113.00 count as equal. The whole 113
        // is used, since it is within the payable's 200 uninvoiced.
        assertEquals(0, new BigDecimal("113").compareTo(invEntry.get(0).getBigDecimal("i_usedamt")));
        assertEquals(0, new BigDecimal("100").compareTo(invEntry.get(0).getBigDecimal("i_amount")));
        assertEquals(InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue(), invEntry.get(0).getString("i_srctype"));
        // 200 uninvoiced minus the 113 assigned leaves 87.
        assertEquals(0, new BigDecimal("87").compareTo(bill.getBigDecimal("uninvoicedamt")));

        // Releasing the same pair must take the row off and return both sides to their loaded
        // amounts: 200 on the payable and 113 unrelated on the invoice.
        service.antiAssign(param);
        bill = BusinessDataServiceHelper.loadSingle(21L, "ap_finapbill");
        assertEquals(0, bill.getDynamicObjectCollection("inventry").size());
        assertEquals(0, new BigDecimal("200").compareTo(bill.getBigDecimal("uninvoicedamt")));
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(11L, "ap_invoice");
        assertEquals(0, new BigDecimal("113").compareTo(invoice.getBigDecimal("unrelatedamt")));
    }

    @Test
    void assignToADeductingBillUpdatesTheCloudDeduction() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Makes three edits. The invoice gains an invoice code and a serial number, and the
        // payable is flagged as tax-deducting. A cloud configuration for org 1 and cloud invoice
        // row 51 are inserted right after the presets. Row 51 has the same serial number, code and
        // number as invoice 11 and starts with deductionflag 0.
        host.loadData(DATA.replace("\"invoiceno\":\"N1\",", "\"invoiceno\":\"N1\",\"invoicecode\":\"C1\",\"serialno\":\"S1\",")
                .replace("\"billno\":\"AP1\",", "\"billno\":\"AP1\",\"istaxdeduction\":true,")
                .replace("{" + PRESETS, "{" + PRESETS + "\"er_invoicecloudcfg\":[{\"id\":61,\"org\":1,\"taxregnum\":\"BUY1\"}],"
                        + "\"rim_invoice\":[{\"id\":51,\"serialno\":\"S1\",\"invoicecode\":\"C1\",\"invoiceno\":\"N1\",\"deductionflag\":\"0\"}],"));
        new FinApAssignInvoiceServiceImpl().assign(new AssignInvoiceParam().setBillIds(Collections.singletonList(21L))
                .setInvoiceIds(Collections.singletonList(11L)).setOperateKey("assign").setAppId("ap"));

        // Assigning to the deducting payable marks invoice 11 as deducted. The cloud invoice with
        // the same keys has its flag moved from 0 to 1.
        assertEquals(true, BusinessDataServiceHelper.loadSingle(11L, "ap_invoice").getBoolean("istaxdeduction"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(51L, "rim_invoice").getString("deductionflag"));
    }

    @Test
    void anInvoiceAssignedToAPayableFromTheInvoiceSideIsTakenOffByItsAntiAssign() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData(DATA);
        OperateOption option = OperateOption.create();
        // finPks carries the payable ids as JSON array text; here it names payable 21 for the
        // invoice-side assign.
        option.setVariableValue("finPks", "[21]");
        assertTrue(OperationServiceHelper.executeOperate("assign", "ap_invoice", new Object[]{11L}, option).isSuccess());
        // Assigning from the invoice side records ASSIGNFINAPBILL on the payable row, not the
        // ASSIGNINVOICE that the service call in the first test records.
        assertEquals(InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue(), BusinessDataServiceHelper.loadSingle(21L, "ap_finapbill")
                .getDynamicObjectCollection("inventry").get(0).getString("i_srctype"));

        // The error and validate info is put into the assertion message, so a failed anti-assign
        // shows why it failed.
        OperationResult result = OperationServiceHelper.executeOperate("antiassign", "ap_invoice", new Object[]{11L}, OperateOption.create());
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(21L, "ap_finapbill");
        assertEquals(0, bill.getDynamicObjectCollection("inventry").size());
        assertEquals(0, new BigDecimal("200").compareTo(bill.getBigDecimal("uninvoicedamt")));
        assertEquals(0, new BigDecimal("113").compareTo(BusinessDataServiceHelper.loadSingle(11L, "ap_invoice").getBigDecimal("unrelatedamt")));
    }
}
