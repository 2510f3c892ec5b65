// Stand-in for the shared AR/AP library (kd.fi.arapcommon): request of an invoice detail query by serial numbers (comma separated) of one buyer.
package kd.fi.arapcommon.business.piaozone.info;

public class QueryInvoiceDetailInfo {

    private String taxNo;
    private String serialNo;
    private String companyName;
    private Long orgId;
    private String bxdKey;

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getBxdKey() {
        return bxdKey;
    }

    public void setBxdKey(String bxdKey) {
        this.bxdKey = bxdKey;
    }


}
