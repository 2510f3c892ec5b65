// Stand-in for the shared AR/AP library (kd.fi.arapcommon): verification relation; the key of a verify service.
package kd.fi.arapcommon.enums;

public enum VerifyRelationEnum {
    APPURIN("appurin", "应付-采购入库"),
    APPURRETURN("appurreturn", "应付-采购退货"),
    APFINSELF("apfinself", "应付自身"),
    PURSELF("purself", "采购自身"),
    APPURRECED("appurreced", "应付-采购收货"),
    APOMIN("apomin", "应付-委外入库"),
    APOMINRETURN("apominreturn", "应付-委外退货"),
    OMINSELF("ominself", "委外自身"),
    FINAPWRITTENOFF("finapwrittenoff", "财务应付冲回"),
    PURWRITTENOFF("purwrittenoff", "采购入库冲回"),
    PURRETURNWRITTENOFF("purreturnwrittenoff", "采购退货冲回"),
    PURRECEDWRITTENOFF("purrecedwrittenoff", "采购收货冲回");

    private final String value;
    private final String name;

    VerifyRelationEnum(String value, String name) {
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
