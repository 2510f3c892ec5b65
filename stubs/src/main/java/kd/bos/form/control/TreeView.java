// Stand-in for the host platform (kd.bos): a tree view; it keeps its selected and checked nodes and its click
// listeners, so that the host can fire a node click.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final TreeState treeState = new TreeState();
    private final List<TreeNode> nodes = new ArrayList<TreeNode>();
    private boolean multi;
    private final List<TreeNodeClickListener> listeners = new ArrayList<TreeNodeClickListener>();

    public TreeState getTreeState() {
        return treeState;
    }

    /** The root nodes shown (each with its children). */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    /** Fires a click on a node, which becomes the selected node. */
    public void treeNodeClick(Object parentNodeId, Object nodeId) {
        treeState.getSelectedNodeId().clear();
        treeState.getSelectedNodeId().add(String.valueOf(nodeId));
        TreeNodeEvent e = new TreeNodeEvent(this, parentNodeId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<TreeNodeClickListener>(listeners)) {
            l.treeNodeClick(e);
        }
    }
}
