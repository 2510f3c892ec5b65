/*
 * Checks that closing the ap_invoicematch_detail list opened for one match record removes that
 * record's detail rows from the store and keeps the rest. Three rows are loaded, two for record 7
 * and one for record 8, and the list is opened with invoicematchid set to 7.
 */
package kd.fi.ap.formplugin.invoicematchv2.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;

/** The match detail list of a match record drops that record's temporary detail rows when it closes. */
class InvoiceMatchDetailListTest {

    @Test
    void closingDeletesOnlyTheDetailRowsOfItsRecord() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"ap_invoicematch_detail\":[{\"id\":1,\"matchrecordid\":7},{\"id\":2,\"matchrecordid\":7},{\"id\":3,\"matchrecordid\":8}]}");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ap_invoicematch_detail");
        // The record id is passed as a Long under invoicematchid; the rows whose matchrecordid
        // equals it are the ones the close removes.
        parameter.setCustomParam("invoicematchid", 7L);
        ListView list = FormViews.openList(parameter, null);

        list.close();
        assertTrue(list.isClosed());
        // Of the three rows, the two with matchrecordid 7 are gone, leaving only row 3, which
        // belongs to record 8.
        assertEquals(1, MemoryStore.all("ap_invoicematch_detail").size());
        assertEquals(8L, MemoryStore.all("ap_invoicematch_detail").get(0).getLong("matchrecordid"));
    }
}
