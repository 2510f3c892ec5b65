// Stand-in for the shared AR/AP library (kd.fi.arapcommon): whether a bill still uses the old settlement (an
// old-version bill records its settlement on the bill only; the new one writes settle records). A bill is old
// when its "settleversion" field says "0" (bills without the field use the new settlement).
package kd.fi.arapcommon.service.settle;

import kd.bos.dataentity.entity.DynamicObject;

public final class SettleVersionServiceHelper {

    private SettleVersionServiceHelper() {
    }

    public static boolean isOldVersion(DynamicObject bill) {
        return bill.containsProperty("settleversion") && "0".equals(bill.getString("settleversion"));
    }
}
