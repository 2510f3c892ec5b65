/*
 * Rejects receipt invoices whose pair of invoice code and number is already held by another stored
 * invoice or repeats within the batch. validate counts the pairs in the batch and queries stored
 * invoices by number alone. It groups the results under the same pair key, then flags each
 * clashing invoice.
 */
package kd.fi.ap.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 收票单提交校验：发票号码（同一发票代码下）不能与其他收票单或本批次中的其他收票单重复
 */
public class InvoiceSubmitValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>(16);
        fields.add("billno");
        fields.add("invoicecode");
        fields.add("invoiceno");
        return fields;
    }

    @Override
    public void validate() {
        Set<String> invoiceNos = new HashSet<>(16);
        Map<String, Integer> batchCount = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject invoice = dataEntity.getDataEntity();
            String invoiceNo = invoice.getString("invoiceno");
            if (invoiceNo != null && !invoiceNo.trim().isEmpty()) {
                invoiceNos.add(invoiceNo);
                // Counts use the code-plus-number key, so equal numbers under different codes do
                // not clash.
                batchCount.merge(key(invoice.getString("invoicecode"), invoiceNo), 1, Integer::sum);
            }
        }
        // 库中同号码的其他收票单：发票代码+号码 -> 收票单id
        Map<String, Set<Long>> storedMap = new HashMap<>(16);
        if (!invoiceNos.isEmpty()) {
            // Queries the entity the validator runs on, and falls back to ap_invoice when no
            // entity key is set.
            for (DynamicObject stored : QueryServiceHelper.query(getEntityKey() == null ? "ap_invoice" : getEntityKey(),
                    "id,invoicecode,invoiceno", new QFilter[]{new QFilter("invoiceno", "in", invoiceNos)})) {
                storedMap.computeIfAbsent(key(stored.getString("invoicecode"), stored.getString("invoiceno")),
                        k -> new HashSet<>(2)).add(stored.getLong("id"));
            }
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject invoice = dataEntity.getDataEntity();
            String billNo = invoice.getString("billno");
            String invoiceNo = invoice.getString("invoiceno");
            if (invoiceNo == null || invoiceNo.trim().isEmpty()) {
                continue;
            }
            String key = key(invoice.getString("invoicecode"), invoiceNo);
            Set<Long> ids = storedMap.get(key);
            // E.g. stored ids {55} under this invoice's key pass when the invoice's id is 55 and
            // fail when it is 56; two stored ids always fail.
            boolean usedByOther = ids != null && (ids.size() > 1 || !ids.contains(invoice.getLong("id")));
            if (usedByOther || batchCount.get(key) > 1) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "收票单“%1$s”：发票号码“%2$s”已存在于其他收票单。", "InvoiceSubmitValidator_0", "fi-ap-opplugin"),
                        billNo, invoiceNo));
            }
        }
    }

    /**
     * Trims both parts and treats a null code as empty, so code "1100" with number "8" and code "
     * 1100" with number "8 " both give 1100#8. invoiceNo must be non-null; every caller passes a
     * number that is known to be non-blank or that matched the in filter.
     */
    private static String key(String invoiceCode, String invoiceNo) {
        return (invoiceCode == null ? "" : invoiceCode.trim()) + "#" + invoiceNo.trim();
    }
}
