// Stand-in for the shared AR/AP library (kd.fi.arapcommon): asks the host licence service (which always refuses here).
package kd.fi.arapcommon.helper;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class ArApLicenseServiceHelper {

    public static LicenseCheckResult check(String appId, String entityNumber) {
        return LicenseServiceHelper.check(appId, entityNumber);
    }

    public static LicenseCheckResult checkGray(String grayKey) {
        return LicenseServiceHelper.checkGray(grayKey);
    }
}
