// Stand-in for the shared AR/AP library (kd.fi.arapcommon): what the red verification record of a written-off payable needs.
package kd.fi.arapcommon.vo;

import java.util.Date;
import java.util.List;

public class RedVerifyRecordParam {

    private long billId;
    private long sourcebillId;
    private Date bizDate;
    private Date bookDate;
    private String remark;
    private List<Long> orgIds = new java.util.ArrayList<>();

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getSourcebillId() {
        return sourcebillId;
    }

    public void setSourcebillId(long sourcebillId) {
        this.sourcebillId = sourcebillId;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Date getBookDate() {
        return bookDate;
    }

    public void setBookDate(Date bookDate) {
        this.bookDate = bookDate;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }
}
