/*
 * Plain holder for one dispose-check row; the type and ids stay null until they are set.
 */
package kd.fi.ap.vo;

import java.math.BigDecimal;

/**
 * 处置校验的一行参数：源单类型（实体标识）、源单、源单分录及本次退款金额（由 JSON 解析得到）
 */
public class DisposeValidateParam {

    /**
     * Entity key naming which bill type sourceId belongs to.
     */
    private String sourceType;

    private Long sourceId;

    private Long sourceEntryId;

    /**
     * Defaults to zero rather than null, so a row parsed without a refund amount can still be
     * added or compared.
     */
    private BigDecimal entryRefundAmt = BigDecimal.ZERO;

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Long getSourceEntryId() {
        return sourceEntryId;
    }

    public void setSourceEntryId(Long sourceEntryId) {
        this.sourceEntryId = sourceEntryId;
    }

    public BigDecimal getEntryRefundAmt() {
        return entryRefundAmt;
    }

    public void setEntryRefundAmt(BigDecimal entryRefundAmt) {
        this.entryRefundAmt = entryRefundAmt;
    }
}
