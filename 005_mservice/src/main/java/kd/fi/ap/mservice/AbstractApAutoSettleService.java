package kd.fi.ap.mservice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.ap.mservice.helper.UnSettleByReturnHelper;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应付自动结算的公共部分 for the finance payable bills that were made from another finance
 * payable bill (premium, transfer, adjustment bills): such a bill is always the assistant side and
 * is settled against its source bill (sourcebillid), which is the main side. Undoing (unAutoSettle)
 * is the base service's: all live records of the bills, as main or as assistant bill.
 */
public abstract class AbstractApAutoSettleService extends AbsAutoSettleService {

    /**
     * 结算关系
     */
    protected abstract String getRelation();

    /**
     * Given the made bills (isMain false), their source bills are the main side. Given source
     * bills (isMain true), the made bills that point at them are the assistant side.
     */
    @Override
    public void batchAutoSettle(DynamicObject[] objArr, boolean isMain) throws KDBizException {
        if (objArr == null || objArr.length == 0) {
            return;
        }
        DynamicObject[] mains;
        DynamicObject[] assts;
        if (isMain) {
            mains = objArr;
            QFilter filter = new QFilter("sourcebillid", "in", UnSettleByReturnHelper.getIds(objArr));
            filter.and(getAsstFilter());
            assts = FinApBillHandleHelper.load(new QFilter[]{filter});
        } else {
            assts = objArr;
            Set<Long> srcIds = new HashSet<>(objArr.length);
            Arrays.stream(objArr).forEach(bill -> srcIds.add(bill.getLong("sourcebillid")));
            mains = FinApBillHandleHelper.load(new QFilter[]{new QFilter("id", "in", srcIds)});
        }
        if (mains.length == 0 || assts.length == 0) {
            return;
        }
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setOnlyByBotp(true);
        this.addSettleLock(mains, assts);
        getSettleService(getRelation()).settle(mains, assts, scheme, SettleTypeEnum.AUTO.getValue());
    }

    /**
     * Which finance payable bills are made bills of this kind (premium, transfer ...).
     */
    protected abstract QFilter getAsstFilter();

    @Override
    public AbstractSettleTemplate getSettleService(String settleRelation) {
        return SettleServiceFactory.getService(settleRelation);
    }
}
