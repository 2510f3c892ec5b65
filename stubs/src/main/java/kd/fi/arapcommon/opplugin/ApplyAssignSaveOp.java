// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the invoice collection of the payment apply bill
// (ap_payapply) on "save" and "submit" (the keys PayApplyCollectInvServiceImpl compares: the invoices collected in the
// form are made on save and audited on submit) and on "assignsave", which the invoice collection of a bill past the
// draft status runs (formView.invokeOperation("assignsave")). The bills are saved (the key's standard action), then the AP app's
// collect service (ApInvoiceServiceEnum.PAYAPPLYCOLLECT) works on the saved bills that hold invoice rows, under the
// operation's key, as FinApBillInvCollOp runs the finance payable's; its refusal fails the operation. The replacement
// invoice apply (ap_replaceinvapply) is collected alike on "save" and "submit": its new invoice rows (newinventry) by
// ApInvoiceServiceEnum.REPLACEINVCOLLECT (ReplaceApplyCollectInvServiceImpl).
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
        if (e.getDataEntities().length == 0) {
            return;
        }
        String entity = e.getDataEntities()[0].getDynamicObjectType().getName();
        boolean replace = "ap_replaceinvapply".equals(entity);
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            if (!bill.getDynamicObjectCollection(replace ? "newinventry" : "inventry").isEmpty()) {
                billIds.add(bill.getLong("id"));
            }
        }
        if (billIds.isEmpty()) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id",
                new QFilter[]{new QFilter("id", "in", billIds)});
        Object param = ApServiceCalls.create("kd.fi.ap.vo.InvoiceCollectParam");
        ApServiceCalls.call(param, "setAppId", getOption().getVariables().get("appnumber"));
        ApServiceCalls.call(param, "setOperateKey", String.valueOf(operateMeta.get("key")));
        Object service = ApServiceCalls.create((replace ? ApInvoiceServiceEnum.REPLACEINVCOLLECT
                : ApInvoiceServiceEnum.PAYAPPLYCOLLECT).getValue());
        ApServiceCalls.call(service, "collectInvoice", param, bills);
    }
}
