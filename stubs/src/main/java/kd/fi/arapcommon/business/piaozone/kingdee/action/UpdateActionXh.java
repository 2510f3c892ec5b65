// Stand-in for the shared AR/AP library (kd.fi.arapcommon): relates the invoice bill to its cloud invoice
// (by the bill's serial number), the variant used with the newer invoice cloud.
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;

public class UpdateActionXh extends AbstractCloudAction {

    private final InvoiceCloudCfg config;
    private final Object billId;
    private final String billNo;
    private final DynamicObject bill;

    public UpdateActionXh(InvoiceCloudCfg config, Object billId, String billNo, DynamicObject bill) {
        this.config = config;
        this.billId = billId;
        this.billNo = billNo;
        this.bill = bill;
    }

    @Override
    public String desc() {
        return "update invoice relation";
    }

    @Override
    protected ActionResponse doExecute() {
        if (config == null) {
            return fail("1000", "No invoice cloud configuration.");
        }
        return relate(serialNosOf(bill), billId, billNo);
    }
}
