/*
 * The blue invoice picker form is driven through the in-memory host. Only the invoices named in
 * invoiceids are listed, with columns filled by the invoice-to-match mapping. OK with no selected
 * row leaves a prompt instead of closing. OK with one selected row closes the form and returns
 * that invoice's fields as a map.
 */
package kd.fi.ap.formplugin.invoicematchv2.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.HostRunner;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** The blue invoice picker lists the offered invoices with their mapped fields and gives the chosen one back. */
class SelectBlueInvoiceEditTest {

    @Test
    void listsTheInvoicesAndReturnsTheChosenOne() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Three invoices exist but only 11 and 12 are offered. INV1 has two entry lines, so
        // getting two rows shows that total-match mode lists invoices, not lines.
        host.loadData("{\"bos_entityobject\":[{\"id\":\"ap_invoice\",\"number\":\"ap_invoice\"},{\"id\":\"ap_invoicematch\",\"number\":\"ap_invoicematch\"}],"
                + "\"ap_matchmapping\":[{\"id\":9,\"sourcebill\":\"ap_invoice\",\"targetobj\":\"ap_invoicematch\",\"isenable\":true,\"colsmap\":["
                + "{\"selectvalue\":\"0\",\"targetobjcol\":\"billno_i\",\"sourcebillcol\":\"billno\"},"
                + "{\"selectvalue\":\"0\",\"targetobjcol\":\"pricetaxtotal_i\",\"sourcebillcol\":\"pricetaxtotal\"}]}],"
                + "\"ap_invoice\":[{\"id\":11,\"billno\":\"INV1\",\"pricetaxtotal\":113,\"entry\":[{\"id\":111},{\"id\":112}]},"
                + "{\"id\":12,\"billno\":\"INV2\",\"pricetaxtotal\":50,\"entry\":[{\"id\":121}]},"
                + "{\"id\":13,\"billno\":\"INV3\",\"pricetaxtotal\":70,\"entry\":[{\"id\":131}]}]}");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ap_selectbule");
        // The istotalmatch flag is passed as a custom parameter alongside the ids.
        parameter.setCustomParam("istotalmatch", Boolean.TRUE);
        parameter.setCustomParam("invoiceids", new ArrayList<>(Arrays.asList(11L, 12L)));
        FormView view = FormViews.open(parameter, null);

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entry");
        assertEquals(2, rows.size());
        assertEquals("INV1", rows.get(0).getString("billno_s"));
        assertEquals(0, new BigDecimal("113").compareTo(rows.get(0).getBigDecimal("pricetaxtotal_s")));
        // Row order follows the order of invoiceids, so the second row is invoice 12.
        assertEquals(12L, rows.get(1).getLong("id_s"));

        view.click("btnok");
        // With nothing selected, OK only adds the single-row selection prompt as the newest
        // message and the form stays open.
        assertTrue(view.getMessages().get(view.getMessages().size() - 1).contains("请选择单条数据"));

        ((EntryGrid) view.getControl("entry")).selectRows(1);
        view.click("btnok");
        assertTrue(view.isClosed());
        Map<?, ?> chosen = (Map<?, ?>) view.getReturnData();
        assertEquals("INV2", chosen.get("billno"));
        assertEquals(12L, chosen.get("id"));
    }
}
