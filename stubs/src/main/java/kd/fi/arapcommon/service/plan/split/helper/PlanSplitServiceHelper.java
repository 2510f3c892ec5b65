// Stand-in for the shared AR/AP library (kd.fi.arapcommon): whether payment plan rows are also split by core
// bill (setting "isSplitByCoreBill", "true" turns it on).
package kd.fi.arapcommon.service.plan.split.helper;

import kd.fi.arapcommon.util.StdConfig;

public final class PlanSplitServiceHelper {

    private PlanSplitServiceHelper() {
    }

    public static boolean isSplitByCoreBill() {
        return "true".equals(StdConfig.get("isSplitByCoreBill"));
    }
}
