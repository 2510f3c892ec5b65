/*
 * Rejects unsubmit for every bill whose status is not B, with one error per such bill; no database
 * query is made.
 */
package kd.fi.ap.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 财务应付单撤销校验：只有已提交（B）的单据可以撤销
 */
public class FinApBillUnSubmitValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>(16);
        fields.add("billno");
        fields.add("billstatus");
        return fields;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Any other status fails here, and so does a null one, because the literal is the
            // receiver of equals.
            if (!"B".equals(bill.getString("billstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "单据编号“%1$s”：只有已提交状态的单据才能撤销。", "FinApBillUnSubmitValidator_0", "fi-ap-opplugin"),
                        bill.getString("billno")));
            }
        }
    }
}
