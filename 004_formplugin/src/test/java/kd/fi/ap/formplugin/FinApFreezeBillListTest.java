/*
 * Freezes and unfreezes selected payables from the list and checks each bill's stored freeze
 * state. bill() builds a payable whose single detail row names order PO-core. select() replaces
 * the list's selection before each click. state() reads the persisted state, not the list's rows.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.HostRunner;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Freezing and unfreezing the selected payables from the list. */
class FinApFreezeBillListTest {

    /**
     * Row ids come from the bill id, so bill(2, 99) gives detail row 21 and plan row 22, tied to
     * PO-99.
     */
    private static String bill(long id, long core) {
        return "{\"id\":" + id + ",\"billno\":\"AP" + id + "\",\"org\":1,\"asstacttype\":\"bd_supplier\",\"asstact\":11,"
                + "\"billstatus\":\"C\",\"freezestate\":\"unfreeze\",\"detailentry\":[{\"id\":" + (id * 10 + 1)
                + ",\"corebillid\":" + core + ",\"corebilltype\":\"pm_purorderbill\",\"corebillno\":\"PO-" + core + "\"}],"
                + "\"planentity\":[{\"id\":" + (id * 10 + 2) + ",\"planpricetax\":100,\"e_freezestate\":\"unfreeze\"}]}";
    }

    private static String state(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "ap_finapbill").getString("freezestate");
    }

    private static void select(ListView list, long... ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (long id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        list.getBillList().setSelectedRows(rows);
    }

    @Test
    void selectedBillsAreFrozenAndAnUnfreezeIsRefusedWhileAnOrderHasAPrepaymentInTransit() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // The payment apply puts a prepayment in transit for order 99 only. Bill 1 is on order 98
        // and bill 2 is on order 99.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_supplier\":[{\"id\":11,\"number\":\"S1\",\"name\":\"S1\"}],"
                + "\"ap_payapply\":[{\"id\":7,\"billno\":\"PA7\",\"billstatus\":\"C\",\"settleorg\":1,\"entry\":[{\"id\":71,"
                + "\"e_asstacttype\":\"bd_supplier\",\"e_asstact\":11,\"e_corebillid\":99,\"e_approvedamt\":50,\"e_paidamt\":0}]}],"
                + "\"ap_finapbill\":[" + bill(1, 98) + "," + bill(2, 99) + "]}");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ap_finapbill");
        ListView list = FormViews.openList(parameter, null);

        select(list, 1L, 2L);
        list.click("bar_freeze");
        assertEquals("allfreeze", state(1L));
        assertEquals("allfreeze", state(2L));

        // With both bills selected, one message names PO-99, and bill 1 stays frozen too, although
        // its own order 98 has nothing in transit.
        list.click("bar_unfreeze");
        assertEquals(1, list.getMessages().stream().filter(m -> m.contains("PO-99")).count(), list.getMessages().toString());
        assertEquals("allfreeze", state(1L));

        // Selecting bill 1 alone lets it unfreeze, while bill 2 stays frozen.
        select(list, 1L);
        list.click("bar_unfreeze");
        assertEquals("unfreeze", state(1L));
        assertEquals("allfreeze", state(2L));
    }
}
