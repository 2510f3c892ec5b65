package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.HostRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J59: the settle console lists the open payables and payments of the organization and settles the chosen rows. */
class ApSettleConsolePluginTest {

    @Test
    void searchesAndSettlesTheChosenRows() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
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
        host.execute("set org 1");
        host.execute("click search");
        FormView view = host.getView();
        assertEquals(1, view.getModel().getEntryRowCount("mainentry"));
        assertEquals(1, view.getModel().getEntryRowCount("asstentry"));

        ((EntryGrid) view.getControl("mainentry")).selectRows(0);
        ((EntryGrid) view.getControl("asstentry")).selectRows(0);
        host.execute("click settle");

        DynamicObject ap = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        assertEquals(0, new BigDecimal("40").compareTo(ap.getBigDecimal("unsettleamount")));
        DynamicObject pay = BusinessDataServiceHelper.loadSingle(2L, "cas_paybill");
        assertEquals(0, BigDecimal.ZERO.compareTo(pay.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt")));
        // listed again: only the payable's open rest is left
        assertEquals(1, view.getModel().getEntryRowCount("mainentry"));
        assertEquals(0, view.getModel().getEntryRowCount("asstentry"));
    }

    @Test
    void theChosenTabListsThatRelationsCounterpartBills() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"org\":1,\"billstatus\":\"C\",\"unsettleamount\":100,"
                + "\"detailentry\":[{\"id\":11,\"e_pricetaxtotal\":100,\"unsettleamt\":100}]}],"
                + "\"cas_paybill\":[{\"id\":2,\"billno\":\"P1\",\"org\":1,\"billstatus\":\"D\",\"unsettleamount\":60,"
                + "\"entry\":[{\"id\":21,\"e_unsettledamt\":60}]}]}");
        host.execute("open ap_settleconsole");
        host.execute("set org 1");
        host.execute("tab tabap apself");
        host.execute("click search");
        FormView view = host.getView();
        assertEquals(1, view.getModel().getEntryRowCount("asstentry"));
        assertEquals("ap_finapbill", view.getModel().getValue("asst_billtype", 0));
        assertEquals("AP1", view.getModel().getValue("asst_billno", 0));
    }
}
