/*
 * Loads supplier assignments on top of the shared scheme data and drives the assign query form
 * with host commands. The test picks the supplier assign type, clicks supplier 7 in the tree,
 * selects a scheme row and cancels it. It then checks both the store and the reloaded entry.
 */
package kd.fi.ap.formplugin.tolerance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.TreeView;
import kd.bos.host.HostRunner;
import kd.bos.mvc.form.FormView;

/** The assign query lists the schemes of a clicked supplier and cancels the chosen ones there only. */
class ToleranceSchemeAssignQqueryEditTest {

    /**
     * Same ids as the schemes that host() creates, so the loaded records refer to existing
     * schemes.
     */
    private static final long S1 = ToleranceSchemeAssignEditTest.S1;
    private static final long S2 = ToleranceSchemeAssignEditTest.S2;

    @Test
    void cancelsTheChosenSchemeOfTheClickedSupplierOnly() throws Exception {
        HostRunner host = ToleranceSchemeAssignEditTest.host();
        // Supplier 7 holds S1 and S2 and supplier 8 holds S1. An org record also has typepk 7 with
        // S1, so the query must tell records apart by assigntype as well as by typepk.
        host.loadData("{\"bd_supplier\":[{\"id\":7,\"number\":\"V7\",\"name\":\"Supplier 7\"},{\"id\":8,\"number\":\"V8\",\"name\":\"Supplier 8\"}],"
                + "\"ap_tolerance_assign\":["
                + "{\"assigntype\":\"sup\",\"typepk\":\"7\",\"schemepk\":\"" + S1 + "\"},"
                + "{\"assigntype\":\"sup\",\"typepk\":\"7\",\"schemepk\":\"" + S2 + "\"},"
                + "{\"assigntype\":\"sup\",\"typepk\":\"8\",\"schemepk\":\"" + S1 + "\"},"
                + "{\"assigntype\":\"org\",\"typepk\":\"7\",\"schemepk\":\"" + S1 + "\"}]}");
        host.execute("open ap_scheme_assign_query");
        host.execute("set assigntype sup");
        FormView view = host.getView();
        TreeView tree = view.getControl("assigntree");
        // The root's children are the two loaded suppliers.
        assertEquals(2, tree.getNodes().get(0).getChildren().size());

        host.execute("click assigntree 7");
        // Only the two sup records of supplier 7 are listed, not the org record with the same
        // typepk.
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        // columns are read in the order id, name, number
        assertEquals("Scheme 1", view.getModel().getValue("name", 0));
        assertEquals("S1", view.getModel().getValue("number", 0));

        // Row 0 is Scheme 1, as checked above.
        host.execute("select entryentity 0");
        host.execute("click cancelassign");
        // Only sup_7 with S1 is gone. Supplier 8's S1 and the org record with typepk 7 are kept,
        // and the three keys are in sorted order.
        assertEquals("[org_7_" + S1 + ", sup_7_" + S2 + ", sup_8_" + S1 + "]",
                ToleranceSchemeAssignEditTest.assignments().toString());
        // After the cancel the entry shows only the remaining scheme.
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("Scheme 2", view.getModel().getValue("name", 0));
    }
}
