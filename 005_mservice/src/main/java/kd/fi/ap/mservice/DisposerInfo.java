package kd.fi.ap.mservice;

import java.math.BigDecimal;

/**
 * 处置信息: the bill a disposal (refund, renote ...) asks for, and the amount it wants to dispose of
 * one of that bill's rows.
 */
public class DisposerInfo {

    /**
     * 源单ID
     */
    private final Long sourceId;

    /**
     * 处置金额
     */
    private final BigDecimal disposeAmt;

    public DisposerInfo(Long sourceId, BigDecimal disposeAmt) {
        this.sourceId = sourceId;
        this.disposeAmt = disposeAmt == null ? BigDecimal.ZERO : disposeAmt;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public BigDecimal getDisposeAmt() {
        return disposeAmt;
    }

    @Override
    public String toString() {
        return "DisposerInfo{" + "sourceId=" + sourceId + ", disposeAmt=" + disposeAmt + '}';
    }
}
