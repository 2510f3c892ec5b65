/*
 * Settles a payment clearing bill through PayClearingAutoSettleService and undoes it, checking
 * open amounts on both sides and the settle records in the store. The clearing bill's rows name
 * their source payment bill and row; autoSettle takes the bill and a flag, and false is the only
 * value that succeeds here. Settling one payment must leave another payment untouched, and
 * unAutoSettle must restore the payment and remove the record. A clearing bill whose source type
 * is a receivable is refused without writing any record.
 */
package kd.fi.ap.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** A clearing bill is settled, as the assistant side, against the payments its rows came from. */
class PayClearingAutoSettleServiceTest {

    @BeforeEach
    void setUp() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Payments P1 (id 2, row 21) and P2 (id 3, row 31) are fully open at 60 and 70. Clearing
        // bill 9 points its only row at P1 row 21 for 60; bill 8 points at receivable id 5, which
        // is not loaded.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\"}],"
                + "\"cas_paybill\":[{\"id\":2,\"billno\":\"P1\",\"org\":1,\"billstatus\":\"D\",\"currency\":1,"
                + "\"bizdate\":\"2026-01-06\",\"exchangerate\":1,\"unsettleamount\":60,\"unsettleamountbase\":60,"
                + "\"entry\":[{\"id\":21,\"e_unsettledamt\":60,\"e_unsettledlocalamt\":60}]},"
                + "{\"id\":3,\"billno\":\"P2\",\"org\":1,\"billstatus\":\"D\",\"currency\":1,"
                + "\"bizdate\":\"2026-01-06\",\"exchangerate\":1,\"unsettleamount\":70,\"unsettleamountbase\":70,"
                + "\"entry\":[{\"id\":31,\"e_unsettledamt\":70,\"e_unsettledlocalamt\":70}]}],"
                + "\"ap_liquidation\":[{\"id\":9,\"billno\":\"L1\",\"billstatus\":\"C\",\"currency\":1,\"exchangerate\":1,"
                + "\"sourcebilltype\":\"cas_paybill\",\"entryentity\":[{\"id\":91,\"sourcebillid\":2,\"sourceentryid\":21,\"unsettleamt\":60}]},"
                + "{\"id\":8,\"billno\":\"L0\",\"billstatus\":\"C\",\"currency\":1,\"sourcebilltype\":\"ar_finarbill\","
                + "\"entryentity\":[{\"id\":81,\"sourcebillid\":5,\"unsettleamt\":10}]}]}");
    }

    @Test
    void clearsThePaymentItCameFrom() {
        // The false flag is the assistant-side case; true throws in the next test.
        new PayClearingAutoSettleService().autoSettle(BusinessDataServiceHelper.loadSingle(9L, "ap_liquidation"), false);

        DynamicObject pay = BusinessDataServiceHelper.loadSingle(2L, "cas_paybill");
        // 60 open less the 60 from the clearing row leaves P1's row at 0, while P2, which no row
        // references, keeps 70.
        assertEquals(0, BigDecimal.ZERO.compareTo(pay.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt")));
        DynamicObject other = BusinessDataServiceHelper.loadSingle(3L, "cas_paybill");
        assertEquals(0, new BigDecimal("70").compareTo(other.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt")));
        DynamicObject clearing = BusinessDataServiceHelper.loadSingle(9L, "ap_liquidation");
        assertEquals(0, BigDecimal.ZERO.compareTo(clearing.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("unsettleamt")));
        // Exactly one settle record is written, with relation payclearing.
        List<DynamicObject> records = MemoryStore.all("ap_settlerecord");
        assertEquals(1, records.size());
        assertEquals("payclearing", records.get(0).getString("settlerelation"));

        // undone from the clearing bill's side: the payment is open again
        new PayClearingAutoSettleService().unAutoSettle(new DynamicObject[]{BusinessDataServiceHelper.loadSingle(9L, "ap_liquidation")});
        // After unAutoSettle, P1's row is back to 60 and the record is gone.
        pay = BusinessDataServiceHelper.loadSingle(2L, "cas_paybill");
        assertEquals(0, new BigDecimal("60").compareTo(pay.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt")));
        assertEquals(0, MemoryStore.all("ap_settlerecord").size());
    }

    @Test
    void aClearingBillIsNeverTheMainSideAndNeedsItsSource() {
        PayClearingAutoSettleService service = new PayClearingAutoSettleService();
        // Asking for the clearing bill as main side throws.
        assertThrows(KDBizException.class, () -> service.autoSettle(BusinessDataServiceHelper.loadSingle(9L, "ap_liquidation"), true));
        KDBizException e = assertThrows(KDBizException.class,
                () -> service.autoSettle(BusinessDataServiceHelper.loadSingle(8L, "ap_liquidation"), false));
        // The exception's message serves as the failure text; no settle record exists after either
        // refusal.
        assertEquals(0, MemoryStore.all("ap_settlerecord").size(), e.getMessage());
    }
}
