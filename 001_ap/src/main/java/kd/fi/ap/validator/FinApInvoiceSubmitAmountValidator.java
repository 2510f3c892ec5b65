/*
 * Checks the amounts of a receipt invoice, bill by bill. First, the header amount plus tax must
 * equal the header price-tax total. Second, each header figure must equal the sum of its matching
 * entry column. A bill fails at most one of the two checks, since a failed first check skips the
 * second.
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
 * 收票单提交金额校验（系统参数要求强制校验金额时启用）：价税合计 = 金额 + 税额，
 * 且表头金额、税额、价税合计分别等于明细之和
 */
public class FinApInvoiceSubmitAmountValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>(16);
        fields.add("billno");
        fields.add("amount");
        fields.add("tax");
        fields.add("pricetaxtotal");
        fields.add("e_amount");
        fields.add("e_tax");
        fields.add("e_pricetaxtotal");
        return fields;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject invoice = dataEntity.getDataEntity();
            String billNo = invoice.getString("billno");
            BigDecimal amount = invoice.getBigDecimal("amount");
            BigDecimal tax = invoice.getBigDecimal("tax");
            BigDecimal priceTaxTotal = invoice.getBigDecimal("pricetaxtotal");
            // compareTo ignores scale, so 100.00 + 13.00 against 113 passes, while 100 + 13
            // against 112.99 fails.
            if (amount.add(tax).compareTo(priceTaxTotal) != 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "收票单“%1$s”：价税合计不等于金额与税额之和。", "FinApInvoiceSubmitAmountValidator_0", "fi-ap-opplugin"),
                        billNo));
                // Skipping the entry sums here keeps each bill to one message.
                continue;
            }
            BigDecimal entryAmount = BigDecimal.ZERO;
            BigDecimal entryTax = BigDecimal.ZERO;
            BigDecimal entryPriceTaxTotal = BigDecimal.ZERO;
            // An invoice with no entries sums to zero, so it passes only if the header amount, tax
            // and total are all zero.
            for (DynamicObject entry : invoice.getDynamicObjectCollection("entry")) {
                entryAmount = entryAmount.add(entry.getBigDecimal("e_amount"));
                entryTax = entryTax.add(entry.getBigDecimal("e_tax"));
                entryPriceTaxTotal = entryPriceTaxTotal.add(entry.getBigDecimal("e_pricetaxtotal"));
            }
            if (entryAmount.compareTo(amount) != 0 || entryTax.compareTo(tax) != 0
                    || entryPriceTaxTotal.compareTo(priceTaxTotal) != 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "收票单“%1$s”：表头金额、税额、价税合计须分别等于明细之和。", "FinApInvoiceSubmitAmountValidator_1", "fi-ap-opplugin"),
                        billNo));
            }
        }
    }
}
