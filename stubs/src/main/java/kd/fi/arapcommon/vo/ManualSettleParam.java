// Stand-in for the shared AR/AP library (kd.fi.arapcommon): what the user chose for a manual settlement.
package kd.fi.arapcommon.vo;

import java.util.Date;

public class ManualSettleParam {

    private Object orgPk;
    private Date settleDate;
    private int settleEntryParam;
    private boolean diffCurrencySettle;
    private boolean settleSelfFirst;
    private boolean singleSettle;
    private boolean total;

    public Object getOrgPk() {
        return orgPk;
    }

    public void setOrgPk(Object orgPk) {
        this.orgPk = orgPk;
    }

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    public int getSettleEntryParam() {
        return settleEntryParam;
    }

    public void setSettleEntryParam(int settleEntryParam) {
        this.settleEntryParam = settleEntryParam;
    }

    public boolean isDiffCurrencySettle() {
        return diffCurrencySettle;
    }

    public void setDiffCurrencySettle(boolean diffCurrencySettle) {
        this.diffCurrencySettle = diffCurrencySettle;
    }

    public boolean isSettleSelfFirst() {
        return settleSelfFirst;
    }

    public void setSettleSelfFirst(boolean settleSelfFirst) {
        this.settleSelfFirst = settleSelfFirst;
    }

    public boolean isSingleSettle() {
        return singleSettle;
    }

    public void setSingleSettle(boolean singleSettle) {
        this.singleSettle = singleSettle;
    }

    public boolean isTotal() {
        return total;
    }

    public void setTotal(boolean total) {
        this.total = total;
    }
}
