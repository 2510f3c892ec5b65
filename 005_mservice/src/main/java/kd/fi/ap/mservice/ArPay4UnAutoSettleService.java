package kd.fi.ap.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;

/**
 * <pre>
 * desc:付款退补与应付结算 (arpaysettle, 应收付款结算): finance receivable bills (ar_finarbill, main side) settled
 * against payment bills (cas_paybill, assistant side), e.g. a red receivable refunded by a payment.
 * Both sides are turned into settle objects and updated as the settle template does for any bill;
 * its records are undone through SettleServiceFactory, e.g. when the payment is returned.
 * </pre>
 */
public class ArPay4UnAutoSettleService extends AbstractSettleTemplate {

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.ARPAYSETTLE.getValue();
    }
}
