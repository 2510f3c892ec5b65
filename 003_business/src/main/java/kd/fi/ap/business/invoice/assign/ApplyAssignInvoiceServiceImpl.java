/*
 * Assigns invoices to payment application bills (ap_payapply) and reverses those assignments, with
 * entry row i_srctype telling the two sources apart. Automatic assignment and reversal act only on
 * rows marked INVOICECOLLECT. Automatic assignment flags their invoices for resync and rebuilds
 * links. Automatic reversal flags them too, then runs the nocheckunaudit operation on them and
 * deletes their links. Manual assignment drops invoices already on any payment application, adds
 * entry rows and saves bills and invoices. It then updates the cloud invoice pool and rebuilds
 * links. Manual reversal gathers the ASSIGNINVOICE rows per bill and passes them to the payment
 * application entry delete service. Locking covers the bill ids as well as the invoice ids.
 */
package kd.fi.ap.business.invoice.assign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.business.pojo.InvoiceArticulateBillParam;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

/**
 * description: 付款申请单分配发票
 *
 */
public class ApplyAssignInvoiceServiceImpl extends AbstractAssignInvoiceService {

    @Override
    protected void autoAssign(AssignInvoiceParam assignInvoiceParam) {
        // 自动分配的逻辑：从发票集合抓取的发票已经被分配过了，不需要再进行分配。直接生成botp关系
        logger.info("ApplyAssignInvoiceServiceImpl autoAssign begin.");
        // Automatic assignment adds no entry rows; it works from rows that already exist on the
        // bills.
        List<Long> applyBillIds = assignInvoiceParam.getBillIds();

        DynamicObject[] applyBills = getApplyBills(applyBillIds);

        // 需要保存botp的数据依赖：和AbstractAssignInvoiceService处的一般一个作用
        Map<Long, List<Long>> needSaveBotpMap = new HashMap<>(8);

        // 需要更新同步状态的发票id
        Set<Long> invoiceIds = new HashSet<>(8);

        // Only rows whose i_srctype is INVOICECOLLECT are collected; manually assigned rows are
        // left alone.
        for (DynamicObject applyBill : applyBills) {
            long applyBillId = applyBill.getLong("id");

            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                if (!ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(invRow.getString("i_srctype"))) {
                    continue;
                }
                List<Long> sourceBillIds = needSaveBotpMap.getOrDefault(applyBillId, new ArrayList<>(4));

                sourceBillIds.add(invRow.getLong("invid"));
                needSaveBotpMap.put(applyBillId, sourceBillIds);

                // The set holds each invoice once, even if it sits on several bills.
                invoiceIds.add(invRow.getLong("invid"));
            }
        }

        // Runs before the relation rebuild, so both changes share the outer transaction.
        updateInvoiceSynStatus(invoiceIds);

        // 保存分配关系到BOTP，并且删除原有的关联关系
        createBOTPRelation("ap_payapply", assignInvoiceParam.getBillIds());
    }

    @Override
    protected void handleAssign(AssignInvoiceParam assignInvoiceParam) {
        logger.info("ApplyAssignInvoiceServiceImpl handleAssign begin.");

        // 过滤已经被分配过的发票
        filterErrorInvoice(assignInvoiceParam);

        // 如果参数里无可用的发票，则抛出异常
        if (ObjectUtils.isEmpty(assignInvoiceParam.getInvoiceIds())) {
            // Reached when every passed invoice is already on some payment application, or when
            // none was passed; the exception rolls back the transaction and releases nothing
            // partially saved.
            throw new KDBizException(ResManager.loadKDString("所传发票已经被指定，请重新确认发票。", "ApplyAssignInvoiceServiceImpl_0", "fi-ap-business", new Object[0]));
        }

        List<Long> applyBillIds = assignInvoiceParam.getBillIds();

        // Loaded with entry fields so new rows can be appended and saved on these objects.
        DynamicObject[] applyBills = getApplyBills(applyBillIds);

        // 发票集合
        Map<Long, DynamicObject> invoiceMap = getInvoiceMap(assignInvoiceParam.getInvoiceIds());

        // 没有通过发票补录面板传了补录信息：也就是页面没有check发票集合，直接提交
        if (assignInvoiceParam.getInvoiceBillParams().isEmpty() && assignInvoiceParam.getAsstBillParams().isEmpty()) {
            // With no supplement parameters, every invoice goes onto the first loaded bill; the
            // other bill ids in the parameter get no new rows here.
            DynamicObject applyBill = applyBills[0];
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");

            for (Map.Entry<Long, DynamicObject> entrySet : invoiceMap.entrySet()) {
                DynamicObject invoice = entrySet.getValue();
                long invoiceId = invoice.getLong("id");

                // Appends a row; existing rows on the bill are kept.
                DynamicObject invRow = invEntry.addNew();
                invRow.set("invid", invoiceId);
                invRow.set("i_serialno", invoice.getString("serialno"));

                // The source type is looked up per bill and then per invoice. With map {10: {5:
                // "x"}}, invoice 5 on bill 10 gets "x", and invoice 6 falls back to ASSIGNINVOICE,
                // which handleAntiAssign later selects.
                Map<Long, String> assignInvSrcTypeMap = assignInvoiceParam.getBillAssignInvSrcTypeMap().get(applyBill.getLong("id"));
                if (!ObjectUtils.isEmpty(assignInvSrcTypeMap) && !ObjectUtils.isEmpty(assignInvSrcTypeMap.get(invoiceId))) {
                    invRow.set("i_srctype", assignInvSrcTypeMap.get(invoiceId));
                } else {
                    invRow.set("i_srctype", ApplyInvSrcTypeEnum.ASSIGNINVOICE.getValue());
                }
                // Marks the invoice as used by a payment application; it is saved with the other
                // invoices after the bills.
                invoice.set("businesssource", "ap_payapply");

                // Only invoices with a serial number are flagged for resync, with the time of the
                // change.
                if (!ObjectUtils.isEmpty(invoice.getString("serialno"))) {
                    invoice.set("synstatus", "waitsynchro");
                    invoice.set("changesynstatustime", new Date());
                }
            }

        } else {
            // 补录信息id对应发票id集合的map
            Map<Long, Set<Long>> articulateId4InvIdMap = new HashMap<>(8);
            // 构造补录id对应的发票信息，一对多的关系
            for (InvoiceArticulateBillParam invoiceBillParam : assignInvoiceParam.getInvoiceBillParams()) {
                // Groups invoice ids by articulate id: invoice params (A, 1), (A, 2), (B, 3) give
                // {A: {1, 2}, B: {3}}.
                Set<Long> invoiceIds = articulateId4InvIdMap.getOrDefault(invoiceBillParam.getAccurateArticulateId(), new HashSet<>(8));
                invoiceIds.add(invoiceBillParam.getBillId());
                articulateId4InvIdMap.put(invoiceBillParam.getAccurateArticulateId(), invoiceIds);
            }

            // Maps bills by id so each bill parameter can find its loaded bill.
            Map<Long, DynamicObject> applyBillMap = Arrays.stream(applyBills)
                    .collect(Collectors.toMap(bill -> bill.getLong("id"), Function.identity()));

            // A bill parameter and the invoice parameters sharing its articulate id decide which
            // invoices go onto that bill.
            for (InvoiceArticulateBillParam applyParam : assignInvoiceParam.getAsstBillParams()) {
                DynamicObject applyBill = applyBillMap.get(applyParam.getBillId());
                // Bill ids that did not load are skipped.
                if (applyBill == null) {
                    continue;
                }
                Set<Long> invoiceIds = articulateId4InvIdMap.get(applyParam.getAccurateArticulateId());
                // A bill whose articulate id matches no invoice parameter gets no rows.
                if (ObjectUtils.isEmpty(invoiceIds)) {
                    continue;
                }

                DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");

                for (Long invoiceId : invoiceIds) {
                    DynamicObject invoice = invoiceMap.get(invoiceId);
                    // Invoices that filterErrorInvoice removed, or that did not load, are absent
                    // from invoiceMap and are skipped.
                    if (invoice == null) {
                        continue;
                    }

                    // Same row filling as the branch above, so source type and resync rules match.
                    DynamicObject invRow = invEntry.addNew();
                    invRow.set("invid", invoice.getLong("id"));
                    invRow.set("i_serialno", invoice.getString("serialno"));

                    Map<Long, String> assignInvSrcTypeMap = assignInvoiceParam.getBillAssignInvSrcTypeMap().get(applyBill.getLong("id"));
                    if (!ObjectUtils.isEmpty(assignInvSrcTypeMap) && !ObjectUtils.isEmpty(assignInvSrcTypeMap.get(invoiceId))) {
                        invRow.set("i_srctype", assignInvSrcTypeMap.get(invoiceId));
                    } else {
                        invRow.set("i_srctype", ApplyInvSrcTypeEnum.ASSIGNINVOICE.getValue());
                    }
                    if (!ObjectUtils.isEmpty(invoice.getString("serialno"))) {
                        invoice.set("synstatus", "waitsynchro");
                        invoice.set("changesynstatustime", new Date());
                    }
                }
            }
        }

        // 保存单据
        SaveServiceHelper.save(applyBills);

        // Every loaded invoice is saved, including those that got no new row in the supplement
        // branch.
        SaveServiceHelper.save(invoiceMap.values().toArray(new DynamicObject[0]));

        // 发票修改云发票状态
        InvoiceHelper.ecUpdateCloudInvoicePool(invoiceMap.keySet());

        // 保存关联关系
        createBOTPRelation("ap_payapply", assignInvoiceParam.getBillIds());
    }

    @Override
    protected void autoAntiAssign(AssignInvoiceParam assignInvoiceParam) {
        logger.info("ApplyAssignInvoiceServiceImpl autoAntiAssign begin.");
        // 自动反分配：反审核从发票集合抓取的发票，并删除关联关系
        List<Long> applyBillIds = assignInvoiceParam.getBillIds();

        // Automatic reversal keeps the entry rows and only reverses the invoice audit and the
        // links.
        DynamicObject[] applyBills = getApplyBills(applyBillIds);

        Set<Long> needUnAuditInvoiceIds = new HashSet<>(8);
        // 删除关联关系需要的数据
        List<Map<String, Long>> paramList = new ArrayList<>(32);
        Set<Long> invoiceIds = new HashSet<>(64);
        // Only INVOICECOLLECT rows are collected, each giving one (invoice, bill) pair for link
        // deletion.
        for (DynamicObject applyBill : applyBills) {
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                String iSrcType = invRow.getString("i_srctype");
                long invId = invRow.getLong("invid");
                if (ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(iSrcType)) {
                    needUnAuditInvoiceIds.add(invId);
                    Map<String, Long> paramMap = new HashMap<>(2);
                    paramMap.put("srcBillId", invId);
                    paramMap.put("tarBillId", applyBill.getLong("id"));
                    paramList.add(paramMap);
                    invoiceIds.add(invId);
                }
            }
        }

        // Resync flags are set before the audit reversal, in the same transaction.
        updateInvoiceSynStatus(invoiceIds);

        // 对发票进行反审核
        if (!needUnAuditInvoiceIds.isEmpty()) {
            // The option carries the ishasright variable into the operation.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            // Runs only when at least one collected invoice exists, since an empty id array would
            // have nothing to process.
            OperationResult result = OperationServiceHelper.executeOperate("nocheckunaudit",
                    "ap_invoice", needUnAuditInvoiceIds.toArray(new Long[0]), option);

            // A failed operation result is checked here; anything thrown rolls back the whole
            // reversal, including the resync flags.
            OperationHelper.assertResult(result);
        }

        // 删除关联关系
        for (Map<String, Long> paramMap : paramList) {
            // Links are only deleted here; no new relation is built, unlike autoAssign.
            long srcBillId = paramMap.get("srcBillId");
            long tarBillId = paramMap.get("tarBillId");
            InvoiceHelper.deleteRelation("ap_payapply", tarBillId, srcBillId);
        }
    }

    /**
     * 付款申请单手动反分配逻辑
     *
     * @param assignInvoiceParam 发票分配参数
     */
    @Override
    protected void handleAntiAssign(AssignInvoiceParam assignInvoiceParam) {
        logger.info("ApplyAssignInvoiceServiceImpl handleAntiAssign begin.");
        // 手动反分配的逻辑：找出手动分配的发票分录，交由分录删除服务删除
        List<Long> applyBillIds = assignInvoiceParam.getBillIds();

        DynamicObject[] applyBills = getApplyBills(applyBillIds);

        // 构造key=单据id,value=该单据需要删除分录的发票id集合的map
        Map<Long, Set<Long>> apply4InvoiceMap = new HashMap<>(8);

        // Builds bill id to invoice ids for rows of type ASSIGNINVOICE only, the default type
        // handleAssign writes; INVOICECOLLECT rows are left to autoAntiAssign.
        for (DynamicObject applyBill : applyBills) {
            Long applyId = applyBill.getLong("id");
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                if (ApplyInvSrcTypeEnum.ASSIGNINVOICE.getValue().equals(invRow.getString("i_srctype"))) {

                    Set<Long> deleteInvoiceIds = apply4InvoiceMap.getOrDefault(applyId, new HashSet<>(8));
                    deleteInvoiceIds.add(invRow.getLong("invid"));
                    apply4InvoiceMap.put(applyId, deleteInvoiceIds);
                }
            }
        }

        // Bills with no manually assigned rows need no deletion, so the service is not called.
        if (apply4InvoiceMap.isEmpty()) {
            return;
        }

        // 分录删除参数
        InvEntryDeleteParam entryDeleteParam = new InvEntryDeleteParam();
        // The delete service gets the bill-to-invoice map and does the row removal itself.
        entryDeleteParam.setBill4InvoiceMap(apply4InvoiceMap);

        // 获取付款申请单删除发票分录的服务类
        IInvoiceEntryDeleteService deleteService = (IInvoiceEntryDeleteService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.APPLYDELETEINVROW.getValue());

        // 删除分录行数据
        deleteService.deleteInvoiceRow(entryDeleteParam);
    }

    @Override
    protected void addCtrlControl(AssignInvoiceParam assignInvoiceParam, String bizString) {
        // The invoice lock comes first, then the payment application bill ids are locked under the
        // same bizString.
        super.addCtrlControl(assignInvoiceParam, bizString);
        ConcurrencyCtrlUtil.addCtrlInTX("ap_payapply",
                bizString,
                new HashSet<>(assignInvoiceParam.getBillIds()), false);
    }

    /**
     * Reloads only the three fields it needs; invoices without a serial number are saved
     * unchanged.
     */
    private void updateInvoiceSynStatus(Set<Long> invoiceIds) {
        DynamicObject[] invoices = BusinessDataServiceHelper.load(
                "ap_invoice",
                "synstatus,changesynstatustime,serialno",
                new QFilter[]{new QFilter("id", "in", invoiceIds)});
        for (DynamicObject invoice : invoices) {
            if (!ObjectUtils.isEmpty(invoice.getString("serialno"))) {
                invoice.set("synstatus", "waitsynchro");
                invoice.set("changesynstatustime", new Date());
            }
        }
        SaveServiceHelper.save(invoices);
    }

    // 过滤掉已经成功分配到单据的发票
    private void filterErrorInvoice(AssignInvoiceParam assignInvoiceParam) {
        // Removes ids from the list that getInvoiceIds returns; handleAssign then reads
        // getInvoiceIds again to check what is left.
        List<Long> invoiceIds = assignInvoiceParam.getInvoiceIds();

        DataSet applyDataSet = QueryServiceHelper.queryDataSet("query_apply",
                "ap_payapply",
                "id,inventry.invid",
                new QFilter[]{new QFilter("inventry.invid", "in", invoiceIds)}, "");

        // 表示还没有被分配过
        if (!applyDataSet.hasNext()) {
            applyDataSet.close();
            return;
        }

        // 去除已经被分配过的
        for (Row applyRow : applyDataSet) {
            invoiceIds.remove(applyRow.getLong("inventry.invid"));
        }
        // Closed on both paths so the dataset is not left open.
        applyDataSet.close();
    }

    /**
     * Loads the bills with their invoice entry fields, which the callers read and, in
     * handleAssign, extend and save.
     */
    private DynamicObject[] getApplyBills(List<Long> applyBillIds) {
        return BusinessDataServiceHelper.load("ap_payapply",
                "id,invid,i_serialno,i_srctype,invid",
                new QFilter[]{new QFilter("id", "in", applyBillIds)});
    }
}
