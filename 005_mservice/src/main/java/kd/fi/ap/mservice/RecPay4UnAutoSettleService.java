package kd.fi.ap.mservice;

import kd.fi.arapcommon.service.AbstractSettleTemplate;

/**
 * <pre>
 * desc:收款退款与应付、应收结算（先退后付） (recpaysettle): receipt bills (cas_recbill, main side)
 * settled against payment bills (cas_paybill, assistant side). Both sides are turned into settle
 * objects and updated as the settle template does for any bill; its records are undone through
 * SettleServiceFactory, e.g. when the payment is returned.
 * </pre>
 */
public class RecPay4UnAutoSettleService extends AbstractSettleTemplate {

    public static final String RELATION = "recpaysettle";

    @Override
    protected String getSettleRelation() {
        return RELATION;
    }
}
