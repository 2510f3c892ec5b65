// Stand-in for the host platform (kd.bos): the search of a list's filter panel was clicked with these values
// ("customfilter", "schemefilter": lists of maps FieldName/Compare/Value to value lists).
package kd.bos.form.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class SearchClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> filterValues;

    public SearchClickEvent(Object source, Map<String, Object> filterValues) {
        super(source);
        this.filterValues = filterValues == null ? new HashMap<String, Object>() : filterValues;
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }
}
