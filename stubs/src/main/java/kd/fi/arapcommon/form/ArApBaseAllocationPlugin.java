// Stand-in for the shared AR/AP library (kd.fi.arapcommon): base of the AR/AP bill edit plug-ins that spread the bill amount over expense allocation rows (entry allocationentry).
package kd.fi.arapcommon.form;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.util.AllocationUtils;

public abstract class ArApBaseAllocationPlugin extends AbstractBillPlugIn {

    /**
     * Spreads the bill's price-tax total (or amount, when the bill is not tax-inclusive) and its
     * base-currency value over the allocation rows by their percentages, and shows the rows.
     */
    protected void calculateAllocationDetail() {
        DynamicObject bill = getModel().getDataEntity(true);
        if (!bill.getBoolean("isexpensealloc") || bill.getDynamicObjectCollection("allocationentry").isEmpty()) {
            return;
        }
        boolean inTax = Boolean.TRUE.equals(getModel().getValue("isincludetax"));
        BigDecimal amount = (BigDecimal) getModel().getValue(inTax ? "pricetaxtotal" : "amount");
        BigDecimal localAmount = (BigDecimal) getModel().getValue(inTax ? "pricetaxtotalbase" : "amountbase");
        AllocationUtils.executeCalculation(amount, localAmount, bill);
        getView().updateView("allocationentry");
    }
}
