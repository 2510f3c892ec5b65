// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the invoice cloud settings of one organization
// (buyer tax number and firm name, client id and secret, invoice currency).
package kd.fi.arapcommon.business.piaozone.info;

public class InvoiceCloudCfg {

    private Long orgId;
    private String taxRegnum;
    private String firmname;
    private String clientId;
    private String clientSecret;
    private long invoiceCurrencyId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTaxRegnum() {
        return taxRegnum;
    }

    public void setTaxRegnum(String taxRegnum) {
        this.taxRegnum = taxRegnum;
    }

    public String getFirmname() {
        return firmname;
    }

    public void setFirmname(String firmname) {
        this.firmname = firmname;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public long getInvoiceCurrencyId() {
        return invoiceCurrencyId;
    }

    public void setInvoiceCurrencyId(long invoiceCurrencyId) {
        this.invoiceCurrencyId = invoiceCurrencyId;
    }
}
