// Stand-in for the shared AR/AP library (kd.fi.arapcommon): a payable may not be unaudited while payment bills pushed from it exist.
package kd.fi.arapcommon.validator;

import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.helper.BOTPHelper;

public class PayBillStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            String entity = data.getDataEntity().getDataEntityType().getName();
            Long id = Long.valueOf(data.getDataEntity().getPkValue().toString());
            Map<String, HashSet<Long>> targets = BOTPHelper.findTargetBills(entity, new Long[]{id});
            HashSet<Long> payBills = targets.get("cas_paybill");
            if (payBills != null && !payBills.isEmpty()) {
                addErrorMessage(data, ResManager.loadKDString("存在下游付款单，不能反审核。", "PayBillStatusValidator_0", "fi-arapcommon"));
            }
        }
    }
}
