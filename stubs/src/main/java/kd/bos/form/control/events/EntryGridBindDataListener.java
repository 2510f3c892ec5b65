// Stand-in for the host platform (kd.bos): listens to an entry grid being filled with its rows.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {

    void entryGridBindData(EntryGridBindDataEvent e);
}
