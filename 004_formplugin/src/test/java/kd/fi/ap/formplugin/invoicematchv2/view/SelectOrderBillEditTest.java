/*
 * The order picker of the match bill is driven through host commands. Purchase orders are pushed
 * to payables first, because the picker lists order lines by following those push links to their
 * payable lines. Order rows are filtered by audit status and by the scheme's org condition. An
 * edited partial total is split into amount and tax by each line's own tax rate. Confirming closes
 * the picker and adds the linked payable line, not the order line, as a match row.
 */
package kd.fi.ap.formplugin.invoicematchv2.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.HostRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** The order picker of the match screen lists the audited orders of the invoice's org that have open payable rows pushed from them; the chosen order row's payable row becomes a match row. */
class SelectOrderBillEditTest {

    /**
     * Three orders cover the filter cases: PO1 is audited (C) in org 1, PO2 is in org 1 but has
     * status A, and PO3 is audited but in org 2. PO1 has two lines taxed at 6% (50 + 3 = 53) and
     * 13% (40 + 5.20 = 45.20). The scheme condition compares org with org.
     */
    static final String DATA = "{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"},{\"id\":2,\"number\":\"O2\",\"name\":\"Org 2\"}],"
            + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
            + "\"bos_entityobject\":[{\"id\":\"ap_invoice\",\"number\":\"ap_invoice\",\"name\":\"Invoice\"},"
            + "{\"id\":\"ap_finapbill\",\"number\":\"ap_finapbill\",\"name\":\"Payable\"},"
            + "{\"id\":\"pm_purorderbill\",\"number\":\"pm_purorderbill\",\"name\":\"Order\"},"
            + "{\"id\":\"ap_invoicematch\",\"number\":\"ap_invoicematch\",\"name\":\"Match\"}],"
            + "\"ap_matchrelation\":[{\"id\":1,\"number\":\"R1\",\"isdefault\":true,\"enable\":\"1\","
            + "\"entry\":[{\"e_matchobject\":\"ap_invoice\",\"e_biztype\":\"amt\"},{\"e_matchobject\":\"ap_finapbill\",\"e_biztype\":\"amt\"}]}],"
            + "\"ap_matchscheme_v2\":[{\"id\":5,\"number\":\"S1\",\"matchrelation\":1,\"isdefault\":true,\"enable\":\"1\",\"matchmode\":\"total\","
            + "\"matchobject_e\":[{\"e_matchobject\":\"ap_finapbill\",\"matchconditon_s\":["
            + "{\"s_invoicekey\":\"org\",\"s_matchobjectkey\":\"org\",\"s_comparison\":\"=\"}]}]}],"
            + "\"ap_matchmapping\":[{\"id\":9,\"sourcebill\":\"ap_invoice\",\"targetobj\":\"ap_invoicematch\",\"isenable\":true,\"colsmap\":["
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"billno_i\",\"sourcebillcol\":\"billno\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"amount_i\",\"sourcebillcol\":\"amount\"},{\"selectvalue\":\"0\",\"targetobjcol\":\"tax_i\",\"sourcebillcol\":\"tax\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"pricetaxtotal_i\",\"sourcebillcol\":\"pricetaxtotal\"}]},"
            + "{\"id\":10,\"sourcebill\":\"ap_finapbill\",\"targetobj\":\"ap_invoicematch\",\"isenable\":true,\"colsmap\":["
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.billno_a\",\"sourcebillcol\":\"billno\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.bizdate_a\",\"sourcebillcol\":\"bizdate\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.unmatchamt_a\",\"sourcebillcol\":\"detailentry.e_amount\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.unmatchtax_a\",\"sourcebillcol\":\"detailentry.e_tax\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.unmatchtotalamt_a\",\"sourcebillcol\":\"detailentry.e_uninvoicedamt\"}]},"
            + "{\"id\":11,\"sourcebill\":\"pm_purorderbill\",\"targetobj\":\"ap_invoicematch\",\"isenable\":true,\"colsmap\":["
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.billno_a\",\"sourcebillcol\":\"billno\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"currency_a\",\"sourcebillcol\":\"settlecurrency\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"taxrate_a\",\"sourcebillcol\":\"billentry.taxrate\"}]}],"
            + "\"pm_purorderbill\":[{\"id\":61,\"billno\":\"PO1\",\"org\":1,\"settleorg\":1,\"settlecurrency\":1,\"billstatus\":\"C\",\"billentry\":["
            + "{\"id\":611,\"qty\":5,\"price\":10,\"taxrate\":6,\"amount\":50,\"taxamount\":3,\"amountandtax\":53},"
            + "{\"id\":612,\"qty\":2,\"price\":20,\"taxrate\":13,\"amount\":40,\"taxamount\":5.20,\"amountandtax\":45.20}]},"
            + "{\"id\":62,\"billno\":\"PO2\",\"org\":1,\"settleorg\":1,\"settlecurrency\":1,\"billstatus\":\"A\",\"billentry\":["
            + "{\"id\":621,\"qty\":1,\"price\":10,\"taxrate\":13,\"amount\":10,\"taxamount\":1.30,\"amountandtax\":11.30}]},"
            + "{\"id\":63,\"billno\":\"PO3\",\"org\":2,\"settleorg\":2,\"settlecurrency\":1,\"billstatus\":\"C\",\"billentry\":["
            + "{\"id\":631,\"qty\":1,\"price\":10,\"taxrate\":13,\"amount\":10,\"taxamount\":1.30,\"amountandtax\":11.30}]}],"
            + "\"ap_invoice\":[{\"id\":11,\"billno\":\"INV1\",\"org\":1,\"currency\":1,\"billstatus\":\"C\",\"amount\":100,\"tax\":13,"
            + "\"pricetaxtotal\":113,\"unmatchamt\":113,\"entry\":[{\"id\":111,\"e_amount\":100,\"e_tax\":13,\"e_pricetaxtotal\":113}]}]}";

    @Test
    void pickedOrderRowBringsThePayableRowPushedFromItAsMatchRow() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData(DATA);
        // the payables come from the orders by push (the links the picker follows)
        host.execute("push pm_purorderbill ap_finapbill 61");
        host.execute("push pm_purorderbill ap_finapbill 62");
        host.execute("push pm_purorderbill ap_finapbill 63");
        // The payable pushed from PO1 is looked up by its source id. It is loaded in full so the
        // test can read the ids of its detail lines, which the push assigns.
        DynamicObject payable = QueryServiceHelper.queryOne("ap_finapbill", "id", new QFilter[]{new QFilter("sourcebillid", "=", 61L)});
        DynamicObjectCollection payableRows = BusinessDataServiceHelper.loadSingle(payable.get("id"), "ap_finapbill")
                .getDynamicObjectCollection("detailentry");

        // The open command takes the form id and the custom parameters as JSON, which mirrors
        // setting invoiceids on a show parameter.
        host.execute("open ap_invoicematch {\"invoiceids\":[11]}");
        FormView match = host.getView();
        host.execute("click selectbillbyorder_a");
        // "shown" opens the form last requested by the current view and makes it the host's
        // current view, so getView now returns the picker.
        host.execute("shown");
        FormView picker = host.getView();
        assertEquals("ap_selectorderbill", picker.getFormId());
        host.execute("click btn_query");
        DynamicObjectCollection rows = picker.getModel().getEntryEntity("entry");
        // PO2 is not audited, PO3 belongs to another org; PO1's rows show their payable rows' open amounts
        assertEquals(2, rows.size(), String.valueOf(rows));
        assertEquals("PO1", rows.get(1).getString("billno_s"));
        assertEquals(612L, rows.get(1).getLong("billentryid_s"));
        assertEquals(0, new BigDecimal("45.20").compareTo(rows.get(1).getBigDecimal("unmatchtotalamt_s")));

        // a part of a row's total: amount and tax by that row's own tax rate (6% here, 13% on the other row)
        host.execute("set curmatchtotalamt_s 21.20 0");
        assertEquals(0, new BigDecimal("20.00").compareTo(rows.get(0).getBigDecimal("curmatchamt_s")));
        assertEquals(0, new BigDecimal("1.20").compareTo(rows.get(0).getBigDecimal("curmatchtax_s")));

        host.execute("select entry 1");
        host.execute("click btnok");
        assertTrue(picker.isClosed(), String.valueOf(picker.getMessages()));
        // After the picker closes, the host's current view falls back to the match bill that
        // opened it.
        assertSame(match, host.getView());
        DynamicObjectCollection matched = match.getModel().getEntryEntity("matchobjectentry_a");
        assertEquals(1, matched.size());
        assertEquals(payable.getLong("id"), matched.get(0).getLong("billid_a"));
        assertEquals(payableRows.get(1).getLong("id"), matched.get(0).getLong("billentryid_a"));
        assertEquals(0, new BigDecimal("40").compareTo(matched.get(0).getBigDecimal("curmatchamt_a")));
        assertEquals(0, new BigDecimal("5.20").compareTo(matched.get(0).getBigDecimal("curmatchtax_a")));
        assertEquals(0, new BigDecimal("45.20").compareTo(matched.get(0).getBigDecimal("curmatchtotalamt_a")));
    }
}
