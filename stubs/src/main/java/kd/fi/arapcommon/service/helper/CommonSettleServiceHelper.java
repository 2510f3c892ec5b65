// Stand-in for the shared AR/AP library (kd.fi.arapcommon): settlement helpers shared by the bills: the
// settlement lock of bills and the fields of a settle record ("ap_settlerecord") that the callers read.
package kd.fi.arapcommon.service.helper;

import java.util.Collection;

import kd.fi.arapcommon.service.concurrency.ConcuCtrlBizEnum;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

public final class CommonSettleServiceHelper {

    private CommonSettleServiceHelper() {
    }

    /** Locks the bills against settling at the same time. */
    public static void settleAddMutexCtrlInTX(Collection<?> billIds, String entity, boolean isThrow) {
        ConcurrencyCtrlUtil.addCtrlInTX(entity, ConcuCtrlBizEnum.SETTLE.getValue(), billIds, isThrow);
    }

    public static String getSettleRecordSelector() {
        return "id,billno,org,settletype,settlerelation,settledate,billstatus,isvoucher,hadwrittenoff,iswrittenoff,"
                + "mainbilltype,mainbillid,mainbillentryid,settleentry,maincurrency,exchangerate,asstacttype,asstact,"
                + "totalsettleamt,localtotalsettleamt,corebillid,corebillentryid,"
                + "entry.id,entry.seq,entry.e_billentity,entry.billid,entry.billentryid,entry.e_settleentry,"
                + "entry.currency,entry.e_exchangerate,entry.settleamt,entry.localsettleamt,entry.e_hadwrittenoff";
    }
}
