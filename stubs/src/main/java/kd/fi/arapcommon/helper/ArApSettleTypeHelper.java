// Stand-in for the shared AR/AP library (kd.fi.arapcommon): default settlement type, and the one a trading party carries.
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArApSettleTypeHelper {

    /** Id of the enabled settlement type marked as default (bd_settlementtype.isdefault), 0 when none. */
    public static long getDefaultSettleType() {
        QFilter filter = new QFilter("isdefault", "=", Boolean.TRUE);
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject row = QueryServiceHelper.queryOne("bd_settlementtype", "id", new QFilter[]{filter});
        return row == null ? 0L : row.getLong("id");
    }

    /** Settlement type set on the supplier or customer (field settlementtypeid), 0 for other parties or none. */
    public static long getAsstactSettleType(String asstactType, long asstactId) {
        if (!"bd_supplier".equals(asstactType) && !"bd_customer".equals(asstactType)) {
            return 0L;
        }
        DynamicObject row = QueryServiceHelper.queryOne(asstactType, "settlementtypeid",
                new QFilter[]{new QFilter("id", "=", asstactId)});
        return row == null ? 0L : row.getLong("settlementtypeid");
    }
}
