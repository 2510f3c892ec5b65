// Stand-in for the SDK (kd.sdk): extension point of the invoice-match operations.
package kd.sdk.fi.ap.extpoint.invoicematch;

import java.util.List;

import kd.bos.entity.validate.AbstractValidator;
import kd.sdk.fi.ap.extpoint.invoicematch.service.IInvoiceMatchValidator;

public interface IInvoiceMatchOpHandler {

    void removeValidator(AbstractValidator parentValidator, List<IInvoiceMatchValidator> subValidators);

    void afterConfirmFinAp(List<Long> finApBillIds);
}
