// Stand-in for the host platform's finance extension (kd.bos.ext.fi): the basic date a bill's payment
// terms count from; the same rule as the shared AR/AP library's stand-in, which it calls.
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class ConditionServiceHelper {

    public static Date getBasicDate(DynamicObject bill) {
        return kd.fi.arapcommon.service.plan.split.helper.ConditionServiceHelper.getBasicDate(bill);
    }
}
