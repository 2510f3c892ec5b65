package kd.fi.ap.mservice;

import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 应付调整自动结算: adjustment bills (isadjust) settled against their source finance payable bills
 * (relation apwriteoff).
 */
public class ApAdjustAutoSettleService extends AbstractApAutoSettleService {

    @Override
    protected String getRelation() {
        return SettleRelationEnum.APWRITEOFF.getValue();
    }

    @Override
    protected QFilter getAsstFilter() {
        return new QFilter("isadjust", "=", Boolean.TRUE);
    }
}
