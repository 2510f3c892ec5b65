// Stand-in for the shared AR/AP library (kd.fi.arapcommon): unit conversion of a material (bd_measureunitconv: material, measureunit, desmuid, numerator, denominator; material 0 = any material).
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UnitConvertHelper {

    /** How many target units one source unit makes for the material; 1 for the same unit, null when no conversion is known. */
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
        if (srcUnitId == null || desUnitId == null) {
            return null;
        }
        if (srcUnitId.equals(desUnitId)) {
            return BigDecimal.ONE;
        }
        long[] materials = materialId == null || materialId == 0L ? new long[]{0L} : new long[]{materialId, 0L};
        for (long material : materials) {
            BigDecimal rate = find(material, srcUnitId, desUnitId, false);
            if (rate == null) {
                rate = find(material, desUnitId, srcUnitId, true);
            }
            if (rate != null) {
                return rate;
            }
        }
        return null;
    }

    private static BigDecimal find(long material, long from, long to, boolean reverse) {
        QFilter filter = new QFilter("material", "=", material);
        filter.and(new QFilter("measureunit", "=", from));
        filter.and(new QFilter("desmuid", "=", to));
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_measureunitconv", "numerator,denominator", new QFilter[]{filter});
        if (rows.isEmpty()) {
            return null;
        }
        BigDecimal numerator = rows.get(0).getBigDecimal("numerator");
        BigDecimal denominator = rows.get(0).getBigDecimal("denominator");
        if (numerator == null || denominator == null || numerator.signum() == 0 || denominator.signum() == 0) {
            return null;
        }
        return reverse ? denominator.divide(numerator, 10, RoundingMode.HALF_UP).stripTrailingZeros()
                : numerator.divide(denominator, 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /** Quantity in the base unit: quantity x rate, in the base unit's precision. */
    public static BigDecimal getBaseunitqty(BigDecimal quantity, BigDecimal convertRate, DynamicObject baseUnit) {
        if (quantity == null || convertRate == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal qty = quantity.multiply(convertRate);
        return baseUnit == null ? qty : qty.setScale(baseUnit.getInt("precision"), RoundingMode.HALF_UP);
    }
}
