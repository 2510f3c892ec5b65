// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the "pushwoff" operation of the business payable
// ap_busbill, run by BusApBillEdit and ApBusBillList after a successful "woff" with the options isselfwoff "true" and
// woffmode "part": the part of each audited bill not yet written off is written off, dated today (the callers give
// no date): its negated bill (isselfwoff) is saved and audited and the bill's open amounts go to zero (see
// BusApWoffBaseOp). A bill with nothing left (as after "woff") is left as it is; bills not audited are refused.
package kd.fi.arapcommon.opplugin;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class BusApBillPushWoffOp extends BusApWoffBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new WoffValidator(false));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        BusApBillWoffOp.writeOffOpen(e.getDataEntities());
    }
}
