// Stand-in for the shared AR/AP library (kd.fi.arapcommon): whether an enabled tolerance type compares the two fields of the two bills (ap_tolerancetype: billentity, field, targetentity, targetfield, enable).
package kd.fi.arapcommon.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ToleranceHepler {

    public static boolean haveToleranceScheme(String billEntity, String targetEntity, String field, String targetField) {
        QFilter filter = new QFilter("billentity", "=", billEntity);
        filter.and(new QFilter("targetentity", "=", targetEntity));
        filter.and(new QFilter("field", "=", field));
        filter.and(new QFilter("targetfield", "=", targetField));
        filter.and(new QFilter("enable", "=", "1"));
        return QueryServiceHelper.exists("ap_tolerancetype", new QFilter[]{filter});
    }
}
