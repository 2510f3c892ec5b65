/*
 * Supplies the delete-time list for invoice matching, holding only InvoiceMatchUnRelaApValidator.
 * The base class runs it and reports its collected results as messages.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator;

import java.util.List;

import kd.fi.ap.opplugin.invoicematchv2.validator.sub.InvoiceMatchUnRelaApValidator;
import kd.sdk.fi.ap.extpoint.invoicematch.service.IInvoiceMatchValidator;

/**
 * 发票匹配删除操作校验插件。
 */
public class InvoiceMatchDelValidator extends AbstractInvoiceMatchValidator {

    @Override
    protected void addValidators(List<IInvoiceMatchValidator> validators) {
        validators.add(new InvoiceMatchUnRelaApValidator());
    }

}
