// Stand-in for the host platform (kd.bos): licence control files. None can be applied here: the
// licence service always refuses.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseConfigParseResult;

public class LicenseGrayServiceHelper {

    public static LicenseConfigParseResult parseLicenseGrayControlFile(String path) {
        return new LicenseConfigParseResult(Boolean.FALSE, "许可控制文件不可用：" + path);
    }
}
