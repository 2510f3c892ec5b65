/*
 * Supplies the audit-time list of seven invoice match sub-validators. The base class runs them in
 * the order added, so their messages appear in that order.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator;

import java.util.List;

import kd.fi.ap.opplugin.invoicematchv2.validator.sub.BaseDataEnableValidator;
import kd.fi.ap.opplugin.invoicematchv2.validator.sub.DiffCurrencyValidator;
import kd.fi.ap.opplugin.invoicematchv2.validator.sub.InvoiceBlueEntryValidator;
import kd.fi.ap.opplugin.invoicematchv2.validator.sub.InvoiceEnableValidator;
import kd.fi.ap.opplugin.invoicematchv2.validator.sub.InvoiceMatchAmountDiffValidator;
import kd.fi.ap.opplugin.invoicematchv2.validator.sub.InvoiceMatchPriceDiffValidator;
import kd.fi.ap.opplugin.invoicematchv2.validator.sub.MatchObjectValidator;
import kd.sdk.fi.ap.extpoint.invoicematch.service.IInvoiceMatchValidator;

/**
 * 发票匹配审核操作校验插件。
 */
public class InvoiceMatchAuditValidator extends AbstractInvoiceMatchValidator {

    @Override
    protected void addValidators(List<IInvoiceMatchValidator> validators) {
        validators.add(new BaseDataEnableValidator());
        // Unlike the submit list, the audit list adds InvoiceEnableValidator and leaves out
        // InvoiceExistValidator.
        validators.add(new InvoiceEnableValidator());
        validators.add(new MatchObjectValidator());
        validators.add(new DiffCurrencyValidator());
        validators.add(new InvoiceMatchAmountDiffValidator());
        validators.add(new InvoiceMatchPriceDiffValidator());
        validators.add(new InvoiceBlueEntryValidator());
    }

}
