/*
 * Checks that starting the host runs the app starter and fills the static hooks on ApInitializer.
 * It then drives several of those hooks against in-memory data: a business write-off, a finance
 * write-off, row pushes, self settlement and the report query. Each data test boots a fresh host
 * over a cleared store. Some call a hook field directly; others call it by name through
 * host.execute, giving the hook path, method and JSON arguments. The report test reads the printed
 * result back from the host's output stream.
 */
package kd.fi.ap.mservice.appstart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.framework.lifecycle.appstart.AppStarters;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.mservice.appstart.impl.ArApReportQueryServiceImpl;
import kd.sdk.fi.ap.ApInitializer;

/** The host start runs the registered ApAppStarter, which fills the SDK hooks. */
class ApAppStarterTest {

    @Test
    void hostStartFillsTheSdkHooks() {
        // The test expects startAll to report one starter run. The checks after it show that run
        // filled the SDK hooks.
        assertEquals(1, AppStarters.startAll());
        // The report query hook must be this module's ArApReportQueryServiceImpl; the other hooks
        // only need to be set.
        assertTrue(ApInitializer.reportQueryService instanceof ArApReportQueryServiceImpl);
        assertNotNull(ApInitializer.apPayNoAssignSettle);
        assertNotNull(ApInitializer.assignBillEntryPushFinAp);
        assertNotNull(ApInitializer.finApAssignInvoice);
        assertNotNull(ApInitializer.invoiceAssignFinAp);
    }

    @Test
    void busApEntryWoffHookWritesOffTheRowChosen() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // The header's 1243 open amount is the sum of its rows: 1130 + 113.
        host.loadData("{\"ap_busbill\":[{\"id\":1,\"billno\":\"B1\",\"billstatus\":\"C\",\"unwoffamt\":1243,\"entry\":["
                + "{\"id\":11,\"e_quantity\":10,\"e_unwoffqty\":10,\"e_unwoffamt\":1130},"
                + "{\"id\":12,\"e_quantity\":5,\"e_unwoffqty\":5,\"e_unwoffamt\":113}]}]}");
        // Writes off only row 12 of bill 1.
        ApInitializer.busApEntryWoff.accept(1L, Collections.singletonList(12L));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(1L, "ap_busbill");
        // The header drops by row 12's 113: 1243 − 113 = 1130.
        assertEquals(0, new BigDecimal("1130").compareTo(bill.getBigDecimal("unwoffamt")));
        // Row 12 has nothing left to write off, while row 11 keeps all 10 of its units.
        assertEquals(0, bill.getDynamicObjectCollection("entry").get(1).getBigDecimal("e_unwoffamt").signum());
        assertEquals(0, new BigDecimal("10").compareTo(bill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unwoffqty")));
        // The write-off bill is taken as the second business bill in the store, after source bill
        // 1.
        DynamicObject woff = MemoryStore.all("ap_busbill").get(1);
        assertEquals(1L, woff.getLong("sourcebillid"));
        // It carries row 12 negated: -113 total and -5 units.
        assertEquals(0, new BigDecimal("-113").compareTo(woff.getBigDecimal("pricetaxtotal")));
        assertEquals(0, new BigDecimal("-5").compareTo(woff.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_quantity")));
    }

    /** The write-off hook runs the writeoff operation: a settled write-off bill of the negated amounts. */
    @Test
    void writeOffHookMakesTheSettledWriteOffBill() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // An audited bill with total 113, fully unsettled.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
                + "\"ap_init\":[{\"id\":1,\"org\":1,\"standardcurrency\":1,\"startdate\":\"2026-01-01\",\"currentdate\":\"2026-12-01\"}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"org\":1,\"currency\":1,\"basecurrency\":1,\"billstatus\":\"C\","
                + "\"amount\":100,\"tax\":13,\"pricetaxtotal\":113,\"unsettleamount\":113,\"settlestatus\":\"unsettle\","
                + "\"detailentry\":[{\"id\":11,\"quantity\":2,\"e_amount\":100,\"e_tax\":13,\"e_pricetaxtotal\":113,\"unsettleamt\":113}]}]}");

        // The hook takes a list of source ids and returns nothing, so its result is found by
        // query.
        ApInitializer.finApBillWriteOff.accept(Collections.singletonList(1L));

        // The new bill's id is unknown, so it is looked up by its source id.
        DynamicObject writeOff = BusinessDataServiceHelper.loadSingle("ap_finapbill", new QFilter[]{new QFilter("sourcebillid", "=", 1L)});
        assertTrue(writeOff.getBoolean("iswrittenoff"));
        assertEquals(0, new BigDecimal("-113").compareTo(writeOff.getBigDecimal("pricetaxtotal")));
        // The source is fully settled against its write-off.
        assertEquals("settled", BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill").getString("settlestatus"));
    }

    /** An SDK caller's push of some rows, called from the start as a hook (class, static field, method). */
    @Test
    void pushOfSomeRowsOfABusinessPayableSumsThemIntoTheHeader() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Business bill 5 has two rows, 200 and 500, which together make the header's 700.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
                + "\"bd_supplier\":[{\"id\":11,\"number\":\"S1\",\"name\":\"S1\"}],"
                + "\"ap_busbill\":[{\"id\":5,\"billno\":\"B5\",\"org\":1,\"currency\":7,\"basecurrency\":7,\"exchangerate\":1,"
                + "\"asstacttype\":\"bd_supplier\",\"asstact\":11,\"isincludetax\":true,\"billstatus\":\"C\","
                + "\"amount\":700,\"pricetaxtotal\":700,\"uninvoicedamt\":700,\"entry\":["
                + "{\"id\":51,\"e_quantity\":2,\"e_taxunitprice\":100,\"e_amount\":200,\"e_pricetaxtotal\":200,\"e_uninvoicedamt\":200},"
                + "{\"id\":52,\"e_quantity\":5,\"e_taxunitprice\":100,\"e_amount\":500,\"e_pricetaxtotal\":500,\"e_uninvoicedamt\":500}]}]}");

        // host.execute names the hook field and its push method. The arguments are the source
        // entity, the bill id as a string and the row ids to push, here only row 52.
        host.execute("call kd.sdk.fi.ap.ApInitializer.assignBillEntryPushFinAp push [\"ap_busbill\",\"5\",[52]]");

        // Only the id is selected here, so the found bill is reloaded in full below. Exactly one
        // finance bill is made.
        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill", "id", null);
        assertEquals(1, bills.length);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(bills[0].getPkValue(), "ap_finapbill");
        // The header holds only row 52's 500, not the source's 700.
        assertEquals(0, new BigDecimal("500").compareTo(bill.getBigDecimal("pricetaxtotal")));
        assertEquals(0, new BigDecimal("500").compareTo(bill.getBigDecimal("uninvoicedamt")));
    }

    /** A purchase receipt's row pushed by the hook: a business payable of the receipt's supplier, with the row's amounts. */
    @Test
    void entryPushOfAReceiptMakesTheBusinessPayableOfItsSupplier() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Receipt 2 of supplier 10 has two rows. Row 22 is 2 units, 20 amount, 2.6 tax and 22.6
        // total.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_supplier\":[{\"id\":10,\"number\":\"S10\",\"name\":\"S10\"}],"
                + "\"im_purinbill\":[{\"id\":2,\"billno\":\"IN2\",\"org\":1,\"supplier\":10,\"billentry\":["
                + "{\"id\":21,\"qty\":4,\"price\":50,\"amount\":200,\"taxamount\":26,\"amountandtax\":226},"
                + "{\"id\":22,\"qty\":2,\"price\":10,\"amount\":20,\"taxamount\":2.6,\"amountandtax\":22.6}]}]}");

        // Pushes only row 22 of receipt 2 into a business payable.
        host.execute("call kd.sdk.fi.ap.ApInitializer.assignBillEntryPushBusAp push [\"im_purinbill\",\"2\",[22]]");

        DynamicObject bill = MemoryStore.all("ap_busbill").get(0);
        // The receipt's supplier becomes the payable's asstact.
        assertEquals(10L, bill.getLong("asstact.id"));
        // The payable's total, quantity and open write-off amount come from row 22 alone: 22.6 and
        // 2 units.
        assertEquals(0, new BigDecimal("22.6").compareTo(bill.getBigDecimal("pricetaxtotal")));
        assertEquals(0, new BigDecimal("2").compareTo(bill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_quantity")));
        assertEquals(0, new BigDecimal("22.6").compareTo(bill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unwoffamt")));
        // the open tax, which the write-off's red row takes as its tax
        assertEquals(0, new BigDecimal("2.6").compareTo(bill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unwofftax")));
    }

    /** Self settlement without assistant bills settles each main payable with the red payables of its own supplier only. */
    @Test
    void selfSettleHookTakesRedPayablesOfTheSameSupplier() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // The header fields shared by all four bills: the same org, currency, status and partner
        // type.
        String head = "\"org\":1,\"currency\":7,\"billstatus\":\"C\",\"asstacttype\":\"bd_supplier\",";
        // Supplier 10 has main bill 1 of 800 and red bill 3 of -300. Supplier 11 has main bill 7
        // of 500 and red bill 2 of -200.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
                + "\"bd_supplier\":[{\"id\":10,\"number\":\"S10\",\"name\":\"S10\"},{\"id\":11,\"number\":\"S11\",\"name\":\"S11\"}],"
                + "\"ap_finapbill\":[{\"id\":1," + head + "\"asstact\":10,\"unsettleamount\":800,\"detailentry\":[{\"id\":11,\"unsettleamt\":800}]},"
                + "{\"id\":2," + head + "\"asstact\":11,\"unsettleamount\":-200,\"detailentry\":[{\"id\":21,\"unsettleamt\":-200}]},"
                + "{\"id\":3," + head + "\"asstact\":10,\"unsettleamount\":-300,\"detailentry\":[{\"id\":31,\"unsettleamt\":-300}]},"
                + "{\"id\":7," + head + "\"asstact\":11,\"unsettleamount\":500,\"detailentry\":[{\"id\":71,\"unsettleamt\":500}]}]}");

        // Main bills 1 and 7 are settled with an empty list of assistant bills.
        ApInitializer.apSelfNoAssignSettle.settle(Arrays.asList(1L, 7L), Collections.emptyList());

        // Bill 1 takes only its own supplier's -300: 800 − 300 = 500. Had it also taken bill 2's
        // -200, it would show 300.
        assertEquals(0, new BigDecimal("500").compareTo(BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill").getBigDecimal("unsettleamount")));
        // Bill 7 takes supplier 11's -200: 500 − 200 = 300.
        assertEquals(0, new BigDecimal("300").compareTo(BusinessDataServiceHelper.loadSingle(7L, "ap_finapbill").getBigDecimal("unsettleamount")));
    }

    /** The report query hook called from the start: the data set it returns is printed row by row. */
    @Test
    void theReportQueryHookSumsTheConfiguredEntityByItsKeys() throws Exception {
        // The query result is printed to the host's stream, so the stream is kept and read back as
        // UTF-8.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HostRunner host = new HostRunner(new PrintStream(out, true, "UTF-8"));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"scmc_report_conf\":[{\"id\":9,\"number\":\"R9\",\"srcentity\":\"ap_finapbill\"}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billstatus\":\"A\",\"pricetaxtotal\":100},"
                + "{\"id\":2,\"billstatus\":\"A\",\"pricetaxtotal\":50},{\"id\":3,\"billstatus\":\"C\",\"pricetaxtotal\":30},"
                + "{\"id\":4,\"billstatus\":\"B\",\"org\":100,\"bizdate\":\"2026-03-01\",\"asstacttype\":\"bd_supplier\",\"asstact\":10,\"pricetaxtotal\":1000},"
                + "{\"id\":5,\"billstatus\":\"B\",\"org\":200,\"bizdate\":\"2026-03-01\",\"asstacttype\":\"bd_supplier\",\"asstact\":10,\"pricetaxtotal\":300},"
                + "{\"id\":6,\"billstatus\":\"B\",\"org\":100,\"bizdate\":\"2025-12-01\",\"asstacttype\":\"bd_supplier\",\"asstact\":10,\"pricetaxtotal\":200}]}");
        // Clearing the buffer after loading leaves only the query's own output to parse.
        out.reset();
        // Config 9 points at ap_finapbill. The query groups by billstatus and sums pricetaxtotal.
        host.execute("call kd.sdk.fi.ap.ApInitializer.reportQueryService query "
                + "[{\"configId\":9,\"showKeyCols\":[\"billstatus\"],\"showQtyCols\":[\"pricetaxtotal\"]}]");
        Map<String, Object> sums = new TreeMap<>();
        // The printed line starts with "result: ", which is stripped before parsing. The TreeMap
        // sorts the keys so the map's string form is stable.
        for (Object row : JSON.parseArray(out.toString("UTF-8").substring("result: ".length()))) {
            sums.put(((JSONObject) row).getString("billstatus"), ((JSONObject) row).get("pricetaxtotal"));
        }
        // A = 100 + 50, B = 1000 + 300 + 200 and C = 30.
        assertEquals("{A=150, B=1500, C=30}", sums.toString());

        // The summary's custom parameters, converted by the service, leave out the bill of org 200 and the one of 2025;
        // the aging report counts every bill of org 100 up to its end date.
        out.reset();
        // A summary for org 100 and supplier 10 within a date range. Of the status-B bills, only
        // bill 4 (1000) falls in it.
        host.execute("call kd.sdk.fi.ap.ApInitializer.reportQueryService query [{\"configId\":9,\"principleProcessParam\":"
                + "{\"reportType\":\"APSUM\"},\"customParam\":{\"org\":100,\"startDate\":\"2026-01-01\",\"endDate\":\"2026-12-31\","
                + "\"asstactType\":\"bd_supplier\",\"asstact\":[10]},\"showKeyCols\":[\"asstact\"],\"showQtyCols\":[\"pricetaxtotal\"]}]");
        assertEquals(JSON.parseArray("[{\"asstact\":10,\"pricetaxtotal\":1000}]"),
                JSON.parseArray(out.toString("UTF-8").substring("result: ".length())));
        out.reset();
        // An aging report for org 100 whose end date is after bill 6's date but before bill 4's,
        // so only bill 6's 200 counts.
        host.execute("call kd.sdk.fi.ap.ApInitializer.reportQueryService query [{\"configId\":9,\"principleProcessParam\":"
                + "{\"reportType\":\"APACCTAGE\",\"isAp\":\"true\"},\"customParam\":{\"org\":100,\"endDate\":\"2026-02-28\"},"
                + "\"showKeyCols\":[\"asstact\"],\"showQtyCols\":[\"pricetaxtotal\"]}]");
        assertEquals(JSON.parseArray("[{\"asstact\":10,\"pricetaxtotal\":200}]"),
                JSON.parseArray(out.toString("UTF-8").substring("result: ".length())));
    }
}
