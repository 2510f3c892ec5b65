/*
 * Runs the business payable bill's edit form headlessly. Each test boots a fresh HostRunner over
 * the in-memory store, loads BASE plus its own rows and opens ap_busbill. It then drives the form
 * with text commands ("set field value row", "do", "select", "open") and reads the view's model or
 * the bill entity. Amounts are read after the commands, so each assertion sees what the form's own
 * recalculation wrote back into the rows and the header.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.HostRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** The business payable bill's edit screen (BusApBillEdit). */
class BusApBillEditTest {

    /**
     * Rows shared by every test: org 1, a permission row for user 1 on every entity, currency 1
     * with two-digit amounts, pay property 7 marked amount based, and an init row binding org 1 to
     * currency 1. host() wraps this in braces, so an extra fragment must start with a comma or be
     * empty.
     */
    private static final String BASE = "\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\",\"fisbankroll\":true,\"enable\":\"1\"}],"
            + "\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
            + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2,\"priceprecision\":4}],"
            + "\"ap_payproperty\":[{\"id\":7,\"number\":\"P7\",\"name\":\"amount based\",\"isbasedonamt\":true}],"
            + "\"ap_init\":[{\"id\":1,\"org\":1,\"standardcurrency\":1,\"startdate\":\"2026-01-01\",\"currentdate\":\"2026-12-01\"}]";

    /**
     * The store is cleared before boot and load so no rows from an earlier test remain. The
     * current user is set to 1 to match the permission row's holder, and host output goes to a
     * discarded buffer.
     */
    private static HostRunner host(String data) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(1L);
        host.boot();
        host.loadData("{" + BASE + data + "}");
        return host;
    }

    private static void assertAmount(String expected, Object actual) {
        // Uses compareTo rather than equals, so 56.5 and 56.50 count as the same amount.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "expected " + expected + " got " + actual);
    }

    @Test
    void newBillTakesInitDefaultsAndRowAmountsSumToHeader() throws Exception {
        HostRunner host = host(",\"bd_taxrate\":[{\"id\":31,\"number\":\"T13\",\"name\":\"13%\",\"taxrate\":13}]");
        host.execute("open ap_busbill");
        IDataModel model = host.getView().getModel();
        DynamicObject bill = model.getDataEntity();
        assertEquals(1L, bill.getLong("org_id"));
        assertEquals(1L, bill.getLong("payorg_id"));
        assertEquals(1L, bill.getLong("currency_id"));
        assertEquals("2", bill.getString("billsrctype"));
        model.createNewEntryRow("entry");
        // With tax not included, the unit price is taken as the tax-excluded price.
        host.execute("set isincludetax false");
        host.execute("set taxrateid 31 0");
        host.execute("set e_quantity 10 0");
        host.execute("set e_unitprice 5 0");
        // Traced: 10 × 5 = 50, and 13% of 50 is 6.5, so the row total is 56.5. With a single row,
        // the header's amount, tax, total and uninvoiced amount all equal the row's.
        assertAmount("13", model.getValue("deductiblerate", 0));
        assertAmount("50", model.getValue("e_amount", 0));
        assertAmount("56.5", model.getValue("e_pricetaxtotal", 0));
        assertAmount("50", bill.get("amount"));
        assertAmount("6.5", bill.get("tax"));
        assertAmount("56.5", bill.get("pricetaxtotal"));
        assertAmount("56.5", bill.get("uninvoicedamt"));
    }

    @Test
    void copiedRowAddsToTheHeaderAndALaterEditOfItCountsItsOldAmounts() throws Exception {
        HostRunner host = host("");
        host.execute("open ap_busbill");
        DynamicObject bill = host.getView().getModel().getDataEntity();
        host.execute("set isincludetax false");
        host.execute("do newentry");
        host.execute("set e_taxrate 13 0");
        host.execute("set e_quantity 10 0");
        host.execute("set e_unitprice 5 0");
        host.execute("select entry 0");
        host.execute("do copyentryrow");
        // Row 0 is 10 × 5 = 50 plus 6.5 tax, 56.5 in all; the copied row adds the same again,
        // giving 113.
        assertAmount("113", bill.get("pricetaxtotal"));
        // a later request: the copy's old amounts come off the header again
        host.execute("set e_quantity 20 1");
        // Row 1 is now 20 × 5 = 100 plus 13 tax, 113 in all. The header keeps row 0's 56.5 and
        // 6.5, giving 169.5 and 19.5. Adding the new amounts without first taking off the copy's
        // old 56.5 would give 226 instead.
        assertAmount("19.5", bill.get("tax"));
        assertAmount("169.5", bill.get("pricetaxtotal"));
    }

    @Test
    void quantityRulesRevertRejectedValues() throws Exception {
        HostRunner host = host("");
        host.execute("open ap_busbill");
        IDataModel model = host.getView().getModel();
        model.createNewEntryRow("entry");
        host.execute("set e_quantity 4 0");
        // Zero is refused, and the quantity goes back to 4.
        host.execute("set e_quantity 0 0");
        assertAmount("4", model.getValue("e_quantity", 0));
        // Pay property 7 is the amount-based one in BASE. Under it, 3 is refused as well, and the
        // earlier 4 is restored together with the rule's message.
        host.execute("set payproperty 7");
        host.execute("set e_quantity 3 0");
        assertAmount("4", model.getValue("e_quantity", 0));
        assertTrue(host.getView().getMessages().toString().contains("金额基准业务的数量应为1或-1"));
    }

    @Test
    void toolbarFollowsStatusAndPeriodBillKeepsDefaultToolbar() throws Exception {
        // Three audited bills: 5 is plain, 6 is an adjust bill and 8 is a period bill.
        HostRunner host = host(",\"ap_busbill\":[{\"id\":5,\"billno\":\"B5\",\"billstatus\":\"C\",\"org\":1,\"currency\":1},"
                + "{\"id\":6,\"billno\":\"B6\",\"billstatus\":\"C\",\"org\":1,\"currency\":1,\"isadjust\":true},"
                + "{\"id\":8,\"billno\":\"B8\",\"billstatus\":\"C\",\"org\":1,\"currency\":1,\"isperiod\":true}]");
        host.execute("open ap_busbill 5");
        FormView view = host.getView();
        assertTrue(view.isVisible("bar_unaudit"));
        assertTrue(view.isVisible("bar_woff"));
        assertFalse(view.isVisible("bar_save"));
        host.execute("open ap_busbill 6");
        // The adjust bill hides the unaudit button, and the period bill keeps the save button that
        // bill 5 hides.
        assertFalse(host.getView().isVisible("bar_unaudit"));
        host.execute("open ap_busbill 8");
        assertTrue(host.getView().isVisible("bar_save"));
    }
}
