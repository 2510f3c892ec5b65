/*
 * Opening the invoice match bill through the in-memory host checks three behaviours: the default
 * relation and scheme are chosen, invoice rows are built from the match mapping, and the
 * view-detail button writes detail records. Each test clears the shared MemoryStore, boots a fresh
 * HostRunner and loads a JSON fixture derived from DATA before opening the form. Total mode yields
 * one invoice row per invoice, while detail mode yields one row per invoice line, carrying its
 * entry id and business type.
 */
package kd.fi.ap.formplugin.invoicematchv2.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.HostRunner;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** The match screen opened for an invoice takes the default relation and scheme and lists the invoice to match. */
class InvoiceMatchEditTest {

    /**
     * Fixture keyed by entity name: one default, enabled relation (id 1) and scheme (id 5, total
     * mode) tied to it, two enabled mappings into the match bill (invoice head fields to *_i
     * columns, payable fields to matchobjectentry_a), and one audited invoice 11 whose open amount
     * is 113. The later tests derive their data by string replacement on this text, so its exact
     * spelling matters.
     */
    static final String DATA = "{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
            + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
            + "\"bos_entityobject\":[{\"id\":\"ap_invoice\",\"number\":\"ap_invoice\",\"name\":\"Invoice\"},"
            + "{\"id\":\"ap_finapbill\",\"number\":\"ap_finapbill\",\"name\":\"Payable\"},"
            + "{\"id\":\"ap_invoicematch\",\"number\":\"ap_invoicematch\",\"name\":\"Match\"}],"
            + "\"ap_matchrelation\":[{\"id\":1,\"number\":\"R1\",\"isdefault\":true,\"enable\":\"1\","
            + "\"entry\":[{\"e_matchobject\":\"ap_invoice\",\"e_biztype\":\"PUR\"},{\"e_matchobject\":\"ap_finapbill\"}]}],"
            + "\"ap_matchscheme_v2\":[{\"id\":5,\"number\":\"S1\",\"matchrelation\":1,\"isdefault\":true,\"enable\":\"1\",\"matchmode\":\"total\"}],"
            + "\"ap_matchmapping\":[{\"id\":9,\"sourcebill\":\"ap_invoice\",\"targetobj\":\"ap_invoicematch\",\"isenable\":true,\"colsmap\":["
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"billno_i\",\"sourcebillcol\":\"billno\"},{\"selectvalue\":\"0\",\"targetobjcol\":\"pricetaxtotal_i\",\"sourcebillcol\":\"pricetaxtotal\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"amount_i\",\"sourcebillcol\":\"amount\"},{\"selectvalue\":\"0\",\"targetobjcol\":\"tax_i\",\"sourcebillcol\":\"tax\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"currency_i\",\"sourcebillcol\":\"currency\"},{\"selectvalue\":\"0\",\"targetobjcol\":\"org_i\",\"sourcebillcol\":\"org\"}]},"
            + "{\"id\":10,\"sourcebill\":\"ap_finapbill\",\"targetobj\":\"ap_invoicematch\",\"isenable\":true,\"colsmap\":["
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.billno_a\",\"sourcebillcol\":\"billno\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.pricetaxtotal_a\",\"sourcebillcol\":\"detailentry.e_pricetaxtotal\"}]}],"
            + "\"ap_invoice\":[{\"id\":11,\"billno\":\"INV1\",\"org\":1,\"currency\":1,\"billstatus\":\"C\",\"amount\":100,\"tax\":13,"
            + "\"pricetaxtotal\":113,\"unmatchamt\":113,\"entry\":[{\"id\":111,\"e_amount\":100,\"e_tax\":13,\"e_pricetaxtotal\":113}]}]}";

    @Test
    void openingForAnInvoiceFillsRelationSchemeAndInvoiceRow() {
        // Host console output goes to a discarded in-memory stream so test runs stay quiet.
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        // MemoryStore holds records across tests in the same JVM, so it is emptied before booting
        // and loading, or rows from an earlier test would be counted.
        MemoryStore.clear();
        host.boot();
        host.loadData(DATA);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ap_invoicematch");
        // The ids travel as a List of Long in a custom parameter. The screen builds its invoice
        // rows only from these ids.
        parameter.setCustomParam("invoiceids", new ArrayList<>(Collections.singletonList(11L)));
        parameter.setStatus(OperationStatus.ADDNEW);
        FormView view = FormViews.open(parameter, null);
        assertNotNull(view);
        IDataModel model = view.getModel();
        // Relation and scheme are base-data references, so the model returns DynamicObjects and
        // the id is read from them.
        assertEquals(1L, ((DynamicObject) model.getValue("matchrelation")).getLong("id"));
        assertEquals(5L, ((DynamicObject) model.getValue("matchscheme")).getLong("id"));
        DynamicObjectCollection rows = model.getEntryEntity("invoice_e");
        assertEquals(1, rows.size());
        assertEquals(11L, rows.get(0).getLong("id_i"));
        assertEquals("INV1", rows.get(0).getString("billno_i"));
        // compareTo is used instead of equals because BigDecimal equals also compares scale, and
        // 113 and 113.00 would differ. The current match total starts at the invoice's full 113.
        assertEquals(0, new BigDecimal("113").compareTo(rows.get(0).getBigDecimal("curmatchtotalamt_i")));
    }

    @Test
    void detailMatchOpensWithTheInvoiceBusinessType() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        // The data load that follows swaps the scheme to detail mode and inserts the biztype and
        // line-amount mappings right after the billno_i mapping. It also gives invoice INV1 the
        // business type PUR.
        host.boot();
        // the invoice's business type (a combo value such as PUR) is mapped to biztype_i; the detail screen compares it
        host.loadData(DATA.replace("\"matchmode\":\"total\"", "\"matchmode\":\"detail\"")
                .replace("{\"selectvalue\":\"0\",\"targetobjcol\":\"billno_i\",\"sourcebillcol\":\"billno\"},",
                        "{\"selectvalue\":\"0\",\"targetobjcol\":\"billno_i\",\"sourcebillcol\":\"billno\"},"
                        + "{\"selectvalue\":\"0\",\"targetobjcol\":\"biztype_i\",\"sourcebillcol\":\"biztype\"},"
                        + "{\"selectvalue\":\"0\",\"targetobjcol\":\"e_amount_i\",\"sourcebillcol\":\"entry.e_amount\"},"
                        + "{\"selectvalue\":\"0\",\"targetobjcol\":\"e_tax_i\",\"sourcebillcol\":\"entry.e_tax\"},"
                        + "{\"selectvalue\":\"0\",\"targetobjcol\":\"e_pricetaxtotal_i\",\"sourcebillcol\":\"entry.e_pricetaxtotal\"},")
                .replace("\"billno\":\"INV1\",", "\"billno\":\"INV1\",\"biztype\":\"PUR\","));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ap_invoicematch");
        parameter.setCustomParam("invoiceids", new ArrayList<>(Collections.singletonList(11L)));
        parameter.setStatus(OperationStatus.ADDNEW);
        FormView view = FormViews.open(parameter, null);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("invoice_e");
        assertEquals(1, rows.size());
        // entryid_i is filled only because detail mode reads the invoice's entry lines, and 111 is
        // the one line of invoice 11.
        assertEquals(111L, rows.get(0).getLong("entryid_i"));
        assertEquals("PUR", rows.get(0).getString("biztype_i"));
    }

    @Test
    void viewDetailWritesTheMatchDetailOfEachInvoiceLine() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        // Booting comes before the data load that follows. That load relies on String.replace
        // changing every occurrence of "}]}]}", a sequence found only at the very end of DATA,
        // where it closes the invoice list. The saved match 7 and payable 21 are appended after
        // it.
        host.boot();
        // a saved detail match: invoice line 111 (113) matched with payable row 211
        host.loadData(DATA.replace("\"matchmode\":\"total\"", "\"matchmode\":\"detail\"")
                .replace("}]}]}", "}]}],\"ap_invoicematch\":[{\"id\":7,\"billno\":\"M1\",\"billstatus\":\"A\",\"matchmode\":\"detail\","
                        + "\"matchrelation\":1,\"matchscheme\":5,\"invoice_e\":[{\"id_i\":11,\"entryid_i\":111,\"biztype_i\":\"EXP\",\"currency_i\":1,"
                        + "\"curmatchamt_i\":100,\"curmatchtax_i\":13,\"curmatchtotalamt_i\":113}],"
                        + "\"matchobjectentry_a\":[{\"billid_a\":21,\"billentryid_a\":211,\"invoicebillentryid_a\":111,\"billno_a\":\"AP1\",\"currency_a\":1,"
                        + "\"curmatchamt_a\":100,\"curmatchtax_a\":13,\"curmatchtotalamt_a\":113}]}],"
                        + "\"ap_finapbill\":[{\"id\":21,\"billno\":\"AP1\",\"detailentry\":[{\"id\":211,\"e_pricetaxtotal\":113}]}]}"));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ap_invoicematch");
        // Loading by primary key in EDIT status opens saved match 7 with its invoice_e and
        // matchobjectentry_a rows, instead of building new rows from invoiceids.
        parameter.setPkId(7L);
        parameter.setStatus(OperationStatus.EDIT);
        FormView view = FormViews.open(parameter, null);
        // The detail records are written to the store by this click, not returned from the view,
        // so they are read back through MemoryStore.
        view.fireItemClick("viewdetail", null);

        java.util.List<DynamicObject> details = MemoryStore.all("ap_invoicematch_detail");
        assertEquals(1, details.size());
        assertEquals(111L, details.get(0).getLong("entryid_i"));
        DynamicObjectCollection lines = details.get(0).getDynamicObjectCollection("entryentity");
        assertEquals(1, lines.size());
        assertEquals(211L, lines.get(0).getLong("billentryid"));
        // The matched amount is copied from the payable row's curmatchtotalamt_a of 113.
        assertEquals(0, new BigDecimal("113").compareTo(lines.get(0).getBigDecimal("curmatchtotalamt")));
    }
}
