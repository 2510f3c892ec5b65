// Stand-in for the shared AR/AP library (kd.fi.arapcommon): source of a bill (field billsrctype).
package kd.fi.arapcommon.enums;

public enum BillSrcTypeEnum {
    IMPORT("1", "导入"),
    MANUAL("2", "手工"),
    API("3", "接口"),
    COORDINATEADJUST("5", "协同调整"),
    FROMEAS("6", "迁移");

    private final String value;
    private final String name;

    BillSrcTypeEnum(String value, String name) {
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
