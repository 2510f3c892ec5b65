// Stand-in for another app's service (base data): the invoice business type of an invoice category,
// answered from the store (entity bd_invoicebiztype with invoicecategory); among the given ids when some are
// given. {"id": ...}, or null when there is none.
package kd.bos.servicehelper.dispatch.bd.bd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvoiceBizTypeService {

    public Map<String, Object> getInvoiceBizType(Long invoiceCategoryId, Object bizIds) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("invoicecategory", "=", invoiceCategoryId));
        if (bizIds instanceof Collection && !((Collection<?>) bizIds).isEmpty()) {
            filters.add(new QFilter("id", "in", new ArrayList<>((Collection<?>) bizIds)));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_invoicebiztype", "id",
                filters.toArray(new QFilter[0]), "id");
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("id", rows.get(0).getLong("id"));
        return result;
    }
}
