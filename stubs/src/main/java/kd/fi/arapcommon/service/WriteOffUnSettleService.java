// Stand-in for the shared AR/AP library (kd.fi.arapcommon): reverses (red-writes) the settle records of a bill
// that is written off: the amounts go back to the bills, each record is marked as written off and a
// counter-record with the opposite amounts, dated on the write-off's book date, is kept.
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WriteOffUnSettleService {

    private final long billId;
    private final Date bookDate;
    private final boolean isAsst;

    /**
     * @param isAsst the bill is on the assistant side of the records (otherwise the main side)
     */
    public WriteOffUnSettleService(long billId, Date bookDate, boolean isAsst) {
        this.billId = billId;
        this.bookDate = bookDate;
        this.isAsst = isAsst;
    }

    public void unSettle() {
        QFilter filter = isAsst ? new QFilter("entry.billid", "=", billId) : new QFilter("mainbillid", "=", billId);
        DynamicObject[] records = SettleEngine.loadRecords(filter, new QFilter("iswrittenoff", "=", Boolean.FALSE),
                new QFilter("hadwrittenoff", "=", Boolean.FALSE));
        if (records.length == 0) {
            return;
        }
        SettleEngine.restore(records);
        List<DynamicObject> toSave = new ArrayList<>();
        for (DynamicObject rec : records) {
            rec.set("hadwrittenoff", Boolean.TRUE);
            DynamicObject red = BusinessDataServiceHelper.newDynamicObject(SettleEngine.RECORD);
            for (String f : new String[]{"billno", "org", "settlerelation", "settletype", "billstatus", "mainbilltype",
                    "mainbillid", "mainbillentryid", "settleentry", "maincurrency", "exchangerate", "asstacttype", "asstact"}) {
                red.set(f, rec.get(f));
            }
            red.set("settledate", bookDate);
            red.set("iswrittenoff", Boolean.TRUE);
            red.set("hadwrittenoff", Boolean.FALSE);
            red.set("totalsettleamt", SettleEngine.nz(rec.getBigDecimal("totalsettleamt")).negate());
            red.set("localtotalsettleamt", SettleEngine.nz(rec.getBigDecimal("localtotalsettleamt")).negate());
            for (DynamicObject row : rec.getDynamicObjectCollection("entry")) {
                row.set("e_hadwrittenoff", Boolean.TRUE);
                DynamicObject r = red.getDynamicObjectCollection("entry").addNew();
                for (String f : new String[]{"e_billentity", "billid", "billentryid", "e_settleentry", "currency", "e_exchangerate"}) {
                    r.set(f, row.get(f));
                }
                for (String f : new String[]{"settleamt", "localsettleamt"}) {
                    BigDecimal v = row.getBigDecimal(f);
                    r.set(f, v == null ? BigDecimal.ZERO : v.negate());
                }
            }
            toSave.add(rec);
            toSave.add(red);
        }
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
    }
}
