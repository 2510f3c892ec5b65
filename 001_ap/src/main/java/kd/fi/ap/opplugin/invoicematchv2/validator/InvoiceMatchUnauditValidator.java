/*
 * Supplies the unaudit-time list for invoice matching, holding only
 * InvoiceMatchUnConfirmValidator. The extension proxy receives this list before the base class
 * runs it.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator;

import java.util.List;

import kd.fi.ap.opplugin.invoicematchv2.validator.sub.InvoiceMatchUnConfirmValidator;
import kd.sdk.fi.ap.extpoint.invoicematch.service.IInvoiceMatchValidator;

/**
 * 发票匹配反审核操作校验插件。
 */
public class InvoiceMatchUnauditValidator extends AbstractInvoiceMatchValidator {

    @Override
    protected void addValidators(List<IInvoiceMatchValidator> validators) {
        validators.add(new InvoiceMatchUnConfirmValidator());

    }
}
