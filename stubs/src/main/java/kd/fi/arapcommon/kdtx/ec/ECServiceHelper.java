// Stand-in for the shared AR/AP library (kd.fi.arapcommon): eventual-consistency transactions: a service call
// registered by a bill's work is recorded ("ap_ectxrecord": bizkey, cloud, app, service, param, busids, status)
// and run by calling the service (method "invoke" with the parameter) once the running transaction commits (at
// once outside one; a rollback drops it with the record). A call that fails stays "unfinished" (to be run
// again); bills with an unfinished call can be listed.
package kd.fi.arapcommon.kdtx.ec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class ECServiceHelper {

    public static final String RECORD = "ap_ectxrecord";
    private static final Log LOG = LogFactory.getLog(ECServiceHelper.class);

    private ECServiceHelper() {
    }

    public static void beginAndRegister(String bizKey, String bizNo, String cloud, String app, String service,
            CommonParam param, String remark) {
        beginAndRegisterWithBusInfo(bizKey, bizNo, cloud, app, service, param, remark, new ArrayList<Object>());
    }

    public static void beginAndRegisterWithBusInfo(String bizKey, String bizNo, String cloud, String app, String service,
            CommonParam param, String remark, Collection<?> busIds) {
        DynamicObject rec = BusinessDataServiceHelper.newDynamicObject(RECORD);
        rec.set("bizkey", bizKey);
        rec.set("bizno", bizNo);
        rec.set("cloud", cloud);
        rec.set("app", app);
        rec.set("service", service);
        rec.set("param", JSON.toJSONString(param));
        rec.set("busids", "," + join(busIds) + ",");
        rec.set("createtime", new Date());
        rec.set("status", "unfinished");
        SaveServiceHelper.save(new DynamicObject[]{rec});
        TX.afterCommit(() -> run(rec, cloud, app, service, param));
    }

    private static void run(DynamicObject rec, String cloud, String app, String service, CommonParam param) {
        String status = "finished";
        try {
            DispatchServiceHelper.invokeBizService(cloud, app, service, "invoke", param);
        } catch (RuntimeException e) {
            status = "unfinished";
            rec.set("error", String.valueOf(e.getMessage()));
            LOG.info("EC service " + service + " failed, kept to run again: " + e.getMessage());
        }
        rec.set("status", status);
        SaveServiceHelper.save(new DynamicObject[]{rec});
    }

    /** Of the bills, those with an unfinished call registered (by any business key). */
    public static Set<String> loadAllUnfinishedTxAndVerifyBillId(String entity, Collection<?> billIds) {
        Set<String> result = new LinkedHashSet<>();
        DynamicObject[] recs = BusinessDataServiceHelper.load(RECORD, "id,busids,status",
                new QFilter[]{new QFilter("status", "=", "unfinished")});
        for (DynamicObject rec : recs) {
            String ids = rec.getString("busids");
            for (Object id : billIds) {
                if (ids != null && ids.contains("," + id + ",")) {
                    result.add(String.valueOf(id));
                }
            }
        }
        return result;
    }

    public static Set<String> loadAllUnfinishedTxAndVerifyBillId(String entity, Object[] billIds) {
        return loadAllUnfinishedTxAndVerifyBillId(entity, Arrays.asList(billIds));
    }

    private static String join(Collection<?> ids) {
        List<String> list = new ArrayList<>();
        if (ids != null) {
            for (Object id : ids) {
                list.add(String.valueOf(id));
            }
        }
        return String.join(",", list);
    }
}
