// Stand-in for the SDK (kd.sdk): a sub-validator of the invoice-match operations, run by a parent validator.
package kd.sdk.fi.ap.extpoint.invoicematch.service;

import kd.bos.entity.validate.AbstractValidator;

public interface IInvoiceMatchValidator {

    void execute(AbstractValidator validator);
}
