/*
 * Checks the default of a newly opened field mapping bill. Opening ap_matchmapping with no id
 * fills the targetobj reference with the ap_invoicematch entity object.
 */
package kd.fi.ap.formplugin.invoicematchv2.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** A new match field mapping targets the invoice match object by default. */
class MatchBillFieldMappingEditTest {

    @Test
    void newMappingTargetsTheInvoiceMatch() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // ap_busbill is loaded alongside, so the target is not simply the only entity object in
        // the store.
        host.loadData("{\"bos_entityobject\":[{\"id\":\"ap_busbill\",\"number\":\"ap_busbill\"},"
                + "{\"id\":\"ap_invoicematch\",\"number\":\"ap_invoicematch\"}]}");
        FormView view = FormViews.openBill("ap_matchmapping", null, null);
        // The field holds a referenced DynamicObject, so its number is read from that record.
        DynamicObject target = (DynamicObject) view.getModel().getValue("targetobj");
        assertEquals("ap_invoicematch", target.getString("number"));
    }
}
