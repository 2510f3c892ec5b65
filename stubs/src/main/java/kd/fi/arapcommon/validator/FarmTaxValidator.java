// Stand-in for the shared AR/AP library (kd.fi.arapcommon): a farm-product row of a deductible bill needs its deductible rate.
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class FarmTaxValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            if (!bill.getBoolean("istaxdeduction")) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                BigDecimal rate = row.getBigDecimal("deductiblerate");
                if (row.getBoolean("e_farmproducts") && (rate == null || rate.signum() <= 0)) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("第%s行：农产品的可抵扣率必须大于0。",
                            "FarmTaxValidator_0", "fi-arapcommon"), row.getInt("seq")));
                }
            }
        }
    }
}
