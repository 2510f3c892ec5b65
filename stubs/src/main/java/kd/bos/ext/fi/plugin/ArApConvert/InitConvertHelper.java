// Stand-in for the host platform's finance extension (kd.bos.ext.fi): applies the orgs' initial setup to the
// bills a push built (see InitServiceHelper), and converts quantities to the base unit.
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;

public class InitConvertHelper {

    /** Sets business date, base currency, rate table (and rate 1 in the base currency) from each org's setup. */
    public InitConvertHelper(String initEntity, ConvertRuleElement rule, Map<Long, List<DynamicObject>> billsByOrgId) {
        boolean isAr = initEntity != null && initEntity.startsWith("ar");
        Map<Long, DynamicObject> inits = InitServiceHelper.loadInitInfos(billsByOrgId.keySet(), isAr);
        boolean ruleMapsRate = rule != null && rule.getFieldMap().containsKey("exchangerate");
        for (Map.Entry<Long, List<DynamicObject>> e : billsByOrgId.entrySet()) {
            DynamicObject init = inits.get(e.getKey());
            for (DynamicObject bill : e.getValue()) {
                InitServiceHelper.setBizDate(bill, init, rule);
                InitServiceHelper.setInitValue(bill, init, ruleMapsRate);
            }
        }
    }

    /** The quantity in the base unit, rounded to the base unit's precision (field precision). */
    public static BigDecimal getBaseunitqty(BigDecimal quantity, BigDecimal convertRate, DynamicObject baseUnit) {
        if (quantity == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal qty = convertRate == null ? quantity : quantity.multiply(convertRate);
        if (baseUnit != null && baseUnit.getDataEntityType().getProperties().get("precision") != null) {
            return qty.setScale(baseUnit.getInt("precision"), RoundingMode.HALF_UP);
        }
        return qty;
    }
}
