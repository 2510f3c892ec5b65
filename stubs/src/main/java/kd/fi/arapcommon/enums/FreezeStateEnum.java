// Stand-in for the shared AR/AP library (kd.fi.arapcommon): freeze state of a plan row (field freezestate).
package kd.fi.arapcommon.enums;

public enum FreezeStateEnum {
    UNFREEZE("unfreeze", "未冻结"),
    PARTFREEZE("partfreeze", "部分冻结"),
    ALLFREEZE("allfreeze", "全部冻结");

    private final String value;
    private final String name;

    FreezeStateEnum(String value, String name) {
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
