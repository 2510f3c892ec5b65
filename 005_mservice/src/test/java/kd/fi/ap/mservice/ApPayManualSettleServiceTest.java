/*
 * Tests payable-against-payment settlement. It is reached both through SettleServiceFactory with
 * console rows and through the host calling ApPaySettleService by name. Before each test an
 * in-memory host is booted with org 1, currency 1, payable 1 (one row with 100 open) and payment
 * bill 2 (one row with 60 open). The helpers build console rows that point at those rows and check
 * amounts by value, not by scale. Each test reads the saved bills and ap_settlerecord entries back
 * from MemoryStore.
 */
package kd.fi.ap.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.vo.ManualSettleParam;

/** Settlement of a payable against a payment bill, reached through SettleServiceFactory and ServiceFactory. */
class ApPayManualSettleServiceTest {

    private HostRunner host;

    @BeforeEach
    void setUp() {
        // Host output goes into a buffer that is never read, which keeps test output quiet.
        host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        // Clearing the store before booting stops bills and records from an earlier test from
        // leaking into this one.
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"org\":1,\"billstatus\":\"C\",\"currency\":1,"
                + "\"bizdate\":\"2026-01-05\",\"exchangerate\":1,\"unsettleamount\":100,\"unsettleamountbase\":100,"
                + "\"detailentry\":[{\"id\":11,\"e_pricetaxtotal\":100,\"unsettleamt\":100,\"unsettleamtbase\":100,\"unlockamt\":100}]}],"
                + "\"cas_paybill\":[{\"id\":2,\"billno\":\"P1\",\"org\":1,\"billstatus\":\"D\",\"currency\":1,"
                + "\"bizdate\":\"2026-01-06\",\"exchangerate\":1,\"unsettleamount\":60,\"unsettleamountbase\":60,"
                + "\"entry\":[{\"id\":21,\"e_unsettledamt\":60,\"e_unsettledlocalamt\":60}]}]}");
    }

    /**
     * Adds a new row to the named entry of a fresh ap_settleconsole object; the row is not saved.
     */
    private static DynamicObject row(String entry) {
        return BusinessDataServiceHelper.newDynamicObject("ap_settleconsole").getDynamicObjectCollection(entry).addNew();
    }

    /**
     * A main console row that targets payable 1, row 11, with the given amount to settle at rate
     * 1.
     */
    private static DynamicObject[] mainRow(String amt) {
        DynamicObject main = row("mainentry");
        main.set("id", 1L);
        main.set("entryid", 11L);
        main.set("curSettleAmt", new BigDecimal(amt));
        main.set("exchangerate", BigDecimal.ONE);
        return new DynamicObject[]{main};
    }

    /**
     * An assistant console row that targets payment bill 2, row 21, with the given amount at rate
     * 1.
     */
    private static DynamicObject[] asstRow(String amt) {
        DynamicObject asst = row("asstentry");
        asst.set("asst_billtype", "cas_paybill");
        asst.set("asst_id", 2L);
        asst.set("asst_entryid", 21L);
        asst.set("asst_cursettleamt", new BigDecimal(amt));
        asst.set("asst_exchangerate", BigDecimal.ONE);
        return new DynamicObject[]{asst};
    }

    private static ManualSettleParam param() {
        ManualSettleParam param = new ManualSettleParam();
        param.setOrgPk(1L);
        param.setSettleDate(new Date());
        return param;
    }

    /**
     * Uses compareTo, so 50 and 50.00 count as equal, which equals would not.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "expected " + expected + " but was " + actual);
    }

    @Test
    void settlesTheChosenAmountsAndKeepsARecord() {
        IManualSettleService service = SettleServiceFactory.getManualService("appaysettle");
        // The main side offers 100 and the payment side 50, so 50 settles. The payable goes from
        // 100 to 50 open and becomes partsettle, and the payment row goes from 60 to 10.
        service.manualSettle(mainRow("100"), asstRow("50"), param());

        DynamicObject ap = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        assertAmount("50", ap.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("unsettleamt"));
        assertAmount("50", ap.getBigDecimal("unsettleamount"));
        assertEquals("partsettle", ap.getString("settlestatus"));
        DynamicObject pay = BusinessDataServiceHelper.loadSingle(2L, "cas_paybill");
        assertAmount("10", pay.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt"));

        DynamicObject[] records = MemoryStore.all("ap_settlerecord").toArray(new DynamicObject[0]);
        assertEquals(1, records.length);
        assertEquals("appaysettle", records[0].getString("settlerelation"));
        assertEquals("ap_finapbill", records[0].getString("mainbilltype"));
        assertEquals(11L, records[0].getLong("mainbillentryid"));
        assertAmount("50", records[0].getBigDecimal("totalsettleamt"));
        DynamicObject recRow = records[0].getDynamicObjectCollection("entry").get(0);
        assertEquals(2L, recRow.getLong("billid"));
        assertAmount("50", recRow.getBigDecimal("settleamt"));
    }

    @Test
    void settleServiceCalledByNameSettlesTheStoredBills() throws Exception {
        // Settles the stored bills by name with automatic pairing. The payment's 60 is smaller
        // than the payable's 100, so 60 settles: the payable is left with 40 and the payment row
        // with 0.
        host.execute("call ApPaySettleService settle [{\"ap_finapbill\":[1]},{\"cas_paybill\":[2]},{\"settle\":true},\"auto\"]");
        assertAmount("40", BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill").getBigDecimal("unsettleamount"));
        assertAmount("0", BusinessDataServiceHelper.loadSingle(2L, "cas_paybill").getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt"));
        DynamicObject[] records = MemoryStore.all("ap_settlerecord").toArray(new DynamicObject[0]);
        assertEquals(1, records.length);
        assertEquals("appaysettle", records[0].getString("settlerelation"));
        assertAmount("60", records[0].getBigDecimal("totalsettleamt"));
    }

    @Test
    void rowsOfDifferentPartiesAreNotPaired() throws Exception {
        // Format arguments in order are: bill id, party (asstact or payee), open amount, row id.
        // %3$d and %4$d reuse the amount and the row id.
        String ap = "{\"id\":%d,\"org\":1,\"currency\":1,\"asstact\":%d,\"unsettleamount\":%d,\"detailentry\":[{\"id\":%d,\"unsettleamt\":%3$d}]}";
        String pay = "{\"id\":%d,\"org\":1,\"currency\":1,\"payee\":%d,\"entry\":[{\"id\":%4$d,\"e_unsettledamt\":%3$d}]}";
        host.loadData("{\"ap_finapbill\":[" + String.format(ap, 5, 501, 100, 51) + "," + String.format(ap, 6, 502, 50, 61)
                + "],\"cas_paybill\":[" + String.format(pay, 7, 501, 30, 71) + "," + String.format(pay, 8, 502, 80, 81) + "]}");
        // Party 501 holds payable 5 (100) and payment 7 (30); party 502 holds payable 6 (50) and
        // payment 8 (80). Pairing within a party gives 70 and 0 on the payables and 30 on payment
        // 8. Pairing across parties would give other amounts.
        host.execute("call ApPaySettleService settle [{\"ap_finapbill\":[5,6]},{\"cas_paybill\":[7,8]},{\"settle\":true},\"auto\"]");
        assertAmount("70", BusinessDataServiceHelper.loadSingle(5L, "ap_finapbill").getBigDecimal("unsettleamount"));
        assertAmount("0", BusinessDataServiceHelper.loadSingle(6L, "ap_finapbill").getBigDecimal("unsettleamount"));
        DynamicObject pay8 = BusinessDataServiceHelper.loadSingle(8L, "cas_paybill");
        assertAmount("30", pay8.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt"));
        // the pay bill declares no header open amount or settle status: the settlement writes none
        assertNull(pay8.get("unsettleamount"));
        assertNull(pay8.get("settlestatus"));
    }

    @Test
    void unknownRelationIsRefused() {
        // A relation with no manual service, and an unknown relation name, are both expected to
        // throw.
        assertThrows(RuntimeException.class, () -> SettleServiceFactory.getManualService("payclearing"));
        assertThrows(RuntimeException.class, () -> SettleServiceFactory.getService("nosuch"));
    }
}
