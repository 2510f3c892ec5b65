package kd.fi.ap.mservice;

import kd.bos.orm.query.QFilter;

/**
 * 预付转自动结算: transfer bills (istanspay) settled against their source finance payable bills
 * (relation paytrans).
 */
public class TranspayAutoSettleService extends AbstractApAutoSettleService {

    @Override
    protected String getRelation() {
        return TranspaySettleService.RELATION;
    }

    @Override
    protected QFilter getAsstFilter() {
        return new QFilter("istanspay", "=", Boolean.TRUE);
    }
}
