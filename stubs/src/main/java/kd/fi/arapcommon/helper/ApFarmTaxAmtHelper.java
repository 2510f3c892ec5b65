// Stand-in for the shared AR/AP library (kd.fi.arapcommon): deductible amount of farm-product rows of a finance payable.
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class ApFarmTaxAmtHelper {

    /**
     * For a deductible bill (istaxdeduction), each farm-product row (e_farmproducts) gets
     * curdeductibleamt = e_pricetaxtotalbase x deductiblerate / 100 in base-currency precision;
     * rows of a non-deductible bill get zero.
     */
    public static void setFinDecuAmt(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            boolean deductible = bill.getBoolean("istaxdeduction");
            DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
            int precision = baseCurrency == null ? 2 : baseCurrency.getInt("amtprecision");
            for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                if (!row.getBoolean("e_farmproducts")) {
                    continue;
                }
                BigDecimal amount = BigDecimal.ZERO;
                if (deductible) {
                    BigDecimal rate = row.getBigDecimal("deductiblerate");
                    amount = row.getBigDecimal("e_pricetaxtotalbase").multiply(rate == null ? BigDecimal.ZERO : rate)
                            .divide(BigDecimal.valueOf(100), precision, RoundingMode.HALF_UP);
                }
                row.set("curdeductibleamt", amount);
            }
        }
    }
}
