/*
 * One payment bill row offered for invoice assignment. It holds the bill and row IDs, the amount
 * that row can still take, the business type, the accurate-match write-off list ID and order, and
 * a flag to skip writing status back to the bill. AssignInvoiceParam groups these in lists and
 * derives its bill and invoice ID lists from getBillId.
 */
package kd.fi.ap.business.pojo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 *
 * 付款单分配发票组装参数
 */
public class InvoiceArticulateBillParam implements Serializable {

    /**
     * Fixed so Java serialization does not derive the version from the class shape.
     */
    private static final long serialVersionUID = -8333148419362640110L;

    /**付款单ID*/
    private long billId;

    /**付款行ID*/
    private long entryId;

    /**可分配发票的金额*/
    private BigDecimal canArticulateAmt = BigDecimal.ZERO;

    /**业务类型*/
    private String billOriginType ="";

    /**精确匹配数据包的核销序时簿id*/
    private long accurateArticulateId = 0L;

    /**核销顺序*/
    private int articulateOrder =-1;

    /**指定不回写付款单状态*/
    private boolean  unWriteBack = false;

    /**
     * Default false, so the bill status is written back unless a caller opts out.
     */
    public boolean isUnWriteBack() {
        return unWriteBack;
    }

    public InvoiceArticulateBillParam setUnWriteBack(boolean unWriteBack) {
        this.unWriteBack = unWriteBack;
        return this;
    }

    public long getBillId() {
        return billId;
    }

    public InvoiceArticulateBillParam setBillId(long billId) {
        this.billId = billId;
        return this;
    }

    public long getEntryId() {
        return entryId;
    }

    public InvoiceArticulateBillParam setEntryId(long entryId) {
        this.entryId = entryId;
        return this;
    }

    /**
     * Starts at BigDecimal.ZERO, so a row never given an amount offers zero rather than null.
     */
    public BigDecimal getCanArticulateAmt() {
        return canArticulateAmt;
    }

    public InvoiceArticulateBillParam setCanArticulateAmt(BigDecimal canArticulateAmt) {
        this.canArticulateAmt = canArticulateAmt;
        return this;
    }

    public String getBillOriginType() {
        return billOriginType;
    }

    public InvoiceArticulateBillParam setBillOriginType(final String billOriginType) {
        this.billOriginType = billOriginType;
        return this;
    }

    /**
     * 0 here and -1 for the order are the defaults until set.
     */
    public long getAccurateArticulateId() {
        return accurateArticulateId;
    }

    public InvoiceArticulateBillParam setAccurateArticulateId(long accurateArticulateId) {
        this.accurateArticulateId = accurateArticulateId;
        return this;
    }

    public int getArticulateOrder() {
        return articulateOrder;
    }

    public InvoiceArticulateBillParam setArticulateOrder(int articulateOrder) {
        this.articulateOrder = articulateOrder;
        return this;
    }

    @Override
    public String toString() {
        return "InvoiceArticulateBillParam{" +
            "billId=" + billId +
            ", entryId=" + entryId +
            ", canArticulateAmt=" + canArticulateAmt +
            ", billOriginType='" + billOriginType + '\'' +
            ", accurateArticulateId=" + accurateArticulateId +
            ", articulateOrder=" + articulateOrder +
            '}';
    }
}
