/*
 * Unlinks invoices from payment apply bills ("ap_payapply") by walking each bill's "inventry" rows
 * and removing the rows whose invoices were requested. When onlyReleaseAmt is set, every matching
 * row is removed. Otherwise the row's source type decides. A collected invoice that has no further
 * business is either reset or deleted, depending on billClose. An assigned invoice only has its
 * business source cleared. After the loop, the invoices marked for deletion are deleted, the bills
 * are saved if isSave is set, all loaded invoices are saved, the cloud invoice pool is updated,
 * and BOTP relations are deleted for removed rows whose invoices had status "C".
 */
package kd.fi.ap.business.invoice.delinv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceHelper;

/**
 * 删除申请单和票源关系
 *
 */
public class ApplyInvEntryDeleteServiceImpl extends AbstractInvEntryDeleteService {

    @Override
    protected void executeDelete(InvEntryDeleteParam deleteParam, DynamicObject[] bills) {
        // All invoices requested across all bills are loaded once and then looked up by id for
        // each row.
        Map<Long, DynamicObject> invoiceMap = getInvoiceMap(deleteParam);
        Set<Long> deleteOpInvIds = new HashSet<>(8);
        List<Map<String, Long>> paramList = new ArrayList<>(8);
        for (DynamicObject applyBill : bills) {
            long applyId = applyBill.getLong("id");
            Set<Long> deleteInvEntryIds = deleteParam.getBill4InvoiceMap().get(applyId);
            // A bill that the database returned but that has no requested ids keeps all its rows.
            if (ObjectUtils.isEmpty(deleteInvEntryIds)) {
                continue;
            }
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
            Iterator<DynamicObject> iterator = invEntry.iterator();
            while (iterator.hasNext()) {
                DynamicObject invRow = iterator.next();
                long invId = invRow.getLong("invid");
                DynamicObject invoice = invoiceMap.get(invId);
                // A row is kept when its invoice was not requested or could not be loaded.
                if (!deleteInvEntryIds.contains(invId) || invoice == null) {
                    continue;
                }
                boolean isDeleteInvRow = false;
                // When only the amount is released, the row is removed and the invoice state is
                // not checked.
                if (deleteParam.isOnlyReleaseAmt()) {
                    isDeleteInvRow = true;
                } else {
                    // An invoice counts as having no further business only if all of these hold:
                    // it came from a payment apply, its unrelated amount equals its price-tax
                    // total, it has no voucher, and it is either unmatched or has match status
                    // "0". For example, with unrelatedamt 100 and pricetaxtotal 100 the amount
                    // test passes, but with unrelatedamt 60 it fails and the row stays.
                    boolean isNoBusiness = "ap_payapply".equals(invoice.getString("businesssource"))
                            && invoice.getBigDecimal("unrelatedamt").compareTo(invoice.getBigDecimal("pricetaxtotal")) == 0
                            && !invoice.getBoolean("isvoucher")
                            && (!invoice.getBoolean("ismatched") || "0".equals(invoice.getString("matchstatus")));
                    // 删除分录CASE
                    String iSrcType = invRow.getString("i_srctype");
                    if (ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(iSrcType)) {
                        if (invoice.getBoolean("isreffin") && isNoBusiness) {
                            if (deleteParam.isBillClose()) {
                                // 如果单据关闭了，则仅修改状态
                                invoice.set("isreffin", Boolean.FALSE);
                                invoice.set("businesssource", " ");
                            } else {
                                // 否则调用删除操作删除发票
                                deleteOpInvIds.add(invId);
                            }
                            isDeleteInvRow = true;
                        }
                    } else if (ApplyInvSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType)) {
                        // An assigned invoice must not be flagged isreffin. Only its business
                        // source is cleared, and the invoice is never deleted.
                        if (!invoice.getBoolean("isreffin") && isNoBusiness) {
                            invoice.set("businesssource", " ");
                            isDeleteInvRow = true;
                        }
                    }
                }
                // Rows with any other source type, or rows that fail their branch's conditions,
                // are not removed.
                if (isDeleteInvRow) {
                    // 删除申请单分录
                    iterator.remove();
                    // 发票状态为C时记录待删除的BOTP关系
                    if ("C".equals(invoice.getString("billstatus"))) {
                        // The invoice is the source and the apply bill is the target, matching the
                        // keys that deleteBOTPRelation reads.
                        Map<String, Long> paramMap = new HashMap<>(2);
                        paramMap.put("srcBillId", invId);
                        paramMap.put("tarBillId", applyBill.getLong("id"));
                        paramList.add(paramMap);
                    }
                    // 更改发票同步状态
                    if (!ObjectUtils.isEmpty(invoice.getString("serialno"))) {
                        // Only invoices that have a serial number are queued for
                        // resynchronisation, together with the time of the change.
                        invoice.set("synstatus", "waitsynchro");
                        invoice.set("changesynstatustime", new Date());
                    }
                }
            }
        }
        if (!deleteOpInvIds.isEmpty()) {
            // The collected invoices are deleted before anything is saved, within the same
            // transaction.
            invoiceExecuteDeleteOp(deleteOpInvIds.toArray(new Long[]{}));
        }
        if (deleteParam.isSave()) {
            // When isSave is false the removed rows are not persisted here.
            SaveServiceHelper.save(bills);
        }
        // Every loaded invoice is saved, including ones that no row changed.
        SaveServiceHelper.save(invoiceMap.values().toArray(new DynamicObject[]{}));
        InvoiceHelper.ecUpdateCloudInvoicePool(invoiceMap.keySet());
        // 删除BOTP关系
        deleteBOTPRelation("ap_payapply", paramList);
    }

    private Map<Long, DynamicObject> getInvoiceMap(InvEntryDeleteParam deleteParam) {
        Set<Long> invoiceIds = new HashSet<>(8);
        for (Map.Entry<Long, Set<Long>> entrySet : deleteParam.getBill4InvoiceMap().entrySet()) {
            invoiceIds.addAll(entrySet.getValue());
        }
        String selectors = "isreffin,businesssource,unrelatedamt,isvoucher,ismatched,pricetaxtotal,billstatus,synstatus,changesynstatustime,serialno,matchstatus";
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", selectors,
                new QFilter[]{new QFilter("id", "in", invoiceIds)});
        // Ids are unique because the invoices are loaded by an id filter, so toMap sees no
        // duplicate keys.
        return Arrays.stream(invoices).collect(Collectors.toMap(i -> i.getLong("id"), Function.identity()));
    }

    @Override
    protected String getBillSelectors() {
        // The entry fields are loaded because executeDelete reads "inventry" rows and their
        // "invid" and "i_srctype".
        return "id,invid,i_srctype,i_billno,i_serialno";
    }

    @Override
    protected String getEntityName() {
        return "ap_payapply";
    }

}
