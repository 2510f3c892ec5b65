/*
 * Checks the list dialog over bos_entityobject records. Each case clears the in-memory store,
 * boots a host, loads records from JSON and opens the list, either directly through
 * FormViews.openList or by feeding text commands to HostRunner. The cases cover the return button
 * with and without a selection, and the new link. The new link asks the parent view to show a form
 * and closes the list without return data.
 */
package kd.fi.ap.formplugin.invoicematchv2.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.host.HostRunner;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;

/** The match object picker returns the picked rows (refusing an empty pick), and its "new" link opens a new field mapping in the parent. */
class BosEntityObjectListTest {

    /**
     * Opens the list with one entity object under the given parent, which may be null.
     * MemoryStore.clear runs before boot so that records from an earlier case cannot carry over.
     * The PrintStream writes into a throwaway buffer, so whatever the runner prints is discarded.
     */
    private static ListView open(FormView parent) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_entityobject\":[{\"id\":\"ap_busbill\",\"number\":\"ap_busbill\",\"name\":\"Bus\"}]}");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_entityobject");
        return FormViews.openList(parameter, parent);
    }

    @Test
    void returnsThePickedRowsAndRefusesAnEmptyPick() {
        ListView list = open(null);
        // With no rows selected, the return button throws KDBizException and the list stays open.
        assertThrows(KDBizException.class, () -> list.fireItemClick("btnreturndata", null));
        assertFalse(list.isClosed());

        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow("ap_busbill"));
        // The selection is put straight into the bill list, so the very same collection instance
        // must come back as return data, which assertSame checks.
        list.getBillList().setSelectedRows(rows);
        list.fireItemClick("btnreturndata", null);
        assertSame(rows, list.getReturnData());
        assertTrue(list.isClosed());
    }

    @Test
    void newLinkOpensAFieldMappingInTheParent() {
        // The parent is a real FormView so that its record of shown forms can be read after the
        // link is clicked.
        FormView parent = new FormView(new FormShowParameter(), null);
        ListView list = open(parent);
        list.click("clicknew");
        assertEquals(1, parent.getShownForms().size());
        assertEquals("ap_matchmapping", parent.getShownForms().get(0).getFormId());
        assertEquals("addnew", parent.getShownForms().get(0).getCustomParam("operate"));
        assertTrue(list.isClosed());
        // Opening a new mapping is not a pick, so the list closes with null return data.
        assertNull(list.getReturnData());
    }

    @Test
    void aMatchObjectIsPickedByItsTextId() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Two records are loaded so that the check shows the selected one, not simply the first,
        // is returned.
        host.loadData("{\"bos_entityobject\":[{\"id\":\"ap_busbill\",\"number\":\"ap_busbill\",\"name\":\"Bus\"},"
                + "{\"id\":\"ap_finapbill\",\"number\":\"ap_finapbill\",\"name\":\"Fin\"}]}");
        // The same flow driven by text commands: list opens the list as the host's current view,
        // select picks a row by its text primary key, and click presses the button.
        host.execute("list bos_entityobject");
        ListView list = (ListView) host.getView();
        host.execute("select ap_finapbill");
        host.execute("click btnreturndata");
        assertTrue(list.isClosed());
        assertEquals("ap_finapbill", ((ListSelectedRowCollection) list.getReturnData()).get(0).getPrimaryKeyValue());
    }
}
