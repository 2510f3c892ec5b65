/*
 * Rejects operations on receipt invoices that were collected from a source bill, and names that
 * source in the message. When the operation options carry an isreffin variable, the check is
 * skipped for the whole batch. Otherwise, each invoice that has isreffin set and a non-blank
 * businesssource gets one error.
 */
package kd.fi.ap.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 单据采集发票校验：在付款申请单、财务应付单等单据上采集生成的收票单（isreffin 为是且有业务来源）
 * 不允许直接提交、反审核或删除，须通过来源单据处理。采集服务自己发起的操作带 isreffin 选项，不拦截。
 */
public class InvoiceSrcCollectValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>(16);
        fields.add("billno");
        fields.add("isreffin");
        fields.add("businesssource");
        return fields;
    }

    @Override
    public void validate() {
        // Only the presence of the variable counts, not its value.
        if (getOption().containsVariable("isreffin")) {
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject invoice = dataEntity.getDataEntity();
            String businessSource = invoice.getString("businesssource");
            // A null or whitespace-only businesssource passes even when isreffin is set.
            if (invoice.getBoolean("isreffin") && businessSource != null && !businessSource.trim().isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "收票单“%1$s”由单据采集发票生成，请通过来源单据（%2$s）操作。", "InvoiceSrcCollectValidator_0", "fi-ap-opplugin"),
                        invoice.getString("billno"), businessSource.trim()));
            }
        }
    }
}
