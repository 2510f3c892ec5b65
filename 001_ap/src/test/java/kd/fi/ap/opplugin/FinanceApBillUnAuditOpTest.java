/*
 * Tests the unaudit operation on finance payables, with an in-memory host booted for each test.
 * The first two tests refuse unaudit where a provisional bill (ap_busbill) reached from the
 * payable was revalued. That bill is reached either directly through the payable's sourcebillid,
 * or through a provisional bill whose srcfinbillid names the payable and whose own sourcebillid
 * leads on to a revalued one. The settlement tests first settle a payable against a payment, or a
 * negative payable against a receipt, through SettleServiceFactory. They then expect unaudit to
 * restore the unsettled amounts on both sides and to leave no settlement records. The last test
 * expects unaudit of a write-off bill to put the original payable's number back on the linked
 * purchase invoice row.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.mservice.SettleServiceFactory;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/** Unaudit of finance payables (back to saved); refused where the provisional payable behind it was revalued. */
class FinanceApBillUnAuditOpTest {

    /**
     * Host output is discarded, and the store is cleared before boot and loadData so that no rows
     * from an earlier test remain.
     */
    private static void boot(String json) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData(json);
    }

    /**
     * Builds a payable in status C, unsettled, with a total of 100. The fragment is spliced in
     * after a comma, so callers always pass at least one field.
     */
    private static String bill(long id, String more) {
        return "{\"id\":" + id + ",\"billno\":\"AP-" + id + "\",\"billstatus\":\"C\",\"org\":1,"
                + "\"settlestatus\":\"unsettle\",\"pricetaxtotal\":100," + more + "}";
    }

    /**
     * Reloads the bill from the store on each call, so the status seen is the one the operation
     * persisted rather than one held in memory.
     */
    private static String status(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "ap_finapbill").getString("billstatus");
    }

    @Test
    void unauditGoesBackToSavedUnlessTheProvisionalBillWasRevalued() {
        boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"ap_busbill\":[{\"id\":61,\"billno\":\"BUS-61\",\"billstatus\":\"C\",\"org\":1,\"hadrevaluation\":true},"
                + "{\"id\":62,\"billno\":\"BUS-62\",\"billstatus\":\"C\",\"org\":1,\"srcfinbillid\":33,\"sourcebillid\":63},"
                + "{\"id\":63,\"billno\":\"BUS-63\",\"billstatus\":\"C\",\"org\":1,\"hadrevaluation\":true}],"
                + "\"ap_finapbill\":[" + bill(31, "\"sourcebilltype\":\"ap_busbill\",\"sourcebillid\":61") + ","
                + bill(32, "\"sourcebilltype\":\"ap_busbill\",\"sourcebillid\":63") + ","
                + bill(33, "\"sourcebilltype\":\"pm_purorderbill\"") + "," + bill(34, "\"sourcebilltype\":\"pm_purorderbill\"") + "]}");
        // The four bills cover each path. 31 points straight at revalued 61, and 32 at revalued
        // 63. 33 is named by provisional bill 62, whose source 63 is revalued. 34 has no
        // provisional bill behind it.
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill",
                new Object[]{31L, 32L, 33L, 34L}, OperateOption.create());
        String messages = String.valueOf(result.getAllErrorOrValidateInfo());
        // Only 34 reaches A, and no message mentions it.
        assertEquals("A", status(34), messages);
        assertFalse(messages.contains("AP-34"), messages);
        // Bills 31, 32 and 33 each stay in C and each gets its own revalued-provisional message,
        // so one refusal does not hide the others.
        for (long id = 31; id <= 33; id++) {
            assertEquals("C", status(id));
            assertTrue(messages.contains("单据编号“AP-" + id + "”：对应的暂估应付单已重估"), messages);
        }
    }

    /** Two parallel provisional bills behind one payable: the revalued one refuses the unaudit even when it is read first. */
    @Test
    void unauditIsRefusedWhenEitherOfTwoParallelProvisionalBillsWasRevalued() {
        boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"ap_busbill\":[{\"id\":62,\"billno\":\"BUS-62\",\"billstatus\":\"C\",\"org\":1,\"srcfinbillid\":33,\"sourcebillid\":64},"
                + "{\"id\":63,\"billno\":\"BUS-63\",\"billstatus\":\"C\",\"org\":1,\"srcfinbillid\":33,\"sourcebillid\":65},"
                + "{\"id\":64,\"billno\":\"BUS-64\",\"billstatus\":\"C\",\"org\":1,\"hadrevaluation\":true},"
                + "{\"id\":65,\"billno\":\"BUS-65\",\"billstatus\":\"C\",\"org\":1}],"
                + "\"ap_finapbill\":[" + bill(33, "\"sourcebilltype\":\"pm_purorderbill\"") + "]}");
        // Both 62 and 63 name payable 33 through srcfinbillid. 62 leads to revalued 64 and 63
        // leads to 65, which is not revalued, so one revalued branch is enough to refuse.
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill",
                new Object[]{33L}, OperateOption.create());
        String messages = String.valueOf(result.getAllErrorOrValidateInfo());
        assertEquals("C", status(33), messages);
        assertTrue(messages.contains("单据编号“AP-33”：对应的暂估应付单已重估"), messages);
    }

    @Test
    void unauditUndoesTheSettlementWithAPayment() {
        boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"org\":1,\"billstatus\":\"C\",\"currency\":1,"
                + "\"bizdate\":\"2026-01-05\",\"exchangerate\":1,\"pricetaxtotal\":100,\"unsettleamount\":100,\"unsettleamountbase\":100,"
                + "\"detailentry\":[{\"id\":11,\"e_pricetaxtotal\":100,\"unsettleamt\":100,\"unsettleamtbase\":100,\"unlockamt\":100}]}],"
                + "\"cas_paybill\":[{\"id\":2,\"billno\":\"P1\",\"org\":1,\"billstatus\":\"D\",\"currency\":1,"
                + "\"bizdate\":\"2026-01-06\",\"exchangerate\":1,\"unsettleamount\":60,\"unsettleamountbase\":60,"
                + "\"entry\":[{\"id\":21,\"e_unsettledamt\":60,\"e_unsettledlocalamt\":60}]}]}");
        // A fresh settle-console object only supplies a row of the mainentry type. The row points
        // at payable 1, row 11, and settles 50 at rate 1.
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("ap_settleconsole").getDynamicObjectCollection("mainentry").addNew();
        main.set("id", 1L);
        main.set("entryid", 11L);
        main.set("curSettleAmt", new BigDecimal("50"));
        main.set("exchangerate", BigDecimal.ONE);
        // The matching assistant row takes 50 from payment 2, row 21, so both sides settle the
        // same amount.
        DynamicObject asst = BusinessDataServiceHelper.newDynamicObject("ap_settleconsole").getDynamicObjectCollection("asstentry").addNew();
        asst.set("asst_billtype", "cas_paybill");
        asst.set("asst_id", 2L);
        asst.set("asst_entryid", 21L);
        asst.set("asst_cursettleamt", new BigDecimal("50"));
        asst.set("asst_exchangerate", BigDecimal.ONE);
        // The settlement runs under org 1 and is dated now.
        ManualSettleParam param = new ManualSettleParam();
        param.setOrgPk(1L);
        param.setSettleDate(new Date());
        SettleServiceFactory.getManualService("appaysettle").manualSettle(new DynamicObject[]{main}, new DynamicObject[]{asst}, param);
        // 50 of the payable's 100 is settled, which gives partsettle and shows a settlement exists
        // before the unaudit.
        assertEquals("partsettle", BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill").getString("settlestatus"));

        // The unaudit has to reverse that settlement as well as change the status.
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Object[]{1L}, OperateOption.create());
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("unsettle", bill.getString("settlestatus"));
        // The row's unsettled amount is back to 100, that is 50 left plus the 50 that was settled.
        assertEquals(0, new BigDecimal("100").compareTo(bill.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("unsettleamt")));
        // The payment row is back to 60, that is 10 left plus 50 released.
        assertEquals(0, new BigDecimal("60").compareTo(BusinessDataServiceHelper.loadSingle(2L, "cas_paybill")
                .getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt")));
        // No ap_settlerecord remains once the settlement is undone.
        assertTrue(MemoryStore.all("ap_settlerecord").isEmpty());
    }

    /** A red payable settled with a receipt from the supplier (aprecsettle, found through SettleServiceFactory). */
    @Test
    void unauditUndoesTheSettlementOfARedPayableWithAReceipt() {
        boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"org\":1,\"billstatus\":\"C\",\"currency\":1,"
                + "\"exchangerate\":1,\"pricetaxtotal\":-50,\"settlestatus\":\"unsettle\",\"unsettleamount\":-50,\"unsettleamountbase\":-50,"
                + "\"detailentry\":[{\"id\":11,\"e_pricetaxtotal\":-50,\"unsettleamt\":-50,\"unsettleamtbase\":-50}]}],"
                + "\"cas_recbill\":[{\"id\":5,\"billno\":\"R1\",\"org\":1,\"billstatus\":\"D\",\"currency\":1,"
                + "\"exchangerate\":1,\"unsettleamount\":80,\"unsettleamountbase\":80,"
                + "\"entry\":[{\"id\":51,\"e_unsettledamt\":80,\"e_unsettledlocalamt\":80}]}]}");
        // The settlement uses a default SettleSchemeVO and the "auto" type. The payable's −50 is
        // matched against the receipt's 80.
        SettleServiceFactory.getService("aprecsettle").settle(new DynamicObject[]{BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill")},
                new DynamicObject[]{BusinessDataServiceHelper.loadSingle(5L, "cas_recbill")}, new SettleSchemeVO(), "auto");
        assertEquals("settled", BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill").getString("settlestatus"));
        // 80 − 50 leaves 30 on the receipt, and the payable is fully settled.
        assertEquals(0, new BigDecimal("30").compareTo(BusinessDataServiceHelper.loadSingle(5L, "cas_recbill").getBigDecimal("unsettleamount")));

        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Object[]{1L}, OperateOption.create());
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("unsettle", bill.getString("settlestatus"));
        // The payable's row gets its whole −50 back as unsettled.
        assertEquals(0, new BigDecimal("-50").compareTo(bill.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("unsettleamt")));
        DynamicObject rec = BusinessDataServiceHelper.loadSingle(5L, "cas_recbill");
        // The receipt row returns to 80, that is 30 + 50, and the receipt header goes back to
        // unsettle.
        assertEquals(0, new BigDecimal("80").compareTo(rec.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt")));
        assertEquals("unsettle", rec.getString("settlestatus"));
        assertTrue(MemoryStore.all("ap_settlerecord").isEmpty());
    }

    @Test
    void unauditOfAWriteOffBillNamesThePayableAgainOnItsPurchaseInvoiceRow() {
        boot("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"pur_invoice\":[{\"id\":70,\"billno\":\"PI-70\",\"entry\":[{\"id\":701},{\"id\":702,\"apbillno\":\"AP9\"}]}],"
                + "\"ap_finapbill\":[" + bill(1, "\"hadwrittenoff\":true,\"detailentry\":[{\"id\":11,\"e_pricetaxtotal\":100}]") + ","
                + bill(2, "\"iswrittenoff\":true,\"sourcebilltype\":\"ap_finapbill\",\"sourcebillid\":1,\"sourcebillno\":\"AP-1\","
                + "\"detailentry\":[{\"id\":21,\"e_pricetaxtotal\":-100,\"e_sourcebillid\":1,\"e_sourcebillentryid\":11}]") + "]}");
        // The tracker link from invoice row 701 to payable row 11 is the only relation between the
        // purchase invoice and the payables in this data.
        BFTrackerServiceHelper.saveLink(new BFRowId("pur_invoice", 70L, 701L), new BFRowId("ap_finapbill", 1L, 11L));

        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Object[]{2L}, OperateOption.create());

        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        // MemoryStore.get reads the stored invoice directly, without going through the business
        // service.
        DynamicObjectCollection rows = MemoryStore.get("pur_invoice", 70L).getDynamicObjectCollection("entry");
        // Linked row 701 gets AP-1, the number of payable 1, which bill 2 writes off. Unlinked row
        // 702 keeps its own AP9.
        assertEquals("AP-1", rows.get(0).getString("apbillno"));
        assertEquals("AP9", rows.get(1).getString("apbillno"));
    }
}
