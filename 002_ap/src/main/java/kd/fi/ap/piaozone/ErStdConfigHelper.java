/*
 * Reads one configuration switch; only the exact text "true" turns it on, so an absent key or
 * "TRUE" counts as off.
 */
package kd.fi.ap.piaozone;

import kd.fi.arapcommon.util.ErStdConfig;

/**
 * 发票云环境配置
 */
public class ErStdConfigHelper {

    private ErStdConfigHelper() {
    }

    /**
     * 是否对接发票云（配置项 invoicecloud.invoicecloudxh 为 true）
     */
    public static boolean isInvoiceCloudXh() {
        return "true".equals(ErStdConfig.get("invoicecloud.invoicecloudxh"));
    }
}
