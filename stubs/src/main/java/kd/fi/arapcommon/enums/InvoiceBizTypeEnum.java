// Stand-in for the shared AR/AP library (kd.fi.arapcommon): preset invoice business types (ids of the preset base data rows).
package kd.fi.arapcommon.enums;

public enum InvoiceBizTypeEnum {
    SP00002_S(2L, "SP00002_S"),
    SP00004_S(4L, "SP00004_S");

    private final long value;
    private final String number;

    InvoiceBizTypeEnum(long value, String number) {
        this.value = value;
        this.number = number;
    }

    /** The id of the preset invoice business type. */
    public long getValue() {
        return value;
    }

    public String getNumber() {
        return number;
    }
}
