// Stand-in for the host platform (kd.bos): the arguments of a form operation before it runs; a plug-in may cancel it.
package kd.bos.form.events;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends CancelEventArgs {

    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();
    private DynamicObject[] dataEntities;

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        if (listSelectedData != null) {
            this.listSelectedData = listSelectedData;
        }
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }
}
