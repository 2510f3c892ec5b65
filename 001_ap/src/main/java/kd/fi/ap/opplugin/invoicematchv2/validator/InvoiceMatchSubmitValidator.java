/*
 * Supplies the submit-time list of seven invoice match sub-validators. The base class runs them in
 * the order added, and their collected results become messages on the entities.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator;

import java.util.List;

import kd.fi.ap.opplugin.invoicematchv2.validator.sub.BaseDataEnableValidator;
import kd.fi.ap.opplugin.invoicematchv2.validator.sub.DiffCurrencyValidator;
import kd.fi.ap.opplugin.invoicematchv2.validator.sub.InvoiceBlueEntryValidator;
import kd.fi.ap.opplugin.invoicematchv2.validator.sub.InvoiceExistValidator;
import kd.fi.ap.opplugin.invoicematchv2.validator.sub.InvoiceMatchAmountDiffValidator;
import kd.fi.ap.opplugin.invoicematchv2.validator.sub.InvoiceMatchPriceDiffValidator;
import kd.fi.ap.opplugin.invoicematchv2.validator.sub.MatchObjectValidator;
import kd.sdk.fi.ap.extpoint.invoicematch.service.IInvoiceMatchValidator;

/**
 * 发票匹配提交操作校验插件。
 */
public class InvoiceMatchSubmitValidator extends AbstractInvoiceMatchValidator {

    @Override
    protected void addValidators(List<IInvoiceMatchValidator> validators) {
    	// InvoiceExistValidator comes first, as in the save list. Unlike the audit list, submit
    	// has no InvoiceEnableValidator, and the other six match the audit list in the same order.
    	validators.add(new InvoiceExistValidator());
        validators.add(new BaseDataEnableValidator());
        validators.add(new MatchObjectValidator());
        validators.add(new DiffCurrencyValidator());
        validators.add(new InvoiceMatchAmountDiffValidator());
        validators.add(new InvoiceMatchPriceDiffValidator());
        validators.add(new InvoiceBlueEntryValidator());
    }

}
