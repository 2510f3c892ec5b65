// Stand-in for the shared AR/AP library (kd.fi.arapcommon): balances of organizations up to (not including) a
// close date, summed from the journal by the given dimensions: one row per dimension values with periodamt and
// localperiodamt.
package kd.fi.arapcommon.balance;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceQuerier {

    private final BalanceType type;

    public BalanceQuerier(BalanceType type) {
        this.type = type;
    }

    public DataSet queryBalance(List<Long> orgIds, Date closeDate, List<String> dimensions, List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>(filters == null ? new ArrayList<QFilter>() : filters);
        all.add(new QFilter("org", "in", orgIds));
        if (closeDate != null) {
            all.add(new QFilter("bizdate", "<", closeDate));
        }
        String dims = String.join(",", dimensions);
        String select = dims + "," + type.getAmtField() + " as periodamt," + type.getLocalAmtField() + " as localperiodamt";
        DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), type.getJournal(), select,
                all.toArray(new QFilter[0]), null);
        return ds.groupBy(dimensions.toArray(new String[0])).sum("periodamt").sum("localperiodamt").finish();
    }
}
