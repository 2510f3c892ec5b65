// Stand-in for the shared AR/AP library (kd.fi.arapcommon): a bill may not change while one of its eventual-consistency transactions has not finished (arap_ectxlog: billid, bizkey, status; status "finished" when done).
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.ECTxBizEnum;

public class UnFinishECValidator extends AbstractValidator {

    private final List<String> bizKeys = new ArrayList<>();

    public UnFinishECValidator() {
    }

    /** Only the transactions of these businesses count. */
    public UnFinishECValidator(List<ECTxBizEnum> bizs) {
        for (ECTxBizEnum biz : bizs) {
            bizKeys.add(biz.getValue());
        }
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            QFilter filter = new QFilter("billid", "=", data.getDataEntity().getPkValue());
            filter.and(new QFilter("status", "!=", "finished"));
            if (!bizKeys.isEmpty()) {
                filter.and(new QFilter("bizkey", "in", bizKeys));
            }
            if (QueryServiceHelper.exists("arap_ectxlog", new QFilter[]{filter})) {
                addErrorMessage(data, ResManager.loadKDString("单据存在未完成的分布式事务，请稍后再试。", "UnFinishECValidator_0", "fi-arapcommon"));
            }
        }
    }
}
