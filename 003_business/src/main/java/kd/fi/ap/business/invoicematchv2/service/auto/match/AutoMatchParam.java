/*
 * Holds the options for one automatic matching run: a scheme id, a match record id to remove, a
 * match mode, whether the invoice side is quantity-based, and a map from invoice entry id to an
 * integer amount sign. The constructor sets the record id to 0 and creates an empty, mutable sign
 * map, so neither reads as null until a setter replaces it. The scheme id and mode start null.
 */
package kd.fi.ap.business.invoicematchv2.service.auto.match;

import java.util.HashMap;
import java.util.Map;

public class AutoMatchParam {
    private Long matchSchemeId;
    private Long needRemoveMatchRecordId;
    /**
     * The setter stores the caller's map itself, so later changes the caller makes to that map
     * show through here.
     */
    private Map<Long, Integer> invoiceEntryIdToAmtSign;
    private String matchMode;
    private boolean qtyBizTypeForInvoice;


    public AutoMatchParam() {
        this.needRemoveMatchRecordId = 0L;
        this.invoiceEntryIdToAmtSign = new HashMap<>(1);
    }

    public Long getMatchSchemeId() {
        return matchSchemeId;
    }

    public void setMatchSchemeId(Long matchSchemeId) {
        this.matchSchemeId = matchSchemeId;
    }

    public Long getNeedRemoveMatchRecordId() {
        return needRemoveMatchRecordId;
    }

    public void setNeedRemoveMatchRecordId(Long needRemoveMatchRecordId) {
        this.needRemoveMatchRecordId = needRemoveMatchRecordId;
    }

    public Map<Long, Integer> getInvoiceEntryIdToAmtSign() {
        return invoiceEntryIdToAmtSign;
    }

    public void setInvoiceEntryIdToAmtSign(Map<Long, Integer> invoiceEntryIdToAmtSign) {
        this.invoiceEntryIdToAmtSign = invoiceEntryIdToAmtSign;
    }

    public String getMatchMode() {
        return matchMode;
    }

    public void setMatchMode(String matchMode) {
        this.matchMode = matchMode;
    }

    public boolean isQtyBizTypeForInvoice() {
        return qtyBizTypeForInvoice;
    }

    public void setQtyBizTypeForInvoice(boolean qtyBizTypeForInvoice) {
        this.qtyBizTypeForInvoice = qtyBizTypeForInvoice;
    }
}
