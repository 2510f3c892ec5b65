// Stand-in for the SDK (kd.sdk): extension point naming the forms the invoice match opens.
package kd.sdk.fi.ap.extpoint.invoicematch;

public interface IInvoiceMatchBase {

    String getShowInvoiceMatchKey();

    String getShowSelectMatchBillKey();
}
