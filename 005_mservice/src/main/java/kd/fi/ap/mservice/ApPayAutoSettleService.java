package kd.fi.ap.mservice;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应付付款自动结算 (appaysettle): audited finance payable bills (main side) settled against the
 * payment bills and paid bills (assistant side) of the same organisation, counterparty and
 * currency that still have an unsettled amount. With the organisation's AP settle parameter at 1,
 * only bills linked by conversion are settled. Undoing (unAutoSettle) is the base service's.
 */
public class ApPayAutoSettleService extends AbsAutoSettleService {

    private final ApPaySettleService settleService = new ApPaySettleService();

    @Override
    public void batchAutoSettle(DynamicObject[] objArr, boolean isMain) throws KDBizException {
        if (objArr == null || objArr.length == 0) {
            return;
        }
        for (DynamicObject obj : objArr) {
            DynamicObject[] mains;
            DynamicObject[] assts;
            long orgId;
            if (isMain) {
                orgId = obj.getLong("org.id");
                mains = new DynamicObject[]{obj};
                QFilter casFilter = getPayFilter(obj).and(new QFilter("entry.settleorg", "=", orgId));
                QFilter paidFilter = getPayFilter(obj).and(new QFilter("org", "=", orgId));
                assts = (DynamicObject[]) ArrayUtils.addAll(PayBillHandleHelper.loadPay(new QFilter[]{casFilter}),
                        PayBillHandleHelper.loadPaid(new QFilter[]{paidFilter}));
            } else {
                // A payment bill names its settlement organisation on the rows, a paid bill on the header.
                DynamicObjectCollection rows = obj.getDynamicObjectCollection("entry");
                orgId = rows.isEmpty() ? 0L : rows.get(0).getLong("settleorg.id");
                if (orgId == 0L) {
                    orgId = obj.getLong("org.id");
                }
                assts = new DynamicObject[]{obj};
                QFilter finFilter = new QFilter("org", "=", orgId);
                finFilter.and(new QFilter("asstact", "=", obj.getLong("payee.id")));
                finFilter.and(new QFilter("currency", "=", obj.getLong("currency.id")));
                finFilter.and(new QFilter("unsettleamount", "!=", BigDecimal.ZERO));
                mains = FinApBillHandleHelper.load(new QFilter[]{finFilter});
            }
            if (mains.length == 0 || assts.length == 0) {
                continue;
            }
            SettleSchemeVO scheme = new SettleSchemeVO();
            scheme.setSettle(true);
            if (ArApHelper.getApSettleParam(orgId) == 1) {
                scheme.setOnlyByBotp(true);
            }
            this.addSettleLock(mains, assts);
            settleService.settle(mains, assts, scheme, SettleTypeEnum.AUTO.getValue());
        }
    }

    /**
     * Payment or paid bills paid to the payable bill's counterparty in its currency, with an
     * unsettled amount left.
     */
    private QFilter getPayFilter(DynamicObject finApBill) {
        QFilter payFilter = new QFilter("payee", "=", finApBill.getLong("asstact.id"));
        payFilter.and(new QFilter("currency", "=", finApBill.getLong("currency.id")));
        payFilter.and(new QFilter("entry.e_unsettledamt", "!=", BigDecimal.ZERO));
        return payFilter;
    }

    @Override
    public AbstractSettleTemplate getSettleService(String settleRelation) {
        return SettleServiceFactory.getService(settleRelation);
    }
}
