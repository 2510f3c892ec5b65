/*
 * Opens the RPA settle log list on an empty store and clicks its two panels. Each click adds an
 * ap_settlerecord list to the view's shown forms, and the test reads the filter of the latest one.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.HostRunner;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** The panels of the RPA settle log open the settle records of the payables' or the payments' relations. */
class ApRPASettleLogListTest {

    @Test
    void panelsOpenTheSettleRecordsOfTheirRelations() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        // No data is loaded; the panels only decide which list opens and how it is filtered.
        host.boot();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ap_rpa_settlelog");
        FormView list = FormViews.openList(parameter, null);
        // The header field shows a fixed label text, not a count.
        assertEquals("财务应付单结算笔数", list.getModel().getValue("accounted_amount"));

        list.click("casamt_panel");
        List<FormShowParameter> shown = list.getShownForms();
        // Shown forms accumulate in the view, so the latest list is the last element.
        ListShowParameter records = (ListShowParameter) shown.get(shown.size() - 1);
        assertEquals("ap_settlerecord", records.getBillFormId());
        // The payables panel restricts the records to these four settle relations.
        assertEquals(Arrays.asList("appaysettle", "payself", "payrecsettle", "payclearing"),
                records.getListFilterParameter().getFilter().getValue());

        list.click("settlenum_panel");
        records = (ListShowParameter) list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("ap_settlerecord", records.getBillFormId());
        // The count panel opens every settle record, with no filter.
        assertNull(records.getListFilterParameter().getFilter());
    }
}
