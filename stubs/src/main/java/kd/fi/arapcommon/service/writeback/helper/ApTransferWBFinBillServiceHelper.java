// Stand-in for the shared AR/AP library (kd.fi.arapcommon): a transfer payable (made from source payables) is
// deleted: the amounts it locked on its sources are released again (rows by e_sourcebillentryid, then plan rows: by
// the plan amount of each of its plan rows on the source plan row it names, p_sourcebillentryid, the rest as its
// lockentry rows keep it), and the sources are saved.
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class ApTransferWBFinBillServiceHelper {

    private ApTransferWBFinBillServiceHelper() {
    }

    public static void inverseWriteBack(DynamicObject[] sourceBills, List<DynamicObject> transferBills) {
        for (DynamicObject source : sourceBills) {
            for (DynamicObject transfer : transferBills) {
                BigDecimal released = BigDecimal.ZERO;
                for (DynamicObject row : transfer.getDynamicObjectCollection("detailentry")) {
                    if (row.getLong("e_sourcebillid") != source.getLong("id")) {
                        continue;
                    }
                    BigDecimal amt = PremiumWBFinBillServiceHelper.nz(row.getBigDecimal("e_pricetaxtotal"));
                    for (DynamicObject src : source.getDynamicObjectCollection("detailentry")) {
                        if (src.getLong("id") == row.getLong("e_sourcebillentryid")) {
                            src.set("lockedamt", PremiumWBFinBillServiceHelper.nz(src.getBigDecimal("lockedamt")).subtract(amt));
                            src.set("unlockamt", PremiumWBFinBillServiceHelper.nz(src.getBigDecimal("unlockamt")).add(amt));
                        }
                    }
                    released = released.add(amt);
                }
                PremiumWBFinBillServiceHelper.lockPlanRows(source, transfer, released, BigDecimal.ONE.negate());
            }
        }
        if (sourceBills.length > 0) {
            SaveServiceHelper.save(sourceBills);
        }
    }
}
