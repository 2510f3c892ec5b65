/*
 * Drives the payment apply edit form through a booted HostRunner backed by MemoryStore and checks
 * how its invoice rows react to a supplier change, row deletion, refresh, save and submit. Each
 * test starts from host(), which clears the store, sets the current user to 1 and loads a shared
 * fixture of one org, two suppliers, two invoices and two payment applies. Some tests then load
 * more rows on top. Actions go through host.execute command strings or straight through the
 * FormView and IDataModel. Results are read from the view's messages and pending confirm, or from
 * the stored rows.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.HostRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** The payment apply edit form, invoice side (ApplyPayBillEdit4Inv). */
class ApplyPayBillEdit4InvTest {

    /**
     * Builds a fresh host for each test, and the byte stream swallows the runner's console output.
     * MemoryStore is reached through static calls and so is shared between tests, which is why
     * clear must run before boot and loadData.
     */
    private static HostRunner host() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(1L);
        host.boot();
        // Apply 1 links invoice 90, whose issuer name matches supplier 10 on its detail row. Apply
        // 2 links invoice 91, whose issuer name does not match. The banner test depends on that
        // difference.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_supplier\":[{\"id\":10,\"number\":\"S10\",\"name\":\"Supplier A\"},{\"id\":11,\"number\":\"S11\",\"name\":\"Supplier B\"}],"
                + "\"ap_invoice\":[{\"id\":90,\"billno\":\"INV90\",\"asstactname\":\"Supplier A\"},{\"id\":91,\"billno\":\"INV91\",\"asstactname\":\"Other Co\"}],"
                + "\"ap_payapply\":["
                + "{\"id\":1,\"billno\":\"PA1\",\"billstatus\":\"A\",\"applyorg\":1,\"entry\":[{\"e_asstacttype\":\"bd_supplier\",\"e_asstact\":10}],"
                + "\"inventry\":[{\"invid\":90}]},"
                + "{\"id\":2,\"billno\":\"PA2\",\"billstatus\":\"A\",\"applyorg\":1,\"entry\":[{\"e_asstacttype\":\"bd_supplier\",\"e_asstact\":10}],"
                + "\"inventry\":[{\"invid\":91}]}]}");
        return host;
    }

    /**
     * Returns the newest message. On an empty list, get(-1) throws IndexOutOfBoundsException,
     * which fails the test.
     */
    private static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }

    @Test
    void supplierChangeClearsCollectedInvoicesAfterConfirm() throws Exception {
        HostRunner host = host();
        host.execute("open ap_payapply");
        FormView view = host.getView();
        IDataModel model = view.getModel();
        // Row 0 of entry carries the supplier that the invoice rows below are checked against.
        model.createNewEntryRow("entry");
        model.setValue("e_asstacttype", "bd_supplier", 0);
        model.setValue("e_asstact", 10L, 0);
        int inv = model.createNewEntryRow("inventry");
        model.setValue("invid", 90L, inv);
        // An invoice row of source type 1 is one the supplier switch may clear once confirmed. The
        // type 2 row used later blocks the switch instead.
        model.setValue("i_srctype", "1", inv);

        // The change does not apply at once: the old supplier 10 stays until the pending confirm
        // is answered.
        model.setValue("e_asstact", 11L, 0);
        assertEquals(10L, ((DynamicObject) model.getValue("e_asstact", 0)).getLong("id"));
        assertNotNull(view.getPendingConfirm());
        // Answering Yes applies supplier 11 and empties inventry.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(11L, ((DynamicObject) model.getValue("e_asstact", 0)).getLong("id"));
        assertEquals(0, model.getEntryRowCount("inventry"));

        // With a type 2 invoice row present, switching back to supplier 10 is refused. The value
        // stays 11 and the refusal text is the latest message.
        inv = model.createNewEntryRow("inventry");
        model.setValue("i_srctype", "2", inv);
        model.setValue("e_asstact", 10L, 0);
        assertEquals(11L, ((DynamicObject) model.getValue("e_asstact", 0)).getLong("id"));
        assertTrue(last(view.getMessages()).contains("不允许删除、切换往来户"), view.getMessages().toString());
    }

    @Test
    void bannerWarnsWhenInvoiceIssuerDiffersFromSupplier() throws Exception {
        HostRunner host = host();
        // Apply 1's invoice issuer matches its supplier, so the invasstactinfoflex panel stays
        // hidden. Apply 2's issuer does not match, so the panel shows.
        host.execute("open ap_payapply 1");
        assertFalse(host.getView().isVisible("invasstactinfoflex"));
        host.execute("open ap_payapply 2");
        assertTrue(host.getView().isVisible("invasstactinfoflex"));
        // Apply 2 has no isprepayinvoice flag, so viewing invoices is refused with a message tied
        // to that switch.
        host.execute("do toviewinvoice");
        assertTrue(last(host.getView().getMessages()).contains("“到票预付”打开时，才可查看发票"));
    }

    @Test
    void refreshShowsTheInvoiceColumnsAgain() throws Exception {
        HostRunner host = host();
        host.execute("open ap_payapply 1");
        // After refresh, i_billno on row 0 must again show INV90, the bill number of invoice 90
        // reached through invid.
        host.execute("do refresh");
        assertEquals("INV90", host.getView().getModel().getValue("i_billno", 0));
    }

    @Test
    void deletingASavedInvoiceRowTakesItOffTheBill() throws Exception {
        HostRunner host = host();
        // Invoice 92 names the payment apply entity as its businesssource, and a source type 3 row
        // on apply 3 links it.
        host.loadData("{\"ap_invoice\":[{\"id\":92,\"billno\":\"INV92\",\"businesssource\":\"ap_payapply\",\"pricetaxtotal\":50,\"unrelatedamt\":50}],"
                + "\"ap_payapply\":[{\"id\":3,\"billno\":\"PA3\",\"billstatus\":\"A\",\"applyorg\":1,"
                + "\"entry\":[{\"e_asstacttype\":\"bd_supplier\",\"e_asstact\":10}],\"inventry\":[{\"invid\":92,\"i_srctype\":\"3\"}]}]}");
        host.execute("open ap_payapply 3");
        FormView view = host.getView();
        ((EntryGrid) view.getControl("inventry")).selectRows(0);
        view.click("i_deleteentry");

        // The deletion is persisted without any save: the stored bill loses the row and the
        // invoice's businesssource becomes a single space.
        assertEquals(0, MemoryStore.get("ap_payapply", 3L).getDynamicObjectCollection("inventry").size());
        assertEquals(" ", MemoryStore.get("ap_invoice", 92L).getString("businesssource"));
    }

    @Test
    void invoicesCollectedInTheFormAreMadeOnSaveShownAndAuditedOnSubmit() throws Exception {
        HostRunner host = host();
        // Grants user 1 every permission and sets up a currency, an AP init for org 1, an
        // invoice-cloud config and two cloud invoices. Their amounts, 100 and 50, fit within the
        // 200 applied.
        host.loadData("{\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
                + "\"bd_supplier\":[{\"id\":10,\"number\":\"S10\",\"name\":\"Supplier A\",\"masterid\":10}],"
                + "\"ap_init\":[{\"id\":1,\"org\":1,\"standardcurrency\":1,\"startdate\":\"2026-01-01\"}],"
                + "\"er_invoicecloudcfg\":[{\"id\":61,\"org\":1,\"taxregnum\":\"BUY1\"}],"
                + "\"rim_invoice\":[" + cloudInvoice(31, "SN1", 100) + "," + cloudInvoice(32, "SN2", 50) + "],"
                + "\"ap_payapply\":[{\"id\":4,\"billno\":\"PA4\",\"billstatus\":\"A\",\"applyorg\":1,\"settleorg\":1,"
                + "\"settlecurrency\":1,\"paycurrency\":1,\"isprepayinvoice\":true,\"applyamount\":200,"
                + "\"entry\":[{\"e_asstacttype\":\"bd_supplier\",\"e_asstact\":10,\"e_applyamount\":200}]}]}");
        host.execute("open ap_payapply 4");
        // Each pass opens the collect dialog, shows it and closes it returning one serial number,
        // so the form gathers one cloud invoice per pass.
        for (String serialNo : new String[]{"SN1", "SN2"}) {
            host.execute("do collectinvoice");
            host.execute("shown");
            host.execute("close {\"msg\":\"" + serialNo + "\"}");
        }
        // Saving creates one ap_invoice per collected row, each in status A and carrying the row's
        // serial number.
        host.execute("do save");

        List<DynamicObject> rows = MemoryStore.get("ap_payapply", 4L).getDynamicObjectCollection("inventry");
        assertEquals(2, rows.size());
        for (DynamicObject row : rows) {
            DynamicObject invoice = MemoryStore.get("ap_invoice", row.getLong("invid"));
            assertNotNull(invoice, row.getString("i_serialno"));
            assertEquals(row.getString("i_serialno"), invoice.getString("serialno"));
            assertEquals("A", invoice.getString("billstatus"));
        }
        // On a prepay bill with invoices, viewing opens the invoice cloud page as the latest shown
        // form.
        host.execute("do toviewinvoice");
        List<FormShowParameter> shown = host.getView().getShownForms();
        assertEquals("er_invoicecloudpage_pc", shown.get(shown.size() - 1).getFormId());
        // Submit audits the created invoices, and the second row's invoice is checked for status
        // C.
        host.execute("do submit");
        assertEquals("C", MemoryStore.get("ap_invoice", rows.get(1).getLong("invid")).getString("billstatus"));
    }

    /**
     * Builds one cloud invoice as JSON with zero tax, the same amount as both invoice and total,
     * and a seller name equal to supplier A's.
     */
    private static String cloudInvoice(long id, String serialNo, int amount) {
        return "{\"id\":" + id + ",\"serialno\":\"" + serialNo + "\",\"invoicecode\":\"C" + id + "\",\"invoiceno\":\"N" + id
                + "\",\"invoicetype\":\"1\",\"invoicestatus\":\"0\",\"currencyid\":1,\"salername\":\"Supplier A\",\"invoiceamount\":"
                + amount + ",\"totalamount\":" + amount + ",\"taxamount\":0,\"taxrate\":\"0\"}";
    }

    /** Payment apply 5 with a saved collected invoice (93) that nothing else uses. */
    private static HostRunner hostWithCollectedInvoice() {
        // Loads on top of host(). The isreffin flag together with the source type 1 row makes
        // invoice 93 a collected invoice.
        HostRunner host = host();
        host.loadData("{\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"ap_invoice\":[{\"id\":93,\"billno\":\"INV93\",\"billstatus\":\"A\",\"isreffin\":true,\"businesssource\":\"ap_payapply\","
                + "\"pricetaxtotal\":50,\"unrelatedamt\":50}],"
                + "\"ap_payapply\":[{\"id\":5,\"billno\":\"PA5\",\"billstatus\":\"A\",\"applyorg\":1,\"isprepayinvoice\":true,"
                + "\"entry\":[{\"e_asstacttype\":\"bd_supplier\",\"e_asstact\":10}],\"inventry\":[{\"invid\":93,\"i_srctype\":\"1\"}]}]}");
        return host;
    }

    @Test
    void changingTheSupplierDeletesTheSavedCollectedInvoice() throws Exception {
        HostRunner host = hostWithCollectedInvoice();
        host.execute("open ap_payapply 5");
        // Switching to supplier 11 and confirming deletes invoice 93 from the store and empties
        // inventry on the stored bill.
        host.execute("set e_asstact 11 0");
        host.execute("confirm ok");

        assertEquals(0, MemoryStore.get("ap_payapply", 5L).getDynamicObjectCollection("inventry").size());
        assertNull(MemoryStore.get("ap_invoice", 93L));
    }

    @Test
    void deletingAllDetailRowsFirstClearsTheCollectedInvoices() throws Exception {
        HostRunner host = hostWithCollectedInvoice();
        host.execute("open ap_payapply 5");
        host.execute("select entry 0");
        // Deleting the only detail row first asks for a confirm, and until it is answered the row
        // stays.
        host.execute("do deleteentry");
        assertEquals(1, host.getView().getModel().getEntryRowCount("entry"));
        // Confirming removes the row, clears the stored invoice rows and deletes invoice 93.
        host.execute("confirm ok");

        assertEquals(0, host.getView().getModel().getEntryRowCount("entry"));
        assertEquals(0, MemoryStore.get("ap_payapply", 5L).getDynamicObjectCollection("inventry").size());
        assertNull(MemoryStore.get("ap_invoice", 93L));
    }
}
