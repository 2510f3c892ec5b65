package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;

/** No liquidation date before the latest source bill date; a new rate recomputes the liquidation's local amounts; a deleted row leaves the totals. */
class LiquidationEditTest {

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void rateChangeAndRowDeleteKeepTheTotals() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
                + "\"ap_liquidation\":[{\"id\":601,\"billno\":\"L1\",\"billstatus\":\"A\",\"basecurrency\":7,\"quotation\":\"0\","
                + "\"exchangerate\":7,\"liquidationdate\":\"2026-01-10\",\"liquidationamt\":300.5,\"liquidationlocalamt\":2103.5,"
                + "\"entryentity\":[{\"unsettleamt\":100.25,\"e_lqdlocalamt\":701.75,\"sourcebilldate\":\"2026-01-03\"},"
                + "{\"unsettleamt\":200.25,\"e_lqdlocalamt\":1401.75,\"sourcebilldate\":\"2026-01-09\"}]}]}");
        host.execute("open ap_liquidation 601");
        // the date control's minimum is the latest source bill date: an earlier date is refused, the field keeps its own
        host.execute("set liquidationdate 2026-01-08");
        assertEquals("2026-01-10", new java.text.SimpleDateFormat("yyyy-MM-dd").format(host.getView().getModel().getValue("liquidationdate")));
        host.execute("set exchangerate 7.1");
        IDataModel model = host.getView().getModel();
        assertAmount("711.78", model.getValue("e_lqdlocalamt", 0));
        assertAmount("1421.78", model.getValue("e_lqdlocalamt", 1));
        assertAmount("2133.56", model.getValue("liquidationlocalamt"));

        // the user chooses the first row and deletes it with the grid's delete-row button
        host.execute("select entryentity 0");
        host.execute("do deleteentry");
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertAmount("200.25", model.getValue("liquidationamt"));
        assertAmount("1421.78", model.getValue("liquidationlocalamt"));

        model.setValue("quotation", "1");
        model.setValue("exchangerate", new BigDecimal("0.5"));
        assertAmount("400.50", model.getValue("liquidationlocalamt"));
    }
}
