/*
 * Creates tolerance types through host commands on ap_tolerancetype. Each entry uses the finance
 * payable bill with pricetaxtotal as controller and the business bill as contraster, and only the
 * number and the contrast field vary. The first save closes the form. A repeat of the same
 * combination, and a date compared with an amount, both leave the form open with a message, and
 * the store still holds one type.
 */
package kd.fi.ap.formplugin.tolerance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.HostRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** A tolerance type compares a decimal field of one bill with one of another; the same combination is refused. */
class ToleranceTypeEditTest {

    /**
     * Clears the store, boots, and loads the two bill entities that the controller and contraster
     * fields point to.
     */
    private static HostRunner host() {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_entityobject\":[{\"id\":\"ap_finapbill\",\"number\":\"ap_finapbill\",\"name\":\"Fin\"},"
                + "{\"id\":\"ap_busbill\",\"number\":\"ap_busbill\",\"name\":\"Bus\"}]}");
        return host;
    }

    /**
     * Opens a new form on each call, so each call tries to save one type.
     */
    private static void enter(HostRunner host, String number, String contrastItem) throws Exception {
        host.execute("open ap_tolerancetype");
        host.execute("set number " + number);
        host.execute("set controller ap_finapbill");
        host.execute("set controlitem pricetaxtotal");
        host.execute("set contraster ap_busbill");
        host.execute("set contrastitem " + contrastItem);
        host.execute("do save");
    }

    @Test
    void offersDecimalFieldsAndRefusesTheSameCombinationTwice() throws Exception {
        HostRunner host = host();
        enter(host, "T1", "amount");
        FormView view = host.getView();
        List<String> items = new ArrayList<String>();
        // Collects the values of the controlitem combo as offered once the controller bill is set.
        for (ComboItem item : ((ComboEdit) view.getControl("controlitem")).getComboItems()) {
            items.add(item.getValue());
        }
        // Decimal fields of the bill are offered; the date field bizdate is not.
        assertTrue(items.contains("pricetaxtotal") && items.contains("amount"), items.toString());
        assertFalse(items.contains("bizdate"));
        // A closed form means the save went through; the messages are shown if it did not.
        assertTrue(view.isClosed(), view.getMessages().toString());
        assertEquals(1, MemoryStore.all("ap_tolerancetype").size());

        // T2 differs from T1 only in its number, so it repeats the same combination.
        enter(host, "T2", "amount");
        assertFalse(host.getView().isClosed());
        assertTrue(host.getView().getMessages().get(0).contains("相同"), host.getView().getMessages().toString());
        // a date is not compared with an amount
        enter(host, "T3", "bizdate");
        assertFalse(host.getView().isClosed());
        assertTrue(host.getView().getMessages().get(0).contains("类型不一致"), host.getView().getMessages().toString());
        // Still one type, so neither refused save was stored.
        assertEquals(1, MemoryStore.all("ap_tolerancetype").size());
    }
}
