// Stand-in for the host platform (kd.bos): the edit control of a reference field; its before-F7 listeners get
// the selection list's parameters before the list opens; the row chosen in the list is set into the field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<BeforeF7SelectListener>();
    /** The row whose selection list is open (-1: a header field). */
    private int f7Row = -1;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /**
     * The user opens the selection list of the field (in an entry: of that row): the list of the referenced
     * entity is prepared, the before-F7 listeners may add filters or cancel, then the list is shown; its close
     * comes back to this field (f7Closed), not to a plug-in. Returns the list's parameter, or null when cancelled.
     */
    public ListShowParameter showF7(int row) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(refEntity(row), false, 2);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, parameter, row);
        for (BeforeF7SelectListener l : new ArrayList<BeforeF7SelectListener>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        parameter.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        parameter.setCloseCallBack(new CloseCallBack(this, getKey()));
        f7Row = row;
        if (getView() != null) {
            getView().showForm(parameter);
        }
        return parameter;
    }

    /** The selection list closed: the first row it returned (none: the field stays as it is) is set into the field. */
    public void f7Closed(Object data) {
        if (data instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) data).isEmpty()) {
            getModel().setValue(getKey(), ((ListSelectedRowCollection) data).get(0).getPrimaryKeyValue(), f7Row);
        }
    }

    private String refEntity(int row) {
        IDataEntityProperty p = getProperty();
        if (p instanceof BasedataProp) {
            return ((BasedataProp) p).getBaseEntityId();
        }
        if (p instanceof ItemClassProp && getModel() != null) {
            Object type = getModel().getValue(((ItemClassProp) p).getTypePropName(), row);
            return type == null ? null : type.toString();
        }
        return null;
    }
}
