// Stand-in for the shared AR/AP library (kd.fi.arapcommon): display precision of the discount rate column, following each row's discount mode.
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class PrecisionHelper {

    /**
     * A per-unit or total discount is an amount and is shown with the currency's amount
     * precision; a percentage keeps its own scale. The rate value is rounded accordingly.
     */
    public static void setDiscountRatePrecision(IFormView view) {
        IDataModel model = view.getModel();
        String entity = model.getDataEntityType().getName();
        String entry = "ap_finapbill".equals(entity) ? "detailentry" : "entry";
        String modeKey = "ap_busbill".equals(entity) ? "e_discountmode" : "discountmode";
        String rateKey = "ap_busbill".equals(entity) ? "e_discountrate" : "discountrate";
        Object currency = model.getValue("currency");
        int precision = currency instanceof DynamicObject ? ((DynamicObject) currency).getInt("amtprecision") : 2;
        int rows = model.getEntryRowCount(entry);
        for (int i = 0; i < rows; i++) {
            Object mode = model.getValue(modeKey, i);
            Object rate = model.getValue(rateKey, i);
            if (("PERUNIT".equals(mode) || "TOTAL".equals(mode)) && rate instanceof java.math.BigDecimal) {
                java.math.BigDecimal rounded = ((java.math.BigDecimal) rate).setScale(precision, java.math.RoundingMode.HALF_UP);
                if (rounded.compareTo((java.math.BigDecimal) rate) != 0) {
                    model.setValue(rateKey, rounded, i);
                }
            }
        }
    }
}
