/*
 * Tests the unsubmit operation on finance payables: only bills in status B go back to A, and any
 * settlement on the bill is undone with it. Each test boots a fresh in-memory host. The later two
 * first settle the payable through SettleServiceFactory services and check the settled state. They
 * then unsubmit and check that every bill involved has its unsettled amounts back and that no
 * settle record remains.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.mservice.SettleServiceFactory;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/** Unsubmit of finance payables: only submitted bills go back to saved. */
class FinApBillUnSubmitOpTest {

    private static void boot(String json) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData(json);
    }

    @Test
    void unsubmitTurnsSubmittedBillsBackAndRefusesOthers() {
        // Payable 31 is submitted (B) and 32 is audited (C), both unsettled, so in the same call
        // one should pass and one should be refused.
        boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"ap_finapbill\":[{\"id\":31,\"billno\":\"AP-1\",\"billstatus\":\"B\",\"org\":1,"
                + "\"settlestatus\":\"unsettle\",\"pricetaxtotal\":100},"
                + "{\"id\":32,\"billno\":\"AP-2\",\"billstatus\":\"C\",\"org\":1,"
                + "\"settlestatus\":\"unsettle\",\"pricetaxtotal\":100}]}");
        OperationResult result = OperationServiceHelper.executeOperate("unsubmit", "ap_finapbill",
                new Object[]{31L, 32L}, OperateOption.create());
        String messages = String.valueOf(result.getAllErrorOrValidateInfo());
        // The message text is passed as the failure message, shown if the status check fails.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(31L, "ap_finapbill").getString("billstatus"), messages);
        assertEquals("C", BusinessDataServiceHelper.loadSingle(32L, "ap_finapbill").getString("billstatus"));
        // The refusal names AP-2 and nothing names AP-1, so the only error belongs to the audited
        // bill.
        assertTrue(messages.contains("AP-2"), messages);
        assertFalse(messages.contains("AP-1"), messages);
    }

    @Test
    void unsubmitUndoesTheSettlementOfASettledBill() {
        // Parameter ap_016 is on for org 1. Payable AP1 is submitted with 100 unsettled on one
        // row, and pay bill P1 has 60 unsettled on one entry.
        boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"arap_appparameter\":[{\"appid\":\"ap\",\"org\":1,\"paramkey\":\"ap_016\",\"paramvalue\":true}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"org\":1,\"billstatus\":\"B\",\"currency\":1,"
                + "\"bizdate\":\"2026-01-05\",\"exchangerate\":1,\"unsettleamount\":100,\"unsettleamountbase\":100,"
                + "\"detailentry\":[{\"id\":11,\"e_pricetaxtotal\":100,\"unsettleamt\":100,\"unsettleamtbase\":100,\"unlockamt\":100}]}],"
                + "\"cas_paybill\":[{\"id\":2,\"billno\":\"P1\",\"org\":1,\"billstatus\":\"D\",\"currency\":1,"
                + "\"bizdate\":\"2026-01-06\",\"exchangerate\":1,\"unsettleamount\":60,\"unsettleamountbase\":60,"
                + "\"entry\":[{\"id\":21,\"e_unsettledamt\":60,\"e_unsettledlocalamt\":60}]}]}");
        // Builds a main row for payable 1, row 11, settling 50 at rate 1; rows are taken from
        // fresh ap_settleconsole objects so they have that form's mainentry and asstentry fields.
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("ap_settleconsole").getDynamicObjectCollection("mainentry").addNew();
        main.set("id", 1L);
        main.set("entryid", 11L);
        main.set("curSettleAmt", new BigDecimal("50"));
        main.set("exchangerate", BigDecimal.ONE);
        // The matching assistant row: pay bill 2, entry 21, also 50 at rate 1.
        DynamicObject asst = BusinessDataServiceHelper.newDynamicObject("ap_settleconsole").getDynamicObjectCollection("asstentry").addNew();
        asst.set("asst_billtype", "cas_paybill");
        asst.set("asst_id", 2L);
        asst.set("asst_entryid", 21L);
        asst.set("asst_cursettleamt", new BigDecimal("50"));
        asst.set("asst_exchangerate", BigDecimal.ONE);
        ManualSettleParam param = new ManualSettleParam();
        param.setOrgPk(1L);
        param.setSettleDate(new Date());
        // Settles 50 of the payable's 100 against 50 of the pay bill's 60.
        SettleServiceFactory.getManualService("appaysettle").manualSettle(new DynamicObject[]{main}, new DynamicObject[]{asst}, param);
        // The partsettle status confirms the settle took effect before unsubmit is tried.
        assertEquals("partsettle", BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill").getString("settlestatus"));

        OperationResult result = OperationServiceHelper.executeOperate("unsubmit", "ap_finapbill",
                new Object[]{1L}, OperateOption.create());
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        assertEquals("A", bill.getString("billstatus"));
        // Back to the full 100 on the header and the row, so the 50 settled is returned.
        assertEquals(0, new BigDecimal("100").compareTo(bill.getBigDecimal("unsettleamount")));
        assertEquals(0, new BigDecimal("100").compareTo(bill.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("unsettleamt")));
        // The pay bill entry returns to its 60.
        assertEquals(0, new BigDecimal("60").compareTo(BusinessDataServiceHelper.loadSingle(2L, "cas_paybill")
                .getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt")));
        // The settle record written by the manual settle is removed along with the rest.
        assertTrue(MemoryStore.all("ap_settlerecord").isEmpty());
    }

    /** Settlements of the relations whose services only SettleServiceFactory names: liqsettle, apverify, arapsettle. */
    @Test
    void unsubmitUndoesTheLiquidationVerifyAndReceivableSettlements() {
        // Payable AP1 (submitted, 100) is settled against three partners: liquidation L1 with 30
        // open on a row pointing at AP1's row 11, audited payable AP2 with -20, and receivable AR1
        // with 40.
        boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"org\":1,\"billstatus\":\"B\",\"currency\":1,"
                + "\"exchangerate\":1,\"settlestatus\":\"unsettle\",\"unsettleamount\":100,\"unsettleamountbase\":100,"
                + "\"detailentry\":[{\"id\":11,\"unsettleamt\":100,\"unsettleamtbase\":100}]},"
                + "{\"id\":2,\"billno\":\"AP2\",\"org\":1,\"billstatus\":\"C\",\"currency\":1,\"exchangerate\":1,"
                + "\"settlestatus\":\"unsettle\",\"unsettleamount\":-20,\"unsettleamountbase\":-20,"
                + "\"detailentry\":[{\"id\":21,\"unsettleamt\":-20,\"unsettleamtbase\":-20}]}],"
                + "\"ap_liquidation\":[{\"id\":9,\"billno\":\"L1\",\"billstatus\":\"C\",\"currency\":1,\"exchangerate\":1,"
                + "\"sourcebilltype\":\"ap_finapbill\",\"entryentity\":[{\"id\":91,\"sourcebillid\":1,\"sourceentryid\":11,\"unsettleamt\":30}]}],"
                + "\"ar_finarbill\":[{\"id\":5,\"billno\":\"AR1\",\"org\":1,\"billstatus\":\"C\",\"currency\":1,\"exchangerate\":1,"
                + "\"settlestatus\":\"unsettle\",\"unsettleamount\":40,\"unsettleamountbase\":40,"
                + "\"detailentry\":[{\"id\":51,\"unsettleamt\":40,\"unsettleamtbase\":40}]}]}");
        DynamicObject[] ap1 = {BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill")};
        SettleSchemeVO scheme = new SettleSchemeVO();
        // Settles AP1 against the liquidation in automatic mode with an empty scheme.
        SettleServiceFactory.getService("liqsettle").settle(ap1,
                new DynamicObject[]{BusinessDataServiceHelper.loadSingle(9L, "ap_liquidation")}, scheme, "auto");
        // Reloads AP1 so the next settle starts from the amounts the first one stored, not from
        // the copy loaded before it.
        ap1[0] = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        // Verifies AP1 against the negative payable AP2.
        SettleServiceFactory.getService("apverify").settle(ap1,
                new DynamicObject[]{BusinessDataServiceHelper.loadSingle(2L, "ap_finapbill")}, scheme, "auto");
        // Here the receivable is the main side and AP1, reloaded again, is the assistant side.
        SettleServiceFactory.getService("arapsettle").settle(new DynamicObject[]{BusinessDataServiceHelper.loadSingle(5L, "ar_finarbill")},
                new DynamicObject[]{BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill")}, scheme, "auto");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        // 100 - 30 - 20 - 40 = 10 is left unsettled after the three settles.
        assertEquals(0, new BigDecimal("10").compareTo(bill.getBigDecimal("unsettleamount")));
        assertEquals("partsettle", bill.getString("settlestatus"));
        // One settle record per settle call.
        assertEquals(3, MemoryStore.all("ap_settlerecord").size());

        OperationResult result = OperationServiceHelper.executeOperate("unsubmit", "ap_finapbill",
                new Object[]{1L}, OperateOption.create());
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        bill = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        assertEquals("A", bill.getString("billstatus"));
        // The status is unsettle again, since everything settled was returned.
        assertEquals("unsettle", bill.getString("settlestatus"));
        assertEquals(0, new BigDecimal("100").compareTo(bill.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("unsettleamt")));
        // Each partner is back to its opening figure: AP2 at -20, L1 at 30 and AR1 at 40.
        assertEquals(0, new BigDecimal("-20").compareTo(BusinessDataServiceHelper.loadSingle(2L, "ap_finapbill").getBigDecimal("unsettleamount")));
        assertEquals(0, new BigDecimal("30").compareTo(BusinessDataServiceHelper.loadSingle(9L, "ap_liquidation")
                .getDynamicObjectCollection("entryentity").get(0).getBigDecimal("unsettleamt")));
        assertEquals(0, new BigDecimal("40").compareTo(BusinessDataServiceHelper.loadSingle(5L, "ar_finarbill")
                .getDynamicObjectCollection("detailentry").get(0).getBigDecimal("unsettleamt")));
        // All three settle records are gone.
        assertTrue(MemoryStore.all("ap_settlerecord").isEmpty());
    }
}
