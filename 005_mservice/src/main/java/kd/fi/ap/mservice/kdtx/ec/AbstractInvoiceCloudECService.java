package kd.fi.ap.mservice.kdtx.ec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Invoice cloud work of invoices named by their callers in two parallel lists: "invoiceIds" and
 * "invNoAndCodes" (invoice number and code joined by "_"). Each invoice is handed to handle with its
 * number and code; the invoices that handle changed are saved. When the cloud refuses some of them the
 * call fails with their bill numbers, so that it is run again.
 */
public abstract class AbstractInvoiceCloudECService {

    /** Fields of the invoice that handle reads or writes, besides id and billno. */
    protected abstract String getSelector();

    /** Does the work of one invoice; false when the cloud refused it. Changes of the invoice are saved. */
    protected abstract boolean handle(DynamicObject invoice, String invoiceNo, String invoiceCode);

    public void invoke(CommonParam param) {
        List<?> ids = (List<?>) param.get("invoiceIds");
        List<?> noAndCodes = (List<?>) param.get("invNoAndCodes");
        if (ids == null || ids.isEmpty()) {
            return;
        }
        List<Long> invoiceIds = new ArrayList<>(ids.size());
        for (Object id : ids) {
            invoiceIds.add(Long.valueOf(String.valueOf(id)));
        }
        Map<Long, DynamicObject> invoices = new HashMap<>(invoiceIds.size());
        for (DynamicObject invoice : BusinessDataServiceHelper.load("ap_invoice", "id,billno," + getSelector(),
                new QFilter[]{new QFilter("id", "in", invoiceIds)})) {
            invoices.put(invoice.getLong("id"), invoice);
        }
        List<DynamicObject> done = new ArrayList<>(invoiceIds.size());
        List<String> refused = new ArrayList<>(2);
        for (int i = 0; i < invoiceIds.size(); i++) {
            DynamicObject invoice = invoices.get(invoiceIds.get(i));
            if (invoice == null) {
                continue;
            }
            String noAndCode = String.valueOf(noAndCodes.get(i));
            int cut = noAndCode.indexOf('_');
            String invoiceNo = cut < 0 ? noAndCode : noAndCode.substring(0, cut);
            String invoiceCode = cut < 0 ? "" : noAndCode.substring(cut + 1);
            if (handle(invoice, invoiceNo, invoiceCode)) {
                done.add(invoice);
            } else {
                refused.add(invoice.getString("billno"));
            }
        }
        if (!done.isEmpty()) {
            SaveServiceHelper.save(done.toArray(new DynamicObject[0]));
        }
        if (!refused.isEmpty()) {
            throw new KDBizException(getClass().getSimpleName() + ": the invoice cloud could not serve " + String.join(",", refused));
        }
    }
}
