/*
 * Checks the navigation bar the app home builds under the isHiddenManualSettle system property.
 * The loaded menu has a Settlement node holding two manual settle entries and one auto entry, plus
 * a Leaf. The tree the view shows is flattened into top names and "parent/child" names. The value
 * "true" drops the manual entries, while "TRUE" leaves all five names.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;

/** With manual settlement hidden by the configuration, the app home's menu drops the manual settle entries. */
class FinApAppHomePluginTest {

    @AfterEach
    void resetConfig() {
        // The property is JVM-wide, so it is cleared after each test to keep it from reaching
        // other tests.
        System.clearProperty("isHiddenManualSettle");
    }

    /** Opens the home page, whose navigation bar gets the app's menu with the two manual settle entries; gives the names left. */
    private static List<String> menuShown() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.loadData("{\"bos_appmenu\":[{\"id\":\"settle\",\"name\":\"Settlement\"},"
                + "{\"id\":\"17YT6DKI8X5M\",\"name\":\"Manual settle\",\"parentid\":\"settle\"},"
                + "{\"id\":\"auto\",\"name\":\"Auto settle\",\"parentid\":\"settle\"},"
                + "{\"id\":\"/NTH7EGJJ9A+\",\"name\":\"Manual settle record\",\"parentid\":\"settle\"},{\"id\":\"leaf\",\"name\":\"Leaf\"}]}");
        host.execute("open FinApAppHomePlugin");
        List<String> shown = new ArrayList<String>();
        // Only the top nodes and their direct children are walked, which is enough for this
        // two-level menu.
        for (TreeMenuNode n : host.getView().getMenus().get("navigationbar")) {
            shown.add(n.getText());
            for (TreeMenuNode c : n.getChildren()) {
                shown.add(n.getText() + "/" + c.getText());
            }
        }
        return shown;
    }

    @Test
    void hidesManualSettleOnlyWhenConfigured() throws Exception {
        System.setProperty("isHiddenManualSettle", "true");
        assertEquals("[Settlement, Settlement/Auto settle, Leaf]", menuShown().toString());
        System.setProperty("isHiddenManualSettle", "TRUE");
        // The five names are Settlement, its three children and Leaf, so the upper-case value hid
        // nothing.
        assertEquals(5, menuShown().size());
    }
}
