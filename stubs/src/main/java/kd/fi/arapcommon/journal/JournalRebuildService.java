// Stand-in for the shared AR/AP library (kd.fi.arapcommon): rebuilds the journal of organizations for a date
// range: the journal rows of the range are dropped and made again from the audited bills dated in it.
package kd.fi.arapcommon.journal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class JournalRebuildService {

    private final List<Long> orgIds;
    private final Date startDate;
    private final Date endDate;

    public JournalRebuildService(List<Long> orgIds, Date startDate, Date endDate) {
        this.orgIds = orgIds;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public void rebuild(String app) {
        List<QFilter> jf = new ArrayList<>();
        jf.add(new QFilter("org", "in", orgIds));
        if (startDate != null) {
            jf.add(new QFilter("bizdate", ">=", startDate));
        }
        jf.add(new QFilter("bizdate", "<=", endDate));
        DeleteServiceHelper.delete(JournalService.JOURNAL, jf.toArray(new QFilter[0]));
        JournalService service = new JournalService();
        for (Map.Entry<String, String> e : JournalService.CONVERTERS.entrySet()) {
            service.pushAndSaveJournals(bills(e.getKey(), orgIds, startDate, endDate));
        }
    }

    /** Audited bills of the organizations dated in the range. */
    static DynamicObject[] bills(String entity, List<Long> orgIds, Date start, Date end) {
        List<QFilter> f = new ArrayList<>();
        f.add(new QFilter("org", "in", orgIds));
        f.add(new QFilter("billstatus", "in", java.util.Arrays.asList("C", "D")));
        if (start != null) {
            f.add(new QFilter("bizdate", ">=", start));
        }
        f.add(new QFilter("bizdate", "<=", end));
        return BusinessDataServiceHelper.load(entity, "id,billno,org,bizdate,billstatus", f.toArray(new QFilter[0]));
    }
}
