// Stand-in for the host platform (kd.bos): the licence service. It always refuses: no licence is
// installed in this stand-in, and none can be.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    private static final String NO_LICENSE = "没有可用的许可。";

    public static LicenseCheckResult check(String appId, String entity) {
        return new LicenseCheckResult(Boolean.FALSE, NO_LICENSE);
    }

    public static LicenseCheckResult checkGray(String feature) {
        return new LicenseCheckResult(Boolean.FALSE, NO_LICENSE);
    }
}
