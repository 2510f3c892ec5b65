// Stand-in for the shared AR/AP library (kd.fi.arapcommon): on save of imported payables, fills the party's name and default bank from the party.
package kd.fi.arapcommon.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AsstactInfoImportHelper {

    public static void setAsstactInfo4ApBill(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObject asstact = bill.getDynamicObject("asstact");
            if (asstact == null) {
                continue;
            }
            String name = bill.getString("asstactname");
            if (name == null || name.isEmpty()) {
                bill.set("asstactname", asstact.getString("name"));
            }
            String account = bill.getString("payeebanknum");
            if (account == null || account.isEmpty()) {
                Map<Object, Object> bank = AsstactHelper.getaccbebankMap(asstact);
                if (bank.get("account") != null) {
                    bill.set("payeebanknum", bank.get("account"));
                    bill.set("bebank", bank.get("bebank") == null ? null : BusinessDataServiceHelper.loadSingle(bank.get("bebank"), "bd_bebank"));
                }
            }
        }
    }
}
