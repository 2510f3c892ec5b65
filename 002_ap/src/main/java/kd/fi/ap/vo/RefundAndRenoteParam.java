/*
 * Input of a refund-and-return check: one receipt id plus any number of payment-entry refunds.
 */
package kd.fi.ap.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 退款退票校验参数：收款单id及各付款单分录的退款信息
 */
public class RefundAndRenoteParam {

    private Long recId;

    private List<PayRefundEntryInfo> payInfos = new ArrayList<>(8);

    public Long getRecId() {
        return recId;
    }

    public void setRecId(Long recId) {
        this.recId = recId;
    }

    public List<PayRefundEntryInfo> getPayInfos() {
        return payInfos;
    }

    /**
     * Replaces the list; the starting empty list is only a default.
     */
    public void setPayInfos(List<PayRefundEntryInfo> payInfos) {
        this.payInfos = payInfos;
    }
}
