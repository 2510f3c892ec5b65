// Stand-in for the shared AR/AP library (kd.fi.arapcommon): asks the invoice cloud to pull the image of the
// invoice bill (by its image number); the cloud invoice records the request.
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.kingdee.InvoiceCloudStore;

public class PullImageAction extends AbstractCloudAction {

    private final DynamicObject bill;
    private final InvoiceCloudCfg config;

    public PullImageAction(DynamicObject bill, InvoiceCloudCfg config) {
        this.bill = bill;
        this.config = config;
    }

    @Override
    public String desc() {
        return "pull image";
    }

    @Override
    protected ActionResponse doExecute() {
        if (config == null) {
            return fail("1000", "No invoice cloud configuration.");
        }
        DynamicObject[] rows = InvoiceCloudStore.loadBySerialNos(serialNosOf(bill));
        if (rows.length == 0) {
            return fail("1001", "The invoice cloud does not hold the invoice " + bill.getString("serialno") + ".");
        }
        for (DynamicObject row : rows) {
            row.set("imagestatus", bill.getString("imageno"));
        }
        InvoiceCloudStore.save(rows);
        return ok(bill.getString("imageno"));
    }
}
