/*
 * Exercises the submit operation on ap_invoice, with a host booted for each test on the shared
 * reference data in BASE. Invoices come either from the invoice builder, with purchase-order links
 * saved directly through BFTrackerServiceHelper, or from pushOrder, which pushes order 61 and
 * saves a new invoice on every call. The order checks add up every invoice linked to an order row,
 * including invoices that are only saved, and refuse the one that would go past the row's amount.
 * Two tests switch extra checks on through system properties and clear them in finally. The last
 * test drives a form through HostRunner commands, so it reads status from the view's model.
 */
package kd.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Submit of invoices: the invoice type F7 follows the type, duplicates and amounts over the order are refused;
 * cloud invoices pull their images (ApInvoicePullImageECService).
 */
class InvoiceSubmitOpTest {

    /**
     * Invoice types 44 and 42 are named SP and SE. Invoices carry the text type "SP", which submit
     * resolves to record 44. The trailing comma lets each test append more tables.
     */
    private static final String BASE = "\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
            + "\"bd_invoicetype\":[{\"id\":44,\"number\":\"4\",\"name\":\"SP\"},{\"id\":42,\"number\":\"2\",\"name\":\"SE\"}],"
            + "\"bd_currency\":[{\"id\":7,\"number\":\"CNY\",\"name\":\"CNY\"}],"
            + "\"bd_supplier\":[{\"id\":5,\"number\":\"V5\",\"name\":\"S5\"}],";

    /**
     * Host output is discarded, and the store is cleared before boot and loadData so that each
     * test sees only the data it loads.
     */
    private static void boot(String json) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData(json);
    }

    /**
     * Builds a saved invoice (A) for org 1, type SP, currency 7 and supplier 5, with code C1 and
     * the given number. extra must be empty or start with a comma.
     */
    private static String invoice(long id, String invoiceNo, String extra) {
        return "{\"id\":" + id + ",\"billno\":\"INV-" + id + "\",\"billstatus\":\"A\",\"org\":1,\"invoicetype\":\"SP\","
                + "\"currency\":7,\"asstacttype\":\"bd_supplier\",\"asstact\":5,"
                + "\"invoicecode\":\"C1\",\"invoiceno\":\"" + invoiceNo + "\"" + extra + "}";
    }

    private static OperationResult submit(Object... ids) {
        return OperationServiceHelper.executeOperate("submit", "ap_invoice", ids, OperateOption.create());
    }

    @Test
    void submitSetsStatusAndInvoiceTypeF7() {
        boot("{" + BASE + "\"ap_invoice\":[" + invoice(21, "N1", "") + "]}");
        OperationResult result = submit(21L);
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(21L, "ap_invoice");
        assertEquals("B", saved.getString("billstatus"));
        // The invoice type record is found by the name SP, which belongs to record 44.
        assertEquals(44L, saved.getLong("invoicetypef7.id"));
    }

    @Test
    void invoiceNumberUsedByAnotherInvoiceIsRefused() {
        boot("{" + BASE + "\"ap_invoice\":[" + invoice(21, "N1", "") + "," + invoice(22, "N1", "") + ","
                + invoice(23, "N2", "") + "]}");
        // 21 shares code C1 and number N1 with unsubmitted invoice 22, while 23 has N2 of its own.
        // Only 21 is refused, and 23 still moves to B, so the check works per invoice.
        OperationResult result = submit(21L, 23L);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("INV-21"), result.getMessage());
        assertEquals("A", BusinessDataServiceHelper.loadSingle(21L, "ap_invoice").getString("billstatus"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(23L, "ap_invoice").getString("billstatus"));
    }

    @Test
    void invoicesOverTheirPurchaseOrderAmountAreRolledBack() {
        boot("{" + BASE + "\"pm_purorderbill\":[{\"id\":61,\"billno\":\"PO-1\",\"billentry\":[{\"id\":611,\"amountandtax\":100}]}],"
                + "\"ap_invoice\":[" + invoice(21, "N1", ",\"sourcebilltype\":\"pm_purorderbill\",\"entry\":[{\"id\":211,\"e_pricetaxtotal\":60}]") + ","
                + invoice(22, "N2", ",\"sourcebilltype\":\"pm_purorderbill\",\"entry\":[{\"id\":221,\"e_pricetaxtotal\":50}]") + "]}");
        // Both invoices draw on order row 611, which is worth 100. Invoice 21 is only saved, yet
        // its 60 plus invoice 22's 50 makes 110 and is refused, while 50 alone would fit.
        BFTrackerServiceHelper.saveLink(new BFRowId("pm_purorderbill", 61L, 611L), new BFRowId("ap_invoice", 21L, 211L));
        BFTrackerServiceHelper.saveLink(new BFRowId("pm_purorderbill", 61L, 611L), new BFRowId("ap_invoice", 22L, 221L));

        OperationResult result = submit(22L);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("INV-22"), result.getMessage());
        assertEquals("A", BusinessDataServiceHelper.loadSingle(22L, "ap_invoice").getString("billstatus"));

        // 60 + 40 stays within the order's 100
        DynamicObject second = BusinessDataServiceHelper.loadSingle(22L, "ap_invoice");
        // The amount is lowered to 40 and saved directly, without running the submit checks again.
        second.getDynamicObjectCollection("entry").get(0).set("e_pricetaxtotal", new java.math.BigDecimal("40"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{second});
        OperationResult ok = submit(22L);
        assertTrue(ok.isSuccess(), ok.getMessage());
        assertEquals("B", BusinessDataServiceHelper.loadSingle(22L, "ap_invoice").getString("billstatus"));
    }

    /**
     * Pushes order 61 into a new ap_invoice, saves it, asserts that the push succeeded and returns
     * the first target's primary key.
     */
    private static Object pushOrder() {
        kd.bos.entity.botp.runtime.PushArgs args = new kd.bos.entity.botp.runtime.PushArgs();
        args.setSourceEntityNumber("pm_purorderbill");
        args.setTargetEntityNumber("ap_invoice");
        args.setSelectedRows(java.util.Collections.singletonList(new kd.bos.entity.datamodel.ListSelectedRow(61L)));
        kd.bos.entity.botp.runtime.ConvertOperationResult result = kd.bos.servicehelper.botp.ConvertServiceHelper.pushAndSave(args);
        assertTrue(result.isSuccess(), result.getMessage());
        return result.getTargetDataEntities().get(0).getPkValue();
    }

    @Test
    void anInvoicePushedFromTheOrderPassesAndASecondOneOverTheOrderIsRefused() {
        boot("{" + BASE + "\"bd_exratetable\":[{\"id\":3,\"number\":\"ER\"}],"
                + "\"ap_init\":[{\"id\":91,\"org\":1,\"standardcurrency\":7,\"exratetable\":3,\"startdate\":\"2026-01-01\"}],"
                + "\"pm_purorderbill\":[{\"id\":61,\"billno\":\"PO-1\",\"org\":1,\"settleorg\":1,\"invoicesupplier\":5,\"settlecurrency\":7,"
                + "\"billentry\":[{\"id\":611,\"qty\":10,\"price\":10,\"taxrate\":13,\"amount\":100,\"taxamount\":13,\"amountandtax\":113}]}]}");
        Object first = pushOrder();
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(first, "ap_invoice");
        // The pushed invoice gets type record 44, and its total is 113, that is the order's amount
        // of 100 plus tax of 13.
        assertEquals(44L, invoice.getLong("invoicetypef7.id"));
        assertEquals(0, new java.math.BigDecimal("113").compareTo(invoice.getBigDecimal("pricetaxtotal")));
        assertTrue(submit(first).isSuccess());

        // a second invoice of the order's 113 goes over it
        Object second = pushOrder();
        OperationResult refused = submit(second);
        assertTrue(refused.getMessage().contains("累计金额或数量超过来源业务单据"), refused.getMessage());
        assertEquals("A", BusinessDataServiceHelper.loadSingle(second, "ap_invoice").getString("billstatus"));
    }

    @Test
    void forcedAmountCheckRefusesHeadersThatDoNotAddUp() {
        // Invoice 21 adds up: 100 + 13 = 113 on both header and row. Invoice 22's header says 120
        // where 100 + 13 = 113. Invoice 23's header 100/13/113 does not match its row's 90/13/103.
        boot("{" + BASE + "\"ap_invoice\":["
                + invoice(21, "N1", ",\"amount\":100,\"tax\":13,\"pricetaxtotal\":113,\"entry\":[{\"id\":211,\"e_amount\":100,\"e_tax\":13,\"e_pricetaxtotal\":113}]") + ","
                + invoice(22, "N2", ",\"amount\":100,\"tax\":13,\"pricetaxtotal\":120") + ","
                + invoice(23, "N3", ",\"amount\":100,\"tax\":13,\"pricetaxtotal\":113,\"entry\":[{\"id\":231,\"e_amount\":90,\"e_tax\":13,\"e_pricetaxtotal\":103}]") + "]}");
        // The property is set only around this submit, and the finally block removes it so later
        // tests run without the forced check.
        System.setProperty("forceValidateAmt", "true");
        try {
            OperationResult result = submit(21L, 22L, 23L);
            assertFalse(result.isSuccess());
            assertTrue(result.getMessage().contains("收票单“INV-22”：价税合计不等于金额与税额之和。"), result.getMessage());
            assertTrue(result.getMessage().contains("收票单“INV-23”：表头金额、税额、价税合计须分别等于明细之和。"), result.getMessage());
            // Invoice 21 passes and reaches B even though its two neighbours are refused.
            assertEquals("B", BusinessDataServiceHelper.loadSingle(21L, "ap_invoice").getString("billstatus"));
            assertEquals("A", BusinessDataServiceHelper.loadSingle(22L, "ap_invoice").getString("billstatus"));
        } finally {
            System.clearProperty("forceValidateAmt");
        }
    }

    @Test
    void submittedCloudInvoicesPullTheirImages() {
        // Cloud invoice 51 has an image URL and 52 has none. Each is matched to an invoice by its
        // serial.
        boot("{" + BASE + "\"rim_invoice\":[{\"id\":51,\"serialno\":\"S1\",\"invoicecode\":\"C1\",\"invoiceno\":\"N1\","
                + "\"originalgraphurl\":\"img/N1.png\"},{\"id\":52,\"serialno\":\"S2\",\"invoicecode\":\"C1\",\"invoiceno\":\"N2\"}],"
                + "\"ap_invoice\":[" + invoice(21, "N1", ",\"serialno\":\"S1\"") + "," + invoice(22, "N2", ",\"serialno\":\"S2\"") + "]}");
        // The image pull runs only while pullimagexh is set, and the property is cleared even if
        // the submit fails.
        System.setProperty("pullimagexh", "true");
        try {
            OperationResult result = submit(21L, 22L);
            assertTrue(result.isSuccess(), result.getMessage());
        } finally {
            System.clearProperty("pullimagexh");
        }
        // Invoice 21 takes the image URL of cloud invoice 51.
        assertEquals("img/N1.png", BusinessDataServiceHelper.loadSingle(21L, "ap_invoice").getString("originalgraphurl"));
        // the cloud has no image of N2 yet: the call stays to be run again
        assertEquals("unfinished", MemoryStore.all("ap_ectxrecord").get(0).getString("status"));
    }
    @Test
    void aSubmitRefusedOverTheOrderLeavesTheFormsInvoiceSavedAndEditable() throws Exception {
        // The perm_userperm row grants holder "1" every entity and permission item, and the
        // current user is then set to id 1, so the form commands are not refused for lack of
        // rights.
        boot("{" + BASE + "\"bd_exratetable\":[{\"id\":3,\"number\":\"ER\"}],"
                + "\"perm_userperm\":[{\"holder\":\"1\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
                + "\"ap_init\":[{\"id\":91,\"org\":1,\"standardcurrency\":7,\"exratetable\":3,\"startdate\":\"2026-01-01\"}],"
                + "\"pm_purorderbill\":[{\"id\":61,\"billno\":\"PO-1\",\"org\":1,\"settleorg\":1,\"invoicesupplier\":5,\"settlecurrency\":7,"
                + "\"billentry\":[{\"id\":611,\"qty\":10,\"price\":10,\"taxrate\":13,\"amount\":100,\"taxamount\":13,\"amountandtax\":113}]}]}");
        kd.bos.context.RequestContext.get().setCurrUserId(1L);
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        // The pushed invoice is opened in a form view. Its quantity is set to 6, which at 11.3 per
        // unit including tax is 67.8, and it is then submitted.
        host.execute("open ap_invoice " + pushOrder());
        host.execute("set quantity 6 0");
        host.execute("do submit");
        // a second invoice of the whole 113 goes over the order: refused, the form's invoice stays saved (A)
        host.execute("open ap_invoice " + pushOrder());
        host.execute("do submit");
        // The status is read from the form's model, not the store, to show that the open invoice
        // can still be edited.
        assertEquals("A", host.getView().getModel().getValue("billstatus"));
        // so it can be corrected: 6 + 4 of the order's 10 at 11.3 is within its 113
        host.execute("set quantity 4 0");
        host.execute("do submit");
        assertEquals("B", host.getView().getModel().getValue("billstatus"));
    }
}
