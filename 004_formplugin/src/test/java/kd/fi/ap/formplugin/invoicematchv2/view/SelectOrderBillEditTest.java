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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.HostRunner;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/** J53: the order picker of the match screen lists the audited orders of the invoice's org that have open payable rows below them; the chosen order's payable row becomes a match row. */
class SelectOrderBillEditTest {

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
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.unmatchamt_a\",\"sourcebillcol\":\"detailentry.e_amount\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.unmatchtax_a\",\"sourcebillcol\":\"detailentry.e_tax\"},"
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.unmatchtotalamt_a\",\"sourcebillcol\":\"detailentry.e_uninvoicedamt\"}]},"
            + "{\"id\":11,\"sourcebill\":\"pm_purorderbill\",\"targetobj\":\"ap_invoicematch\",\"isenable\":true,\"colsmap\":["
            + "{\"selectvalue\":\"0\",\"targetobjcol\":\"matchobjectentry_a.billno_a\",\"sourcebillcol\":\"billno\"}]}],"
            + "\"pm_purorderbill\":[{\"id\":61,\"billno\":\"PO1\",\"org\":1,\"billstatus\":\"C\",\"billentry\":[{\"id\":611}]},"
            + "{\"id\":62,\"billno\":\"PO2\",\"org\":1,\"billstatus\":\"A\",\"billentry\":[{\"id\":621}]},"
            + "{\"id\":63,\"billno\":\"PO3\",\"org\":2,\"billstatus\":\"C\",\"billentry\":[{\"id\":631}]}],"
            + "\"ap_finapbill\":[{\"id\":21,\"billno\":\"AP1\",\"org\":1,\"detailentry\":[{\"id\":211,\"e_uninvoicedamt\":60,\"e_amount\":53.10,\"e_tax\":6.90}]},"
            + "{\"id\":22,\"billno\":\"AP2\",\"org\":1,\"detailentry\":[{\"id\":221,\"e_uninvoicedamt\":70,\"e_amount\":61.95,\"e_tax\":8.05}]},"
            + "{\"id\":23,\"billno\":\"AP3\",\"org\":2,\"detailentry\":[{\"id\":231,\"e_uninvoicedamt\":80,\"e_amount\":70.80,\"e_tax\":9.20}]}],"
            + "\"ap_invoice\":[{\"id\":11,\"billno\":\"INV1\",\"org\":1,\"currency\":1,\"billstatus\":\"C\",\"amount\":100,\"tax\":13,"
            + "\"pricetaxtotal\":113,\"unmatchamt\":113,\"entry\":[{\"id\":111,\"e_amount\":100,\"e_tax\":13,\"e_pricetaxtotal\":113}]}]}";

    @Test
    void pickedOrderRowBringsItsPayableRowAsMatchRow() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData(DATA);
        BFTrackerServiceHelper.saveLink(new BFRowId("pm_purorderbill", 61L, 611L), new BFRowId("ap_finapbill", 21L, 211L));
        BFTrackerServiceHelper.saveLink(new BFRowId("pm_purorderbill", 62L, 621L), new BFRowId("ap_finapbill", 22L, 221L));
        BFTrackerServiceHelper.saveLink(new BFRowId("pm_purorderbill", 63L, 631L), new BFRowId("ap_finapbill", 23L, 231L));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ap_invoicematch");
        parameter.setCustomParam("invoiceids", new ArrayList<>(Collections.singletonList(11L)));
        parameter.setStatus(OperationStatus.ADDNEW);
        FormView match = FormViews.open(parameter, null);

        match.fireItemClick("selectbillbyorder_a", null);
        FormShowParameter shown = match.getShownForms().get(match.getShownForms().size() - 1);
        assertEquals("ap_selectorderbill", shown.getFormId());
        FormView picker = FormViews.open(shown, match);
        picker.click("btn_query");
        DynamicObjectCollection rows = picker.getModel().getEntryEntity("entry");
        // PO2 is not audited, PO3 belongs to another org
        assertEquals(1, rows.size(), String.valueOf(rows));
        assertEquals("PO1", rows.get(0).getString("billno_s"));
        assertEquals(0, new BigDecimal("60").compareTo(rows.get(0).getBigDecimal("unmatchtotalamt_s")));

        ((EntryGrid) picker.getControl("entry")).selectRows(0);
        picker.click("btnok");
        assertTrue(picker.isClosed(), String.valueOf(picker.getMessages()));
        DynamicObjectCollection matched = match.getModel().getEntryEntity("matchobjectentry_a");
        assertEquals(1, matched.size());
        assertEquals(21L, matched.get(0).getLong("billid_a"));
        assertEquals(211L, matched.get(0).getLong("billentryid_a"));
        assertEquals(0, new BigDecimal("60").compareTo(matched.get(0).getBigDecimal("curmatchtotalamt_a")));
    }
}
