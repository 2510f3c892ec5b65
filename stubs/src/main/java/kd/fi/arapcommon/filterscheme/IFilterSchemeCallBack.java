// Stand-in for the shared AR/AP library (kd.fi.arapcommon): call-backs of the filter scheme panel (add, save, delete a scheme).
package kd.fi.arapcommon.filterscheme;

public interface IFilterSchemeCallBack {

    void onAdd();

    /** Saves the current scheme and returns its id (as text). */
    String onSave();

    void onDelete();
}
