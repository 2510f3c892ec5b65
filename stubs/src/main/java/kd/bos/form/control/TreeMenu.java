// Stand-in for the host platform (kd.bos): a tree menu (navigation bar); it shows the nodes the host adds, after its
// add-nodes listeners have seen them.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.control.events.TreeMenuAddNodesEvent;
import kd.bos.form.control.events.TreeMenuAddNodesListener;
import kd.bos.orm.MemoryStore;

public class TreeMenu extends Control {

    private final List<TreeMenuAddNodesListener> addNodesListeners = new ArrayList<TreeMenuAddNodesListener>();
    private final List<TreeMenuNode> nodes = new ArrayList<TreeMenuNode>();

    public void addTreeMenuAddNodesListener(TreeMenuAddNodesListener listener) {
        addNodesListeners.add(listener);
    }

    public List<TreeMenuAddNodesListener> getTreeMenuAddNodesListeners() {
        return addNodesListeners;
    }

    /** The top nodes the menu shows (each with its children). */
    public List<TreeMenuNode> getNodes() {
        return nodes;
    }

    /** The host adds nodes: the add-nodes listeners get them (and may take some off), then the menu shows those left. */
    public void addNodes(List<TreeMenuNode> added) {
        TreeMenuAddNodesEvent e = new TreeMenuAddNodesEvent(this, added);
        for (TreeMenuAddNodesListener l : new ArrayList<TreeMenuAddNodesListener>(addNodesListeners)) {
            l.addNodes(e);
        }
        nodes.addAll(e.getNodes());
    }

    /** The app's menu: the stored rows of bos_appmenu (id, name, parentid: the parent menu's id, none for a top menu). */
    public static List<TreeMenuNode> appMenu() {
        Map<String, TreeMenuNode> byId = new LinkedHashMap<String, TreeMenuNode>();
        for (DynamicObject row : MemoryStore.all("bos_appmenu")) {
            byId.put(String.valueOf(row.getPkValue()), new TreeMenuNode(String.valueOf(row.getPkValue()), row.getString("name")));
        }
        List<TreeMenuNode> top = new ArrayList<TreeMenuNode>();
        for (DynamicObject row : MemoryStore.all("bos_appmenu")) {
            TreeMenuNode parent = byId.get(row.getString("parentid"));
            (parent == null ? top : parent.getChildren()).add(byId.get(String.valueOf(row.getPkValue())));
        }
        return top;
    }
}
