// Stand-in for the shared AR/AP library (kd.fi.arapcommon): bills that took part in a verification or settlement (as main or assistant side) may not be deleted.
// A write-off bill's own verification with its source (the record row marked e_iswrittenoff) does not count: the unaudit
// that deletes the write-off bill unverifies it after the delete (FinanceApBillUnAuditOp: unsettle, then unverify).
package kd.fi.arapcommon.validator;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;

public class BillVerifyAndSettleRecordValidator extends AbstractValidator {

    private final boolean isAr;

    public BillVerifyAndSettleRecordValidator(boolean isAr) {
        this.isAr = isAr;
    }

    @Override
    public void validate() {
        String app = isAr ? "ar" : "ap";
        for (ExtendedDataEntity data : dataEntities) {
            Object id = data.getDataEntity().getPkValue();
            String entity = data.getDataEntity().getDataEntityType().getName();
            Object[] ids = new Object[]{id};
            boolean verified = QueryServiceHelper.exists(app + "_verifyrecord", new QFilter[]{new QFilter("billid", "=", id)})
                    || QueryServiceHelper.exists(app + "_verifyrecord", new QFilter[]{new QFilter("entry.e_billid", "in", Arrays.asList(ids)),
                            new QFilter("entry.e_iswrittenoff", "=", Boolean.FALSE)});
            boolean settled = SettleRecordQueryHelper.isExistsSettlesByMain(app + "_settlerecord", entity, ids, null)
                    || SettleRecordQueryHelper.isExistsSettlesByAsst(app + "_settlerecord", entity, ids, null);
            if (verified || settled) {
                addErrorMessage(data, ResManager.loadKDString("单据存在核销或结算记录，不能删除。", "BillVerifyAndSettleRecordValidator_0", "fi-arapcommon"));
            }
        }
    }
}
