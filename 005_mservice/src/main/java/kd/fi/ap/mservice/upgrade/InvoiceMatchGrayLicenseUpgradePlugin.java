/*
 * Runs two license gray-control config parses during an upgrade: one for the IM config file, then
 * one for the dcm config file. Each parse message is logged. The returned UpgradeResult has log
 * and info made of the success text with both outcomes appended, or a stack trace if a parse
 * throws.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.license.api.LicenseConfigParseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;

public class InvoiceMatchGrayLicenseUpgradePlugin implements IUpgradeService {

	private static final Log logger = LogFactory.getLog(InvoiceMatchGrayLicenseUpgradePlugin.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        Map<String, Object> resultMap = new HashMap<>(4);
        boolean success = true;
        String log = "InvoiceMatchGrayLicenseUpgradePlugin Upgrade SUCCESS!";
        String info = "InvoiceMatchGrayLicenseUpgradePlugin Upgrade SUCCESS!";

        // success is true on every path, including the catch. info is only set once the try block
        // finishes or an exception is caught.
        resultMap.put("success", success);
        resultMap.put("log", log);
        resultMap.put("el", "");
        try {
            logger.info("InvoiceMatchGrayLicenseUpgradePlugin imgray start");
            // The dcm parse below runs only if this call returns without throwing.
            LicenseConfigParseResult imResult = LicenseGrayServiceHelper.parseLicenseGrayControlFile("/grayConfig/licenseGrayControl_constellation_PRO_IM.config");
            logger.info("InvoiceMatchGrayLicenseUpgradePlugin imgray result : " + imResult.getMsg());
            logger.info("InvoiceMatchGrayLicenseUpgradePlugin dcmgray start");
            LicenseConfigParseResult dcmResult = LicenseGrayServiceHelper.parseLicenseGrayControlFile("/grayConfig/licenseGrayControl_constellation_dcm.config");
            logger.info("InvoiceMatchGrayLicenseUpgradePlugin dcmgray result : " + dcmResult.getMsg());

            // Joins each result's success flag and message with no separator. For example: "imgray
            // result:true" + message + ",dcmgray result:false" + message.
            String result = "imgray result:" + imResult.getSuccess() + imResult.getMsg()
                    + ",dcmgray result:" + dcmResult.getSuccess() + dcmResult.getMsg();
            resultMap.put("log", log + result);
            resultMap.put("info", info + result);
        } catch (Exception e) {
            // If either parse throws, any partial outcome is dropped and the stack trace text
            // replaces both log and info.
            log = ArApHelper.getStackTraceMessage(e);
            resultMap.put("success", success);
            resultMap.put("log", log);
            resultMap.put("el", "");
            resultMap.put("info", log);
        }
        return new UpgradeResult(resultMap);
    }
}
