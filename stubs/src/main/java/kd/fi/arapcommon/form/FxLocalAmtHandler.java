// Stand-in for the shared AR/AP library (kd.fi.arapcommon): fine-tuned base-currency amounts of a row may differ from amount x rate only within the organisation's range (parameter ap022_condition).
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

public class FxLocalAmtHandler {

    private static final String[][] PAIRS = {
        {"e_amountbase", "e_amount"}, {"e_taxlocalamt", "e_tax"}, {"e_pricetaxtotalbase", "e_pricetaxtotal"}};

    private final String entity;

    public FxLocalAmtHandler(String entity) {
        this.entity = entity;
    }

    /** Whether an imported row's base-currency amounts are out of range. */
    public boolean getImportToleranceServiceResult(int row, IDataModel model) {
        return overRange(row, null, null, model);
    }

    /** Whether the row is out of range once the edited field (key) takes the new value. */
    public boolean getFormToleranceServiceResult(int row, String key, Object newValue, IDataModel model) {
        return overRange(row, key, newValue, model);
    }

    private boolean overRange(int row, String key, Object newValue, IDataModel model) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            return false;
        }
        Object range = SystemParameterHelper.getAPAppParameter(org.getLong("id"), "ap022_condition");
        if (range == null) {
            return false;
        }
        BigDecimal allowed = ArApHelper.getBigDecimal(range).abs();
        BigDecimal rate = ArApHelper.getBigDecimal(model.getValue("exchangerate"));
        boolean divide = "1".equals(model.getValue("quotation"));
        DynamicObject base = (DynamicObject) model.getValue("basecurrency");
        int precision = base == null ? 2 : base.getInt("amtprecision");
        for (String[] pair : PAIRS) {
            BigDecimal local = pair[0].equals(key) ? ArApHelper.getBigDecimal(newValue) : ArApHelper.getBigDecimal(model.getValue(pair[0], row));
            BigDecimal amount = ArApHelper.getBigDecimal(model.getValue(pair[1], row));
            BigDecimal computed = divide ? (rate.signum() == 0 ? BigDecimal.ZERO : amount.divide(rate, precision, RoundingMode.HALF_UP))
                    : amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
            if (local.subtract(computed).abs().compareTo(allowed) > 0) {
                return true;
            }
        }
        return false;
    }
}
