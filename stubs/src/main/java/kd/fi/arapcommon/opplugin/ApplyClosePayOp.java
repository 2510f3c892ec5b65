// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the "closepay" operation of the payment apply bill
// (ap_payapply), run from the list after its confirm (ApplyPayListPlugin). The rows chosen in option selectrows (a
// JSON list of row ids, as PayApplyDeleteInvEntryValidator reads it; none: every row) that are still open
// (e_closestatus "A") are closed ("B", the rows ApplyPay2PayBillConvertPlugin no longer pushes) and the bills saved.
// A bill whose open rows are all closed and that has no locked amount releases its invoices, as the list's confirm
// says: the AP app's service (ApInvoiceServiceEnum.APPLYDELETEINVROW, with billClose) takes its invoice rows off.
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;

public class ApplyClosePayOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String selectRows = getOption().getVariables().get("selectrows");
        Set<Long> chosen = null;
        if (selectRows != null && !selectRows.trim().isEmpty()) {
            chosen = new HashSet<>();
            for (Object id : JSON.parseArray(selectRows)) {
                chosen.add(Long.valueOf(String.valueOf(id)));
            }
        }
        Map<Long, Set<Long>> bill4InvoiceMap = new HashMap<>();
        for (DynamicObject bill : e.getDataEntities()) {
            boolean allClosed = true;
            boolean locked = false;
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                boolean open = "A".equals(row.getString("e_closestatus"));
                if (open && (chosen == null || chosen.contains(row.getLong("id")))) {
                    row.set("e_closestatus", "B");
                } else if (open) {
                    allClosed = false;
                }
                locked |= row.getBigDecimal("lockedamt").compareTo(BigDecimal.ZERO) != 0;
            }
            if (allClosed && !locked) {
                Set<Long> invoiceIds = new HashSet<>();
                for (DynamicObject invRow : bill.getDynamicObjectCollection("inventry")) {
                    invoiceIds.add(invRow.getLong("invid"));
                }
                if (!invoiceIds.isEmpty()) {
                    bill4InvoiceMap.put(bill.getLong("id"), invoiceIds);
                }
            }
        }
        SaveServiceHelper.save(e.getDataEntities());
        if (bill4InvoiceMap.isEmpty()) {
            return;
        }
        Object param = ApServiceCalls.create("kd.fi.ap.business.pojo.InvEntryDeleteParam");
        ApServiceCalls.call(param, "setBill4InvoiceMap", bill4InvoiceMap);
        ApServiceCalls.call(param, "setBillClose", true);
        ApServiceCalls.call(param, "setOperateKey", String.valueOf(operateMeta.get("key")));
        Object service = ApServiceCalls.create(ApInvoiceServiceEnum.APPLYDELETEINVROW.getValue());
        ApServiceCalls.call(service, "deleteInvoiceRow", param);
    }
}
