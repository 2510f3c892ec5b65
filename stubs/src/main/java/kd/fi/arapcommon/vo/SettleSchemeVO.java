// Stand-in for the shared AR/AP library (kd.fi.arapcommon): how a settlement runs (manual or automatic, own bills first, other currencies, date, ...).
package kd.fi.arapcommon.vo;

import java.util.Date;

public class SettleSchemeVO {

    private boolean settle;
    private boolean manual;
    private boolean settleSelf;
    private boolean diffCurrencySettle;
    private int settleEntryParam;
    private Date settleDate;
    private boolean onlyByBotp;
    private boolean liquidateSettle;
    private boolean verifyByAmt;

    public boolean isSettle() {
        return settle;
    }

    public void setSettle(boolean settle) {
        this.settle = settle;
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public boolean isSettleSelf() {
        return settleSelf;
    }

    public void setSettleSelf(boolean settleSelf) {
        this.settleSelf = settleSelf;
    }

    public boolean isDiffCurrencySettle() {
        return diffCurrencySettle;
    }

    public void setDiffCurrencySettle(boolean diffCurrencySettle) {
        this.diffCurrencySettle = diffCurrencySettle;
    }

    public int getSettleEntryParam() {
        return settleEntryParam;
    }

    public void setSettleEntryParam(int settleEntryParam) {
        this.settleEntryParam = settleEntryParam;
    }

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    public boolean isOnlyByBotp() {
        return onlyByBotp;
    }

    public void setOnlyByBotp(boolean onlyByBotp) {
        this.onlyByBotp = onlyByBotp;
    }

    public boolean isLiquidateSettle() {
        return liquidateSettle;
    }

    public void setLiquidateSettle(boolean liquidateSettle) {
        this.liquidateSettle = liquidateSettle;
    }

    public boolean isVerifyByAmt() {
        return verifyByAmt;
    }

    public void setVerifyByAmt(boolean verifyByAmt) {
        this.verifyByAmt = verifyByAmt;
    }
}
