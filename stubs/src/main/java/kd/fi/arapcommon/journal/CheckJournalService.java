// Stand-in for the shared AR/AP library (kd.fi.arapcommon): checks the journal of organizations for a date range
// against the audited bills: a bill without journal rows (NoJournal), a bill whose journal was made twice
// (RepetitiveJournals), journal rows whose bill is gone (NoSourceBill, reported by journal id).
package kd.fi.arapcommon.journal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CheckJournalService {

    private final List<Long> orgIds;
    private final Date startDate;
    private final Date endDate;

    public CheckJournalService(Long[] orgIds, Date startDate, Date endDate, String app) {
        this.orgIds = Arrays.asList(orgIds);
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public List<JournalCheckResult> check(String app) {
        List<JournalCheckResult> results = new ArrayList<>();
        JournalService service = new JournalService();
        for (String entity : JournalService.CONVERTERS.keySet()) {
            DynamicObject[] bills = JournalRebuildService.bills(entity, orgIds, startDate, endDate);
            Set<Object> billIds = new HashSet<>();
            for (DynamicObject bill : bills) {
                billIds.add(bill.getPkValue());
                int expected = service.pushJournals(new DynamicObject[]{bill}).size();
                int have = QueryServiceHelper.query(JournalService.JOURNAL, "id", new QFilter[]{
                    new QFilter("sourcebilltype", "=", entity), new QFilter("sourcebillid", "=", bill.getPkValue())}).size();
                if (have == 0 && expected > 0) {
                    results.add(new JournalCheckResult(entity, bill.getString("billno"), "NoJournal", ""));
                } else if (have > expected) {
                    results.add(new JournalCheckResult(entity, bill.getString("billno"), "RepetitiveJournals",
                            have + " / " + expected));
                }
            }
            DynamicObject[] journals = BusinessDataServiceHelper.load(JournalService.JOURNAL, "id,sourcebillid,sourcebilltype",
                    new QFilter[]{new QFilter("sourcebilltype", "=", entity), new QFilter("org", "in", orgIds)});
            Map<Object, Boolean> exists = new HashMap<>();
            for (DynamicObject journal : journals) {
                Object billId = journal.get("sourcebillid");
                Boolean found = exists.get(billId);
                if (found == null) {
                    found = billIds.contains(billId) || QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("id", "=", billId)});
                    exists.put(billId, found);
                }
                if (!found) {
                    results.add(new JournalCheckResult(JournalService.JOURNAL, String.valueOf(journal.getPkValue()),
                            "NoSourceBill", String.valueOf(billId)));
                }
            }
        }
        return results;
    }
}
