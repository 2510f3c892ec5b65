// Stand-in for the shared AR/AP library (kd.fi.arapcommon): tells the invoice cloud that the invoices (serial
// numbers) are used by the bill.
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.util.Arrays;

import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;

public class SaveAction extends AbstractCloudAction {

    private final InvoiceCloudCfg config;
    private final Object billId;
    private final String billNo;
    private final String[] serialNos;

    public SaveAction(InvoiceCloudCfg config, Object billId, String billNo, String[] serialNos) {
        this.config = config;
        this.billId = billId;
        this.billNo = billNo;
        this.serialNos = serialNos;
    }

    @Override
    public String desc() {
        return "save invoice relation";
    }

    @Override
    protected ActionResponse doExecute() {
        if (config == null) {
            return fail("1000", "No invoice cloud configuration.");
        }
        return relate(Arrays.asList(serialNos), billId, billNo);
    }
}
