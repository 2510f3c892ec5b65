// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the "updateinvstatus" operation of the payables invoice
// (InvoiceHelper.updateInvoiceStatus, FinApBillHelper, the invoice rows of ApplyPayBillEdit4Inv and FinApBillEdit4Inv,
// InvoiceEdit4Fin, InvoiceList): each invoice takes the status (invoicestatus) of its invoice in the invoice cloud,
// found by serial number, else by invoice number (and code when it has one); what its callers read afterwards is that status.
// An invoice the cloud does not know keeps its status.
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.InvoiceCloudStore;

public class InvoiceUpdateStatusOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject invoice : e.getDataEntities()) {
            DynamicObject[] cloud = cloudInvoice(invoice);
            if (cloud.length == 0) {
                continue;
            }
            String status = cloud[0].getString("invoicestatus");
            if (status != null && !status.isEmpty() && !status.equals(invoice.getString("invoicestatus"))) {
                invoice.set("invoicestatus", status);
                changed.add(invoice);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject[] cloudInvoice(DynamicObject invoice) {
        String serialNo = invoice.getString("serialno");
        if (serialNo != null && !serialNo.trim().isEmpty()) {
            return InvoiceCloudStore.load(new QFilter("serialno", "=", serialNo.trim()));
        }
        String invoiceNo = invoice.getString("invoiceno");
        if (invoiceNo == null || invoiceNo.trim().isEmpty()) {
            return new DynamicObject[0];
        }
        String code = invoice.getString("invoicecode");
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo.trim());
        if (code != null && !code.trim().isEmpty()) {
            filter.and(new QFilter("invoicecode", "=", code.trim()));
        }
        return InvoiceCloudStore.load(filter);
    }
}
