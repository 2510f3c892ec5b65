// Stand-in for the shared AR/AP library (kd.fi.arapcommon): runs a customised control point; the service registered for its number (registration key execctrl.<number>) answers, else the caller's default stands.
package kd.fi.arapcommon.excecontrol;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.framework.Registration;

public class ExecCtrlHelper {

    public static Object execCustomizeCtrlService(String ctrlNumber, Object defaultResult, Object... params) {
        String className = Registration.get("execctrl." + ctrlNumber);
        if (className == null || className.trim().isEmpty()) {
            return defaultResult;
        }
        IExecCtrlService<?> service = (IExecCtrlService<?>) Registration.newInstance(className.trim());
        Object result = service.execute(params);
        return result == null ? defaultResult : result;
    }

    /** Text naming the bills of the same kind, e.g. "暂估应付单：AP-01、AP-02". */
    public static String getSameBillMessage(List<String> billNos, String billName) {
        return billName + "：" + String.join("、", billNos);
    }

    /** As above, with the name of the finance receivable (isAr) or finance payable bill. */
    public static String getSameBillMessage(List<String> billNos, boolean isAr) {
        String billName = isAr ? ResManager.loadKDString("财务应收单", "ExecCtrlHelper_0", "fi-arapcommon")
                : ResManager.loadKDString("财务应付单", "ExecCtrlHelper_1", "fi-arapcommon");
        return getSameBillMessage(billNos, billName);
    }
}
