// Stand-in for the shared AR/AP library (kd.fi.arapcommon): type of the trading party (field asstacttype): the entity of the party.
package kd.fi.arapcommon.enums;

public enum AsstactTypeEnum {
    bd_supplier("bd_supplier", "供应商"),
    bd_customer("bd_customer", "客户"),
    bos_user("bos_user", "人员");

    private final String value;
    private final String name;

    AsstactTypeEnum(String value, String name) {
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
