package kd.fi.ap.mservice.assign;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.vo.ApInvDeleteParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * 删除财务应付单发票明细: removes the invoice rows of the given invoices (delRowIds) from finance
 * payable bills. Rows of stored bills go through the payables delete-invoice-row service, which
 * releases the invoices' amounts, deletes the rows and saves the bills; a bill not stored yet only
 * loses the rows in memory.
 */
public class ApDeleteInvEntryService {

    private ApInvDeleteParam delParam = new ApInvDeleteParam();

    public void initDelParam(ApInvDeleteParam delParam) {
        this.delParam = delParam == null ? new ApInvDeleteParam() : delParam;
    }

    public void delApInvEntrys(DynamicObject[] bills) {
        Set<Long> delRowIds = delParam.getDelRowIds();
        if (bills == null || bills.length == 0 || delRowIds == null || delRowIds.isEmpty()) {
            return;
        }
        Map<Long, Set<Long>> bill4InvoiceMap = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            DynamicObjectCollection invEntry = bill.getDynamicObjectCollection("inventry");
            Set<Long> invoiceIds = new HashSet<>(8);
            for (int i = invEntry.size() - 1; i >= 0; i--) {
                long invId = invEntry.get(i).getLong("invid");
                if (delRowIds.contains(invId)) {
                    invoiceIds.add(invId);
                    if (billId == 0L) {
                        invEntry.remove(i);
                    }
                }
            }
            if (billId != 0L && !invoiceIds.isEmpty()) {
                bill4InvoiceMap.put(billId, invoiceIds);
            }
        }
        if (bill4InvoiceMap.isEmpty()) {
            return;
        }
        InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
        deleteParam.setBill4InvoiceMap(bill4InvoiceMap).setSave(true).setDeleteInvRow(true);
        IInvoiceEntryDeleteService deleteService =
                (IInvoiceEntryDeleteService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPDELETEINVROW.getValue());
        deleteService.deleteInvoiceRow(deleteParam);
    }
}
