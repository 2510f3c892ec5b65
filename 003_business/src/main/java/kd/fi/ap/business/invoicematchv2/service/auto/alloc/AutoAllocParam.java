package kd.fi.ap.business.invoicematchv2.service.auto.alloc;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 分配参数: one invoice row or match-object row handed to the allocation service, with what is
 * still unmatched on it. The allocation reduces the unmatched values in place; a value that is not
 * set counts as zero.
 */
public class AutoAllocParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 单据ID
     */
    private Long billId;

    /**
     * 单据分录ID
     */
    private Long billEntryId;

    /**
     * 未匹配基本数量
     */
    private BigDecimal unMatchBaseQty = BigDecimal.ZERO;

    /**
     * 未匹配价税合计
     */
    private BigDecimal unMatchTotalAmt = BigDecimal.ZERO;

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

    public BigDecimal getUnMatchBaseQty() {
        return unMatchBaseQty;
    }

    public void setUnMatchBaseQty(BigDecimal unMatchBaseQty) {
        this.unMatchBaseQty = unMatchBaseQty == null ? BigDecimal.ZERO : unMatchBaseQty;
    }

    public BigDecimal getUnMatchTotalAmt() {
        return unMatchTotalAmt;
    }

    public void setUnMatchTotalAmt(BigDecimal unMatchTotalAmt) {
        this.unMatchTotalAmt = unMatchTotalAmt == null ? BigDecimal.ZERO : unMatchTotalAmt;
    }

    @Override
    public String toString() {
        return "AutoAllocParam{" + "billId=" + billId + ", billEntryId=" + billEntryId + ", unMatchBaseQty="
                + unMatchBaseQty + ", unMatchTotalAmt=" + unMatchTotalAmt + '}';
    }
}
