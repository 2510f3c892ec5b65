package kd.fi.ap.mservice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.vo.ManualSettleParam;

/**
 * <pre>
 * desc:付款退补当前单据手工结算 (payself): the chosen rows of payment bills settled against the chosen rows
 * of payment bills (cas_paybill) or paid bills of the opposite sign by PaySelfSettleService.
 * </pre>
 */
public class PaySelfManualSettleService extends AbstractManualSettleService {

    @Override
    protected AbstractSettleTemplate getSettleService() {
        return new PaySelfSettleService();
    }

    @Override
    protected DynamicObject[] reloadMainArr(Set<Long> billIds, ManualSettleParam manualParam) {
        return reloadPayArr(billIds);
    }

    @Override
    protected DynamicObject[] reloadAsstArr(String entity, Set<Long> billIds, ManualSettleParam manualParam) {
        return ApPayManualSettleService.ASST_PAYBILL.equals(entity) ? reloadPayArr(billIds) : reloadPaidArr(billIds);
    }
}
