/*
 * Checks the invoice card on the match workbench: each tab caption ends in a bracketed count, and
 * the bill list shows the invoices of the selected tab. One case drives the host with text
 * commands and reads the runner's printed output. The other opens the card directly as a child of
 * the workbench and turns the list's client filter into a store query. Invoices carry today's
 * receive date and org 1, the org that has an ap_init record.
 */
package kd.fi.ap.formplugin.invoicematchv2.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.host.HostRunner;
import kd.bos.list.BillList;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The workbench's invoice card counts the invoices by match state and lists (the runner prints) those of the selected tab. */
class InvoiceDataWorkBenchCardListPluginTest {

    /**
     * Runs the list's client filter as a query over ap_invoice and collects the ids in a TreeSet,
     * so the result is sorted and can be compared with a fixed set.
     */
    private static Set<Long> listed(FormView card) {
        BillList list = card.getControl("billlistap");
        Set<Long> ids = new TreeSet<>();
        for (DynamicObject row : QueryServiceHelper.query("ap_invoice", "id",
                new QFilter[]{list.getClientQueryFilterParameter().getFilter()})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    @Test
    void countsByMatchStateAndListsTheSelectedTab() throws Exception {
        // Today's date is used rather than a fixed one, since the workbench opens on the current
        // month.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String inv = "\"org\":1,\"asstacttype\":\"bd_supplier\",\"receivedate\":\"" + today + "\"";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The buffer is kept and read back as UTF-8, because the assertions match the exact lines
        // the runner prints.
        HostRunner host = new HostRunner(new PrintStream(out, true, "UTF-8"));
        MemoryStore.clear();
        host.boot();
        // The data traces to tabs listing [11], [12, 14] and [13]. Invoices 12 and 13 have match
        // records 7 and 8 with different bill statuses, and 14 has none. Invoice 15 has the same
        // match status as 11 but sits in org 2 with no asstacttype, and no tab lists it.
        host.loadData("{\"perm_userperm\":[{\"holder\":\"" + RequestContext.get().getCurrUserId() + "\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"fisbankroll\":true,\"enable\":\"1\"}],"
                + "\"ap_init\":[{\"id\":1,\"org\":1,\"standardcurrency\":1}],"
                + "\"ap_invoice\":[{\"id\":11,\"billno\":\"INV1\"," + inv + ",\"matchstatus\":\"0\",\"invoicestatus\":\"0\"},"
                + "{\"id\":12,\"billno\":\"INV2\"," + inv + ",\"matchstatus\":\"2\",\"invoicestatus\":\"0\"},"
                + "{\"id\":13,\"billno\":\"INV3\"," + inv + ",\"matchstatus\":\"2\",\"invoicestatus\":\"0\"},"
                + "{\"id\":14,\"billno\":\"INV4\"," + inv + ",\"matchstatus\":\"1\",\"invoicestatus\":\"3\"},"
                + "{\"id\":15,\"billno\":\"INV5\",\"org\":2,\"receivedate\":\"" + today + "\",\"matchstatus\":\"0\"}],"
                + "\"ap_invoicematch\":[{\"id\":7,\"billstatus\":\"B\",\"invoice_e\":[{\"id_i\":12}]},"
                + "{\"id\":8,\"billstatus\":\"C\",\"invoice_e\":[{\"id_i\":13}]}]}");
        // shown 0 makes the workbench's first shown form, the card, the host's current view. The
        // line printed on open lists only invoice 11.
        host.run(new BufferedReader(new StringReader("open InvoiceMatchWorkBenchPlugin\nshown 0")));
        FormView card = host.getView();
        assertTrue(out.toString("UTF-8").contains("  list billlistap shows ids [11]"));

        Tab tab = card.getControl("tabap");
        // The counts 1, 2 and 1 agree with the ids each tab lists: [11], [12, 14] and [13].
        assertEquals("(1)", tail(((TabPage) tab.getItems().get(0)).getText().toString()));
        assertEquals("(2)", tail(((TabPage) tab.getItems().get(1)).getText().toString()));
        assertEquals("(1)", tail(((TabPage) tab.getItems().get(2)).getText().toString()));
        // textfield is read through Number, so any numeric type holding 1 passes.
        assertEquals(1, ((Number) card.getModel().getValue("textfield")).intValue());

        // Clearing the buffer leaves only the output of the two tab switches for the exact
        // comparison.
        out.reset();
        host.run(new BufferedReader(new StringReader("tab tabap matching\ntab tabap matched")));
        // Carriage returns are stripped so the expected text holds whatever line separator the
        // platform prints.
        assertEquals("> tab tabap matching\n  list billlistap shows ids [12, 14]\n> tab tabap matched\n  list billlistap shows ids [13]\n",
                out.toString("UTF-8").replace("\r", ""));
    }

    @Test
    void aNewInvoiceNeverMatchedIsListedAsUnmatched() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // an invoice as the invoice screen saves it: no match status written yet
        host.loadData("{\"perm_userperm\":[{\"holder\":\"" + RequestContext.get().getCurrUserId() + "\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"fisbankroll\":true,\"enable\":\"1\"}],"
                + "\"ap_init\":[{\"id\":1,\"org\":1,\"standardcurrency\":1}],"
                + "\"ap_invoice\":[{\"id\":11,\"billno\":\"INV1\",\"org\":1,\"asstacttype\":\"bd_supplier\",\"receivedate\":\"" + today + "\"}]}");
        host.execute("open InvoiceMatchWorkBenchPlugin");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("InvoiceDataWorkBenchCardListPlugin");
        // The card is opened directly under the workbench with its own show parameter rather than
        // through a shown form.
        FormView card = FormViews.open(parameter, host.getView());

        Tab tab = card.getControl("tabap");
        // With no matchstatus stored, invoice 11 is still counted on the first tab and returned by
        // the list's filter.
        assertEquals("(1)", tail(((TabPage) tab.getItems().get(0)).getText().toString()));
        assertEquals(new TreeSet<>(java.util.Arrays.asList(11L)), listed(card));
    }

    /**
     * Keeps the text from the last opening bracket, so a caption such as X(2) yields (2). A
     * caption without an opening bracket makes lastIndexOf return -1, and substring then throws.
     */
    private static String tail(String caption) {
        return caption.substring(caption.lastIndexOf('('));
    }
}
