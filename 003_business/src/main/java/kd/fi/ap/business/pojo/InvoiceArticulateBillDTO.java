/*
 * Header-level container for automatic payment assignment. It holds one payment bill's ID, number,
 * business type, organization and currencies, its current matchable amount and its row-level
 * matchable amounts, plus the write-off list ID and order used for accurate matching. Each setter
 * returns this for chaining. The header amount is stored separately and is not computed from the
 * InvoiceArticulateRowDTO rows here, so callers keep the two in step.
 */
package kd.fi.ap.business.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 *
 *  用于自动付款分配的表头容器
 */
public class InvoiceArticulateBillDTO implements Serializable {

    /**
     * Fixed so Java serialization does not derive the version from the class shape.
     */
    private static final long serialVersionUID = -8333148419362640110L;

    /**单据ID*/
    private long billId;

    /**单据编号*/
    private String BillNo = " ";


    /**业务类型*/
    private String billOriginType ="";

    /**付款组织*/
    private long orgId;

    /**付款单币别*/
    private long currencyId;

    /**本币*/
    private long baseCurrencyId;


    /**自动分配发票时，当前单据付款单上的当前可匹配的发票金额*/
    private BigDecimal canArticulateAmt =BigDecimal.ZERO;


    /**付款单行可匹配金额*/
    private  List<InvoiceArticulateRowDTO> entryArticulateVOs = new ArrayList<>(32);

    /**精确匹配数据包的核销序时簿id*/
    private long accurateArticulateId = 0L;

    /**核销顺序*/
    private int articulateOrder =-1;


    public long getBillId() {
        return billId;
    }

    public InvoiceArticulateBillDTO setBillId(long billId) {
        this.billId = billId;
        return this;
    }

    /**
     * Defaults to a single-space string, not null.
     */
    public String getBillNo() {
        return BillNo;
    }

    public InvoiceArticulateBillDTO setBillNo(final String billNo) {
        BillNo = billNo;
        return this;
    }

    /**
     * Returns the live list, initially empty; rows added through it become part of this header.
     */
    public List<InvoiceArticulateRowDTO> getEntryArticulateVOs() {
        return entryArticulateVOs;
    }

    public InvoiceArticulateBillDTO setEntryArticulateVOs(List<InvoiceArticulateRowDTO> entryArticulateVOs) {
        this.entryArticulateVOs = entryArticulateVOs;
        return this;
    }

    public String getBillOriginType() {
        return billOriginType;
    }

    public InvoiceArticulateBillDTO setBillOriginType(String billOriginType) {
        this.billOriginType = billOriginType;
        return this;
    }

    /**
     * Starts at zero. BigDecimal is immutable, so any change has to go through the setter.
     */
    public BigDecimal getCanArticulateAmt() {
        return canArticulateAmt;
    }

    public InvoiceArticulateBillDTO setCanArticulateAmt(BigDecimal canArticulateAmt) {
        this.canArticulateAmt = canArticulateAmt;
        return this;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public InvoiceArticulateBillDTO setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
        return this;
    }

    public long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public InvoiceArticulateBillDTO setBaseCurrencyId(long baseCurrencyId) {
        this.baseCurrencyId = baseCurrencyId;
        return this;
    }

    /**
     * Zero is the default until an accurate-match write-off list ID is set.
     */
    public long getAccurateArticulateId() {
        return accurateArticulateId;
    }

    public InvoiceArticulateBillDTO setAccurateArticulateId(long accurateArticulateId) {
        this.accurateArticulateId = accurateArticulateId;
        return this;
    }

    public long getOrgId() {
        return orgId;
    }

    public InvoiceArticulateBillDTO setOrgId(long orgId) {
        this.orgId = orgId;
        return this;
    }

    /**
     * Stays -1 until a write-off order is set.
     */
    public int getArticulateOrder() {
        return articulateOrder;
    }

    public InvoiceArticulateBillDTO setArticulateOrder(final int articulateOrder) {
        this.articulateOrder = articulateOrder;
        return this;
    }
}
