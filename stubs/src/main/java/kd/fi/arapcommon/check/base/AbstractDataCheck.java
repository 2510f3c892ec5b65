// Stand-in for the shared AR/AP library (kd.fi.arapcommon): base of a data check: loads the bills the check covers and runs it bill by bill or as a batch.
package kd.fi.arapcommon.check.base;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractDataCheck {

    /** Organisations the run covers; empty covers all. */
    protected List<Long> orgIds = new ArrayList<>();

    public abstract String getEntityName();

    public abstract List<String> listSelector();

    public abstract QFilter getExtendQFilter();

    public abstract boolean isBatch();

    public abstract DataCheckResult dataCheck(DynamicObject bill);

    public abstract List<DataCheckResult> dataCheck(List<DynamicObject> bills);

    /** Audited bills of the covered organisations. */
    protected QFilter getBaseFilter() {
        QFilter filter = new QFilter("billstatus", "=", "C");
        if (!orgIds.isEmpty()) {
            filter.and(new QFilter("org", "in", orgIds));
        }
        return filter;
    }

    /** Runs the check over the organisations' bills; bill id -> result. */
    public Map<Long, DataCheckResult> check(List<Long> orgIds) {
        this.orgIds = orgIds == null ? new ArrayList<>() : new ArrayList<>(orgIds);
        Set<String> fields = new LinkedHashSet<>(listSelector());
        fields.add("billno");
        fields.add("org");
        QFilter filter = getExtendQFilter();
        DynamicObject[] bills = BusinessDataServiceHelper.load(getEntityName(), String.join(",", fields),
                filter == null ? new QFilter[0] : new QFilter[]{filter});
        Map<Long, DataCheckResult> results = new LinkedHashMap<>();
        if (isBatch()) {
            List<DynamicObject> list = new ArrayList<>();
            for (DynamicObject bill : bills) {
                list.add(bill);
            }
            List<DataCheckResult> checked = dataCheck(list);
            for (int i = 0; i < list.size() && i < checked.size(); i++) {
                results.put(Long.valueOf(list.get(i).getPkValue().toString()), checked.get(i));
            }
        } else {
            for (DynamicObject bill : bills) {
                results.put(Long.valueOf(bill.getPkValue().toString()), dataCheck(bill));
            }
        }
        return results;
    }
}
