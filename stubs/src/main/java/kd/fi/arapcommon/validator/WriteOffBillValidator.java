// Stand-in for the shared AR/AP library (kd.fi.arapcommon): a write-off (iswrittenoff) bill needs its audited source bill; write-off bills saved before are put in the caller's list, since their write-off was already carried out.
package kd.fi.arapcommon.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WriteOffBillValidator extends AbstractValidator {

    private final List<Long> doneWriteOffBillIds;

    public WriteOffBillValidator(List<Long> doneWriteOffBillIds) {
        this.doneWriteOffBillIds = doneWriteOffBillIds;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            if (!bill.getBoolean("iswrittenoff")) {
                continue;
            }
            String entity = bill.getDataEntityType().getName();
            long id = bill.getLong("id");
            if (id != 0L && QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("id", "=", id)})) {
                if (!doneWriteOffBillIds.contains(id)) {
                    doneWriteOffBillIds.add(id);
                }
                continue;
            }
            long sourceId = bill.getLong("sourcebillid");
            if (sourceId == 0L) {
                continue;
            }
            DynamicObject source = QueryServiceHelper.queryOne(entity, "billstatus", new QFilter[]{new QFilter("id", "=", sourceId)});
            if (source == null || !"C".equals(source.getString("billstatus"))) {
                addErrorMessage(data, ResManager.loadKDString("冲销单的源单不存在或未审核。", "WriteOffBillValidator_0", "fi-arapcommon"));
            }
        }
    }
}
