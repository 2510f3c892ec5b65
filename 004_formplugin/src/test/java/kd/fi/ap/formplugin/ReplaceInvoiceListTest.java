/*
 * Opens the apply list with two filters: id in (901, 902) and billstatus = C. Without checkKey
 * only 902 passes both filters. With checkKey set, the status filter is dropped, so 901 (status A)
 * and 902 are shown. 903 is left out because its id is not in the list, even though its status is
 * C.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/** The apply list opened to check given applies shows exactly those, whatever other filters it came with. */
class ReplaceInvoiceListTest {

    private static ListView open(boolean check) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ap_replaceinvapply");
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", Arrays.asList(901L, 902L)));
        parameter.getListFilterParameter().getQFilters().add(new QFilter("billstatus", "=", "C"));
        if (check) {
            parameter.setCustomParam("checkKey", "k1");
        }
        // The list is opened with no parent view.
        return FormViews.openList(parameter, null);
    }

    @Test
    void checkKeyKeepsOnlyTheIdFilters() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"ap_replaceinvapply\":[{\"id\":901,\"billno\":\"R1\",\"billstatus\":\"A\"},"
                + "{\"id\":902,\"billno\":\"R2\",\"billstatus\":\"C\"},{\"id\":903,\"billno\":\"R3\",\"billstatus\":\"C\"}]}");
        // The ids are compared as sets, so row order does not matter.
        assertEquals(new HashSet<Object>(Arrays.asList(902L)), new HashSet<Object>(open(false).loadRowIds()));
        assertEquals(new HashSet<Object>(Arrays.asList(901L, 902L)), new HashSet<Object>(open(true).loadRowIds()));
    }
}
