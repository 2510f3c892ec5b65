/*
 * Pushes one finance payable through the conversion service into an invoice, reloads the saved
 * invoice and checks the amounts and header fields the conversion fills in. Both tests go through
 * push, which resets the in-memory store, boots a host, loads the JSON fixture and converts source
 * bill 31. The fixture holds one foreign-currency row of 100 plus 13 tax at a rate of 7.2. Each
 * expected local amount is that row either multiplied or divided by 7.2, depending on the
 * quotation flag.
 */
package kd.fi.ap.formplugin.botp.cv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/** A finance payable pushed to an invoice; InvoiceConvertPlugin fixes up the ap_invoice target. */
class InvoiceConvertPluginTest {

    /**
     * Fixture JSON keyed by entity. Bill 31 is in currency 8 with base currency 7. Its single
     * detail row carries both a discount rate of 2 and a discount amount of 5, and the tests
     * expect discounts built from the rate and the quantity.
     */
    private static final String DATA = "{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
            + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2},"
            + "{\"id\":8,\"number\":\"USD\",\"name\":\"USD\",\"amtprecision\":2}],"
            + "\"bd_invoicetype\":[{\"id\":44,\"number\":\"4\",\"name\":\"SP\"}],"
            + "\"bd_supplier\":[{\"id\":5,\"number\":\"V5\",\"name\":\"Supp 5\"}],"
            + "\"ap_finapbill\":[{\"id\":31,\"billno\":\"AP-1\",\"billstatus\":\"C\",\"org\":1,\"currency\":8,\"basecurrency\":7,"
            + "\"exchangerate\":7.2,\"quotation\":\"0\",\"isincludetax\":false,\"asstacttype\":\"bd_supplier\",\"asstact\":5,"
            + "\"detailentry\":[{\"id\":311,\"quantity\":10,\"taxrate\":13,\"discountmode\":\"TOTAL\",\"discountrate\":2,"
            + "\"discountamount\":5,\"e_amount\":100,\"e_tax\":13,\"e_pricetaxtotal\":113}]}]}";

    /**
     * Compares with compareTo, so a stored 720.00 matches "720". A value that is not a BigDecimal
     * fails with a cast error instead of this assertion message.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "expected " + expected + " got " + actual);
    }

    private static DynamicObject push(String data) {
        // The print stream writes into a byte buffer that is never read, so host output stays off
        // the console.
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        // Clearing before boot keeps data saved by an earlier test out of this one.
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(1L);
        host.boot();
        host.loadData(data);
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("ap_finapbill");
        args.setTargetEntityNumber("ap_invoice");
        // 31 is the id of the only ap_finapbill in the fixture, so another id would leave nothing
        // to push.
        args.setSelectedRows(Collections.singletonList(new ListSelectedRow(31L)));
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(args);
        // The failure text is the conversion's own message, so a refused push shows its reason.
        assertTrue(result.isSuccess(), result.getMessage());
        // Loading by primary key reads the invoice back from the store, so the checks see what was
        // saved rather than the conversion's in-memory object.
        return BusinessDataServiceHelper.loadSingle(result.getTargetDataEntities().get(0).getPkValue(), "ap_invoice");
    }

    @Test
    void dividingQuotationAndTaxInclusiveDiscount() {
        // The replace needs the quotation and tax-included fields to appear in DATA as this exact
        // adjacent text. If that text changes, the call returns DATA unchanged and this test
        // silently runs the multiplying case.
        DynamicObject inv = push(DATA.replace("\"quotation\":\"0\",\"isincludetax\":false", "\"quotation\":\"1\",\"isincludetax\":true"));
        DynamicObject row = inv.getDynamicObjectCollection("entry").get(0);
        // quotation 1 divides: 100 / 7.2, 113 / 7.2
        assertAmount("13.89", row.get("e_amountbase"));
        // 113 / 7.2 = 15.694..., rounded to the currency's two decimals.
        assertAmount("15.69", row.get("e_pricetaxtotalbase"));
        // The header total equals the row's because the bill has a single row.
        assertAmount("15.69", inv.get("pricetaxtotalbase"));
        // tax included: 2 x 10
        assertAmount("20", row.get("discountamt"));
    }

    @Test
    void pushedInvoiceGetsLocalAmountsOpenAmountsBuyerAndDeduction() {
        DynamicObject inv = push(DATA);
        DynamicObject row = inv.getDynamicObjectCollection("entry").get(0);
        // local amounts multiply by the rate (quotation 0)
        assertAmount("720", row.get("e_amountbase"));
        assertAmount("813.6", row.get("e_pricetaxtotalbase"));
        // The row's unrelated amount starts at its full price-tax total in the bill currency.
        assertAmount("113", row.get("e_unrelatedamt"));
        // whole-bill discount, tax excluded: 2 x 10 x 1.13
        assertAmount("22.6", row.get("discountamt"));
        // Header amounts are the sums over the single row: 100, 13 and 113 in the bill currency.
        assertAmount("100", inv.get("amount"));
        assertAmount("720", inv.get("amountbase"));
        assertAmount("13", inv.get("tax"));
        assertAmount("113", inv.get("pricetaxtotal"));
        assertAmount("813.6", inv.get("pricetaxtotalbase"));
        assertAmount("113", inv.get("unmatchamt"));
        assertAmount("113", inv.get("unrelatedamt"));
        // The buyer name comes from org 1 and the counterpart name from supplier 5 of the fixture.
        assertEquals("Org 1", inv.getString("buyername"));
        assertEquals("Supp 5", inv.getString("asstactname"));
        assertTrue(inv.getBoolean("istaxdeduction"));
        // The invoice keeps the id of the payable it was pushed from.
        assertEquals(31L, inv.getLong("sourcebillid"));
    }
}
