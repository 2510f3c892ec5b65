// Stand-in for the shared AR/AP library (kd.fi.arapcommon): settlement status of a payable bill (field settlestatus).
package kd.fi.arapcommon.enums;

public enum APSettleStatusEnum {
    UNSETTLE("unsettle", "未结算"),
    PARTSETTLE("partsettle", "部分结算"),
    SETTLED("settled", "已结算");

    private final String value;
    private final String name;

    APSettleStatusEnum(String value, String name) {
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
