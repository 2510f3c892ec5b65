// Stand-in for the shared AR/AP library (kd.fi.arapcommon): marks bills invalid (a bill that was written off)
// or valid again (its write-off bill is unaudited), in their "invalid" field ("1" invalid, "0" valid).
package kd.fi.arapcommon.service.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class ValidOperationServiceHelper {

    private ValidOperationServiceHelper() {
    }

    public static void invalid(String entity, Object[] pkIds) {
        setInvalid(entity, pkIds, "1");
    }

    public static void valid(String entity, Object[] pkIds) {
        setInvalid(entity, pkIds, "0");
    }

    private static void setInvalid(String entity, Object[] pkIds, String value) {
        if (pkIds == null || pkIds.length == 0) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id,invalid",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(pkIds))});
        for (DynamicObject bill : bills) {
            bill.set("invalid", value);
        }
        SaveServiceHelper.save(bills);
    }
}
