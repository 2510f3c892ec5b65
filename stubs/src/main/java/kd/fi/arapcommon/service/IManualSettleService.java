// Stand-in for the shared AR/AP library (kd.fi.arapcommon): manual settlement chosen by the user on the settle
// console, with the shared pieces: splitting settle objects by sign and the row fields of the payable that the
// chosen entry (settleEntryParam 1: plan rows, otherwise detail rows) settles on.
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;

public interface IManualSettleService {

    void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam) throws KDBizException;

    default List<BillSettleVO> getPositiveList(List<BillSettleVO> list) {
        List<BillSettleVO> result = new ArrayList<>();
        for (BillSettleVO vo : list) {
            if (vo.getUnSettleAmt() != null && vo.getUnSettleAmt().compareTo(BigDecimal.ZERO) > 0) {
                result.add(vo);
            }
        }
        return result;
    }

    default List<BillSettleVO> getNegativeList(List<BillSettleVO> list) {
        List<BillSettleVO> result = new ArrayList<>();
        for (BillSettleVO vo : list) {
            if (vo.getUnSettleAmt() != null && vo.getUnSettleAmt().compareTo(BigDecimal.ZERO) < 0) {
                result.add(vo);
            }
        }
        return result;
    }

    default String getApEntryKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "planentity" : "detailentry";
    }

    /** The open (not locked) amount of the row. */
    default String getApEntryUnLockKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "unplanlockamt" : "unlockamt";
    }

    /** The open amount the settlement takes from the row. */
    default String getApEntryAmtKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "unplansettleamt" : "unsettleamt";
    }

    /** The payment bills of the ids, loaded afresh with their settle fields. */
    default DynamicObject[] reloadPayArr(Set<Long> ids) {
        return PayBillHandleHelper.loadPay(new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** The paid bills of the ids, loaded afresh with their settle fields. */
    default DynamicObject[] reloadPaidArr(Set<Long> ids) {
        return PayBillHandleHelper.loadPaid(new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** The receipt bills of the ids, loaded afresh with their settle fields. */
    default DynamicObject[] reloadRecArr(Set<Long> ids) {
        return BusinessDataServiceHelper.load("cas_recbill", REC_SELECTOR, new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** The received bills of the ids, loaded afresh with their settle fields. */
    default DynamicObject[] reloadRecedArr(Set<Long> ids) {
        return BusinessDataServiceHelper.load("ar_receivedbill", REC_SELECTOR, new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** Fields of receipt and received bills that a manual settlement reads and writes. */
    String REC_SELECTOR = "id,billno,org,billstatus,bizdate,currency,exchangerate,asstacttype,asstact,settlestatus,"
            + "unsettleamount,settleamount,unsettleamountbase,entry.id,entry.seq,entry.e_unsettledamt,entry.e_settledamt,"
            + "entry.e_unsettledlocalamt,entry.e_settleorg,entry.e_receivingtype";
}
