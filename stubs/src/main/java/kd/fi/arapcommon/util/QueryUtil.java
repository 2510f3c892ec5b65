// Stand-in for the shared AR/AP library (kd.fi.arapcommon): small queries (initial setting of an organisation, unit conversion rate).
package kd.fi.arapcommon.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;

public class QueryUtil {

    /** The initial setting of the organisation, or null. */
    public DynamicObject getInitObj(Long orgId, String initEntity) {
        return BusinessDataServiceHelper.loadSingle(initEntity,
                "org,standardcurrency,exratetable,startdate,currentdate,isfinishinit,startperiod,curperiod",
                new QFilter[]{new QFilter("org", "=", orgId)});
    }

    public BigDecimal getConvertRate(Long materialId, Long srcUnitId, Long desUnitId) {
        return UnitConvertHelper.getUnitRateConv(materialId, srcUnitId, desUnitId);
    }
}
