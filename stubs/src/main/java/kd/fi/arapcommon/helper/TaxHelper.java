// Stand-in for the shared AR/AP library (kd.fi.arapcommon): whether the organisation calculates tax through the tax cloud (parameter ap_needtax / ar_needtax), and the log of tax-relevant saves.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TaxHelper {

    public static boolean isNeedTax(long orgId, boolean isAr) {
        return SystemParameterHelper.toBoolean(SystemParameterHelper.getAppParameter(isAr ? "ar" : "ap", orgId, isAr ? "ar_needtax" : "ap_needtax"));
    }

    /** For organisations that calculate tax, records each saved bill (arap_taxlog: billid, billno, entity, org). */
    public static void recordTaxLog(DynamicObject[] bills, boolean isAr) {
        List<DynamicObject> logs = new ArrayList<>();
        for (DynamicObject bill : bills) {
            DynamicObject org = bill.getDynamicObject("org");
            if (org == null || !isNeedTax(org.getLong("id"), isAr)) {
                continue;
            }
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("arap_taxlog");
            log.set("billid", bill.getPkValue());
            log.set("billno", bill.getString("billno"));
            log.set("entity", bill.getDataEntityType().getName());
            log.set("org", org);
            logs.add(log);
        }
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }
}
