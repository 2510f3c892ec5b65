/*
 * Filters the input rows by the sign of unmatchtotalamt, as chosen by the context's amount sign: 1
 * keeps positive rows, -1 negative rows and 2 zero or positive rows.
 */
package kd.fi.ap.business.invoicematchv2.service.handler;

import kd.bos.algo.DataSet;

public class AmtSignFilterMatchBillHandler extends AbstractSelectMatchBillHandler {

    public AmtSignFilterMatchBillHandler(SelectMatchBillContext context) {
        super(context);
    }

    @Override
    public boolean isFireHandle() {
        return true;
    }

    @Override
    public DataSet fieldHandle(DataSet inputDataSet) {
        int amtSign = context.getAmtSign();
        // Any other sign value skips the filter and returns the input unchanged.
        if (amtSign == 1) {
            inputDataSet = inputDataSet.filter("unmatchtotalamt > 0");
        } else if (amtSign == -1) {
            inputDataSet = inputDataSet.filter("unmatchtotalamt < 0");
        } else if (amtSign == 2) {
            inputDataSet = inputDataSet.filter("unmatchtotalamt >= 0");
        }
        return inputDataSet;
    }
}
