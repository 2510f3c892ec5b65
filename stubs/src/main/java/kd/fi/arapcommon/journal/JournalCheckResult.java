// Stand-in for the shared AR/AP library (kd.fi.arapcommon): one finding of a journal check: the bill type and
// number (for a journal without bill: the journal entity and the journal id), the error type (NoJournal,
// RepetitiveJournals, NoSourceBill, AmountDiff) and a remark.
package kd.fi.arapcommon.journal;

public class JournalCheckResult {

    private final String billType;
    private final String billNo;
    private final String errorType;
    private final String supplement;

    public JournalCheckResult(String billType, String billNo, String errorType, String supplement) {
        this.billType = billType;
        this.billNo = billNo;
        this.errorType = errorType;
        this.supplement = supplement;
    }

    public String getBillType() {
        return billType;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getSupplement() {
        return supplement;
    }
}
