/*
 * Checks ApWriteOffServiceImpl on an audited payable that is already partly settled against a
 * payment bill. The test loads the payable and payment bill 2, settles them, then pushes the
 * payable into a write-off bill. It checks the negated header, row and plan amounts on the
 * write-off and the links back to the source. It also checks the settlement state of the source,
 * the write-off and the payment bill.
 */
package kd.fi.ap.mservice.api.writeoff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.api.param.AssignBillPushParam;

/** The write-off service pushes an audited payable into an audited write-off bill with the amounts negated. */
class ApWriteOffServiceImplTest {

    @Test
    void writeOffBillCarriesTheNegatedAmountsOfItsSource() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // The source has 100 + 13 tax = 113, with 2 units, and is fully open on its row and its
        // plan row. Payment bill 2 has 30 unsettled.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
                + "\"ap_init\":[{\"id\":1,\"org\":1,\"standardcurrency\":1,\"startdate\":\"2026-01-01\",\"currentdate\":\"2026-12-01\"}],"
                + "\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP1\",\"org\":1,\"currency\":1,\"basecurrency\":1,\"billstatus\":\"C\","
                + "\"amount\":100,\"tax\":13,\"pricetaxtotal\":113,\"unsettleamount\":113,\"uninvoicedamt\":113,"
                + "\"detailentry\":[{\"id\":11,\"quantity\":2,\"e_baseunitqty\":2,\"e_amount\":100,\"e_tax\":13,\"e_pricetaxtotal\":113,"
                + "\"unsettleamt\":113,\"e_uninvoicedamt\":113}],"
                + "\"planentity\":[{\"id\":12,\"planpricetax\":113,\"planpricetaxloc\":113,\"unplansettleamt\":113,\"unplansettlelocamt\":113}]}],"
                + "\"cas_paybill\":[{\"id\":2,\"org\":1,\"currency\":1,\"entry\":[{\"id\":21,\"e_unsettledamt\":30}]}]}");
        // a source already settled in part: its settlement is undone and it is settled against its write-off in full
        host.execute("call ApPaySettleService settle [{\"ap_finapbill\":[1]},{\"cas_paybill\":[2]},{},\"auto\"]");

        // One parameter, for source bill 1, using the two-argument push.
        List<Object> ids = new ApWriteOffServiceImpl().assignBillPush("ap_finapbill",
                Collections.singletonList(new AssignBillPushParam(1L)));

        // Exactly one write-off bill is made. It is audited (C), flagged iswrittenoff and linked
        // to AP1 by id and by number.
        assertEquals(1, ids.size());
        DynamicObject writeOff = BusinessDataServiceHelper.loadSingle(ids.get(0), "ap_finapbill");
        assertTrue(writeOff.getBoolean("iswrittenoff"));
        assertEquals("C", writeOff.getString("billstatus"));
        assertEquals(1L, writeOff.getLong("sourcebillid"));
        assertEquals("AP1", writeOff.getString("sourcebillno"));
        // The header total of 113 and amount of 100 come back as -113 and -100.
        assertEquals(0, new BigDecimal("-113").compareTo(writeOff.getBigDecimal("pricetaxtotal")));
        assertEquals(0, new BigDecimal("-100").compareTo(writeOff.getBigDecimal("amount")));
        DynamicObject row = writeOff.getDynamicObjectCollection("detailentry").get(0);
        // The quantity and base quantity of 2 become -2 and the total becomes -113. The row keeps
        // the id of source row 11.
        assertEquals(0, new BigDecimal("-2").compareTo(row.getBigDecimal("quantity")));
        assertEquals(0, new BigDecimal("-2").compareTo(row.getBigDecimal("e_baseunitqty")));
        assertEquals(0, new BigDecimal("-113").compareTo(row.getBigDecimal("e_pricetaxtotal")));
        assertEquals(11L, row.getLong("e_sourcebillentryid"));
        // its payment plan is the source's negated, settled against the source as its rows are
        DynamicObject writeOffPlan = writeOff.getDynamicObjectCollection("planentity").get(0);
        // The plan total is negated to -113, and nothing is left open to settle on it.
        assertEquals(0, new BigDecimal("-113").compareTo(writeOffPlan.getBigDecimal("planpricetax")));
        assertEquals(0, BigDecimal.ZERO.compareTo(writeOffPlan.getBigDecimal("unplansettleamt")));
        DynamicObject source = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        // The source is marked as written off.
        assertTrue(source.getBoolean("hadwrittenoff"));
        // settled against its write-off, the source's plan row is closed too (nothing left to apply for payment)
        DynamicObject plan = source.getDynamicObjectCollection("planentity").get(0);
        // The source plan row is closed: its 113 has been settled and nothing is left open.
        assertEquals(0, BigDecimal.ZERO.compareTo(plan.getBigDecimal("unplansettleamt")));
        assertEquals(0, new BigDecimal("113").compareTo(plan.getBigDecimal("plansettledamt")));
        // The write-off row has settled -113, the negation of the source's full 113.
        assertEquals(0, new BigDecimal("-113").compareTo(writeOff.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("settledamt")));
        // The payment bill is back at its loaded 30 unsettled, so none of it stays applied to the
        // source.
        assertEquals(0, new BigDecimal("30").compareTo(BusinessDataServiceHelper.loadSingle(2L, "cas_paybill")
                .getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt")));
    }
}
