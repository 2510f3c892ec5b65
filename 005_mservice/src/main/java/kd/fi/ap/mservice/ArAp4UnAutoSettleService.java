package kd.fi.ap.mservice;

import kd.fi.arapcommon.service.AbstractSettleTemplate;

/**
 * <pre>
 * desc:应付应收结算（先付后收） (arapsettle): finance receivable bills (ar_finarbill, main side)
 * settled against finance payable bills (ap_finapbill, assistant side) of the same counterparty.
 * Both sides are turned into settle objects and updated as the settle template does for any bill;
 * its records are undone through SettleServiceFactory when the payable is unsubmitted or unaudited.
 * </pre>
 */
public class ArAp4UnAutoSettleService extends AbstractSettleTemplate {

    public static final String RELATION = "arapsettle";

    @Override
    protected String getSettleRelation() {
        return RELATION;
    }
}
