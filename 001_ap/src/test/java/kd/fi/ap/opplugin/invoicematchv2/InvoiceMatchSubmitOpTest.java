/*
 * Drives one stored invoice match, id 7, by primary key through submit, unsubmit, submit again,
 * audit and unaudit. After each step it checks the bill status and the invoiced amounts on the
 * match-object row. boot loads the records these operations look up: entity objects, a mapping
 * from the business bill to the match, a scheme, a default relation, a currency, a supplier, one
 * business bill of 113 and one audited invoice of 100 plus 13 tax. The match's single invoice row
 * and single match-object row both carry 100, 13 and 113, so the audit result can be checked
 * against those numbers. The confirmed flag is the only thing that differs between the two tests.
 */
package kd.fi.ap.opplugin.invoicematchv2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** A match goes through submit, unsubmit, audit (invoiced amounts from the matched ones) and unaudit (cleared); a confirmed one refuses unaudit. */
class InvoiceMatchSubmitOpTest {

    private static void boot(boolean confirmed) {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        // The store is cleared before loading, so each boot starts with the match in status A
        // whatever earlier tests did.
        MemoryStore.clear();
        host.boot();
        // The confirmed argument is spliced in as a bare JSON boolean for isconfirmfinap. The
        // amount-info tag is a JSON array held as a string, which is why its quotes are escaped
        // twice, once for the JSON document and once for the Java literal.
        host.loadData("{\"bos_entityobject\":[{\"id\":\"ap_invoice\",\"number\":\"ap_invoice\",\"name\":\"Invoice\"},"
                + "{\"id\":\"ap_busbill\",\"number\":\"ap_busbill\",\"name\":\"Bus\"},"
                + "{\"id\":\"ap_invoicematch\",\"number\":\"ap_invoicematch\"}],"
                + "\"ap_matchmapping\":[{\"id\":10,\"sourcebill\":\"ap_busbill\",\"targetobj\":\"ap_invoicematch\",\"isenable\":true,\"colsmap\":["
                + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.billno_a\",\"sourcebillcol\":\"billno\"},"
                + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.unmatchtotalamt_a\",\"sourcebillcol\":\"entry.e_pricetaxtotal\"}]}],"
                + "\"ap_matchscheme_v2\":[{\"id\":5,\"number\":\"S1\",\"matchrelation\":1,\"enable\":\"1\",\"matchmode\":\"total\"}],"
                + "\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
                + "\"bd_supplier\":[{\"id\":5,\"number\":\"S1\",\"name\":\"Supplier 1\"}],"
                + "\"ap_matchrelation\":[{\"id\":1,\"number\":\"R1\",\"isdefault\":true,\"enable\":\"1\","
                + "\"entry\":[{\"e_matchobject\":\"ap_invoice\",\"e_biztype\":\"amt\"},{\"e_matchobject\":\"ap_busbill\",\"e_biztype\":\"amt\"}]}],"
                + "\"ap_busbill\":[{\"id\":31,\"billno\":\"BUS1\",\"org\":1,\"currency\":1,\"billstatus\":\"C\",\"asstacttype\":\"bd_supplier\",\"asstact\":5,"
                + "\"entry\":[{\"id\":311,\"e_pricetaxtotal\":113}]}],"
                + "\"ap_invoice\":[{\"id\":11,\"billno\":\"INV1\",\"org\":1,\"currency\":1,\"billstatus\":\"C\",\"invoicestatus\":\"0\","
                + "\"asstacttype\":\"bd_supplier\",\"receivablessupp\":5,\"pricetaxtotal\":113,\"tax\":13,\"amount\":100,\"unmatchamt\":113,"
                + "\"entry\":[{\"id\":111,\"e_pricetaxtotal\":113,\"e_unrelatedamt\":113,\"e_amount\":100,\"e_tax\":13,\"e_unmatchamt\":113}]}],"
                + "\"ap_invoicematch\":[{\"id\":7,\"billno\":\"M1\",\"org\":1,\"currency\":1,\"billstatus\":\"A\",\"matchmode\":\"total\",\"matchrelation\":1,\"matchscheme\":5,\"amttotal\":100,\"taxtotal\":13,\"pricetotal\":113,"
                + "\"matchentryamtinfo_tag\":\"[{\\\"amtTotal\\\":100,\\\"taxTotal\\\":13,\\\"priceTaxTotal\\\":113}]\","
                + "\"isconfirmfinap\":" + confirmed + ","
                + "\"invoice_e\":[{\"id_i\":11,\"entryid_i\":111,\"org_i\":1,\"currency_i\":1,\"asstacttype_i\":\"bd_supplier\",\"asstact_i\":5,"
                + "\"amount_i\":100,\"tax_i\":13,\"pricetaxtotal_i\":113,\"curmatchamt_i\":100,\"curmatchtax_i\":13,\"curmatchtotalamt_i\":113}],"
                + "\"matchobjectentry_a\":[{\"billid_a\":31,\"currency_a\":1,\"org_a\":1,\"asstact_a\":5,\"billentryid_a\":311,\"billno_a\":\"BUS1\",\"curmatchamt_a\":100,\"curmatchtax_a\":13,"
                + "\"curmatchtotalamt_a\":113,\"curmatchqty_a\":1,\"curmatchbaseqty_a\":1}]}]}");
    }

    private static OperationResult run(String op) {
        // Operations run by primary key on the stored match, so each step acts on the state the
        // previous step saved rather than on an object held in the test.
        return OperationServiceHelper.executeOperate(op, "ap_invoicematch", new Object[]{7L}, OperateOption.create());
    }

    @Test
    void submitUnsubmitAuditUnaudit() {
        boot(false);
        OperationResult r = run("submit");
        assertTrue(r.isSuccess(), r.getMessage());
        // Submit moves the bill status from A to B and, as the next lines check, already marks
        // invoice 11 as matched with nothing left unmatched.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(7L, "ap_invoicematch").getString("billstatus"));
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(11L, "ap_invoice");
        assertTrue(invoice.getBoolean("ismatched"));
        assertEquals(0, BigDecimal.ZERO.compareTo(invoice.getBigDecimal("unmatchamt")));

        r = run("unsubmit");
        assertTrue(r.isSuccess(), r.getMessage());
        // Unsubmit returns the status to A; the invoice fields are not asserted after this step.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(7L, "ap_invoicematch").getString("billstatus"));

        // The match is submitted again so that audit starts from status B, as it did in the first
        // pass.
        assertTrue(run("submit").isSuccess());
        r = run("audit");
        assertTrue(r.isSuccess(), r.getMessage());
        DynamicObject match = BusinessDataServiceHelper.loadSingle(7L, "ap_invoicematch");
        assertEquals("C", match.getString("billstatus"));
        DynamicObject row = match.getDynamicObjectCollection("matchobjectentry_a").get(0);
        // After audit, the row's invoiced total equals the invoice's price-tax total of 113 and
        // its local amount equals the net 100. The figures carry over one for one because a single
        // invoice row covers the single match-object row.
        assertEquals(0, new BigDecimal("113").compareTo(row.getBigDecimal("curinvoicetotalamt_a")));
        assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimal("curinvoicelocalamt_a")));

        r = run("unaudit");
        assertTrue(r.isSuccess(), r.getMessage());
        row = BusinessDataServiceHelper.loadSingle(7L, "ap_invoicematch").getDynamicObjectCollection("matchobjectentry_a").get(0);
        // Unaudit sets the invoiced figures back to zero, both the total and the quantity.
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("curinvoicetotalamt_a")));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("curinvoiceqty_a")));
    }

    @Test
    void unauditRefusesAConfirmedMatch() {
        boot(true);
        // Submit and audit must succeed here just as in the other test; only the confirmed flag
        // loaded by boot(true) makes unaudit fail.
        assertTrue(run("submit").isSuccess());
        assertTrue(run("audit").isSuccess());
        OperationResult r = run("unaudit");
        assertFalse(r.isSuccess());
        assertTrue(r.getMessage().contains("不允许反审核"), r.getMessage());
        DynamicObject match = BusinessDataServiceHelper.loadSingle(7L, "ap_invoicematch");
        // The refusal leaves the match audited with its invoiced total of 113 intact, so a failed
        // unaudit changes neither status nor amounts.
        assertEquals("C", match.getString("billstatus"));
        assertEquals(0, new BigDecimal("113").compareTo(match.getDynamicObjectCollection("matchobjectentry_a").get(0).getBigDecimal("curinvoicetotalamt_a")));
    }
}
