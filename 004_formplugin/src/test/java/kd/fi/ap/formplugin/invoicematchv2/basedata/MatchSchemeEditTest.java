/*
 * Checks what a new ap_matchscheme_v2 bill derives from a picked match relation. Each case loads
 * entity objects and one enabled relation R1, opens a new scheme and sets matchrelation to the
 * relation's id. It then reads matchobject_e with its matchconditon_s sub-entries, and the first
 * matchobjectalgo_e formula row. The second case sets matchmode first, and the formula fields then
 * carry a total_ prefix.
 */
package kd.fi.ap.formplugin.invoicematchv2.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.HostRunner;
import kd.bos.mvc.FormViews;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** Picking a match relation on a new match scheme lists its match objects, each with three preset match conditions, and a default match formula row. */
class MatchSchemeEditTest {

    @Test
    void pickingARelationPresetsTheMatchObjectsAndConditions() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_entityobject\":[{\"id\":\"ap_invoice\",\"number\":\"ap_invoice\",\"name\":\"Invoice\"},"
                + "{\"id\":\"im_purinbill\",\"number\":\"im_purinbill\",\"name\":\"Purchase in\"}],"
                + "\"ap_matchrelation\":[{\"id\":1,\"number\":\"R1\",\"enable\":\"1\","
                + "\"entry\":[{\"e_matchobject\":\"ap_invoice\",\"e_biztype\":\"amt\"},{\"e_matchobject\":\"im_purinbill\",\"e_biztype\":\"amt\"}]}]}");
        FormView view = FormViews.openBill("ap_matchscheme_v2", null, null);
        // Setting the relation by its primary key is the only edit on the scheme; everything
        // asserted below follows from it.
        view.getModel().setValue("matchrelation", 1L);

        DynamicObjectCollection objects = view.getModel().getEntryEntity("matchobject_e");
        // The relation has two rows, but only im_purinbill is listed: the ap_invoice row does not
        // become a match object.
        assertEquals(1, objects.size());
        assertEquals("im_purinbill", objects.get(0).getDynamicObject("e_matchobject").getString("number"));
        DynamicObjectCollection conditions = objects.get(0).getDynamicObjectCollection("matchconditon_s");
        // Every condition is flagged preset and has both its invoice key and its match object key
        // filled; the key values themselves are not checked.
        assertEquals(3, conditions.size());
        for (DynamicObject condition : conditions) {
            assertTrue(condition.getBoolean("s_ispreset"));
            assertTrue(!condition.getString("s_invoicekey").isEmpty());
            assertTrue(!condition.getString("s_matchobjectkey").isEmpty());
        }
        DynamicObject algo = view.getModel().getEntryEntity("matchobjectalgo_e").get(0);
        // In the default mode the formula pairs curmatchamt_i on the invoice side with
        // curmatchamt_ on the match object side.
        assertEquals("curmatchamt_i", algo.getString("e_invoicefield"));
        assertEquals("curmatchamt_", algo.getString("e_matchobjectfield"));
    }

    @Test
    void aRelationWithTwoMatchObjectsAddsThemInTheFormula() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_entityobject\":[{\"id\":\"ap_invoice\",\"number\":\"ap_invoice\",\"name\":\"Invoice\"},"
                + "{\"id\":\"ap_busbill\",\"number\":\"ap_busbill\",\"name\":\"Bus\"},{\"id\":\"ap_finapbill\",\"number\":\"ap_finapbill\",\"name\":\"Fin\"}],"
                + "\"ap_matchrelation\":[{\"id\":1,\"number\":\"R1\",\"enable\":\"1\",\"entry\":[{\"e_matchobject\":\"ap_invoice\",\"e_biztype\":\"amt\"},"
                + "{\"e_matchobject\":\"ap_busbill\",\"e_biztype\":\"amt\"},{\"e_matchobject\":\"ap_finapbill\",\"e_biztype\":\"amt\"}]}]}");
        FormView view = FormViews.openBill("ap_matchscheme_v2", null, null);
        // matchmode is set before the relation is picked, so the formula row is built while the
        // mode is already total.
        view.getModel().setValue("matchmode", "total");
        view.getModel().setValue("matchrelation", 1L);

        DynamicObject algo = view.getModel().getEntryEntity("matchobjectalgo_e").get(0);
        assertEquals("total_curmatchamt_i", algo.getString("e_invoicefield"));
        // The match objects are held as one comma-delimited string with a leading and a trailing
        // comma, in relation row order, without ap_invoice.
        assertEquals(",ap_busbill,ap_finapbill,", algo.getString("e_matchobjectalgo"));
        // a new formula row starts with no operator (NO), which two match objects turn into ADD
        assertEquals("ADD", algo.getString("e_matchalgo"));
        // The readable description shows the ADD operator as a plus sign.
        assertTrue(algo.getString("e_matchalgodesc").contains("+"), algo.getString("e_matchalgodesc"));
    }
}
