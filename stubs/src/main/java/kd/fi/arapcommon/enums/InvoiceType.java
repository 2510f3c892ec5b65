// Stand-in for the shared AR/AP library (kd.fi.arapcommon): invoice types; value is the combo value on the invoice, typeNo the number of the invoice type base data (also the invoice cloud's type code).
package kd.fi.arapcommon.enums;

public enum InvoiceType {
    PLAIN_ELECTRIC("PE", "1", "电子普通发票"),
    SE("SE", "2", "电子专用发票"),
    PLAIN("PN", "3", "普通发票"),
    SP("SP", "4", "专用发票"),
    PLANE("PLANE", "10", "机票行程单"),
    PAYLETTER("PAYLETTER", "20", "完税凭证"),
    MAELETIC("MAELETIC", "26", "全电发票"),
    OVERSEAS("OVERSEAS", "30", "海外发票"),
    OTHER("OTHER", "99", "其他");

    private final String value;
    private final String typeNo;
    private final String name;

    InvoiceType(String value, String typeNo, String name) {
        this.value = value;
        this.typeNo = typeNo;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getTypeNo() {
        return typeNo;
    }

    public String getName() {
        return name;
    }

    /** The combo value for a type number, or null when no type has it. */
    public static String getValue(String typeNo) {
        for (InvoiceType t : values()) {
            if (t.typeNo.equals(typeNo)) {
                return t.value;
            }
        }
        return null;
    }

    /** The type number for a combo value, or null when no type has it. */
    public static String getTypeNo(String value) {
        for (InvoiceType t : values()) {
            if (t.value.equals(value)) {
                return t.typeNo;
            }
        }
        return null;
    }
}
