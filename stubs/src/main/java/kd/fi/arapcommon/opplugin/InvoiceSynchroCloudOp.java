// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the "synchrocloud" operation of the invoice bill:
// invoices that wait for syncing (synstatus waitsynchro) and came from the invoice cloud (a serial number) are
// related again to their cloud invoice; a refused one becomes an error of that bill and stays waiting, the
// others are marked synchro. The message "updateCloud_is_success" tells that at least one was synced.
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.business.piaozone.kingdee.action.ActionWrapper4Op;
import kd.fi.arapcommon.business.piaozone.kingdee.action.UpdateActionXh;

public class InvoiceSynchroCloudOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<DynamicObject> synced = new ArrayList<>();
        for (DynamicObject inv : e.getDataEntities()) {
            String serialNo = inv.getString("serialno");
            if (serialNo == null || serialNo.trim().isEmpty() || !"waitsynchro".equals(inv.getString("synstatus"))) {
                continue;
            }
            UpdateActionXh action = new UpdateActionXh(KingdeeInvoiceCloudConfig.getConfig(inv.getLong("org.id")),
                    inv.getPkValue(), inv.getString("billno"), inv);
            if (new ActionWrapper4Op(action, getOperationResult(), inv).executeResponse().success()) {
                inv.set("synstatus", "synchro");
                inv.set("changesynstatustime", new Date());
                synced.add(inv);
            }
        }
        if (!synced.isEmpty()) {
            SaveServiceHelper.save(synced.toArray(new DynamicObject[0]));
            getOperationResult().setMessage("updateCloud_is_success");
        }
    }
}
