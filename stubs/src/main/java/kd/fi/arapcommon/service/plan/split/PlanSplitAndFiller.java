// Stand-in for the shared AR/AP library (kd.fi.arapcommon): keeps the payment plan rows on a payable's form in
// line: the local amounts of all rows (the last row takes the rounding difference against the local total), the
// amount of a row whose pay rate was changed, and the pay rate of a row whose amount was changed.
package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public final class PlanSplitAndFiller {

    private PlanSplitAndFiller() {
    }

    public static void reCalculatePlanEntryLocalAmount(IFormView view) {
        IDataModel model = view.getModel();
        int count = model.getEntryRowCount("planentity");
        if (count == 0) {
            return;
        }
        BigDecimal rate = (BigDecimal) model.getValue("exchangerate");
        String quotation = (String) model.getValue("quotation");
        int precision = localPrecision(model);
        BigDecimal totalLocal = (BigDecimal) model.getValue("pricetaxtotalbase");
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            BigDecimal amt = (BigDecimal) model.getValue("planpricetax", i);
            BigDecimal loc = toLocal(amt, rate, quotation, precision);
            if (i == count - 1 && totalLocal != null) {
                loc = totalLocal.subtract(sum);
            }
            sum = sum.add(loc);
            setLocal(model, i, amt, loc);
        }
        view.updateView("planentity");
    }

    /**
     * The plan row's pay rate was changed: its amount is that share of the price-tax total. Its amount was changed
     * (planpricetax, whose open and local amounts the caller has set): it keeps it, and a pay rate that does not give
     * it becomes its share of the total (two decimals).
     */
    public static void calAmountPlanForView(IFormView view, int index) {
        IDataModel model = view.getModel();
        BigDecimal total = (BigDecimal) model.getValue("pricetaxtotal");
        BigDecimal payRate = (BigDecimal) model.getValue("p_payrate", index);
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        int precision = currency != null && currency.containsProperty("amtprecision") ? currency.getInt("amtprecision") : 2;
        BigDecimal amt = nz(total).multiply(nz(payRate)).divide(new BigDecimal(100), precision, RoundingMode.HALF_UP);
        BigDecimal typed = nz((BigDecimal) model.getValue("planpricetax", index));
        if (model instanceof AbstractFormDataModel && "planpricetax".equals(((AbstractFormDataModel) model).getChangingKey())) {
            if (amt.compareTo(typed) != 0 && nz(total).signum() != 0) {
                model.getEntryRowEntity("planentity", index).set("p_payrate",
                        typed.multiply(new BigDecimal(100)).divide(total, 2, RoundingMode.HALF_UP));
            }
            view.updateView("planentity");
            return;
        }
        BigDecimal settled = nz((BigDecimal) model.getValue("plansettledamt", index));
        BigDecimal locked = nz((BigDecimal) model.getValue("planlockedamt", index));
        model.setValue("planpricetax", amt, index);
        model.setValue("unplansettleamt", amt.subtract(settled), index);
        model.setValue("unplanlockamt", amt.subtract(locked), index);
        BigDecimal loc = toLocal(amt, (BigDecimal) model.getValue("exchangerate"), (String) model.getValue("quotation"),
                localPrecision(model));
        setLocal(model, index, amt, loc);
        view.updateView("planentity");
    }

    private static void setLocal(IDataModel model, int index, BigDecimal amt, BigDecimal loc) {
        BigDecimal open = nz((BigDecimal) model.getValue("unplansettleamt", index));
        model.setValue("planpricetaxloc", loc, index);
        BigDecimal openLoc = amt == null || amt.signum() == 0 ? loc
                : loc.multiply(open).divide(amt, loc.scale(), RoundingMode.HALF_UP);
        model.setValue("unplansettlelocamt", openLoc, index);
    }

    private static int localPrecision(IDataModel model) {
        DynamicObject base = (DynamicObject) model.getValue("basecurrency");
        return base != null && base.containsProperty("amtprecision") ? base.getInt("amtprecision") : 2;
    }

    /** quotation "1" (indirect): amount / rate, otherwise amount x rate. */
    static BigDecimal toLocal(BigDecimal amt, BigDecimal rate, String quotation, int precision) {
        BigDecimal a = nz(amt);
        BigDecimal r = rate == null ? BigDecimal.ONE : rate;
        if ("1".equals(quotation)) {
            return r.signum() == 0 ? BigDecimal.ZERO.setScale(precision) : a.divide(r, precision, RoundingMode.HALF_UP);
        }
        return a.multiply(r).setScale(precision, RoundingMode.HALF_UP);
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
