/*
 * Tests a total manual settlement of a payable refund against a receipt. The payable has -100 open
 * over rows 11 (-30) and 12 (-70). Receipt 5 has row 51 (60, of type 8, which is flagged
 * ispartreceivable) and row 52 (20, of type 9, which has no flag). Only row 51 settles, and its 60
 * is spread over the payable rows in order: row 11 closes with -30, and row 12 takes -30, leaving
 * -40.
 */
package kd.fi.ap.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;

/** A total manual settlement of a payable refund against receipts spreads the amounts over the rows in order. */
class ApRecManualSettleServiceTest {

    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "expected " + expected + " but was " + actual);
    }

    @Test
    void totalSettlementSpreadsOverTheRowsAndSkipsReceiptsNotPartlySettleable() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"cas_receivingbilltype\":[{\"id\":8,\"number\":\"RT\",\"ispartreceivable\":true},{\"id\":9,\"number\":\"RN\"}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"org\":1,\"billstatus\":\"C\",\"currency\":1,"
                + "\"bizdate\":\"2026-01-05\",\"exchangerate\":1,\"unsettleamount\":-100,\"unsettleamountbase\":-100,"
                + "\"detailentry\":[{\"id\":11,\"unsettleamt\":-30,\"unsettleamtbase\":-30,\"unlockamt\":-30},"
                + "{\"id\":12,\"unsettleamt\":-70,\"unsettleamtbase\":-70,\"unlockamt\":-70}]}],"
                + "\"cas_recbill\":[{\"id\":5,\"billno\":\"R1\",\"org\":1,\"billstatus\":\"D\",\"currency\":1,"
                + "\"bizdate\":\"2026-01-07\",\"exchangerate\":1,\"unsettleamount\":80,\"unsettleamountbase\":80,"
                + "\"entry\":[{\"id\":51,\"e_settleorg\":1,\"e_receivingtype\":8,\"e_unsettledamt\":60,\"e_unsettledlocalamt\":60},"
                + "{\"id\":52,\"e_settleorg\":1,\"e_receivingtype\":9,\"e_unsettledamt\":20,\"e_unsettledlocalamt\":20}]}]}");
        // The main row names only row 11. Because the settlement is total, the result reaches row
        // 12 as well.
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("ap_settleconsole").getDynamicObjectCollection("mainentry").addNew();
        main.set("id", 1L);
        main.set("entryid", 11L);
        main.set("curSettleAmt", new BigDecimal("-100"));
        main.set("exchangerate", BigDecimal.ONE);
        DynamicObject asst = BusinessDataServiceHelper.newDynamicObject("ap_settleconsole").getDynamicObjectCollection("asstentry").addNew();
        asst.set("asst_billtype", "cas_recbill");
        asst.set("asst_id", 5L);
        asst.set("asst_entryid", 51L);
        // 80 is the whole open amount of the receipt, yet only 60 settles, because row 52 is
        // skipped.
        asst.set("asst_cursettleamt", new BigDecimal("80"));
        asst.set("asst_exchangerate", BigDecimal.ONE);
        ManualSettleParam param = new ManualSettleParam();
        param.setOrgPk(1L);
        // Total mode is what spreads the amounts over the rows instead of settling only the named
        // row.
        param.setTotal(true);
        param.setSettleDate(new Date());

        SettleServiceFactory.getManualService("aprecsettle").manualSettle(new DynamicObject[]{main}, new DynamicObject[]{asst}, param);

        DynamicObject ap = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        DynamicObjectCollection apRows = ap.getDynamicObjectCollection("detailentry");
        assertAmount("0", apRows.get(0).getBigDecimal("unsettleamt"));
        assertAmount("-40", apRows.get(1).getBigDecimal("unsettleamt"));
        assertAmount("-40", ap.getBigDecimal("unsettleamount"));
        DynamicObjectCollection recRows = BusinessDataServiceHelper.loadSingle(5L, "cas_recbill").getDynamicObjectCollection("entry");
        assertAmount("0", recRows.get(0).getBigDecimal("e_unsettledamt"));
        // a receipt row of a type that cannot be settled in part keeps its amount
        assertAmount("20", recRows.get(1).getBigDecimal("e_unsettledamt"));
        // Two settle records are expected: the single receipt row that settled met two payable
        // rows.
        assertEquals(2, MemoryStore.all("ap_settlerecord").size());
    }
}
