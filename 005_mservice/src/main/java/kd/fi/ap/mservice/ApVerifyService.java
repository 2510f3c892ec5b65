package kd.fi.ap.mservice;

/**
 * <pre>
 * desc:应付结算 (apverify): finance payable bills (main side) settled against the bills of the
 * other side, which are turned into settle objects and updated as the settle template does for any
 * bill. Its records are undone through SettleServiceFactory when a bill of them is unsubmitted,
 * unaudited or returned.
 * </pre>
 */
public class ApVerifyService extends AbstractApSettleService {

    public static final String RELATION = "apverify";

    @Override
    protected String getSettleRelation() {
        return RELATION;
    }
}
