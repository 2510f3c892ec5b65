// Stand-in for the host platform (kd.bos): listens to a tab page being selected.
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent e);
}
