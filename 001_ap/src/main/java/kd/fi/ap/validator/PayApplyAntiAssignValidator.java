/*
 * Checks payment apply bills before their invoice assignment is cancelled. Each bill is checked on
 * its own and must pass three rules in turn: the status is "A", the invoice entry has rows, and at
 * least one row has the assigned-invoice source type. A failure on either of the first two rules
 * records its error and skips the remaining rules for that bill, so each bill gets at most one
 * message.
 */
package kd.fi.ap.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;

/**
 * @description: 付款申请单取消指定校验
 */
public class PayApplyAntiAssignValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            String billstatus = applyBill.getString("billstatus");
            // Any status other than "A", including null, fails. The empty and assigned-row checks
            // then never run for this bill.
            if (!"A".equals(billstatus)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("状态为暂存态的付款申请单，才允许取消指定。", "PayApplyAntiAssignValidator_2", "fi-ap-opplugin"));
                continue;
            }
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
            if (invEntry.isEmpty()) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("发票明细为空，不允许取消指定。", "PayApplyAntiAssignValidator_0", "fi-ap-opplugin"));
                continue;
            }
            // 发票明细是否有指定发票
            long count = invEntry.stream().filter(invRow -> ApplyInvSrcTypeEnum.ASSIGNINVOICE.getValue().equals(invRow.getString("i_srctype"))).count();
            // A count of zero means every invoice row came from some other source type, so there
            // is no assignment to cancel.
            if (count == 0) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("没有指定发票，无需取消指定。", "PayApplyAntiAssignValidator_1", "fi-ap-opplugin"));
            }
        }
    }

}
