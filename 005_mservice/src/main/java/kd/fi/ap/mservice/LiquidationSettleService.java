package kd.fi.ap.mservice;

/**
 * <pre>
 * desc:清算结算 (liqsettle): finance payable bills (main side) settled against the liquidation bills
 * (ap_liquidation, assistant side) whose rows clear their open amounts (entryentity, pointing at the
 * payable rows by sourcebillid/sourceentryid).
 * </pre>
 */
public class LiquidationSettleService extends AbstractApSettleService {

    public static final String RELATION = "liqsettle";

    @Override
    protected String getSettleRelation() {
        return RELATION;
    }
}
