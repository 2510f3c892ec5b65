/*
 * Carries, for one invoice entry id, the differences in amount, tax, price-and-tax total and base
 * quantity. Each difference starts at zero, so a difference that is never set reads as zero
 * instead of null, while entryId starts null.
 */
package kd.fi.ap.business.invoicematchv2.bean;

import java.math.BigDecimal;

public class InvoiceEntryDiffParam {

    // 发票单据分录id
    private Long entryId;

    // 金额差额
    private BigDecimal amtDiff = BigDecimal.ZERO;

    // 税额差额
    private BigDecimal taxDiff = BigDecimal.ZERO;

    // 价税合计差额
    private BigDecimal priceTaxDiff = BigDecimal.ZERO;

    // 基本数量差额
    private BigDecimal baseQtyDiff = BigDecimal.ZERO;


    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getAmtDiff() {
        return amtDiff;
    }

    /**
     * Passing null replaces the zero default, so readers must then handle null.
     */
    public void setAmtDiff(BigDecimal amtDiff) {
        this.amtDiff = amtDiff;
    }

    public BigDecimal getTaxDiff() {
        return taxDiff;
    }

    public void setTaxDiff(BigDecimal taxDiff) {
        this.taxDiff = taxDiff;
    }

    public BigDecimal getPriceTaxDiff() {
        return priceTaxDiff;
    }

    public void setPriceTaxDiff(BigDecimal priceTaxDiff) {
        this.priceTaxDiff = priceTaxDiff;
    }

    public BigDecimal getBaseQtyDiff() {
        return baseQtyDiff;
    }

    public void setBaseQtyDiff(BigDecimal baseQtyDiff) {
        this.baseQtyDiff = baseQtyDiff;
    }



}
