/*
 * Allows unaudit only for bills in status C that have no voucher, and adds at most one error per
 * bill. A wrong status is reported first, and the voucher flag is read only for bills already in
 * status C.
 */
package kd.fi.ap.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 财务应付单反审核校验：只有已审核（C）的单据可以反审核；已生成凭证的单据须先删除凭证
 */
public class FinApBillUnAuditValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>(16);
        fields.add("billno");
        fields.add("billstatus");
        fields.add("isvoucher");
        return fields;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billNo = bill.getString("billno");
            // A null status also fails this test, because equals is called on the literal.
            if (!"C".equals(bill.getString("billstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "单据编号“%1$s”：只有已审核状态的单据才能反审核。", "FinApBillUnAuditValidator_0", "fi-ap-opplugin"),
                        billNo));
            } else if (bill.getBoolean("isvoucher")) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "单据编号“%1$s”：单据已生成凭证，请先删除凭证后再反审核。", "FinApBillUnAuditValidator_1", "fi-ap-opplugin"),
                        billNo));
            }
        }
    }
}
