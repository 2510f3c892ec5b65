// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the invoice collection of the replacement invoice apply
// (ap_replaceinvapply) on "save" and "submit" (the keys ReplaceApplyCollectInvServiceImpl compares: the invoices collected
// in the form are made on save and audited on submit), as ApplyAssignSaveOp runs the payment apply's. The bills are saved
// (the key's standard action), then the AP app's collect service (ApInvoiceServiceEnum.REPLACEINVCOLLECT) works on the
// saved bills that hold new invoice rows, under the operation's key; its refusal fails the operation.
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;

public class ReplaceApplyCollectSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            if (!bill.getDynamicObjectCollection("newinventry").isEmpty()) {
                billIds.add(bill.getLong("id"));
            }
        }
        if (billIds.isEmpty()) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_replaceinvapply", "id",
                new QFilter[]{new QFilter("id", "in", billIds)});
        Object param = ApServiceCalls.create("kd.fi.ap.vo.InvoiceCollectParam");
        ApServiceCalls.call(param, "setAppId", getOption().getVariables().get("appnumber"));
        ApServiceCalls.call(param, "setOperateKey", String.valueOf(operateMeta.get("key")));
        Object service = ApServiceCalls.create(ApInvoiceServiceEnum.REPLACEINVCOLLECT.getValue());
        ApServiceCalls.call(service, "collectInvoice", param, bills);
    }
}
