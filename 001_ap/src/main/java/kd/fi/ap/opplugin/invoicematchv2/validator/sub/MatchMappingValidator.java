/*
 * Checks that each match mapping assigns a target column to every required match-object field, and
 * fails the record with one fatal message naming whatever is still unassigned. A mapping whose
 * source bill is one of four listed numbers is skipped. For the others, the target columns in the
 * "colsmap" rows are struck off a fixed required list. If the mapping uses basecurrency_a, a
 * second list of local-currency fields must be mapped as well.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator.sub;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @description: 发票匹配处理，校验字段配置完整性
 */
public class MatchMappingValidator extends InvoiceMatchBaseValidator {
    /**
     * Only delegates to validate, so calling either method gives the same result.
     */
    @Override
    public void execute(AbstractValidator validator) {
        this.validate(validator);
    }

    public void validate(AbstractValidator validator) {
        ExtendedDataEntity[] dataEntities = validator.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A new list is built for every entity because mapped fields are removed from it
            // below; a list shared across entities would let one mapping's columns count for the
            // next.
            List<String> mustInputFields = getMustInputFields();
            DynamicObject matchMapping = dataEntity.getDataEntity();
            DynamicObject matchObject = matchMapping.getDynamicObject("sourcebill");
            String matchObjectEntity = matchObject.getString("number");
            // Sources with any of these four numbers pass with no error, whatever their column
            // mapping holds.
            if(!matchObjectEntity.equals("im_purinbill")
                    && !matchObjectEntity.equals("pm_puracceptbill")
                    && !matchObjectEntity.equals("im_purreceivebill")
                    && !matchObjectEntity.equals("pm_purorderbill")){
                List<String> colFields = new ArrayList<>(2);
                boolean hasBaseCurrency = false;
                DynamicObjectCollection colsmap = matchMapping.getDynamicObjectCollection("colsmap");
                for (DynamicObject col : colsmap) {
                    String targetobjcol = col.getString("targetobjcol");
                    colFields.add(targetobjcol);
                }
                String msg =
                        ResManager.loadKDString("请维护目标业务实体的以下字段：", "MatchMappingValidator_0", "fi-ap-opplugin");
                // Each mapped column is removed from the required list at most once; a column
                // mapped twice does no harm, since contains is false the second time.
                for (String colField : colFields) {
                    if (mustInputFields.contains(colField)) {
                        mustInputFields.remove(colField);
                    }
                    if ("matchobjectentry_a.basecurrency_a".equals(colField)) {
                        hasBaseCurrency = true;
                    }
                }
                StringBuilder sb = new StringBuilder();
                // Local-currency fields are required only when basecurrency_a is mapped; without
                // it, a missing quotation_a or exchangerate_a is never reported.
                if (hasBaseCurrency) {
                    List<String> baseCurrencyFields = getBaseCurrencyFields();
                    for (String colField : colFields) {
                        if (baseCurrencyFields.contains(colField)) {
                            baseCurrencyFields.remove(colField);
                        }
                    }
                    if (baseCurrencyFields.size() > 0) {
                        for (String baseCurrencyField : baseCurrencyFields) {
                            if (sb.length() > 0) {
                                sb.append("、");
                            }
                            sb.append(baseCurrencyField);
                        }
                    }
                }
                // Missing local-currency fields are listed first and the general required fields
                // after them, each in declaration order, separated by "、".
                if (mustInputFields.size() > 0) {
                    for (String mustInputField : mustInputFields) {
                        if (sb.length() > 0) {
                            sb.append("、");
                        }
                        sb.append(mustInputField);
                    }
                }
                // Example: basecurrency_a is mapped but exchangerate_a and price_a are not, so the
                // message is the prefix followed by
                // "matchobjectentry_a.exchangerate_a、matchobjectentry_a.price_a。".
                if (sb.length() > 0) {
                    sb.append("。");
                    StringBuilder errorInfo = new StringBuilder();
                    errorInfo.append(msg);
                    errorInfo.append(sb);
                    this.addFatalErrorMessage(dataEntity, errorInfo.toString());
                }
            }
        }
    }

    /**
     * Twelve field keys, all on the matchobjectentry_a entry; a fresh mutable list is returned
     * because callers remove entries from it.
     */
    private List<String> getMustInputFields() {
        List<String> mustInputFields = new ArrayList<>(2);
        mustInputFields.add("matchobjectentry_a.unmatchamt_a");
        mustInputFields.add("matchobjectentry_a.unmatchtax_a");
        mustInputFields.add("matchobjectentry_a.unmatchtotalamt_a");
        mustInputFields.add("matchobjectentry_a.unmatchqty_a");
        mustInputFields.add("matchobjectentry_a.unmatchbaseqty_a");
        mustInputFields.add("matchobjectentry_a.currency_a");
        mustInputFields.add("matchobjectentry_a.quantity_a");
        mustInputFields.add("matchobjectentry_a.amount_a");
        mustInputFields.add("matchobjectentry_a.tax_a");
        mustInputFields.add("matchobjectentry_a.pricetaxtotal_a");
        mustInputFields.add("matchobjectentry_a.price_a");
        mustInputFields.add("matchobjectentry_a.taxrate_a");
        return mustInputFields;
    }

    /**
     * Five local-currency field keys, required only together with basecurrency_a; a fresh mutable
     * list is returned because the caller removes the mapped ones.
     */
    private List<String> getBaseCurrencyFields() {
        List<String> baseCurrencyFields = new ArrayList<>(2);
        baseCurrencyFields.add("matchobjectentry_a.quotation_a");
        baseCurrencyFields.add("matchobjectentry_a.exchangerate_a");
        baseCurrencyFields.add("matchobjectentry_a.unmatchlocalamt_a");
        baseCurrencyFields.add("matchobjectentry_a.unmatchlocaltax_a");
        baseCurrencyFields.add("matchobjectentry_a.unmatchlocaltotalamt_a");
        return baseCurrencyFields;
    }
}
