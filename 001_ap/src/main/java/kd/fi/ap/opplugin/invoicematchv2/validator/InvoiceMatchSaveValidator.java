/*
 * Supplies the save-time list for invoice matching, holding only InvoiceExistValidator, which the
 * submit list also runs first.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator;

import java.util.List;

import kd.fi.ap.opplugin.invoicematchv2.validator.sub.InvoiceExistValidator;
import kd.sdk.fi.ap.extpoint.invoicematch.service.IInvoiceMatchValidator;

/**
 * 发票匹配保存操作校验插件。
 */
public class InvoiceMatchSaveValidator extends AbstractInvoiceMatchValidator {

    @Override
    protected void addValidators(List<IInvoiceMatchValidator> validators) {
    	validators.add(new InvoiceExistValidator());
    }

}
