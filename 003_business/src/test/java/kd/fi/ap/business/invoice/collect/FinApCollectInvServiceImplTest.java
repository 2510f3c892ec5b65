/*
 * Tests invoice collection: an invoice held only in the cloud invoice store is made into a
 * payable-side invoice and tied to the bill that named it by serial number. The first test calls
 * the collect service directly. The other tests drive operations or form commands on the host and
 * then read the store. Each test clears the store, boots the host and loads its data. Two tests
 * first set the current user to 1, which matches the holder of the permission row.
 */
package kd.fi.ap.business.invoice.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.vo.CloudInvoiceResultVO;
import kd.fi.ap.vo.InvoiceCollectParam;

/** Saving a payable whose invoice row carries only a cloud serial number collects that invoice. */
class FinApCollectInvServiceImplTest {

    /**
     * Holds a permission row giving user 1 every item on ap_invoice, an AP setup for org 1 and
     * supplier 5. It also holds cloud invoice SN1, where 100 net plus 13 tax makes 113, with one
     * goods line. Last comes saved payable 21 of 113. Its invoice row has only a source type and
     * serial number SN1, with no invid yet.
     */
    static final String DATA = "{\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"ap_invoice\",\"permitem\":\"*\"}],"
            + "\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
            + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
            + "\"ap_init\":[{\"id\":1,\"org\":1,\"standardcurrency\":1,\"startdate\":\"2026-01-01\",\"currentdate\":\"2026-12-01\"}],"
            + "\"bd_supplier\":[{\"id\":5,\"number\":\"S1\",\"name\":\"Supplier 1\"}],"
            + "\"rim_invoice\":[{\"id\":31,\"serialno\":\"SN1\",\"invoicecode\":\"C1\",\"invoiceno\":\"N1\",\"invoicetype\":\"1\","
            + "\"invoicestatus\":\"0\",\"currencyid\":1,\"salername\":\"Supplier 1\",\"invoiceamount\":100,\"totalamount\":113,\"taxamount\":13,\"taxrate\":\"13\","
            + "\"items\":[{\"goodsname\":\"G\",\"num\":1,\"unitprice\":100,\"detailamount\":100,\"taxrate\":\"13\",\"taxamount\":13}]}],"
            + "\"ap_finapbill\":[{\"id\":21,\"billno\":\"AP1\",\"org\":1,\"currency\":1,\"basecurrency\":1,\"billstatus\":\"A\","
            + "\"asstacttype\":\"bd_supplier\",\"asstact\":5,\"pricetaxtotal\":113,\"uninvoicedamt\":113,"
            + "\"detailentry\":[{\"id\":211,\"e_pricetaxtotal\":113,\"e_uninvoicedamt\":113}],\"planentity\":[{\"planpricetax\":113}],"
            + "\"inventry\":[{\"id\":212,\"i_srctype\":\"1\",\"i_serialno\":\"SN1\"}]}]}";

    @Test
    void saveCollectsTheCloudInvoiceIntoTheRow() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        // The current user 1 matches the holder of the permission row in DATA.
        RequestContext.get().setCurrUserId(1L);
        host.boot();
        host.loadData(DATA);
        InvoiceCollectParam param = new InvoiceCollectParam();
        param.setAppId("ap");
        param.setOperateKey("save");
        // The bill is passed in as loaded; the service fills its invoice row from cloud invoice
        // SN1.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(21L, "ap_finapbill");
        CloudInvoiceResultVO result = new FinApCollectInvServiceImpl().collectInvoice(param, new DynamicObject[]{bill});

        // SN1 is reported as handled. The reloaded row now points to a newly made ap_invoice whose
        // bill number, invoice number and 113 total come from the cloud invoice.
        assertTrue(result.getHasRemoveSerialNos().contains("SN1"));
        DynamicObject row = BusinessDataServiceHelper.loadSingle(21L, "ap_finapbill").getDynamicObjectCollection("inventry").get(0);
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(row.getLong("invid"), "ap_invoice");
        assertNotNull(invoice);
        assertEquals("SN1", invoice.getString("serialno"));
        assertEquals(invoice.getString("billno"), row.getString("i_billno"));
        assertEquals("N1", row.getString("i_invoiceno"));
        assertEquals(0, new BigDecimal("113").compareTo(invoice.getBigDecimal("pricetaxtotal")));
    }

    @Test
    void assignSaveOfAPaymentApplyAuditsItsCollectedInvoice() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Holds a submitted payment apply 4 whose invoice row already points to saved invoice 23,
        // with status A and a total of 80. Both belong to supplier 5.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
                + "\"bd_supplier\":[{\"id\":5,\"number\":\"S1\",\"name\":\"Supplier 1\"}],"
                + "\"ap_invoice\":[{\"id\":23,\"billno\":\"INV23\",\"billstatus\":\"A\",\"org\":1,\"currency\":1,\"asstacttype\":\"bd_supplier\",\"asstact\":5,"
                + "\"pricetaxtotal\":80,\"amount\":80,\"unrelatedamt\":80,\"businesssource\":\"ap_payapply\",\"isreffin\":true,"
                + "\"entry\":[{\"id\":231,\"e_pricetaxtotal\":80,\"e_unrelatedamt\":80}]}],"
                + "\"ap_payapply\":[{\"id\":4,\"billno\":\"PA4\",\"billstatus\":\"B\",\"applyorg\":1,\"settleorg\":1,\"isprepayinvoice\":true,"
                + "\"entry\":[{\"id\":71,\"e_asstacttype\":\"bd_supplier\",\"e_asstact\":5}],"
                + "\"inventry\":[{\"id\":81,\"invid\":23,\"i_srctype\":\"1\"}]}]}");

        OperationResult result = OperationServiceHelper.executeOperate("assignsave", "ap_payapply", new Object[]{4L}, OperateOption.create());

        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        // assignsave on the apply moves its linked invoice from status A to C.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(23L, "ap_invoice").getString("billstatus"));
    }

    @Test
    void anInvoiceCollectedInThePayableFormIsMadeOnSubmit() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(1L);
        host.boot();
        // Empties the payable's invoice row. Then it swaps the permission entry at the head of
        // DATA, everything between the opening brace and bos_org, for a grant on every entity. The
        // write-off types and entity objects that the match records refer to are added in the same
        // place.
        host.loadData(DATA.replace("\"inventry\":[{\"id\":212,\"i_srctype\":\"1\",\"i_serialno\":\"SN1\"}]", "\"inventry\":[]")
                .replace(DATA.substring(1, DATA.indexOf("\"bos_org\"")), "\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                        + "\"msmod_writeofftype\":[{\"id\":1893666267970144256,\"number\":\"ap_ap\"},{\"id\":1893667005572058112,\"number\":\"inv_ap\"}],"
                        + "\"bos_entityobject\":[{\"id\":\"ap_finapbill\",\"number\":\"ap_finapbill\"},{\"id\":\"ap_invoice\",\"number\":\"ap_invoice\"}],"));
        // This form script opens payable 21 and presses the collect button. It lets the dialog
        // show and closes it with SN1 as the returned serial number, then submits.
        host.execute("open ap_finapbill 21");
        host.execute("click bar_collect");
        host.execute("shown");
        host.execute("close {\"msg\":\"SN1\"}");
        host.execute("do submit");

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(21L, "ap_finapbill");
        // Submit leaves the payable at B, and its new invoice is at C. 113 uninvoiced minus the
        // invoice's 113 leaves zero.
        assertEquals("B", bill.getString("billstatus"));
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(bill.getDynamicObjectCollection("inventry").get(0).getLong("invid"), "ap_invoice");
        assertNotNull(invoice);
        assertEquals("SN1", invoice.getString("serialno"));
        assertEquals("C", invoice.getString("billstatus"));
        assertEquals(0, BigDecimal.ZERO.compareTo(bill.getBigDecimal("uninvoicedamt")));
    }
    @Test
    void aReplacementApplyMakesItsCollectedInvoiceOnSaveAndAuditsItOnSubmit() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // replaceFirst with a greedy .* cuts DATA from ap_finapbill to its end; the JSON has no
        // line breaks, so one match takes it all. Put in its place are a saved replacement apply
        // 900 for supplier 5 and the closing brace.
        host.loadData(DATA.replaceFirst("\"ap_finapbill\":.*", "\"ap_replaceinvapply\":[{\"id\":900,\"billno\":\"R1\",\"billstatus\":\"A\","
                + "\"org\":1,\"asstacttype\":\"bd_supplier\",\"asstact\":5}]}"));
        host.execute("open ap_replaceinvapply 900");
        // Uses the same collect dialog as above, but started by the apply's collectinvoice
        // operation and closed with SN1. Save then makes the invoice.
        host.execute("do collectinvoice");
        host.execute("shown");
        host.execute("close {\"msg\":\"SN1\"}");
        host.execute("do save");

        // Reads straight from MemoryStore. The apply's new-invoice row links the made invoice by
        // n_invid and carries its bill number.
        DynamicObject row = MemoryStore.get("ap_replaceinvapply", 900L).getDynamicObjectCollection("newinventry").get(0);
        DynamicObject invoice = MemoryStore.get("ap_invoice", row.getLong("n_invid"));
        assertNotNull(invoice);
        assertEquals("SN1", invoice.getString("serialno"));
        assertEquals(invoice.getString("billno"), row.getString("n_invbillno"));
        // Submitting the apply moves that invoice to status C.
        host.execute("do submit");
        assertEquals("C", MemoryStore.get("ap_invoice", row.getLong("n_invid")).getString("billstatus"));
    }
}
