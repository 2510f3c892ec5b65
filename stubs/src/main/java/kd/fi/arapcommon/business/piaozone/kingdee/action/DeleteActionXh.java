// Stand-in for the shared AR/AP library (kd.fi.arapcommon): frees the cloud invoices of an invoice bill that is
// deleted, the variant used with the newer invoice cloud.
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import kd.bos.dataentity.entity.DynamicObject;

public class DeleteActionXh extends AbstractCloudAction {

    private final DynamicObject org;
    private final Object billId;
    private final DynamicObject bill;

    public DeleteActionXh(DynamicObject org, Object billId, DynamicObject bill) {
        this.org = org;
        this.billId = billId;
        this.bill = bill;
    }

    @Override
    public String desc() {
        return "delete invoice relation";
    }

    @Override
    protected ActionResponse doExecute() {
        return release(billId);
    }
}
