// Stand-in for another app's service (invoice management: the invoice pool): answered from the store.
// The pool's invoices are the entity rim_invoice (serialno, billid and entityid of the bill the invoice was
// collected for, and the invoice fields under the names the invoice details use).
package kd.bos.servicehelper.dispatch.imc.rim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class FpzsService {

    private static final String POOL = "rim_invoice";

    /** The pool's invoices with the serial numbers: {errcode "0000" (none found: "1002"), description, data: [invoice fields]}. */
    public Map<String, Object> query(List<String> serialNos) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(POOL);
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!type.isEntry(p.getName())) {
                fields.add(p.getName());
            }
        }
        List<Map<String, Object>> data = new ArrayList<>();
        if (!fields.isEmpty() && serialNos != null && !serialNos.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(POOL, String.join(",", fields),
                    new QFilter[]{new QFilter("serialno", "in", serialNos)})) {
                Map<String, Object> invoice = new HashMap<>();
                for (String field : fields) {
                    invoice.put(field, row.get(field));
                }
                data.add(invoice);
            }
        }
        Map<String, Object> result = new HashMap<>();
        // nothing found is a failure of the query
        result.put("errcode", data.isEmpty() ? "1002" : "0000");
        result.put("description", data.isEmpty() ? "no invoice with the serial numbers " + serialNos + " in the pool"
                : data.size() + " invoices found");
        result.put("data", data);
        return result;
    }

    /** Removes from the pool the invoices collected for the bill ({billId, entityId}); none removed: errcode "1002". */
    public JSONObject delete(Map<String, Object> param) {
        JSONObject result = new JSONObject();
        Object billId = param.get("billId");
        Object entityId = param.get("entityId");
        if (billId == null || entityId == null) {
            result.put("errcode", "1001");
            result.put("description", "billId and entityId are required");
            return result;
        }
        int deleted = DeleteServiceHelper.delete(POOL, new QFilter[]{new QFilter("billid", "=", billId),
                new QFilter("entityid", "=", entityId)});
        // nothing deleted is a failure of the delete
        result.put("errcode", deleted == 0 ? "1002" : "0000");
        result.put("description", deleted == 0 ? "no invoice of bill " + billId + " (" + entityId + ") in the pool"
                : deleted + " invoices removed");
        return result;
    }
}
