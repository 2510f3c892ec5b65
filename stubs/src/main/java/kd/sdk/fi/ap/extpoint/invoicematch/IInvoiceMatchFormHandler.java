// Stand-in for the SDK (kd.sdk): extension point of the invoice-match form.
package kd.sdk.fi.ap.extpoint.invoicematch;

import java.util.List;

import kd.bos.form.IFormView;
import kd.sdk.fi.ap.extpoint.invoicematch.service.ISelectMatchBillHandler;

public interface IInvoiceMatchFormHandler {

    void afterFillInvoiceData(IFormView view);

    void afterLoadInvoiceData(IFormView view);

    List<ISelectMatchBillHandler> addSelectMatchBillHandlers();
}
