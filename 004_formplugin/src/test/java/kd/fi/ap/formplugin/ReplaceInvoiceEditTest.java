/*
 * Loads replacement-invoice apply 900 with four newinventry rows. Main row 901 (pid 0) has child
 * rows 902 (used 30) and 903 (used 50), and its own used amount of 80 is their sum. Row 904 is a
 * main row with no children. The tests check that a child's used amount rolls up to its main row,
 * that a used amount over the invoice total is refused, and that deleting all children also
 * deletes their main row. They also delete a collected invoice row and build a new apply from old
 * invoice ids.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DateEdit;
import kd.bos.host.HostRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** In a replacement-invoice apply, child rows' used amounts roll up to their main row; deleting rows keeps the groups whole. */
class ReplaceInvoiceEditTest {

    /**
     * open() and the last test replace this host, so later host commands act on the view of the
     * current test.
     */
    private static HostRunner host;

    private static FormView open() throws Exception {
        host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // A pid of 0 marks a main row. A main row's n_apbillno joins its children's bill numbers
        // with commas.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"ap_replaceinvapply\":[{\"id\":900,\"billno\":\"R1\",\"billstatus\":\"B\",\"org\":1,"
                + "\"newinventry\":[{\"id\":901,\"pid\":0,\"n_apbillno\":\"F1,F2\",\"n_usedamt\":80,\"n_pricetaxtotal\":100},"
                + "{\"id\":902,\"pid\":901,\"n_apbillid\":201,\"n_apbillno\":\"F1\",\"n_usedamt\":30,\"n_pricetaxtotal\":100},"
                + "{\"id\":903,\"pid\":901,\"n_apbillid\":202,\"n_apbillno\":\"F2\",\"n_usedamt\":50,\"n_pricetaxtotal\":100},"
                + "{\"id\":904,\"pid\":0,\"n_apbillno\":\"F3\",\"n_usedamt\":10,\"n_pricetaxtotal\":10}]}]}");
        host.execute("open ap_replaceinvapply 900");
        return host.getView();
    }

    /**
     * compareTo ignores scale, so 80 and 80.00 compare as equal.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void childAmountsRollUpToTheirMainRow() throws Exception {
        IDataModel model = open().getModel();
        // Row 2 (903) goes from 50 to 70, so the main row's sum becomes 30 + 70 = 100.
        model.setValue("n_usedamt", new BigDecimal("70"), 2);
        assertAmount("100", model.getValue("n_usedamt", 0));

        // Removing child 902 (F1, 30) leaves F2 as the main row's only bill number and 70 as its
        // sum. Row 904 moves up from index 3 to 2 and keeps its 10.
        model.deleteEntryRow("newinventry", 1);
        assertEquals("F2", model.getValue("n_apbillno", 0));
        assertAmount("70", model.getValue("n_usedamt", 0));
        assertAmount("10", model.getValue("n_usedamt", 2));
    }

    @Test
    void usedAmountOverTheInvoiceTotalIsRefusedBeforeItIsTaken() throws Exception {
        FormView view = open();
        // If accepted, the children would use 30 + 80 = 110, over the main row's 100. The edit is
        // refused before it is written, so the row stays 50 and the main row stays 80. The tip is
        // the last message.
        host.execute("set n_usedamt 80 2"); // 30 + 80 > 100
        assertAmount("50", view.getModel().getValue("n_usedamt", 2));
        assertAmount("80", view.getModel().getValue("n_usedamt", 0));
        assertEquals("tip: “本次占用金额”不能超过收票单“价税合计”。", view.getMessages().get(view.getMessages().size() - 1));
    }

    @Test
    void deletingAllChildrenTakesTheMainRowAlong() throws Exception {
        FormView view = open();
        // Rows 1 and 2 are both children of main row 0. Deleting them takes the main row too, so
        // only 904 is left, now at index 0.
        host.execute("select newinventry 1,2");
        view.fireItemClick("n_deleteentry", null);
        IDataModel model = view.getModel();
        assertEquals(1, model.getEntryRowCount("newinventry"));
        assertEquals("F3", model.getValue("n_apbillno", 0));
    }

    @Test
    void deletingACollectedInvoiceRowRemovesItAndItsInvoice() throws Exception {
        FormView view = open();
        // A second runner is used only to load more data into the same in-memory store. It adds a
        // permission for holder 1 on every entity, an invoice cloud setting for org 1, and invoice
        // 31 in status A.
        new HostRunner(new PrintStream(new ByteArrayOutputStream(), true)).loadData(
                "{\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"er_invoicecloudcfg\":[{\"id\":61,\"org\":1,\"taxregnum\":\"BUY1\"}],"
                + "\"ap_invoice\":[{\"id\":31,\"billno\":\"INV-31\",\"billstatus\":\"A\",\"org\":1,\"pricetaxtotal\":50}]}");
        IDataModel model = view.getModel();
        // The new row, index 4, points at invoice 31 with source type "1". A serial number is set
        // on row 0 before the save.
        int row = model.createNewEntryRow("newinventry");
        model.setValue("n_srctype", "1", row);
        model.setValue("n_invid", 31L, row);
        model.setValue("n_invbillno", "INV-31", row);
        model.setValue("n_serialno", "SN1", 0);
        // The save puts five rows into the stored apply. The checks below show that the delete
        // removes the new row from the stored bill and removes invoice 31 itself.
        view.invokeOperation("save");
        ((EntryGrid) view.getControl("newinventry")).selectRows(new int[]{row});
        view.fireItemClick("n_deleteentry", null);

        assertEquals(4, BusinessDataServiceHelper.loadSingle(900L, "ap_replaceinvapply").getDynamicObjectCollection("newinventry").size(),
                String.valueOf(view.getMessages()));
        assertNull(BusinessDataServiceHelper.loadSingle(31L, "ap_invoice"));
        assertEquals(4, view.getModel().getEntryRowCount("newinventry"));
        // After the delete, the view-invoice action still opens the invoice cloud page.
        host.execute("do toviewinvoice");
        assertEquals("er_invoicecloudpage_pc", view.getShownForms().get(view.getShownForms().size() - 1).getFormId());
    }

    @Test
    void newApplyListsEachInvoiceWithItsPayablesAsChildRows() throws Exception {
        host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"ap_invoice\":[{\"id\":31,\"billno\":\"INV-31\",\"billstatus\":\"C\",\"org\":1,\"pricetaxtotal\":113}],"
                + "\"ap_finapbill\":[{\"id\":201,\"billno\":\"F1\",\"billstatus\":\"C\",\"org\":1,\"bookdate\":\"2026-02-01\","
                + "\"inventry\":[{\"invid\":31,\"i_usedamt\":30}]},"
                + "{\"id\":202,\"billno\":\"F2\",\"billstatus\":\"C\",\"org\":1,\"bookdate\":\"2026-01-20\","
                + "\"inventry\":[{\"invid\":31,\"i_usedamt\":50}]}]}");
        // Invoice 31 is used by F1 (30) and F2 (50), so opening a new apply for it should list one
        // main row and two child rows.
        host.execute("open ap_replaceinvapply {\"oldinvids\":\"[31]\"}");
        FormView view = host.getView();
        DynamicObjectCollection rows = view.getModel().getEntryEntity("oldinventry");
        // The main row's used amount is 30 + 50 = 80, and each child row's pid is the main row's
        // id.
        assertEquals(3, rows.size());
        // the main row first, its two payables below it as its children
        assertAmount("80", rows.get(0).get("o_usedamt"));
        assertEquals(rows.get(0).getLong("id"), rows.get(1).getLong("pid"));
        assertEquals(rows.get(0).getLong("id"), rows.get(2).getLong("pid"));
        // the business date may not precede the latest booking date of those payables
        DateEdit bizDate = view.getControl("bizdate");
        // The minimum date is the later booking date: F1's 2026-02-01 wins over F2's 2026-01-20.
        assertEquals("2026-02-01", new SimpleDateFormat("yyyy-MM-dd").format(bizDate.getMinDate()));
    }
}
