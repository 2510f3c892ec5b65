/*
 * Integration tests that boot an in-memory host, load a fixed data set, push invoice 21 to a
 * finance payable, and then check both the saved payable and the amounts written back to the
 * invoice. Each test reboots from a cleared store, so none depends on another test's data.
 */
package kd.fi.ap.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
import kd.bos.exception.KDBizException;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Pushing an invoice to a finance payable (InvoiceToFinApConvertPlugin). */
class InvoiceToFinApConvertPluginTest {

    /**
     * Fixture: organization 1 with a currency of two decimals, supplier 5 whose receiving supplier
     * is 6, the ap_025 parameter off, and one invoice 21 in status C with a single row of 10 units
     * at 10 and 13% tax, so 100 + 13 = 113, all of it unrelated.
     */
    private static final String BASE = "\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\",\"fisbankroll\":true,\"enable\":\"1\"}],"
            + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2,\"priceprecision\":4}],"
            + "\"bd_exratetable\":[{\"id\":3,\"number\":\"ER\",\"name\":\"ER\"}],"
            + "\"bd_supplier\":[{\"id\":5,\"number\":\"V5\",\"name\":\"Supp 5\",\"receivingsupplierid\":6},"
            + "{\"id\":6,\"number\":\"V6\",\"name\":\"Supp 6\"}],"
            + "\"bd_measureunits\":[{\"id\":71,\"number\":\"PCS\",\"name\":\"pcs\",\"precision\":2}],"
            + "\"bd_material\":[{\"id\":81,\"number\":\"M81\",\"name\":\"Mat 81\",\"baseunit\":71}],"
            + "\"arap_appparameter\":[{\"appid\":\"ap\",\"org\":1,\"paramkey\":\"ap_025\",\"paramvalue\":false}],"
            + "\"ap_init\":[{\"id\":91,\"org\":1,\"standardcurrency\":7,\"exratetable\":3,\"startdate\":\"2026-01-01\","
            + "\"currentdate\":\"2026-12-01\"}],"
            + "\"ap_invoice\":[{\"id\":21,\"billno\":\"INV-1\",\"billstatus\":\"C\",\"org\":1,\"currency\":7,\"basecurrency\":7,"
            + "\"exchangerate\":1,\"asstacttype\":\"bd_supplier\",\"asstact\":5,\"pricetaxtotal\":113,\"unrelatedamt\":113,"
            + "\"entry\":[{\"id\":211,\"material\":81,\"measureunit\":71,\"e_baseunit\":71,\"quantity\":10,\"price\":10,"
            + "\"actpricetax\":11.3,\"taxrate\":13,\"e_amount\":100,\"e_tax\":13,\"e_pricetaxtotal\":113,\"e_unrelatedamt\":113}]}]";

    /**
     * The store is cleared before booting and the log output is discarded; extra is spliced after
     * BASE inside the same JSON object, so it must start with a comma.
     */
    private static void boot(String extra) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(1L);
        host.boot();
        host.loadData("{" + BASE + extra + "}");
    }

    /**
     * Pushes invoice 21 and saves the result in one call.
     */
    private static ConvertOperationResult push() {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("ap_invoice");
        args.setTargetEntityNumber("ap_finapbill");
        args.setSelectedRows(Collections.singletonList(new ListSelectedRow(21L)));
        return ConvertServiceHelper.pushAndSave(args);
    }

    /**
     * compareTo ignores scale, so 113 matches 113.00; actual must be a BigDecimal, or the cast
     * fails.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "expected " + expected + " got " + actual);
    }

    @Test
    void pushedPayableGetsLocalAmountsOpenAmountsAndPlan() {
        boot("");
        ConvertOperationResult result = push();
        assertTrue(result.isSuccess(), result.getMessage());
        // Reloads the saved payable from storage rather than reading it from the conversion
        // result.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(result.getTargetDataEntities().get(0).getPkValue(), "ap_finapbill");
        assertEquals(21L, bill.getLong("sourcebillid"));
        assertEquals("A", bill.getString("billstatus"));
        // the invoice-only payable takes the supplier's receiving supplier
        assertEquals(6L, bill.getLong("receivingsupplierid.id"));
        DynamicObject row = bill.getDynamicObjectCollection("detailentry").get(0);
        // a priced row stays a priced row: its tax-inclusive price is the invoice row's
        assertAmount("11.3", row.get("pricetax"));
        assertFalse(row.getBoolean("ispresent"));
        // The exchange rate is 1, so the local figures equal the bill-currency ones: a total of
        // 113 and tax of 13.
        assertAmount("113", row.get("e_pricetaxtotalbase"));
        assertAmount("13", row.get("e_taxlocalamt"));
        // The unsettled amount and the unverified quantity both start at the full row, 113 and 10
        // units.
        assertAmount("113", row.get("unsettleamt"));
        assertAmount("10", row.get("unverifyquantity"));
        // The header sums the single row: 113 with tax, 100 without, and one plan row carrying all
        // 113.
        assertAmount("113", bill.get("pricetaxtotal"));
        assertAmount("100", bill.get("amount"));
        assertAmount("113", bill.getDynamicObjectCollection("planentity").get(0).get("planpricetax"));
        // one invoice row naming the invoice, with the tax rate of its rows
        DynamicObject invRow = bill.getDynamicObjectCollection("inventry").get(0);
        assertEquals(21L, invRow.getLong("invid"));
        assertEquals("2", invRow.getString("i_srctype"));
        assertAmount("113", invRow.get("i_usedamt"));
        assertAmount("13", invRow.get("i_taxrate"));
    }

    @Test
    void theRuleRefusesADraftAndItsWriteBackHoldsTheInvoiceUntilThePayableIsDeleted() {
        boot("");
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(21L, "ap_invoice");
        invoice.set("billstatus", "A");
        // Saving the invoice in status A first shows that the push rule rejects it through a
        // failed result, not an exception.
        SaveServiceHelper.save(new DynamicObject[]{invoice});
        ConvertOperationResult draft = push();
        assertFalse(draft.isSuccess());
        assertTrue(draft.getMessage().startsWith("INV-1 does not meet the condition"), draft.getMessage());
        invoice.set("billstatus", "C");
        invoice.set("businesssource", " "); // the blank source the import writes
        SaveServiceHelper.save(new DynamicObject[]{invoice});
        // With status C and a blank source the push succeeds, and the payable's id is kept for the
        // delete at the end.
        Object payableId = push().getTargetDataEntities().get(0).getPkValue();
        // saving the payable moved the row's 113 from unrelated to related
        invoice = BusinessDataServiceHelper.loadSingle(21L, "ap_invoice");
        assertAmount("0", invoice.get("unrelatedamt"));
        assertAmount("113", invoice.getDynamicObjectCollection("entry").get(0).get("e_relatedamt"));
        assertAmount("0", invoice.getDynamicObjectCollection("entry").get(0).get("e_unrelatedamt"));
        // Nothing is left unrelated, so a second push fails, and unaudit is blocked with a message
        // that the invoice is linked to a finance payable.
        assertFalse(push().isSuccess());
        assertTrue(OperationServiceHelper.executeOperate("unaudit", "ap_invoice", new Object[]{21L}, null).getMessage()
                .contains("已关联财务应付单"));
        // deleting the payable gives it back
        assertTrue(OperationServiceHelper.executeOperate("delete", "ap_finapbill", new Object[]{payableId}, null).isSuccess());
        invoice = BusinessDataServiceHelper.loadSingle(21L, "ap_invoice");
        assertAmount("113", invoice.get("unrelatedamt"));
        assertAmount("0", invoice.getDynamicObjectCollection("entry").get(0).get("e_relatedamt"));
        assertAmount("113", invoice.getDynamicObjectCollection("entry").get(0).get("e_unrelatedamt"));
    }

    @Test
    void onlyTheRowsNotYetRelatedArePushed() {
        boot("");
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(21L, "ap_invoice");
        // The existing row is marked fully related, and a new row of 109 is added as the only open
        // amount, with the header's unrelated amount set to match.
        invoice.getDynamicObjectCollection("entry").get(0).set("e_unrelatedamt", BigDecimal.ZERO);
        DynamicObject open = invoice.getDynamicObjectCollection("entry").addNew();
        open.set("quantity", BigDecimal.ONE);
        open.set("e_pricetaxtotal", new BigDecimal("109"));
        open.set("e_unrelatedamt", new BigDecimal("109"));
        invoice.set("unrelatedamt", new BigDecimal("109"));
        SaveServiceHelper.save(new DynamicObject[]{invoice});
        ConvertOperationResult result = push();
        // Only the open row reaches the payable, giving 109 rather than 113 + 109, and the related
        // row stays at zero.
        assertAmount("109", BusinessDataServiceHelper.loadSingle(result.getTargetDataEntities().get(0).getPkValue(), "ap_finapbill").get("pricetaxtotal"));
        assertAmount("0", BusinessDataServiceHelper.loadSingle(21L, "ap_invoice").getDynamicObjectCollection("entry").get(0).get("e_unrelatedamt"));
    }

    @Test
    void invoiceWithAnOpenReplacementIsRefused() {
        // Adds a replacement application R-1 in status B whose old-invoice row names invoice 21.
        boot(",\"ap_replaceinvapply\":[{\"id\":41,\"billno\":\"R-1\",\"billstatus\":\"B\",\"org\":1,"
                + "\"oldinventry\":[{\"id\":411,\"o_invid\":21}]}]");
        // Unlike the draft case, this refusal is thrown as a KDBizException, and the store then
        // holds no payable at all.
        KDBizException e = assertThrows(KDBizException.class, InvoiceToFinApConvertPluginTest::push);
        assertTrue(e.getMessage().startsWith("收票单满足以下条件时才允许确认应付"), e.getMessage());
        assertTrue(BusinessDataServiceHelper.load("ap_finapbill", "id", null).length == 0);
    }
    @Test
    void anOrgThatNeverSetTheLineTypeParameterPushesWithoutLineTypes() {
        boot("");
        // the check-box parameter ap_025 left at its default (off): no stored value
        for (DynamicObject parameter : MemoryStore.all("arap_appparameter")) {
            // Removing every stored parameter leaves the organization with no ap_025 value, so the
            // default applies.
            MemoryStore.remove("arap_appparameter", parameter.getPkValue());
        }
        ConvertOperationResult result = push();
        assertTrue(result.isSuccess(), result.getMessage());
        // The push still succeeds with the full 113.
        assertAmount("113", BusinessDataServiceHelper.loadSingle(result.getTargetDataEntities().get(0).getPkValue(), "ap_finapbill").get("pricetaxtotal"));
    }
}
