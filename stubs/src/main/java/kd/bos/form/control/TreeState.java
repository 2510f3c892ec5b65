// Stand-in for the host platform (kd.bos): the selected and checked nodes of a tree view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class TreeState {

    private final List<String> selectedNodeId = new ArrayList<String>();
    private final List<String> checkedNodeIds = new ArrayList<String>();

    public List<String> getSelectedNodeId() {
        return selectedNodeId;
    }

    public List<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }
}
