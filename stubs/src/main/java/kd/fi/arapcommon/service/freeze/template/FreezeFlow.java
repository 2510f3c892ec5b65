// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the shared part of the freeze templates: loads the
// bills, sets the freeze states, saves, writes a freeze log row ("ap_freezelog") per bill, and calls the hooks
// of the template around it (rollback when something fails).
package kd.fi.arapcommon.service.freeze.template;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.freeze.FreezeServiceHelper;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;

final class FreezeFlow {

    interface Hooks {
        void begin(FreezeVO vo);

        void rollback(FreezeVO vo);
    }

    private FreezeFlow() {
    }

    static void run(FreezeVO vo, String entryKey, String entryStateField, String headStateField, Hooks hooks) {
        boolean freeze = vo.getKey() != null && vo.getKey().endsWith("freeze") && !vo.getKey().endsWith("unfreeze");
        DynamicObject[] bills = BusinessDataServiceHelper.load(vo.getEntity(), "id,billno," + headStateField + ","
                + entryKey + ".id," + entryKey + "." + entryStateField,
                new QFilter[]{new QFilter("id", "in", vo.getBillIds())});
        try {
            hooks.begin(vo);
            FreezeServiceHelper.setFreezeState(bills, entryKey, entryStateField, headStateField, vo.getEntryIds(), freeze);
            SaveServiceHelper.save(bills);
            List<DynamicObject> logs = new ArrayList<>();
            for (DynamicObject bill : bills) {
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject("ap_freezelog");
                log.set("billentity", vo.getEntity());
                log.set("billid", bill.getPkValue());
                log.set("billno", bill.getString("billno"));
                log.set("operation", vo.getKey());
                log.set("reason", vo.getReason());
                log.set("entryids", String.valueOf(vo.getEntryIds()));
                log.set("optime", new Date());
                logs.add(log);
            }
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        } catch (RuntimeException e) {
            hooks.rollback(vo);
            throw e;
        }
    }
}
