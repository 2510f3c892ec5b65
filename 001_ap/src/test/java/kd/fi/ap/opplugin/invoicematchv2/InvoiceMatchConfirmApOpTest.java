/*
 * Runs the confirmfinap operation on an ap_invoicematch row in an in-memory host and checks the
 * finance payables it writes. DATA holds one organization, currency and supplier, a default match
 * relation, and a mapping from ap_busbill to ap_invoicematch. It also holds one business payable,
 * one invoice of 113 and match 7 linking them. Each test clears and boots the store, loads DATA or
 * a variant made by string replacement, and confirms match 7. It then queries ap_finapbill to
 * check the detail rows, the inventry row that carries the invoice, and the invoice's remaining
 * unrelated amount.
 */
package kd.fi.ap.opplugin.invoicematchv2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Confirming a match turns the matched business payable into a finance payable that carries the invoice. */
class InvoiceMatchConfirmApOpTest {

    /**
     * Built once at class initialization, so the current user id is read from RequestContext
     * before any test boots a host; the perm_userperm row gives that user a wildcard entity and
     * permission item. Business payable 31, entry 311, totals 113. Invoice 11 is 100 plus 13 tax
     * and fully unrelated. Match 7 pairs invoice entry 111 with entry 311 at 113, in total mode,
     * already audited (C).
     */
    static final String DATA = "{\"perm_userperm\":[{\"holder\":\"" + RequestContext.get().getCurrUserId()
            + "\",\"entitynum\":\"*\",\"permitem\":\"*\"}],"
            + "\"msmod_writeofftype\":[{\"id\":1893666267970144256,\"number\":\"ap_ap\"},"
            + "{\"id\":1893667005572058112,\"number\":\"inv_ap\"},{\"id\":1893666802358029312,\"number\":\"inv_inv\"}],"
            + "\"bos_entityobject\":[{\"id\":\"ap_finapbill\",\"number\":\"ap_finapbill\"},{\"id\":\"ap_invoice\",\"number\":\"ap_invoice\"},"
            + "{\"id\":\"ap_busbill\",\"number\":\"ap_busbill\"},{\"id\":\"ap_invoicematch\",\"number\":\"ap_invoicematch\"}],"
            + "\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
            + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
            + "\"bd_supplier\":[{\"id\":5,\"number\":\"S1\",\"name\":\"Supplier 1\"}],"
            + "\"ap_matchrelation\":[{\"id\":1,\"number\":\"R1\",\"isdefault\":true,\"enable\":\"1\","
            + "\"entry\":[{\"e_matchobject\":\"ap_invoice\",\"e_biztype\":\"amt\"},{\"e_matchobject\":\"ap_busbill\",\"e_biztype\":\"amt\"}]}],"
            + "\"ap_matchmapping\":[{\"id\":10,\"sourcebill\":\"ap_busbill\",\"targetobj\":\"ap_invoicematch\",\"isenable\":true,\"colsmap\":["
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.billno_a\",\"sourcebillcol\":\"billno\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.unmatchtotalamt_a\",\"sourcebillcol\":\"entry.e_pricetaxtotal\"}]}],"
            + "\"ap_busbill\":[{\"id\":31,\"billno\":\"BUS1\",\"org\":1,\"currency\":1,\"billstatus\":\"C\",\"asstacttype\":\"bd_supplier\",\"asstact\":5,"
            + "\"entry\":[{\"id\":311,\"e_pricetaxtotal\":113}]}],"
            + "\"ap_invoice\":[{\"id\":11,\"billno\":\"INV1\",\"org\":1,\"currency\":1,\"basecurrency\":1,\"billstatus\":\"C\",\"invoicestatus\":\"0\","
            + "\"pricetaxtotal\":113,\"tax\":13,\"amount\":100,\"unrelatedamt\":113,\"entry\":[{\"id\":111,\"e_pricetaxtotal\":113,\"e_unrelatedamt\":113}]}],"
            + "\"ap_invoicematch\":[{\"id\":7,\"billno\":\"M1\",\"org\":1,\"billstatus\":\"C\",\"matchmode\":\"total\",\"matchrelation\":1,"
            + "\"invoice_e\":[{\"id_i\":11,\"entryid_i\":111,\"curmatchtotalamt_i\":113}],"
            + "\"matchobjectentry_a\":[{\"billid_a\":31,\"billentryid_a\":311,\"curinvoiceamt_a\":100,\"curinvoicetax_a\":13,"
            + "\"curinvoicetotalamt_a\":113,\"taxrate_a\":13}]}]}";

    @Test
    void confirmMakesAFinancePayableCarryingTheInvoice() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData(DATA);
        // Confirms match 7 alone; getMessage feeds any failure text into the assertion.
        OperationResult result = OperationServiceHelper.executeOperate("confirmfinap", "ap_invoicematch", new Object[]{7L}, OperateOption.create());
        assertTrue(result.isSuccess(), result.getMessage());

        DynamicObjectCollection payables = QueryServiceHelper.query("ap_finapbill", "id", null);
        // One matched business payable must give exactly one finance payable.
        assertEquals(1, payables.size());
        // loadSingle on the queried id returns the full payable with its entry collections, which
        // the id-only query row lacks.
        DynamicObject payable = BusinessDataServiceHelper.loadSingle(payables.get(0).get("id"), "ap_finapbill");
        assertTrue(payable.getBoolean("isinvoicematch"));
        DynamicObject detail = payable.getDynamicObjectCollection("detailentry").get(0);
        // The detail row points back at business entry 311 and carries its 113 total.
        assertEquals(311L, detail.getLong("e_sourcebillentryid"));
        assertEquals(0, new BigDecimal("113").compareTo(detail.getBigDecimal("e_pricetaxtotal")));
        DynamicObjectCollection invEntry = payable.getDynamicObjectCollection("inventry");
        assertEquals(1, invEntry.size());
        assertEquals(11L, invEntry.get(0).getLong("invid"));
        // The inventry row records the whole 113 of invoice 11 as used.
        assertEquals(0, new BigDecimal("113").compareTo(invEntry.get(0).getBigDecimal("i_usedamt")));
        // The invoice's unrelated amount drops from 113 to 0 once all 113 is used.
        assertEquals(0, BigDecimal.ZERO.compareTo(BusinessDataServiceHelper.loadSingle(11L, "ap_invoice").getBigDecimal("unrelatedamt")));
    }

    @Test
    void confirmWithTwoBusinessPayablesNumbersBothFinancePayables() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        // DATA is loaded after boot through chained replaces, each of which rewrites one fragment
        // that occurs once in DATA. String.replace leaves the text unchanged when a fragment is
        // absent, so an edit to DATA can silently break this setup. The invoice becomes 188.5 plus
        // 24.5 tax, 213 in total, and a second match row for 32/321 adds 88.5 plus 11.5 tax.
        host.boot();
        // one invoice of 213 matched with business payables 31 (113) and 32 (100)
        host.loadData(DATA.replace("\"entry\":[{\"id\":311,\"e_pricetaxtotal\":113}]}],",
                        "\"entry\":[{\"id\":311,\"e_pricetaxtotal\":113}]},{\"id\":32,\"billno\":\"BUS2\",\"org\":1,\"currency\":1,"
                        + "\"billstatus\":\"C\",\"asstacttype\":\"bd_supplier\",\"asstact\":5,\"entry\":[{\"id\":321,\"e_pricetaxtotal\":100}]}],")
                .replace("\"pricetaxtotal\":113,\"tax\":13,\"amount\":100,\"unrelatedamt\":113,\"entry\":[{\"id\":111,\"e_pricetaxtotal\":113,\"e_unrelatedamt\":113}]",
                        "\"pricetaxtotal\":213,\"tax\":24.5,\"amount\":188.5,\"unrelatedamt\":213,\"entry\":[{\"id\":111,\"e_pricetaxtotal\":213,\"e_unrelatedamt\":213}]")
                .replace("\"curmatchtotalamt_i\":113}]", "\"curmatchtotalamt_i\":213}]")
                .replace("\"curinvoicetotalamt_a\":113,\"taxrate_a\":13}]", "\"curinvoicetotalamt_a\":113,\"taxrate_a\":13},"
                        + "{\"billid_a\":32,\"billentryid_a\":321,\"curinvoiceamt_a\":88.5,\"curinvoicetax_a\":11.5,\"curinvoicetotalamt_a\":100,\"taxrate_a\":13}]"));
        OperationResult result = OperationServiceHelper.executeOperate("confirmfinap", "ap_invoicematch", new Object[]{7L}, OperateOption.create());
        assertTrue(result.isSuccess(), result.getMessage());

        // TreeMaps keyed by source business entry id keep a fixed order, so the map's toString can
        // be compared as text.
        java.util.Map<Long, String> numbers = new java.util.TreeMap<>();
        java.util.Map<Long, String> used = new java.util.TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("ap_finapbill", "id", null)) {
            DynamicObject payable = BusinessDataServiceHelper.loadSingle(row.get("id"), "ap_finapbill");
            long source = payable.getDynamicObjectCollection("detailentry").get(0).getLong("e_sourcebillentryid");
            numbers.put(source, payable.getString("billno"));
            // stripTrailingZeros and toPlainString turn a stored amount such as 113.00 into "113",
            // matching the expected text.
            used.put(source, payable.getDynamicObjectCollection("inventry").get(0).getBigDecimal("i_usedamt").stripTrailingZeros().toPlainString());
        }
        assertEquals(2, numbers.size());
        // Both payables must be numbered with the AP prefix and must have different numbers.
        assertTrue(numbers.get(311L).startsWith("AP") && numbers.get(321L).startsWith("AP")
                && !numbers.get(311L).equals(numbers.get(321L)), String.valueOf(numbers));
        // 113 + 100 = 213, the whole invoice, split by business entry.
        assertEquals("{311=113, 321=100}", used.toString());
        // All 213 is used, so nothing of the invoice stays unrelated.
        assertEquals(0, BigDecimal.ZERO.compareTo(BusinessDataServiceHelper.loadSingle(11L, "ap_invoice").getBigDecimal("unrelatedamt")));
    }

    /** Confirming only a red invoice against a returned business payable makes a negative finance payable carrying it. */
    @Test
    void confirmOfARedInvoiceAloneMakesANegativeFinancePayable() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Unlike the other tests, permission is granted through the helper, after boot and before
        // the data is loaded.
        PermissionServiceHelper.grant(RequestContext.get().getCurrUserId(), "*", "*");
        // red invoice of -113 matched with a returned business payable of -113
        host.loadData(DATA.replace("\"e_pricetaxtotal\":113}]}]", "\"e_pricetaxtotal\":-113}]}]")
                .replace("\"pricetaxtotal\":113,\"tax\":13,\"amount\":100,\"unrelatedamt\":113,\"entry\":[{\"id\":111,\"e_pricetaxtotal\":113,\"e_unrelatedamt\":113}]",
                        "\"pricetaxtotal\":-113,\"tax\":-13,\"amount\":-100,\"unrelatedamt\":-113,\"entry\":[{\"id\":111,\"e_pricetaxtotal\":-113,\"e_unrelatedamt\":-113}]")
                .replace("\"curmatchtotalamt_i\":113}]", "\"curmatchtotalamt_i\":-113}]")
                .replace("\"curinvoiceamt_a\":100,\"curinvoicetax_a\":13,\"curinvoicetotalamt_a\":113",
                        "\"curinvoiceamt_a\":-100,\"curinvoicetax_a\":-13,\"curinvoicetotalamt_a\":-113,\"pricetaxtotal_a\":-113"));
        // The loaded data negates the business entry total, the invoice amounts and the match rows
        // to -113, and adds pricetaxtotal_a -113 to the match object row. The first replace only
        // hits the business entry, because in the invoice entry e_pricetaxtotal is followed by
        // another field.
        OperationResult result = OperationServiceHelper.executeOperate("confirmfinap", "ap_invoicematch", new Object[]{7L}, OperateOption.create());
        assertTrue(result.isSuccess(), result.getMessage());

        DynamicObjectCollection payables = QueryServiceHelper.query("ap_finapbill", "id", null);
        assertEquals(1, payables.size());
        DynamicObject payable = BusinessDataServiceHelper.loadSingle(payables.get(0).get("id"), "ap_finapbill");
        // The payable keeps the negative sign: -113 in total and -113 used from the invoice.
        assertEquals(0, new BigDecimal("-113").compareTo(payable.getBigDecimal("pricetaxtotal")));
        DynamicObjectCollection invEntry = payable.getDynamicObjectCollection("inventry");
        assertEquals(1, invEntry.size());
        assertEquals(11L, invEntry.get(0).getLong("invid"));
        assertEquals(0, new BigDecimal("-113").compareTo(invEntry.get(0).getBigDecimal("i_usedamt")));
    }
}
