/*
 * Pairs an invoice, both by id and as a record, with its vouchers for sending voucher details to
 * the invoice cloud.
 */
package kd.fi.ap.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票与其凭证的关系，用于把凭证信息回传发票云；回传失败时 update 置为 false
 */
public class VoucherRelation {

    private Long invoiceId;

    private DynamicObject invoice;

    /**
     * The array is stored as given, without copying.
     */
    private DynamicObject[] vouchers;

    /**
     * Boxed and starting at TRUE, so a relation that nobody marks counts as written back.
     */
    private Boolean update = Boolean.TRUE;

    public Long getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(Long invoiceId) {
        this.invoiceId = invoiceId;
    }

    public DynamicObject getInvoice() {
        return invoice;
    }

    public void setInvoice(DynamicObject invoice) {
        this.invoice = invoice;
    }

    public DynamicObject[] getVouchers() {
        return vouchers;
    }

    public void setVouchers(DynamicObject[] vouchers) {
        this.vouchers = vouchers;
    }

    public Boolean getUpdate() {
        return update;
    }

    public void setUpdate(Boolean update) {
        this.update = update;
    }
}
