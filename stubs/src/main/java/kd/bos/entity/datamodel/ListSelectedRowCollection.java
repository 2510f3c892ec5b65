// Stand-in for the host platform (kd.bos): the selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    /** The distinct bill ids of the rows, in row order. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> ids = new LinkedHashSet<Object>();
        for (ListSelectedRow row : this) {
            if (row.getPrimaryKeyValue() != null) {
                ids.add(row.getPrimaryKeyValue());
            }
        }
        return ids.toArray();
    }

    /** The entry ids of the rows. */
    public Object[] getEntryPrimaryKeyValues() {
        Set<Object> ids = new LinkedHashSet<Object>();
        for (ListSelectedRow row : this) {
            if (row.getEntryPrimaryKeyValue() != null) {
                ids.add(row.getEntryPrimaryKeyValue());
            }
        }
        return ids.toArray();
    }

    public int[] getRowKeys() {
        int[] keys = new int[size()];
        for (int i = 0; i < size(); i++) {
            keys[i] = get(i).getRowKey();
        }
        return keys;
    }
}
