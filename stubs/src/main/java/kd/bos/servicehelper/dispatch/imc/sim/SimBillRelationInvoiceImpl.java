// Stand-in for another app's service (simplified invoicing): which original bill rows each invoice entry of
// the given orders was issued for, answered from the store (entity sim_bill_inv_relation: orderno,
// invoiceentryid, invoiceid, originalbillid, originalbillentryid, originalbillentrypricetax). The reply is
// JSON: {"code":"0","data":[{"invoiceEntryId":..,"billInvoiceRelations":[{...}]}]}; none found: code "1" with a message.
package kd.bos.servicehelper.dispatch.imc.sim;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SimBillRelationInvoiceImpl {

    public String queryBillInvRelation(List<String> orderNos) {
        Map<Long, JSONArray> byEntry = new LinkedHashMap<>();
        if (orderNos != null && !orderNos.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("sim_bill_inv_relation",
                    "invoiceentryid,invoiceid,originalbillid,originalbillentryid,originalbillentrypricetax",
                    new QFilter[]{new QFilter("orderno", "in", orderNos)})) {
                JSONObject relation = new JSONObject();
                relation.put("invoiceId", row.getLong("invoiceid"));
                relation.put("simOriginalBillId", row.getLong("originalbillid"));
                relation.put("simOriginalBillEntryId", row.getLong("originalbillentryid"));
                relation.put("simOriginalBillEntryPriceTax", row.getBigDecimal("originalbillentrypricetax"));
                byEntry.computeIfAbsent(row.getLong("invoiceentryid"), k -> new JSONArray()).add(relation);
            }
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<Long, JSONArray> e : byEntry.entrySet()) {
            JSONObject item = new JSONObject();
            item.put("invoiceEntryId", e.getKey());
            item.put("billInvoiceRelations", e.getValue());
            data.add(item);
        }
        JSONObject result = new JSONObject();
        // no relation found for the orders is a failure of the query
        result.put("code", data.isEmpty() ? "1" : "0");
        if (data.isEmpty()) {
            result.put("message", "no invoice relation for the orders " + orderNos);
        }
        result.put("data", data);
        return JSON.toJSONString(result);
    }
}
