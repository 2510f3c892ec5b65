package kd.fi.ap.mservice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.vo.ManualSettleParam;

/**
 * <pre>
 * desc:应付退补当前单据手工结算 (apself): the chosen rows of finance payable bills settled against the
 * chosen rows of other finance payable bills of the opposite sign by ApSelfSettleService.
 * </pre>
 */
public class ApSelfManualSettleService extends AbstractManualSettleService {

    @Override
    protected AbstractSettleTemplate getSettleService() {
        return new ApSelfSettleService();
    }

    @Override
    protected DynamicObject[] reloadMainArr(Set<Long> billIds, ManualSettleParam manualParam) {
        return reloadFinApArr(billIds, manualParam);
    }

    @Override
    protected DynamicObject[] reloadAsstArr(String entity, Set<Long> billIds, ManualSettleParam manualParam) {
        return reloadFinApArr(billIds, manualParam);
    }
}
