/*
 * Clicks the scheme list buttons with nothing selected. Assign must show no form and give a tip,
 * while the assign query and service register buttons each show their form, recorded in click
 * order.
 */
package kd.fi.ap.formplugin.tolerance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.list.ListView;

/** The scheme list asks for a selection before assigning and opens the assign query and service register. */
class ToleranceSchemeListTest {

    @Test
    void assignNeedsASelectionOtherButtonsOpenTheirForms() {
        // Only the loaded data is needed; the returned host is not used.
        ToleranceSchemeAssignEditTest.host();
        ListShowParameter lp = new ListShowParameter();
        lp.setBillFormId("ap_tolerance_scheme");
        ListView list = FormViews.openList(lp, null);

        list.fireItemClick("assignschemes", null);
        // With no selected rows, the assign button shows no form.
        assertTrue(list.getShownForms().isEmpty());
        assertTrue(list.getMessages().get(0).startsWith("tip: "), list.getMessages().toString());

        list.fireItemClick("assign_query", null);
        list.fireItemClick("registerservice", null);
        // Shown forms are kept in click order, so index 0 belongs to the assign query button.
        assertEquals("ap_scheme_assign_query", list.getShownForms().get(0).getFormId());
        assertEquals("bos_opbizruleset", list.getShownForms().get(1).getFormId());
    }
}
