// Stand-in for the host platform (kd.bos): a tab control; it keeps the active page and its select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    private String currentTab;
    private final List<TabSelectListener> listeners = new ArrayList<TabSelectListener>();

    public String getCurrentTab() {
        return currentTab;
    }

    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** The user selects a page: it becomes active and the listeners are told. */
    public void selectTab(String tabKey) {
        activeTab(tabKey);
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<TabSelectListener>(listeners)) {
            l.tabSelected(e);
        }
    }
}
