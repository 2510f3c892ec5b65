// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the "batchwoff" operation of the business payable
// ap_busbill (the batch write-off of BusApBillEdit and ApBusBillList, and the SDK hooks busApBillWoff /
// busApEntryWoff): options entity, ids, bizdate (a JSON list of {id, bizdate, bookdate}, or one date; today when not
// given) and entryids (a JSON list of entry ids: only those rows). The open part of each bill's rows is written off:
// its negated bill, dated as the option says, is saved and audited, and the rows' open amounts go to zero (see
// BusApWoffBaseOp). Bills not audited or with nothing left in the rows chosen are refused.
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class BusApBillBatchWoffOp extends BusApWoffBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new WoffValidator(true));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Map<Long, Date[]> dates = dates(getOption().getVariableValue("bizdate"));
        Set<Long> entryIds = entryIds(getOption().getVariableValue("entryids"));
        List<DynamicObject> bills = new ArrayList<>();
        List<DynamicObject> woffBills = new ArrayList<>();
        for (DynamicObject bill : reload(e.getDataEntities())) {
            Map<Long, BigDecimal[]> parts = openParts(bill, entryIds);
            if (!parts.isEmpty()) {
                Date[] d = datesOf(dates, bill.getLong("id"));
                woffBills.add(writeOff(bill, parts, d[0], d[1]));
                bills.add(bill);
            }
        }
        saveAll(bills, woffBills);
    }
}
