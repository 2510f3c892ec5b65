package kd.fi.ap.mservice;

/**
 * <pre>
 * desc:应付退补与应收结算 (aprecsettle, 应付对收款结算): finance payable bills (main side) settled
 * against receipt bills and received bills, as in ApRecSettleService; only the relation differs.
 * </pre>
 */
public class ApRec4UnAutoSettleService extends ApRecSettleService {

    public static final String RELATION = "aprecsettle";

    @Override
    protected String getSettleRelation() {
        return RELATION;
    }
}
