/*
 * Holds one tail-difference adjustment of a detail row; it only stores values and computes nothing
 * itself.
 */
package kd.fi.ap.vo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票尾差调整的计算结果：被调整的明细行，调整前后的金额、税额、价税合计（原币与本位币），
 * 关联发票的合计金额以及调整的差额
 */
public class InvoiceAdjustDiffVO {

    /**
     * The bill id stays null until it is set, unlike the amounts below, which all start at zero.
     */
    private Long billId;

    /**
     * The six old fields hold the row's figures before the adjustment and the six new fields hold
     * them after it, each as amount, tax and price-tax total in the bill currency, then again in
     * local currency in the Local fields.
     */
    private BigDecimal oldAmount = BigDecimal.ZERO;

    private BigDecimal oldTax = BigDecimal.ZERO;

    private BigDecimal oldPriceTax = BigDecimal.ZERO;

    private BigDecimal oldLocalAmount = BigDecimal.ZERO;

    private BigDecimal oldLocalTax = BigDecimal.ZERO;

    private BigDecimal oldLocalPriceTax = BigDecimal.ZERO;

    private BigDecimal newAmount = BigDecimal.ZERO;

    private BigDecimal newTax = BigDecimal.ZERO;

    private BigDecimal newPriceTax = BigDecimal.ZERO;

    private BigDecimal newLocalAmount = BigDecimal.ZERO;

    private BigDecimal newLocalTax = BigDecimal.ZERO;

    private BigDecimal newLocalPriceTax = BigDecimal.ZERO;

    /**
     * Totals of the related invoices; unlike the row values, they have no local-currency
     * counterpart.
     */
    private BigDecimal invAmount = BigDecimal.ZERO;

    private BigDecimal invTax = BigDecimal.ZERO;

    private BigDecimal invPriceTax = BigDecimal.ZERO;

    /**
     * Differences in amount, tax and price-tax total, kept in the bill currency only.
     */
    private BigDecimal amountDiffAmt = BigDecimal.ZERO;

    private BigDecimal taxDiffAmt = BigDecimal.ZERO;

    private BigDecimal priceTaxDiffAmt = BigDecimal.ZERO;

    /**
     * The setter stores the row reference itself, so writes made through getDetailRow reach the
     * same row object.
     */
    private DynamicObject detailRow;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        // Setters accept any value, including null, which would replace the zero default of an
        // amount.
        this.billId = billId;
    }

    public BigDecimal getOldAmount() {
        return oldAmount;
    }

    public void setOldAmount(BigDecimal oldAmount) {
        this.oldAmount = oldAmount;
    }

    public BigDecimal getOldTax() {
        return oldTax;
    }

    public void setOldTax(BigDecimal oldTax) {
        this.oldTax = oldTax;
    }

    public BigDecimal getOldPriceTax() {
        return oldPriceTax;
    }

    public void setOldPriceTax(BigDecimal oldPriceTax) {
        this.oldPriceTax = oldPriceTax;
    }

    public BigDecimal getOldLocalAmount() {
        return oldLocalAmount;
    }

    public void setOldLocalAmount(BigDecimal oldLocalAmount) {
        this.oldLocalAmount = oldLocalAmount;
    }

    public BigDecimal getOldLocalTax() {
        return oldLocalTax;
    }

    public void setOldLocalTax(BigDecimal oldLocalTax) {
        this.oldLocalTax = oldLocalTax;
    }

    public BigDecimal getOldLocalPriceTax() {
        return oldLocalPriceTax;
    }

    public void setOldLocalPriceTax(BigDecimal oldLocalPriceTax) {
        this.oldLocalPriceTax = oldLocalPriceTax;
    }

    public BigDecimal getNewAmount() {
        return newAmount;
    }

    public void setNewAmount(BigDecimal newAmount) {
        this.newAmount = newAmount;
    }

    public BigDecimal getNewTax() {
        return newTax;
    }

    public void setNewTax(BigDecimal newTax) {
        this.newTax = newTax;
    }

    public BigDecimal getNewPriceTax() {
        return newPriceTax;
    }

    public void setNewPriceTax(BigDecimal newPriceTax) {
        this.newPriceTax = newPriceTax;
    }

    public BigDecimal getNewLocalAmount() {
        return newLocalAmount;
    }

    public void setNewLocalAmount(BigDecimal newLocalAmount) {
        this.newLocalAmount = newLocalAmount;
    }

    public BigDecimal getNewLocalTax() {
        return newLocalTax;
    }

    public void setNewLocalTax(BigDecimal newLocalTax) {
        this.newLocalTax = newLocalTax;
    }

    public BigDecimal getNewLocalPriceTax() {
        return newLocalPriceTax;
    }

    public void setNewLocalPriceTax(BigDecimal newLocalPriceTax) {
        this.newLocalPriceTax = newLocalPriceTax;
    }

    public BigDecimal getInvAmount() {
        return invAmount;
    }

    public void setInvAmount(BigDecimal invAmount) {
        this.invAmount = invAmount;
    }

    public BigDecimal getInvTax() {
        return invTax;
    }

    public void setInvTax(BigDecimal invTax) {
        this.invTax = invTax;
    }

    public BigDecimal getInvPriceTax() {
        return invPriceTax;
    }

    public void setInvPriceTax(BigDecimal invPriceTax) {
        this.invPriceTax = invPriceTax;
    }

    public BigDecimal getAmountDiffAmt() {
        return amountDiffAmt;
    }

    public void setAmountDiffAmt(BigDecimal amountDiffAmt) {
        this.amountDiffAmt = amountDiffAmt;
    }

    public BigDecimal getTaxDiffAmt() {
        return taxDiffAmt;
    }

    public void setTaxDiffAmt(BigDecimal taxDiffAmt) {
        this.taxDiffAmt = taxDiffAmt;
    }

    public BigDecimal getPriceTaxDiffAmt() {
        return priceTaxDiffAmt;
    }

    public void setPriceTaxDiffAmt(BigDecimal priceTaxDiffAmt) {
        this.priceTaxDiffAmt = priceTaxDiffAmt;
    }

    public DynamicObject getDetailRow() {
        return detailRow;
    }

    public void setDetailRow(DynamicObject detailRow) {
        this.detailRow = detailRow;
    }
}
