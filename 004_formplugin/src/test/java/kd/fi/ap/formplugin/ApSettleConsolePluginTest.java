/*
 * Drives the settle console through host commands over in-memory bills. A test sets the org and,
 * where needed, the contact, switches the relation tab and searches. It then picks rows of the
 * main grid (mainentry) and the counterpart grid (asstentry) and clicks settle. The reloaded open
 * amounts and the settle records show the result, and each search after a settlement lists only
 * what is still open.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.HostRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The settle console lists the open payables and payments of the organization and settles the chosen rows;
 * each relation chosen on its tab settles by its manual settle service of SettleServiceFactory.
 */
class ApSettleConsolePluginTest {

    @Test
    void searchesAndSettlesTheChosenRows() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Org 1 has payable AP1 with 100 open and payment P1 with 60. Payment P2 belongs to org 2.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"org\":1,\"billstatus\":\"C\",\"currency\":1,"
                + "\"bizdate\":\"2026-01-05\",\"exchangerate\":1,\"unsettleamount\":100,\"unsettleamountbase\":100,"
                + "\"detailentry\":[{\"id\":11,\"e_pricetaxtotal\":100,\"unsettleamt\":100,\"unsettleamtbase\":100}]}],"
                + "\"cas_paybill\":[{\"id\":2,\"billno\":\"P1\",\"org\":1,\"billstatus\":\"D\",\"currency\":1,"
                + "\"bizdate\":\"2026-01-06\",\"exchangerate\":1,\"unsettleamount\":60,\"unsettleamountbase\":60,"
                + "\"entry\":[{\"id\":21,\"e_unsettledamt\":60,\"e_unsettledlocalamt\":60}]},"
                + "{\"id\":3,\"billno\":\"P2\",\"org\":2,\"billstatus\":\"D\",\"currency\":1,"
                + "\"bizdate\":\"2026-01-06\",\"exchangerate\":1,\"unsettleamount\":70,"
                + "\"entry\":[{\"id\":31,\"e_unsettledamt\":70,\"e_unsettledlocalamt\":70}]}]}");
        host.execute("open ap_settleconsole");
        // With org 1 set, P2 of org 2 is not listed.
        host.execute("set org 1");
        host.execute("click search");
        FormView view = host.getView();
        // The payable fills the main grid and the payment fills the counterpart grid.
        assertEquals(1, view.getModel().getEntryRowCount("mainentry"));
        assertEquals(1, view.getModel().getEntryRowCount("asstentry"));

        ((EntryGrid) view.getControl("mainentry")).selectRows(0);
        ((EntryGrid) view.getControl("asstentry")).selectRows(0);
        host.execute("click settle");

        DynamicObject ap = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        // The payable keeps 100 − 60 = 40 open.
        assertEquals(0, new BigDecimal("40").compareTo(ap.getBigDecimal("unsettleamount")));
        DynamicObject pay = BusinessDataServiceHelper.loadSingle(2L, "cas_paybill");
        // The payment is fully used.
        assertEquals(0, BigDecimal.ZERO.compareTo(pay.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt")));
        // listed again: only the payable's open rest is left
        assertEquals(1, view.getModel().getEntryRowCount("mainentry"));
        assertEquals(0, view.getModel().getEntryRowCount("asstentry"));
    }

    /**
     * For payment bills the open amount is read from the first entry row; for other bills it is
     * read from the header.
     */
    private static void assertOpen(String expected, String entity, long id) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entity);
        BigDecimal open = "cas_paybill".equals(entity) ? bill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt")
                : bill.getBigDecimal("unsettleamount");
        assertEquals(0, new BigDecimal(expected).compareTo(open), entity + " " + id);
    }

    @Test
    void settlesTheChosenRowsOfEachRelation() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Header fields shared by every bill: org 1, audited, currency 1 and an exchange rate of
        // 1.
        String head = "\"org\":1,\"billstatus\":\"C\",\"currency\":1,\"bizdate\":\"2026-01-05\",\"exchangerate\":1,";
        // AP1 has rows of 60 and 40, red payables AP2 (−30) and AP3 (−15), receivable AR1 (50),
        // payment P1 (70), red payment P2 (−20), and receipts R1 (20) and R2 (15).
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\"," + head + "\"unsettleamount\":100,"
                + "\"detailentry\":[{\"id\":11,\"unsettleamt\":60,\"unsettleamtbase\":60},{\"id\":12,\"unsettleamt\":40,\"unsettleamtbase\":40}]},"
                + "{\"id\":2,\"billno\":\"AP2\"," + head + "\"unsettleamount\":-30,\"detailentry\":[{\"id\":21,\"unsettleamt\":-30}]},"
                + "{\"id\":3,\"billno\":\"AP3\"," + head + "\"unsettleamount\":-15,\"detailentry\":[{\"id\":31,\"unsettleamt\":-15}]}],"
                + "\"ar_finarbill\":[{\"id\":5,\"billno\":\"AR1\"," + head + "\"unsettleamount\":50,\"detailentry\":[{\"id\":51,\"unsettleamt\":50}]}],"
                + "\"cas_paybill\":[{\"id\":8,\"billno\":\"P1\"," + head + "\"unsettleamount\":70,\"entry\":[{\"id\":81,\"e_unsettledamt\":70}]},"
                + "{\"id\":9,\"billno\":\"P2\"," + head + "\"unsettleamount\":-20,\"entry\":[{\"id\":91,\"e_unsettledamt\":-20}]}],"
                + "\"cas_recbill\":[{\"id\":7,\"billno\":\"R1\"," + head + "\"unsettleamount\":20,\"entry\":[{\"id\":71,\"e_unsettledamt\":20}]},"
                + "{\"id\":10,\"billno\":\"R2\"," + head + "\"unsettleamount\":15,\"entry\":[{\"id\":101,\"e_unsettledamt\":15}]}]}");
        host.execute("open ap_settleconsole");
        host.execute("set org 1");
        // the blue payable row 11 does not settle against the receipt R1: no record, no success told
        host.execute("click aprecsettle");
        host.execute("click search");
        host.execute("select mainentry 0");
        host.execute("select asstentry 0");
        host.execute("click settle");
        List<String> messages = host.getView().getMessages();
        // The failed attempt ends with a tip, not a success message.
        assertTrue(messages.get(messages.size() - 1).startsWith("tip: Nothing settled"), String.valueOf(messages));
        // relation, chosen main row, chosen counterpart row
        String[][] steps = {{"aparsettle", "0", "0"}, {"apself", "1", "2"}, {"payrecsettle", "0", "0"}, {"payself", "0", "1"},
            {"aprecsettle", "2", "0"}};
        // Each step switches the relation tab, searches again, picks the main and counterpart rows
        // by index and settles.
        for (String[] step : steps) {
            host.execute("click " + step[0]);
            host.execute("click search");
            host.execute("select mainentry " + step[1]);
            host.execute("select asstentry " + step[2]);
            host.execute("click settle");
        }

        // AP1 row 11 settles 50 against AR1, row 12 settles 30 against AP2
        assertOpen("20", "ap_finapbill", 1L);
        assertOpen("0", "ap_finapbill", 2L);
        assertOpen("0", "ar_finarbill", 5L);
        // P1 settles 20 against R1, then 20 against P2
        assertOpen("30", "cas_paybill", 8L);
        assertOpen("0", "cas_paybill", 9L);
        assertOpen("0", "cas_recbill", 7L);
        // the red payable AP3 (the third open payable row) settles against the receipt R2
        assertOpen("0", "ap_finapbill", 3L);
        assertOpen("0", "cas_recbill", 10L);
        // One record per successful step; the refused first attempt added none.
        assertEquals(5, MemoryStore.all("ap_settlerecord").size());
    }

    @Test
    void aChosenSupplierListsThePaymentsToThatSupplier() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Reuses the shared header, including the audited status of C, for every bill.
        String head = "\"org\":1,\"billstatus\":\"C\",\"currency\":1,\"bizdate\":\"2026-01-05\",\"exchangerate\":1,";
        // Payments P1 and P2 go to two different suppliers; only P1 is paid to supplier 10, the
        // contact of payable AP1.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_supplier\":[{\"id\":10,\"number\":\"S10\"},{\"id\":11,\"number\":\"S11\"}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\"," + head + "\"asstacttype\":\"bd_supplier\",\"asstact\":10,"
                + "\"unsettleamount\":100,\"detailentry\":[{\"id\":11,\"unsettleamt\":100}]}],"
                + "\"cas_paybill\":[{\"id\":2,\"billno\":\"P1\"," + head + "\"payeetype\":\"bd_supplier\",\"payee\":10,"
                + "\"unsettleamount\":60,\"entry\":[{\"id\":21,\"e_unsettledamt\":60}]},"
                + "{\"id\":3,\"billno\":\"P2\"," + head + "\"payeetype\":\"bd_supplier\",\"payee\":11,"
                + "\"unsettleamount\":70,\"entry\":[{\"id\":31,\"e_unsettledamt\":70}]}]}");
        host.execute("open ap_settleconsole");
        host.execute("set org 1");
        // Setting the contact type and contact limits both grids to supplier 10.
        host.execute("set asstacttype bd_supplier");
        host.execute("set asstact 10");
        host.execute("click search");
        FormView view = host.getView();
        assertEquals(1, view.getModel().getEntryRowCount("mainentry"));
        assertEquals(1, view.getModel().getEntryRowCount("asstentry"));
        // The only listed payment is P1; P2, paid to supplier 11, is left out.
        assertEquals("P1", view.getModel().getValue("asst_billno", 0));
    }
}
