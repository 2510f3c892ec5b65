package kd.fi.ap.mservice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.vo.ManualSettleParam;

/**
 * <pre>
 * desc:付款与收款手工结算 (payrecsettle): the chosen rows of payment bills settled against the chosen rows
 * of receipt bills (cas_recbill) and received bills by PayRecSettleService.
 * </pre>
 */
public class PayRecManualSettleService extends AbstractManualSettleService {

    @Override
    protected AbstractSettleTemplate getSettleService() {
        return new PayRecSettleService();
    }

    @Override
    protected DynamicObject[] reloadMainArr(Set<Long> billIds, ManualSettleParam manualParam) {
        return reloadPayArr(billIds);
    }

    @Override
    protected DynamicObject[] reloadAsstArr(String entity, Set<Long> billIds, ManualSettleParam manualParam) {
        return ApRecManualSettleService.ASST_RECBILL.equals(entity) ? reloadRecArr(billIds) : reloadRecedArr(billIds);
    }
}
