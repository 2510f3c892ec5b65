// Stand-in for another app's service (cost accounting): takes the voucher results of AP bills: for a
// created voucher the bills are marked isvoucher and get the voucher number, for a deleted one the mark is
// cleared (ap_finapbill fields isvoucher, voucherno when the metadata has them). Map: voucher id to bill
// ids; voucherMap: voucher id to voucher number.
package kd.bos.servicehelper.dispatch.fi.cal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class VoucherWriteBackService {

    public Integer batchFiApWriteBack(String operation, Map<Long, Set<Long>> map, Map<Long, String> voucherMap) {
        boolean create = !"delete".equalsIgnoreCase(operation);
        List<DynamicObject> changed = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> e : map.entrySet()) {
            if (e.getValue() == null || e.getValue().isEmpty()) {
                continue;
            }
            for (DynamicObject bill : BusinessDataServiceHelper.load("ap_finapbill", "id,isvoucher",
                    new QFilter[]{new QFilter("id", "in", new ArrayList<>(e.getValue()))})) {
                if (bill.getDataEntityType().getProperties().get("isvoucher") != null) {
                    bill.set("isvoucher", create);
                }
                if (bill.getDataEntityType().getProperties().get("voucherno") != null) {
                    bill.set("voucherno", create && voucherMap != null ? voucherMap.get(e.getKey()) : null);
                }
                changed.add(bill);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return changed.size();
    }
}
