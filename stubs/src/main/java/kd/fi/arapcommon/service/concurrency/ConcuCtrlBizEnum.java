// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the businesses that lock bills against concurrent
// work (the value is the lock's business key).
package kd.fi.arapcommon.service.concurrency;

public enum ConcuCtrlBizEnum {
    WRITEOFF("writeoff"),
    SETTLE("settle"),
    WOFF("woff");

    private final String value;

    ConcuCtrlBizEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
