// Stand-in for the shared AR/AP library (kd.fi.arapcommon): query conditions of the AR/AP summary report.
package kd.fi.arapcommon.vo;

import java.util.Date;
import java.util.List;

public class SumRptParam {

    private boolean ap;
    private boolean apSys;
    private List<Long> orgIds = new java.util.ArrayList<>();
    private String asstActType;
    private List<Long> asstActIds = new java.util.ArrayList<>();
    private List<Long> currencyIds = new java.util.ArrayList<>();
    private Date startDate;
    private Date endDate;
    private boolean showLocalAmt;
    private boolean showMainCurrency;

    public boolean isAp() {
        return ap;
    }

    public void setAp(boolean ap) {
        this.ap = ap;
    }

    public boolean isApSys() {
        return apSys;
    }

    public void setApSys(boolean apSys) {
        this.apSys = apSys;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public String getAsstActType() {
        return asstActType;
    }

    public void setAsstActType(String asstActType) {
        this.asstActType = asstActType;
    }

    public List<Long> getAsstActIds() {
        return asstActIds;
    }

    public void setAsstActIds(List<Long> asstActIds) {
        this.asstActIds = asstActIds;
    }

    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(List<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean isShowLocalAmt() {
        return showLocalAmt;
    }

    public void setShowLocalAmt(boolean showLocalAmt) {
        this.showLocalAmt = showLocalAmt;
    }

    public boolean isShowMainCurrency() {
        return showMainCurrency;
    }

    public void setShowMainCurrency(boolean showMainCurrency) {
        this.showMainCurrency = showMainCurrency;
    }
}
