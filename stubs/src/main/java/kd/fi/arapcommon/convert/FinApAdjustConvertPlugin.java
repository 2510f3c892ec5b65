// Stand-in for the shared AR/AP library (kd.fi.arapcommon): convert plug-in of the adjust rule of the finance
// payable bill (FinApAdjustServiceImpl, the billmodify operation). The push's custom parameters carry the adjust
// arguments (adjusttype, adjusttotalamt, adjusttotaltaxamt); the adjust bill made from the source is an amount
// adjustment only: its rows keep the source rows' material and links but no quantity or prices, and take the
// given amount and tax split over the rows by their share of the source price-tax total (the last row takes what
// rounding leaves); price-tax totals, local amounts (by the bill's rate) and the open amounts follow, the
// header takes the sums. What the callers do not show (the adjust type's own fields) is not set.
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.exception.KDBizException;

public class FinApAdjustConvertPlugin extends AbstractConvertPlugIn {

    private static final String[] ZERO_ROW_FIELDS = {"quantity", "price", "pricetax", "actprice", "actpricetax", "discountamount",
        "discountlocalamt", "e_adjustamount", "e_adjustlocalamt", "lockedamt", "settledamt", "settledamtbase", "verifyamount",
        "verifyquantity", "unverifyquantity", "e_baseunitqty", "e_verifybaseqty", "e_unverifybaseqty", "e_invoicedamt"};

    private Map<String, String> args = new HashMap<>();

    @Override
    public void initVariable(InitVariableEventArgs e) {
        if (e.getConvertArgs() instanceof PushArgs) {
            args = ((PushArgs) e.getConvertArgs()).getCustomParams();
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        if (args.get("adjusttotalamt") == null || args.get("adjusttotaltaxamt") == null) {
            throw new KDBizException("The adjust push needs the adjust amount and tax (adjusttotalamt, adjusttotaltaxamt).");
        }
        BigDecimal amount = new BigDecimal(args.get("adjusttotalamt"));
        BigDecimal tax = new BigDecimal(args.get("adjusttotaltaxamt"));
        for (ExtendedDataEntity data : e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().getName())) {
            adjust(data.getDataEntity(), amount, tax);
        }
    }

    private void adjust(DynamicObject bill, BigDecimal amount, BigDecimal tax) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("detailentry");
        if (rows.isEmpty()) {
            throw new KDBizException("The source bill has no rows to adjust.");
        }
        BigDecimal weightSum = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            weightSum = weightSum.add(nz(row.getBigDecimal("e_pricetaxtotal")));
        }
        BigDecimal rate = nz(bill.getBigDecimal("exchangerate")).signum() == 0 ? BigDecimal.ONE : bill.getBigDecimal("exchangerate");
        boolean indirect = "1".equals(bill.getString("quotation"));
        BigDecimal amountLeft = amount;
        BigDecimal taxLeft = tax;
        BigDecimal[] head = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            BigDecimal rowAmount;
            BigDecimal rowTax;
            if (i == rows.size() - 1) {
                rowAmount = amountLeft;
                rowTax = taxLeft;
            } else if (weightSum.signum() == 0) {
                rowAmount = BigDecimal.ZERO;
                rowTax = BigDecimal.ZERO;
            } else {
                BigDecimal share = nz(row.getBigDecimal("e_pricetaxtotal"));
                rowAmount = amount.multiply(share).divide(weightSum, 2, RoundingMode.HALF_UP);
                rowTax = tax.multiply(share).divide(weightSum, 2, RoundingMode.HALF_UP);
            }
            amountLeft = amountLeft.subtract(rowAmount);
            taxLeft = taxLeft.subtract(rowTax);
            BigDecimal total = rowAmount.add(rowTax);
            BigDecimal amountLocal = local(rowAmount, rate, indirect);
            BigDecimal taxLocal = local(rowTax, rate, indirect);
            BigDecimal totalLocal = amountLocal.add(taxLocal);
            for (String field : ZERO_ROW_FIELDS) {
                set(row, field, BigDecimal.ZERO);
            }
            set(row, "e_hadwrittenoff", Boolean.FALSE);
            set(row, "e_amount", rowAmount);
            set(row, "e_amountbase", amountLocal);
            set(row, "e_tax", rowTax);
            set(row, "e_taxlocalamt", taxLocal);
            set(row, "e_pricetaxtotal", total);
            set(row, "e_pricetaxtotalbase", totalLocal);
            set(row, "e_unverifyamount", rowAmount);
            set(row, "e_uninvoicedamt", total);
            set(row, "unlockamt", total);
            set(row, "unsettleamt", total);
            set(row, "unsettleamtbase", totalLocal);
            head[0] = head[0].add(rowAmount);
            head[1] = head[1].add(amountLocal);
            head[2] = head[2].add(rowTax);
            head[3] = head[3].add(taxLocal);
            head[4] = head[4].add(total);
            head[5] = head[5].add(totalLocal);
        }
        set(bill, "amount", head[0]);
        set(bill, "amountbase", head[1]);
        set(bill, "tax", head[2]);
        set(bill, "taxlocamt", head[3]);
        set(bill, "pricetaxtotal", head[4]);
        set(bill, "pricetaxtotalbase", head[5]);
        set(bill, "unverifyamount", head[0]);
        set(bill, "uninvoicedamt", head[4]);
        set(bill, "unsettleamount", head[4]);
        set(bill, "unsettleamountbase", head[5]);
        set(bill, "settleamount", BigDecimal.ZERO);
        set(bill, "adjustamount", BigDecimal.ZERO);
        set(bill, "adjustlocalamt", BigDecimal.ZERO);
        set(bill, "settlestatus", "unsettle");
        set(bill, "hadwrittenoff", Boolean.FALSE);
    }

    private static BigDecimal local(BigDecimal value, BigDecimal rate, boolean indirect) {
        return indirect ? value.divide(rate, 2, RoundingMode.HALF_UP) : value.multiply(rate).setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    private static void set(DynamicObject obj, String field, Object value) {
        if (obj.getDataEntityType().getProperties().get(field) != null) {
            obj.set(field, value);
        }
    }
}
