// Stand-in for the shared AR/AP library (kd.fi.arapcommon): finance payables may not exceed the quantity and amount of their business bill.
package kd.fi.arapcommon.validator.paysecurity;

public class FinApExcessBusValidator extends AbstractBusBillPaySecurityValidator {

    @Override
    protected String getEntity() {
        return "ap_finapbill";
    }

    @Override
    protected String getEntryKey() {
        return "detailentry";
    }

    @Override
    protected String getQtyField() {
        return "quantity";
    }

    @Override
    protected String getAmtField() {
        return "e_pricetaxtotal";
    }
}
