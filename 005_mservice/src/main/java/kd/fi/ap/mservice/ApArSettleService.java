package kd.fi.ap.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * <pre>
 * desc:应付与应收结算 (aparsettle): finance payable bills (main side) settled against finance
 * receivable bills of the same counterparty (assistant side). The receivable side is turned into
 * settle objects and updated as the settle template does for any bill.
 * </pre>
 */
public class ApArSettleService extends AbstractApSettleService {

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.APARSETTLE.getValue();
    }
}
