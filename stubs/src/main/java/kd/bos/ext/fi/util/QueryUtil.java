// Stand-in for the host platform's finance extension (kd.bos.ext.fi): reads unit conversion rates from the
// store (bd_measureunitconv: material, srcunit, desunit, numerator, denominator; a row without material
// serves every material). The rate from a unit to itself is 1; null when no conversion is stored.
package kd.bos.ext.fi.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryUtil {

    public BigDecimal getConvertRate(long materialId, long unitId, long baseUnitId) {
        if (unitId == baseUnitId) {
            return BigDecimal.ONE;
        }
        QFilter units = new QFilter("srcunit", "=", unitId).and(new QFilter("desunit", "=", baseUnitId));
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_measureunitconv", "material,numerator,denominator",
                new QFilter[]{units});
        DynamicObject general = null;
        for (DynamicObject row : rows) {
            long material = row.getLong("material");
            if (material == materialId) {
                return rate(row);
            }
            if (material == 0L && general == null) {
                general = row;
            }
        }
        return general == null ? null : rate(general);
    }

    private static BigDecimal rate(DynamicObject row) {
        BigDecimal denominator = row.getBigDecimal("denominator");
        if (denominator == null || denominator.signum() == 0) {
            denominator = BigDecimal.ONE;
        }
        return row.getBigDecimal("numerator").divide(denominator, 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }
}
