package kd.fi.ap.mservice;

/**
 * <pre>
 * desc:应付调整结算(冲销): a finance payable bill settled against the write-off bill made from it
 * (a finance payable bill with the opposite amounts). Both sides are finance payable bills, as in
 * the self settlement; only the relation differs.
 * </pre>
 */
public class ApFinWriteOffSettleService extends ApSelfSettleService {

    @Override
    protected String getSettleRelation() {
        return kd.fi.arapcommon.enums.SettleRelationEnum.APWRITEOFF.getValue();
    }
}
