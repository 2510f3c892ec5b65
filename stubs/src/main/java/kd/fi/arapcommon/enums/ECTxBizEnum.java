// Stand-in for the shared AR/AP library (kd.fi.arapcommon): business keys of the eventual-consistency transactions of the invoice side.
package kd.fi.arapcommon.enums;

public enum ECTxBizEnum {
    AP_EMPLOYINVCLOUD("ap_employinvcloud", "发票云占用"),
    AP_PULLINVIMAGE("ap_pullinvimage", "拉取发票影像"),
    AP_UPDATETAXDEDUCTION("ap_updatetaxdeduction", "更新抵扣状态"),
    AP_SYNCHROCLOUD("ap_synchrocloud", "同步发票云");

    private final String value;
    private final String name;

    ECTxBizEnum(String value, String name) {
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
