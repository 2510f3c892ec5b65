/*
 * Exposes a POST endpoint that takes a set of invoice serial numbers and answers with a map from
 * each matching serial number to the invoice id and bill number joined by an underscore. It runs
 * one query against ap_invoice with an "in" filter on serialno, so serial numbers with no invoice
 * simply do not appear in the map.
 */
package kd.fi.ap.mservice.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

@ApiController(value = "QueryInvoiceBySerialno", desc = "")
public class QueryInvoiceBySerialno implements IBillWebApiPlugin {

    @ApiPostMapping({"/QueryInvoiceBySerialno"})
    public CustomApiResult<@ApiResponseBody OperationResult> queryInvoices(@ApiParam(value = "params", required = true)
  final Set<String>serialnos) {
        CustomApiResult result = new CustomApiResult();
        // An empty set skips the query entirely and returns a result whose data was never set.
        if (serialnos.size() > 0) {
            Map<String, String> serialnoByid = new HashMap(8);
            DynamicObjectCollection invs = QueryServiceHelper.query("ap_invoice", "id,serialno,billno", new QFilter[] { new QFilter("serialno", "in", serialnos) });
            for (DynamicObject inv : invs) {
                Long id = inv.getLong("id");
                String billno = inv.getString("billno");
                // For id 101 and bill number "AP-7" the value is "101_AP-7"; if two invoices share
                // a serial number, the row read later overwrites the earlier one.
                serialnoByid.put(inv.getString("serialno"), id + "_" + billno);
            }

            result.setData(serialnoByid);
        }
        return result;
    }
}
