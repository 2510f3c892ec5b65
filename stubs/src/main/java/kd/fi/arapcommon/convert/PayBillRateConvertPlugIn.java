// Stand-in for the cash app's pay bill (cas_paybill) made by a push (registration.properties
// convert.ap_payapply.cas_paybill): each row pays the rest of its apply row, pushed in the settle currency, turned
// into the pay currency (the pay bill's, the apply's paycurrency) by the apply row's approved amounts in both, or by
// the apply's rate and quotation (direct: divided by the rate; "1": multiplied). The pay bill takes the rate of that currency to its org's base
// currency, from the org's rate table (initial setting ap_init: standardcurrency, exratetable) on its date (bizdate)
// as BaseDataHelper.getExchangeRate gives it (quoted directly: the pay bill has no quotation), and its rows' local
// amounts (e_payablelocamt, e_unsettledlocalamt) by that rate. Without such a rate the pushed rate and amounts stay.
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;

public class PayBillRateConvertPlugIn extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        for (ExtendedDataEntity entity : e.getTargetExtDataEntitySet().FindByEntityKey("cas_paybill")) {
            DynamicObject payBill = entity.getDataEntity();
            DynamicObject apply = BusinessDataServiceHelper.loadSingle(payBill.getLong("sourcebillid"), "ap_payapply");
            for (DynamicObject row : payBill.getDynamicObjectCollection("entry")) {
                BigDecimal pay = toPayCurrency(row.getBigDecimal("e_payableamt"), apply,
                        row.getDynamicObjectCollection("entry_lk").isEmpty() ? 0L
                                : row.getDynamicObjectCollection("entry_lk").get(0).getLong("entry_lk_sid"));
                row.set("e_payableamt", pay);
                row.set("e_unlockamt", pay);
                row.set("e_unsettledamt", pay);
            }
            InitHelper init = new InitHelper(payBill.getLong("org.id"), "ap_init");
            DynamicObject currency = payBill.getDynamicObject("currency");
            if (init.getExrateTable() == null || init.getStandardCurrency() == null || currency == null) {
                continue;
            }
            BigDecimal rate = BaseDataHelper.getExchangeRate(init.getExrateTable().getLong("id"), currency.getLong("id"),
                    init.getStandardCurrency().getLong("id"), "0", payBill.getDate("bizdate"));
            if (rate == null) {
                continue;
            }
            payBill.set("exchangerate", rate);
            for (DynamicObject row : payBill.getDynamicObjectCollection("entry")) {
                BigDecimal local = row.getBigDecimal("e_payableamt").multiply(rate).setScale(2, RoundingMode.HALF_UP);
                row.set("e_payablelocamt", local);
                row.set("e_unsettledlocalamt", local);
            }
        }
    }

    /**
     * An amount in the apply's settle currency in its pay currency: by the apply row's own approved amounts in both
     * (its rate with the rounding they have, so that a row not yet paid pays its approved amount), else by the apply's
     * rate and quotation.
     */
    static BigDecimal toPayCurrency(BigDecimal amount, DynamicObject apply, long applyRowId) {
        for (DynamicObject applyRow : apply == null ? new DynamicObjectCollection() : apply.getDynamicObjectCollection("entry")) {
            BigDecimal pay = applyRow.getBigDecimal("e_approvedamt");
            BigDecimal settle = applyRow.getBigDecimal("e_approvedseleamt");
            if (applyRow.getLong("id") == applyRowId && amount != null && pay != null && pay.signum() != 0
                    && settle != null && settle.signum() != 0) {
                return amount.multiply(pay).divide(settle, 2, RoundingMode.HALF_UP);
            }
        }
        BigDecimal rate = apply == null ? null : apply.getBigDecimal("exchangerate");
        if (amount == null || rate == null || rate.signum() == 0) {
            return amount;
        }
        return "1".equals(apply.getString("quotation")) ? amount.multiply(rate).setScale(2, RoundingMode.HALF_UP)
                : amount.divide(rate, 2, RoundingMode.HALF_UP);
    }
}
