// Stand-in for the host platform (kd.bos): the link set of an entity: its tracker table and link tables.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class LinkSetElement {

    private final String trackerTable;
    private final List<LinkSetItemElement> items = new ArrayList<>();

    public LinkSetElement(String trackerTable) {
        this.trackerTable = trackerTable;
    }

    public String getTrackerTable() {
        return trackerTable;
    }

    public List<LinkSetItemElement> getItems() {
        return items;
    }
}
