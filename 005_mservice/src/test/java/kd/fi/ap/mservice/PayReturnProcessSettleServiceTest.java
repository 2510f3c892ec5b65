/*
 * Drives the payment-return flow through the host's PayReturn command and checks how earlier
 * settlements of the returned payment are undone. Each test first settles the payment with the
 * ordinary settle services, then passes the payment's id with a Set of return receipt ids.
 * Afterwards each earlier counterpart is open again by what it had settled, the payment and the
 * return receipt are both at zero open, and the store holds a single payrecsettle record. Bill
 * types allowing part payment and part receiving are loaded for the payment and receipts.
 */
package kd.fi.ap.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/** A returned payment is unsettled from its payable and settled against the receipt of the return. */
class PayReturnProcessSettleServiceTest {

    /**
     * Reads the first row of the named entry collection; each bill here has a single row.
     */
    private static BigDecimal amt(DynamicObject bill, String entry, String field) {
        return bill.getDynamicObjectCollection(entry).get(0).getBigDecimal(field);
    }

    @Test
    void returnedPaymentIsSettledAgainstTheReceipt() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Payable AP1 has 100 open, payment P1 60 with payment type 7, and receipt R1 60 with
        // receiving type 8.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"cas_paymentbilltype\":[{\"id\":7,\"number\":\"PT\",\"ispartpayment\":true}],"
                + "\"cas_receivingbilltype\":[{\"id\":8,\"number\":\"RT\",\"ispartreceivable\":true}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"org\":1,\"billstatus\":\"C\",\"currency\":1,"
                + "\"bizdate\":\"2026-01-05\",\"exchangerate\":1,\"unsettleamount\":100,\"unsettleamountbase\":100,"
                + "\"detailentry\":[{\"id\":11,\"unsettleamt\":100,\"unsettleamtbase\":100}]}],"
                + "\"cas_paybill\":[{\"id\":2,\"billno\":\"P1\",\"org\":1,\"billstatus\":\"D\",\"currency\":1,\"paymenttype\":7,"
                + "\"bizdate\":\"2026-01-06\",\"exchangerate\":1,\"unsettleamount\":60,\"unsettleamountbase\":60,"
                + "\"entry\":[{\"id\":21,\"e_unsettledamt\":60,\"e_unsettledlocalamt\":60}]}],"
                + "\"cas_recbill\":[{\"id\":5,\"billno\":\"R1\",\"org\":1,\"billstatus\":\"D\",\"currency\":1,\"receivingtype\":8,"
                + "\"bizdate\":\"2026-01-07\",\"exchangerate\":1,\"unsettleamount\":60,\"unsettleamountbase\":60,"
                + "\"entry\":[{\"id\":51,\"e_unsettledamt\":60,\"e_unsettledlocalamt\":60}]}]}");
        // the payment was settled with the payable first
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("ap_settleconsole").getDynamicObjectCollection("mainentry").addNew();
        // Main side is payable 1's detail row 11, settling 60; the keys are field names of a
        // settle console main row.
        main.set("id", 1L);
        main.set("entryid", 11L);
        main.set("curSettleAmt", new BigDecimal("60"));
        // The assistant row comes from a second console object; only the two rows are passed to
        // manualSettle.
        DynamicObject asst = BusinessDataServiceHelper.newDynamicObject("ap_settleconsole").getDynamicObjectCollection("asstentry").addNew();
        asst.set("asst_billtype", "cas_paybill");
        asst.set("asst_id", 2L);
        asst.set("asst_entryid", 21L);
        asst.set("asst_cursettleamt", new BigDecimal("60"));
        ManualSettleParam param = new ManualSettleParam();
        param.setOrgPk(1L);
        // Manual settlement of the payable against the payment, for org 1.
        SettleServiceFactory.getManualService("appaysettle").manualSettle(new DynamicObject[]{main}, new DynamicObject[]{asst}, param);
        // P1's 60 is now fully used.
        assertEquals(0, BigDecimal.ZERO.compareTo(amt(BusinessDataServiceHelper.loadSingle(2L, "cas_paybill"), "entry", "e_unsettledamt")));

        // the returned payment's receipts come as a Set of ids (fastjson's Set[...])
        host.execute("call PayReturn execute [[{\"targetpk\":2,\"renote_recbill\":Set[5]}]]");

        // The payable is back to its full 100 at header and row level, so the 60 settled earlier
        // has been reversed.
        DynamicObject ap = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        assertEquals(0, new BigDecimal("100").compareTo(ap.getBigDecimal("unsettleamount")));
        assertEquals(0, new BigDecimal("100").compareTo(amt(ap, "detailentry", "unsettleamt")));
        // The payment is at zero again, now used by receipt R1, whose 60 is also fully settled.
        assertEquals(0, BigDecimal.ZERO.compareTo(amt(BusinessDataServiceHelper.loadSingle(2L, "cas_paybill"), "entry", "e_unsettledamt")));
        assertEquals(0, BigDecimal.ZERO.compareTo(amt(BusinessDataServiceHelper.loadSingle(5L, "cas_recbill"), "entry", "e_unsettledamt")));
        // Only one record is left, the payrecsettle one with the payment as main bill and receipt
        // 5 on its entry row.
        List<DynamicObject> records = MemoryStore.all("ap_settlerecord");
        assertEquals(1, records.size());
        assertEquals("payrecsettle", records.get(0).getString("settlerelation"));
        assertEquals("cas_paybill", records.get(0).getString("mainbilltype"));
        assertEquals(5L, records.get(0).getDynamicObjectCollection("entry").get(0).getLong("billid"));
    }

    /** The returned payment had been settled with a red receivable (arpaysettle) and a receipt (recpaysettle). */
    @Test
    void returnedPaymentIsUnsettledFromAReceivableAndAReceipt() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Red receivable AR1 has -25 open, payment P1 60, receipt R0 20 and receipt R1 60.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"cas_paymentbilltype\":[{\"id\":7,\"number\":\"PT\",\"ispartpayment\":true}],"
                + "\"cas_receivingbilltype\":[{\"id\":8,\"number\":\"RT\",\"ispartreceivable\":true}],"
                + "\"ar_finarbill\":[{\"id\":1,\"billno\":\"AR1\",\"org\":1,\"billstatus\":\"C\",\"currency\":1,"
                + "\"exchangerate\":1,\"unsettleamount\":-25,\"unsettleamountbase\":-25,"
                + "\"detailentry\":[{\"id\":11,\"unsettleamt\":-25,\"unsettleamtbase\":-25}]}],"
                + "\"cas_paybill\":[{\"id\":2,\"billno\":\"P1\",\"org\":1,\"billstatus\":\"D\",\"currency\":1,\"paymenttype\":7,"
                + "\"exchangerate\":1,\"unsettleamount\":60,\"unsettleamountbase\":60,"
                + "\"entry\":[{\"id\":21,\"e_unsettledamt\":60,\"e_unsettledlocalamt\":60}]}],"
                + "\"cas_recbill\":[{\"id\":4,\"billno\":\"R0\",\"org\":1,\"billstatus\":\"D\",\"currency\":1,\"receivingtype\":8,"
                + "\"exchangerate\":1,\"unsettleamount\":20,\"unsettleamountbase\":20,"
                + "\"entry\":[{\"id\":41,\"e_unsettledamt\":20,\"e_unsettledlocalamt\":20}]},"
                + "{\"id\":5,\"billno\":\"R1\",\"org\":1,\"billstatus\":\"D\",\"currency\":1,\"receivingtype\":8,"
                + "\"exchangerate\":1,\"unsettleamount\":60,\"unsettleamountbase\":60,"
                + "\"entry\":[{\"id\":51,\"e_unsettledamt\":60,\"e_unsettledlocalamt\":60}]}]}");
        // A default scheme is used for both automatic settlements.
        SettleSchemeVO scheme = new SettleSchemeVO();
        SettleServiceFactory.getService("arpaysettle").settle(new DynamicObject[]{BusinessDataServiceHelper.loadSingle(1L, "ar_finarbill")},
                new DynamicObject[]{BusinessDataServiceHelper.loadSingle(2L, "cas_paybill")}, scheme, "auto");
        SettleServiceFactory.getService("recpaysettle").settle(new DynamicObject[]{BusinessDataServiceHelper.loadSingle(4L, "cas_recbill")},
                new DynamicObject[]{BusinessDataServiceHelper.loadSingle(2L, "cas_paybill")}, scheme, "auto");
        // 60 less 25 from the receivable and 20 from receipt R0 leaves 15 open on P1.
        assertEquals(0, new BigDecimal("15").compareTo(amt(BusinessDataServiceHelper.loadSingle(2L, "cas_paybill"), "entry", "e_unsettledamt")));

        host.execute("call PayReturn execute [[{\"targetpk\":2,\"renote_recbill\":Set[5]}]]");

        // AR1 and R0 are back to their original -25 and 20.
        assertEquals(0, new BigDecimal("-25").compareTo(amt(BusinessDataServiceHelper.loadSingle(1L, "ar_finarbill"), "detailentry", "unsettleamt")));
        assertEquals(0, new BigDecimal("20").compareTo(amt(BusinessDataServiceHelper.loadSingle(4L, "cas_recbill"), "entry", "e_unsettledamt")));
        // Ending with P1 and R1 both at zero needs all 60 of P1 free, so both earlier settlements
        // have been undone before the new one.
        assertEquals(0, BigDecimal.ZERO.compareTo(amt(BusinessDataServiceHelper.loadSingle(2L, "cas_paybill"), "entry", "e_unsettledamt")));
        assertEquals(0, BigDecimal.ZERO.compareTo(amt(BusinessDataServiceHelper.loadSingle(5L, "cas_recbill"), "entry", "e_unsettledamt")));
        List<DynamicObject> records = MemoryStore.all("ap_settlerecord");
        // Only one record is left in ap_settlerecord, of relation payrecsettle.
        assertEquals(1, records.size());
        assertEquals("payrecsettle", records.get(0).getString("settlerelation"));
    }
}
