// Stand-in for the host platform (kd.bos): a hyperlink of an entry row in a list was clicked (bill id, row id,
// field).
package kd.bos.form.events;

import java.util.EventObject;

public class EntryHyperLinkClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object pk;
    private final Object entryPk;
    private final String fieldName;

    public EntryHyperLinkClickEvent(Object source, Object pk, Object entryPk, String fieldName) {
        super(source);
        this.pk = pk;
        this.entryPk = entryPk;
        this.fieldName = fieldName;
    }

    public Object getPk() {
        return pk;
    }

    public Object getEntryPk() {
        return entryPk;
    }

    public String getFieldName() {
        return fieldName;
    }
}
