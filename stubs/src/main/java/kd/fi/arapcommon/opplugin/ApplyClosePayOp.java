// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the "closepay" operation of the payment apply bill
// (ap_payapply), run from the list after its confirm (ApplyPayListPlugin). The rows chosen in option selectrows (a
// JSON list of row ids, as PayApplyDeleteInvEntryValidator reads it; none: every row) that are still open
// (e_closestatus "A") are closed ("B", the rows ApplyPay2PayBillConvertPlugin no longer pushes) and the bills saved.
// A bill whose open rows are all closed and that has no locked amount releases its invoices, as the list's confirm
// says: the AP app's service (ApInvoiceServiceEnum.APPLYDELETEINVROW, with billClose) takes its invoice rows off.
// Also the "unclosepay" operation of the list: the chosen closed rows ("B") are open again ("A"); a bill with no
// chosen closed row is refused. Invoices released on close stay released.
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;

public class ApplyClosePayOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        if (!"unclosepay".equals(operateMeta.get("key"))) {
            return;
        }
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                Set<Long> chosen = chosenRows(getOption());
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    if (closedRows(dataEntity.getDataEntity(), chosen).isEmpty()) {
                        addErrorMessage(dataEntity, String.format("%s: no chosen row is closed.",
                                dataEntity.getDataEntity().getString("billno")));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Set<Long> chosen = chosenRows(getOption());
        if ("unclosepay".equals(operateMeta.get("key"))) {
            for (DynamicObject bill : e.getDataEntities()) {
                closedRows(bill, chosen).forEach(row -> row.set("e_closestatus", "A"));
            }
            SaveServiceHelper.save(e.getDataEntities());
            return;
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

    /** The row ids of option selectrows (a JSON list), null when none are given: every row. */
    private static Set<Long> chosenRows(OperateOption option) {
        String selectRows = option.getVariables().get("selectrows");
        if (selectRows == null || selectRows.trim().isEmpty()) {
            return null;
        }
        Set<Long> chosen = new HashSet<>();
        for (Object id : JSON.parseArray(selectRows)) {
            chosen.add(Long.valueOf(String.valueOf(id)));
        }
        return chosen;
    }

    private static List<DynamicObject> closedRows(DynamicObject bill, Set<Long> chosen) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            if ("B".equals(row.getString("e_closestatus")) && (chosen == null || chosen.contains(row.getLong("id")))) {
                rows.add(row);
            }
        }
        return rows;
    }
}
