// Stand-in for the host platform (kd.bos): the view of a bill list.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();

    List<Long> getSelectedMainOrgIds();

    String getEntityTypeId();

    String getBillFormId();

    void clearSelection();
}
