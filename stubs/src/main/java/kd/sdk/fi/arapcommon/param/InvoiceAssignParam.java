// Stand-in for the SDK (kd.sdk): an SDK caller's request to assign invoices to bills or bills to invoices.
package kd.sdk.fi.arapcommon.param;

import java.util.ArrayList;
import java.util.List;

public class InvoiceAssignParam {

    private List<Long> billIds = new ArrayList<>();
    private List<Long> invoiceIds = new ArrayList<>();
    private List<ArticulateBillParam> asstBillParams = new ArrayList<>();
    private List<ArticulateBillParam> invoiceBillParams = new ArrayList<>();

    public List<Long> getBillIds() {
        return billIds;
    }

    public InvoiceAssignParam setBillIds(List<Long> billIds) {
        this.billIds = billIds;
        return this;
    }

    public List<Long> getInvoiceIds() {
        return invoiceIds;
    }

    public InvoiceAssignParam setInvoiceIds(List<Long> invoiceIds) {
        this.invoiceIds = invoiceIds;
        return this;
    }

    public List<ArticulateBillParam> getAsstBillParams() {
        return asstBillParams;
    }

    public InvoiceAssignParam setAsstBillParams(List<ArticulateBillParam> asstBillParams) {
        this.asstBillParams = asstBillParams;
        return this;
    }

    public List<ArticulateBillParam> getInvoiceBillParams() {
        return invoiceBillParams;
    }

    public InvoiceAssignParam setInvoiceBillParams(List<ArticulateBillParam> invoiceBillParams) {
        this.invoiceBillParams = invoiceBillParams;
        return this;
    }

    @Override
    public String toString() {
        return "InvoiceAssignParam{billIds=" + billIds + ", invoiceIds=" + invoiceIds + "}";
    }
}
