// Stand-in for the host platform (kd.bos): reads the rows of a bill list; plug-ins may hand their own.
package kd.bos.mvc.list;

public class ListDataProvider {

    /** Whether selecting all rows reads only their primary keys. */
    protected boolean isOnlyPK4SelectedAllRows() {
        return true;
    }
}
