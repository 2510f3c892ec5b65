/*
 * Drives the AP initialisation list through a host. open() loads two orgs, each with an unfinished
 * initialisation, plus one unaudited opening payable of org 1, lists ap_init and selects
 * initialisation 100. The tests fire the close-initialisation and reconciliation toolbar items,
 * answer a confirmation where one is asked, and read the stored flags and the shown forms.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.host.HostRunner;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** From the list, the chosen orgs' initial periods are closed; past the volume limit of the chosen rows' orgs only
 * after a confirmation; the chosen setting's reconciliation opens. */
class ApInitListTest {

    private static ListView open() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Both initialisations start in period 51. Org 1's opening payable is at status B and
        // dated before the start date.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"},{\"id\":2,\"number\":\"O2\",\"name\":\"Org 2\"}],"
                + "\"bd_period\":[{\"id\":51,\"number\":\"202601\"}],"
                + "\"ap_init\":[{\"id\":100,\"org\":1,\"isfinishinit\":false,\"startperiod\":51,\"startdate\":\"2026-01-01\"},"
                + "{\"id\":101,\"org\":2,\"isfinishinit\":false,\"startperiod\":51,\"startdate\":\"2026-01-01\"}],"
                + "\"ap_finapbill\":[{\"id\":201,\"org\":1,\"isperiod\":true,\"billstatus\":\"B\",\"bizdate\":\"2025-12-20\"}]}");
        host.execute("list ap_init");
        // Only initialisation 100 of org 1 is selected, so only that org should close.
        host.execute("select 100");
        return (ListView) host.getView();
    }

    private static boolean finished(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "ap_init").getBoolean("isfinishinit");
    }

    @Test
    void closesTheChosenOrgsInitialPeriod() throws Exception {
        ListView view = open();
        view.fireItemClick("bar_closeinit", null);
        assertTrue(finished(100L), String.valueOf(view.getMessages()));
        // The unselected org's initialisation stays unfinished.
        assertFalse(finished(101L));
        // Closing also takes org 1's opening payable from status B to audited (C).
        assertTrue("C".equals(BusinessDataServiceHelper.loadSingle(201L, "ap_finapbill").getString("billstatus")));
    }

    @Test
    void largeVolumeAsksFirst() throws Exception {
        // A limit of 0 makes any data volume exceed it, so closing must ask first. The property is
        // cleared in finally so other tests in the same JVM run without the limit.
        System.setProperty("initDataVolumeLimit", "0");
        try {
            ListView view = open();
            view.fireItemClick("bar_closeinit", null);
            // Nothing is closed while the confirmation is unanswered.
            assertFalse(finished(100L));
            view.answerConfirm(MessageBoxResult.Yes);
            assertTrue(finished(100L), String.valueOf(view.getMessages()));
        } finally {
            System.clearProperty("initDataVolumeLimit");
        }
    }

    @Test
    void reconciliationOpensTheChosenSetting() throws Exception {
        ListView view = open();
        view.fireItemClick("bar_reconciliation", null);
        assertEquals("ap_initreconciliation", view.getShownForms().get(0).getFormId(), String.valueOf(view.getMessages()));
        // The reconciliation form receives the selected initialisation's id, 100, as its initid
        // custom parameter.
        assertEquals((Object) 100L, view.getShownForms().get(0).getCustomParam("initid"));
    }
}
