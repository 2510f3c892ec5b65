// Stand-in for the host platform (kd.bos): a panel holding other controls; it keeps whether it is collapsed.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    private boolean collapse;
    private boolean collapsible = true;
    private final List<Control> items = new ArrayList<Control>();

    public boolean isCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapsible() {
        return collapsible;
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    public List<Control> getItems() {
        return items;
    }
}
