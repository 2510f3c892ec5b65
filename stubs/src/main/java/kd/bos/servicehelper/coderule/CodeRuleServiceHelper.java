// Stand-in for the host platform (kd.bos): bill numbering rules. A rule is registered in
// registration.properties as coderule.<entity>=<prefix>; numbers are the prefix, the date (yyyyMMdd) and a
// four-digit sequence that follows the highest number of that day already in the store.
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.framework.Registration;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CodeRuleServiceHelper {

    /** Whether a numbering rule is in force for the entity (for the bill and org given). */
    public static boolean isExist(String entityNumber, DynamicObject bill, String orgId) {
        return Registration.get("coderule." + entityNumber) != null;
    }

    /** Gives each bill without a number the next number of the entity's rule. */
    public static synchronized void injectNumbers(String entityNumber, List<DynamicObject> bills) {
        String rule = Registration.get("coderule." + entityNumber);
        if (rule == null) {
            return;
        }
        String prefix = rule + new SimpleDateFormat("yyyyMMdd").format(new Date());
        int next = 1;
        DynamicObjectCollection numbers = QueryServiceHelper.query(entityNumber, "billno",
                new QFilter[]{new QFilter("billno", "like", prefix + "%")});
        for (DynamicObject row : numbers) {
            String tail = row.getString("billno").substring(prefix.length());
            if (tail.matches("\\d+")) {
                next = Math.max(next, Integer.parseInt(tail) + 1);
            }
        }
        for (DynamicObject bill : bills) {
            String billno = bill.getString("billno");
            if (billno == null || billno.trim().isEmpty()) {
                bill.set("billno", prefix + String.format("%04d", next++));
            }
        }
    }
}
