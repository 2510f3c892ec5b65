/*
 * Checks, for each bill in a whole-bill save, that the header payable amount equals the sum of its
 * detail-row payable amounts, and adds one error to each bill that does not match. Bills with no
 * detail rows are skipped.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 整单保存（含引入）的数据一致性校验：有明细行时，表头应付金额须等于明细应付金额之和。
 * 界面录入时由界面联动保证，引入的数据则须在此拦截（追加分录保存由操作插件汇总表头，不走此校验）。
 * 计划行金额由保存操作自身按表头调整，不在此校验。
 */
public class FinApBillImportValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>(16);
        fields.add("billno");
        fields.add("pricetaxtotal");
        fields.add("e_pricetaxtotal");
        return fields;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection details = bill.getDynamicObjectCollection("detailentry");
            if (details.isEmpty()) {
                continue;
            }
            BigDecimal priceTaxTotal = bill.getBigDecimal("pricetaxtotal");
            BigDecimal detailTotal = BigDecimal.ZERO;
            for (DynamicObject detail : details) {
                detailTotal = detailTotal.add(detail.getBigDecimal("e_pricetaxtotal"));
            }
            // compareTo ignores scale, unlike equals, so a detail sum of 50.00 against a header of
            // 50 passes.
            if (detailTotal.compareTo(priceTaxTotal) != 0) {
                // stripTrailingZeros with toPlainString shows 50.00 as 50 and keeps exponent
                // notation out of the message.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "单据编号“%1$s”：表头应付金额%2$s与明细应付金额之和%3$s不相等。", "FinApBillImportValidator_0", "fi-ap-opplugin"),
                        bill.getString("billno"), priceTaxTotal.stripTrailingZeros().toPlainString(),
                        detailTotal.stripTrailingZeros().toPlainString()));
            }
        }
    }
}
