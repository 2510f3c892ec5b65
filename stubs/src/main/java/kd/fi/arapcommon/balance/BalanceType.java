// Stand-in for the shared AR/AP library (kd.fi.arapcommon): kinds of balance: what is owed by payables (journal
// amounts payableamt / localpayableamt) and what was prepaid (prepaidamt / localprepaidamt).
package kd.fi.arapcommon.balance;

public enum BalanceType {
    AP_FIN("ap_journal", "payableamt", "localpayableamt"),
    AP_PREPAID("ap_journal", "prepaidamt", "localprepaidamt");

    private final String journal;
    private final String amtField;
    private final String localAmtField;

    BalanceType(String journal, String amtField, String localAmtField) {
        this.journal = journal;
        this.amtField = amtField;
        this.localAmtField = localAmtField;
    }

    public String getJournal() {
        return journal;
    }

    public String getAmtField() {
        return amtField;
    }

    public String getLocalAmtField() {
        return localAmtField;
    }
}
