// Stand-in for the shared AR/AP library (kd.fi.arapcommon): settlement relation (field settlerelation); also the key of a settle service.
package kd.fi.arapcommon.enums;

public enum SettleRelationEnum {
    APWRITEOFF("apwriteoff", "应付冲销"),
    APPAYSETTLE("appaysettle", "应付付款结算"),
    ARPAYSETTLE("arpaysettle", "应收付款结算"),
    PAYRECSETTLE("payrecsettle", "付款收款结算"),
    APSELF("apself", "应付自身结算"),
    PAYSELF("payself", "付款自身结算"),
    APARSETTLE("aparsettle", "应付应收结算");

    private final String value;
    private final String name;

    SettleRelationEnum(String value, String name) {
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
