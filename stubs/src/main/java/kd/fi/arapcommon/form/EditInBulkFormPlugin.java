// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the plug-in of the library's bulk edit form
// (ap_editinbulk), opened by EditInBulkService.showEditInBulk. Its rows (entrys) are filled from the opener's "entrys"
// parameter, one a group of the bill's rows. A price, tax rate or discount typed for a group recalculates its amount,
// tax and price-tax total over the group's quantity (from the tax-inclusive price, or from the net price when that
// was typed); a price-tax total typed is split into amount and tax at the group's tax rate and the prices worked
// out again from it over the quantity (PriceTaxTotalCalculator). A changed
// row is marked e_ischange. OK (btnok) returns {"entrys": the rows, "srcEntryRowMap": the opener's map} and closes.
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;

public class EditInBulkFormPlugin extends AbstractFormPlugin {

    private static final List<String> PRICE_FIELDS = Arrays.asList("e_unitprice", "e_taxunitprice", "e_taxrateid",
        "e_taxrate", "e_discountmode", "e_discountrate");

    @Override
    @SuppressWarnings("unchecked")
    public void afterCreateNewData(EventObject e) {
        IDataModel model = getModel();
        model.beginInit();
        for (Map<String, Object> row : (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParam("entrys")) {
            int index = model.createNewEntryRow("entrys");
            row.forEach((key, value) -> model.setValue(key, value, index));
        }
        model.endInit();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        int row = e.getChangeSet()[0].getRowIndex();
        IDataModel model = getModel();
        Object precisionParam = getView().getFormShowParameter().getCustomParam("amtprecision");
        int precision = precisionParam == null ? 2 : Integer.parseInt(String.valueOf(precisionParam));
        model.beginInit();
        if ("e_taxrateid".equals(key)) {
            DynamicObject taxRate = (DynamicObject) model.getValue(key, row);
            model.setValue("e_taxrate", taxRate == null ? BigDecimal.ZERO : taxRate.getBigDecimal("taxrate"), row);
        }
        BigDecimal rate = (BigDecimal) model.getValue("e_taxrate", row);
        if ("e_pricetaxtotal".equals(key) || PRICE_FIELDS.contains(key)) {
            BigDecimal qty = (BigDecimal) model.getValue("e_quantity", row);
            String mode = (String) model.getValue("e_discountmode", row);
            BigDecimal discountRate = (BigDecimal) model.getValue("e_discountrate", row);
            IPriceCalculate calculator = "e_pricetaxtotal".equals(key)
                    ? new PriceTaxTotalCalculator(qty, (BigDecimal) model.getValue(key, row), rate, mode, discountRate, precision)
                    : "e_unitprice".equals(key)
                    ? new UnitPriceCalculator(qty, (BigDecimal) model.getValue(key, row), rate, mode, discountRate, precision)
                    : new TaxUnitPriceCalculator(qty, (BigDecimal) model.getValue("e_taxunitprice", row), rate, mode,
                            discountRate, precision);
            calculator.calculate();
            model.setValue("e_unitprice", calculator.getUnitprice(), row);
            model.setValue("e_taxunitprice", calculator.getTaxunitprice(), row);
            model.setValue("e_amount", calculator.getAmount(), row);
            model.setValue("e_tax", calculator.getTax(), row);
            model.setValue("e_pricetaxtotal", calculator.getPricetaxtotal(), row);
        }
        model.setValue("e_ischange", Boolean.TRUE, row);
        model.endInit();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("btnok".equals(evt.getItemKey())) {
            Map<String, Object> data = new HashMap<>();
            data.put("entrys", getModel().getEntryEntity("entrys"));
            data.put("srcEntryRowMap", getView().getFormShowParameter().getCustomParam("srcEntryRowMap"));
            getView().returnDataToParent(data);
            getView().close();
        }
    }
}
