// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the header totals of a pushed bill, summed from its rows.
package kd.fi.arapcommon.api.param;

import java.math.BigDecimal;

public class BillHeadAmtParam {

    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal amountLocal = BigDecimal.ZERO;
    private BigDecimal tax = BigDecimal.ZERO;
    private BigDecimal taxLocal = BigDecimal.ZERO;
    private BigDecimal priceTaxTotal = BigDecimal.ZERO;
    private BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;
    private BigDecimal adjustAmt = BigDecimal.ZERO;
    private BigDecimal adjustAmtLocal = BigDecimal.ZERO;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmountLocal() {
        return amountLocal;
    }

    public void setAmountLocal(BigDecimal amountLocal) {
        this.amountLocal = amountLocal;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getTaxLocal() {
        return taxLocal;
    }

    public void setTaxLocal(BigDecimal taxLocal) {
        this.taxLocal = taxLocal;
    }

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public void setPriceTaxTotal(BigDecimal priceTaxTotal) {
        this.priceTaxTotal = priceTaxTotal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }

    public void setPriceTaxTotalLocal(BigDecimal priceTaxTotalLocal) {
        this.priceTaxTotalLocal = priceTaxTotalLocal;
    }

    public BigDecimal getAdjustAmt() {
        return adjustAmt;
    }

    public void setAdjustAmt(BigDecimal adjustAmt) {
        this.adjustAmt = adjustAmt;
    }

    public BigDecimal getAdjustAmtLocal() {
        return adjustAmtLocal;
    }

    public void setAdjustAmtLocal(BigDecimal adjustAmtLocal) {
        this.adjustAmtLocal = adjustAmtLocal;
    }
}
