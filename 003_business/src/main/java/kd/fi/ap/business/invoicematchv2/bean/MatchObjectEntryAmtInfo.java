/*
 * Holds the allocatable totals of one named entry of a matched bill, as three BigDecimal values:
 * amtTotal, taxTotal and priceTaxTotal. It has only plain accessors and does no calculation, so
 * keeping the totals consistent with each other is up to the caller.
 */
package kd.fi.ap.business.invoicematchv2.bean;

import java.math.BigDecimal;

/**
 * 分摊匹配的单据可分摊金额信息
 */
public class MatchObjectEntryAmtInfo {
    /**
     * 单据分录名称
     */
    private String matchObjectEntryName;

    /**
     * Each total starts null rather than zero, so arithmetic on one that was never set throws a
     * NullPointerException.
     */
    private BigDecimal amtTotal;

    private BigDecimal taxTotal;

    private BigDecimal priceTaxTotal;

    //region getter/setter
    public String getMatchObjectEntryName() {
        return matchObjectEntryName;
    }

    public void setMatchObjectEntryName(String matchObjectEntryName) {
        this.matchObjectEntryName = matchObjectEntryName;
    }

    public BigDecimal getAmtTotal() {
        return amtTotal;
    }

    public void setAmtTotal(BigDecimal amtTotal) {
        this.amtTotal = amtTotal;
    }

    public BigDecimal getTaxTotal() {
        return taxTotal;
    }

    public void setTaxTotal(BigDecimal taxTotal) {
        this.taxTotal = taxTotal;
    }

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public void setPriceTaxTotal(BigDecimal priceTaxTotal) {
        this.priceTaxTotal = priceTaxTotal;
    }

//endregion
}
