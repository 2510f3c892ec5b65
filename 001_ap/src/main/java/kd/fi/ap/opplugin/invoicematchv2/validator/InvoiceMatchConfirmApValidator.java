/*
 * Supplies the single sub-validator, CheckMatchObjectLimitValidator, for the base class to run;
 * the extension proxy still receives this list afterwards.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator;

import java.util.List;

import kd.fi.ap.opplugin.invoicematchv2.validator.sub.CheckMatchObjectLimitValidator;
import kd.sdk.fi.ap.extpoint.invoicematch.service.IInvoiceMatchValidator;

public class InvoiceMatchConfirmApValidator extends AbstractInvoiceMatchValidator {

    @Override
    protected void addValidators(List<IInvoiceMatchValidator> validators) {
        validators.add(new CheckMatchObjectLimitValidator());

    }

}
