package kd.fi.ap.mservice;

import kd.bos.orm.query.QFilter;

/**
 * 保费自动结算: premium bills (ispremium) settled against their source finance payable bills
 * (relation transwar).
 */
public class PremAutoSettleService extends AbstractApAutoSettleService {

    @Override
    protected String getRelation() {
        return PremSettleService.RELATION;
    }

    @Override
    protected QFilter getAsstFilter() {
        return new QFilter("ispremium", "=", Boolean.TRUE);
    }
}
