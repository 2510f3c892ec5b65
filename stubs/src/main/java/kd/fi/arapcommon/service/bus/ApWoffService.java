// Stand-in for the shared AR/AP library (kd.fi.arapcommon): undoing the business write-offs of payables that are
// unaudited: the business bills they wrote off, then giving the amounts back and dropping the records.
package kd.fi.arapcommon.service.bus;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.service.buswoff.BusWoffHelper;

public class ApWoffService {

    /** The business bills written off by the payables. */
    public Set<Long> initUnWoffDetailInfo(DynamicObject[] finBills) {
        Set<Long> busIds = new LinkedHashSet<>();
        for (DynamicObject rec : BusWoffHelper.loadRecords(new QFilter("finbillid", "in", ids(finBills)))) {
            busIds.add(rec.getLong("busbillid"));
        }
        return busIds;
    }

    public void delWoffBill(DynamicObject[] finBills, Set<Long> srcBusIds) {
        BusWoffHelper.unWoff(ids(finBills), null);
    }

    private static List<Long> ids(DynamicObject[] bills) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject bill : bills) {
            ids.add(bill.getLong("id"));
        }
        return ids;
    }
}
