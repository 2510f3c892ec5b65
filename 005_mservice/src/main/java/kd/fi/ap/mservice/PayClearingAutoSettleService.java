/*
 * Runs automatic settlement in which the incoming bills are the assist side and the payment bills
 * or opening prepaid bills they came from are the main side. autoSettle wraps one bill and goes
 * through batchAutoSettle, which rejects main-side calls. getMainObjs then collects source ids
 * from each entry, loads the matching main bills and sets the liquidation and BOTP-only flags on
 * the scheme. The batch then locks main and assist bills together and hands all of them, with that
 * scheme, to the shared PayClearingSettleService as an AUTO settlement.
 */
package kd.fi.ap.mservice;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class PayClearingAutoSettleService extends AbsAutoSettleService {

    /**
     * One settle service per instance, reused by every batch call on this object.
     */
    private final PayClearingSettleService settleService = new PayClearingSettleService();

    @Override
    public void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException {
        // A single bill becomes a one-element array, so single and batch calls follow the same
        // lock and settle path.
        this.batchAutoSettle(new DynamicObject[]{obj}, isMain);
    }

    @Override
    public void batchAutoSettle(DynamicObject[] objArr, boolean isMain) throws KDBizException {
        // These bills may only take part as the assist side; a main-side call always fails, and
        // the message shows the billno of objArr[0], so the array must not be empty.
        if (isMain) {
            String billNo = objArr[0].getString("billno");
            throw new KDBizException(String.format(ResManager.loadKDString("%s：单据已经生成未清项清理单，无法发起结算。", "PayClearingAutoSettleService_0", "fi-ap-mservice", new Object[0]), billNo));
        }
        SettleSchemeVO scheme = new SettleSchemeVO();
        // Must run before settle: besides loading the main bills it sets the scheme flags that
        // settle reads, and it throws when no source bill is found.
        DynamicObject[] mains = this.getMainObjs(objArr, scheme);
        // Locks the main and assist bills before settling, so the lock covers the whole settle
        // call.
        this.addSettleLock(mains, objArr);
        this.settleService.settle(mains, objArr, scheme, SettleTypeEnum.AUTO.getValue());
    }

    /**
     * Intentionally empty: no main-side unsettle work is done for this kind of bill.
     */
    @Override
    protected void unSettle4Main(DynamicObject[] objs) {

    }

    @Override
    public AbstractSettleTemplate getSettleService(String settleRelation) {
        // The service comes from SettleServiceFactory, keyed by the settle relation string.
        return SettleServiceFactory.getService(settleRelation);
    }

    /**
     * Maps the assist bills to main bills through each entry's sourcebillid, split by the bill's
     * sourcebilltype, and also fills the scheme passed in.
     */
    private DynamicObject[] getMainObjs(DynamicObject[] assts, SettleSchemeVO scheme) {
        Set<Long> payIdSet = new HashSet(1);
        Set<Long> paidIdSet = new HashSet(1);

        for (DynamicObject asst : assts) {
            String sourcebilltype = asst.getString("sourcebilltype");
            DynamicObjectCollection entries = asst.getDynamicObjectCollection("entryentity");
            // Only cas_paybill and ap_paidbill sources are collected; other source types add
            // nothing, and the sets drop ids repeated across entries or bills.
            if ("cas_paybill".equals(sourcebilltype)) {
                Iterator entryIterator = entries.iterator();
                while (entryIterator.hasNext()) {
                    DynamicObject entry = (DynamicObject) entryIterator.next();
                    long sourBillId = entry.getLong("sourcebillid");
                    payIdSet.add(sourBillId);
                }
            }
            if ("ap_paidbill".equals(sourcebilltype)) {
                Iterator entryIterator = entries.iterator();
                while (entryIterator.hasNext()) {
                    DynamicObject entry = (DynamicObject) entryIterator.next();
                    long sourBillId = entry.getLong("sourcebillid");
                    paidIdSet.add(sourBillId);
                }
            }
        }
        DynamicObject[] payArr = new DynamicObject[0];
        // Loads only when ids exist, so an empty set causes no query and payArr stays an empty
        // array.
        if (payIdSet.size() > 0) {
            QFilter[] filter = {new QFilter("id", "in", payIdSet)};
            payArr = PayBillHandleHelper.loadPay(filter);
        }
        DynamicObject[] paidArr = new DynamicObject[0];
        if (paidIdSet.size() > 0) {
            QFilter[] filter = {new QFilter("id", "in", paidIdSet)};
            paidArr = PayBillHandleHelper.loadPaid(filter);
        }
        // The result lists payment bills first, then opening prepaid bills.
        DynamicObject[] mainBills = (DynamicObject[]) ArrayUtils.addAll(payArr, paidArr);
        scheme.setLiquidateSettle(true);
        scheme.setOnlyByBotp(true);
        // When neither load returned anything, settlement cannot go on and a KDBizException is
        // thrown.
        if (mainBills.length == 0) {
            throw new KDBizException(ResManager.loadKDString("数据错误，找不到未清项清理单与付款单或期初预付单的关联关系。", "PayClearingAutoSettleService_1", "fi-ap-mservice", new Object[0]));
        } else {
            return mainBills;
        }
    }


}
