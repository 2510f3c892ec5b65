// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the base date the payment condition counts its days
// from: the bill's terms date, else its business date.
package kd.fi.arapcommon.service.plan.split.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class ConditionServiceHelper {

    private ConditionServiceHelper() {
    }

    public static Date getBasicDate(DynamicObject bill) {
        Date date = bill.containsProperty("termsdate") ? bill.getDate("termsdate") : null;
        return date != null ? date : bill.getDate("bizdate");
    }
}
