/*
 * Opens stored finance payable bill 31 in edit status with isPeriod false. The base rows cover org
 * 1, a permission row for user 1, a currency, an exchange rate table, an init row, the purchase
 * bill type, supplier 5 and an invoice cloud setting for org 1. Tests act on the inventry grid or
 * the invoice buttons. They check messages, the forms the view asked to show, the model, or rows
 * saved in the in-memory store. openBill() without an argument gives the bill two invoice rows;
 * other tests pass their own bill rows.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.HostRunner;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The invoice side of the finance payable edit screen: invoice rows and the invoice buttons. */
class FinApBillEdit4InvTest {

    /**
     * Row 0 has source type "2" and is linked to invoice 21 for 60; row 1 has source type "1", no
     * invoice id and 40.
     */
    private static FormView openBill() {
        return openBill("\"ap_finapbill\":[{\"id\":31,\"billno\":\"AP-1\",\"billstatus\":\"A\",\"org\":1,\"billtypeid\":11,"
                + "\"currency\":1,\"basecurrency\":1,\"exchangerate\":1,\"bizdate\":\"2024-06-01\","
                + "\"pricetaxtotal\":100,\"inventry\":["
                + "{\"invid\":21,\"i_billno\":\"INV-1\",\"i_serialno\":\"SN-1\",\"i_srctype\":\"2\",\"i_invoiceno\":\"N1\",\"i_invoicecode\":\"C1\",\"i_pricetaxtotal\":60},"
                + "{\"i_srctype\":\"1\",\"i_invoiceno\":\"N2\",\"i_pricetaxtotal\":40}]}]}");
    }

    /**
     * The fragment is appended after the base rows and must close the outer JSON object itself.
     * The current user is set to 1 to match the permission row's holder.
     */
    private static FormView openBill(String bills) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        RequestContext.get().setCurrUserId(1L);
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\",\"fisbankroll\":true,\"enable\":\"1\"}],"
                + "\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"RMB\",\"amtprecision\":2}],"
                + "\"bd_exratetable\":[{\"id\":1,\"number\":\"ER\",\"name\":\"Rates\"}],"
                + "\"ap_init\":[{\"org\":1,\"standardcurrency\":1,\"exratetable\":1,\"startdate\":\"2024-01-01\"}],"
                + "\"bos_billtype\":[{\"id\":11,\"number\":\"ApFin_pur_BT_S\",\"name\":\"Purchase\"}],"
                + "\"bd_supplier\":[{\"id\":5,\"number\":\"S1\",\"name\":\"Sup 1\"}],"
                + "\"er_invoicecloudcfg\":[{\"id\":61,\"org\":1}]," + bills);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ap_finapbill");
        parameter.setPkId(31L);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("isPeriod", Boolean.FALSE);
        FormView view = FormViews.open(parameter, null);
        assertNotNull(view);
        return view;
    }

    /**
     * The row is selected before the delete button is clicked, since the click acts on the grid's
     * selection.
     */
    private static void deleteInvoiceRow(FormView view, int row) {
        ((EntryGrid) view.getControl("inventry")).selectRows(row);
        view.fireItemClick("i_deleteentry", null);
    }

    @Test
    void onlyCollectedOrAssignedInvoiceRowsMayBeDeleted() {
        FormView view = openBill();
        // Messages are counted first, so only the ones added by the clicks are checked.
        int before = view.getMessages().size();
        deleteInvoiceRow(view, 0);
        assertEquals(before + 1, view.getMessages().size());
        assertEquals("error: 发票号码“N1”，发票代码“C1”：行来源是发票采集、应付指定发票、应收协同时才可删除。",
                view.getMessages().get(before));
        // Refused: one error names the row's invoice number and code, and both rows remain.
        assertEquals(2, view.getModel().getEntryRowCount("inventry"));

        // Row 1's source type "1" is accepted: no new message appears, and only the N1 row is
        // left.
        deleteInvoiceRow(view, 1);
        assertEquals(before + 1, view.getMessages().size(), String.valueOf(view.getMessages()));
        assertEquals(1, view.getModel().getEntryRowCount("inventry"));
        assertEquals("N1", view.getModel().getValue("i_invoiceno", 0));
    }

    private static String collected(long id, int amount) {
        // An unlinked collected invoice for supplier 5 whose header and single entry carry the
        // same total and unrelated amount.
        return "{\"id\":" + id + ",\"billno\":\"INV" + id + "\",\"billstatus\":\"A\",\"org\":1,\"currency\":1,"
                + "\"asstacttype\":\"bd_supplier\",\"asstact\":5,\"pricetaxtotal\":" + amount + ",\"unrelatedamt\":" + amount
                + ",\"entry\":[{\"e_pricetaxtotal\":" + amount + ",\"e_unrelatedamt\":" + amount + "}]}";
    }

    private static String collectedRow(long id, int amount) {
        // The bill's invoice row for that invoice, with source type "1".
        return "{\"invid\":" + id + ",\"i_billno\":\"INV" + id + "\",\"i_srctype\":\"1\",\"i_currency\":1,\"i_pricetaxtotal\":" + amount + "}";
    }

    @Test
    void deletingOneCollectedInvoiceRowKeepsTheOtherInvoices() {
        // Bill 31 totals 300 and has two collected invoices attached: 23 for 100 and 24 for 150.
        // Write-off type rows and entity object rows for both forms are loaded beside them.
        FormView view = openBill("\"msmod_writeofftype\":[{\"id\":1893666267970144256},{\"id\":1893667005572058112},"
                + "{\"id\":1893666802358029312}],\"bos_entityobject\":[{\"id\":\"ap_finapbill\",\"number\":\"ap_finapbill\"},{\"id\":\"ap_invoice\",\"number\":\"ap_invoice\"}],"
                + "\"ap_invoice\":[" + collected(23, 100) + "," + collected(24, 150) + "],"
                + "\"ap_finapbill\":[{\"id\":31,\"billno\":\"AP-1\",\"billstatus\":\"A\",\"org\":1,\"billtypeid\":11,"
                + "\"currency\":1,\"basecurrency\":1,\"quotation\":\"0\",\"exchangerate\":1,\"asstacttype\":\"bd_supplier\","
                + "\"asstact\":5,\"pricetaxtotal\":300,\"uninvoicedamt\":300,"
                + "\"detailentry\":[{\"e_pricetaxtotal\":300,\"e_uninvoicedamt\":300}],\"planentity\":[{\"planpricetax\":300}],"
                + "\"inventry\":[" + collectedRow(23, 100) + "," + collectedRow(24, 150) + "]}]}");
        // The bill is submitted first, so the delete acts on a submitted bill.
        assertTrue(view.invokeOperation("submit").isSuccess());
        deleteInvoiceRow(view, 1);
        // The bill is reloaded from the store to see what the delete saved, not only what the
        // model holds.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(31L, "ap_finapbill");
        assertEquals(1, bill.getDynamicObjectCollection("inventry").size(), String.valueOf(view.getMessages()));
        assertEquals(23L, bill.getDynamicObjectCollection("inventry").get(0).getLong("invid"));
        // 200 is the 300 total less the 100 of invoice 23 that stays attached, and invoice 24
        // itself is gone from the store.
        assertEquals(0, new BigDecimal("200").compareTo(bill.getBigDecimal("uninvoicedamt")));
        assertNull(BusinessDataServiceHelper.loadSingle(24L, "ap_invoice"));
    }

    @Test
    void theInvoiceAssistantNeedsACounterparty() {
        FormView view = openBill();
        int before = view.getMessages().size();
        // The default bill has no counterparty, so the assistant only shows a tip and opens no
        // form.
        view.fireItemClick("bar_collect", null);
        assertEquals("tip: 往来户不能为空，请修改。", view.getMessages().get(before));
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void syncingTheInvoiceStatusTakesTheCloudStatus() {
        FormView view = openBill();
        // A second runner writes into the same in-memory store without clearing it. It adds
        // invoice 21 at status "0" and a cloud invoice with the same number and code at status
        // "2".
        new HostRunner(new PrintStream(new ByteArrayOutputStream(), true)).loadData(
                "{\"ap_invoice\":[{\"id\":21,\"billno\":\"INV-1\",\"org\":1,\"invoiceno\":\"N1\",\"invoicecode\":\"C1\",\"invoicestatus\":\"0\"}],"
                + "\"rim_invoice\":[{\"id\":901,\"invoiceno\":\"N1\",\"invoicecode\":\"C1\",\"invoicestatus\":\"2\"}]}");
        ((EntryGrid) view.getControl("inventry")).selectRows(0);
        view.fireItemClick("i_sysinvstatus", null);
        // Syncing row 0 copies the cloud status "2" onto the row.
        assertEquals("2", view.getModel().getValue("i_invoicestatus", 0), String.valueOf(view.getMessages()));
    }

    @Test
    void viewingTheInvoicesOpensTheInvoicePageOfAllRowsOrOfTheRowClicked() {
        FormView view = openBill("\"ap_finapbill\":[{\"id\":31,\"billno\":\"AP-1\",\"org\":1,\"inventry\":["
                + "{\"i_serialno\":\"SN-1\",\"i_invoiceno\":\"N1\"},{\"i_serialno\":\"SN-2\",\"i_invoiceno\":\"N2\"}]}]}");
        // With no row chosen, the operation sends every row's serial number to the invoice cloud
        // page.
        view.invokeOperation("toviewinvoice");
        assertEquals("er_invoicecloudpage_pc", view.getShownForms().get(0).getFormId(), String.valueOf(view.getMessages()));
        assertEquals("[SN-1, SN-2]", String.valueOf((Object) view.getShownForms().get(0).getCustomParam("serialNos")));
        ((EntryGrid) view.getControl("inventry")).hyperLinkClick("i_invoiceno", 1);
        assertEquals("[SN-2]", String.valueOf((Object) view.getShownForms().get(1).getCustomParam("serialNos")));
    }
}
