// Stand-in for the shared AR/AP library (kd.fi.arapcommon): updates the bill number on the invoices the cloud
// holds for the bill.
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.kingdee.InvoiceCloudStore;

public class UpdateAction extends AbstractCloudAction {

    private final InvoiceCloudCfg config;
    private final Object billId;
    private final String billNo;

    public UpdateAction(InvoiceCloudCfg config, Object billId, String billNo) {
        this.config = config;
        this.billId = billId;
        this.billNo = billNo;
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
        DynamicObject[] rows = usedBy(billId);
        List<String> serialNos = new ArrayList<>();
        for (DynamicObject row : rows) {
            row.set("expensenum", billNo);
            serialNos.add(row.getString("serialno"));
        }
        InvoiceCloudStore.save(rows);
        return ok(serialNos);
    }
}
