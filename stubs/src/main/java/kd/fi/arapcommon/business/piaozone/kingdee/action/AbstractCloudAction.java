// Stand-in for the shared AR/AP library (kd.fi.arapcommon): base of the invoice cloud actions. The cloud is an
// outside server; here each action works on the cloud invoices in the store (see InvoiceCloudStore) and
// replies with an ActionResponse (execute gives it as JSON).
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.business.piaozone.kingdee.InvoiceCloudStore;

public abstract class AbstractCloudAction {

    /** What the action does, for messages. */
    public abstract String desc();

    protected abstract ActionResponse doExecute();

    public ActionResponse executeResponse() {
        return doExecute();
    }

    public String execute() {
        return JSON.toJSONString(doExecute());
    }

    protected static ActionResponse ok(Object data) {
        return new ActionResponse(ActionResponse.SUCCESS, "success", data);
    }

    protected static ActionResponse fail(String code, String description) {
        return new ActionResponse(code, description, null);
    }

    /** Cloud invoices used by the bill (expense) with this id. */
    protected static DynamicObject[] usedBy(Object billId) {
        return InvoiceCloudStore.load(new QFilter("expenseid", "=", String.valueOf(billId)));
    }

    protected static List<String> serialNosOf(DynamicObject bill) {
        List<String> list = new ArrayList<>();
        if (bill != null && bill.getString("serialno") != null && !bill.getString("serialno").isEmpty()) {
            list.add(bill.getString("serialno"));
        }
        return list;
    }

    /** Marks the invoices as used by the bill; an invoice used by another bill is refused. */
    protected static ActionResponse relate(List<String> serialNos, Object billId, String billNo) {
        DynamicObject[] rows = InvoiceCloudStore.loadBySerialNos(serialNos);
        if (rows.length < serialNos.size()) {
            return fail("1001", "The invoice cloud does not hold every invoice " + serialNos + ".");
        }
        String id = String.valueOf(billId);
        for (DynamicObject row : rows) {
            String used = row.getString("expenseid");
            if (used != null && !used.isEmpty() && !used.equals(id)) {
                return fail("1002", "The invoice " + row.getString("serialno") + " is used by the bill "
                        + row.getString("expensenum") + ".");
            }
        }
        for (DynamicObject row : rows) {
            row.set("expenseid", id);
            row.set("expensenum", billNo);
            row.set("usedstatus", "1");
        }
        InvoiceCloudStore.save(rows);
        return ok(serialNos);
    }

    /** Frees the invoices used by the bill. */
    protected static ActionResponse release(Object billId) {
        DynamicObject[] rows = usedBy(billId);
        List<String> serialNos = new ArrayList<>();
        for (DynamicObject row : rows) {
            row.set("expenseid", "");
            row.set("expensenum", "");
            row.set("usedstatus", "0");
            serialNos.add(row.getString("serialno"));
        }
        InvoiceCloudStore.save(rows);
        return ok(serialNos);
    }
}
