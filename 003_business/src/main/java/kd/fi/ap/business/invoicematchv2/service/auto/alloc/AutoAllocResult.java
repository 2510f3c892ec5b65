package kd.fi.ap.business.invoicematchv2.service.auto.alloc;

import java.math.BigDecimal;

/**
 * 分配结果: how much of one match-object row the allocation gave to an invoice row. Only the
 * figure of the allocation's mode (base quantity or total amount) is set.
 */
public class AutoAllocResult {

    /**
     * 匹配对象单据ID
     */
    private Long billId;

    /**
     * 匹配对象单据分录ID
     */
    private Long billEntryId;

    /**
     * 本次匹配基本数量
     */
    private BigDecimal curMatchBaseQty;

    /**
     * 本次匹配价税合计
     */
    private BigDecimal curMatchTotalAmt;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getBillEntryId() {
        return billEntryId;
    }

    public void setBillEntryId(Long billEntryId) {
        this.billEntryId = billEntryId;
    }

    public BigDecimal getCurMatchBaseQty() {
        return curMatchBaseQty;
    }

    public void setCurMatchBaseQty(BigDecimal curMatchBaseQty) {
        this.curMatchBaseQty = curMatchBaseQty;
    }

    public BigDecimal getCurMatchTotalAmt() {
        return curMatchTotalAmt;
    }

    public void setCurMatchTotalAmt(BigDecimal curMatchTotalAmt) {
        this.curMatchTotalAmt = curMatchTotalAmt;
    }

    @Override
    public String toString() {
        return "AutoAllocResult{" + "billId=" + billId + ", billEntryId=" + billEntryId + ", curMatchBaseQty="
                + curMatchBaseQty + ", curMatchTotalAmt=" + curMatchTotalAmt + '}';
    }
}
