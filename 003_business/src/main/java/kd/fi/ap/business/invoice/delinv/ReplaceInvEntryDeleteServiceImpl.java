/*
 * Unlinks invoices from replacement apply bills ("ap_replaceinvapply"). For each bill it removes
 * the "newinventry" rows whose "n_invid" is in the bill's requested set. Invoices whose rows came
 * from invoice collection are then deleted with the delete operation, and the bills are saved only
 * when isSave is set. Unlike the payment apply case, no invoice fields are changed and no BOTP
 * relations are removed.
 */
package kd.fi.ap.business.invoice.delinv;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.enums.ReplaceInvSrcTypeEnum;

/**
 * 删除换票申请单与票源关系
 *
 */
public class ReplaceInvEntryDeleteServiceImpl extends AbstractInvEntryDeleteService {

    @Override
    protected void executeDelete(InvEntryDeleteParam deleteParam, DynamicObject[] bills) {
        Map<Long, Set<Long>> bill4DeleteInvoiceMap = deleteParam.getBill4InvoiceMap();
        Set<Long> deleteOpInvIds = new HashSet<>(8);
        for (DynamicObject bill : bills) {
            long applyId = bill.getLong("id");
            Set<Long> deleteInvEntryIds = bill4DeleteInvoiceMap.get(applyId);
            // A bill with no requested ids keeps all its rows.
            if (ObjectUtils.isEmpty(deleteInvEntryIds)) {
                continue;
            }
            DynamicObjectCollection newInvEntry = bill.getDynamicObjectCollection("newinventry");
            Iterator<DynamicObject> iterator = newInvEntry.iterator();
            while (iterator.hasNext()) {
                DynamicObject newInvRow = iterator.next();
                long invId = newInvRow.getLong("n_invid");
                // Only rows whose invoice id was requested for this bill are removed.
                if (!deleteInvEntryIds.contains(invId)) {
                    continue;
                }
                // 删除更换票源
                iterator.remove();
                // 如果为采集生成的，删除发票
                if (ReplaceInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(newInvRow.getString("n_srctype"))) {
                    // Invoices of other source types lose only their row link and are not deleted.
                    deleteOpInvIds.add(invId);
                }
            }
        }
        if (!deleteOpInvIds.isEmpty()) {
            // The collected invoices are deleted in one call, before the optional save.
            invoiceExecuteDeleteOp(deleteOpInvIds.toArray(new Long[]{}));
        }

        if (deleteParam.isSave()) {
            // When isSave is false the removed rows are left for the caller to persist.
            SaveServiceHelper.save(bills);
        }
    }

    @Override
    protected String getEntityName() {
        return "ap_replaceinvapply";
    }

    @Override
    protected String getBillSelectors() {
        return "n_srctype,n_invid";
    }

}
