// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the write-back of an apply's lock on a payable
// (registration.properties writeback.ap_finapbill): a plan row's lock is carried by the payable's rows too, and a row
// keeps its settled part locked when the lock is given back (SettleEngine.applyLock).
package kd.fi.arapcommon.service;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.WriteBackPlugIn;

public class FinBillLockWriteBackPlugIn extends WriteBackPlugIn {

    @Override
    public void afterWriteBack(DynamicObject bill, DynamicObject row, String field, BigDecimal change) {
        if ("planlockedamt".equals(field)) {
            SettleEngine.applyLock(bill, row, change);
        }
    }
}
