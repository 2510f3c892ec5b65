// Stand-in for the shared AR/AP library (kd.fi.arapcommon): standard bill operations (the operation key).
package kd.fi.arapcommon.enums;

public enum BillOperationEnum {
    SAVE("save", "保存"),
    SUBMIT("submit", "提交"),
    AUDIT("audit", "审核"),
    UNAUDIT("unaudit", "反审核"),
    DELETE("delete", "删除");

    private final String value;
    private final String name;

    BillOperationEnum(String value, String name) {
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
