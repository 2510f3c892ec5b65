// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the sections of an ageing group (entry entry: e_startday, e_endday, e_isdaymore) follow each other without gaps; only the last may be open-ended.
package kd.fi.arapcommon.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class AgingGroupSaveOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObjectCollection rows = data.getDataEntity().getDynamicObjectCollection("entry");
            Integer previousEnd = null;
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                int start = row.getInt("e_startday");
                int end = row.getInt("e_endday");
                boolean more = row.getBoolean("e_isdaymore");
                if (more && i != rows.size() - 1) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("第%s行：只有最后一行可以为“以上”。",
                            "AgingGroupSaveOpValidator_0", "fi-arapcommon"), i + 1));
                }
                if (!more && end < start) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("第%s行：结束天数不能小于开始天数。",
                            "AgingGroupSaveOpValidator_1", "fi-arapcommon"), i + 1));
                }
                if (previousEnd != null && start != previousEnd + 1) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("第%s行：开始天数须紧接上一行的结束天数。",
                            "AgingGroupSaveOpValidator_2", "fi-arapcommon"), i + 1));
                }
                previousEnd = end;
            }
        }
    }
}
