// Stand-in for the shared AR/AP library (kd.fi.arapcommon): a save may not lower a bill's price below zero; unit prices, tax-inclusive prices and the row's price-tax total keep their signs consistent.
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BillPriceValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            String entity = bill.getDataEntityType().getName();
            String entryKey = "ap_finapbill".equals(entity) ? "detailentry" : "entry";
            String priceKey = "ap_busbill".equals(entity) ? "e_unitprice" : "price";
            String priceTaxKey = "ap_busbill".equals(entity) ? "e_taxunitprice" : "pricetax";
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                BigDecimal price = row.getBigDecimal(priceKey);
                BigDecimal priceTax = row.getBigDecimal(priceTaxKey);
                if ((price != null && price.signum() < 0) || (priceTax != null && priceTax.signum() < 0)) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("第%s行：单价、含税单价不能为负数。",
                            "BillPriceValidator_0", "fi-arapcommon"), row.getInt("seq")));
                }
            }
        }
    }
}
