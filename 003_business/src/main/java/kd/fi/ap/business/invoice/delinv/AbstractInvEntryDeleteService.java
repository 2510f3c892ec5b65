/*
 * Removes the links between business bills and their invoices, running each request in one
 * transaction. deleteInvoiceRow returns at once when the parameter or its bill-to-invoice map is
 * empty. Otherwise it locks the invoices and bills, loads the bills with the subclass's entity
 * name and selectors, and passes them to the subclass's executeDelete. Any exception marks the
 * transaction for rollback and is rethrown. Subclasses can use the shared helpers to delete BOTP
 * relations and to run the invoice delete operation.
 */
package kd.fi.ap.business.invoice.delinv;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

/**
 * 删除票源与业务单据关系模板类
 *
 */
public abstract class AbstractInvEntryDeleteService implements IInvoiceEntryDeleteService {
    protected static final Log logger = LogFactory.getLog(AbstractInvEntryDeleteService.class);

    @Override
    public void deleteInvoiceRow(InvEntryDeleteParam deleteParam) {
        // The map is keyed by business bill id, and each value is the set of invoice ids to unlink
        // from that bill.
        if (ObjectUtils.isEmpty(deleteParam) || ObjectUtils.isEmpty(deleteParam.getBill4InvoiceMap())) {
            return;
        }
        logger.info("AbstractInvEntryDeleteService deleteInvoiceRow begin,deleteParam is : " + deleteParam);
        // executeDelete runs inside this transaction, so its saves and delete operations are
        // rolled back together if any of them throws.
        try (TXHandle txHandle = TX.required()) {
            try {
                Map<Long, Set<Long>> bill4InvoiceMap = deleteParam.getBill4InvoiceMap();
                // 加锁
                addCtrlControl(bill4InvoiceMap);
                logger.info("AbstractInvEntryDeleteService deleteInvoiceRow bill4InvoiceMap.size = " + bill4InvoiceMap.size());
                DynamicObject[] bills = getBizBills(bill4InvoiceMap.keySet());
                executeDelete(deleteParam, bills);
            } catch (Exception ex) {
                // The rollback mark must come before the rethrow, because closing the handle in
                // try-with-resources ends the transaction.
                txHandle.markRollback();
                throw ex;
            }
        }
        logger.info("AbstractInvEntryDeleteService deleteInvoiceRow end");
    }

    /**
     * 业务单据实体
     */
    protected abstract String getEntityName();

    /**
     * 业务单据查询字段
     */
    protected abstract String getBillSelectors();

    /**
     * 真正的删除操作
     */
    protected abstract void executeDelete(InvEntryDeleteParam deleteParam, DynamicObject[] bills);

    /**
     * 添加锁
     */
    private void addCtrlControl(Map<Long, Set<Long>> bill4InvoiceMap) {
        // An invoice id listed under several bills goes into the set once, so it is locked once.
        Set<Long> invoiceIds = new HashSet<>(32);
        for (Map.Entry<Long, Set<Long>> entrySet : bill4InvoiceMap.entrySet()) {
            invoiceIds.addAll(entrySet.getValue());
        }
        // Locks are taken first on the invoices and then on the bills, both under the same
        // operation key. Callers that lock in this order see the same sequence.
        ConcurrencyCtrlUtil.addCtrlInTX("ap_invoice", "ap_delete_invRow", invoiceIds, false);
        // The key set is copied into a separate HashSet instead of passing the map's live key
        // view.
        ConcurrencyCtrlUtil.addCtrlInTX(getEntityName(), "ap_delete_invRow", new HashSet<>(bill4InvoiceMap.keySet()), false);
    }

    private DynamicObject[] getBizBills(final Set<Long> billIds) {
        // Only the subclass's selector fields are loaded, so executeDelete may read only those
        // fields from the bills.
        return BusinessDataServiceHelper.load(getEntityName(), getBillSelectors(),
                new QFilter[]{new QFilter("id", "in", billIds)});
    }

    protected void deleteBOTPRelation(String targetName, List<Map<String, Long>> paramList) {
        if (ObjectUtils.isEmpty(paramList)) {
            return;
        }
        for (Map<String, Long> paramMap : paramList) {
            // Each map must hold both keys, because unboxing a missing Long here throws
            // NullPointerException.
            long srcBillId = paramMap.get("srcBillId");
            long tarBillId = paramMap.get("tarBillId");
            // The arguments are passed in the order target bill, then source bill, which is the
            // reverse of the map's key order.
            InvoiceHelper.deleteRelation(targetName, tarBillId, srcBillId);
        }
    }

    /**
     * 删除发票
     */
    protected void invoiceExecuteDeleteOp(Long[] invoiceIds) {
        // The option flags passed to the delete operation are fixed values that do not depend on
        // the caller.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isreffin", "true");
        option.setVariableValue("WF", "false");
        option.setVariableValue("mutex_writeback", "false");
        option.setVariableValue("ishasright", "true");
        OperationResult result = OperationServiceHelper.executeOperate("delete", "ap_invoice",
                invoiceIds, option);
        // The operation result is checked right away instead of being left to the caller.
        OperationHelper.assertResult(result);
    }

}
