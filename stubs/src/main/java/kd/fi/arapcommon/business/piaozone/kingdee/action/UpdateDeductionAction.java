// Stand-in for the shared AR/AP library (kd.fi.arapcommon): tells the invoice cloud whether the invoice (by its
// number and code) is deducted; the cloud invoice keeps it in deductionflag ("1" deducted, "0" not).
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.kingdee.InvoiceCloudStore;

public class UpdateDeductionAction extends AbstractCloudAction {

    private final InvoiceCloudCfg config;
    private final String invoiceNo;
    private final String invoiceCode;
    private final boolean deduction;

    public UpdateDeductionAction(InvoiceCloudCfg config, String invoiceNo, String invoiceCode, boolean deduction) {
        this.config = config;
        this.invoiceNo = invoiceNo;
        this.invoiceCode = invoiceCode;
        this.deduction = deduction;
    }

    @Override
    public String desc() {
        return "update tax deduction";
    }

    @Override
    protected ActionResponse doExecute() {
        if (config == null) {
            return fail("1000", "No invoice cloud configuration.");
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("invoiceno", "=", invoiceNo));
        if (invoiceCode != null && !invoiceCode.isEmpty()) {
            filters.add(new QFilter("invoicecode", "=", invoiceCode));
        }
        DynamicObject[] rows = InvoiceCloudStore.load(filters.toArray(new QFilter[0]));
        if (rows.length == 0) {
            return fail("1001", "The invoice cloud does not hold the invoice " + invoiceNo + ".");
        }
        for (DynamicObject row : rows) {
            row.set("deductionflag", deduction ? "1" : "0");
        }
        InvoiceCloudStore.save(rows);
        return ok(invoiceNo);
    }
}
