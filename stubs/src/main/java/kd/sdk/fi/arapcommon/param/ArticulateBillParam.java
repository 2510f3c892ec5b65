// Stand-in for the SDK (kd.sdk): one bill of an invoice assignment with the amount it may take.
package kd.sdk.fi.arapcommon.param;

import java.math.BigDecimal;

public class ArticulateBillParam {

    private long billId;
    private long accurateArticulateId;
    private BigDecimal canArticulateAmt;
    private int articulateOrder;

    public long getBillId() {
        return billId;
    }

    public ArticulateBillParam setBillId(long billId) {
        this.billId = billId;
        return this;
    }

    public long getAccurateArticulateId() {
        return accurateArticulateId;
    }

    public ArticulateBillParam setAccurateArticulateId(long accurateArticulateId) {
        this.accurateArticulateId = accurateArticulateId;
        return this;
    }

    public BigDecimal getCanArticulateAmt() {
        return canArticulateAmt;
    }

    public ArticulateBillParam setCanArticulateAmt(BigDecimal canArticulateAmt) {
        this.canArticulateAmt = canArticulateAmt;
        return this;
    }

    public int getArticulateOrder() {
        return articulateOrder;
    }

    public ArticulateBillParam setArticulateOrder(int articulateOrder) {
        this.articulateOrder = articulateOrder;
        return this;
    }
}
