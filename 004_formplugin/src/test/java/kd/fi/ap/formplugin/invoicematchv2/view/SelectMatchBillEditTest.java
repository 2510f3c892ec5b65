/*
 * The match bill's payable picker is driven from the "select match bill" button through query and
 * confirm. Rows are filtered by the scheme's match conditions and the chosen row is written back
 * into the match bill's matchobjectentry_a. The picker has to be opened with the match view as its
 * parent so that confirming fills the parent's entry. Mapped currencies and tax rate let a later
 * edit of the row's match total split it into amount and tax.
 */
package kd.fi.ap.formplugin.invoicematchv2.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.HostRunner;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** From the match screen, the bill picker lists the open payable rows of the invoice's supplier and the chosen one becomes a match row. */
class SelectMatchBillEditTest {

    /**
     * The scheme's only condition compares the invoice's receivablessupp with each payable's
     * receivingsupplierid using "=". Invoice 11 has supplier 5, so payables 21 and 23 qualify and
     * 22 (supplier 6) does not. The payable mapping takes the open amounts from the detail lines,
     * including unmatchtotalamt_a from e_uninvoicedamt.
     */
    static final String DATA = "{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}],"
            + "\"bd_currency\":[{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}],"
            + "\"bd_supplier\":[{\"id\":5,\"number\":\"S1\",\"name\":\"Supplier 1\"},{\"id\":6,\"number\":\"S2\",\"name\":\"Supplier 2\"}],"
            + "\"bos_entityobject\":[{\"id\":\"ap_invoice\",\"number\":\"ap_invoice\",\"name\":\"Invoice\"},"
            + "{\"id\":\"ap_finapbill\",\"number\":\"ap_finapbill\",\"name\":\"Payable\"},"
            + "{\"id\":\"ap_invoicematch\",\"number\":\"ap_invoicematch\",\"name\":\"Match\"}],"
            + "\"ap_matchrelation\":[{\"id\":1,\"number\":\"R1\",\"isdefault\":true,\"enable\":\"1\","
            + "\"entry\":[{\"e_matchobject\":\"ap_invoice\",\"e_biztype\":\"amt\"},{\"e_matchobject\":\"ap_finapbill\",\"e_biztype\":\"amt\"}]}],"
            + "\"ap_matchscheme_v2\":[{\"id\":5,\"number\":\"S1\",\"matchrelation\":1,\"isdefault\":true,\"enable\":\"1\",\"matchmode\":\"total\","
            + "\"matchobject_e\":[{\"e_matchobject\":\"ap_finapbill\",\"matchconditon_s\":["
            + "{\"s_invoicekey\":\"receivablessupp\",\"s_matchobjectkey\":\"receivingsupplierid\",\"s_comparison\":\"=\"}]}]}],"
            + "\"ap_matchmapping\":[{\"id\":9,\"sourcebill\":\"ap_invoice\",\"targetobj\":\"ap_invoicematch\",\"isenable\":true,\"colsmap\":["
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"billno_i\",\"sourcebillcol\":\"billno\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"amount_i\",\"sourcebillcol\":\"amount\"},{\"selectvalue\":\"0\",\"targetobjcol\":\"tax_i\",\"sourcebillcol\":\"tax\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"pricetaxtotal_i\",\"sourcebillcol\":\"pricetaxtotal\"}]},"
            + "{\"id\":10,\"sourcebill\":\"ap_finapbill\",\"targetobj\":\"ap_invoicematch\",\"isenable\":true,\"colsmap\":["
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.billno_a\",\"sourcebillcol\":\"billno\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.taxrate_a\",\"sourcebillcol\":\"detailentry.taxrate\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.unmatchamt_a\",\"sourcebillcol\":\"detailentry.e_amount\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.unmatchtax_a\",\"sourcebillcol\":\"detailentry.e_tax\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.unmatchtotalamt_a\",\"sourcebillcol\":\"detailentry.e_uninvoicedamt\"}]}],"
            + "\"ap_finapbill\":[{\"id\":21,\"billno\":\"AP1\",\"receivingsupplierid\":5,\"detailentry\":[{\"id\":211,\"e_uninvoicedamt\":60,\"e_amount\":53.10,\"e_tax\":6.90,\"taxrate\":13}]},"
            + "{\"id\":22,\"billno\":\"AP2\",\"receivingsupplierid\":6,\"detailentry\":[{\"id\":221,\"e_uninvoicedamt\":500,\"taxrate\":13}]},"
            + "{\"id\":23,\"billno\":\"AP3\",\"receivingsupplierid\":5,\"detailentry\":[{\"id\":231,\"e_uninvoicedamt\":80,\"e_amount\":70.80,\"e_tax\":9.20,\"taxrate\":13}]}],"
            + "\"ap_invoice\":[{\"id\":11,\"billno\":\"INV1\",\"org\":1,\"currency\":1,\"billstatus\":\"C\",\"receivablessupp\":5,\"amount\":100,\"tax\":13,"
            + "\"pricetaxtotal\":113,\"unmatchamt\":113,\"entry\":[{\"id\":111,\"e_amount\":100,\"e_tax\":13,\"e_pricetaxtotal\":113}]}]}";

    @Test
    void pickedPayableRowBecomesAMatchRow() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData(DATA);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ap_invoicematch");
        parameter.setCustomParam("invoiceids", new ArrayList<>(Collections.singletonList(11L)));
        parameter.setStatus(OperationStatus.ADDNEW);
        FormView match = FormViews.open(parameter, null);

        match.fireItemClick("selectmatchbill_a", null);
        // The button does not open the picker itself; it records a show request, and the newest
        // entry in getShownForms is that request.
        FormShowParameter shown = match.getShownForms().get(match.getShownForms().size() - 1);
        assertEquals("ap_selectbill", shown.getFormId());
        // Passing match as the parent is what lets the picker's OK reach back into the match
        // bill's model.
        FormView picker = FormViews.open(shown, match);
        // The picker's grid stays empty until the query button runs.
        picker.click("btn_query");
        DynamicObjectCollection rows = picker.getModel().getEntryEntity("entry");
        assertEquals(2, rows.size());
        // the newest bill first; AP2 belongs to another supplier
        assertEquals("AP3", rows.get(0).getString("billno_s"));
        // Rows come newest bill first, so AP3 (id 23) is row 0 and AP1 (id 21) is row 1.
        assertEquals("AP1", rows.get(1).getString("billno_s"));

        ((EntryGrid) picker.getControl("entry")).selectRows(1);
        picker.click("btnok");
        assertTrue(picker.isClosed());
        DynamicObjectCollection matched = match.getModel().getEntryEntity("matchobjectentry_a");
        assertEquals(1, matched.size());
        assertEquals(21L, matched.get(0).getLong("billid_a"));
        assertEquals(211L, matched.get(0).getLong("billentryid_a"));
        assertEquals(0, new BigDecimal("60").compareTo(matched.get(0).getBigDecimal("unmatchtotalamt_a")));
    }

    @Test
    void pickedRowKeepsTheMappedCurrenciesSoItsMatchAmountCanBeChanged() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        // the payable mapping also gives the row's currency and base currency, as the match submit and the amount edit read them
        host.loadData(DATA.replace("{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.billno_a\",\"sourcebillcol\":\"billno\"},",
                        "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.billno_a\",\"sourcebillcol\":\"billno\"},"
                        + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.currency_a\",\"sourcebillcol\":\"currency\"},"
                        + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.basecurrency_a\",\"sourcebillcol\":\"basecurrency\"},")
                .replace("\"billno\":\"AP1\",", "\"billno\":\"AP1\",\"currency\":1,\"basecurrency\":1,"));
        // The data load above inserts the two currency mappings right after the billno_a mapping
        // and adds the currencies to AP1 only, as AP1 is the bill picked below.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ap_invoicematch");
        parameter.setCustomParam("invoiceids", new ArrayList<>(Collections.singletonList(11L)));
        parameter.setStatus(OperationStatus.ADDNEW);
        FormView match = FormViews.open(parameter, null);
        match.fireItemClick("selectmatchbill_a", null);
        FormView picker = FormViews.open(match.getShownForms().get(match.getShownForms().size() - 1), match);
        picker.click("btn_query");
        ((EntryGrid) picker.getControl("entry")).selectRows(1);
        picker.click("btnok");
        // row is the same object the model updates, so it is read again after setValue below
        // without fetching it a second time.
        DynamicObject row = match.getModel().getEntryEntity("matchobjectentry_a").get(0);
        assertEquals(1L, row.getDynamicObject("currency_a").getLong("id"));
        // 30 of the 60 left: amount 30 / 1.13 = 26.55, tax 3.45
        match.getModel().setValue("curmatchtotalamt_a", new BigDecimal("30"), 0);
        assertEquals(0, new BigDecimal("26.55").compareTo(row.getBigDecimal("curmatchamt_a")));
        assertEquals(0, new BigDecimal("3.45").compareTo(row.getBigDecimal("curmatchtax_a")));
    }
}
