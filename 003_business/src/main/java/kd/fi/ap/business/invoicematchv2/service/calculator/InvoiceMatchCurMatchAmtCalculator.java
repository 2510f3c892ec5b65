/*
 * Works out the amount for the quantity being matched from one CalCurMatchAmtParam, picking the
 * formula by discount mode. Both prices are first rounded half-up to the price precision, and the
 * product is rounded half-up to the amount precision. Percent and per-unit modes use the actual
 * price when it is non-zero and otherwise rebuild the amount from the price and discount rate.
 * Total mode always uses price minus rate. Any other mode, including null, multiplies quantity by
 * price.
 */
package kd.fi.ap.business.invoicematchv2.service.calculator;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.fi.ap.business.invoicematchv2.bean.CalCurMatchAmtParam;

public class InvoiceMatchCurMatchAmtCalculator {

    CalCurMatchAmtParam param;

    public InvoiceMatchCurMatchAmtCalculator(CalCurMatchAmtParam param) {
        this.param = param;
    }

    public BigDecimal calculate() {
        String discountMode = param.getDiscountMode();
        BigDecimal curMatchQty = param.getCurMatchQty();
        int precision = param.getPrecision();
        int pricePrecision = param.getPricePrecision();
        BigDecimal actPrice = param.getActPrice().setScale(pricePrecision, RoundingMode.HALF_UP);
        BigDecimal price = param.getPrice().setScale(pricePrecision, RoundingMode.HALF_UP);

        BigDecimal curMatchAmt;

        if ("PERCENT".equals(discountMode) || "A".equals(discountMode)) { // 按百分比折扣

            if (actPrice.compareTo(BigDecimal.ZERO) != 0) {
                curMatchAmt = curMatchQty.multiply(actPrice).setScale(precision, RoundingMode.HALF_UP);
            } else { // 实际单价为0 则按照单价重新计算实际单价
                // The rate is a percentage: quantity 3, price 10.00 and rate 15 give 3 × 10.00 ×
                // 0.85 = 25.50.
                BigDecimal discountRate = param.getDiscountRate().divide(BigDecimal.valueOf(100));
                curMatchAmt = curMatchQty.multiply(price).multiply(BigDecimal.ONE.subtract(discountRate)).setScale(precision, RoundingMode.HALF_UP);
            }
        } else if ("PERUNIT".equals(discountMode) || "B".equals(discountMode)) { // 按单位折扣

            if (actPrice.compareTo(BigDecimal.ZERO) != 0) {
                curMatchAmt = curMatchQty.multiply(actPrice).setScale(precision, RoundingMode.HALF_UP);
            } else { // 实际单价为0 则按照单价重新计算实际单价
                BigDecimal discountRate = param.getDiscountRate();
                // Here the rate is an amount off each unit: quantity 3, price 10.00 and rate 1.50
                // give 3 × 8.50 = 25.50.
                curMatchAmt = curMatchQty.multiply(price.subtract(discountRate)).setScale(precision, RoundingMode.HALF_UP);
            }
        } else if ("TOTAL".equals(discountMode) || "C".equals(discountMode)) { // 按总金额折扣
            // Unlike the two modes above, this mode never consults the actual price.
            BigDecimal discountRate = param.getDiscountRate();
            curMatchAmt = curMatchQty.multiply(price.subtract(discountRate)).setScale(precision, RoundingMode.HALF_UP);
        } else { // 无折扣类型

            curMatchAmt = curMatchQty.multiply(price).setScale(precision, RoundingMode.HALF_UP);
        }

        return curMatchAmt;
    }
}
