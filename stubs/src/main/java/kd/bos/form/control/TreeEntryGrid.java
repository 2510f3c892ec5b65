// Stand-in for the host platform (kd.bos): an entry grid whose rows form a tree; it keeps which rows are expanded.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class TreeEntryGrid extends EntryGrid {

    private final List<Object> expandNodes = new ArrayList<Object>();
    private boolean collapse;

    public List<Object> getExpandNodes() {
        return expandNodes;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }

    /** Expands the rows at these indexes (their row ids become the expanded nodes). */
    public void expand(int[] rowIndexes) {
        for (int i : rowIndexes) {
            Object id = getModel().getEntryRowEntity(getKey(), i).getPkValue();
            if (!expandNodes.contains(id)) {
                expandNodes.add(id);
            }
        }
    }

    public void collapse(int[] rowIndexes) {
        for (int i : rowIndexes) {
            expandNodes.remove(getModel().getEntryRowEntity(getKey(), i).getPkValue());
        }
    }
}
