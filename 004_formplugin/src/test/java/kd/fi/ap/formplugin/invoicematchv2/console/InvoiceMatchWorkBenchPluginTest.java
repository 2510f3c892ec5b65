/*
 * Checks the defaults the match workbench sets on open and the dialog its filterscheme button asks
 * to show. The user gets every permission, two orgs exist, and only org 2 has an ap_init record.
 * The case reads the orgs and startdate fields and the show parameter recorded by the click.
 */
package kd.fi.ap.formplugin.invoicematchv2.console;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.HostRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** The match workbench starts on the user's initialised org and this month, and opens the filter scheme dialog for invoices. */
class InvoiceMatchWorkBenchPluginTest {

    @Test
    void opensOnTheInitialisedOrgAndThisMonth() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"perm_userperm\":[{\"holder\":\"" + RequestContext.get().getCurrUserId() + "\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"fisbankroll\":true,\"enable\":\"1\"},"
                + "{\"id\":2,\"number\":\"O2\",\"fisbankroll\":true,\"enable\":\"1\"}],"
                + "\"ap_init\":[{\"id\":1,\"org\":2,\"standardcurrency\":1}]}");
        host.execute("open InvoiceMatchWorkBenchPlugin");
        FormView view = host.getView();

        // org 1 has no initial setting, so the first initialised org the user may use is taken
        DynamicObjectCollection orgs = (DynamicObjectCollection) view.getModel().getValue("orgs");
        assertEquals(1, orgs.size());
        // The multi-select orgs value is a collection whose rows point at the org through
        // fbasedataid_id.
        assertEquals(2L, orgs.get(0).getLong("fbasedataid_id"));
        Calendar first = Calendar.getInstance();
        // Only the day is set to 1, so the expected value is the first day of the current month.
        // Both dates are compared as yyyy-MM-dd text, so the time of day plays no part.
        first.set(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(day.format(first.getTime()), day.format((Date) view.getModel().getValue("startdate")));

        int shown = view.getShownForms().size();
        host.execute("click filterscheme");
        FormShowParameter dialog = view.getShownForms().get(shown);
        assertEquals("ap_filterscheme", dialog.getFormId());
        // The dialog is asked to show ap_filterscheme, and the mainEntity custom parameter tells
        // it to filter ap_invoice.
        assertEquals("ap_invoice", dialog.getCustomParam("mainEntity"));
    }
}
