// Stand-in for another app's service (purchase management): is told which payables were written off (the write-off
// bills, whose sourcebillid names the payable written off) or had the write-off undone, and writes it back into the
// purchase invoices (entity pur_invoice, entry "entry" with apbillno, the AP bill the row was turned into; see
// kd.bos.servicehelper.dispatch.scm.pur.IBillGenericService): a written-off payable frees the rows that name it, an
// undone write-off names it again on the purchase invoice rows it was pushed from (the push links) that are free.
// Answers how many purchase invoice rows it changed.
package kd.bos.servicehelper.dispatch.scmc.pm;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ArApWriteBackService {

    private static final String PUR_INVOICE = "pur_invoice";

    public Integer writeBackByFinAp(List<Long> finApBillIds, Boolean isWriteOff) {
        int changed = 0;
        for (DynamicObject writeOffBill : BusinessDataServiceHelper.load("ap_finapbill", "id,sourcebillid",
                new QFilter[]{new QFilter("id", "in", finApBillIds)})) {
            DynamicObject payable = BusinessDataServiceHelper.loadSingle(writeOffBill.getLong("sourcebillid"), "ap_finapbill");
            if (payable == null) {
                continue;
            }
            String billNo = payable.getString("billno");
            DynamicObject[] invoices;
            Set<Long> sourceRows = new HashSet<>();
            if (Boolean.TRUE.equals(isWriteOff)) {
                invoices = BusinessDataServiceHelper.load(PUR_INVOICE, "id,entry.apbillno",
                        new QFilter[]{new QFilter("entry.apbillno", "=", billNo)});
            } else {
                Set<Long> invoiceIds = new HashSet<>();
                List<BFRow> links = BFTrackerServiceHelper.findDirtSourceBills("ap_finapbill",
                        new Long[]{payable.getLong("id")}).getOrDefault(payable.getLong("id"), Collections.emptyList());
                for (BFRow link : links) {
                    if (PUR_INVOICE.equals(link.getSId().getEntityNumber())) {
                        invoiceIds.add(link.getSId().getBillId());
                        sourceRows.add(link.getSId().getEntryId());
                    }
                }
                invoices = BusinessDataServiceHelper.load(PUR_INVOICE, "id,entry.apbillno",
                        new QFilter[]{new QFilter("id", "in", invoiceIds)});
            }
            for (DynamicObject invoice : invoices) {
                for (DynamicObject row : invoice.getDynamicObjectCollection("entry")) {
                    String named = row.getString("apbillno");
                    if (Boolean.TRUE.equals(isWriteOff) ? billNo.equals(named)
                            : (named == null || named.trim().isEmpty()) && sourceRows.contains(row.getLong("id"))) {
                        row.set("apbillno", Boolean.TRUE.equals(isWriteOff) ? null : billNo);
                        changed++;
                    }
                }
            }
            SaveServiceHelper.save(invoices);
        }
        return changed;
    }
}
