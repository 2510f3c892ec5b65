/*
 * Holds one paid entry's refund figure for a refund-and-return check.
 */
package kd.fi.ap.vo;

import java.math.BigDecimal;

/**
 * 付款单分录的退款信息：付款单id、分录id与本次退款金额
 */
public class PayRefundEntryInfo {

    private Long payId;

    private Long entryId;

    /**
     * Zero by default, so an entry given no refund adds nothing when summed.
     */
    private BigDecimal entryRefundAmt = BigDecimal.ZERO;

    public Long getPayId() {
        return payId;
    }

    public void setPayId(Long payId) {
        this.payId = payId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getEntryRefundAmt() {
        return entryRefundAmt;
    }

    public void setEntryRefundAmt(BigDecimal entryRefundAmt) {
        this.entryRefundAmt = entryRefundAmt;
    }
}
