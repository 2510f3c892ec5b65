// Stand-in for the shared AR/AP library (kd.fi.arapcommon): invoice-match services; the value is the implementing class that ArApServiceAPIFactory creates.
package kd.fi.arapcommon.enums;

public enum InvoiceMatchServiceEnum {
    INVMATCHASSIGNAP("kd.fi.ap.business.invoicematchv2.confirm.FinApInvMatchConfirmServiceImpl", "匹配确认应付"),
    INVMATCHARTICULATEFINAP("kd.fi.ap.business.invoicematchv2.confirm.FinApInvMatchArticulateServiceImpl", "匹配勾稽财务应付"),
    INVMATCHDELETEINV("kd.fi.ap.business.invoicematchv2.confirm.FinApInvMatchEntryDeleteServiceImpl", "匹配删除发票行");

    private final String value;
    private final String name;

    InvoiceMatchServiceEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
