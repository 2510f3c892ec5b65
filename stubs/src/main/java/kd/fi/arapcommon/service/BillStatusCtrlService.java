// Stand-in for the shared AR/AP library (kd.fi.arapcommon): whether a bill in this status may still be changed
// (only a saved bill, status "A", may).
package kd.fi.arapcommon.service;

public class BillStatusCtrlService {

    public boolean isCanChange(String billStatus) {
        return billStatus == null || billStatus.isEmpty() || "A".equals(billStatus);
    }
}
