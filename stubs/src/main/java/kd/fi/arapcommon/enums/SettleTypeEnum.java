// Stand-in for the shared AR/AP library (kd.fi.arapcommon): settlement type (automatic or manual).
package kd.fi.arapcommon.enums;

public enum SettleTypeEnum {
    AUTO("auto", "自动结算"),
    MANUAL("manual", "手工结算");

    private final String value;
    private final String name;

    SettleTypeEnum(String value, String name) {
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
