/*
 * Runs the select-match-bill proxy against an in-memory host that holds a match mapping and source
 * bills, then reads back the rows it returns. Each test clears MemoryStore, boots a fresh
 * HostRunner and loads JSON fixtures. It then queries the chosen bill and entry ids into a DataSet
 * and fills a SelectMatchBillContext with the entity, entry name, match entry key and amount sign.
 * Both go to fireFieldHandle. The second test also sets a system property naming ap_busbill so the
 * call takes the other select handler, and clears it in a finally block so later tests see the
 * default path.
 */
package kd.fi.ap.business.invoicematchv2.service.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.handler.SelectMatchBillContext;

/** The select handlers turn the chosen bill rows into match rows with the mapped fields, keeping only rows of the asked sign. */
class SelectMatchBillHandlerProxyTest {

    @Test
    void rowsGetTheMappedFieldsAndOnlyPositiveRemaindersAreKept() {
        // Host output goes to a discarded byte buffer, which keeps console writes out of the test
        // log.
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        // Clearing before boot keeps data from an earlier test out of this one, since every test
        // here loads its own fixtures.
        MemoryStore.clear();
        host.boot();
        // The mapping copies billno to billno_a and the detail uninvoiced amount to
        // unmatchtotalamt_a. Bill 22 exists but is not chosen, and row 212 of bill 21 carries a
        // negative remainder.
        host.loadData("{\"bos_entityobject\":[{\"id\":\"ap_finapbill\",\"number\":\"ap_finapbill\"},{\"id\":\"ap_invoicematch\",\"number\":\"ap_invoicematch\"}],"
                + "\"ap_matchmapping\":[{\"id\":10,\"sourcebill\":\"ap_finapbill\",\"targetobj\":\"ap_invoicematch\",\"isenable\":true,\"colsmap\":["
                + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.billno_a\",\"sourcebillcol\":\"billno\"},"
                + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.unmatchtotalamt_a\",\"sourcebillcol\":\"detailentry.e_uninvoicedamt\"}]}],"
                + "\"ap_finapbill\":[{\"id\":21,\"billno\":\"AP1\",\"detailentry\":[{\"id\":211,\"e_uninvoicedamt\":100},{\"id\":212,\"e_uninvoicedamt\":-30}]},"
                + "{\"id\":22,\"billno\":\"AP2\",\"detailentry\":[{\"id\":221,\"e_uninvoicedamt\":40}]},"
                + "{\"id\":23,\"billno\":\"AP3\",\"detailentry\":[{\"id\":231,\"e_uninvoicedamt\":70}]}]}");
        // Only bills 21 and 23 are chosen, so rows 211, 212 and 231 enter the proxy, and ordering
        // by id fixes the expected row order.
        DataSet chosen = QueryServiceHelper.queryDataSet("chosen", "ap_finapbill", "id,detailentry.id",
                new QFilter[]{new QFilter("id", "in", new Long[]{21L, 23L})}, "id");
        SelectMatchBillContext context = new SelectMatchBillContext();
        context.setEntityName("ap_finapbill");
        context.setMatchBillEntryName("detailentry");
        context.setMatchEntryKey("matchobjectentry_a");
        // Sign 1 asks for positive remainders, which is why row 212 with -30 is expected to drop
        // out.
        context.setAmtSign(1);
        context.setOrderByBizDate(true);

        List<String> rows = new ArrayList<>();
        // Each returned row is flattened to billid/billentryid/billno/amount, and the amount is
        // rounded to scale 0 so 100 compares as 100 whatever scale the dataset gives.
        for (Row row : SelectMatchBillHandlerProxy.fireFieldHandle(context, chosen)) {
            rows.add(row.getLong("billid") + "/" + row.getLong("billentryid") + "/" + row.getString("billno") + "/"
                    + row.getBigDecimal("unmatchtotalamt").setScale(0, BigDecimal.ROUND_HALF_UP));
        }
        // Two rows remain, 211 with 100 and 231 with 70: row 212 is negative and bill 22 was never
        // chosen.
        assertEquals(2, rows.size(), rows.toString());
        assertEquals("21/211/AP1/100", rows.get(0));
        assertEquals("23/231/AP3/70", rows.get(1));
    }

    /** A business payable row already partly matched in another record offers only its rest, with the tax split out again. */
    @Test
    void aRowPartlyMatchedElsewhereOffersOnlyItsRest() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // Bill 31 has two rows taxed at 13 percent, the currency has amount precision 2, and
        // relation R1 pairs invoices with business bills by amount.
        host.loadData("{\"bos_entityobject\":[{\"id\":\"ap_busbill\",\"number\":\"ap_busbill\"},{\"id\":\"ap_invoice\",\"number\":\"ap_invoice\"},"
                + "{\"id\":\"ap_invoicematch\",\"number\":\"ap_invoicematch\"}],"
                + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2,\"priceprecision\":4}],"
                + "\"ap_matchrelation\":[{\"id\":1,\"number\":\"R1\",\"entry\":[{\"e_matchobject\":\"ap_invoice\",\"e_biztype\":\"amt\"},"
                + "{\"e_matchobject\":\"ap_busbill\",\"e_biztype\":\"amt\"}]}],"
                + "\"ap_matchmapping\":[{\"id\":10,\"sourcebill\":\"ap_busbill\",\"targetobj\":\"ap_invoicematch\",\"isenable\":true,\"colsmap\":["
                + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.billno_a\",\"sourcebillcol\":\"billno\"},"
                + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.currency_a\",\"sourcebillcol\":\"currency\"},"
                + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.taxrate_a\",\"sourcebillcol\":\"entry.e_taxrate\"},"
                + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.amount_a\",\"sourcebillcol\":\"entry.e_amount\"},"
                + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.tax_a\",\"sourcebillcol\":\"entry.e_tax\"},"
                + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.pricetaxtotal_a\",\"sourcebillcol\":\"entry.e_pricetaxtotal\"},"
                + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.unmatchtotalamt_a\",\"sourcebillcol\":\"entry.e_uninvoicedamt\"}]}],"
                + "\"ap_busbill\":[{\"id\":31,\"billno\":\"BUS1\",\"currency\":1,\"entry\":["
                + "{\"id\":311,\"e_taxrate\":13,\"e_amount\":100,\"e_tax\":13,\"e_pricetaxtotal\":113,\"e_uninvoicedamt\":113},"
                + "{\"id\":312,\"e_taxrate\":13,\"e_amount\":200,\"e_tax\":26,\"e_pricetaxtotal\":226,\"e_uninvoicedamt\":226}]}],"
                // another match record already took 45.20 of row 311
                + "\"ap_invoicematch\":[{\"id\":8,\"billno\":\"M0\",\"matchobjectentry_a\":[{\"billid_a\":31,\"billentryid_a\":311,\"curmatchtotalamt_a\":45.2}]}]}");
        DataSet chosen = QueryServiceHelper.queryDataSet("chosen", "ap_busbill", "id,entry.id",
                new QFilter[]{new QFilter("id", "=", 31L)}, "id");
        SelectMatchBillContext context = new SelectMatchBillContext();
        context.setEntityName("ap_busbill");
        context.setMatchBillEntryName("entry");
        context.setMatchEntryKey("matchobjectentry_a");
        // R1 is the number of the relation loaded above, so the handler can find which objects are
        // matched against each other.
        context.setMatchRelationNumber("R1");
        context.setAmtSign(1);
        context.setOrderByBizDate(true);

        // Naming ap_busbill here makes the proxy use the other select handler for this entity. The
        // finally block clears it even when an assertion fails, so it cannot leak into another
        // test.
        System.setProperty("isUseOtherSelectHandler", "ap_busbill");
        List<String> rows = new ArrayList<>();
        try {
            for (Row row : SelectMatchBillHandlerProxy.fireFieldHandle(context, chosen)) {
                // Scale 2 matches the currency precision, so 67.8 prints as 67.80.
                rows.add(row.getLong("billentryid") + "/" + row.getString("billno") + "/" + row.getBigDecimal("unmatchtotalamt").setScale(2)
                        + "/" + row.getBigDecimal("unmatchtax").setScale(2) + "/" + row.getBigDecimal("unmatchamt").setScale(2));
            }
        } finally {
            System.clearProperty("isUseOtherSelectHandler");
        }
        // Sorting the strings removes any dependence on the handler's output order, and 311 sorts
        // before 312.
        rows.sort(null);
        // For row 311, 113 minus the 45.20 already matched leaves 67.80. At 13 percent its tax
        // part is 67.80 × 13 / 113 = 7.80, leaving an amount of 60.00. Row 312 is untouched, so it
        // offers its full 226.00, 26.00 and 200.00.
        assertEquals("[311/BUS1/67.80/7.80/60.00, 312/BUS1/226.00/26.00/200.00]", rows.toString());
    }
}
