// Stand-in for the SDK (kd.sdk): the bills matched to one invoice entry (or to the whole invoice).
package kd.sdk.fi.ap.extpoint.invoicematch.entity;

import java.util.ArrayList;
import java.util.List;

public class MatchBillResult {

    private String matchEntryName;
    private Long invoiceEntryId;
    private List<MatchBillData> data = new ArrayList<>();

    public String getMatchEntryName() {
        return matchEntryName;
    }

    public void setMatchEntryName(String matchEntryName) {
        this.matchEntryName = matchEntryName;
    }

    public Long getInvoiceEntryId() {
        return invoiceEntryId;
    }

    public void setInvoiceEntryId(Long invoiceEntryId) {
        this.invoiceEntryId = invoiceEntryId;
    }

    public List<MatchBillData> getData() {
        return data;
    }

    public void setData(List<MatchBillData> data) {
        this.data = data;
    }
}
