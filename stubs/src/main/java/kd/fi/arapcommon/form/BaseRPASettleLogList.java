// Stand-in for the shared AR/AP library (kd.fi.arapcommon): base of the list plug-in of the automatic (RPA) settle log; its panels open the settlement records of given relations.
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.ShowType;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public abstract class BaseRPASettleLogList extends AbstractListPlugin {

    /** The app's entities by role: rpaSttleLogEntity, finBillEntity, casBillEntity, schemeBillEntity, settleRecord. */
    protected abstract Map<String, String> rpaSttleEntityMap();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("finnum_panel", "finamt_panel", "casnum_panel", "casamt_panel", "settlenum_panel", "settleamt_panel");
    }

    /** Opens the settlement records, limited to the comma-separated relations when some are given. */
    protected void openSettleRecordList(String settleRelations, String recordEntity) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(recordEntity);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (settleRelations != null && !settleRelations.isEmpty()) {
            List<String> relations = new ArrayList<>();
            for (String relation : settleRelations.split(",")) {
                relations.add(relation.trim());
            }
            lsp.getListFilterParameter().setFilter(new QFilter("settlerelation", "in", relations));
        }
        getView().showForm(lsp);
    }
}
