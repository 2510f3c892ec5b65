// Stand-in for the host platform (kd.bos): a tree menu (navigation bar).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TreeMenuAddNodesListener;

public class TreeMenu extends Control {

    private final List<TreeMenuAddNodesListener> addNodesListeners = new ArrayList<TreeMenuAddNodesListener>();

    public void addTreeMenuAddNodesListener(TreeMenuAddNodesListener listener) {
        addNodesListeners.add(listener);
    }

    public List<TreeMenuAddNodesListener> getTreeMenuAddNodesListeners() {
        return addNodesListeners;
    }
}
