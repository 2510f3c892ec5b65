package kd.fi.ap.mservice;

/**
 * <pre>
 * desc:保费结算 (transwar): a finance payable bill settled against the premium bill made from it.
 * Both sides are finance payable bills; only the relation differs from the self settlement.
 * </pre>
 */
public class PremSettleService extends ApSelfSettleService {

    public static final String RELATION = "transwar";

    @Override
    protected String getSettleRelation() {
        return RELATION;
    }
}
