// Stand-in for the shared AR/AP library (kd.fi.arapcommon): payables invoices may not exceed the amount of their business bill.
package kd.fi.arapcommon.validator.paysecurity;

public class ApInvoiceExcessBusValidator extends AbstractBusBillPaySecurityValidator {

    @Override
    protected String getEntity() {
        return "ap_invoice";
    }

    @Override
    protected String getEntryKey() {
        return "entry";
    }

    @Override
    protected String getQtyField() {
        return null;
    }

    @Override
    protected String getAmtField() {
        return "e_pricetaxtotal";
    }
}
