// Stand-in for the host platform (kd.bos): the entry rows of a print data row.
package kd.bos.print.core.data.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;

public class CollectionField extends Field {

    private final List<DataRowSet> value;

    public CollectionField(List<DataRowSet> value) {
        this.value = value == null ? new ArrayList<DataRowSet>() : value;
    }

    public List<DataRowSet> getValue() {
        return value;
    }
}
