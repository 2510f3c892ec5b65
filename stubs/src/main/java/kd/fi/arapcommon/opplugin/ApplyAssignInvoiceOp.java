// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the "assign" and "antiassign" operations of the payment
// apply bill (ap_payapply). assign: the invoices chosen in the invoice picker (option invPks, a JSON list of ids, as
// PayApplyAssignValidator reads it) are assigned to the bills; without them the collected invoices already in the
// bills' invoice rows are assigned automatically. antiassign: the assigned invoice rows are taken off the bills
// (as PayApplyAntiAssignValidator and PayApplyDeleteInvEntryValidator see them). The work is done by the AP app's
// service (ApInvoiceServiceEnum.APPLYASSIGNINVOICE: assign / antiAssign); its refusal fails the operation.
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;

public class ApplyAssignInvoiceOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operateKey = String.valueOf(operateMeta.get("key"));
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            billIds.add(bill.getLong("id"));
        }
        List<Long> invoiceIds = new ArrayList<>();
        String invPks = getOption().getVariables().get("invPks");
        if ("assign".equals(operateKey) && invPks != null && !invPks.trim().isEmpty()) {
            for (Object id : JSON.parseArray(invPks)) {
                invoiceIds.add(Long.valueOf(String.valueOf(id)));
            }
        }
        Object param = ApServiceCalls.create("kd.fi.ap.business.pojo.AssignInvoiceParam");
        ApServiceCalls.call(param, "setBillIds", billIds);
        ApServiceCalls.call(param, "setInvoiceIds", invoiceIds);
        ApServiceCalls.call(param, "setOperateKey", operateKey);
        String appId = getOption().getVariables().get("appnumber");
        if (appId != null) {
            ApServiceCalls.call(param, "setAppId", appId);
        }
        Object service = ApServiceCalls.create(ApInvoiceServiceEnum.APPLYASSIGNINVOICE.getValue());
        ApServiceCalls.call(service, "assign".equals(operateKey) ? "assign" : "antiAssign", param);
    }
}
