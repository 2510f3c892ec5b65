// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the "woff" operation of the business payable ap_busbill
// (the write-off button of BusApBillEdit and ApBusBillList): each audited bill with something left to write off is
// written off in full, dated today (the callers give no date): the negated bill of its open part is saved and
// audited, and the bill's open amounts go to zero (see BusApWoffBaseOp). Bills not audited or with nothing left are
// refused. The callers then run "pushwoff", which finds nothing left.
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class BusApBillWoffOp extends BusApWoffBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new WoffValidator(true));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        writeOffOpen(e.getDataEntities());
    }

    /** Writes off the open part of each bill, dated today; bills with nothing open are left as they are. */
    static void writeOffOpen(DynamicObject[] dataEntities) {
        List<DynamicObject> bills = new ArrayList<>();
        List<DynamicObject> woffBills = new ArrayList<>();
        Date today = today();
        for (DynamicObject bill : reload(dataEntities)) {
            Map<Long, BigDecimal[]> parts = openParts(bill, null);
            if (!parts.isEmpty()) {
                woffBills.add(writeOff(bill, parts, today, today));
                bills.add(bill);
            }
        }
        saveAll(bills, woffBills);
    }
}
