// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the "deleteinventry" operation of the payment apply bill
// (ap_payapply): the invoice rows of the invoices given in option invPks (a JSON list of ids, as ApplyPayBillEdit4Inv
// passes them and PayApplyDeleteInvEntryValidator reads them) are taken off each bill. The work is done by the AP
// app's service (ApInvoiceServiceEnum.APPLYDELETEINVROW: deleteInvoiceRow, which saves the bills); without invPks
// nothing is taken off.
package kd.fi.arapcommon.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;

public class ApplyInvEntryDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Set<Long> invoiceIds = invoiceIds();
        if (invoiceIds.isEmpty()) {
            return;
        }
        Map<Long, Set<Long>> bill4InvoiceMap = new HashMap<>();
        for (DynamicObject bill : e.getDataEntities()) {
            bill4InvoiceMap.put(bill.getLong("id"), new HashSet<>(invoiceIds));
        }
        Object param = ApServiceCalls.create("kd.fi.ap.business.pojo.InvEntryDeleteParam");
        ApServiceCalls.call(param, "setBill4InvoiceMap", bill4InvoiceMap);
        ApServiceCalls.call(param, "setOperateKey", String.valueOf(operateMeta.get("key")));
        String appId = getOption().getVariables().get("appnumber");
        if (appId != null) {
            ApServiceCalls.call(param, "setAppId", appId);
        }
        Object service = ApServiceCalls.create(serviceName());
        ApServiceCalls.call(service, "deleteInvoiceRow", param);
    }

    /** The invoices whose rows are taken off: option invPks. */
    protected Set<Long> invoiceIds() {
        Set<Long> invoiceIds = new HashSet<>();
        String invPks = getOption().getVariables().get("invPks");
        if (invPks != null && !invPks.trim().isEmpty()) {
            for (Object id : JSON.parseArray(invPks)) {
                invoiceIds.add(Long.valueOf(String.valueOf(id)));
            }
        }
        return invoiceIds;
    }

    /** The AP app's service that takes the rows off. */
    protected String serviceName() {
        return ApInvoiceServiceEnum.APPLYDELETEINVROW.getValue();
    }
}
