/*
 * Tests adjusting finance payables to the amounts of their invoices and rolling that back through
 * InvoiceAdjustDiffService from the factory. bill builds a payable of amount 500, tax 65 and total
 * 565 in two rows, 100/13/113 and 400/52/452, plus one invoice row with the given amounts. The
 * test first pre-validates both bills, then adjusts them, then rolls one back, reading amounts off
 * the same in-memory objects throughout.
 */
package kd.fi.ap.business.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.enums.InvoiceAdjustFilterEnum;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/** Adjusting a payable to the amounts of its invoices (and rolling the difference back). */
class InvoiceAdjustDiffServiceTest {

    /**
     * Row ids are the bill id with 1, 2 or 9 appended and the invoice id is 9 followed by the bill
     * id, so bill 31 refers to invoice 931.
     */
    private static String bill(int id, String invAmount, String invTax, String invPriceTax) {
        return "{\"id\":" + id + ",\"billno\":\"AP-" + id + "\",\"billstatus\":\"A\",\"org\":1,\"currency\":7,\"basecurrency\":7,"
                + "\"exchangerate\":1,\"quotation\":\"0\",\"amount\":500,\"amountbase\":500,\"tax\":65,\"taxlocamt\":65,"
                + "\"pricetaxtotal\":565,\"pricetaxtotalbase\":565,\"unsettleamount\":565,\"unsettleamountbase\":565,"
                + "\"unverifyamount\":500,\"detailentry\":["
                + "{\"id\":" + id + "1,\"e_amount\":100,\"e_tax\":13,\"e_pricetaxtotal\":113,\"e_amountbase\":100,"
                + "\"e_taxlocalamt\":13,\"e_pricetaxtotalbase\":113},"
                + "{\"id\":" + id + "2,\"e_amount\":400,\"e_tax\":52,\"e_pricetaxtotal\":452,\"e_amountbase\":400,"
                + "\"e_taxlocalamt\":52,\"e_pricetaxtotalbase\":452}],"
                + "\"inventry\":[{\"id\":" + id + "9,\"invid\":9" + id + ",\"i_srctype\":\"3\",\"i_amount\":" + invAmount
                + ",\"i_tax\":" + invTax + ",\"i_pricetaxtotal\":" + invPriceTax + "}]}";
    }

    private static DynamicObject[] load() {
        // Loaded order is not relied on; the test picks bills by id.
        return BusinessDataServiceHelper.load("ap_finapbill", "id", new QFilter[]{new QFilter("id", "in", new Long[]{31L, 32L})});
    }

    private static InvoiceAdjustDiffService service() {
        return (InvoiceAdjustDiffService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOCIEADJUST.getValue());
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "expected " + expected + " got " + actual);
    }

    @Test
    void differenceWithinRangeGoesOnTheRowWithTheLargestTaxAndRollsBack() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // AP-31's invoice is 505/65/570, 5 above the bill in amount and total; AP-32's is
        // 500/65/585, 20 above in total only. With ap022_condition at 10 only AP-32 is expected to
        // be refused as out of range.
        host.loadData("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2,\"priceprecision\":4}],"
                + "\"arap_appparameter\":[{\"appid\":\"ap\",\"org\":1,\"paramkey\":\"ap_024\",\"paramvalue\":true},"
                + "{\"appid\":\"ap\",\"org\":1,\"paramkey\":\"ap_022\",\"paramvalue\":true},"
                + "{\"appid\":\"ap\",\"org\":1,\"paramkey\":\"ap022_condition\",\"paramvalue\":10}],"
                + "\"ap_finapbill\":[" + bill(31, "505", "65", "570") + "," + bill(32, "500", "65", "585") + "]}");

        DynamicObject[] bills = load();
        Map<InvoiceAdjustFilterEnum, Set<String>> refused = service()
                .preValidateFinApBills(bills, new InvoiceAdjustParam(InvoiceAdjustEnum.ADJUST));
        assertEquals(1, refused.get(InvoiceAdjustFilterEnum.DATANOTINRANGE).size());
        assertTrue(refused.get(InvoiceAdjustFilterEnum.DATANOTINRANGE).contains("AP-32"));

        // Both bills go to the adjustment, yet AP-32's total stays 565 afterwards, so the
        // out-of-range bill is skipped here as well.
        service().executeAdjustDiff(bills, new InvoiceAdjustParam(InvoiceAdjustEnum.ADJUST));
        DynamicObject adjusted = bills[0].getLong("id") == 31L ? bills[0] : bills[1];
        DynamicObject untouched = adjusted == bills[0] ? bills[1] : bills[0];
        // Row index 1 is the 400 row, whose tax 52 is above row 0's 13, so it takes the difference
        // of 5: amount 405, total 457, both diff fields 5 and base 457 at rate 1. Row 0 keeps 100,
        // and the header becomes 505, 570 and unsettled 570.
        DynamicObject row = adjusted.getDynamicObjectCollection("detailentry").get(1);
        assertAmount("405", row.get("e_amount"));
        assertAmount("457", row.get("e_pricetaxtotal"));
        assertAmount("5", row.get("e_amountdiffamt"));
        assertAmount("5", row.get("e_pricetaxdiffamt"));
        assertAmount("457", row.get("e_pricetaxtotalbase"));
        assertAmount("100", adjusted.getDynamicObjectCollection("detailentry").get(0).get("e_amount"));
        assertAmount("505", adjusted.get("amount"));
        assertAmount("570", adjusted.get("pricetaxtotal"));
        assertAmount("570", adjusted.get("unsettleamount"));
        assertAmount("565", untouched.get("pricetaxtotal"));

        // Rollback on the adjusted bill alone; the same row object is read again, so the service
        // changes the passed objects in place: amount back to 400, diff 0, total 565.
        service().executeAdjustDiff(new DynamicObject[]{adjusted}, new InvoiceAdjustParam(InvoiceAdjustEnum.ROLLBACK));
        assertAmount("400", row.get("e_amount"));
        assertAmount("0", row.get("e_pricetaxdiffamt"));
        assertAmount("565", adjusted.get("pricetaxtotal"));
    }
}
