/*
 * Drives AutoMatchService.detailMatch on a booted in-memory host. The data sets a default match
 * relation, scheme 5 comparing the invoice's receivablessupp with the payable's
 * receivingsupplierid, and a mapping from payable rows to match-object fields. Each test queries
 * the invoice rows and builds an AutoMatchParam for scheme 5 in detail mode. It then turns the
 * results into sorted or ordered strings for one assertion. A shared helper adds a date condition
 * and dates for the later tests.
 */
package kd.fi.ap.business.invoicematchv2.service.auto.match;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.fi.ap.extpoint.invoicematch.entity.MatchBillData;
import kd.sdk.fi.ap.extpoint.invoicematch.entity.MatchBillResult;

/** Automatic match finds the payable rows of the invoice's supplier by the scheme's rule and spreads the invoice amount over them. */
class AutoMatchServiceTest {

    /**
     * Payables AP1 (row 211, 60 open) and AP3 (row 231, 80 open) belong to supplier 5; AP2 (row
     * 221, 500 open) belongs to supplier 6. Invoice INV1 of supplier 5 has one row 111 of 100. The
     * mapping fills each match object's unmatched total from e_uninvoicedamt and its tax rate from
     * taxrate.
     */
    static final String DATA = "{\"bos_entityobject\":[{\"id\":\"ap_finapbill\",\"number\":\"ap_finapbill\"},"
            + "{\"id\":\"ap_invoice\",\"number\":\"ap_invoice\"},{\"id\":\"ap_invoicematch\",\"number\":\"ap_invoicematch\"}],"
            + "\"bd_supplier\":[{\"id\":5,\"number\":\"S1\"},{\"id\":6,\"number\":\"S2\"}],"
            + "\"ap_matchrelation\":[{\"id\":1,\"number\":\"R1\",\"isdefault\":true,\"enable\":\"1\","
            + "\"entry\":[{\"e_matchobject\":\"ap_invoice\",\"e_biztype\":\"amt\"},{\"e_matchobject\":\"ap_finapbill\",\"e_biztype\":\"amt\"}]}],"
            + "\"ap_matchscheme_v2\":[{\"id\":5,\"number\":\"S1\",\"matchrelation\":1,\"enable\":\"1\",\"matchmode\":\"detail\","
            + "\"matchobject_e\":[{\"e_matchobject\":\"ap_finapbill\",\"matchconditon_s\":["
            + "{\"s_invoicekey\":\"receivablessupp\",\"s_matchobjectkey\":\"receivingsupplierid\",\"s_comparison\":\"=\"}]}]}],"
            + "\"ap_matchmapping\":[{\"id\":10,\"sourcebill\":\"ap_finapbill\",\"targetobj\":\"ap_invoicematch\",\"isenable\":true,\"colsmap\":["
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.billno_a\",\"sourcebillcol\":\"billno\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.unmatchtotalamt_a\",\"sourcebillcol\":\"detailentry.e_uninvoicedamt\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.taxrate_a\",\"sourcebillcol\":\"detailentry.taxrate\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.unmatchamt_a\",\"sourcebillcol\":\"detailentry.e_amount\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.unmatchtax_a\",\"sourcebillcol\":\"detailentry.e_tax\"}]}],"
            + "\"ap_finapbill\":[{\"id\":21,\"billno\":\"AP1\",\"receivingsupplierid\":5,\"detailentry\":[{\"id\":211,\"e_uninvoicedamt\":60,\"taxrate\":13}]},"
            + "{\"id\":22,\"billno\":\"AP2\",\"receivingsupplierid\":6,\"detailentry\":[{\"id\":221,\"e_uninvoicedamt\":500}]},"
            + "{\"id\":23,\"billno\":\"AP3\",\"receivingsupplierid\":5,\"detailentry\":[{\"id\":231,\"e_uninvoicedamt\":80,\"taxrate\":13}]}],"
            + "\"ap_invoice\":[{\"id\":11,\"billno\":\"INV1\",\"receivablessupp\":5,\"entry\":[{\"id\":111,\"e_pricetaxtotal\":100}]}]}";

    @Test
    void detailMatchSpreadsTheInvoiceOverTheSuppliersOpenRows() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData(DATA);
        AutoMatchParam param = new AutoMatchParam();
        param.setMatchSchemeId(5L);
        param.setMatchMode("detail");
        param.setNeedRemoveMatchRecordId(0L);
        // Invoice row 111 is given sign 1 in the amount sign map.
        param.setInvoiceEntryIdToAmtSign(Collections.singletonMap(111L, 1));
        // The entry id is aliased as billentryid. receivablessupp is selected because the scheme's
        // condition compares it.
        DynamicObjectCollection invoiceRows = QueryServiceHelper.query("ap_invoice",
                "id,entry.id as billentryid,entry.e_pricetaxtotal,receivablessupp", new QFilter[]{new QFilter("id", "=", 11L)});

        List<MatchBillResult> results = new AutoMatchService(param).detailMatch(invoiceRows);

        assertEquals(1, results.size());
        assertEquals(Long.valueOf(111L), results.get(0).getInvoiceEntryId());
        List<String> rows = new ArrayList<>();
        for (MatchBillData data : results.get(0).getData()) {
            rows.add(data.getId() + "/" + data.getEntryId() + "/" + data.getCurMatchTotalAmt().setScale(0, BigDecimal.ROUND_HALF_UP)
                    + "/" + data.getCurMatchAmt());
        }
        // AP2 is left out because it belongs to supplier 6. The invoice's 100 takes all 60 of row
        // 211 and the remaining 40 of row 231's 80. The last figures, 53.10 and 35.40, equal 60
        // and 40 divided by 1.13, rounded to two places.
        assertEquals("[21/211/60/53.10, 23/231/40/35.40]", rows.toString());
    }

    /** The scheme also asks invoice date >= payable date; AP1 is dated 12-01, AP3 12-20 and INV1 12-10. */
    private static String datedData() {
        // Appends a second condition to the scheme, invoice issuedate >= payable bizdate, and
        // gives AP1, AP3 and INV1 their dates.
        return DATA.replace("\"s_comparison\":\"=\"}]}]}]", "\"s_comparison\":\"=\"},"
                        + "{\"s_invoicekey\":\"issuedate\",\"s_matchobjectkey\":\"bizdate\",\"s_comparison\":\">=\"}]}]}]")
                .replace("\"billno\":\"AP1\",", "\"billno\":\"AP1\",\"bizdate\":\"2026-12-01\",")
                .replace("\"billno\":\"AP3\",", "\"billno\":\"AP3\",\"bizdate\":\"2026-12-20\",")
                .replace("\"billno\":\"INV1\",", "\"billno\":\"INV1\",\"issuedate\":\"2026-12-10\",");
    }

    @Test
    void aDateConditionKeepsOnlyTheObjectsItAllows() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // invoice date 2026-12-10 >= the payable's date: AP1 (12-01) may be matched, AP3 (12-20) may not
        host.loadData(datedData());
        AutoMatchParam param = new AutoMatchParam();
        param.setMatchSchemeId(5L);
        param.setMatchMode("detail");
        param.setNeedRemoveMatchRecordId(0L);
        param.setInvoiceEntryIdToAmtSign(Collections.singletonMap(111L, 1));
        DynamicObjectCollection invoiceRows = QueryServiceHelper.query("ap_invoice",
                "id,entry.id as billentryid,entry.e_pricetaxtotal,receivablessupp,issuedate", new QFilter[]{new QFilter("id", "=", 11L)});

        List<MatchBillResult> results = new AutoMatchService(param).detailMatch(invoiceRows);

        assertEquals(1, results.size());
        List<String> rows = new ArrayList<>();
        for (MatchBillData data : results.get(0).getData()) {
            rows.add(data.getId() + "/" + data.getCurMatchTotalAmt().setScale(0, BigDecimal.ROUND_HALF_UP));
        }
        // Only AP1 passes the date test, so it takes 60; no result covers the invoice's other 40.
        assertEquals("[21/60]", rows.toString());
    }

    /** Two invoices of one supplier, matched together with another supplier's invoice, both find that supplier's payables. */
    @Test
    void twoInvoicesOfOneSupplierBothFindItsPayables() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // S1 invoices INV1 (12-10, 30) and INV2 (12-25, 50), S2 invoice INV3 (12-25, 100); S1 payables AP1 (12-01) and AP3 (12-20), S2 payable AP2 (12-05)
        host.loadData(datedData().replace("\"billno\":\"AP2\",", "\"billno\":\"AP2\",\"bizdate\":\"2026-12-05\",")
                .replace("\"e_pricetaxtotal\":100}]}]", "\"e_pricetaxtotal\":30}]},"
                        + "{\"id\":12,\"billno\":\"INV2\",\"issuedate\":\"2026-12-25\",\"receivablessupp\":5,\"entry\":[{\"id\":121,\"e_pricetaxtotal\":50}]},"
                        + "{\"id\":13,\"billno\":\"INV3\",\"issuedate\":\"2026-12-25\",\"receivablessupp\":6,\"entry\":[{\"id\":131,\"e_pricetaxtotal\":100}]}]"));
        AutoMatchParam param = new AutoMatchParam();
        param.setMatchSchemeId(5L);
        param.setMatchMode("detail");
        param.setNeedRemoveMatchRecordId(0L);
        // Every invoice row gets sign 1.
        Map<Long, Integer> signs = new HashMap<>();
        signs.put(111L, 1);
        signs.put(121L, 1);
        signs.put(131L, 1);
        param.setInvoiceEntryIdToAmtSign(signs);
        DynamicObjectCollection invoiceRows = QueryServiceHelper.query("ap_invoice",
                "id,entry.id as billentryid,entry.e_pricetaxtotal,receivablessupp,issuedate", new QFilter[]{new QFilter("id", "in", new Long[]{11L, 12L, 13L})});

        List<MatchBillResult> results = new AutoMatchService(param).detailMatch(invoiceRows);

        List<String> rows = new ArrayList<>();
        for (MatchBillResult result : results) {
            for (MatchBillData data : result.getData()) {
                rows.add(result.getInvoiceEntryId() + ">" + data.getEntryId() + "/" + data.getCurMatchTotalAmt().setScale(0, BigDecimal.ROUND_HALF_UP));
            }
        }
        // Sorting makes the check independent of the order in which results come back.
        Collections.sort(rows);
        // INV1 may only use AP1 and takes 30 of its 60. INV2 is dated after both supplier 5
        // payables, so it takes the 30 left on row 211 and then 20 of row 231. INV3 takes 100 of
        // AP2's 500.
        assertEquals("[111>211/30, 121>211/30, 121>231/20, 131>221/100]", rows.toString());
    }
}
