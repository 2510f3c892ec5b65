/*
 * Kept only as deprecated code; it re-settles a payment bill against a receipt bill after a
 * return, all in its own new transaction. It reads targetpk and renote_recbill from the first map
 * of the parameter list and first unsettles the payment bill. It then reloads both bills. When the
 * payment type of the payment bill allows part payment and the receiving type of the receipt bill
 * allows part receipt, it runs a PAYRECSETTLE settlement with the payment bill as main and the
 * receipt bill as assist.
 */
package kd.fi.ap.mservice;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.mservice.helper.UnSettleByReturnHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 已弃用
 */
@Deprecated
public class PayReturnProcessSettleService {
    /**
     * Public static logger; it traces the begin step and the two bill ids.
     */
    public static final Log logger = LogFactory.getLog(PayReturnProcessSettleService.class);

    public void execute(List<Map<String, Object>> param) {
        // A null or empty list does nothing, with no log and no transaction.
        if (!ObjectUtils.isEmpty(param)) {
            logger.info("PayReturnProcessSettleService execute begin:");
            // requiresNew opens a transaction apart from the caller's, so a rollback here does not
            // roll back the caller.
            try (TXHandle tx = TX.requiresNew("returnBillSettle")) {
                try {
                    // Only the first map is read; any further maps in the list are ignored.
                    Object targetpk = param.get(0).get("targetpk");
                    Set<Long> recbillSet = (Set) param.get(0).get("renote_recbill");
                    long payBillId = Long.parseLong(targetpk.toString());
                    logger.info("PayReturnProcessSettleService execute payBillId:"+payBillId);
                    long recBillId = 0L;
                    // The loop keeps only the last id the set yields. With several ids only one is
                    // used, and an empty set leaves recBillId at 0.
                    for (Iterator it = recbillSet.iterator(); it.hasNext(); ) {
                        recBillId = ((Long) it.next()).longValue();
                    }
                    logger.info("PayReturnProcessSettleService execute recBillId:"+recBillId);
                    // 先反结算付款单，再重新结算
                    UnSettleByReturnHelper.unSettleByReturn("cas_paybill", payBillId);
                    // The payment bill is loaded after unsettling, so the settle below sees the
                    // state after unsettlement.
                    DynamicObject payBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
                    DynamicObject recBill = BusinessDataServiceHelper.loadSingle(recBillId, "cas_recbill");
                    // 付款类型与收款类型均满足条件时，发起付款冲收款结算
                    if (payBill.getBoolean("paymenttype.ispartpayment") && recBill.getBoolean("receivingtype.ispartreceivable")) {
                        // A manual settle scheme is used, although the settle type passed below is
                        // AUTO.
                        SettleSchemeVO scheme = new SettleSchemeVO();
                        scheme.setSettle(true);
                        scheme.setManual(true);
                        SettleServiceFactory.getService(SettleRelationEnum.PAYRECSETTLE.getValue()).settle(new DynamicObject[]{payBill}, new DynamicObject[]{recBill}, scheme, SettleTypeEnum.AUTO.getValue());
                    }
                } catch (Exception e) {
                    //事务回滚
                    tx.markRollback();
                    // The transaction is marked for rollback first, then the exception is rethrown
                    // so the caller still sees the failure.
                    throw e;
                }
            }
        }
    }
}
