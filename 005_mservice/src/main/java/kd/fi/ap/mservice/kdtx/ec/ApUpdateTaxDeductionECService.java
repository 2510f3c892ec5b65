package kd.fi.ap.mservice.kdtx.ec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.business.piaozone.kingdee.action.UpdateDeductionAction;

/**
 * 更新云发票抵扣状态 (ap_updatetaxdeduction), registered by FinApAssignInvoiceServiceImpl when assigning
 * changed whether invoices are deducted: the invoice cloud of the invoice's organization is told the
 * invoice's istaxdeduction, by number and code. A refusal makes the call fail, to be run again.
 */
public class ApUpdateTaxDeductionECService extends AbstractInvoiceCloudECService {

    @Override
    protected String getSelector() {
        return "org,istaxdeduction";
    }

    @Override
    protected boolean handle(DynamicObject invoice, String invoiceNo, String invoiceCode) {
        UpdateDeductionAction action = new UpdateDeductionAction(
                KingdeeInvoiceCloudConfig.getConfig(invoice.getLong("org.id")), invoiceNo, invoiceCode,
                invoice.getBoolean("istaxdeduction"));
        return action.executeResponse().success();
    }
}
