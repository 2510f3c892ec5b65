// Stand-in for the shared AR/AP library (kd.fi.arapcommon): names of the assign-push services (push payables,
// push payment applies, write off payables), used to find their extension fields.
package kd.fi.arapcommon.api.param;

public enum ServiceNameEnum {
    PUSHFINAP("pushfinap"),
    PUSHPAYAPPLY("pushpayapply"),
    FINAPWRITEOFF("finapwriteoff"),
    FINAPADJUST("finapadjust");

    private final String value;

    ServiceNameEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
