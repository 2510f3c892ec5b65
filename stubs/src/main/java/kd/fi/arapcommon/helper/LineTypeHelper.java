// Stand-in for the shared AR/AP library (kd.fi.arapcommon): line types and business types of bills.
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LineTypeHelper {

    /** Whether the organisation works with line types (parameter ap_025 / ar_025). */
    public static boolean getParam(long orgId, boolean isAr) {
        return SystemParameterHelper.toBoolean(SystemParameterHelper.getAppParameter(isAr ? "ar" : "ap", orgId, isAr ? "ar_025" : "ap_025"));
    }

    /** The default business type of a bill type (bd_biztype with billtype and isdefault), or null. */
    public static DynamicObject getDefaultBizType(Long billTypeId) {
        QFilter filter = new QFilter("billtype", "=", billTypeId);
        filter.and(new QFilter("isdefault", "=", Boolean.TRUE));
        return BusinessDataServiceHelper.loadSingle("bd_biztype", "id,number,name", new QFilter[]{filter});
    }

    /** The default line type of a business type (bd_linetype with biztype and isdefault), or null. */
    public static DynamicObject getDefaultLineType(Long bizTypeId) {
        QFilter filter = new QFilter("biztype", "=", bizTypeId);
        filter.and(new QFilter("isdefault", "=", Boolean.TRUE));
        return BusinessDataServiceHelper.loadSingle("bd_linetype", "id,number,name", new QFilter[]{filter});
    }
}
