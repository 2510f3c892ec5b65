/*
 * Checks that JournalService.pushJournals builds journal rows from payable bills and payment bills
 * loaded into an in-memory host. The load helper resets MemoryStore and boots a fresh host before
 * loading each test's JSON. assertAmount compares decimals with compareTo, so a scale difference
 * such as 100 against 100.00 does not fail a check. Each test loads its bills through
 * BusinessDataServiceHelper and asserts on the returned list in order, by source entry id, amount
 * field, org and description.
 */
package kd.fi.ap.business.journal;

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
import kd.fi.arapcommon.journal.JournalService;

/** The journal rows of payables (per detail row or per plan row by the org's settle model) and of prepayments. */
class ApFinBillPushJournalConverterTest {

    /**
     * Called once at the top of each test; clearing before boot drops data left behind by another
     * test.
     */
    private static void load(String json) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData(json);
    }

    /**
     * compareTo returns 0 for equal values of any scale, unlike equals. On a mismatch the message
     * shows the key and the actual value.
     */
    private static void assertAmount(String expected, DynamicObject journal, String key) {
        assertEquals(0, new BigDecimal(expected).compareTo(journal.getBigDecimal(key)), key + " " + journal.get(key));
    }

    @Test
    void payablesGiveOneJournalRowPerDetailRowWhenSettledByMaterialElsePerPlanRow() {
        // Org 1 has parameter ap_003 set to 1 and org 2 has no such row. So AP1 is expected to
        // yield rows per detail entry (11 and 12), while AP2 yields rows per plan entry (22 and
        // 23).
        load("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"},{\"id\":2,\"number\":\"O2\",\"name\":\"Org 2\"}],"
                + "\"arap_appparameter\":[{\"id\":1,\"appid\":\"ap\",\"org\":1,\"paramkey\":\"ap_003\",\"paramvalue\":\"1\"}],"
                + "\"ap_finapbill\":["
                + "{\"id\":1,\"billno\":\"AP1\",\"org\":1,\"bookdate\":\"2026-03-05\",\"pricetaxtotal\":130,"
                + "\"detailentry\":[{\"id\":11,\"e_pricetaxtotal\":100},{\"id\":12,\"e_pricetaxtotal\":30}],"
                + "\"planentity\":[{\"id\":13,\"planpricetax\":130}]},"
                + "{\"id\":2,\"billno\":\"AP2\",\"org\":2,\"bookdate\":\"2026-03-06\",\"pricetaxtotal\":50,"
                + "\"detailentry\":[{\"id\":21,\"e_pricetaxtotal\":50}],"
                + "\"planentity\":[{\"id\":22,\"planpricetax\":20},{\"id\":23,\"planpricetax\":30}]}]}");
        DynamicObject[] bills = {BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill"),
            BusinessDataServiceHelper.loadSingle(2L, "ap_finapbill")};

        List<DynamicObject> journals = new JournalService().pushJournals(bills);

        // Four rows are expected: the two detail rows of AP1 and the two plan rows of AP2.
        assertEquals(4, journals.size());
        // Rows come in bill order, so indexes 0 and 1 belong to AP1 and indexes 2 and 3 to AP2.
        assertEquals(11L, journals.get(0).getLong("sourceentryid"));
        assertAmount("100", journals.get(0), "payableamt");
        assertAmount("30", journals.get(1), "payableamt");
        assertEquals(22L, journals.get(2).getLong("sourceentryid"));
        assertAmount("20", journals.get(2), "payableamt");
        assertAmount("30", journals.get(3), "payableamt");
        assertEquals("fin", journals.get(3).getString("bizdescription"));
    }

    @Test
    void onlyThePrepaidRowsOfAPrepaymentGiveJournalRows() {
        // Type 1 is marked as part payment and type 2 is not. PB5 has header type 1 with one row
        // of each type, and PB6 has header type 2 with a type-1 row.
        load("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"},{\"id\":3,\"number\":\"O3\",\"name\":\"Org 3\"}],"
                + "\"cas_paymentbilltype\":[{\"id\":1,\"number\":\"PRE\",\"name\":\"pre\",\"ispartpayment\":true},"
                + "{\"id\":2,\"number\":\"PAY\",\"name\":\"pay\",\"ispartpayment\":false}],"
                + "\"cas_paybill\":["
                + "{\"id\":5,\"billno\":\"PB5\",\"org\":1,\"paymenttype\":1,\"bizdate\":\"2026-03-05\",\"entry\":["
                + "{\"id\":51,\"settleorg\":3,\"e_paymenttype\":1,\"e_payableamt\":80},"
                + "{\"id\":52,\"settleorg\":3,\"e_paymenttype\":2,\"e_payableamt\":20}]},"
                + "{\"id\":6,\"billno\":\"PB6\",\"org\":1,\"paymenttype\":2,\"entry\":[{\"id\":61,\"settleorg\":3,"
                + "\"e_paymenttype\":1,\"e_payableamt\":70}]}]}");
        DynamicObject[] bills = {BusinessDataServiceHelper.loadSingle(5L, "cas_paybill"),
            BusinessDataServiceHelper.loadSingle(6L, "cas_paybill")};

        List<DynamicObject> journals = new JournalService().pushJournals(bills);

        // Only row 51 qualifies: row 52 has the non-prepayment type, and PB6's header type
        // excludes the whole bill even though its row is type 1.
        assertEquals(1, journals.size());
        assertEquals(51L, journals.get(0).getLong("sourceentryid"));
        assertAmount("80", journals.get(0), "prepaidamt");
        // The journal takes the row's settlement org 3, not the bill's org 1.
        assertEquals(3L, journals.get(0).getLong("org"));
        assertEquals("pay", journals.get(0).getString("bizdescription"));
    }
}
