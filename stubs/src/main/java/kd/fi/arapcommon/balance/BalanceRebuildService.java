// Stand-in for the shared AR/AP library (kd.fi.arapcommon): recalculates the kept balances ("ap_balance": org,
// asstacttype, asstact, currency, basecurrency, balancedate, periodamt, localperiodamt) of one organization as of
// a date from the journal: the old rows of the organization from that date on are replaced.
package kd.fi.arapcommon.balance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BalanceRebuildService {

    public static final String BALANCE = "ap_balance";
    private static final List<String> DIMS = Arrays.asList("org", "asstacttype", "asstact", "currency", "basecurrency");

    private final Long orgId;
    private final Date date;
    private final String app;

    public BalanceRebuildService(Long orgId, Date date, String app) {
        this.orgId = orgId;
        this.date = date;
        this.app = app;
    }

    public void rebuild() {
        List<QFilter> del = new ArrayList<>();
        del.add(new QFilter("org", "=", orgId));
        if (date != null) {
            del.add(new QFilter("balancedate", ">=", date));
        }
        DeleteServiceHelper.delete(BALANCE, del.toArray(new QFilter[0]));
        Date asOf = date == null ? new Date() : date;
        List<DynamicObject> rows = new ArrayList<>();
        try (DataSet ds = new BalanceQuerier(BalanceType.AP_FIN).queryBalance(Arrays.asList(orgId), asOf, DIMS,
                new ArrayList<QFilter>())) {
            while (ds.hasNext()) {
                Row r = ds.next();
                DynamicObject bal = BusinessDataServiceHelper.newDynamicObject(BALANCE);
                for (String d : DIMS) {
                    bal.set(d, r.get(d));
                }
                bal.set("balancedate", asOf);
                bal.set("periodamt", r.getBigDecimal("periodamt"));
                bal.set("localperiodamt", r.getBigDecimal("localperiodamt"));
                rows.add(bal);
            }
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
