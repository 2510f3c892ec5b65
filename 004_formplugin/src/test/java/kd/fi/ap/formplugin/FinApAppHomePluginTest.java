package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.events.TreeMenuAddNodesEvent;
import kd.bos.form.control.events.TreeMenuAddNodesListener;
import kd.bos.host.HostRunner;
import kd.bos.orm.MemoryStore;

/** J85: with manual settlement hidden by the configuration, the app home's menu drops the manual settle entries. */
class FinApAppHomePluginTest {

    @AfterEach
    void resetConfig() {
        System.clearProperty("isHiddenManualSettle");
    }

    /** Opens the home page and lets its navigation bar add a menu with the two manual settle entries; gives the names left. */
    private static List<String> menuShown() throws Exception {
        HostRunner host = new HostRunner(new PrintStream(new ByteArrayOutputStream(), true));
        MemoryStore.clear();
        host.boot();
        host.execute("open FinApAppHomePlugin");
        TreeMenu bar = host.getView().getControl("navigationbar");
        TreeMenuNode settle = new TreeMenuNode("settle", "Settlement");
        settle.setChildren(new ArrayList<TreeMenuNode>(Arrays.asList(new TreeMenuNode("17YT6DKI8X5M", "Manual settle"),
                new TreeMenuNode("auto", "Auto settle"), new TreeMenuNode("/NTH7EGJJ9A+", "Manual settle record"))));
        List<TreeMenuNode> nodes = new ArrayList<TreeMenuNode>(Arrays.asList(settle, new TreeMenuNode("leaf", "Leaf")));
        TreeMenuAddNodesEvent event = new TreeMenuAddNodesEvent(bar, nodes);
        for (TreeMenuAddNodesListener l : bar.getTreeMenuAddNodesListeners()) {
            l.addNodes(event);
        }
        List<String> shown = new ArrayList<String>();
        for (TreeMenuNode n : event.getNodes()) {
            shown.add(n.getText());
            if (n.getChildren() != null) {
                for (TreeMenuNode c : n.getChildren()) {
                    shown.add(n.getText() + "/" + c.getText());
                }
            }
        }
        return shown;
    }

    @Test
    void hidesManualSettleOnlyWhenConfigured() throws Exception {
        System.setProperty("isHiddenManualSettle", "true");
        assertEquals("[Settlement, Settlement/Auto settle, Leaf]", menuShown().toString());
        System.setProperty("isHiddenManualSettle", "TRUE");
        assertEquals(5, menuShown().size());
    }
}
