package kd.fi.ap.business.init.info;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 期初金额: the opening amounts of one contact and currency: finance payables (invoice amount),
 * business payables (business amount) and paid bills (payment amount). A merge adds the amounts of
 * other pairs into this one.
 */
public class InitAmtPair implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 财务应付金额
     */
    private BigDecimal finAmt;

    /**
     * 暂估应付金额
     */
    private BigDecimal bizAmt;

    /**
     * 付款金额
     */
    private BigDecimal paidAmt;

    public InitAmtPair() {

    }

    public InitAmtPair(BigDecimal finAmt, BigDecimal bizAmt, BigDecimal paidAmt) {
        this.finAmt = finAmt;
        this.bizAmt = bizAmt;
        this.paidAmt = paidAmt;
    }

    public BigDecimal getFinAmt() {
        return finAmt;
    }

    public void setFinAmt(BigDecimal finAmt) {
        this.finAmt = finAmt;
    }

    public BigDecimal getBizAmt() {
        return bizAmt;
    }

    public void setBizAmt(BigDecimal bizAmt) {
        this.bizAmt = bizAmt;
    }

    public BigDecimal getPaidAmt() {
        return paidAmt;
    }

    public void setPaidAmt(BigDecimal paidAmt) {
        this.paidAmt = paidAmt;
    }

    /**
     * Adds the amount to the finance payable amount and returns the new sum. A missing amount on
     * either side counts as zero.
     */
    public BigDecimal addAndGetFinAmt(BigDecimal amt) {
        finAmt = add(finAmt, amt);
        return finAmt;
    }

    public BigDecimal addAndGetBizAmt(BigDecimal amt) {
        bizAmt = add(bizAmt, amt);
        return bizAmt;
    }

    public BigDecimal addAndGetPaidAmt(BigDecimal amt) {
        paidAmt = add(paidAmt, amt);
        return paidAmt;
    }

    private static BigDecimal add(BigDecimal a, BigDecimal b) {
        if (a == null) {
            return b;
        }
        return b == null ? a : a.add(b);
    }

    @Override
    public String toString() {
        return "InitAmtPair{" + "finAmt=" + finAmt + ", bizAmt=" + bizAmt + ", paidAmt=" + paidAmt + '}';
    }
}
