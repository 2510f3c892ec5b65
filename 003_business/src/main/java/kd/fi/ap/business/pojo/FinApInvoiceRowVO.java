/*
 * Holds one invoice's amount relation to a payment bill row for the temporary detail table: the
 * invoice ID, flags for a deleted row or a released amount, and the assigned amount. Setters
 * return this for chaining.
 */
package kd.fi.ap.business.pojo;

import java.math.BigDecimal;

/**
 *
 * 付款单发票明细临时表金额关系VO
 */
public class FinApInvoiceRowVO {

    private long invId;

    /**是否删除明细行*/
    private boolean isDeleteRow = false;

    /**是否是取消了已删除付款单行明细行,true-取消*/
    private boolean isReleaseAmt = false;

    /**分配金额*/
    private BigDecimal iUseAmt = BigDecimal.ZERO;


    public long getInvId() {
        return invId;
    }

    public FinApInvoiceRowVO setInvId(long invId) {
        this.invId = invId;
        return this;
    }

    public boolean isDeleteRow() {
        return isDeleteRow;
    }

    public FinApInvoiceRowVO setDeleteRow(boolean deleteRow) {
        isDeleteRow = deleteRow;
        return this;
    }

    public boolean isReleaseAmt() {
        return isReleaseAmt;
    }

    public FinApInvoiceRowVO setReleaseAmt(boolean releaseAmt) {
        isReleaseAmt = releaseAmt;
        return this;
    }

    /**
     * Starts at BigDecimal.ZERO, so an untouched row reports zero rather than null. The setter
     * still accepts any value, null included.
     */
    public BigDecimal getiUseAmt() {
        return iUseAmt;
    }

    public FinApInvoiceRowVO setiUseAmt(final BigDecimal iUseAmt) {
        this.iUseAmt = iUseAmt;
        return this;
    }

    @Override
    public String toString() {
        return "FinApInvoiceRowVO{" +
            "invId=" + invId +
            ", isDeleteRow=" + isDeleteRow +
            ", isReleaseAmt=" + isReleaseAmt +
            ", iUseAmt=" + iUseAmt +
            '}';
    }
}
