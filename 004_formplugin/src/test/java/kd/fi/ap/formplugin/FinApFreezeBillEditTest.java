/*
 * Opens audited payable 1 in its edit form and drives the freeze buttons. bar_freeze and
 * bar_unfreeze act on the whole bill; m_freeze and m_unfreeze act on the selected plan rows. After
 * each click the stored bill is reloaded through saved(), so the asserts see what was persisted.
 * The open helper takes a JSON fragment that is spliced in before the payable, so the fragment
 * must be empty or end with a comma; PREPAYMENT is such a fragment. lastMessage reads the most
 * recent message of the current view.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Freezing and unfreezing a payable from its edit form. */
class FinApFreezeBillEditTest {

    /**
     * Detail row 11 ties the bill to order 99 (PO-1). Plan row 12 is unlocked and carries order
     * 99. Plan row 13 is fully locked, 100 of 100, with no order.
     */
    private static HostRunner open(String extra) throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_supplier\":[{\"id\":11,\"number\":\"S1\",\"name\":\"S1\"}]," + extra
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"org\":1,\"asstacttype\":\"bd_supplier\",\"asstact\":11,"
                + "\"billstatus\":\"C\",\"freezestate\":\"unfreeze\",\"detailentry\":[{\"id\":11,\"corebillid\":99,"
                + "\"corebilltype\":\"pm_purorderbill\",\"corebillno\":\"PO-1\"}],\"planentity\":["
                + "{\"id\":12,\"planpricetax\":100,\"planlockedamt\":0,\"e_freezestate\":\"unfreeze\",\"plancorebillid\":99},"
                + "{\"id\":13,\"planpricetax\":100,\"planlockedamt\":100,\"e_freezestate\":\"unfreeze\"}]}]}");
        host.execute("open ap_finapbill 1");
        return host;
    }

    private static DynamicObject saved() {
        return BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
    }

    /**
     * Returns "" when there are no messages, so the contains checks fail with a message instead of
     * throwing.
     */
    private static String lastMessage(HostRunner host) {
        List<String> messages = host.getView().getMessages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    /** An audited payment apply of the order (99) not yet paid: a prepayment in transit. */
    private static final String PREPAYMENT = "\"ap_payapply\":[{\"id\":7,\"billno\":\"PA7\",\"billstatus\":\"C\",\"settleorg\":1,"
            + "\"entry\":[{\"id\":71,\"e_asstacttype\":\"bd_supplier\",\"e_asstact\":11,\"e_corebillid\":99,"
            + "\"e_approvedamt\":50,\"e_paidamt\":0}]}],";

    @Test
    void wholeBillFreezeThenUnfreezeIsRefusedWhileAPrepaymentOfTheOrderIsInTransit() throws Exception {
        HostRunner host = open(PREPAYMENT);

        host.execute("click bar_freeze");
        // The whole-bill freeze also freezes the fully locked row 13, and the open form's model
        // shows the new state too.
        assertEquals("allfreeze", saved().getString("freezestate"));
        assertEquals("allfreeze", saved().getDynamicObjectCollection("planentity").get(1).getString("e_freezestate"));
        assertEquals("allfreeze", host.getView().getModel().getValue("freezestate"));

        host.execute("click bar_unfreeze");
        assertTrue(lastMessage(host).contains("PO-1"), lastMessage(host));
        // shown once, by the check that refuses
        assertEquals(1, host.getView().getMessages().stream().filter(m -> m.contains("PO-1")).count());
        assertEquals("allfreeze", saved().getString("freezestate"));
    }

    @Test
    void aRowFreezeOfAFullyLockedPlanRowIsRefusedAndAnOpenRowIsFrozenAlone() throws Exception {
        // row 0 is tied to the order with a prepayment in transit: that stops its unfreeze, not its freeze
        HostRunner host = open(PREPAYMENT);
        EntryGrid grid = host.getView().getControl("planentity");

        // Row index 1 is plan row 13, fully locked. Its freeze is refused with a message
        // containing "2", and the header stays unfrozen.
        grid.selectRows(1);
        host.execute("click m_freeze");
        assertTrue(lastMessage(host).contains("2"), lastMessage(host));
        assertEquals("unfreeze", saved().getString("freezestate"));

        // Row 12 freezes alone, which makes the header partfreeze while row 13 stays unfrozen.
        grid.selectRows(0);
        host.execute("click m_freeze");
        assertEquals("partfreeze", saved().getString("freezestate"));
        assertEquals("allfreeze", saved().getDynamicObjectCollection("planentity").get(0).getString("e_freezestate"));
        assertEquals("unfreeze", saved().getDynamicObjectCollection("planentity").get(1).getString("e_freezestate"));

        // Row 12 carries order 99, which has the prepayment in transit, so its unfreeze is refused
        // and the header remains partfreeze.
        host.execute("click m_unfreeze");
        assertTrue(lastMessage(host).contains("不允许手工解冻"), lastMessage(host));
        assertEquals("partfreeze", saved().getString("freezestate"));
    }

    @Test
    void aRowUnfreezeOfAnOrderRowAndARowWithNoUpstreamBillUnfreezesBoth() throws Exception {
        // The fixture has no payment apply, so nothing is in transit for order 99.
        HostRunner host = open("");
        host.execute("click bar_freeze");
        EntryGrid grid = host.getView().getControl("planentity");

        grid.selectRows(new int[]{0, 1});
        host.execute("click m_unfreeze");
        assertEquals("unfreeze", saved().getDynamicObjectCollection("planentity").get(0).getString("e_freezestate"));
        assertEquals("unfreeze", saved().getDynamicObjectCollection("planentity").get(1).getString("e_freezestate"));
        // With every row unfrozen, the header returns to unfreeze.
        assertEquals("unfreeze", saved().getString("freezestate"));
    }
}
