/*
 * Links chosen invoices to financial payable bills and undoes those links, as the assign and
 * anti-assign steps of FinApAssignInvoiceServiceImpl. Assigning loads the bills and invoices,
 * matches them through invoiceMatchFin, writes the match records back and, on request, builds BOTP
 * relations for the same bills. Anti-assigning finds the bills whose invoice rows carry this
 * class's source type and hands them to the invoice-row delete service. Automatic assign and
 * automatic anti-assign both throw a KDBizException.
 */
package kd.fi.ap.business.invoice.assign;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

public class InvoiceAssignFinApServiceImpl extends FinApAssignInvoiceServiceImpl{


    @Override
    protected void handleAssign(AssignInvoiceParam assignInvoiceParam) {
        DynamicObject[] finApBills = getFinApBills(assignInvoiceParam.getBillIds());
        Map<Long, DynamicObject> invoiceMap = getInvoiceMap(assignInvoiceParam.getInvoiceIds());
        // The invoice map's values become an array for matching, and the returned match record ids
        // drive the write-back that follows.
        List<Object> matchRecordIds = this.invoiceMatchFin(assignInvoiceParam, finApBills, invoiceMap.values().toArray(new DynamicObject[0]));
        logger.info("InvoiceAssignFinApServiceImpl handleAssign matchRecordIds is :" + matchRecordIds);
        //回写发票信息
        afterAssignWriteBack(assignInvoiceParam, matchRecordIds, false);
        // BOTP relations are built only when the parameter asks for them, after write-back, on the
        // same bill array that was matched.
        if (assignInvoiceParam.isCreateBOTP()){
            InvoiceHelper.processInvoiceBOTPRelation(finApBills);
        }
    }

    @Override
    protected void handleAntiAssign(AssignInvoiceParam assignInvoiceParam) {
        Map<Long, DynamicObject> invoiceMap = getInvoiceMap(assignInvoiceParam.getInvoiceIds());
        //按发票所属组织查询财务应付单
        Set<Long> orgIds = invoiceMap.values().stream().map(dynamicObject -> dynamicObject.getLong("org.id"))
                .collect(Collectors.toSet());
        // Three conditions are combined: the invoices' own orgs, the given invoice ids, and the
        // assign-bill source type. Invoice rows added to a bill by other means, such as
        // collecting, do not match and are left in place.
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and(new QFilter("inventry.invid","in", assignInvoiceParam.getInvoiceIds()));
        filter.and(new QFilter("inventry.i_srctype", "=", InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue()));
        DataSet finApDataSet = QueryServiceHelper.queryDataSet("query_invassignfin",
                "ap_finapbill", "id,inventry.invid", new QFilter[]{filter}, "");
        Map<Long, Set<Long>> bill4InvoiceMap = new HashMap<>(8);
        try {
            for (Row finApRow : finApDataSet) {
                Long billId = finApRow.getLong("id");
                // Rows are grouped per bill id. For example, bill 10 with rows for invoices 1 and
                // 2 gives {10=[1,2]}; the set drops a repeated invoice id.
                Set<Long> invoiceIds = bill4InvoiceMap.getOrDefault(billId, new HashSet<>(8));
                invoiceIds.add(finApRow.getLong("inventry.invid"));
                bill4InvoiceMap.put(billId, invoiceIds);
            }
        } finally {
            // Closing in finally releases the data set even when reading a row throws.
            finApDataSet.close();
        }
        logger.info("InvoiceAssignFinApServiceImpl handleAntiAssign bill4InvoiceMap is :" + bill4InvoiceMap);
        InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
        // The bill-to-invoices map is passed even when it is empty, so the delete service is
        // always called. The operate key and app id come from the caller's parameter.
        deleteParam.setBill4InvoiceMap(bill4InvoiceMap)
                .setOperateKey(assignInvoiceParam.getOperateKey())
                .setDeleteInvRow(true)
                .setAppId(assignInvoiceParam.getAppId());
        IInvoiceEntryDeleteService deleteService = (IInvoiceEntryDeleteService) ArApServiceAPIFactory
                .getService(ApInvoiceServiceEnum.FINAPDELETEINVROW.getValue());
        deleteService.deleteInvoiceRow(deleteParam);
    }

    @Override
    protected String getISrcType() {
        // This value tags the rows written by assignment, and handleAntiAssign filters on the same
        // value when it looks for rows to remove.
        return InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue();
    }

    @Override
    protected void autoAssign(AssignInvoiceParam assignInvoiceParam) {
        throw new KDBizException("not support.");
    }

    @Override
    protected void autoAntiAssign(AssignInvoiceParam assignInvoiceParam) {
        throw new KDBizException("not support.");
    }
}
