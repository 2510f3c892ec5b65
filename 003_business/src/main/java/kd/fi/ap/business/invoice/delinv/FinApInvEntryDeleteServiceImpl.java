/*
 * Deletes invoice rows from payable bills in the ap_finapbill entity and unwinds everything that
 * depends on those rows. executeDelete first builds a snapshot of each bill's invoice rows,
 * flagged as deleted or partly released. It gathers the ap_matchrecord_verify write-off records
 * tied to those rows and cancels them through the articulate service. During that gathering,
 * partner rows whose used amount drops to zero are flagged for deletion too.
 * afterWriteBackInvAndFin then reloads the bills, rewrites or removes their invoice rows from the
 * flagged snapshot, runs difference adjustment and saves, then unaudits, deletes or re-saves the
 * affected ap_invoice records and reassigns invoices to bills that still hold collected or
 * assigned rows. The FinApInvoiceRowVO objects are shared and mutated across these steps, and the
 * finAp4InvoiceOccupyMap field carries assigned amounts from record gathering to reassignment, so
 * the steps must run in this order.
 */
package kd.fi.ap.business.invoice.delinv;

import java.math.BigDecimal;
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

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAdjustDiffService;
import kd.fi.ap.business.invoice.articulate.IInvoiceArticulateService;
import kd.fi.ap.business.invoice.assign.IAssignInvoiceService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.business.pojo.FinApInvoiceRowVO;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;

/**
 * 应付删票实现类
 */
public class FinApInvEntryDeleteServiceImpl extends AbstractInvEntryDeleteService {

    /**
     * Runs the delete in a fixed order: record cancellation comes first because it returns the
     * flagged row snapshot that the write-back needs. BOTP relations are rebuilt last, only when
     * bills were passed in and the parameter does not ask to keep them.
     */
    @Override
    protected void executeDelete(InvEntryDeleteParam deleteParam, DynamicObject[] bills) {
        logger.info("FinApInvEntryDeleteServiceImpl executeDelete begin.");
        // 解除核销记录并获取删行前的发票明细
        Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap =
            executeUnInvoiceMatch(deleteParam, bills, deleteParam.getBill4InvoiceMap());
        logger.info("FinApInvEntryDeleteServiceImpl executeDelete fin4InvRowMap : " + fin4InvRowMap);
        // 进行删票之后的业务处理
        afterWriteBackInvAndFin(deleteParam, fin4InvRowMap);
        logger.info("FinApInvEntryDeleteServiceImpl executeDelete afterWriteBackInvAndFin end");
        // 处理发票与应付单的BOTP关系
        if (!ObjectUtils.isEmpty(bills) && !deleteParam.isNotDeleteBOTP()) {
            // Runs after the payables have been rewritten and saved, so the relation processing
            // sees the final rows.
            InvoiceHelper.processInvoiceBOTPRelation(bills);
        }
        logger.info("FinApInvEntryDeleteServiceImpl executeDelete constructBillBOTPRelation end.");
        logger.info("FinApInvEntryDeleteServiceImpl executeDelete end.");
    }

    /**
     * Reloads the payables named in the snapshot and applies the flags to their invoice rows. When
     * the operation is a manual difference adjustment or an amount-only release, it just saves
     * them. Otherwise it adjusts differences, saves, writes back the invoices and reassigns
     * invoices. Every write here works from the snapshot flags set while records were gathered.
     */
    private void afterWriteBackInvAndFin(InvEntryDeleteParam deleteParam,
        Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap) {
        logger.info("FinApInvEntryDeleteServiceImpl afterWriteBackInvAndFin begin");
        // 查询应付单数据
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", getFinApSelectors(deleteParam),
            new QFilter[] {new QFilter("id", "in", fin4InvRowMap.keySet())});
        // 回写应付发票明细
        Map<String, Set<Long>> invRowTypeMap = writeBackFinApBill(deleteParam, finApBills, fin4InvRowMap);
        // invRowTypeMap groups the ids of deleted invoice rows by their i_srctype value, and
        // writeBackInvoice uses it to pick the action for each source.
        logger.info("FinApInvEntryDeleteServiceImpl afterWriteBackInvAndFin invRowTypeMap is : " + invRowTypeMap);
        // 手动触发调差或只释放金额时不调差
        if (isHandAdjustDiff(deleteParam.getOperateKey()) || deleteParam.isOnlyReleaseAmt()) {
            // 直接保存
            SaveServiceHelper.save(finApBills);
            // On this path no invoice write-back and no reassignment take place; only the
            // rewritten payable rows are stored.
            return;
        }
        logger.info("FinApInvEntryDeleteServiceImpl executeDelete executeAdjustDiff begin.");
        // 调差
        // 反审核的时候，使用反审核的方式进行调差
        InvoiceAdjustEnum invoiceAdjustEnum =
            isAutoAntiAssign(deleteParam.getOperateKey()) ? InvoiceAdjustEnum.ROLLBACK : InvoiceAdjustEnum.ROLLBACKTHENADJUST;
        // unaudit and unsubmit only roll back earlier adjustments (ROLLBACK); every other operate
        // key rolls back and then adjusts again.
        InvoiceAdjustParam invoiceAdjustParam = new InvoiceAdjustParam(invoiceAdjustEnum);
        invoiceAdjustParam.setOperateKey(deleteParam.getOperateKey());
        // The adjustment service is looked up by its key in the service factory and cast to the
        // concrete type it is called through.
        InvoiceAdjustDiffService adjustDiffService =
            (InvoiceAdjustDiffService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOCIEADJUST.getValue());
        // Adjustment runs on the in-memory bills before they are saved, so the stored values
        // already include it.
        adjustDiffService.executeAdjustDiff(finApBills, invoiceAdjustParam);
        logger.info("FinApInvEntryDeleteServiceImpl executeDelete executeAdjustDiff end.");
        // 保存应付单
        saveFinApBill(deleteParam, finApBills);
        // 获取后续写回发票释放金额和重新分配发票所需的ID
        Map<Long, Set<Long>> billNeedRelease4InvoiceMap = getReturnMap(fin4InvRowMap);
        // billNeedRelease4InvoiceMap is built from the snapshot after all flag changes, so it also
        // lists invoices that were only flagged as a side effect of cancelled write-off records,
        // not just the ones the caller asked to delete.
        logger.info("FinApInvEntryDeleteServiceImpl afterWriteBackInvAndFin billNeedRelease4InvoiceMap is : "
            + billNeedRelease4InvoiceMap);
        // 回写发票
        writeBackInvoice(deleteParam, finApBills, billNeedRelease4InvoiceMap, invRowTypeMap);
        // 获取重新分配发票的应付单ID
        List<Long> needAgainAssignApBillIds =
            getNeedAgainAssignFinApIds(deleteParam, finApBills, billNeedRelease4InvoiceMap);
        // Only non-staged bills that still keep a collected row, or an assigned row during
        // deleteinventry, come back from getNeedAgainAssignFinApIds.
        logger.info("FinApInvEntryDeleteServiceImpl afterWriteBackInvAndFin needAgainAssignApBillIds is : "
            + needAgainAssignApBillIds);
        // 重新分配
        if (!needAgainAssignApBillIds.isEmpty()) {
            logger.info("FinApInvEntryDeleteServiceImpl executeDelete assignInvoiceService begin.");
            AssignInvoiceParam assignInvoiceParam = new AssignInvoiceParam();
            // Collected invoices are always eligible for auto-occupation. Assigned invoices become
            // eligible only when getRecordIdsByNoNeedDeleteInvRow has recorded assigned amounts in
            // finAp4InvoiceOccupyMap during this run.
            Set<String> needAutoOccupySrcTypes = new HashSet<>(2);
            needAutoOccupySrcTypes.add(InvoiceSrcTypeEnum.INVOICECOLLECT.getValue());
            if(!finAp4InvoiceOccupyMap.isEmpty()){
                needAutoOccupySrcTypes.add(InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue());
            }
            // Auto-assign is limited to the listed bills, does not create BOTP links, and receives
            // the recorded per-bill invoice amounts to occupy again.
            assignInvoiceParam.setBillIds(needAgainAssignApBillIds).setAutoAssign(true)
                // 需要重新分配时，只分配发票采集以及需要重新分配的发票
                .setNeedAutoOccupySrcTypes(needAutoOccupySrcTypes)
                // 不生成BOTP关系
                .setCreateBOTP(false).setFinAp4InvoiceOccupyMap(finAp4InvoiceOccupyMap);
            IAssignInvoiceService assignInvoiceService = (IAssignInvoiceService) ArApServiceAPIFactory
                .getService(ApInvoiceServiceEnum.FINAPASSIGNINVOICE.getValue());
            // Reassignment runs after the invoices were written back, so the released amounts are
            // available to it.
            assignInvoiceService.assign(assignInvoiceParam);
            // The map is an instance field, so it is emptied once handed over to keep the next
            // delete on this instance from reusing these amounts.
            finAp4InvoiceOccupyMap.clear();
            logger.info("FinApInvEntryDeleteServiceImpl executeDelete assignInvoiceService end.");
        }
        logger.info("FinApInvEntryDeleteServiceImpl afterWriteBackInvAndFin end");
    }

    /**
     * 删票前，解除
     * 1、需要解除的自己本身及发票核销记录
     * 2、需要解除的发票协同记录及发票核销记录
     * 
     * @param deleteParam deleteParam
     * @param bills bills
     * @param bill4InvoiceMap Key-BillId，Value-删除的发票ID列表
     * @return 键-应付单ID，值-应付单删行前的发票明细行数据
     */
    private Map<Long, List<FinApInvoiceRowVO>> executeUnInvoiceMatch(InvEntryDeleteParam deleteParam,
        DynamicObject[] bills, Map<Long, Set<Long>> bill4InvoiceMap) {
        logger.info("FinApInvEntryDeleteServiceImpl executeUnInvoiceMatch begin.");
        // 键-应付单ID，值-应付单删行前的发票明细行数据
        Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap =
            getFin4InvRowMap(bills, bill4InvoiceMap, deleteParam.getOperateKey());
        // 需要解除的应付单上发票明细
        Map<Long, List<FinApInvoiceRowVO>> needUnArticulateFin4InvRowMap = new HashMap<>(8);
        // Decides per bill whether its records are cancelled. The delete operate key excludes
        // every bill. deleteinventry excludes bills in status A and keeps the others. Any other
        // key keeps all bills. For example, deleteinventry on a bill in status C puts that bill in
        // the map.
        for (DynamicObject bill : bills) {
            if (!"delete".equals(deleteParam.getOperateKey()) && (!"deleteinventry".equals(deleteParam.getOperateKey())
                || !"A".equals(bill.getString("billstatus")))) {
                // 删除操作或暂存单据删票时不需要解除
                // 需要解除单据上的所有明细
                long billId = bill.getLong("id");
                // The lists put here are the same objects held in fin4InvRowMap, so flags changed
                // while records are gathered also show in the snapshot this method returns.
                needUnArticulateFin4InvRowMap.put(billId, fin4InvRowMap.getOrDefault(billId, new ArrayList<>(2)));
            }
        }
        logger.info("FinApInvEntryDeleteServiceImpl executeUnInvoiceMatch needUnArticulateFin4InvRowMap is : "
            + needUnArticulateFin4InvRowMap);
        // 取消发票核销协同记录
        List<Long> needUnArticulateRecordIds =
            getNeedUnArticulateRecordIds(deleteParam, bills, needUnArticulateFin4InvRowMap);
        logger.info("FinApInvEntryDeleteServiceImpl executeUnInvoiceMatch needUnArticulateRecordIds : "
            + needUnArticulateRecordIds);
        // The articulate service is called only when at least one record id was found.
        if (!needUnArticulateRecordIds.isEmpty()) {
            IInvoiceArticulateService articulateService = (IInvoiceArticulateService) ArApServiceAPIFactory
                .getService(ApInvoiceServiceEnum.INVOICEARTICULATEFINAP.getValue());
            articulateService.unArticulate(needUnArticulateRecordIds);
            logger.info("FinApInvEntryDeleteServiceImpl executeUnInvoiceMatch end.");
        }
        // Returns the full snapshot, including bills left out of cancellation, with every flag
        // change made during record gathering.
        return fin4InvRowMap;
    }

    /**
     * 获取需要取消发票核销协同的记录ID列表
     * 
     * @param deleteParam 删除参数
     * @param bills 要删除的应付单列表
     * @param fin4InvRowMap 键-应付单ID，值-应付单删行前的发票明细行数据
     */
    protected List<Long> getNeedUnArticulateRecordIds(InvEntryDeleteParam deleteParam, DynamicObject[] bills,
        Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap) {
        // An empty map, as with the delete operate key, means no record is cancelled and no other
        // query runs.
        if (fin4InvRowMap.isEmpty()) {
            return new ArrayList<>(2);
        }
        // 只要涉及到的核销记录都需要删除
        Set<Long> needUnArticulateRecordIds = new HashSet<>(64);
        // 所有需要释放的发票ID
        Set<Long> allNeedReleaseAmtInvoiceIds = new HashSet<>(8);
        // 没有发票明细的应付单ID列表
        List<Long> maybeWriteOffFinApIds = new ArrayList<>(8);
        // 遍历
        for (Map.Entry<Long, List<FinApInvoiceRowVO>> entrySet : fin4InvRowMap.entrySet()) {
            // Bills without invoice rows get an empty list from getFin4InvRowMap, so they are
            // routed to the payable-against-payable lookup instead.
            List<FinApInvoiceRowVO> invoiceRowVOS = entrySet.getValue();
            // 应付单没有发票明细时，记录该应付单的ID
            if (ObjectUtils.isEmpty(invoiceRowVOS)) {
                maybeWriteOffFinApIds.add(entrySet.getKey());
                continue;
            }
            for (FinApInvoiceRowVO invoiceRowVO : invoiceRowVOS) {
                // Only rows flagged deleted seed the invoice lookups; rows merely marked for
                // release do not.
                if (invoiceRowVO.isDeleteRow()) {
                    allNeedReleaseAmtInvoiceIds.add(invoiceRowVO.getInvId());
                }
            }
        }
        // Organisations are taken from every bill passed in, not only the bills in the map, and
        // every record query below is limited to them.
        Set<Long> orgIds =
            Arrays.stream(bills).map(bill -> bill.getLong("org.id")).collect(Collectors.toSet());
        // 获取本身存在的核销
        needUnArticulateRecordIds.addAll(getFinApSelfArticulate(maybeWriteOffFinApIds, orgIds));
        logger.info("FinApInvEntryDeleteServiceImpl getFinApSelfArticulate needUnArticulateRecordIds is : "
            + needUnArticulateRecordIds);
        // With no deleted invoice rows, only the payable-against-payable records of rowless bills
        // are cancelled, and the zero-sum and self-match steps are skipped.
        if (allNeedReleaseAmtInvoiceIds.isEmpty()) {
            return new ArrayList<>(needUnArticulateRecordIds);
        }
        // 获取该应付单关联发票协同的核销记录
        getRecordIdsByInvoiceArticulateFin(orgIds, fin4InvRowMap, allNeedReleaseAmtInvoiceIds,
            needUnArticulateRecordIds);
        // The invoice-to-payable lookup has already run by this point and may have lowered used
        // amounts or flagged partner rows; the invoice-to-invoice lookup comes next.
        logger.info("FinApInvEntryDeleteServiceImpl getRecordIdsByInvoiceArticulateFin needUnArticulateRecordIds is : "
            + needUnArticulateRecordIds);
        // 获取该发票自己核销的发票核销自己的记录
        getRecordIdsByInvoiceSelf(orgIds, fin4InvRowMap, allNeedReleaseAmtInvoiceIds, needUnArticulateRecordIds);
        logger.info("FinApInvEntryDeleteServiceImpl getRecordIdsByInvoiceSelf needUnArticulateRecordIds is : "
            + needUnArticulateRecordIds);
        // Second pass: for each bill, sums the nonzero used amounts of the rows still kept. If
        // they cancel out, for example rows of 100 and -100 next to a deleted row, the sum is 0
        // and both rows are flagged deleted as well. If every kept row is zero, the sum stays null
        // and nothing is flagged.
        Set<Long> restReleaseAmtInvoiceIds = new HashSet<>(8);
        // 遍历所有单据上的发票，判断未删除的发票使用金额合计是否为0
        for (Map.Entry<Long, List<FinApInvoiceRowVO>> entrySet : fin4InvRowMap.entrySet()) {
            List<FinApInvoiceRowVO> invoiceRowVOS = entrySet.getValue();
            // 未删行的发票使用的金额
            BigDecimal restInvUseAmt = null;
            // 未删行的发票ID
            Set<Long> restInvoiceIds = new HashSet<>(8);
            for (FinApInvoiceRowVO invoiceRowVO : invoiceRowVOS) {
                // 不是删除行且使用金额不为0
                if (!invoiceRowVO.isDeleteRow() && BigDecimal.ZERO.compareTo(invoiceRowVO.getiUseAmt()) != 0) {
                    // Starting from null rather than zero is what separates "no nonzero kept rows"
                    // from "kept rows summing to zero".
                    restInvUseAmt =
                        restInvUseAmt == null/* null-第一次 */ ? invoiceRowVO.getiUseAmt()
                            : restInvUseAmt.add(invoiceRowVO.getiUseAmt());
                    restInvoiceIds.add(invoiceRowVO.getInvId());
                }
            }
            // 未删除行的使用金额合计为0
            if (restInvUseAmt != null && restInvUseAmt.compareTo(BigDecimal.ZERO) == 0) {
                // 重新标记这些发票需要删除
                for (FinApInvoiceRowVO invoiceRowVO : invoiceRowVOS) {
                    // Matches by invoice id, so every row carrying an id that was counted is
                    // flagged, together with its invoice.
                    if (restInvoiceIds.contains(invoiceRowVO.getInvId())) {
                        restReleaseAmtInvoiceIds.add(invoiceRowVO.getInvId());
                        // 标记为删除行，后续都需要删除
                        invoiceRowVO.setDeleteRow(true);
                    }
                }
            }
        }
        logger.info("FinApInvEntryDeleteServiceImpl getNeedUnArticulateRecordIds restReleaseAmtInvoiceIds is : "
            + needUnArticulateRecordIds);
        // Reruns both invoice lookups only for the invoices flagged in the zero-sum pass, so the
        // records already gathered are not queried again.
        if (!restReleaseAmtInvoiceIds.isEmpty()) {
            // 如果存在需要删除的发票
            // 获取这些发票对应的发票协同记录
            getRecordIdsByInvoiceArticulateFin(orgIds, fin4InvRowMap, restReleaseAmtInvoiceIds,
                needUnArticulateRecordIds);
            logger.info("FinApInvEntryDeleteServiceImpl getRecordIdsByInvoiceArticulateFin needUnArticulateRecordIds is : "
                + needUnArticulateRecordIds);
            // 获取这些发票对应的发票核销记录
            getRecordIdsByInvoiceSelf(orgIds, fin4InvRowMap, restReleaseAmtInvoiceIds, needUnArticulateRecordIds);
            logger.info("FinApInvEntryDeleteServiceImpl getRecordIdsByInvoiceSelf needUnArticulateRecordIds is : "
                + needUnArticulateRecordIds);
        }
        // 处理应付单核销应付单及发票核销发票的记录
        processBillSelfRecordIds(orgIds, fin4InvRowMap, needUnArticulateRecordIds);
        logger.info("FinApInvEntryDeleteServiceImpl processBillSelfRecordIds needUnArticulateRecordIds is : "
            + needUnArticulateRecordIds);
        // Outside amount-only release, rows that stay on the bill but come from invoice
        // collection, or from assignment during deleteinventry, also have their records cancelled.
        // This step also fills finAp4InvoiceOccupyMap.
        if (!deleteParam.isOnlyReleaseAmt()) {
            // 处理不需要删除的发票行的相关记录
            needUnArticulateRecordIds
                .addAll(getRecordIdsByNoNeedDeleteInvRow(deleteParam, bills, fin4InvRowMap));
            logger.info("FinApInvEntryDeleteServiceImpl getRecordIdsByNoNeedDeleteInvRow needUnArticulateRecordIds is : "
                + needUnArticulateRecordIds);
        }
        // The set removes ids found by more than one lookup before the list is returned.
        return new ArrayList<>(needUnArticulateRecordIds);
    }

    /**
     * 获取应付单自己核销自己的记录ID
     * 
     * @param maybeWriteOffFinApIds 可能核销的应付单ID
     * @param orgIds 应付单的组织ID列表
     * @return 自己核销自己的核销记录ID
     */
    private Set<Long> getFinApSelfArticulate(List<Long> maybeWriteOffFinApIds, Set<Long> orgIds) {
        // 自己本身的核销记录
        Set<Long> needUnArticulateRecordIds = new HashSet<>(8);
        // With no rowless bills, both queries are skipped and an empty set is returned.
        if (!maybeWriteOffFinApIds.isEmpty()) {
            // 同一个组织ID
            QFilter filter = new QFilter("org", "in", orgIds);
            // 自己核销自己
            filter.and(new QFilter("writeofftypeid", "=", Long.valueOf(1893666267970144256L)));
            // 应付单作为主核销应付
            DataSet asMainRecordDataSet = QueryServiceHelper.queryDataSet("query_record_as_mian",
                "ap_matchrecord_verify", "id",
                new QFilter[] {filter, new QFilter("entry.billid", "in", maybeWriteOffFinApIds)}, "");
            // 应付单作为辅助核销应付
            DataSet asAssRecordDataSet = QueryServiceHelper.queryDataSet("query_record_as_ass",
                "ap_matchrecord_verify", "id", new QFilter[] {filter,
                    new QFilter("entry.assbillid", "in", maybeWriteOffFinApIds)},
                "");
            // The bill may be the main or the assistant side of a record, so both queries are run;
            // distinct collapses a record found by both.
            DataSet recordDataSet = asMainRecordDataSet.union(asAssRecordDataSet).distinct();
            for (Row row : recordDataSet) {
                needUnArticulateRecordIds.add(row.getLong("id"));
            }
        }
        return needUnArticulateRecordIds;
    }

    /**
     * 获得这些应付单以及指定的发票发生的发票核销应付生成的核销记录
     * 
     * @param orgIds 组织ID列表
     * @param fin4InvRowMap 应付单ID与其发票明细
     * @param allNeedReleaseAmtInvoiceIds 需要释放金额的发票ID列表
     * @param needUnArticulateRecordIds 结果
     */
    private void getRecordIdsByInvoiceArticulateFin(Set<Long> orgIds,
        Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap, Set<Long> allNeedReleaseAmtInvoiceIds,
        Set<Long> needUnArticulateRecordIds) {
        // 主核销为发票，辅助核销为应付单
        String selectors =
            "id,wfseq,entry.billtype,entry.billid,entry.assbilltype,entry.assbillid,entry.matchamt,entry.assmatchamt";
        // Finds records of the type labelled invoice-to-payable in this class, with a released
        // invoice as the main side and one of the snapshot's bills as the assistant side.
        QFilter filter = new QFilter("entry.billid", "in", allNeedReleaseAmtInvoiceIds);
        filter.and(new QFilter("entry.assbillid", "in", fin4InvRowMap.keySet()));
        filter.and(new QFilter("writeofftypeid", "=", Long.valueOf(1893667005572058112L)));
        filter.and(new QFilter("org", "in", orgIds));
        DataSet invMatchFinRecords = QueryServiceHelper
            .queryDataSet("query_finap_match", "ap_matchrecord_verify", selectors,
                new QFilter[] {filter}, "");
        // No such record means nothing to cancel and no change to any row.
        if (!invMatchFinRecords.hasNext()) {
            return;
        }
        // Maps "billId_invoiceId" to that record's wfseq. If several records share a key, the last
        // one read wins.
        Map<String, String> wfSeq4InvoiceMap = new HashMap<>(8);
        // 1、按照流水号与发票ID、应付单ID，获取对应的业务关系
        for (Row record : invMatchFinRecords) {
            Long recordId = record.getLong("id");
            // Records already chosen by an earlier lookup are skipped, so they also do not add a
            // wfseq.
            if (needUnArticulateRecordIds.contains(recordId)) {
                // 已经是需要被删除的则不处理
                continue;
            }
            String wfSeq = record.getString("wfseq");
            Long invoiceId = record.getLong("entry.billid");
            Long finApBillId = record.getLong("entry.assbillid");
            // A bill whose rows are missing from the given map contributes no record.
            List<FinApInvoiceRowVO> invoiceRowVOS = fin4InvRowMap.get(finApBillId);
            if (ObjectUtils.isEmpty(invoiceRowVOS)) {
                continue;
            }
            // 查找删除行对应的核销记录
            for (FinApInvoiceRowVO invoiceRowVO : invoiceRowVOS) {
                // A record is taken only when the bill's row for that invoice is flagged deleted;
                // records of released but kept rows stay.
                if (invoiceRowVO.isDeleteRow() && invoiceRowVO.getInvId() == invoiceId) {
                    String key = finApBillId + "_" + invoiceId;
                    wfSeq4InvoiceMap.put(key, wfSeq);
                    needUnArticulateRecordIds.add(recordId);
                }
            }
        }
        logger.info("FinApInvEntryDeleteServiceImpl getRecordIdsByInvoiceArticulateFin wfSeq4InvoiceMap is : "
            + wfSeq4InvoiceMap);
        // 2、根据流水号查询同一流水下发票核销发票的记录
        QFilter sameSeqFilter = new QFilter("wfseq", "in", wfSeq4InvoiceMap.values());
        // Loads invoice-to-invoice records written under the same wfseq values, leaving out
        // records whose main and assistant ids are equal.
        sameSeqFilter.and(new QFilter("writeofftypeid", "=", Long.valueOf(1893666802358029312L)));
        sameSeqFilter.and(new QFilter("org", "in", orgIds));
        // 排除主辅单据相同的记录
        sameSeqFilter.and(QFilter.of("entry.billid != entry.assbillid"));
        DataSet sameSeqRecordDataSet = QueryServiceHelper
            .queryDataSet("query_same_seq", "ap_matchrecord_verify", selectors,
                new QFilter[] {sameSeqFilter}, "");
        // With no such records, only the invoice-to-payable records found above are returned.
        if (sameSeqRecordDataSet.hasNext()) {
            // 同一流水号（wfSeq）下的发票核销发票的所有关系
            // 键-业务流水号，值-发票在该业务流水号下的关系
            Map<String, Map<Long, List<Map<Long, Long>>>> sameSeqInvSelf4RecordIdMap = new HashMap<>(8);
            // 发票在核销记录上的金额
            Map<String, BigDecimal> invRecord4MatchAmtMap = new HashMap<>(16);
            for (Row record : sameSeqRecordDataSet) {
                Long recordId = record.getLong("id");
                if (needUnArticulateRecordIds.contains(recordId)) {
                    // 已标记删除的记录不处理
                    continue;
                }
                String wfSeq = record.getString("wfseq");
                Long mainInvId = record.getLong("entry.billid");
                BigDecimal mainMatchAmt = record.getBigDecimal("entry.matchamt");
                Long asstInvId = record.getLong("entry.assbillid");
                BigDecimal asstMatchAmt = record.getBigDecimal("entry.assmatchamt");
                // 键-发票ID，值-和该发票关联的发票及核销记录信息
                Map<Long, List<Map<Long, Long>>> invSelf4RecordIdMap =
                    sameSeqInvSelf4RecordIdMap.getOrDefault(wfSeq, new HashMap<>(8));
                // main <-> ass
                List<Map<Long, Long>> asstInvoice4RecordMaps =
                    invSelf4RecordIdMap.getOrDefault(mainInvId, new ArrayList<>(8));
                // Each record is stored in both directions as a single-entry map. For example,
                // record 7 with main 11 and assistant 12 gives 11 -> [{12:7}] and 12 -> [{11:7}],
                // so either invoice finds its partner and the record.
                Map<Long, Long> asstInvoice4RecordMap = new HashMap<>(4);
                asstInvoice4RecordMap.put(asstInvId, recordId);
                asstInvoice4RecordMaps.add(asstInvoice4RecordMap);
                invSelf4RecordIdMap.put(mainInvId, asstInvoice4RecordMaps);
                // ass <-> main
                List<Map<Long, Long>> mainInvoice4RecordMaps =
                    invSelf4RecordIdMap.getOrDefault(asstInvId, new ArrayList<>(8));
                Map<Long, Long> mainInvoice4RecordMap = new HashMap<>(4);
                mainInvoice4RecordMap.put(mainInvId, recordId);
                mainInvoice4RecordMaps.add(mainInvoice4RecordMap);
                invSelf4RecordIdMap.put(asstInvId, mainInvoice4RecordMaps);
                sameSeqInvSelf4RecordIdMap.put(wfSeq, invSelf4RecordIdMap);
                // Amounts are kept per side under "recordId_invoiceId": the main invoice gets
                // matchamt and the assistant gets assmatchamt.
                invRecord4MatchAmtMap.put(recordId + "_" + mainInvId, mainMatchAmt);
                invRecord4MatchAmtMap.put(recordId + "_" + asstInvId, asstMatchAmt);
            }
            logger.info("FinApInvEntryDeleteServiceImpl getRecordIdsByInvoiceArticulateFin sameSeqInvSelf4RecordIdMap is : "
                + sameSeqInvSelf4RecordIdMap);
            logger.info("FinApInvEntryDeleteServiceImpl getRecordIdsByInvoiceArticulateFin invRecord4MatchAmtMap is : "
                + invRecord4MatchAmtMap);
            // 3、同时处理应付单上与该关系相关的发票
            for (Map.Entry<Long, List<FinApInvoiceRowVO>> entrySet : fin4InvRowMap.entrySet()) {
                // For each deleted row with a known wfseq, collects every invoice-to-invoice
                // record linking that invoice to a partner, and lowers the partner row's used
                // amount on the same bill. For example, a partner at 300 with a match amount of
                // 100 becomes 200 and is marked for release, while a partner at 100 drops to 0 and
                // is flagged deleted.
                Long finApBillId = entrySet.getKey();
                List<FinApInvoiceRowVO> invoiceRowVOS = entrySet.getValue();
                // Collectors.toMap throws on duplicate keys, so each bill is expected to list an
                // invoice id only once.
                Map<Long, FinApInvoiceRowVO> invoiceRowVOMap = invoiceRowVOS.stream()
                    .collect(Collectors.toMap(FinApInvoiceRowVO::getInvId, Function.identity()));
                for (FinApInvoiceRowVO invoiceRowVO : invoiceRowVOS) {
                    if (!invoiceRowVO.isDeleteRow()) {
                        continue;
                    }
                    // The key is built the same way as in the first step, so only rows that
                    // produced a record there are followed.
                    String wfSeq = wfSeq4InvoiceMap.get(finApBillId + "_" + invoiceRowVO.getInvId());
                    if (ObjectUtils.isEmpty(wfSeq)) {
                        continue;
                    }
                    Map<Long, List<Map<Long, Long>>> invSelf4RecordIdMap = sameSeqInvSelf4RecordIdMap.get(wfSeq);
                    if (ObjectUtils.isEmpty(invSelf4RecordIdMap)
                        || invSelf4RecordIdMap.get(invoiceRowVO.getInvId()) == null) {
                        continue;
                    }
                    // 相关的发票
                    List<Map<Long, Long>> otherInvoice4RecordMaps = invSelf4RecordIdMap.get(invoiceRowVO.getInvId());
                    // 将相关发票对应的核销记录ID加到要删除的列表中
                    for (Map<Long, Long> otherInvoice4RecordMap : otherInvoice4RecordMaps) {
                        for (Map.Entry<Long, Long> innerEntry : otherInvoice4RecordMap.entrySet()) {
                            Long otherInvId = innerEntry.getKey();
                            Long recordId = innerEntry.getValue();
                            // The partner's record is cancelled even when the partner is not on
                            // this bill; only the amount update needs the partner row.
                            needUnArticulateRecordIds.add(recordId);
                            // 关联发票已是删除行时不处理
                            FinApInvoiceRowVO otherInvoiceRow = invoiceRowVOMap.get(otherInvId);
                            // Partner rows already flagged deleted, or absent from this bill, keep
                            // their amount.
                            if (otherInvoiceRow != null && !otherInvoiceRow.isDeleteRow()) {
                                BigDecimal matchAmt = invRecord4MatchAmtMap.get(recordId + "_" + otherInvId);
                                // 计算剩余使用金额
                                BigDecimal newIUseAmt = otherInvoiceRow.getiUseAmt().subtract(matchAmt);
                                // compareTo ignores scale, so a result of 0.00 also counts as zero
                                // and flags the row.
                                if (BigDecimal.ZERO.compareTo(newIUseAmt) == 0) {
                                    // 剩余使用金额为0，标记为删除行
                                    otherInvoiceRow.setDeleteRow(true);
                                } else {
                                    // 重新设置，并标记为需要释放金额
                                    otherInvoiceRow.setiUseAmt(newIUseAmt).setReleaseAmt(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据需要释放的发票列表，获得发票核销发票的核销记录
     *
     * @param orgIds 组织ID
     * @param fin4InvRowMap 应付单到发票的明细映射
     * @param allNeedReleaseAmtInvoiceIds 需要释放的发票ID列表
     * @param needUnArticulateRecordIds 核销记录结果
     */
    private void getRecordIdsByInvoiceSelf(Set<Long> orgIds, Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap,
        Set<Long> allNeedReleaseAmtInvoiceIds, Set<Long> needUnArticulateRecordIds) {
        // Handles invoice-to-invoice records directly, without first going through an
        // invoice-to-payable record.
        String selectors =
            "id,wfseq,entry.billtype,entry.billid,entry.assbilltype,entry.assbillid,entry.matchamt,entry.assmatchamt";
        // main <-> ass
        QFilter filter = new QFilter("entry.assbillid", "in", allNeedReleaseAmtInvoiceIds);
        // 发票核销发票
        filter.and(new QFilter("writeofftypeid", "=", Long.valueOf(1893666802358029312L)));
        // 过滤掉核销本身的记录
        filter.and(QFilter.of("entry.billid != entry.assbillid"));
        filter.and(new QFilter("org", "in", orgIds));
        // A released invoice can sit on either side of an invoice-to-invoice record, so one query
        // looks for it as assistant and the next as main. Both leave out records that pair an id
        // with itself and stay within the given organisations.
        DataSet invMainSelfRecords = QueryServiceHelper
            .queryDataSet("query_invself_match", "ap_matchrecord_verify", selectors,
                new QFilter[] {filter}, "");
        // ass <-> main
        QFilter asstFilter = new QFilter("entry.billid", "in", allNeedReleaseAmtInvoiceIds);
        asstFilter.and(new QFilter("writeofftypeid", "=", Long.valueOf(1893666802358029312L)));
        asstFilter.and(QFilter.of("entry.billid != entry.assbillid"));
        asstFilter.and(new QFilter("org", "in", orgIds));
        DataSet invAsstSelfRecords = QueryServiceHelper
            .queryDataSet("query_invself_match", "ap_matchrecord_verify", selectors,
                new QFilter[] {asstFilter}, "");
        // The two result sets are joined with distinct. A record with released invoices on both
        // sides is therefore read once.
        DataSet invoiceSelfMatchRecordDataSet = invMainSelfRecords.union(invAsstSelfRecords).distinct();
        // When neither side matches, no row or record set is touched.
        if (!invoiceSelfMatchRecordDataSet.hasNext()) {
            // 核销记录上不存在需要删除的发票
            return;
        }
        // wfseq -> invoice -> list of {partner invoice: record id}, built in both directions like
        // the same-flow map in getRecordIdsByInvoiceArticulateFin.
        Map<String, Map<Long, List<Map<Long, Long>>>> sameWfSeqInvSelfMatch4RecordIdMap = new HashMap<>(8);
        // 一张发票所涉及的业务流水号的集合
        Map<Long, Set<String>> inv4WfSeqMap = new HashMap<>(16);
        // 发票在每条核销记录上的金额
        Map<String, BigDecimal> invoice4RecordAmtMap = new HashMap<>(16);
        for (Row record : invoiceSelfMatchRecordDataSet) {
            String wfSeq = record.getString("wfseq");
            Long recordId = record.getLong("id");
            // Records already chosen are left out of every map, so they neither reduce amounts nor
            // add a wfseq.
            if (needUnArticulateRecordIds.contains(recordId)) {
                continue;
            }
            Long mainBillId = record.getLong("entry.billid");
            BigDecimal mainMatchAmt = record.getBigDecimal("entry.matchamt");
            Long assBillId = record.getLong("entry.assbillid");
            BigDecimal asstMatchAmt = record.getBigDecimal("entry.assmatchamt");
            Map<Long, List<Map<Long, Long>>> invoiceSelfMatch4RecordIdMap =
                sameWfSeqInvSelfMatch4RecordIdMap.getOrDefault(wfSeq, new HashMap<>(16));
            // main -> ass
            List<Map<Long, Long>> asst4RecordIdMaps =
                invoiceSelfMatch4RecordIdMap.getOrDefault(mainBillId, new ArrayList<>(8));
            // Both directions are recorded so that a deleted invoice on either side finds its
            // partner.
            Map<Long, Long> asst4RecordIdMap = new HashMap<>(2);
            asst4RecordIdMap.put(assBillId, recordId);
            asst4RecordIdMaps.add(asst4RecordIdMap);
            invoiceSelfMatch4RecordIdMap.put(mainBillId, asst4RecordIdMaps);

            // ass -> main
            List<Map<Long, Long>> main4RecordIdMaps =
                invoiceSelfMatch4RecordIdMap.getOrDefault(assBillId, new ArrayList<>(8));
            Map<Long, Long> main4RecordIdMap = new HashMap<>(2);
            main4RecordIdMap.put(mainBillId, recordId);
            main4RecordIdMaps.add(main4RecordIdMap);
            invoiceSelfMatch4RecordIdMap.put(assBillId, main4RecordIdMaps);
            sameWfSeqInvSelfMatch4RecordIdMap.put(wfSeq, invoiceSelfMatch4RecordIdMap);
            // Only released invoices get their wfseqs recorded; the final pass walks these per
            // invoice.
            if (allNeedReleaseAmtInvoiceIds.contains(mainBillId)) {
                Set<String> wfSeqs = inv4WfSeqMap.getOrDefault(mainBillId, new HashSet<>(4));
                wfSeqs.add(wfSeq);
                inv4WfSeqMap.put(mainBillId, wfSeqs);
            }
            if (allNeedReleaseAmtInvoiceIds.contains(assBillId)) {
                Set<String> wfSeqs = inv4WfSeqMap.getOrDefault(assBillId, new HashSet<>(4));
                wfSeqs.add(wfSeq);
                inv4WfSeqMap.put(assBillId, wfSeqs);
            }
            // Same per-side amount keys as in getRecordIdsByInvoiceArticulateFin, read later to
            // reduce a partner's used amount.
            invoice4RecordAmtMap.put(recordId + "_" + mainBillId, mainMatchAmt);
            invoice4RecordAmtMap.put(recordId + "_" + assBillId, asstMatchAmt);
        }
        logger.info("FinApInvEntryDeleteServiceImpl getRecordIdsByInvoiceSelf sameWfSeqInvSelfMatch4RecordIdMap is : "
            + sameWfSeqInvSelfMatch4RecordIdMap);
        logger.info("FinApInvEntryDeleteServiceImpl getRecordIdsByInvoiceSelf inv4WfSeqMap is : " + inv4WfSeqMap);
        logger.info("FinApInvEntryDeleteServiceImpl getRecordIdsByInvoiceSelf invoice4RecordAmtMap is : "
            + invoice4RecordAmtMap);
        // 再获取同一流水号下发票核销应付单的记录
        QFilter finApFilter = new QFilter("wfseq", "in", sameWfSeqInvSelfMatch4RecordIdMap.keySet());
        // Loads invoice-to-payable records under those wfseqs with no invoice filter, so links of
        // any invoice in those flows are read. They are then narrowed by bill and invoice in the
        // final pass.
        finApFilter.and(new QFilter("writeofftypeid", "=", Long.valueOf(1893667005572058112L)));
        finApFilter.and(new QFilter("org", "in", orgIds));
        DataSet invoiceMatchFinApDataSet = QueryServiceHelper
            .queryDataSet("query_invoice_match_finap", "ap_matchrecord_verify", selectors,
                new QFilter[] {finApFilter}, "");
        // 键-应付单ID，值-相同的业务流水号的业务关系
        Map<Long, Map<String, List<Map<Long, Long>>>> finAp4SameSeqInvRecordIdMap = new HashMap<>(8);
        // Builds bill -> wfseq -> list of {invoice: record id}, taken from the assistant and main
        // ids of each invoice-to-payable record.
        for (Row record : invoiceMatchFinApDataSet) {
            Long recordId = record.getLong("id");
            if (needUnArticulateRecordIds.contains(recordId)) {
                // 该核销记录已经被标记为删除
                continue;
            }
            String wfSeq = record.getString("wfseq");
            Long invoiceId = record.getLong("entry.billid");
            Long finApBillId = record.getLong("entry.assbillid");
            Map<String, List<Map<Long, Long>>> sameSeq4InvRecordIdMap =
                finAp4SameSeqInvRecordIdMap.getOrDefault(finApBillId, new HashMap<>(8));
            List<Map<Long, Long>> invRecordIdMaps =
                sameSeq4InvRecordIdMap.getOrDefault(wfSeq, new ArrayList<>(8));
            Map<Long, Long> invRecordIdMap = new HashMap<>(2);
            invRecordIdMap.put(invoiceId, recordId);
            invRecordIdMaps.add(invRecordIdMap);
            sameSeq4InvRecordIdMap.put(wfSeq, invRecordIdMaps);
            finAp4SameSeqInvRecordIdMap.put(finApBillId, sameSeq4InvRecordIdMap);
        }
        logger.info("FinApInvEntryDeleteServiceImpl getRecordIdsByInvoiceSelf finAp4SameSeqInvRecordIdMap is : "
            + finAp4SameSeqInvRecordIdMap);
        // 遍历所有单据，根据需要删除的发票标记对应的核销记录需要删除
        for (Map.Entry<Long, List<FinApInvoiceRowVO>> entrySet : fin4InvRowMap.entrySet()) {
            // Final pass: for each deleted row, walks each wfseq of its invoice, cancels the
            // invoice-to-invoice records with partners on the same bill, reduces those partners'
            // amounts, and then cancels the same flow's invoice-to-payable record for this bill
            // and invoice.
            Long finApBillId = entrySet.getKey();
            List<FinApInvoiceRowVO> invoiceRowVOS = entrySet.getValue();
            Map<Long, FinApInvoiceRowVO> invoiceRowVOMap = invoiceRowVOS.stream()
                .collect(Collectors.toMap(FinApInvoiceRowVO::getInvId, Function.identity()));
            // 相同的业务流水号的关联关系
            Map<String, List<Map<Long, Long>>> sameSeq4InvRecordIdMap = finAp4SameSeqInvRecordIdMap.get(finApBillId);
            // Only rows flagged deleted start this walk; partners flagged here change their flag
            // in the shared list.
            for (FinApInvoiceRowVO invoiceRowVO : invoiceRowVOS) {
                if (!invoiceRowVO.isDeleteRow()) {
                    // 只处理需要删除的发票
                    continue;
                }
                // 发票涉及的流水号
                Set<String> wfSeqs = inv4WfSeqMap.get(invoiceRowVO.getInvId());
                // A deleted invoice with no invoice-to-invoice record in the query has nothing to
                // follow.
                if (ObjectUtils.isEmpty(wfSeqs)) {
                    continue;
                }
                for (String wfSeq : wfSeqs) {
                    // 该流水号下发票核销发票的记录
                    Map<Long, List<Map<Long, Long>>> invoiceSelfMatch4RecordIdMap =
                        sameWfSeqInvSelfMatch4RecordIdMap.get(wfSeq);
                    if (ObjectUtils.isEmpty(invoiceSelfMatch4RecordIdMap)) {
                        continue;
                    }
                    // 与该发票相关的发票的核销记录
                    List<Map<Long, Long>> otherInv4RecordIdMaps =
                        invoiceSelfMatch4RecordIdMap.get(invoiceRowVO.getInvId());
                    if (ObjectUtils.isEmpty(otherInv4RecordIdMaps)) {
                        continue;
                    }
                    // 遍历相关发票的核销记录
                    for (Map<Long, Long> otherInv4RecordIdMap : otherInv4RecordIdMaps) {
                        // 只有一条记录
                        for (Map.Entry<Long, Long> innerEntry : otherInv4RecordIdMap.entrySet()) {
                            Long otherInvId = innerEntry.getKey();
                            Long recordId = innerEntry.getValue();
                            // 相关的发票的信息
                            FinApInvoiceRowVO otherInvoiceRowVo = invoiceRowVOMap.get(otherInvId);
                            // Unlike getRecordIdsByInvoiceArticulateFin, a partner absent from
                            // this bill leaves its record uncancelled here, because the continue
                            // skips the add below.
                            if (otherInvoiceRowVo == null) {
                                // 不在该应付单上
                                continue;
                            }
                            // The amount is the partner's own side of the record, keyed the same
                            // way it was stored.
                            BigDecimal matchAmt = invoice4RecordAmtMap.get(recordId + "_" + otherInvId);
                            // A partner already flagged deleted keeps its amount; only its record
                            // is cancelled.
                            if (!otherInvoiceRowVo.isDeleteRow()) {
                                // 关联发票未删除时，重新计算其使用金额
                                BigDecimal newIUseAmt = otherInvoiceRowVo.getiUseAmt().subtract(matchAmt);
                                // For example, a partner at 50 with a match of 50 ends at 0 and is
                                // flagged deleted; a partner at 80 ends at 30 and is marked for
                                // release.
                                if (BigDecimal.ZERO.compareTo(newIUseAmt) == 0) {
                                    // 剩余使用金额为0，标记为删除行
                                    otherInvoiceRowVo.setDeleteRow(true);
                                } else {
                                    // 设置剩余金额，以用于后续重新分配
                                    otherInvoiceRowVo.setiUseAmt(newIUseAmt).setReleaseAmt(true);
                                }
                            }
                            // Reached for every partner found on this bill, whether it was deleted
                            // already or was reduced above.
                            needUnArticulateRecordIds.add(recordId);
                        }
                    }
                    // 同一流水号下该发票核销该应付单的记录也需要解除
                    if (!ObjectUtils.isEmpty(sameSeq4InvRecordIdMap)
                        && !ObjectUtils.isEmpty(sameSeq4InvRecordIdMap.get(wfSeq))) {
                        // The list exists only if an invoice-to-payable record under this wfseq
                        // links this bill; entries for other invoices in the list are ignored.
                        List<Map<Long, Long>> invRecordIdMaps = sameSeq4InvRecordIdMap.get(wfSeq);
                        if (!ObjectUtils.isEmpty(invRecordIdMaps)) {
                            for (Map<Long, Long> invRecordIdMap : invRecordIdMaps) {
                                // 注意：只会有一条记录
                                if (!ObjectUtils.isEmpty(invRecordIdMap.get(invoiceRowVO.getInvId()))) {
                                    Long recordId = invRecordIdMap.get(invoiceRowVO.getInvId());
                                    needUnArticulateRecordIds.add(recordId);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据核销记录，处理需要删除的核销记录
     * 
     * @param orgIds 组织ID列表
     * @param fin4InvRowMap 单据删除前的发票明细情况
     * @param needUnMatchRecordIds 用于保存查询结果
     */
    private void processBillSelfRecordIds(Set<Long> orgIds, Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap,
        Set<Long> needUnMatchRecordIds) {
        // 需要释放的发票
        Set<Long> releaseInvIds = new HashSet<>(16);
        // 处理完之后，没有发票的应付单
        Set<Long> invEmptyFinApIds = new HashSet<>(16);
        // Counts the rows still kept on each bill after all earlier flagging, and gathers every
        // deleted invoice across bills.
        for (Map.Entry<Long, List<FinApInvoiceRowVO>> entrySet : fin4InvRowMap.entrySet()) {
            Long finApBillId = entrySet.getKey();
            List<FinApInvoiceRowVO> invoiceRowVOS = entrySet.getValue();
            int remainSize = 0;
            for (FinApInvoiceRowVO invoiceRowVO : invoiceRowVOS) {
                if (invoiceRowVO.isDeleteRow()) {
                    releaseInvIds.add(invoiceRowVO.getInvId());
                } else {
                    // 未删除的行
                    remainSize++;
                }
            }
            // A bill with no rows at all also ends with a count of 0 and is treated as emptied.
            if (remainSize == 0) {
                // 应付单无非删除行
                invEmptyFinApIds.add(finApBillId);
            }
        }
        // 检查所有没有发票的应付单核销
        getRecordIdsByEmptyFinApSelfMatch(orgIds, invEmptyFinApIds, needUnMatchRecordIds);
        // Emptied bills are checked first, then the deleted invoices; both write into the same
        // result set, so the invoice check skips records the bill check already took.
        logger.info("FinApInvEntryDeleteServiceImpl processBillSelfMatchRecordIds needUnMatchRecordIds1 : "
            + needUnMatchRecordIds);
        // 检查需要释放的发票的核销记录
        getRecordIdsByEmptyInvoiceSelfMatch(orgIds, releaseInvIds, needUnMatchRecordIds);
        logger.info("FinApInvEntryDeleteServiceImpl processBillSelfMatchRecordIds needUnMatchRecordIds2 : "
            + needUnMatchRecordIds);
    }

    /**
     * 应付单的明细上已经没有发票时，获取该应付单需要解除的核销记录
     *
     * @param orgIds 组织
     * @param invEmptyFinApIds 这些单据没有发票
     * @param needUnMatchRecordIds 需要删除的核销记录
     */
    private void getRecordIdsByEmptyFinApSelfMatch(Set<Long> orgIds, Set<Long> invEmptyFinApIds,
        Set<Long> needUnMatchRecordIds) {
        // Without emptied bills there is nothing to check and no query runs.
        if (invEmptyFinApIds.isEmpty()) {
            return;
        }
        // writeofftypeid is selected because the records of other bills are later grouped by type.
        String selectors = "id,writeofftypeid,entry.billid,entry.assbillid";
        // 查看这些应付单是否自己核销自己
        // main <-> ass
        QFilter filter = new QFilter("entry.billid", "in", invEmptyFinApIds);
        // Limited to the type labelled bill-to-bill in this class, with emptied bills on the main
        // side; the next query covers the assistant side.
        filter.and(new QFilter("writeofftypeid", "=", Long.valueOf(1893666267970144256L)));
        filter.and(new QFilter("org", "in", orgIds));
        DataSet finMainSelfRecordDataSet = QueryServiceHelper
            .queryDataSet("query_finap_match", "ap_matchrecord_verify", selectors,
                new QFilter[] {filter}, "");
        // ass <-> main
        QFilter finAsstSelfFilter = new QFilter("entry.assbillid", "in", invEmptyFinApIds);
        finAsstSelfFilter.and(new QFilter("writeofftypeid", "=", Long.valueOf(1893666267970144256L)));
        finAsstSelfFilter.and(new QFilter("org", "in", orgIds));
        DataSet finAsstSelfRecordDataSet = QueryServiceHelper
            .queryDataSet("query_finap_match", "ap_matchrecord_verify", selectors,
                new QFilter[] {finAsstSelfFilter}, "");
        // distinct keeps a record that has emptied bills on both sides from being read twice.
        DataSet finSelfRecordDataSet = finMainSelfRecordDataSet.union(finAsstSelfRecordDataSet).distinct();
        // Without bill-to-bill records, neither the status lookup nor the partner lookup runs.
        if (!finSelfRecordDataSet.hasNext()) {
            // 无自己核销自己
            return;
        }
        // Statuses are loaded only for emptied bills, so the status A test below can only succeed
        // through an emptied bill on either side.
        DataSet finApDateSet = QueryServiceHelper.queryDataSet("query_finap_status", "ap_finapbill", "id,billstatus",
            new QFilter[] {new QFilter("id", "in", invEmptyFinApIds)}, "");
        // 键-应付单ID，值-应付单状态
        Map<Long, String> finApStatusMap = new HashMap<>(8);
        for (Row row : finApDateSet) {
            finApStatusMap.put(row.getLong("id"), row.getString("billstatus"));
        }
        // 与以上应付单核销的其他应付单
        Set<Long> otherFinApIds = new HashSet<>(8);
        for (Row record : finSelfRecordDataSet) {
            long recordId = record.getLong("id");
            if (needUnMatchRecordIds.contains(recordId)) {
                // 已经在前面被标记删除了
                continue;
            }
            long mainBillId = record.getLong("entry.billid");
            long asstBillId = record.getLong("entry.assbillid");
            // A record pairing a bill with itself is always cancelled.
            if (mainBillId == asstBillId) {
                // 自己核销自己
                needUnMatchRecordIds.add(recordId);
                continue;
            }
            // 任一应付单为暂存状态时，直接解除该记录
            if ("A".equals(finApStatusMap.get(mainBillId)) || "A".equals(finApStatusMap.get(asstBillId))) {
                needUnMatchRecordIds.add(recordId);
                continue;
            }
            // The remaining records identify the bills linked to an emptied bill; these are
            // checked before their records are cancelled.
            if (invEmptyFinApIds.contains(mainBillId)) {
                otherFinApIds.add(asstBillId);
            }
            if (invEmptyFinApIds.contains(asstBillId)) {
                otherFinApIds.add(mainBillId);
            }
        }
        logger.info("FinApInvEntryDeleteServiceImpl getRecordIdsByEmptyFinApSelfMatch otherFinApIds : " + otherFinApIds);
        if (otherFinApIds.isEmpty()) {
            // 无其他的应付单
            return;
        }
        // 查看其他应付单的核销记录
        DataSet otherFinMainSelfRecordDataSet = QueryServiceHelper
            .queryDataSet("query_finapself_match", "ap_matchrecord_verify", selectors,
                new QFilter[] {new QFilter("entry.billid", "in", otherFinApIds), new QFilter("org", "in", orgIds)},
                "");
        // These queries take every write-off type with no type filter, so the check below can see
        // whether the other bills are also linked to invoices.
        DataSet otherFinAsstSelfRecordDataSet = QueryServiceHelper
            .queryDataSet("query_finapself_match", "ap_matchrecord_verify", selectors,
                new QFilter[] {new QFilter("entry.assbillid", "in", otherFinApIds), new QFilter("org", "in", orgIds)},
                "");
        DataSet otherFinRecordDataSet = otherFinMainSelfRecordDataSet.union(otherFinAsstSelfRecordDataSet).distinct();
        // If the other bills have no records left, nothing more is cancelled.
        if (!otherFinRecordDataSet.hasNext()) {
            // 这些应付单没有核销记录
            return;
        }
        // 键-单据ID，值-该单据按核销类型与其他单据的核销关系
        Map<Long, Map<Long, Map<Long, List<Long>>>> otherFinMatchType4RecordIdMap = new HashMap<>(8);
        // Builds bill -> write-off type -> partner -> record ids. The main side is indexed only
        // for the bill-to-bill type, while the assistant side is indexed for every type. For
        // example, an invoice-to-payable record with bill 9 as assistant adds that type under bill
        // 9.
        for (Row record : otherFinRecordDataSet) {
            Long recordId = record.getLong("id");
            if (needUnMatchRecordIds.contains(recordId)) {
                continue;
            }
            Long writeOffTypeId = record.getLong("writeofftypeid");
            Long mainBillId = record.getLong("entry.billid");
            Long assBillId = record.getLong("entry.assbillid");
            // main -> ass
            if (1893666267970144256L == writeOffTypeId.longValue()) {
                Map<Long, Map<Long, List<Long>>> mainType4RecordMap =
                    otherFinMatchType4RecordIdMap.getOrDefault(mainBillId, new HashMap<>(4));
                Map<Long, List<Long>> asstBill4RecordMap =
                    mainType4RecordMap.getOrDefault(writeOffTypeId, new HashMap<>(2));
                List<Long> recordIds = asstBill4RecordMap.getOrDefault(assBillId, new ArrayList<>(8));
                recordIds.add(recordId);
                asstBill4RecordMap.put(assBillId, recordIds);
                mainType4RecordMap.put(writeOffTypeId, asstBill4RecordMap);
                otherFinMatchType4RecordIdMap.put(mainBillId, mainType4RecordMap);
            }
            Map<Long, Map<Long, List<Long>>> asstType4RecordMap =
                otherFinMatchType4RecordIdMap.getOrDefault(assBillId, new HashMap<>(4));
            Map<Long, List<Long>> mainBill4RecordMap =
                asstType4RecordMap.getOrDefault(writeOffTypeId, new HashMap<>(2));
            List<Long> recordIds = mainBill4RecordMap.getOrDefault(mainBillId, new ArrayList<>(8));
            recordIds.add(recordId);
            mainBill4RecordMap.put(mainBillId, recordIds);
            asstType4RecordMap.put(writeOffTypeId, mainBill4RecordMap);
            otherFinMatchType4RecordIdMap.put(assBillId, asstType4RecordMap);
        }
        logger.info("FinApInvEntryDeleteServiceImpl getRecordIdsByEmptyFinApSelfMatch otherFinMatchType4RecordIdMap : "
            + otherFinMatchType4RecordIdMap);
        // For each linked bill, its records are cancelled only when it has exactly one write-off
        // type; a bill with no entry or with two types keeps its records.
        for (Long otherFinApId : otherFinApIds) {
            // 应付单对其他单据的核销关系
            Map<Long, Map<Long, List<Long>>> sameType4RecordIdMap = otherFinMatchType4RecordIdMap.get(otherFinApId);
            if (ObjectUtils.isEmpty(sameType4RecordIdMap) || sameType4RecordIdMap.size() > 1) {
                // 只处理仅有一种核销类型的应付单
                continue;
            }
            // 遍历应付单生成的同类型核销记录信息
            for (Map.Entry<Long, Map<Long, List<Long>>> entrySet : sameType4RecordIdMap.entrySet()) {
                Long writeOffTypeId = entrySet.getKey();
                // When a bill's only type is invoice-to-payable, its records are kept.
                if (1893667005572058112L == writeOffTypeId.longValue()) {
                    // 不处理发票核销应付单的记录
                    continue;
                }
                Map<Long, List<Long>> otherFinAp4RecordIdMap = entrySet.getValue();
                for (Map.Entry<Long, List<Long>> innerEntry : otherFinAp4RecordIdMap.entrySet()) {
                    Long finApBillId = innerEntry.getKey();
                    // Only records linking the bill to an emptied bill, or to itself, are
                    // cancelled. For example, bill 20 linked to emptied bill 10 and to bill 30
                    // loses only its records with bill 10.
                    if (invEmptyFinApIds.contains(finApBillId) || otherFinApId.equals(finApBillId)) {
                        needUnMatchRecordIds.addAll(innerEntry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Cancels records of deleted invoices whose partners are tied to nothing else. Loads every non
     * invoice-to-payable record of those invoices, then all records of their partners. Per
     * write-off type, the invoice's records in that type are cancelled only if every partner has a
     * single type and links only to this invoice or itself. For example, invoice 1 matched with
     * invoice 2 by record 40 loses record 40 only if invoice 2 has no other link.
     */
    private void getRecordIdsByEmptyInvoiceSelfMatch(Set<Long> orgIds, Set<Long> invoiceIds,
        Set<Long> needUnMatchRecordIds) {
        // An empty invoice set returns at once and runs no query.
        if (invoiceIds.isEmpty()) {
            return;
        }
        String selectors = "id,writeofftypeid,entry.billid,entry.assbillid";
        // 查找这些发票所有的核销记录
        // main <-> ass
        QFilter filter = new QFilter("entry.billid", "in", invoiceIds);
        // No type filter here; invoice-to-payable records are dropped while reading instead.
        filter.and(new QFilter("org", "in", orgIds));
        DataSet invMainSelfRecordDataSet = QueryServiceHelper
            .queryDataSet("query_invself_match", "ap_matchrecord_verify", selectors,
                new QFilter[] {filter}, "");
        // ass <-> main
        QFilter asstFilter = new QFilter("entry.assbillid", "in", invoiceIds);
        asstFilter.and(new QFilter("org", "in", orgIds));
        DataSet invAsstSelfRecordDataSet = QueryServiceHelper
            .queryDataSet("query_invself_match", "ap_matchrecord_verify", selectors,
                new QFilter[] {asstFilter}, "");
        // Records with the invoice on both sides are read once because of distinct.
        DataSet invSelfRecordDataSet = invMainSelfRecordDataSet.union(invAsstSelfRecordDataSet).distinct();
        // 键-单据ID，值-该单据按核销类型与其他单据的核销关系
        Map<Long, Map<Long, Map<Long, Long>>> invoiceMatchType4RecordIdMap = new HashMap<>(8);
        for (Row record : invSelfRecordDataSet) {
            long recordId = record.getLong("id");
            long writeOffTypeId = record.getLong("writeofftypeid");
            // Invoice-to-payable records are not handled by this method.
            if (needUnMatchRecordIds.contains(recordId) || 1893667005572058112L == writeOffTypeId) {
                // 已经被标记为需要删除，或者是发票核销应付单的记录
                continue;
            }
            long mainBillId = record.getLong("entry.billid");
            long asstBillId = record.getLong("entry.assbillid");
            // Indexed in both directions as id -> type -> partner -> record id. A later record
            // with the same partner and type overwrites the earlier record id.
            Map<Long, Map<Long, Long>> mainInvSameType4RecordIdMap =
                invoiceMatchType4RecordIdMap.getOrDefault(mainBillId, new HashMap<>(2));
            Map<Long, Long> asstInv4RecordMap =
                mainInvSameType4RecordIdMap.getOrDefault(writeOffTypeId, new HashMap<>(8));
            asstInv4RecordMap.put(asstBillId, recordId);
            mainInvSameType4RecordIdMap.put(writeOffTypeId, asstInv4RecordMap);
            invoiceMatchType4RecordIdMap.put(mainBillId, mainInvSameType4RecordIdMap);
            Map<Long, Map<Long, Long>> asstInvSameType4RecordIdMap =
                invoiceMatchType4RecordIdMap.getOrDefault(asstBillId, new HashMap<>(2));
            Map<Long, Long> mainInv4RecordMap =
                asstInvSameType4RecordIdMap.getOrDefault(writeOffTypeId, new HashMap<>(8));
            mainInv4RecordMap.put(mainBillId, recordId);
            asstInvSameType4RecordIdMap.put(writeOffTypeId, mainInv4RecordMap);
            invoiceMatchType4RecordIdMap.put(asstBillId, asstInvSameType4RecordIdMap);
        }
        logger.info("FinApInvEntryDeleteServiceImpl getRecordIdsByEmptyInvoiceSelfMatch invoiceMatchType4RecordIdMap : "
            + invoiceMatchType4RecordIdMap);
        // If every record was already chosen or was invoice-to-payable, nothing is decided.
        if (invoiceMatchType4RecordIdMap.isEmpty()) {
            // 核销记录上不存在需要删除的发票
            return;
        }
        // 需要删除的发票关联的其他单据ID
        Set<Long> otherInvIds = new HashSet<>(invoiceMatchType4RecordIdMap.keySet());
        // The partners are the ids seen in the records that are not themselves among the deleted
        // invoices.
        otherInvIds.removeIf(invoiceIds::contains);
        // The partners' own records are merged into the same map, with no type filter and no
        // invoice-to-payable exclusion. This shows whether a partner has more than one type or
        // other counterparties.
        if (!otherInvIds.isEmpty()) {
            // 查看其他单据所有的核销记录
            // main <-> ass
            DataSet otherInvMainSelfRecordDataSet = QueryServiceHelper
                .queryDataSet("query_inv_match", "ap_matchrecord_verify", selectors,
                    new QFilter[] {new QFilter("entry.billid", "in", otherInvIds), new QFilter("org", "in", orgIds)},
                    "");
            // ass <-> main
            DataSet otherInvAsstSelfRecordDataSet = QueryServiceHelper
                .queryDataSet("query_inv_match", "ap_matchrecord_verify", selectors,
                    new QFilter[] {new QFilter("entry.assbillid", "in", otherInvIds), new QFilter("org", "in", orgIds)},
                    "");
            DataSet otherInvRecordDataSet =
                otherInvMainSelfRecordDataSet.union(otherInvAsstSelfRecordDataSet).distinct();
            for (Row record : otherInvRecordDataSet) {
                long recordId = record.getLong("id");
                if (needUnMatchRecordIds.contains(recordId)) {
                    // 已经标记为需要删除
                    continue;
                }
                long writeOffTypeId = record.getLong("writeofftypeid");
                long mainBillId = record.getLong("entry.billid");
                long asstBillId = record.getLong("entry.assbillid");
                Map<Long, Map<Long, Long>> mainInvSameType4RecordIdMap =
                    invoiceMatchType4RecordIdMap.getOrDefault(mainBillId, new HashMap<>(2));
                Map<Long, Long> asstInv4RecordMap =
                    mainInvSameType4RecordIdMap.getOrDefault(writeOffTypeId, new HashMap<>(8));
                asstInv4RecordMap.put(asstBillId, recordId);
                mainInvSameType4RecordIdMap.put(writeOffTypeId, asstInv4RecordMap);
                invoiceMatchType4RecordIdMap.put(mainBillId, mainInvSameType4RecordIdMap);
                Map<Long, Map<Long, Long>> asstInvSameType4RecordIdMap =
                    invoiceMatchType4RecordIdMap.getOrDefault(asstBillId, new HashMap<>(2));
                Map<Long, Long> mainInv4RecordMap =
                    asstInvSameType4RecordIdMap.getOrDefault(writeOffTypeId, new HashMap<>(8));
                mainInv4RecordMap.put(mainBillId, recordId);
                asstInvSameType4RecordIdMap.put(writeOffTypeId, mainInv4RecordMap);
                invoiceMatchType4RecordIdMap.put(asstBillId, asstInvSameType4RecordIdMap);
            }
        }
        logger.info("FinApInvEntryDeleteServiceImpl getRecordIdsByEmptyInvoiceSelfMatch otherInvIds : " + otherInvIds);
        logger.info("FinApInvEntryDeleteServiceImpl getRecordIdsByEmptyInvoiceSelfMatch invoiceMatchType4RecordIdMap : "
            + invoiceMatchType4RecordIdMap);
        // For each deleted invoice and each of its write-off types, decides whether that type's
        // records can go.
        for (Long releaseInvId : invoiceIds) {
            // 该发票按核销类型的核销关系
            Map<Long, Map<Long, Long>> writeOff4RecordMap = invoiceMatchType4RecordIdMap.get(releaseInvId);
            if (ObjectUtils.isEmpty(writeOff4RecordMap)) {
                continue;
            }
            // 同一种核销类型下，发票的核销关系
            for (Map.Entry<Long, Map<Long, Long>> entrySet : writeOff4RecordMap.entrySet()) {
                Map<Long, Long> releaseBill4RecordIdMap = entrySet.getValue();
                boolean isCanDeleteRecord = true;
                // 同一种核销类型下，与某张单据的核销关系
                for (Map.Entry<Long, Long> billEntry : releaseBill4RecordIdMap.entrySet()) {
                    Long otherBillId = billEntry.getKey();
                    Map<Long, Map<Long, Long>> otherBillWriteOff4RecordMap =
                        invoiceMatchType4RecordIdMap.get(otherBillId);
                    // A partner with more than one write-off type blocks cancellation for this
                    // type of the deleted invoice.
                    if (otherBillWriteOff4RecordMap.size() > 1) {
                        // 关联单据存在多种核销类型，不能删除核销记录
                        isCanDeleteRecord = false;
                        continue;
                    }
                    // 查看关联单据的核销对象是否只有该发票和本身
                    for (Map.Entry<Long, Map<Long, Long>> writeOffEntry : otherBillWriteOff4RecordMap.entrySet()) {
                        Map<Long, Long> releaseBillId4RecordMap = writeOffEntry.getValue();
                        for (Map.Entry<Long, Long> releaseEntry : releaseBillId4RecordMap.entrySet()) {
                            Long releaseBillId = releaseEntry.getKey();
                            // Any counterparty other than the deleted invoice or the partner
                            // itself blocks cancellation.
                            if (!releaseBillId.equals(releaseInvId) && !releaseBillId.equals(otherBillId)) {
                                // 还与其他单据存在核销关系
                                isCanDeleteRecord = false;
                                break;
                            }
                        }
                        // When the partner passes, its own records in that type are added before
                        // the next partner is checked.
                        if (isCanDeleteRecord) {
                            needUnMatchRecordIds.addAll(releaseBillId4RecordMap.values());
                        }
                    }
                }
                // The deleted invoice's records in this type are added only if no partner blocked
                // cancellation.
                if (isCanDeleteRecord) {
                    needUnMatchRecordIds.addAll(releaseBill4RecordIdMap.values());
                }
            }

        }
    }

    /**
     * 获得不需要删除的发票采集及分配的发票行所产生的核销记录
     * @param oldFin4InvRowMap 各个应付单删行前的发票明细列表
     * @return 这些记录ID需要被删除
     */
    private Set<Long> getRecordIdsByNoNeedDeleteInvRow(InvEntryDeleteParam deleteParam, DynamicObject[] bills,
        Map<Long, List<FinApInvoiceRowVO>> oldFin4InvRowMap) {
        // Builds a separate row map and does not modify the caller's snapshot rows; only the new
        // rows created here are flagged.
        Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap = new HashMap<>(8);
        Set<Long> allNeedReleaseAmtInvoiceIds = new HashSet<>(8);
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject bill : bills) {
            // The map passed in holds only the bills chosen for cancellation in
            // executeUnInvoiceMatch, so the other bills are skipped here.
            List<FinApInvoiceRowVO> invoiceRowVOS = oldFin4InvRowMap.get(bill.getLong("id"));
            if (invoiceRowVOS == null) {
                // 该单据不需要解除
                continue;
            }
            // Looks up each current row's snapshot state by invoice id.
            Map<Long, FinApInvoiceRowVO> finApInvoiceRowVOMap = new HashMap<>(8);
            for (FinApInvoiceRowVO invoiceRowVO : invoiceRowVOS) {
                finApInvoiceRowVOMap.put(invoiceRowVO.getInvId(), invoiceRowVO);
            }
            // Reads the rows as they are on the bill passed in, before writeBackFinApBill changes
            // the reloaded copies.
            DynamicObjectCollection invEntry = bill.getDynamicObjectCollection("inventry");
            List<FinApInvoiceRowVO> finApInvoiceRowVOs = new ArrayList<>(8);
            // 分配的发票及其使用金额
            Map<Long, BigDecimal> assignInvoice4AmtMap = new HashMap<>(8);
            for (DynamicObject invRow : invEntry) {
                long invId = invRow.getLong("invid");
                String iSrcType = invRow.getString("i_srctype");
                FinApInvoiceRowVO oldFinApInvoiceRowVO = finApInvoiceRowVOMap.get(invId);
                // Rows the snapshot does not know, or already flagged deleted, were handled by the
                // earlier lookups.
                if (oldFinApInvoiceRowVO == null || oldFinApInvoiceRowVO.isDeleteRow()) {
                    // 该发票已经被标记为要删除
                    continue;
                }
                // Collected rows always qualify; assigned rows qualify only during deleteinventry.
                if (InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(iSrcType)
                    || (InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType)
                        && "deleteinventry".equals(deleteParam.getOperateKey()))) {
                    // 发票采集的发票，以及删票时分配的发票，需要解除核销
                    FinApInvoiceRowVO finApInvoiceRowVO = new FinApInvoiceRowVO();
                    // The new row is flagged deleted and released with the old used amount, so the
                    // shared lookups treat this invoice as fully released.
                    finApInvoiceRowVO.setInvId(invId).setReleaseAmt(true).setDeleteRow(true)
                        .setiUseAmt(oldFinApInvoiceRowVO.getiUseAmt());
                    finApInvoiceRowVOs.add(finApInvoiceRowVO);
                    allNeedReleaseAmtInvoiceIds.add(invId);
                    // Only assigned rows keep their amount for later occupation; collected rows
                    // are simply released.
                    if (InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType)) {
                        // 如果是分配的发票
                        assignInvoice4AmtMap.put(invId, oldFinApInvoiceRowVO.getiUseAmt());
                    }
                }
            }
            if(!finApInvoiceRowVOs.isEmpty()){
                fin4InvRowMap.put(bill.getLong("id"), finApInvoiceRowVOs);
            }
            // The bill's organisation is added even when no row of this bill qualifies.
            orgIds.add(bill.getLong("org.id"));
            if(!assignInvoice4AmtMap.isEmpty()){
                // Writes into the instance field that afterWriteBackInvAndFin reads when
                // reassigning; a bill with no assigned row gets no entry.
                finAp4InvoiceOccupyMap.put(bill.getLong("id"), assignInvoice4AmtMap);
            }
        }
        logger.info("FinApInvEntryDeleteServiceImpl getRecordIdsByNoNeedDeleteInvRow fin4InvRowMap : " + fin4InvRowMap);
        // With no qualifying rows, neither invoice lookup runs.
        if (fin4InvRowMap.isEmpty()) {
            return new HashSet<>(2);
        }
        Set<Long> needUnMatchRecordIds = new HashSet<>(64);
        // 获取该应付单关联发票协同的核销记录
        getRecordIdsByInvoiceArticulateFin(orgIds, fin4InvRowMap, allNeedReleaseAmtInvoiceIds, needUnMatchRecordIds);
        // 该发票的发票核销发票记录
        getRecordIdsByInvoiceSelf(orgIds, fin4InvRowMap, allNeedReleaseAmtInvoiceIds, needUnMatchRecordIds);
        // Only the two invoice lookups run here; no zero-sum pass and no self-match step.
        return needUnMatchRecordIds;
    }

    /**
     * Bill id -> invoice id -> amount that was in use, for assigned invoices released during
     * deleteinventry. Filled by getRecordIdsByNoNeedDeleteInvRow, passed to the assign service and
     * cleared after reassignment, so it is state shared across calls on this instance.
     */
    private final Map<Long, Map<Long, BigDecimal>> finAp4InvoiceOccupyMap = new HashMap<>(8);

    /**
     * @param bills 应付单
     * @param bill4InvoiceMap 键为应付单ID，值为要删除的发票ID
     * @return 键-应付单ID，值-应付单删行前的发票明细行数据
     */
    private Map<Long, List<FinApInvoiceRowVO>> getFin4InvRowMap(DynamicObject[] bills,
        Map<Long, Set<Long>> bill4InvoiceMap, String operateKey) {
        Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap = new HashMap<>(8);
        // Every bill gets an entry, even with no invoice rows, so a bill without rows ends up with
        // an empty list.
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            Set<Long> deleteRowInvIds = bill4InvoiceMap.get(billId);
            // 应付单所有发票明细行
            DynamicObjectCollection invEntry = bill.getDynamicObjectCollection("inventry");
            List<FinApInvoiceRowVO> invoiceRowVOS = new ArrayList<>(8);
            // Staged bills in deleteinventry only mark deleted rows, with no used amount and no
            // release flag, so the zero-sum pass and the amount updates leave them out.
            if ("deleteinventry".equals(operateKey) && "A".equals(bill.getString("billstatus"))) {
                // 暂存单据删票时，只标记删除行，不记录使用金额
                for (DynamicObject invRow : invEntry) {
                    long invId = invRow.getLong("invid");
                    FinApInvoiceRowVO invoiceRowVO = new FinApInvoiceRowVO();
                    invoiceRowVO.setInvId(invId).setDeleteRow(deleteRowInvIds.contains(invId));
                    invoiceRowVOS.add(invoiceRowVO);
                }
            } else {
                // Other bills copy each row's i_usedamt, and a requested row is flagged both
                // deleted and released.
                for (DynamicObject invRow : invEntry) {
                    long invId = invRow.getLong("invid");
                    BigDecimal iUsedAmt = invRow.getBigDecimal("i_usedamt");
                    FinApInvoiceRowVO invoiceRowVO = new FinApInvoiceRowVO();
                    invoiceRowVO.setInvId(invId).setiUseAmt(iUsedAmt);
                    if (deleteRowInvIds.contains(invId)) {
                        invoiceRowVO.setDeleteRow(true).setReleaseAmt(true);
                    }
                    invoiceRowVOS.add(invoiceRowVO);
                }
            }
            fin4InvRowMap.put(billId, invoiceRowVOS);
        }
        return fin4InvRowMap;
    }

    /**
     * 保存应付单
     * 
     * @param deleteParam 删票参数
     * @param finApBills 应付单列表
     */
    private void saveFinApBill(InvEntryDeleteParam deleteParam, DynamicObject[] finApBills) {
        // Without the save flag, the rewritten bills are not stored here.
        if (!deleteParam.isSave()) {
            // 不需要保存时，直接返回
            return;
        }
        // A closed bill is saved plainly; otherwise InvoiceHelper.saveFinAndWriteBack stores it.
        if (deleteParam.isBillClose()) {
            // 应付关闭时直接保存
            SaveServiceHelper.save(finApBills);
        } else {
            // 保存并回写
            InvoiceHelper.saveFinAndWriteBack(finApBills);
        }
    }

    /**
     * 回写应付发票明细计算的金额
     * @param deleteParam 删票参数
     * @param finApBills 应付单列表
     * @param fin4InvRowMap 应付单ID与其对应的发票明细行
     * @return 发票来源与发票ID列表
     */
    private Map<String, Set<Long>> writeBackFinApBill(InvEntryDeleteParam deleteParam,
        DynamicObject[] finApBills, Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap) {
        // 删除的发票，按来源类型分组
        Map<String, Set<Long>> invRowTypeMap = new HashMap<>(8);
        // Applies the snapshot flags to the freshly loaded bills, so what is saved is the reloaded
        // data with the flags applied.
        for (DynamicObject finApBill : finApBills) {
            Long finApBillId = finApBill.getLong("id");
            List<FinApInvoiceRowVO> invoiceRowVOS = fin4InvRowMap.get(finApBillId);
            // Bills absent from the snapshot, or with no rows in it, are left as loaded.
            if (ObjectUtils.isEmpty(invoiceRowVOS)) {
                continue;
            }
            // 该张应付单发票ID与删行前明细的关系
            Map<Long, FinApInvoiceRowVO> finApInvoiceRowVOMap =
                invoiceRowVOS.stream().collect(Collectors.toMap(FinApInvoiceRowVO::getInvId, Function.identity()));
            // 应付单上所有的发票明细行
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            // An explicit iterator is used so that a deleted row can be removed while the entry is
            // being walked.
            for (Iterator<DynamicObject> iterator = invEntry.iterator(); iterator.hasNext();) {
                DynamicObject invRow = iterator.next();
                long invId = invRow.getLong("invid");
                String iSrcType = invRow.getString("i_srctype");
                FinApInvoiceRowVO finApInvoiceRowVO = finApInvoiceRowVOMap.get(invId);
                // Deleted rows are either removed or kept with a used amount of zero, depending on
                // isDeleteInvRow; in both cases the invoice is recorded under its source type.
                if (finApInvoiceRowVO.isDeleteRow()) {
                    // 记录到删除的发票ID列表中
                    Set<Long> invoiceIds = invRowTypeMap.getOrDefault(iSrcType, new HashSet<>(8));
                    invoiceIds.add(invId);
                    invRowTypeMap.put(iSrcType, invoiceIds);
                    if (deleteParam.isDeleteInvRow()) {
                        // 该删行时，直接将该行从单据上移除
                        iterator.remove();
                    } else {
                        // 不需要删行时，只需要将使用的金额置0即可
                        invRow.set("i_usedamt", BigDecimal.ZERO);
                    }
                } else if (finApInvoiceRowVO.isReleaseAmt()
                    && !InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(iSrcType)
                    && !InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType)) {
                    // 其他来源的发票释放部分金额后，回写剩余使用金额
                    invRow.set("i_usedamt", finApInvoiceRowVO.getiUseAmt());
                } else {
                    // Kept collected rows, and assigned rows during deleteinventry, are set to
                    // zero because getNeedAgainAssignFinApIds sends their bills to reassignment.
                    // For example, a collected row at 200 becomes 0 here.
                    if (InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(iSrcType)) {
                        // 发票采集的发票只需要将使用金额修改为0
                        invRow.set("i_usedamt", BigDecimal.ZERO);
                    } else if (InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType)
                        && "deleteinventry".equals(deleteParam.getOperateKey())) {
                        // 删票时，分配的发票使用金额置0
                        invRow.set("i_usedamt", BigDecimal.ZERO);
                    }
                }
            }
            // 更新纸票标识
            long number = invEntry.stream()
                .filter(t -> "0".equals(t.getString("i_invoicetypef7.is_ele_invoice"))).count();
            // Counted after rows were removed: the flag is true when any remaining row's invoice
            // type has is_ele_invoice equal to "0".
            finApBill.set("haspaperticket", number > 0 ? Boolean.TRUE : Boolean.FALSE);
        }
        return invRowTypeMap;
    }

    /**
     * 获取需要重新分配的应付单ID
     * 
     * @param deleteParam 删票参数
     * @param finApBills 应付单列表
     * @param billNeedRelease4InvoiceMap 键-应付单ID，值-需要解除的发票ID
     * @return 需要重新分配的应付单ID
     */
    private List<Long> getNeedAgainAssignFinApIds(InvEntryDeleteParam deleteParam, DynamicObject[] finApBills,
        Map<Long, Set<Long>> billNeedRelease4InvoiceMap) {
        // Runs after saving, so it checks the rows that were kept.
        List<Long> needAgainAssignApBillIds = new ArrayList<>(8);
        for (DynamicObject finApBill : finApBills) {
            // Staged bills are never reassigned.
            if ("A".equals(finApBill.getString("billstatus"))) {
                // 暂存的应付单不需要重新分配
                continue;
            }
            // 该张单据上删除的发票ID列表
            Set<Long> releaseInvIds = billNeedRelease4InvoiceMap.get(finApBill.getLong("id"));
            // An empty release set counts every row as kept.
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                String iSrcType = invRow.getString("i_srctype");
                // A bill qualifies when a row not released comes from invoice collection, or from
                // assignment during deleteinventry.
                if ((ObjectUtils.isEmpty(releaseInvIds) || !releaseInvIds.contains(invRow.getLong("invid")))
                    && (InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(iSrcType)
                        || (InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType)
                            && "deleteinventry".equals(deleteParam.getOperateKey())))) {
                    // 未删除的行中还存在发票采集的发票，或删票时分配的发票
                    needAgainAssignApBillIds.add(finApBill.getLong("id"));
                    // break adds each bill at most once.
                    break;
                }
            }
        }
        return needAgainAssignApBillIds;
    }

    /**
     * 回写发票
     *
     * @param deleteParam 删票参数
     * @param finApBills 操作后的应付单
     * @param billNeedRelease4InvoiceMap 键-应付单ID，值-需要解除的发票ID
     * @param invRowTypeMap 删除的对应来源类型的发票
     */
    private void writeBackInvoice(InvEntryDeleteParam deleteParam, DynamicObject[] finApBills, Map<Long, Set<Long>> billNeedRelease4InvoiceMap, Map<String, Set<Long>> invRowTypeMap) {
        // With no deleted rows, nothing is loaded or changed on invoices.
        if (invRowTypeMap.isEmpty()) {
            return;
        }
        // 所有需要操作的发票
        Set<Long> allInvoiceIds = new HashSet<>(32);
        invRowTypeMap.values().forEach(allInvoiceIds::addAll);
        // Every deleted invoice is loaded once, whatever its source, and indexed by id.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", getInvoiceSelectors(),
            new QFilter[] {new QFilter("id", "in", allInvoiceIds)});
        // Organisations come from the loaded invoices and bound the payable queries below.
        Map<Long, DynamicObject> invoiceMap = Arrays.stream(invoices)
            .collect(Collectors.toMap(inv -> inv.getLong("id"), Function.identity()));
        // 需要操作的发票的组织列表
        Set<Long> orgIds = invoiceMap.values().stream().map(dynamicObject -> dynamicObject.getLong("org.id"))
                .collect(Collectors.toSet());
        // 需要反审核的发票
        Set<Long> needUnAuditInvoiceIds = new HashSet<>(16);
        // 需要删除的发票
        Set<Long> needUnDeleteInvoiceIds = new HashSet<>(16);
        // 需要保存的发票
        List<DynamicObject> needSaveInvoices = new ArrayList<>(16);
        // 拓展的发票来源类型
        List<String> extendRowType = InvoiceHelper.getExtendSrcTypes();
        // The action for each invoice depends on the source type its row had on the bill.
        for (Map.Entry<String, Set<Long>> entrySet : invRowTypeMap.entrySet()) {
            String iSrcType = entrySet.getKey();
            Set<Long> invoiceIds = entrySet.getValue();
            if (InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue().equals(iSrcType)) {
                // 协同发票
                if (isAutoAntiAssign(deleteParam.getOperateKey())) {
                    // 反审核时，仍被非暂存应付单引用的发票不反审核
                    QFilter filter = new QFilter("inventry.invid", "in", invoiceIds);
                    // On unaudit or unsubmit, invoices still referenced as coordinated rows by a
                    // non-staged payable are dropped from the set held in invRowTypeMap itself;
                    // the rest are unaudited.
                    filter.and(new QFilter("inventry.i_srctype", "=", InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue()));
                    filter.and(new QFilter("org", "in", orgIds));
                    filter.and(new QFilter("billstatus", "!=", "A"));
                    DynamicObjectCollection coordinateApBills =
                            QueryServiceHelper.query("ap_finapbill", "id,billstatus,inventry.invid", new QFilter[]{filter});
                    for (DynamicObject coordinateApBill : coordinateApBills) {
                        invoiceIds.remove(coordinateApBill.getLong("inventry.invid"));
                    }
                    needUnAuditInvoiceIds.addAll(invoiceIds);
                } else {
                    // 仍被应付单引用的协同发票不处理
                    QFilter filter = new QFilter("inventry.invid", "in", invoiceIds);
                    // Otherwise any payable, staged or not, still referencing the invoice keeps it
                    // unchanged. When the bills were saved first, their removed rows no longer
                    // count.
                    filter.and(new QFilter("inventry.i_srctype", "=", InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue()));
                    filter.and(new QFilter("org", "in", orgIds));
                    DataSet invoiceDataSet = QueryServiceHelper.queryDataSet("queryapbyinv", "ap_finapbill",
                            "id,inventry.invid", new QFilter[] {filter}, "id");
                    // 存在应付单的发票ID
                    Set<Long> noProcessCoorInvIds = new HashSet<>(8);
                    for (Row row : invoiceDataSet) {
                        noProcessCoorInvIds.add(row.getLong("inventry.invid"));
                    }
                    for (Long invoiceId : invoiceIds) {
                        if (!noProcessCoorInvIds.contains(invoiceId)) {
                            // 无应付单引用时清除引用标识
                            DynamicObject deleteRowForInv = invoiceMap.get(invoiceId);
                            if (deleteRowForInv == null) {
                                continue;
                            }
                            // With no payable left, the reference flag is cleared and
                            // businesssource is set to a single space.
                            deleteRowForInv.set("isreffin", Boolean.FALSE);
                            deleteRowForInv.set("businesssource", " ");
                            needSaveInvoices.add(deleteRowForInv);
                        }
                    }
                }
            } else if (InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue().equals(iSrcType)) {
                // 分配应付单的发票
                for (Long invoiceId : invoiceIds) {
                    // Invoices from assigned payables are saved as loaded, so only the sync fields
                    // set below can change.
                    DynamicObject invoice = invoiceMap.get(invoiceId);
                    if (invoice == null) {
                        continue;
                    }
                    needSaveInvoices.add(invoice);
                }
            } else if (InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType)) {
                // 分配的发票
                for (Long invoiceId : invoiceIds) {
                    // Assigned invoices are also only re-saved here; their amounts come back
                    // through reassignment.
                    DynamicObject invoice = invoiceMap.get(invoiceId);
                    if (invoice == null) {
                        continue;
                    }
                    needSaveInvoices.add(invoice);
                }
            } else if (InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(iSrcType)
                || extendRowType.contains(iSrcType)) {
                // 发票采集及拓展来源的发票
                for (Long invoiceId : invoiceIds) {
                    // For collected and extended sources, a closed bill only clears the reference
                    // flags. Otherwise the invoice is unaudited, and it is deleted too unless the
                    // operation is unaudit or unsubmit.
                    DynamicObject invoice = invoiceMap.get(invoiceId);
                    if (deleteParam.isBillClose()) {
                        // 应付单关闭时直接清除引用标识
                        invoice.set("isreffin", Boolean.FALSE);
                        invoice.set("businesssource", " ");
                        needSaveInvoices.add(invoice);
                    } else {
                        // 反审核、删票时反审核发票
                        needUnAuditInvoiceIds.add(invoiceId);
                        if (!isAutoAntiAssign(deleteParam.getOperateKey())) {
                            // 非反审核时还需删除发票
                            needUnDeleteInvoiceIds.add(invoiceId);
                        }
                    }
                }
            } else if (InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue().equals(iSrcType)) {
                // 供应商协同的发票
                needUnAuditInvoiceIds.addAll(invoiceIds);
                // Supplier-coordinated invoices are always unaudited but are deleted only for the
                // delete operate key.
                if ("delete".equals(deleteParam.getOperateKey())) {
                    // 删除时，才需要删除发票
                    needUnDeleteInvoiceIds.addAll(invoiceIds);
                }
            }
        }
        // 有流水号的发票设置为待同步
        List<Long> needUpdateInvIds = new ArrayList<>(8);
        // Saved invoices with a serialno are marked waitsynchro with the current time, and their
        // ids are sent to ecUpdateCloudInvoicePool after saving.
        for (DynamicObject invoice : needSaveInvoices) {
            String serialNo = invoice.getString("serialno");
            if (!ObjectUtils.isEmpty(serialNo)) {
                needUpdateInvIds.add(invoice.getLong("id"));
                invoice.set("synstatus", "waitsynchro");
                invoice.set("changesynstatustime", new Date());
            }
        }
        // 反审核已核销的应付单时，其发票采集来源的删除发票也需要反审核并删除
        Set<Long> invoiceCollectInvIds = invRowTypeMap.get(InvoiceSrcTypeEnum.INVOICECOLLECT.getValue());
        // During unaudit or unsubmit of a bill flagged iswrittenoff, its deleted collected
        // invoices are deleted as well, which the collected branch above leaves out for these
        // operations.
        for (DynamicObject finApBill : finApBills) {
            if (isAutoAntiAssign(deleteParam.getOperateKey()) && finApBill.getBoolean("iswrittenoff")) {
                // The release set comes from the final snapshot, so invoices flagged during record
                // gathering are included.
                Set<Long> deleteInvoiceIds = billNeedRelease4InvoiceMap.get(finApBill.getLong("id"));
                if (!ObjectUtils.isEmpty(deleteInvoiceIds)) {
                    for (Long deleteInvoiceId : deleteInvoiceIds) {
                        if (!ObjectUtils.isEmpty(invoiceCollectInvIds)
                            && invoiceCollectInvIds.contains(deleteInvoiceId)) {
                            needUnAuditInvoiceIds.add(deleteInvoiceId);
                            needUnDeleteInvoiceIds.add(deleteInvoiceId);
                        }
                    }
                }
            }
        }
        logger.info("FinApInvEntryDeleteServiceImpl writeBackInvoice needSaveInvoices size is : "
            + needSaveInvoices.size());
        // 保存需要变化的发票
        if (!needSaveInvoices.isEmpty()) {
            // Saving comes before unaudit and delete, so the cleared flags are stored even for
            // invoices that are then deleted.
            SaveServiceHelper.save(needSaveInvoices.toArray(new DynamicObject[0]));
        }
        // 更新需要同步的发票
        if(!ObjectUtils.isEmpty(needUpdateInvIds)){
            InvoiceHelper.ecUpdateCloudInvoicePool(needUpdateInvIds);
        }
        logger.info("FinApInvEntryDeleteServiceImpl writeBackInvoice needUnAuditInvoiceIds is : "
            + needUnAuditInvoiceIds);
        // Only invoices in status C are unaudited; others in the set are skipped.
        if (!needUnAuditInvoiceIds.isEmpty()) {
            // 只反审核已审核的发票
            QFilter filter = new QFilter("id", "in", needUnAuditInvoiceIds);
            filter.and(new QFilter("billstatus", "=", "C"));
            DataSet invoiceDataSet = QueryServiceHelper.queryDataSet("query_inv_status", "ap_invoice", "id",
                new QFilter[] { filter }, "");
            List<Long> invoiceIds = new ArrayList<>(16);
            for (Row invoiceRow : invoiceDataSet) {
                invoiceIds.add(invoiceRow.getLong("id"));
            }
            if (!invoiceIds.isEmpty()) {
                // 执行不检查状态的反审核操作
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                OperationResult unAuditResult =
                    OperationServiceHelper.executeOperate("nocheckunaudit", "ap_invoice", invoiceIds.toArray(new Long[0]), option);
                OperationHelper.assertResult(unAuditResult);
            }
        }
        logger.info("FinApInvEntryDeleteServiceImpl writeBackInvoice needUnDeleteInvoiceIds is : "
            + needUnDeleteInvoiceIds);
        // Ids are checked against ap_invoice first, so only invoices that still exist are passed
        // to invoiceExecuteDeleteOp.
        if (!needUnDeleteInvoiceIds.isEmpty()) {
            // 只删除仍存在的发票
            DataSet invoiceDataSet = QueryServiceHelper.queryDataSet("query_exist_inv", "ap_invoice", "id",
                new QFilter[] {new QFilter("id", "in", needUnDeleteInvoiceIds)}, "");
            List<Long> invoiceIds = new ArrayList<>(16);
            for (Row invoiceRow : invoiceDataSet) {
                invoiceIds.add(invoiceRow.getLong("id"));
            }
            if (!invoiceIds.isEmpty()) {
                invoiceExecuteDeleteOp(invoiceIds.toArray(new Long[0]));
            }
        }
    }

    /**
     * 判断操作是否反审核或者反提交
     * 
     * @param operateKey 操作标识
     * @return 是否反审核或者反提交
     */
    private boolean isAutoAntiAssign(String operateKey) {
        // Both unaudit and unsubmit count here; this choice picks the adjustment mode, the
        // coordinated-invoice handling and the extra deletion for written-off bills.
        return "unaudit".equals(operateKey) || "unsubmit".equals(operateKey);
    }

    /**
     * 判断是否手动调差操作
     * 
     * @param operateKey 操作标识
     * @return 是否手动触发调差
     */
    private boolean isHandAdjustDiff(String operateKey) {
        // Only invdiffadjust counts; it makes afterWriteBackInvAndFin save without adjustment and
        // trims the loaded fields.
        return "invdiffadjust".equals(operateKey);
    }

    @Override
    protected String getEntityName() {
        return "ap_finapbill";
    }

    /**
     * Always loads the invoice-row fields that writeBackFinApBill reads and writes. Plan-split and
     * adjustment fields are added only when an adjustment can run. The set removes duplicate keys
     * before they are joined with commas.
     */
    protected String getFinApSelectors(InvEntryDeleteParam deleteParam) {
        Set<String> fieldKeys = new HashSet<>(64);
        fieldKeys.add("billstatus");
        fieldKeys.add("invid");
        fieldKeys.add("i_srctype");
        fieldKeys.add("i_usedamt");
        fieldKeys.add("i_invoicetypef7");
        fieldKeys.add("haspaperticket");
        if (!isHandAdjustDiff(deleteParam.getOperateKey())) {
            // 计划拆分所需字段
            Set<String> properties = PlanSplitSchemeServiceHelper.getNeedProperties(false);
            fieldKeys.addAll(properties);
            // 调差所需字段
            Set<String> invoiceAdjustSelectors = InvoiceHelper.getInvoiceAdjustSelectors();
            fieldKeys.addAll(invoiceAdjustSelectors);
        }
        return String.join(",", fieldKeys);
    }

    @Override
    protected String getBillSelectors() {
        // These fields cover what is read from the bills passed in: the organisation, the rows,
        // the status and the written-off flag used in writeBackInvoice.
        return "org,i_srctype,invid,billstatus,i_invoicetypef7,haspaperticket,i_usedamt,i_srctype,iswrittenoff,isinvoicematch";
    }

    /**
     * Every bill in the snapshot gets a set of its deleted invoice ids, possibly empty; an empty
     * set makes every row count as kept in getNeedAgainAssignFinApIds.
     */
    protected Map<Long, Set<Long>> getReturnMap(Map<Long, List<FinApInvoiceRowVO>> fin4InvRowMap) {
        // 键-应付单ID，值-需要删除的发票ID
        Map<Long, Set<Long>> billNeedRelease4InvoiceMap = new HashMap<>(16);
        for (Map.Entry<Long, List<FinApInvoiceRowVO>> entrySet : fin4InvRowMap.entrySet()) {
            Long finApBillId = entrySet.getKey();
            List<FinApInvoiceRowVO> invoiceRowVOS = entrySet.getValue();
            Set<Long> deleteInvoiceIds = invoiceRowVOS
                .stream()
                .filter(FinApInvoiceRowVO::isDeleteRow)
                .map(FinApInvoiceRowVO::getInvId)
                .collect(Collectors.toSet());
            billNeedRelease4InvoiceMap.put(finApBillId,deleteInvoiceIds);
        }
        return billNeedRelease4InvoiceMap;
    }

    /**
     * Only the fields that writeBackInvoice reads or sets on invoices are loaded, plus the
     * organisation.
     */
    private String getInvoiceSelectors() {
        return "org,isreffin,businesssource,synstatus,changesynstatustime,serialno";
    }
}
