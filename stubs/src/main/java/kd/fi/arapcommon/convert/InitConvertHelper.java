// Stand-in for the shared AR/AP library (kd.fi.arapcommon): after a push, gives the target bills the base currency, rate table and rate of their organisation's initial setting.
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;

public class InitConvertHelper {

    public InitConvertHelper(String initEntity, ConvertRuleElement rule, Map<Long, List<DynamicObject>> billsByOrgId) {
        for (Map.Entry<Long, List<DynamicObject>> e : billsByOrgId.entrySet()) {
            InitHelper init = new InitHelper(e.getKey(), initEntity);
            if (init.getInit() == null) {
                continue;
            }
            for (DynamicObject bill : e.getValue()) {
                fill(bill, init);
            }
        }
    }

    private void fill(DynamicObject bill, InitHelper init) {
        if (bill.getDynamicObject("basecurrency") == null) {
            bill.set("basecurrency", init.getStandardCurrency());
        }
        if (bill.getDynamicObject("exratetable") == null) {
            bill.set("exratetable", init.getExrateTable());
        }
        BigDecimal rate = bill.getBigDecimal("exchangerate");
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObject base = bill.getDynamicObject("basecurrency");
        DynamicObject table = bill.getDynamicObject("exratetable");
        if ((rate == null || rate.signum() == 0) && currency != null && base != null && table != null) {
            Date date = bill.getDate("exratedate") != null ? bill.getDate("exratedate") : bill.getDate("bizdate");
            BigDecimal found = BaseDataHelper.getExchangeRate(Long.valueOf(table.getPkValue().toString()),
                    Long.valueOf(currency.getPkValue().toString()), Long.valueOf(base.getPkValue().toString()),
                    date == null ? new Date() : date);
            if (found != null) {
                bill.set("exchangerate", found);
            }
        }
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
