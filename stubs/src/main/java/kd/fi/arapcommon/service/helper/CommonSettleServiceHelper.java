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
        return "id,billno,org,settleorg,settletype,settlerelation,settledate,settleseq,billstatus,isvoucher,"
                + "hadwrittenoff,writeoffseq,mainbillentity,mainbillid,mainbillnum,currency,asstacttype,asstact,"
                + "settleamt,localsettleamt,isselfsettle,iswrittenoff,settleentryparam,"
                + "entry.id,entry.seq,entry.e_billentity,entry.e_billid,entry.e_billnum,entry.e_billentryid,"
                + "entry.e_mainbillentryid,entry.e_settleamt,entry.e_localsettleamt,entry.e_mainsettleamt,"
                + "entry.e_mainlocalsettleamt,entry.e_hadwrittenoff,entry.e_corebillid,"
                + "entry.e_corebillentryid,entry.e_corebillno,entry.e_corebilltype,entry.e_asstact";
    }
}
