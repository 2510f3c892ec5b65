// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the invoice collection of the payment apply bill
// (ap_payapply) on "save" and "submit" (the keys PayApplyCollectInvServiceImpl compares: the invoices collected in the
// form are made on save and audited on submit) and on "assignsave", which the invoice collection of a bill past the
// draft status runs (formView.invokeOperation("assignsave")). The bills are saved (the key's standard action), then the AP app's
// collect service (ApInvoiceServiceEnum.PAYAPPLYCOLLECT) works on the saved bills that hold invoice rows, under the
// operation's key, as FinApBillInvCollOp runs the finance payable's; its refusal fails the operation.
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;

public class ApplyAssignSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            if (!bill.getDynamicObjectCollection("inventry").isEmpty()) {
                billIds.add(bill.getLong("id"));
            }
        }
        if (billIds.isEmpty()) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_payapply", "id",
                new QFilter[]{new QFilter("id", "in", billIds)});
        Object param = ApServiceCalls.create("kd.fi.ap.vo.InvoiceCollectParam");
        ApServiceCalls.call(param, "setAppId", getOption().getVariables().get("appnumber"));
        ApServiceCalls.call(param, "setOperateKey", String.valueOf(operateMeta.get("key")));
        Object service = ApServiceCalls.create(ApInvoiceServiceEnum.PAYAPPLYCOLLECT.getValue());
        ApServiceCalls.call(service, "collectInvoice", param, bills);
    }
}
