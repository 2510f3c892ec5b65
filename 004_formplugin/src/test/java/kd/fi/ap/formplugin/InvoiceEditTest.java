/*
 * Exercises the ap_invoice edit form and its seller dialog with HostRunner text commands such as
 * "set field value row", "click", "confirm" and "do" against a MemoryStore seeded per test. Each
 * test loads the shared BASE data plus its own JSON fragment through host(). It then checks init
 * defaults, row and header amount arithmetic, percent discounts, the hidden or refused match
 * button, seller data handed back to the invoice, and push-and-save to a payable.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.host.HostRunner;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The invoice edit screens (InvoiceEdit on ApBaseEdit, InvoiceEdit4Fin, InvoiceSellerEdit). */
class InvoiceEditTest {

    /**
     * BASE is a run of JSON members without braces or a trailing comma, and host() wraps it in
     * braces. Each extra fragment must therefore start with a comma, or be empty.
     */
    private static final String BASE = "\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\",\"fisbankroll\":true,"
            + "\"fispurchase\":true,\"enable\":\"1\"}],"
            + "\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
            + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2,\"priceprecision\":4}],"
            + "\"bd_exratetable\":[{\"id\":3,\"number\":\"ER\",\"name\":\"ER\"}],"
            + "\"bd_supplier\":[{\"id\":5,\"number\":\"V5\",\"name\":\"Supp 5\"}],"
            + "\"ap_init\":[{\"id\":91,\"org\":1,\"standardcurrency\":7,\"exratetable\":3,\"startdate\":\"2026-01-01\","
            + "\"currentdate\":\"2026-12-01\"}]";

    /**
     * Clears the store and sets user 1 before boot, so the permission row with holder "1" applies
     * and no data survives from another test.
     */
    private static HostRunner host(String data) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(1L);
        host.boot();
        host.loadData("{" + BASE + data + "}");
        return host;
    }

    /**
     * Compares with compareTo so scale is ignored: "6.5" matches 6.50.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "expected " + expected + " got " + actual);
    }

    @Test
    void newInvoiceTakesInitDefaultsRowAmountsSumToHeaderAndMatchIsRefusedByLicence() throws Exception {
        HostRunner host = host("");
        host.execute("open ap_invoice");
        IDataModel model = host.getView().getModel();
        DynamicObject bill = model.getDataEntity();
        assertEquals(1L, bill.getLong("org.id"));
        assertEquals(1L, bill.getLong("purorg.id"));
        assertEquals(7L, bill.getLong("currency.id"));
        assertEquals(3L, bill.getLong("exratetable.id"));
        // Currency 7 is ap_init's standard currency, so the rate is 1.
        assertAmount("1", bill.get("exchangerate"));
        model.createNewEntryRow("entry");
        // The row index is the last word of each set command. With tax excluded, price is net: 10
        // x 5 = 50, 13% of 50 = 6.5, and the total is 56.5.
        host.execute("set isincludetax false");
        host.execute("set taxrate 13 0");
        host.execute("set quantity 10 0");
        host.execute("set price 5 0");
        assertAmount("50", model.getValue("e_amount", 0));
        assertAmount("6.5", model.getValue("e_tax", 0));
        assertAmount("56.5", model.getValue("e_pricetaxtotal", 0));
        // With one row, the header total and unrelated amount both equal that row's 56.5.
        assertAmount("56.5", bill.get("pricetaxtotal"));
        assertAmount("56.5", bill.get("unrelatedamt"));
        // a row's discount mode is its own: the row holds it, as saving and pushing read it, and row 0 keeps its amounts
        model.createNewEntryRow("entry");
        // Row 1 gives 10 x 5 = 50, less 20% = 40, tax 5.2 and a total of 45.2. Row 0 must stay at
        // 56.5.
        for (String command : new String[]{"set taxrate 13 1", "set quantity 10 1", "set price 5 1",
            "set discountmode PERCENT 1", "set discountrate 20 1"}) {
            host.execute(command);
        }
        assertAmount("45.2", model.getValue("e_pricetaxtotal", 1));
        assertAmount("56.5", model.getValue("e_pricetaxtotal", 0));
        assertAmount("6.5", model.getValue("e_tax", 0));
        assertEquals("PERCENT", model.getEntryEntity("entry").get(1).getString("discountmode"));
        // Row 0 never had a discount mode set, so it reads as an empty string.
        assertEquals("", model.getEntryEntity("entry").get(0).getString("discountmode"));
        // a business type chosen on a new invoice with rows asks first; cancel keeps the rows and the type it had
        host.execute("set biztype PUR");
        host.execute("confirm cancel");
        assertEquals("", bill.getString("biztype"));
        assertEquals(2, model.getEntryRowCount("entry"));
        // the licence stand-in refuses: the match button stays hidden
        assertEquals(Boolean.FALSE, host.getView().getVisibleStates().get("bar_invmatch"));
    }

    @Test
    void percentDiscountKeepsItsRateOnQuantityAndTaxRateAndTakesItFromAnEnteredAmount() throws Exception {
        HostRunner host = host("");
        host.execute("open ap_invoice");
        IDataModel model = host.getView().getModel();
        model.createNewEntryRow("entry");
        // The discount is set before quantity and tax rate are changed. The asserts check that the
        // 10 percent rate survives both later changes.
        for (String command : new String[]{"set isincludetax false", "set taxrate 6 0", "set quantity 4 0", "set price 25 0",
            "set discountmode PERCENT 0", "set discountrate 10 0", "set quantity 5 0", "set taxrate 13 0"}) {
            host.execute(command);
        }
        // 5 x 22.5 = 112.5, tax 14.63, total 127.13
        assertAmount("10", model.getValue("discountrate", 0));
        // 112.5 x 13% = 14.625, which shows as 14.63 at two decimals, so the total is 112.5 +
        // 14.63 = 127.13.
        assertAmount("127.13", model.getValue("e_pricetaxtotal", 0));
        // the discount amount is tax inclusive: 28.25 of 5 x 28.25 is 20 percent
        host.execute("set discountamt 28.25 0");
        assertAmount("20", model.getValue("discountrate", 0));
        // Gross at 13% is 25 x 1.13 = 28.25 a unit, or 141.25 for 5. Less the 28.25 discount that
        // leaves 113.
        assertAmount("113", model.getValue("e_pricetaxtotal", 0));
        assertAmount("28.25", model.getValue("discountamt", 0));
        // a tax inclusive row keeps its total 109: 27.25 is 20 percent of 109 + 27.25, as PERCENT 20 gives it
        host.execute("set isincludetax true");
        model.createNewEntryRow("entry");
        for (String command : new String[]{"set taxrate 9 1", "set quantity 5 1", "set e_pricetaxtotal 109 1", "set pricetax 30 1",
            "set discountmode PERCENT 1", "set discountamt 27.25 1"}) {
            host.execute(command);
        }
        // Because the total 109 is kept, price is worked back from it rather than from the entered
        // 30: (109 + 27.25) / 5 = 27.25 a unit gross, and 27.25 / 1.09 = 25 net.
        assertAmount("20", model.getValue("discountrate", 1));
        assertAmount("25", model.getValue("price", 1));
    }

    @Test
    void storedInvoiceMatchIsRefusedByLicenceAndMatchedInvoiceCannotBeAssigned() throws Exception {
        // Invoice 21 is audited and already matched, with all of its 100 still unrelated.
        HostRunner host = host(",\"ap_invoice\":[{\"id\":21,\"billno\":\"INV-1\",\"billstatus\":\"C\",\"org\":1,"
                + "\"currency\":7,\"invoicetype\":\"SP\",\"asstacttype\":\"bd_supplier\",\"asstact\":5,"
                + "\"ismatched\":true,\"pricetaxtotal\":100,\"unrelatedamt\":100}]");
        host.execute("open ap_invoice 21");
        host.execute("click bar_invmatch");
        // the licence stand-in refuses: the match page is not opened
        assertEquals("[error: 没有可用的许可。]", host.getView().getMessages().toString());
        // The refused click requests no match form.
        assertTrue(host.getView().getShownForms().isEmpty());
        // an invoice with match records cannot be assigned to payables
        host.execute("click bar_assign");
        // Messages build up on the view, so index 1 is read: index 0 still holds the refusal from
        // the match click.
        assertEquals("tip: 收票单已存在匹配记录，不允许进行指定应付操作。", host.getView().getMessages().get(1));
        assertTrue(host.getView().getShownForms().isEmpty());
    }

    @Test
    void sellerDialogFillsThePartnerDataAndHandsItBackToTheInvoice() throws Exception {
        // Supplier 6 has two bank rows, and only 62 is flagged as default.
        HostRunner host = host(",\"bd_bebank\":[{\"id\":8,\"number\":\"B8\",\"name\":\"Bank 8\"}],"
                + "\"bd_supplier\":[{\"id\":6,\"number\":\"V6\",\"name\":\"Supp 6\",\"tx_register_no\":\"TX6\","
                + "\"bizpartner_address\":\"Road 6\",\"bizpartner_phone\":\"T6\",\"entry_bank\":[{\"id\":61,\"bankaccount\":\"A61\",\"bank\":8},"
                + "{\"id\":62,\"bankaccount\":\"A62\",\"bank\":8,\"isdefault_bank\":true}]}],"
                + "\"ap_invoice\":[{\"id\":21,\"billno\":\"INV-1\",\"billstatus\":\"A\",\"org\":1,"
                + "\"currency\":7,\"invoicetype\":\"SP\",\"asstacttype\":\"bd_supplier\",\"asstact\":5,\"asstactname\":\"Supp 5\","
                + "\"sellertin\":\"TX5\"}]");
        host.execute("open ap_invoice 21");
        // The click only requests ap_addseller. It is opened with the invoice view as parent so
        // btnok can hand values back to it.
        host.execute("click addseller1");
        FormShowParameter shown = host.getView().getShownForms().get(0);
        assertEquals("ap_addseller", shown.getFormId());
        FormView seller = FormViews.open(shown, host.getView());
        IDataModel model = seller.getModel();
        // The dialog starts from the invoice's current partner name.
        assertEquals("Supp 5", model.getValue("asstactname"));
        model.setValue("asstact", 6L);
        assertEquals("TX6", model.getValue("sellertin"));
        // Choosing supplier 6 fills its tax number, the default bank row A62 rather than the first
        // row A61, and the name of that row's bank 8.
        assertEquals("A62", model.getValue("selleracct"));
        assertEquals("Bank 8", model.getValue("sellerbank"));
        // btnok copies the seller back: asstact and receivablessupp both become 6, along with the
        // name, address and account.
        seller.click("btnok");
        DynamicObject invoice = host.getView().getModel().getDataEntity();
        assertEquals(6L, invoice.getLong("asstact.id"));
        assertEquals(6L, invoice.getLong("receivablessupp.id"));
        assertEquals("Supp 6", invoice.getString("asstactname"));
        assertEquals("Road 6", invoice.getString("selleraddr"));
        assertEquals("A62", invoice.getString("selleracct"));
    }

    @Test
    void invoiceTypeChoosesTheTypeF7AndTheTaxDeduction() throws Exception {
        // Two type records: 44 named SP and 41 named PE. The asserts show the invoicetype value
        // and the F7 record are linked through the record name.
        HostRunner host = host(",\"bd_invoicetype\":[{\"id\":44,\"number\":\"4\",\"name\":\"SP\"},"
                + "{\"id\":41,\"number\":\"1\",\"name\":\"PE\"}]");
        host.execute("open ap_invoice");
        IDataModel model = host.getView().getModel();
        host.execute("set invoicetype SP");
        assertEquals(44L, ((DynamicObject) model.getValue("invoicetypef7")).getLong("id"));
        // SP turns tax deduction on; choosing record 41 switches the type to PE and turns it off.
        assertEquals(Boolean.TRUE, model.getValue("istaxdeduction"));
        host.execute("set invoicetypef7 41");
        assertEquals("PE", model.getValue("invoicetype"));
        assertEquals(Boolean.FALSE, model.getValue("istaxdeduction"));
        // a type without an invoice type record clears the F7
        host.execute("set invoicetype OVERSEAS");
        assertEquals(null, model.getValue("invoicetypef7"));
    }

    @Test
    void pushAndSaveMakesThePayableAndKeepsTheStatusTheCloudGave() throws Exception {
        // The cloud record for N1/C1 has status 0, while the stored invoice has status 3.
        HostRunner host = host(",\"rim_invoice\":[{\"id\":901,\"invoiceno\":\"N1\",\"invoicecode\":\"C1\",\"invoicestatus\":\"0\"}],"
                + "\"ap_invoice\":[{\"id\":21,\"billno\":\"INV-1\",\"billstatus\":\"C\",\"org\":1,\"currency\":7,"
                + "\"basecurrency\":7,\"exchangerate\":1,\"invoiceno\":\"N1\",\"invoicecode\":\"C1\",\"invoicestatus\":\"3\","
                + "\"asstacttype\":\"bd_supplier\",\"asstact\":5,\"pricetaxtotal\":113,\"unrelatedamt\":113,"
                + "\"entry\":[{\"quantity\":10,\"price\":10,\"pricetax\":11.3,\"taxrate\":13,\"e_amount\":100,\"e_tax\":13,"
                + "\"e_pricetaxtotal\":113,\"e_unrelatedamt\":113}]}]");
        host.execute("open ap_invoice 21");
        host.execute("do pushandsave");
        // After push-and-save the invoice shows the cloud's status 0, not its own stored 3.
        assertEquals("0", host.getView().getModel().getValue("invoicestatus"));
        // A null filter loads every payable. Exactly one exists, sourced from invoice 21 and
        // carrying its 113 total.
        DynamicObject[] payables = BusinessDataServiceHelper.load("ap_finapbill", "sourcebillid,pricetaxtotal", null);
        assertEquals(1, payables.length);
        assertEquals(21L, payables[0].getLong("sourcebillid"));
        assertAmount("113", payables[0].get("pricetaxtotal"));
    }
}
