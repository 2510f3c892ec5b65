// Stand-in for the shared AR/AP library (kd.fi.arapcommon): tells the invoice cloud that the bill no longer
// uses its invoices.
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import kd.bos.dataentity.entity.DynamicObject;

public class DeleteAction extends AbstractCloudAction {

    private final DynamicObject org;
    private final Object billId;
    private final String billNo;

    public DeleteAction(DynamicObject org, Object billId, String billNo) {
        this.org = org;
        this.billId = billId;
        this.billNo = billNo;
    }

    @Override
    public String desc() {
        return "delete invoice relation of " + billNo;
    }

    @Override
    protected ActionResponse doExecute() {
        return release(billId);
    }
}
