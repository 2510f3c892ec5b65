// Stand-in for the shared AR/AP library (kd.fi.arapcommon): writes an operation log row ("ap_oplog": bizobj,
// billno, opname, opdescription, optime, issuccess) into the store.
package kd.fi.arapcommon.service.log;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class LogUtil {

    private LogUtil() {
    }

    public static void addOpLog(String entity, Object billNo, String opName, String description, boolean isSuccess) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("ap_oplog");
        log.set("bizobj", entity);
        log.set("billno", billNo == null ? null : String.valueOf(billNo));
        log.set("opname", opName);
        log.set("opdescription", description);
        log.set("optime", new Date());
        log.set("issuccess", isSuccess);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
