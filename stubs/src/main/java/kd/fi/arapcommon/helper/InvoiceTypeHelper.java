// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the invoice type base data (bd_invoicetype) by number.
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvoiceTypeHelper {

    /** Id of the invoice type with the number, 0 when there is none. */
    public static Long getInvoiceTypePK(String number) {
        if (number == null) {
            return 0L;
        }
        DynamicObject row = QueryServiceHelper.queryOne("bd_invoicetype", "id", new QFilter[]{new QFilter("number", "=", number)});
        return row == null ? 0L : row.getLong("id");
    }

    public static Map<String, Long> getInvoiceTypePKMap() {
        Map<String, Long> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_invoicetype", "id,number", new QFilter[0])) {
            map.put(row.getString("number"), row.getLong("id"));
        }
        return map;
    }

    public static Map<String, DynamicObject> getInvoiceTypeMap() {
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("bd_invoicetype", "id,number,name", new QFilter[0])) {
            map.put(row.getString("number"), row);
        }
        return map;
    }
}
