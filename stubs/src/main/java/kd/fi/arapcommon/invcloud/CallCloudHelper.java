// Stand-in for the shared AR/AP library (kd.fi.arapcommon): calls to the invoice cloud made by the bills (query
// invoices by serial number, view and select invoices, release invoices of deleted bills). The cloud is an
// outside server; here it answers from the cloud invoices in the store (see InvoiceCloudStore).
package kd.fi.arapcommon.invcloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.kingdee.InvoiceCloudStore;

public final class CallCloudHelper {

    private CallCloudHelper() {
    }

    /** Invoices by organization and its serial numbers (comma separated). */
    public static List<InvoiceVO> queryCloudInvoice(Map<Long, String> orgForSerialMap) {
        Set<String> serialNos = new LinkedHashSet<>();
        for (String s : orgForSerialMap.values()) {
            serialNos.addAll(InvoiceCloudStore.splitSerialNos(s));
        }
        return InvoiceCloudStore.toVOs(InvoiceCloudStore.loadBySerialNos(serialNos));
    }

    /**
     * Parameters of the invoice view page for the bills: their ids, entity and the serial numbers of the given
     * list, or of the bills' invoice rows when the list is empty. Empty when the bills have no invoice.
     */
    public static Map<String, Object> buildViewInvoiceParam(List<Long> billIds, String entityName, List<String> serialNos) {
        Set<String> all = new LinkedHashSet<>(serialNos);
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, "id,billno,inventry.i_serialno",
                new QFilter[]{new QFilter("id", "in", billIds)});
        List<String> billNos = new ArrayList<>();
        for (DynamicObject bill : bills) {
            billNos.add(bill.getString("billno"));
            if (!serialNos.isEmpty()) {
                // the caller names the invoices to show, e.g. one invoice row's
                continue;
            }
            // an invoice bill (ap_invoice) is its own cloud invoice: its header serial number
            if (bill.containsProperty("serialno") && bill.getString("serialno") != null && !bill.getString("serialno").isEmpty()) {
                all.add(bill.getString("serialno"));
            }
            // the invoice rows: a payable's or payment apply's, a replacement apply's old and new ones
            for (String[] entry : new String[][]{{"inventry", "i_serialno"}, {"oldinventry", "o_serialno"}, {"newinventry", "n_serialno"}}) {
                if (bill.containsProperty(entry[0])) {
                    for (DynamicObject row : bill.getDynamicObjectCollection(entry[0])) {
                        String s = row.getString(entry[1]);
                        if (s != null && !s.isEmpty()) {
                            all.add(s);
                        }
                    }
                }
            }
        }
        Map<String, Object> param = new HashMap<>();
        if (all.isEmpty()) {
            return param;
        }
        List<String> ids = new ArrayList<>();
        for (Long id : billIds) {
            ids.add(String.valueOf(id));
        }
        param.put("billIds", ids);
        param.put("billNos", billNos);
        param.put("entityId", entityName);
        param.put("billType", entityName);
        param.put("serialNos", new ArrayList<>(all));
        return param;
    }

    /** Frees the cloud invoices of the invoice bills (by their serial numbers) so that other bills can use them. */
    public static void releaseInvoice(List<Long> invoiceIds) {
        DynamicObject[] invs = BusinessDataServiceHelper.load("ap_invoice", "id,serialno",
                new QFilter[]{new QFilter("id", "in", invoiceIds)});
        Set<String> serialNos = new LinkedHashSet<>();
        for (DynamicObject inv : invs) {
            if (inv.getString("serialno") != null && !inv.getString("serialno").isEmpty()) {
                serialNos.add(inv.getString("serialno"));
            }
        }
        DynamicObject[] rows = InvoiceCloudStore.loadBySerialNos(serialNos);
        for (DynamicObject row : rows) {
            row.set("expenseid", "");
            row.set("expensenum", "");
            row.set("usedstatus", "0");
        }
        InvoiceCloudStore.save(rows);
    }

    /**
     * Opens the invoice assistant of the cloud for the bill on the form: the user picks invoices; the form gets
     * them back in its close callback "selectInvoice_<id>", the id a new one that the first invoice collected takes
     * (Invoice4CloudResolveService), so that each collection gives its invoice an id of its own.
     */
    public static void showInvoiceAssistant(AbstractFormPlugin plugin) {
        DynamicObject bill = plugin.getView().getModel().getDataEntity();
        String entityName = bill.getDynamicObjectType().getName();
        Object org = bill.containsProperty("org") ? bill.get("org") : bill.get("settleorg");
        Object orgId = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("billId", String.valueOf(bill.getPkValue()));
        customParams.put("billNo", bill.getString("billno"));
        customParams.put("entityId", entityName);
        customParams.put("billType", entityName);
        customParams.put("orgId", orgId);
        customParams.put("resource", "4");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("rim_fpzs_main");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(customParams);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "selectInvoice_" + DB.genGlobalLongId()));
        plugin.getView().showForm(parameter);
    }
}
