// Stand-in for the shared AR/AP library (kd.fi.arapcommon): tells the supply chain app which payables were written off (or had that undone), through its service.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ArApProcessParamsHelper {

    public static void writeBackScmcBill(DynamicObject[] bills, boolean isWriteOff) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (bill.getBoolean("iswrittenoff")) {
                ids.add(Long.valueOf(bill.getPkValue().toString()));
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        DispatchServiceHelper.invokeBizService("scmc", "pm", "ArApWriteBackService", "writeBackByFinAp", ids, isWriteOff);
    }
}
