/*
 * Holds one payment bill row's write-off input: the bill ID, the row ID and the amount still
 * matchable. InvoiceArticulateBillDTO keeps these as its row list.
 */
package kd.fi.ap.business.pojo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 *
 * 付款单分录参数行
 */
public class InvoiceArticulateRowDTO   implements Serializable {

    private static final long serialVersionUID = -8333148419362640110L;

    /**付款单ID*/
    private long billId;

    /**付款单分录ID*/
    private long entryId;

    /**可核销金额*/
    private BigDecimal canArticulateAmt =BigDecimal.ZERO;


    public long getBillId() {
        return billId;
    }

    public InvoiceArticulateRowDTO setBillId(long billId) {
        this.billId = billId;
        return this;
    }


    public long getEntryId() {
        return entryId;
    }

    public InvoiceArticulateRowDTO setEntryId(long entryId) {
        this.entryId = entryId;
        return this;
    }

    /**
     * Starts at zero; setters return this so a row is built in one chain.
     */
    public BigDecimal getCanArticulateAmt() {
        return canArticulateAmt;
    }

    public InvoiceArticulateRowDTO setCanArticulateAmt(BigDecimal canArticulateAmt) {
        this.canArticulateAmt = canArticulateAmt;
        return this;
    }
}
