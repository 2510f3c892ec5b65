/*
 * Template validator for invoice match operations. A subclass supplies the ordered list of
 * sub-validators, and that list is then handed to InvoiceMatchOpProxy.fireRemoveValidator.
 * validate runs each sub-validator in list order and passes it this validator. The results
 * collected by InvoiceMatchBaseValidator instances become messages here, each keeping its own
 * level.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;
import kd.fi.ap.business.invoicematchv2.service.proxy.InvoiceMatchOpProxy;
import kd.fi.ap.opplugin.invoicematchv2.validator.sub.InvoiceMatchBaseValidator;
import kd.sdk.fi.ap.extpoint.invoicematch.entity.ValidatorResult;
import kd.sdk.fi.ap.extpoint.invoicematch.service.IInvoiceMatchValidator;

public abstract class AbstractInvoiceMatchValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<IInvoiceMatchValidator> invoiceMatchValidators = loadInvoiceMatchValidators();
        for (IInvoiceMatchValidator invoiceMatchValidator : invoiceMatchValidators) {
            invoiceMatchValidator.execute(this);
            // Only InvoiceMatchBaseValidator results are copied back; other IInvoiceMatchValidator
            // implementations report nothing through this loop.
            if (invoiceMatchValidator instanceof InvoiceMatchBaseValidator) {
                List<ValidatorResult> validatorResults = ((InvoiceMatchBaseValidator) invoiceMatchValidator).getValidatorResults();
                if (validatorResults.size() > 0) {
                    for (ValidatorResult validatorResult : validatorResults) {
                        addMessage(validatorResult.getDataEntity(), validatorResult.getMessage(), validatorResult.getLevel());
                    }
                }
            }
        }
    }

    protected abstract void addValidators(List<IInvoiceMatchValidator> validators);

    private List<IInvoiceMatchValidator> loadInvoiceMatchValidators() {
        List<IInvoiceMatchValidator> validators = new ArrayList<>(8);
        // 校验方案
        addValidators(validators);
        // 扩展
        new InvoiceMatchOpProxy().fireRemoveValidator(this, validators);
        return validators;

    }
}
