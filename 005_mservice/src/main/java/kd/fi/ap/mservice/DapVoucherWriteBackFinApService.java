/*
 * Hands a voucher write-back for payable bills to the "cal" service of the "fi" app, then marks
 * the invoices linked to those bills for resynchronization. Bill ids come from the value sets of
 * the map, whose keys are not used here, and invoices are taken only from invoice entries with a
 * non-empty serial number. The invoice update runs only after the dispatched call returns.
 */
package kd.fi.ap.mservice;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.piaozone.InvoiceHelper;

public class DapVoucherWriteBackFinApService {

    private static final Log logger = LogFactory.getLog(DapVoucherWriteBackFinApService.class);

    public void writeBackFinAp(Map<Long, Set<Long>> map, Map<Long, String> voucherMap, VoucherOperation operation) {
        logger.info("DapVoucherWriteBackFinApService : in writeBackFinAp method.");
        DispatchServiceHelper.invokeBizService("fi", "cal",
                "VoucherWriteBackService", "batchFiApWriteBack",
                new Object[]{operation.getValue(), map, voucherMap});

        // 将关联应付发票的同步状态改为待同步，并更新云发票池
        updateApInvoice(map);
    }

    /**
     * 更新发票状态并且更新云发票池状态
     */
    private void updateApInvoice(Map<Long, Set<Long>> map) {
        logger.info("DapVoucherWriteBackFinApService begin to update invoice synstatus.");

        // Merges every value set into one id set, so a bill listed under several keys is loaded
        // once.
        Iterator<Map.Entry<Long, Set<Long>>> iterator = map.entrySet().iterator();
        Set<Long> billIds = new HashSet<>(64);
        while (iterator.hasNext()) {
            Map.Entry<Long, Set<Long>> next = iterator.next();
            billIds.addAll(next.getValue());
        }
        Set<Long> allInvoiceIds = new HashSet<>(64);
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", "id,inventry.i_serialno,inventry.invid",
                new QFilter[]{new QFilter("id", "in", billIds)});
        for (DynamicObject finApBill: finApBills) {
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow: invEntry) {
                if (!ObjectUtils.isEmpty(invRow.getString("i_serialno"))) {
                    allInvoiceIds.add(invRow.getLong("invid"));
                }
            }
        }
        logger.info("DapVoucherWriteBackFinApService need to update allInvoiceIds size is : " + allInvoiceIds.size());
        // With no invoice ids there is nothing to load or save.
        if (allInvoiceIds.isEmpty()) {
            return;
        }
        // Also requires the invoice's own serial number to be neither empty nor a single space.
        DynamicObject[] invoiceBills = BusinessDataServiceHelper.load("ap_invoice", "id,synstatus,changesynstatustime",
                new QFilter[]{new QFilter("id", "in", allInvoiceIds),
                new QFilter("serialno", "not in", Arrays.asList(" ", ""))});
        for (DynamicObject invoiceBill : invoiceBills) {
            invoiceBill.set("synstatus", "waitsynchro");
            invoiceBill.set("changesynstatustime", new Date());
        }
        // The cloud pool call receives every collected invoice id, including ids the load above
        // filtered out; it is skipped when no invoice was loaded.
        if (0 != invoiceBills.length) {
            SaveServiceHelper.update(invoiceBills);
            // 更新云发票池
            InvoiceHelper.ecUpdateCloudInvoicePool(allInvoiceIds);
        }
    }
}
