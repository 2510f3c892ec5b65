/*
 * Warns when payable bills would push the total booked against a source invoice (ap_invoice)
 * outside that invoice's price-and-tax total. Amounts are first summed from the batch's own detail
 * rows by their linked invoice, and write-off bills add the invoices upstream of them. The invoice
 * headers and entries are then loaded, and amounts from downstream payable rows not in the batch
 * are added in. Each invoice whose sum falls outside the range between zero and its own total is
 * marked, and batch bills linked to a marked invoice receive a message.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.helper.BOTPNewHelper;

public class FinApInvAmtValidator extends AbstractExecControlValidator {
    @Override
    public Set<String> preparePropertys() {
        // Lists the header and detail fields this validation reads.
        Set<String> fields = new HashSet<>(16);
        fields.add("sourcebilltype");
        fields.add("e_pricetaxtotal");
        fields.add("detailentry_lk_sbillid");
        fields.add("iswrittenoff");
        fields.add("sourcebillid");
        fields.add("billno");
        return fields;
    }

    @Override
    public void validate() {
        //校验来源收票单的价税合计不小于其下游财务应付单应付金额之和
        Set<Long> billIds = new HashSet<>(16);
        // Holds the write-off bills in the batch, their entry ids and their source bill ids; the
        // last set lets a written-off source bill still count later.
        Set<Long> writeBillIds = new HashSet<>(16);
        Set<Long> writeBillEntryIds = new HashSet<>(16);
        Set<Long> writeSrcBillIds = new HashSet<>(16);

        Set<Long> invoiceIds = new HashSet<>(16);
        // invoiceAmtMap holds each invoice's own total and invSumAmtMap the amounts accumulated
        // against it; only invoices present in both are compared.
        Map<Long, BigDecimal> invoiceAmtMap = new HashMap<>(16);
        Map<Long, BigDecimal> invSumAmtMap = new HashMap<>(16);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            Long billId = bill.getLong("id");
            String sourcebillType = bill.getString("sourcebilltype");
            billIds.add(billId);

            if ("ap_invoice".equals(sourcebillType)) {
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("detailentry");
                for (DynamicObject entry : entrys) {
                    BigDecimal amount = entry.getBigDecimal("e_pricetaxtotal");
                    DynamicObjectCollection entry_lk = entry.getDynamicObjectCollection("detailentry_lk");
                    if (!ObjectUtils.isEmpty(entry_lk)) {
                        // Only the first link row is read, so each detail row counts toward
                        // exactly one invoice.
                        Long srcInvId = ((DynamicObject) entry_lk.get(0)).getLong("detailentry_lk_sbillid");
                        invoiceIds.add(srcInvId);
                        // Adds the row's amount to the invoice's running sum; for example, rows of
                        // 30 and 50 linked to invoice 9 give 80.
                        invSumAmtMap.merge(srcInvId, amount, (oldValue, newValue) -> newValue.add(oldValue));
                    }
                }
            }

            // A write-off bill may also be invoice-sourced, in which case its rows were already
            // summed above.
            if (bill.getBoolean("iswrittenoff")) {
                writeBillIds.add(billId);
                writeSrcBillIds.add(bill.getLong("sourcebillid"));
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("detailentry");
                for (DynamicObject entry : entrys) {
                    writeBillEntryIds.add(entry.getLong("id"));
                }
            }
        }

        //冲销单据取其来源收票单
        Map<Long, List<Long>> writeBillSrcInvoiceMap = new HashMap<>(16);
        if (writeBillIds.size() > 0 && writeBillEntryIds.size() > 0) {
            // Loads, for each write-off bill, the invoices upstream of its entries, keyed by bill
            // id; those invoices join the comparison even if no batch row links to them directly.
            writeBillSrcInvoiceMap = BOTPNewHelper.loadNearSourceBillIds(
                    "ap_finapbill", "detailentry",
                    writeBillIds.toArray(new Long[0]), writeBillEntryIds.toArray(new Long[0]), "ap_invoice");
            for (Map.Entry<Long, List<Long>> entrySet : writeBillSrcInvoiceMap.entrySet()) {
                invoiceIds.addAll(entrySet.getValue());
            }
        }

        Map<Long, String> invoiceNoMap = new HashMap<>(16);
        if (invoiceIds.size() > 0) {
            //管控来源收票单价税合计与下游财务应付单价税合计之和
            Set<Long> invoiceEntryIds = new HashSet<>(16);
            Map<Long, Long> invEntryId2Ids = new HashMap<>(16);
            // One row comes back per invoice entry, so the header total and number are put
            // repeatedly with the same values while every entry id is collected.
            DataSet invoices = QueryServiceHelper.queryDataSet("invoiceamt",
                    "ap_invoice",
                    "id,billno,pricetaxtotal,entry.id",
                    new QFilter[]{new QFilter("id", "in", invoiceIds)}, null);
            for (Row row : invoices) {
                invoiceAmtMap.put(row.getLong("id"), row.getBigDecimal("pricetaxtotal"));
                invoiceNoMap.put(row.getLong("id"), row.getString("billno"));
                invoiceEntryIds.add(row.getLong("entry.id"));
                // Maps invoice entry id to invoice id so that downstream rows found per entry can
                // be credited to their invoice.
                invEntryId2Ids.put(row.getLong("entry.id"), row.getLong("id"));
            }
            invoices.close();
            // None of the linked invoices was found, so there is nothing to compare.
            if (invoiceAmtMap.size() == 0) {
                return;
            }
            //查询收票单下游的财务应付单分录
            Map<Long, List<Long>> targetApBills = BOTPNewHelper.loadNearTargetRowIds(
                    "ap_invoice", "entry", invoiceIds.toArray(new Long[0]), invoiceEntryIds.toArray(new Long[0]), "ap_finapbill");
            // If there are no downstream rows at all, the downstream query is skipped and only
            // sums built from the batch are compared.
            if (targetApBills.size() > 0) {
                List<Long> trgBillEntryIds = new ArrayList<>(16);
                Map<Long, Long> apEntryId2InvIds = new HashMap<>(16);
                // The helper's keys are used as invoice entry ids and its values as payable entry
                // ids; the inverse map lets each payable row find its invoice entry.
                for (Map.Entry<Long, List<Long>> entrySet : targetApBills.entrySet()) {
                    List<Long> finApBillEntryIds = entrySet.getValue();
                    trgBillEntryIds.addAll(finApBillEntryIds);
                    for (Long entryId : finApBillEntryIds) {
                        apEntryId2InvIds.put(entryId, entrySet.getKey());
                    }
                }

                //累计其他下游财务应付单金额，排除本次单据及已被冲销的单据（本次冲销单的来源单据除外）
                DataSet finBills = QueryServiceHelper.queryDataSet("invoiceamt", "ap_finapbill",
                        "id,detailentry.id,hadwrittenoff,detailentry.e_pricetaxtotal",
                        new QFilter[]{new QFilter("detailentry.id", "in", trgBillEntryIds)}, null);
                for (Row row : finBills) {
                    Long billId = row.getLong("id");
                    // Batch bills are skipped because their invoice-sourced amounts were already
                    // taken from memory above, which keeps them from being counted twice.
                    if (billIds.contains(billId)) {
                        continue;
                    }
                    // Written-off bills drop out unless one of this batch's write-off bills names
                    // them as its source; for example, bill 4 still counts when a batch bill with
                    // sourcebillid 4 writes it off.
                    if (row.getBoolean("hadwrittenoff")) {
                        if (!writeSrcBillIds.contains(billId)) {
                            continue;
                        }
                    }
                    Long entryId = row.getLong("detailentry.id");
                    Long invEntryId = apEntryId2InvIds.get(entryId);
                    // Rows that cannot be mapped back to a loaded invoice are ignored.
                    if (invEntryId == null) {
                        continue;
                    }
                    Long invId = invEntryId2Ids.get(invEntryId);
                    if (invId == null) {
                        continue;
                    }
                    BigDecimal amount = row.getBigDecimal("detailentry.e_pricetaxtotal");
                    invSumAmtMap.merge(invId, amount, (oldValue, newValue) -> newValue.add(oldValue));
                }
                finBills.close();
            }
        }

        Set<Long> excessInvIds = new HashSet<>(16);
        for (Map.Entry<Long, BigDecimal> entrySet : invoiceAmtMap.entrySet()) {
            Long invId = entrySet.getKey();
            BigDecimal invAmt = entrySet.getValue();
            BigDecimal invSumAmt = invSumAmtMap.get(invId);
            // Invoices with no accumulated amount have nothing to exceed.
            if (invSumAmt == null) {
                continue;
            }
            // The check depends on the invoice's sign: a non-negative total needs 0 ≤ sum ≤ total,
            // and a negative one needs total ≤ sum ≤ 0. For a total of 100, a sum of 120 or -10 is
            // excess; for -100, a sum of -50 passes and -120 fails.
            if (invAmt.compareTo(BigDecimal.ZERO) >= 0) {
                if (invSumAmt.compareTo(invAmt) <= 0 && invSumAmt.compareTo(BigDecimal.ZERO) >= 0) {
                    continue;
                }
                excessInvIds.add(invId);
            } else {
                if (invSumAmt.compareTo(invAmt) >= 0 && invSumAmt.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                excessInvIds.add(invId);
            }
        }
        //对关联超额收票单的单据给出提示
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String finBillNo = bill.getString("billno");
            String sourcebillType = bill.getString("sourcebilltype");
            if ("ap_invoice".equals(sourcebillType)) {
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("detailentry");
                for (DynamicObject entry : entrys) {
                    DynamicObjectCollection entry_lk = entry.getDynamicObjectCollection("detailentry_lk");
                    if (!ObjectUtils.isEmpty(entry_lk)) {
                        Long srcInvId = ((DynamicObject) entry_lk.get(0)).getLong("detailentry_lk_sbillid");
                        // Only the first link row is checked, matching how amounts were summed.
                        if (excessInvIds.contains(srcInvId)) {
                            String invoiceNo = invoiceNoMap.get(srcInvId);
                            // An invoice without a loaded number gets no message.
                            if (invoiceNo == null) {
                                continue;
                            }
                            String msg = String.format(ResManager.loadKDString("单据编号“%1$s”：按收票单“%2$s”查询的财务应付单“应付金额”之和超过收票单“价税合计”，请修改财务应付单后重试。",
                                    "FinApInvAmtValidator_0", "fi-ap-opplugin"), finBillNo, invoiceNo);
                            addMessage(dataEntity, msg);
                            // Stops at the first excess invoice, so an invoice-sourced bill gets
                            // at most one message from this branch.
                            break;
                        }
                    }
                }
            }
            // Write-off bills are reported through the invoices upstream of their entries; a bill
            // matching both branches can receive two messages.
            if (bill.getBoolean("iswrittenoff")) {
                List<Long> srcInvIds = writeBillSrcInvoiceMap.get(bill.getLong("id"));
                if (srcInvIds != null) {
                    // Iterates the marked invoices and stops at the first one upstream of this
                    // bill, so each write-off bill gets at most one message here.
                    for (Long invId : excessInvIds) {
                        if (srcInvIds.contains(invId)) {
                            String invoiceNo = invoiceNoMap.get(invId);
                            if (invoiceNo == null) {
                                continue;
                            }
                            String msg = String.format(ResManager.loadKDString("单据编号“%1$s”：按收票单“%2$s”查询的财务应付单“应付金额”之和超过收票单“价税合计”，请修改财务应付单后重试。",
                                    "FinApInvAmtValidator_0", "fi-ap-opplugin"), finBillNo, invoiceNo);
                            addMessage(dataEntity, msg);
                            break;
                        }
                    }
                }
            }
        }
    }
}
