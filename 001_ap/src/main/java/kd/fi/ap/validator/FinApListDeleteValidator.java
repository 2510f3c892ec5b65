/*
 * Allows deletion only of bills in status A, adding one error for each other bill; nothing is
 * queried.
 */
package kd.fi.ap.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 应付单列表删除校验：只有暂存（A）的单据可以删除
 */
public class FinApListDeleteValidator extends AbstractValidator {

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
            // A null status fails here as well, because equals is called on the literal.
            if (!"A".equals(bill.getString("billstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "单据编号“%1$s”：只有暂存状态的单据才能删除。", "FinApListDeleteValidator_0", "fi-ap-opplugin"),
                        bill.getString("billno")));
            }
        }
    }
}
