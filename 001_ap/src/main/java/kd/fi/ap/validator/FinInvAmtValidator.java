/*
 * Checks, for each bill, that the summed i_usedamt of its invoice rows lies between zero and the
 * bill's price-tax total, on the same side of zero as the total. Bills without invoice rows are
 * skipped. Each failing bill gets one message that shows both amounts.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 验证单据发票金额：发票明细本次关联金额（i_usedamt）之和须与应付金额（价税合计）同方向，且不超过应付金额
 */
public class FinInvAmtValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>(16);
        fields.add("billno");
        fields.add("pricetaxtotal");
        fields.add("i_usedamt");
        return fields;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            BigDecimal usedAmt = BigDecimal.ZERO;
            // A flag is used instead of testing the sum for zero, so rows whose amounts add up to
            // zero are still checked.
            boolean hasInvoice = false;
            for (DynamicObject invRow : bill.getDynamicObjectCollection("inventry")) {
                hasInvoice = true;
                usedAmt = usedAmt.add(invRow.getBigDecimal("i_usedamt"));
            }
            if (!hasInvoice) {
                continue;
            }
            BigDecimal priceTaxTotal = bill.getBigDecimal("pricetaxtotal");
            // The allowed range is [0, pricetaxtotal] for a non-negative bill and [pricetaxtotal, 0]
            // for a negative one.
            boolean inRange = priceTaxTotal.signum() >= 0
                    ? usedAmt.signum() >= 0 && usedAmt.compareTo(priceTaxTotal) <= 0
                    : usedAmt.signum() <= 0 && usedAmt.compareTo(priceTaxTotal) >= 0;
            // E.g. a total of 1000 allows 0 to 1000, so 1200 or -5 fails; a total of -1000 allows
            // -1000 to 0, so -1200 or 5 fails; a total of 0 allows only 0.
            if (!inRange) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "单据编号“%1$s”：发票明细的关联金额之和%2$s超过应付金额%3$s或与其方向不一致，请修改发票关联金额后重试。",
                        "FinInvAmtValidator_0", "fi-ap-opplugin"),
                        bill.getString("billno"), usedAmt.stripTrailingZeros().toPlainString(),
                        priceTaxTotal.stripTrailingZeros().toPlainString()));
            }
        }
    }
}
