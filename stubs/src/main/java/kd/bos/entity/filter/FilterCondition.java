// Stand-in for the host platform (kd.bos): the rows of a filter condition (as a filter grid holds them).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<SimpleFilterRow>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow == null ? new ArrayList<SimpleFilterRow>() : filterRow;
    }
}
