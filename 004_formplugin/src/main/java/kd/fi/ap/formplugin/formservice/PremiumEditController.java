/*
 * Keeps the premium amount and premium rate of one data model in step. Each public handler reads
 * the other values from the model, works out the dependent field and writes it through setValue.
 * setValue raises the changing flag for the length of the write, so a handler reached again during
 * that write returns at once instead of recalculating the field just edited. Missing values count
 * as zero throughout.
 */
package kd.fi.ap.formplugin.formservice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 财务应付单质保金联动：质保金金额 = 应付金额（价税合计）× 质保金比例%，按结算币别金额精度四舍五入。
 * 改比例时重算金额，改金额时反算比例，改应付金额时按比例重算金额。
 */
public class PremiumEditController {

    /**
     * Rates are percentages, so both directions of the calculation scale by 100.
     */
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    private final IDataModel model;

    /**
     * 本控制器自己赋值引起的值改变不再联动，避免比例和金额互相触发
     */
    private boolean changing;

    /**
     * The model is held for the controller's whole life; every read and write of the three fields
     * goes through it.
     */
    public PremiumEditController(IDataModel model) {
        this.model = model;
    }

    public void premiumRateChanged(BigDecimal premiumRate) {
        if (changing) {
            return;
        }
        // A cleared rate counts as 0, so the premium amount becomes 0 at currency precision rather
        // than failing.
        BigDecimal rate = premiumRate == null ? BigDecimal.ZERO : premiumRate;
        setValue("premiumamt", calcAmount(getPriceTaxTotal(), rate));
    }

    public void premiumAmountChanged(BigDecimal premiumAmount) {
        if (changing) {
            return;
        }
        BigDecimal amount = premiumAmount == null ? BigDecimal.ZERO : premiumAmount;
        BigDecimal priceTaxTotal = getPriceTaxTotal();
        // Reverse calculation at scale 4: an amount of 50 against a total of 1000 gives 50 × 100 /
        // 1000 = 5.0000. A zero total gives rate 0 instead of dividing by zero.
        BigDecimal rate = priceTaxTotal.signum() == 0 ? BigDecimal.ZERO
                : amount.multiply(HUNDRED).divide(priceTaxTotal, 4, RoundingMode.HALF_UP);
        setValue("premiumrate", rate);
    }

    public void amountChanged(BigDecimal priceTaxTotal) {
        if (changing) {
            return;
        }
        // The rate is read from the model rather than passed in, because only the total changed.
        Object rate = model.getValue("premiumrate");
        BigDecimal premiumRate = rate == null ? BigDecimal.ZERO : (BigDecimal) rate;
        setValue("premiumamt", calcAmount(priceTaxTotal == null ? BigDecimal.ZERO : priceTaxTotal, premiumRate));
    }

    /**
     * Amount at currency precision: a total of 1000 and a rate of 5 give 1000 × 5 / 100 = 50.00
     * when the precision is 2.
     */
    private BigDecimal calcAmount(BigDecimal priceTaxTotal, BigDecimal premiumRate) {
        return priceTaxTotal.multiply(premiumRate).divide(HUNDRED, getPrecision(), RoundingMode.HALF_UP);
    }

    private BigDecimal getPriceTaxTotal() {
        Object value = model.getValue("pricetaxtotal");
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }

    private int getPrecision() {
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        int precision = currency == null ? 0 : currency.getInt("amtprecision");
        // A missing currency and a currency whose precision is 0 both fall back to 2 decimal
        // places.
        return precision == 0 ? 2 : precision;
    }

    private void setValue(String key, Object value) {
        changing = true;
        try {
            model.setValue(key, value);
        } finally {
            // Reset in finally so that a failing setValue does not leave the flag raised, which
            // would make every later edit be ignored.
            changing = false;
        }
    }
}
