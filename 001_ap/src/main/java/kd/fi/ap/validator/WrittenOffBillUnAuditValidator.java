/*
 * Refuses to unaudit each bill whose hadwrittenoff flag is set, adding one error per such bill
 * that quotes its billno; bills without the flag pass untouched.
 */
package kd.fi.ap.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 被冲销单据反审核校验：已被冲销的单据不允许反审核，须先反审核（撤回）冲销生成的单据
 */
public class WrittenOffBillUnAuditValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // billno is loaded only to name the bill in the error text; hadwrittenoff alone drives the
        // check.
        Set<String> fields = new HashSet<>(16);
        fields.add("billno");
        fields.add("hadwrittenoff");
        return fields;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (bill.getBoolean("hadwrittenoff")) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "单据编号“%1$s”：单据已被冲销，不允许反审核，请先反审核冲销生成的单据。",
                        "WrittenOffBillUnAuditValidator_0", "fi-ap-opplugin"), bill.getString("billno")));
            }
        }
    }
}
