// Stand-in for the shared AR/AP library (kd.fi.arapcommon): payment bill ("cas_paybill") and paid bill
// ("ap_paidbill") helpers of settlement: loading those that can settle and their settle objects; after a
// settlement the settled amounts are taken off them.
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.SettleEngine;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public final class PayBillHandleHelper {

    static final String SELECTOR = "id,billno,org,billstatus,bizdate,currency,exchangerate,asstacttype,asstact,"
            + "settlestatus,unsettleamount,settleamount,unsettleamountbase,sourcebilltype,"
            + "entry.id,entry.seq,entry.e_unsettledamt,entry.e_settledamt,entry.e_unsettledlocalamt,entry.e_corebillid,"
            + "entry.e_corebillentryid,entry.settleorg,entry.e_paymenttype";

    private PayBillHandleHelper() {
    }

    /** Paid (audited) payment bills matching the filters. */
    public static DynamicObject[] loadPay(QFilter[] filters) {
        return load("cas_paybill", filters);
    }

    /** Audited paid bills matching the filters. */
    public static DynamicObject[] loadPaid(QFilter[] filters) {
        return load("ap_paidbill", filters);
    }

    static DynamicObject[] load(String entity, QFilter[] filters) {
        List<QFilter> list = new ArrayList<>(Arrays.asList(filters));
        list.add(new QFilter("billstatus", "in", Arrays.asList("C", "D")));
        return BusinessDataServiceHelper.load(entity, SELECTOR, list.toArray(new QFilter[0]));
    }

    public static List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return SettleEngine.toVOs(assts, null);
    }

    public static List<BillSettleVO> getMainListVO(DynamicObject[] mains, SettleSchemeVO scheme) {
        return SettleEngine.toVOs(mains, null);
    }

    public static void disposeByMainBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
        SettleEngine.writeBack(resultEntryList, true, null);
    }

    /** Settle objects of clearing bill rows (entryentity). */
    public static List<BillSettleVO> getClearingAsstListVO(DynamicObject[] assts) {
        return SettleEngine.toVOs(assts, null, SettleEngine.clearingProfile());
    }

    public static void disposeByClearingBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
        SettleEngine.writeBack(resultEntryList, false, scheme);
    }

    public static void disposeByAsstBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
        SettleEngine.writeBack(resultEntryList, false, scheme);
    }
}
