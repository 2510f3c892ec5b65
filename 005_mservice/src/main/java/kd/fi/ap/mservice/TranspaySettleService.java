package kd.fi.ap.mservice;

/**
 * <pre>
 * desc:预付转结算 (paytrans): a finance payable bill settled against the transfer bill made from it.
 * Both sides are finance payable bills; only the relation differs from the self settlement.
 * </pre>
 */
public class TranspaySettleService extends ApSelfSettleService {

    public static final String RELATION = "paytrans";

    @Override
    protected String getSettleRelation() {
        return RELATION;
    }
}
