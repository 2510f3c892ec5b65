// Stand-in for the shared AR/AP library (kd.fi.arapcommon): an opening bill (isperiod) may not be audited or unaudited once the organisation has finished its initial period.
package kd.fi.arapcommon.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.helper.InitHelper;

public class PeriodAuditOrUnauditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            if (!bill.getBoolean("isperiod") || org == null) {
                continue;
            }
            String initEntity = bill.getDataEntityType().getName().startsWith("ar_") ? "ar_init" : "ap_init";
            if (new InitHelper(Long.valueOf(org.getPkValue().toString()), initEntity).isFinishInit()) {
                addErrorMessage(data, ResManager.loadKDString("组织已结束初始化，期初单据不能审核或反审核。", "PeriodAuditOrUnauditValidator_0", "fi-arapcommon"));
            }
        }
    }
}
