// Stand-in for the shared AR/AP library (kd.fi.arapcommon): computes the payment plan rows of a payable from its
// payment condition ("paycond", base data "bd_paycondition" with rows in "entry": ratio in percent and days
// after the terms date). Without a condition the whole amount is due on the bill's due date (or the terms date).
// The last row takes what remains, so the rows add up to the price-tax total.
package kd.fi.arapcommon.service.plan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.ConditionServiceHelper;

public class FinPlanRowService {

    public Date getTermsDate(DynamicObject bill) {
        return ConditionServiceHelper.getBasicDate(bill);
    }

    public List<PlanRow> calculatePlanRows(DynamicObject bill, Date termsDate) {
        return calculatePlanRows(bill, termsDate, bill.getBigDecimal("pricetaxtotal"));
    }

    /** Plan rows of the amount by the bill's payment condition. */
    public List<PlanRow> calculatePlanRows(DynamicObject bill, Date termsDate, BigDecimal total) {
        BigDecimal amount = total == null ? BigDecimal.ZERO : total;
        int precision = 2;
        DynamicObject currency = bill.getDynamicObject("currency");
        if (currency != null && currency.containsProperty("amtprecision")) {
            precision = currency.getInt("amtprecision");
        }
        List<PlanRow> rows = new ArrayList<>();
        DynamicObjectCollection terms = conditionRows(bill);
        if (terms == null || terms.isEmpty()) {
            Date due = bill.getDate("duedate");
            rows.add(new PlanRow(due != null ? due : termsDate, new BigDecimal(100), amount));
            return rows;
        }
        BigDecimal rest = amount;
        for (int i = 0; i < terms.size(); i++) {
            DynamicObject term = terms.get(i);
            BigDecimal ratio = term.getBigDecimal("ratio");
            BigDecimal amt;
            if (i == terms.size() - 1) {
                amt = rest;
            } else {
                amt = amount.multiply(ratio == null ? BigDecimal.ZERO : ratio).divide(new BigDecimal(100), precision,
                        RoundingMode.HALF_UP);
                rest = rest.subtract(amt);
            }
            rows.add(new PlanRow(addDays(termsDate, term.getInt("days")), ratio, amt));
        }
        return rows;
    }

    private static DynamicObjectCollection conditionRows(DynamicObject bill) {
        if (!bill.containsProperty("paycond")) {
            return null;
        }
        DynamicObject cond = bill.getDynamicObject("paycond");
        if (cond == null) {
            return null;
        }
        DynamicObject full = BusinessDataServiceHelper.loadSingle(cond.getPkValue(), "bd_paycondition");
        return full == null ? null : full.getDynamicObjectCollection("entry");
    }

    static Date addDays(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }
}
