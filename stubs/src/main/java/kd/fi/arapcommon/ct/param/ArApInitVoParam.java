// Stand-in for the shared AR/AP library (kd.fi.arapcommon): parameters of one organisation for the AP initial setting web API.
package kd.fi.arapcommon.ct.param;

public class ArApInitVoParam implements java.io.Serializable {

    private String orgNumber;
    private String currencyNumber;
    private String exratetableNumber;
    private String periodtypeNumber;
    private String startPeriodNumber;
    private String settleModel;

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getExratetableNumber() {
        return exratetableNumber;
    }

    public void setExratetableNumber(String exratetableNumber) {
        this.exratetableNumber = exratetableNumber;
    }

    public String getPeriodtypeNumber() {
        return periodtypeNumber;
    }

    public void setPeriodtypeNumber(String periodtypeNumber) {
        this.periodtypeNumber = periodtypeNumber;
    }

    public String getStartPeriodNumber() {
        return startPeriodNumber;
    }

    public void setStartPeriodNumber(String startPeriodNumber) {
        this.startPeriodNumber = startPeriodNumber;
    }

    public String getSettleModel() {
        return settleModel;
    }

    public void setSettleModel(String settleModel) {
        this.settleModel = settleModel;
    }
}
