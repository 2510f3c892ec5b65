// Stand-in for another app's service (purchase collaboration), answered from the store: the collaboration
// setting (entity pur_config, field iscqconfig, first row) and the purchase invoice rows that name an AP bill
// (entity pur_invoice, entry "entry" with apbillno).
package kd.bos.servicehelper.dispatch.scm.pur;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IBillGenericService {

    public Boolean isCQConfig() {
        DynamicObjectCollection rows = QueryServiceHelper.query("pur_config", "iscqconfig", new QFilter[0]);
        return !rows.isEmpty() && rows.get(0).getBoolean("iscqconfig");
    }

    /** Clears the AP bill number on the purchase invoice rows of the deleted AP bills; gives the rows cleared. */
    public Integer updatePurInvoiceEntry(Map<String, Object> param) {
        Object billNos = param.get("apbillnos");
        if (!(billNos instanceof Collection) || ((Collection<?>) billNos).isEmpty()) {
            return 0;
        }
        List<Object> nos = new ArrayList<>((Collection<?>) billNos);
        DynamicObject[] invoices = BusinessDataServiceHelper.load("pur_invoice", "id,entry.apbillno",
                new QFilter[]{new QFilter("entry.apbillno", "in", nos)});
        int cleared = 0;
        for (DynamicObject invoice : invoices) {
            for (DynamicObject row : invoice.getDynamicObjectCollection("entry")) {
                if (nos.contains(row.getString("apbillno"))) {
                    row.set("apbillno", null);
                    cleared++;
                }
            }
        }
        if (invoices.length > 0) {
            SaveServiceHelper.save(invoices);
        }
        return cleared;
    }
}
