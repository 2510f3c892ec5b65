/*
 * Static helpers for invoice collection: one derives an invoice's tax rate from its rows or,
 * failing that, from its header totals; the other fills an invoice-detail query from the
 * organization's invoice cloud settings.
 */
package kd.fi.ap.piaozone;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailInfo;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;

/**
 * 发票采集公共方法
 */
public class InvoiceCollectHelper {

    private static final BigDecimal HUNDRED = new BigDecimal("100");

    private InvoiceCollectHelper() {
    }

    /**
     * 发票的税率（百分数）：明细行税率都相同时取该税率；明细税率不一或没有明细时，
     * 按表头 (价税合计 - 金额) / 金额 × 100 计算，保留两位小数；金额为 0 时为 0
     */
    public static BigDecimal calculateTaxRate(DynamicObject invoice) {
        if (invoice == null) {
            return BigDecimal.ZERO;
        }
        // Holds the first non-null row rate seen; it stays null when there are no rows or none of
        // them has a rate.
        BigDecimal sameRate = null;
        boolean mixed = false;
        // Rows with no rate are skipped, and compareTo treats 13 and 13.00 as the same rate; the
        // first rate that differs ends the scan.
        for (DynamicObject entry : invoice.getDynamicObjectCollection("entry")) {
            BigDecimal rate = entry.getBigDecimal("taxrate");
            if (rate == null) {
                continue;
            }
            if (sameRate == null) {
                sameRate = rate;
            } else if (sameRate.compareTo(rate) != 0) {
                mixed = true;
                break;
            }
        }
        if (sameRate != null && !mixed) {
            return sameRate;
        }
        // Reached when the rates are mixed or no row has a rate, so the rate is worked out from
        // the header totals instead.
        BigDecimal amount = invoice.getBigDecimal("amount");
        if (amount == null || amount.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal tax = invoice.getBigDecimal("pricetaxtotal").subtract(amount);
        // Example: a price-tax total of 113 and an amount of 100 give tax 13, then 13 × 100 / 100
        // = 13.00.
        return tax.multiply(HUNDRED).divide(amount, 2, RoundingMode.HALF_UP);
    }

    /**
     * 按组织的发票云配置构造按流水号查询发票明细的参数（多个流水号以逗号分隔）
     */
    public static QueryInvoiceDetailInfo buildQueryInvoiceDetail(DynamicObject org, String serialNosStr) {
        // The organization's id selects its cloud configuration, which supplies the tax number and
        // the company name.
        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(Long.valueOf(org.getLong("id")));
        QueryInvoiceDetailInfo info = new QueryInvoiceDetailInfo();
        info.setTaxNo(config.getTaxRegnum());
        info.setSerialNo(serialNosStr);
        info.setCompanyName(config.getFirmname());
        info.setOrgId(org.getLong("id"));
        info.setBxdKey(null);
        return info;
    }
}
