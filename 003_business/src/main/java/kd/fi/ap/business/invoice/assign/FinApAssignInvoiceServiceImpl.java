/*
 * Assigns invoices to payable bills (ap_finapbill) and reverses those assignments, in an automatic
 * mode and a console mode. To assign, it loads the bills and invoices and drops voided invoices
 * (status "2"). For a single bill in status "B" in console mode it first adjusts differences. It
 * then asks the finap invoice articulate service to match invoices against bills. The resulting
 * match records are reloaded and grouped by write-off type, and drive the write-back: invoice
 * entry rows are added or updated, zero-usage rows are pruned, the tax-deduction flag is synced
 * between bills and invoices, and both sides are saved. Reversal collects invoice ids per bill by
 * source type and hands them to the invoice-entry delete service.
 */
package kd.fi.ap.business.invoice.assign;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAdjustDiffService;
import kd.fi.ap.business.invoice.articulate.IInvoiceArticulateService;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.business.pojo.InvoiceArticulateBillParam;
import kd.fi.ap.business.pojo.InvoiceArticulateContext;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.ApFarmTaxAmtHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;

/**
 * @Description 应付单分配发票
 */
public class FinApAssignInvoiceServiceImpl extends AbstractAssignInvoiceService {

    /**
     * Automatic assignment takes its invoice ids from the bills' own invoice entries, not from the
     * caller, so it only re-matches invoices already listed on the bills. The steps run in a fixed
     * order: load, check that the invoices exist, match, write back without the
     * difference-adjusted save, and build BOTP links only if requested.
     */
    @SuppressWarnings("DuplicatedCode") // 智能
    @Override
    protected void autoAssign(AssignInvoiceParam assignInvoiceParam) {
        // The bills are loaded with the limited property set that getFinApBills assembles, so only
        // those fields are available here.
        DynamicObject[] finApBills = getFinApBills(assignInvoiceParam.getBillIds());
        List<Long> allInvoiceIds = new ArrayList<>(32);
        for (DynamicObject finApBill : finApBills) {
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                allInvoiceIds.add(invRow.getLong("invid"));
            }
        }
        // Every entry row contributes its invoice id, including rows whose invoice has been
        // voided. Voided invoices are filtered later, inside invoiceMatchFin.
        Map<Long, DynamicObject> invoiceMap = getInvoiceMap(allInvoiceIds);

        // 校验分录中的发票是否存在
        processExceptionScene(finApBills, invoiceMap.values().toArray(new DynamicObject[0]));
        // The existence check above has already run when this returns. An empty map therefore ends
        // the call only after the entries were validated, and no matching or saving happens.
        if (ObjectUtils.isEmpty(invoiceMap)) {
            return;
        }
        // The invoices handed over still include voided ones here; invoiceMatchFin removes them
        // before it builds any articulate parameters.
        List<Object> matchRecordIds = invoiceMatchFin(assignInvoiceParam, finApBills, invoiceMap.values().toArray(new DynamicObject[0]));
        logger.info("FinApAssignInvoiceServiceImpl autoAssign matchRecordIds is :" + matchRecordIds);
        // 回写
        afterAssignWriteBack(assignInvoiceParam, matchRecordIds, false);
        // 分配发票后处理策略
        if (assignInvoiceParam.isCreateBOTP()) {
            // processInvoiceBOTPRelation gets the bills loaded at the start of this call, not the
            // copies that afterAssignWriteBack reloads and saves.
            InvoiceHelper.processInvoiceBOTPRelation(finApBills);
        }
    }


    /**
     * Console assignment uses the invoices the caller selected. Voided ones are removed before the
     * difference adjustment so they never enter it. Write-back is called with isHasAdjustDiff
     * true, so the matched bills are saved through InvoiceHelper.saveFinAndWriteBack instead of a
     * plain save.
     */
    @SuppressWarnings("DuplicatedCode") // 控制台分配发票
    @Override
    protected void handleAssign(AssignInvoiceParam assignInvoiceParam) {
        DynamicObject[] finApBills = getFinApBills(assignInvoiceParam.getBillIds());
        // Unlike the automatic path, there is no existence check on the bills' entries here; only
        // the selected invoice ids are loaded.
        Map<Long, DynamicObject> invoiceMap = getInvoiceMap(assignInvoiceParam.getInvoiceIds());
        //剔除掉作废发票再匹配
        invoiceMap.entrySet().removeIf(inv -> "2".equals(inv.getValue().getString("invoicestatus")));
        //判断应付是否需要调差以及调差数量，并写入库
        invoiceAdjust(finApBills, invoiceMap);
        // invoiceAdjust may already have saved the single bill, but finApBills still holds that
        // in-memory object, so matching sees the adjusted state.
        List<Object> matchRecordIds = invoiceMatchFin(assignInvoiceParam, finApBills, invoiceMap.values().toArray(new DynamicObject[0]));
        logger.info("FinApAssignInvoiceServiceImpl handleAssign matchRecordIds is :" + matchRecordIds);
        // 回写
        afterAssignWriteBack(assignInvoiceParam, matchRecordIds, true);
        // 分配发票后处理策略
        if (assignInvoiceParam.isCreateBOTP()) {
            InvoiceHelper.processInvoiceBOTPRelation(finApBills);
        }
    }

    /**
     * Automatic reversal keeps the entry rows (setDeleteInvRow(false)) and covers a wider set of
     * source types: the collect-invoice types returned by InvoiceHelper, plus assign-invoice and
     * invoice-match.
     */
    @SuppressWarnings("DuplicatedCode") // 智能反分配
    @Override
    protected void autoAntiAssign(AssignInvoiceParam assignInvoiceParam) {
        //应付单
        DynamicObject[] finApBills = getFinApBills(assignInvoiceParam.getBillIds());
        // The map holds bill id -> ids of the invoices to release from that bill. It is the only
        // selection handed to the delete service.
        Map<Long, Set<Long>> bill4InvoiceMap = new HashMap<>(8);
        // 反分配需要处理的发票来源类型
        Set<String> invoiceSrcTypeEnums = InvoiceHelper.getCollectInvoiceSrcTypeEnums(true);
        // + 分配发票
        invoiceSrcTypeEnums.add(InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue());
        // + 发票核销
        invoiceSrcTypeEnums.add(InvoiceSrcTypeEnum.INVOICEMATCH.getValue());
        for (DynamicObject finApBill : finApBills) {
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            // Only rows whose i_srctype is in the set are taken. Collecting into a Set removes
            // repeated invoice ids on one bill.
            Set<Long> invoiceIds = invEntry.stream().filter(invRow -> invoiceSrcTypeEnums.contains(invRow.getString("i_srctype"))).map(invRow -> invRow.getLong("invid")).collect(Collectors.toSet());
            // Each bill gets a key even when its set is empty, so the delete service receives
            // every requested bill id.
            bill4InvoiceMap.put(finApBill.getLong("id"), invoiceIds);
        }
        logger.info("FinApAssignInvoiceServiceImpl autoAntiAssign bill4InvoiceMap is :" + bill4InvoiceMap);
        InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
        // false:不删除发票分录行
        deleteParam.setBill4InvoiceMap(bill4InvoiceMap)
                .setOperateKey(assignInvoiceParam.getOperateKey())
                .setDeleteInvRow(false)
                .setAppId(assignInvoiceParam.getAppId());

        // The delete implementation is looked up from the factory by the FINAPDELETEINVROW key and
        // cast to the interface; both reversal paths use the same service.
        IInvoiceEntryDeleteService deleteService =
                (IInvoiceEntryDeleteService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPDELETEINVROW.getValue());
        deleteService.deleteInvoiceRow(deleteParam);
    }

    /**
     * Console reversal only releases rows whose source type is assign-invoice and asks the delete
     * service to remove those rows outright. Rows created by collection or invoice matching are
     * left alone.
     */
    @SuppressWarnings("DuplicatedCode") // 控制台反分配
    @Override
    protected void handleAntiAssign(AssignInvoiceParam assignInvoiceParam) {
        DynamicObject[] finApBills = getFinApBills(assignInvoiceParam.getBillIds());
        Map<Long, Set<Long>> bill4InvoiceMap = new HashMap<>(8);
        for (DynamicObject finApBill : finApBills) {
            // 只处理来源类型为分配发票的发票分录
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            // For example, a bill with three rows, two from assign-invoice and one from another
            // source, yields a set of two invoice ids.
            Set<Long> invoiceIds = invEntry.stream().filter(invRow -> InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(invRow.getString("i_srctype"))).map(invRow -> invRow.getLong("invid")).collect(Collectors.toSet());
            bill4InvoiceMap.put(finApBill.getLong("id"), invoiceIds);
        }
        logger.info("FinApAssignInvoiceServiceImpl handleAntiAssign bill4InvoiceMap is :" + bill4InvoiceMap);
        InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
        // true:删除发票分录行
        deleteParam.setBill4InvoiceMap(bill4InvoiceMap)
                .setOperateKey(assignInvoiceParam.getOperateKey())
                .setDeleteInvRow(true)
                .setAppId(assignInvoiceParam.getAppId());

        IInvoiceEntryDeleteService deleteService =
                (IInvoiceEntryDeleteService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPDELETEINVROW.getValue());
        deleteService.deleteInvoiceRow(deleteParam);
    }

    /**
     * The generic lock from the parent runs first, then a lock on the payable bill ids of this
     * request under the same bizString inside the transaction. Both must succeed before the
     * assignment proceeds.
     */
    @Override
    protected void addCtrlControl(AssignInvoiceParam assignInvoiceParam, String bizString) {
        // 通用加锁处理
        super.addCtrlControl(assignInvoiceParam, bizString);
        // 应付专属加锁处理
        ConcurrencyCtrlUtil.addCtrlInTX("ap_finapbill",
                bizString,
                new HashSet<>(assignInvoiceParam.getBillIds()),
                false);
    }

    /*
     * @description 发票核销-应付
     *
     */
    protected List<Object> invoiceMatchFin(AssignInvoiceParam assignInvoiceParam, DynamicObject[] finApBills, DynamicObject[] invoices) {
        // 剔除作废发票
        invoices = Arrays.stream(invoices).filter(inv -> !"2".equals(inv.getString("invoicestatus"))).toArray(DynamicObject[]::new);
        // Voided invoices are dropped here again because the automatic path does not filter them.
        // If nothing remains, an empty list is returned, and afterAssignWriteBack treats that as
        // nothing to write. Otherwise one of three strategies runs: accurate matching built from
        // the bills' entries in automatic mode, parameters prebuilt by the caller, or plain
        // matching of all invoice ids against all bill ids.
        if (ObjectUtils.isEmpty(invoices)) {
            return new ArrayList<>(2);
        }
        IInvoiceArticulateService articulateService = (IInvoiceArticulateService) ArApServiceAPIFactory
                .getService(ApInvoiceServiceEnum.INVOICEARTICULATEFINAP.getValue());
        InvoiceArticulateContext articulateContext = new InvoiceArticulateContext();
        // Collectors.toMap throws IllegalStateException if two invoices share an id; the callers
        // in this class pass map values, whose ids are distinct.
        Map<Long, DynamicObject> invoiceMap = Arrays.stream(invoices).collect(Collectors.toMap(inv -> inv.getLong("id"), Function.identity()));

        // Automatic mode pairs each bill with the invoice parameters built from its own entry rows
        // by giving both the same accurate articulate id.
        if (assignInvoiceParam.isAutoAssign()) {
            Map<Long, Map<Long, BigDecimal>> finAp4InvoiceOccupyMap = assignInvoiceParam.getFinAp4InvoiceOccupyMap();
            Set<String> needReOccupySrcTypes = assignInvoiceParam.getNeedAutoOccupySrcTypes();
            // One global id is generated per bill and indexed by the bill's position, so
            // accurateIds[i] belongs to finApBills[i].
            long[] accurateIds = DB.genGlobalLongIds(finApBills.length);
            // 精确核销发票信息
            List<InvoiceArticulateBillParam> invoiceParams = new ArrayList<>(32);
            // 精确核销应付信息
            List<InvoiceArticulateBillParam> finApParams = new ArrayList<>(32);
            for (int i = 0; i < finApBills.length; i++) {
                DynamicObject finApBill = finApBills[i];
                // This may be null when the caller supplied no occupy amounts for the bill; the
                // assign-invoice amount override below is then skipped.
                Map<Long, BigDecimal> invoiceOccupyAmtMap = finAp4InvoiceOccupyMap.get(finApBill.getLong("id"));
                long accurateId = accurateIds[i];
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    String iSrcType = invRow.getString("i_srctype");
                    long invId = invRow.getLong("invid");
                    BigDecimal iCanUseAmt = invRow.getBigDecimal("i_canuseamt");
                    DynamicObject invoice = invoiceMap.get(invId);
                    // A row is re-matched only if its invoice survived the filter, its source type
                    // is in needReOccupySrcTypes, and its i_usedamt is exactly zero. For example,
                    // a row with used amount 50 is skipped, while one with 0.00 is included.
                    if (invoice == null || !needReOccupySrcTypes.contains(iSrcType) || BigDecimal.ZERO.compareTo(invRow.getBigDecimal("i_usedamt")) != 0) {
                        continue;
                    }
                    // 发票信息
                    InvoiceArticulateBillParam invoiceParam = new InvoiceArticulateBillParam();
                    invoiceParam.setBillId(invId)
                            .setAccurateArticulateId(accurateId)
                            .setBillOriginType(iSrcType);
                    // 来源类型为协同发票，需要设置可核销金额
                    if (InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue().equals(iSrcType)) {
                        if (iCanUseAmt.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        invoiceParam.setCanArticulateAmt(iCanUseAmt);
                    }
                    // 来源类型为分配发票,需要指定可核销金额
                    if (InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType) && !ObjectUtils.isEmpty(invoiceOccupyAmtMap)) {
                        BigDecimal assignAmt = invoiceOccupyAmtMap.get(invId);
                        if (assignAmt != null) {
                            invoiceParam.setCanArticulateAmt(assignAmt);
                        }
                    }
                    invoiceParams.add(invoiceParam);
                }

                // 封装应付信息
                InvoiceArticulateBillParam finApParam = new InvoiceArticulateBillParam();
                finApParam.setBillId(finApBill.getLong("id"))
                        .setAccurateArticulateId(accurateId);
                finApParams.add(finApParam);
            }
            // 发票和应付都存在时，才做发票核销
            if (invoiceParams.isEmpty() || finApParams.isEmpty()) {
                return new ArrayList<>(2);
            }
            // 自动分配调用精确核销
            articulateContext.setAccurateArticulate(true);
            return articulateService.articulate(articulateContext, invoiceParams, finApParams);
        } else if (!ObjectUtils.isEmpty(assignInvoiceParam.getAsstBillParams()) && !ObjectUtils.isEmpty(assignInvoiceParam.getInvoiceBillParams())) {
            // 已构建好核销关系
            // 应付单信息
            List<InvoiceArticulateBillParam> finApBillParams = assignInvoiceParam.getAsstBillParams();
            // 发票信息
            List<InvoiceArticulateBillParam> invoiceBillParams = assignInvoiceParam.getInvoiceBillParams();
            // Accurate mode is enabled when any prebuilt parameter on either side carries a
            // nonzero accurate id; otherwise the prebuilt pairs are matched normally.
            boolean isAccurateArticulate = finApBillParams.stream().anyMatch(param -> param.getAccurateArticulateId() != 0)
                    || invoiceBillParams.stream().anyMatch(param -> param.getAccurateArticulateId() != 0);
            articulateContext.setAccurateArticulate(isAccurateArticulate);
            return articulateService.articulate(articulateContext, invoiceBillParams, finApBillParams);
        } else {
            // 按发票与应付单直接核销
            Long[] invoiceIds = Arrays.stream(invoices).map(inv -> inv.getLong("id")).toArray(Long[]::new);
            Long[] finApBillIds = Arrays.stream(finApBills).map(finAp -> finAp.getLong("id")).toArray(Long[]::new);
            return articulateService.articulate(articulateContext, invoiceIds, finApBillIds);
        }
    }

    /**
     *
     * @Description 控制台分配，判断是否需要调差，并执行调差
     **/
    private void invoiceAdjust(DynamicObject[] finApBills, Map<Long, DynamicObject> invoiceMap) {
        // 仅处理单张暂存状态的单据
        if (finApBills.length != 1 || !"B".equals(finApBills[0].getString("billstatus"))) {
            // A selection of several bills, or a bill in any status other than "B", skips the
            // adjustment and also the save below.
            return;
        }
        // 应付单
        DynamicObject finApBill = finApBills[0];
        // 取已分配的发票id
        List<Long> invoiceIds = new ArrayList<>(8);
        // These ids come from every entry row, voided invoices included; the query filter removes
        // voided ones.
        DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
        for (DynamicObject invRow : invEntry) {
            invoiceIds.add(invRow.getLong("invid"));
        }
        // 获取前端传过来的发票组
        List<DynamicObject> needAdjustInvoice = new ArrayList<>(8);
        // The invoices being assigned now and those already on the bill go to the adjustment
        // together, so the difference is computed over the bill's whole invoice set.
        needAdjustInvoice.addAll(invoiceMap.values());
        if (!invoiceIds.isEmpty()) {
            // Already-assigned invoices are loaded with only the total, amount and tax fields.
            String selector = "pricetaxtotal,amount,tax";
            //已作废发票剔除
            QFilter filter = new QFilter("id", "in", invoiceIds);
            filter.and("invoicestatus", "!=", "2");
            // 查已分配的发票
            DynamicObject[] hasAssignInvoices = BusinessDataServiceHelper.load("ap_invoice", selector, new QFilter[]{filter});
            // 合并需要调差处理的发票
            needAdjustInvoice.addAll(Arrays.asList(hasAssignInvoices));
        }

        InvoiceAdjustParam invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ADJUST);
        invoiceAdjustParam.setInvoices(needAdjustInvoice.toArray(new DynamicObject[0]));

        // 执行调差
        InvoiceAdjustDiffService adjustDiffService =
                (InvoiceAdjustDiffService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOCIEADJUST.getValue());
        // executeAdjustDiff changes the bill in memory. The save that follows persists the
        // adjustment before matching starts.
        adjustDiffService.executeAdjustDiff(new DynamicObject[]{finApBill}, invoiceAdjustParam);
        // 调差后保存
        SaveServiceHelper.save(finApBills);
    }


    /**
     * @Description 核销回写
     */
    protected void afterAssignWriteBack(AssignInvoiceParam assignInvoiceParam, List<Object> matchRecordIds, boolean isHasAdjustDiff) {
        // No match records means nothing was matched, so no bill or invoice is reloaded or saved.
        if (ObjectUtils.isEmpty(matchRecordIds)) {
            return;
        }
        // The grouping key is the writeofftypeid of each match record. The branches below handle
        // three known type ids, and rows of any other type are ignored.
        Map<Long, List<DynamicObject>> groupByWriteOffIdRecordRowMap = matchRecordRowGroupByWriteOffId(matchRecordIds);
        List<Long> finApBillIds = new ArrayList<>(32);
        List<Long> invoiceIds = new ArrayList<>(32);
        for (Map.Entry<Long, List<DynamicObject>> entrySet : groupByWriteOffIdRecordRowMap.entrySet()) {
            Long writeOffId = entrySet.getKey();
            List<DynamicObject> matchRecordRows = entrySet.getValue();
            for (DynamicObject recordRow : matchRecordRows) {
                long billId = recordRow.getLong("billid");
                long assBillId = recordRow.getLong("assbillid");
                // For the red/blue pair type, both sides are invoices. For the invoice-to-bill
                // type, billid is the invoice and assbillid the bill. For the payable-payable
                // type, both sides are bills. Rows whose billid equals assbillid are skipped for
                // the pair types.
                if (1893666802358029312L == writeOffId && billId != assBillId) {
                    // 红蓝发票
                    invoiceIds.add(billId);
                    invoiceIds.add(assBillId);
                } else if (1893667005572058112L == writeOffId) {
                    // 应付发票
                    invoiceIds.add(billId);
                    finApBillIds.add(assBillId);
                } else if (1893666267970144256L == writeOffId && billId != assBillId) {
                    // 应付应付
                    finApBillIds.add(billId);
                    finApBillIds.add(assBillId);
                }
            }
        }
        logger.info("FinApAssignInvoiceServiceImpl afterAssignWriteBack groupByWriteOffIdRecordRowMap keySet is :" + groupByWriteOffIdRecordRowMap.keySet());
        // The bills are reloaded with exactly this field list. Any field that the entry building,
        // pruning, tax-deduction or save steps read or set must appear here.
        String selectors = "haspaperticket,istaxdeduction,i_invoicetypef7,i_invoicetype,i_invoicecode,i_invoiceno,i_invoicedate,i_currency,i_pricetaxtotal," +
                "i_taxrate,i_tax,i_amount,i_asstactname,i_buyername,i_istaxdeduction,i_remark,i_canuseamt,i_usedamt,i_srctype,isprepayinv," +
                "i_issupplement,i_billno,i_invoicestatus,invid,i_serialno,inventry.seq,billstatus,iswrittenoff,ispremium,istanspay," +
                "e_amountbase,taxrate,basecurrency,org,invoicebiztype,deductiblerate,curdeductibleamt,intercostamt,e_farmproducts," +
                "e_pricetaxtotalbase,billtypeid";
        // Only bills that appear in match records are reloaded. A requested bill that matched
        // nothing is not touched or saved here.
        DynamicObject[] hasAssignFinApBills = BusinessDataServiceHelper.load("ap_finapbill", selectors,
                new QFilter[]{new QFilter("id", "in", finApBillIds)});
        // The invoice set comprises only invoices named in the match records, and these objects
        // are the ones saved below.
        Map<Long, DynamicObject> invoiceMap = getInvoiceMap(invoiceIds);
        DynamicObject[] hasAssignInvoices = invoiceMap.values().toArray(new DynamicObject[0]);
        // The returned map is only logged; the rows it describes have already been written into
        // the bills in memory.
        Map<Long, List<Long>> hasOccupyAmtInvIdMap = addFinApInvEntry(assignInvoiceParam, hasAssignFinApBills, invoiceMap, groupByWriteOffIdRecordRowMap);
        logger.info("FinApAssignInvoiceServiceImpl afterAssignWriteBack hasOccupyAmtInvIdMap is : " + hasOccupyAmtInvIdMap);

        // 更新是否抵扣
        if (InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(getISrcType())) {
            updateFinApTaxDeduction(assignInvoiceParam, hasAssignFinApBills, hasAssignInvoices);
        } else {
            updateInvoiceTaxDeduction(hasAssignFinApBills, hasAssignInvoices);
        }

        // Each invoice with a serial number is marked waitsynchro with the current time, so the
        // status change goes out in the same save.
        for (DynamicObject invoice : hasAssignInvoices) {
            if (!ObjectUtils.isEmpty(invoice.getString("serialno"))) {
                invoice.set("synstatus", "waitsynchro");
                invoice.set("changesynstatustime", new Date());
            }
        }
        SaveServiceHelper.save(hasAssignInvoices);
        // The cloud invoice pool update receives every invoice id collected from the records,
        // repeats included.
        InvoiceHelper.ecUpdateCloudInvoicePool(invoiceIds);
        // 有调差时保存并回写，否则直接保存
        if (isHasAdjustDiff) {
            InvoiceHelper.saveFinAndWriteBack(hasAssignFinApBills);
        } else {
            SaveServiceHelper.save(hasAssignFinApBills);
        }
    }

    /**
     * Copies the first bill's istaxdeduction to each invoice whose flag differs. This is skipped
     * when the first bill's type number occurs in the ignore.billTypes config value, which is
     * checked with String.contains. Changed invoices are tracked so that only their entry rows are
     * refreshed and only they go to the compensation service.
     */
    private void updateInvoiceTaxDeduction(DynamicObject[] finApBills, DynamicObject[] invoices) {
        String billTypes = (String) StdConfig.get("ignore.billTypes");
        String billTypeNum = finApBills[0].getString("billtypeid.number");
        boolean isIgnore = billTypes != null && billTypes.contains(billTypeNum);
        List<DynamicObject> taxDeductionChangedInvoices = new ArrayList<>(64);
        Map<Long, DynamicObject> invoiceMap = new HashMap<>(8);
        for (DynamicObject invoice : invoices) {
            // The comparison is made per invoice against the first bill only; other bills' flags
            // are not read.
            boolean oldTaxDeduction = invoice.getBoolean("istaxdeduction");
            boolean isTaxDeduction = finApBills[0].getBoolean("istaxdeduction");
            if (oldTaxDeduction != isTaxDeduction && !isIgnore) {
                invoiceMap.put(invoice.getLong("id"), invoice);
                invoice.set("istaxdeduction", isTaxDeduction);
                taxDeductionChangedInvoices.add(invoice);
            }

            // The sync flag is set for every invoice with a serial number, whether or not its
            // deduction flag changed.
            String serialNo = invoice.getString("serialno");
            if (EmptyUtils.isNotEmpty(serialNo)) {
                invoice.set("synstatus", "waitsynchro");
                invoice.set("changesynstatustime", new Date());
            }
        }

        // Entry rows on all bills are refreshed, but only for invoices whose flag changed above.
        for (DynamicObject finBill : finApBills) {
            DynamicObjectCollection invEntry = finBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                DynamicObject invoice = invoiceMap.get(invRow.getLong("invid"));
                if (invoice != null) {
                    invRow.set("i_istaxdeduction", invoice.getBoolean("istaxdeduction"));
                }
            }
        }

        if (!taxDeductionChangedInvoices.isEmpty()) {
            updateTaxDeduction(taxDeductionChangedInvoices);
        }
    }

    /**
     * Loads the match records by id and flattens each record's entry rows into one list per
     * writeofftypeid. For example, two records of the same type with 2 and 3 rows give a single
     * list of 5 rows under that type id.
     */
    protected Map<Long, List<DynamicObject>> matchRecordRowGroupByWriteOffId(List<Object> matchRecordIds) {
        String selectors = "writeofftypeid,billtype,billid,billentryid,matchamt,assbilltype,assbillid,assbillentryid,assmatchamt";
        DynamicObject[] matchRecords = BusinessDataServiceHelper.load("ap_matchrecord_verify", selectors,
                new QFilter[]{new QFilter("id", "in", matchRecordIds)});
        Map<Long, List<DynamicObject>> groupByWriteOffIdRecordMap = new HashMap<>(4);
        for (DynamicObject matchRecord : matchRecords) {
            long writeOffId = matchRecord.getLong("writeofftypeid.id");
            // getOrDefault returns a fresh list for a new type, and the put below stores it;
            // records of an existing type append to the stored list.
            List<DynamicObject> records = groupByWriteOffIdRecordMap.getOrDefault(writeOffId, new ArrayList<>(16));
            DynamicObjectCollection entry = matchRecord.getDynamicObjectCollection("entry");
            records.addAll(entry);
            groupByWriteOffIdRecordMap.put(writeOffId, records);
        }
        return groupByWriteOffIdRecordMap;
    }

    /**
     * For each reloaded bill, splits the computed occupy amounts into invoices already on the
     * bill, whose i_usedamt is increased, and invoices not yet on it, which get new entry rows. It
     * returns, per bill, the invoice ids actually written, then prunes zero-usage rows across all
     * bills.
     */
    protected Map<Long, List<Long>> addFinApInvEntry(AssignInvoiceParam assignInvoiceParam, DynamicObject[] finApBills, Map<Long, DynamicObject> invoiceMap, Map<Long, List<DynamicObject>> groupByWriteOffIdRecordRowMap) {
        // 返回成功增加使用金额的发票
        Map<Long, List<Long>> hasOccupyAmtInvIdMap = new HashMap<>(8);
        // No grouped records means nothing to occupy. An empty result is returned without pruning.
        if (ObjectUtils.isEmpty(groupByWriteOffIdRecordRowMap)) {
            return hasOccupyAmtInvIdMap;
        }

        // 获取应付单占用发票的金额
        Map<Long, Map<Long, BigDecimal>> finApOccupyInvMap = getFinApOccupyInvAmtMap(finApBills, groupByWriteOffIdRecordRowMap, assignInvoiceParam);
        logger.info("FinApAssignInvoiceServiceImpl addFinApInvEntry finApOccupyInvMap is : " + finApOccupyInvMap);

        for (DynamicObject finApBill : finApBills) {
            long finApBillId = finApBill.getLong("id");
            Map<Long, BigDecimal> invoiceOccupyAmtMap = finApOccupyInvMap.get(finApBillId);
            // A bill with no occupy amounts is left unchanged and gets no key in the result.
            if (ObjectUtils.isEmpty(invoiceOccupyAmtMap)) {
                continue;
            }
            // 成功增加使用金额的发票
            List<Long> assignInvoiceIds = new ArrayList<>(8);
            // 已分配给当前应付单的发票
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            Set<Long> hasOccupyInvIds = invEntry.stream().map(invRow -> invRow.getLong("invid")).collect(Collectors.toSet());
            // 已分配给当前应付单，只需要更新已使用金额的发票id与占用金额
            Map<Long, BigDecimal> needAddUseAmtInvMap = new HashMap<>(8);
            // 没有分配给当前应付单，需要往分录表增加发票
            Map<Long, BigDecimal> needAddInvRowInvMap = new HashMap<>(8);
            // ==================== 筛出哪些发票需要更新已使用金额 ================
            for (Map.Entry<Long, BigDecimal> entrySet : invoiceOccupyAmtMap.entrySet()) {
                // Example: the bill lists invoice 1 with used amount 30, and the occupy map is
                // {1:20, 2:50}. Row 1 becomes 50, and invoice 2 gets a new row with used amount
                // 50.
                if (hasOccupyInvIds.contains(entrySet.getKey())) {
                    needAddUseAmtInvMap.put(entrySet.getKey(), entrySet.getValue());
                } else {
                    needAddInvRowInvMap.put(entrySet.getKey(), entrySet.getValue());
                }
            }
            // ==================== 更新已使用金额 ================================
            if (!needAddUseAmtInvMap.isEmpty()) {
                for (DynamicObject invRow : invEntry) {
                    long invId = invRow.getLong("invid");
                    BigDecimal iUseAmt = needAddUseAmtInvMap.get(invId);
                    if (iUseAmt != null) {
                        // Amounts accumulate onto the existing value. A zero occupancy adds
                        // nothing, but the invoice still counts as written.
                        invRow.set("i_usedamt", invRow.getBigDecimal("i_usedamt").add(iUseAmt));
                        assignInvoiceIds.add(invId);
                    }
                }
            }

            if (!needAddInvRowInvMap.isEmpty()) {
                // 按发票单据编号排序后新增分录
                List<Long> invoiceIds = new ArrayList<>(needAddInvRowInvMap.keySet());
                // New rows are ordered by the invoice billno. The comparator reads both ids from
                // invoiceMap.
                invoiceIds.sort(new Comparator<Long>() {
                    @Override
                    public int compare(Long o1, Long o2) {
                        String o1BillNo = invoiceMap.get(o1).getString("billno");
                        String o2BillNo = invoiceMap.get(o2).getString("billno");
                        return o1BillNo.compareTo(o2BillNo);
                    }
                });

                // Numbering continues after the existing rows: with 3 rows, the new rows get seq
                // 4, 5 and so on.
                int seq = invEntry.size();
                // 未分配给当前应付单
                for (Long invId : invoiceIds) {
                    BigDecimal iUseAmt = needAddInvRowInvMap.get(invId);
                    DynamicObject invoice = invoiceMap.get(invId);
                    // An invoice that was not loaded is skipped and is left out of the returned
                    // ids.
                    if (invoice == null) {
                        continue;
                    }
                    assignInvoiceIds.add(invId);
                    DynamicObject invRow = invEntry.addNew();
                    seq++;
                    invRow.set("seq", seq);
                    invRow.set("invid", invoice.getPkValue());
                    invRow.set("i_usedamt", iUseAmt);
                    BigDecimal priceTaxTotal = invoice.getBigDecimal("pricetaxtotal");
                    BigDecimal tax = invoice.getBigDecimal("tax");
                    // 金额=价税合计-税额
                    BigDecimal amount = priceTaxTotal.subtract(tax);
                    invRow.set("i_invoicetype", invoice.getString("invoicetype")); // 发票类型
                    invRow.set("i_invoicetypef7", invoice.get("invoicetypef7")); // 发票类型
                    invRow.set("i_invoicecode", invoice.getString("invoicecode")); // 发票代码
                    invRow.set("i_invoiceno", invoice.getString("invoiceno")); // 发票号码
                    invRow.set("i_invoicedate", invoice.getDate("issuedate")); // 开票日期
                    invRow.set("i_pricetaxtotal", priceTaxTotal); // 价税合计
                    invRow.set("i_taxrate", InvoiceCollectHelper.calculateTaxRate(invoice)); // 税率
                    invRow.set("i_tax", tax); // 税额
                    invRow.set("i_amount", amount); // 金额
                    invRow.set("i_asstactname", invoice.getString("asstactname")); // 开票方
                    invRow.set("i_buyername", invoice.getString("buyername")); // 购买方
                    invRow.set("i_istaxdeduction", invoice.getBoolean("istaxdeduction")); // 是否抵扣
                    invRow.set("i_remark", invoice.getString("remark")); // 备注
                    // A per-bill, per-invoice source type supplied by the caller takes precedence.
                    // Otherwise the row gets getISrcType().
                    Map<Long, String> assignInvSrcTypeMap = assignInvoiceParam.getBillAssignInvSrcTypeMap().get(finApBillId);
                    if (!ObjectUtils.isEmpty(assignInvSrcTypeMap) && !ObjectUtils.isEmpty(assignInvSrcTypeMap.get(invId))) {
                        invRow.set("i_srctype", assignInvSrcTypeMap.get(invId)); // 发票来源类型
                    } else {
                        invRow.set("i_srctype", getISrcType()); // 发票来源类型
                    }
                    invRow.set("i_billno", invoice.getString("billno")); // 发票来源单号
                    // The supplement flag is "1" when the invoice billstatus is "C", else "0".
                    invRow.set("i_issupplement", "C".equals(invoice.getString("billstatus")) ? "1" : "0"); // 是否补录
                    invRow.set("i_serialno", invoice.getString("serialno")); // 发票流水号
                    invRow.set("i_currency", invoice.getDynamicObject("currency")); // 发票币种
                    // The pre-pay flag is true only when the invoice's businesssource is
                    // ap_payapply.
                    invRow.set("isprepayinv", "ap_payapply".equals(invoice.getString("businesssource"))); // 是否预付票
                }
            }
            // 最终成功增加使用金额的发票
            hasOccupyAmtInvIdMap.put(finApBillId, assignInvoiceIds);
        }

        // Pruning runs after all bills are processed, so zero rows added above for payable-payable
        // bills are seen together with the exclusion list built from the same record groups.
        deleteZeroInvoiceRow(finApBills, groupByWriteOffIdRecordRowMap);

        return hasOccupyAmtInvIdMap;
    }

    /**
     * Removes entry rows whose used amount is zero, whose source type is assign-invoice or
     * assign-finap-bill, and whose invoice status is "0" or was not found. Bills taking part in a
     * payable-payable match with a different counterpart keep all their rows.
     */
    private void deleteZeroInvoiceRow(DynamicObject[] finApBills, Map<Long, List<DynamicObject>> groupByWriteOffIdRecordRowMap) {
        // 删除已使用金额为0的分配发票分录
        //1.取出已使用金额为0的分录的发票id
        Set<Long> invoiceIds = new HashSet<>(16);
        for (DynamicObject finApBill : finApBills) {
            // 遍历分录
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                BigDecimal usedAmt = invRow.getBigDecimal("i_usedamt");
                // compareTo is used so that 0 and 0.00 both count as zero.
                if (BigDecimal.ZERO.compareTo(usedAmt) == 0) {
                    invoiceIds.add(invRow.getLong("invid"));
                }
            }
        }
        // With no zero rows there is nothing to remove, so the status query is skipped.
        if (invoiceIds.isEmpty()) {
            return;
        }
        // 2.查询出发票单据的状态
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet("query_inv_status", "ap_invoice", "id,invoicestatus",
                new QFilter[]{new QFilter("id", "in", invoiceIds)}, "");
        Map<Long, String> invoiceStatusMap = new HashMap<>(8);
        // The DataSet is closed in finally so it is released even if reading a row fails.
        try {
            for (Row row : invoiceDataSet) {
                invoiceStatusMap.put(row.getLong("id"), row.getString("invoicestatus"));
            }
        } finally {
            invoiceDataSet.close();
        }
        Set<Long> notDeleteInvRowApBillIds = new HashSet<>(16);
        // 3.应付自身核销涉及的应付单
        List<DynamicObject> finApSelfRecordRows = groupByWriteOffIdRecordRowMap.get(1893666267970144256L);
        if (!ObjectUtils.isEmpty(finApSelfRecordRows)) {
            for (DynamicObject recordRow : finApSelfRecordRows) {
                long mainBillId = recordRow.getLong("billid");
                long assBillId = recordRow.getLong("assbillid");
                // A row pairing a bill with itself does not protect that bill.
                if (mainBillId == assBillId) {
                    continue;
                }
                // 需要保留此应付单分录
                notDeleteInvRowApBillIds.add(mainBillId);
                notDeleteInvRowApBillIds.add(assBillId);
            }
        }
        for (DynamicObject finApBill : finApBills) {
            // 4.判断应付单是否需要保留
            if (notDeleteInvRowApBillIds.contains(finApBill.getLong("id"))) {
                continue;
            }
            // 遍历分录
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            // Rows are removed through the iterator so the collection can be changed while it is
            // walked.
            Iterator<DynamicObject> iterator = invEntry.iterator();
            while (iterator.hasNext()) {
                DynamicObject invRow = iterator.next();
                String srcType = invRow.getString("i_srctype");
                // An invoice missing from the query gives null here, which counts as empty and
                // makes the row eligible for removal.
                String invoiceStatus = invoiceStatusMap.get(invRow.getLong("invid"));
                // 5.判断这条分录要不要删除
                if (BigDecimal.ZERO.compareTo(invRow.getBigDecimal("i_usedamt")) == 0
                        && (InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(srcType) || InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue().equals(srcType))
                        && (ObjectUtils.isEmpty(invoiceStatus) || "0".equals(invoiceStatus))) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Builds bill id -> (invoice id -> occupied amount) in three passes. First, invoice-to-bill
     * records add matchamt per bill per invoice; for example, two records of 40 and 60 for invoice
     * 7 on bill 3 give {3:{7:100}}. Second, red/blue pair records are credited to a chosen bill.
     * Third, payable-payable pairs get zero entries on whichever side has no occupancy.
     */
    protected Map<Long, Map<Long, BigDecimal>> getFinApOccupyInvAmtMap(DynamicObject[] finApBills, Map<Long, List<DynamicObject>> groupByWriteOffIdRecordRowMap, AssignInvoiceParam assignInvoiceParam) {
        // Map<应付单,Map<发票id,应付占用金额>>
        Map<Long, Map<Long, BigDecimal>> finApOccupyInvMap = new HashMap<>(16);
        List<DynamicObject> finApMatchInvRecordRows = groupByWriteOffIdRecordRowMap.get(1893667005572058112L);
        // Map<发票,关联应付单>
        Map<Long, Set<Long>> inv4FinApMap = new HashMap<>(8);
        if (!ObjectUtils.isEmpty(finApMatchInvRecordRows)) {
            for (DynamicObject recordRow : finApMatchInvRecordRows) {
                // 发票
                long invoiceId = recordRow.getLong("billid");
                BigDecimal matchAmt = recordRow.getBigDecimal("matchamt");
                // 应付单
                long finApBillId = recordRow.getLong("assbillid");
                Map<Long, BigDecimal> invoiceOccupyAmtMap = finApOccupyInvMap.getOrDefault(finApBillId, new HashMap<>(8));
                BigDecimal occupyAmt = invoiceOccupyAmtMap.getOrDefault(invoiceId, BigDecimal.ZERO);
                occupyAmt = occupyAmt.add(matchAmt);
                invoiceOccupyAmtMap.put(invoiceId, occupyAmt);
                finApOccupyInvMap.put(finApBillId, invoiceOccupyAmtMap);

                Set<Long> finApBillIds = inv4FinApMap.getOrDefault(invoiceId, new HashSet<>(4));
                finApBillIds.add(finApBillId);
                inv4FinApMap.put(invoiceId, finApBillIds);
            }
        }
        logger.info("FinApAssignInvoiceServiceImpl getFinApOccupyInvAmtMap finApOccupyInvMap is : " + finApOccupyInvMap);
        // 发票已分配到哪些应付单
        // Map<发票id,已分配应付单>
        Map<Long, Set<Long>> invHasAssignFinApMap = new HashMap<>(8);
        // This records which bills each invoice already sits on, from the reloaded bills' entry
        // rows. It is used to find a common bill for pair records that matched no bill.
        for (DynamicObject finApBill : finApBills) {
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                long invId = invRow.getLong("invid");
                Set<Long> finApBillIds = invHasAssignFinApMap.getOrDefault(invId, new HashSet<>(8));
                finApBillIds.add(finApBill.getLong("id"));
                invHasAssignFinApMap.put(invId, finApBillIds);
            }
        }

        // 红蓝发票核销：将核销金额计入对应的应付单
        List<DynamicObject> redAndBlueInvRecordRows = groupByWriteOffIdRecordRowMap.get(1893666802358029312L);
        // Red/blue amounts are only credited when at least one bill already has occupancy;
        // otherwise these records contribute nothing.
        if (!ObjectUtils.isEmpty(redAndBlueInvRecordRows) && !ObjectUtils.isEmpty(finApOccupyInvMap)) {
            // 默认挂在第一张应付单上
            Map.Entry<Long, Map<Long, BigDecimal>> next = finApOccupyInvMap.entrySet().iterator().next();
            for (DynamicObject recordRow : redAndBlueInvRecordRows) {
                // 主核销单
                long mainBillId = recordRow.getLong("billid");
                BigDecimal matchAmt = recordRow.getBigDecimal("matchamt");
                // 被核销单
                long assBillId = recordRow.getLong("assbillid");
                BigDecimal asstMatchAmt = recordRow.getBigDecimal("assmatchamt");
                if (mainBillId == assBillId) {
                    continue;
                }
                Set<Long> main4FinApIds = inv4FinApMap.get(mainBillId);
                Set<Long> asst4FinApIds = inv4FinApMap.get(assBillId);
                // If either invoice of the pair matched a bill, both amounts go to one bill linked
                // to the main invoice, or to the assist invoice when the main has none. The bill
                // is taken as the first element of a list built from a HashSet.
                if (!ObjectUtils.isEmpty(main4FinApIds) || !ObjectUtils.isEmpty(asst4FinApIds)) {
                    // 计入与发票核销的应付单
                    long needWriteFinApId = ObjectUtils.isEmpty(main4FinApIds) ?
                            new ArrayList<>(asst4FinApIds).get(0) : new ArrayList<>(main4FinApIds).get(0);
                    // The map is present because every bill in inv4FinApMap was given an occupy
                    // map in the first pass.
                    Map<Long, BigDecimal> finApWriteAmtMap = finApOccupyInvMap.get(needWriteFinApId);
                    BigDecimal mainOccupyAmt = finApWriteAmtMap.getOrDefault(mainBillId, BigDecimal.ZERO);
                    // Example: main invoice 5 with matchamt 30 and assist invoice 6 with
                    // assmatchamt 30, on a bill holding {5:10}, give {5:40, 6:30}.
                    mainOccupyAmt = mainOccupyAmt.add(matchAmt);
                    finApWriteAmtMap.put(mainBillId, mainOccupyAmt);

                    BigDecimal asstOccupyAmt = finApWriteAmtMap.getOrDefault(assBillId, BigDecimal.ZERO);
                    asstOccupyAmt = asstOccupyAmt.add(asstMatchAmt);
                    finApWriteAmtMap.put(assBillId, asstOccupyAmt);
                    finApOccupyInvMap.put(needWriteFinApId, finApWriteAmtMap);
                } else {
                    // 两张发票都没有核销应付，取两张发票共同已分配的应付单
                    long needHangFinApId = 0L;
                    Set<Long> mainHangFinApIds = invHasAssignFinApMap.get(mainBillId);
                    Set<Long> asstHangFinApIds = invHasAssignFinApMap.get(assBillId);
                    // When neither invoice matched a bill, this looks for a bill that lists both
                    // invoices. needHangFinApId stays 0 when there is none.
                    if (!ObjectUtils.isEmpty(mainHangFinApIds) && !ObjectUtils.isEmpty(asstHangFinApIds)) {
                        for (Long mainHangFinApId : mainHangFinApIds) {
                            if (asstHangFinApIds.contains(mainHangFinApId)) {
                                needHangFinApId = mainHangFinApId;
                                break;
                            }
                        }
                    }
                    // 未找到共同的应付单时，挂在第一张应付单上
                    Map<Long, BigDecimal> invoiceOccupyAmtMap = needHangFinApId == 0L ? next.getValue() : finApOccupyInvMap.getOrDefault(needHangFinApId, new HashMap<>(8));
                    BigDecimal mainOccupyAmt = invoiceOccupyAmtMap.getOrDefault(mainBillId, BigDecimal.ZERO);
                    mainOccupyAmt = mainOccupyAmt.add(matchAmt);
                    invoiceOccupyAmtMap.put(mainBillId, mainOccupyAmt);
                    BigDecimal asstOccupyAmt = invoiceOccupyAmtMap.getOrDefault(assBillId, BigDecimal.ZERO);
                    asstOccupyAmt = asstOccupyAmt.add(asstMatchAmt);
                    invoiceOccupyAmtMap.put(assBillId, asstOccupyAmt);
                    finApOccupyInvMap.put(needHangFinApId == 0 ? next.getKey() : needHangFinApId, invoiceOccupyAmtMap);
                }
            }
        }
        logger.info("FinApAssignInvoiceServiceImpl getFinApOccupyInvAmtMap finApOccupyInvMap is : " + finApOccupyInvMap);

        // 应付自身核销：为没有占用的一方补充占用金额为0的发票
        List<DynamicObject> finApSelfRecordRows = groupByWriteOffIdRecordRowMap.get(1893666267970144256L);
        // For a payable-payable pair where only one side has occupancy, the other side gets the
        // same invoice ids with zero amounts. addFinApInvEntry then adds rows with used amount 0
        // on that bill, and pruning keeps them because these bills are excluded.
        if (!ObjectUtils.isEmpty(finApSelfRecordRows)) {
            for (DynamicObject recordRow : finApSelfRecordRows) {
                long mainBillId = recordRow.getLong("billid");
                long assBillId = recordRow.getLong("assbillid");
                if (mainBillId == assBillId) {
                    continue;
                }
                Map<Long, BigDecimal> mainFinOccupyMap = finApOccupyInvMap.get(mainBillId);
                Map<Long, BigDecimal> asstFinOccupyMap = finApOccupyInvMap.get(assBillId);
                // When both sides already have maps, or neither does, the pair changes nothing.
                if (mainFinOccupyMap == null && asstFinOccupyMap != null) {
                    Map<Long, BigDecimal> mainFin4InvOccupyMap = new HashMap<>(8);
                    for (Long invId : asstFinOccupyMap.keySet()) {
                        mainFin4InvOccupyMap.put(invId, BigDecimal.ZERO);
                    }
                    finApOccupyInvMap.put(mainBillId, mainFin4InvOccupyMap);
                }
                if (mainFinOccupyMap != null && asstFinOccupyMap == null) {
                    Map<Long, BigDecimal> asstFin4InvOccupyMap = new HashMap<>(8);
                    for (Long invId : mainFinOccupyMap.keySet()) {
                        asstFin4InvOccupyMap.put(invId, BigDecimal.ZERO);
                    }
                    finApOccupyInvMap.put(assBillId, asstFin4InvOccupyMap);
                }
            }
        }

        return finApOccupyInvMap;
    }

    /**
     * Only entry rows with zero used amount are checked. Their invoice id -> i_billno pairs go to
     * validatorInvoiceExist together with the loaded invoices, and a non-empty message is thrown
     * as a KDBizException, which stops the assignment before any matching.
     */
    private void processExceptionScene(DynamicObject[] entities, DynamicObject[] invoices) {
        Map<Long, String> invoiceBillNoMap = new HashMap<>(64);
        for (DynamicObject finApBill : entities) {
            DynamicObjectCollection invEntries = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invEntry : invEntries) {
                if (invEntry.getBigDecimal("i_usedamt").signum() == 0) {
                    invoiceBillNoMap.put(invEntry.getLong("invid"), invEntry.getString("i_billno"));
                }
            }
        }
        String errorMessage = InvoiceHelper.validatorInvoiceExist(invoiceBillNoMap, invoices);
        if (!ObjectUtils.isEmpty(errorMessage)) {
            throw new KDBizException(errorMessage);
        }
    }

    /**
     * Syncs the tax-deduction flag in a direction set by mode and bill status. In automatic mode
     * each non-ignored bill's flag goes to its invoices. In console mode, a first bill in status
     * "B" takes the flag from the first invoice, while one in status "C" pushes its flag to its
     * invoices. Entry rows are then refreshed, and changed invoices are sent on.
     */
    private void updateFinApTaxDeduction(AssignInvoiceParam assignInvoiceParam, DynamicObject[] finBills, DynamicObject[] invoices) {
        // With no bills or no invoices nothing is changed, and no compensation is registered.
        if (ObjectUtils.isEmpty(finBills) || ObjectUtils.isEmpty(invoices)) {
            return;
        }

        Map<Long, DynamicObject> invoiceMap = Arrays.stream(invoices).collect(Collectors.toMap(inv -> inv.getLong("id"), Function.identity()));
        DynamicObject[] newInvoices = new DynamicObject[0];
        Set<Long> invoiceIds = new HashSet<>(64);

        // 收集分录中尚未加载的发票
        for (DynamicObject finBill : finBills) {
            DynamicObjectCollection invEntry = finBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                long invId = invRow.getLong("invid");
                // haspaperticket is set to true when any row's invoice type has is_ele_invoice
                // "0"; this method never sets it back to false.
                String isEle = invRow.getString("i_invoicetypef7.is_ele_invoice");
                if ("0".equals(isEle)) {
                    finBill.set("haspaperticket", true);
                }

                // 没找到就加到要查询的新发票
                if (invoiceMap.get(invId) == null) {
                    invoiceIds.add(invId);
                }
            }
        }

        if (!invoiceIds.isEmpty()) {
            QFilter qfilter = new QFilter("id", "in", invoiceIds);
            String selector = "istaxdeduction,serialno,invoiceno,invoicecode";
            newInvoices = BusinessDataServiceHelper.load("ap_invoice", selector, new QFilter[]{qfilter});
            for (DynamicObject invoice : newInvoices) {
                invoiceMap.put(invoice.getLong("id"), invoice);
            }
        }

        // When bills share an invoice, the flag of the last bill in the array wins.
        if (assignInvoiceParam.isAutoAssign()) {
            String billTypes = (String) StdConfig.get("ignore.billTypes");
            // 应付单的是否抵扣赋值给发票
            for (DynamicObject finBill : finBills) {
                String billTypeNum = (String) finBill.getString("billtypeid.number");
                // 忽略配置中的单据类型
                if (billTypes == null || !billTypes.contains(billTypeNum)) {
                    boolean isTaxDeduction = finBill.getBoolean("istaxdeduction");
                    DynamicObjectCollection invEntry = finBill.getDynamicObjectCollection("inventry");
                    for (DynamicObject invRow : invEntry) {
                        DynamicObject invoice = invoiceMap.get(invRow.getLong("invid"));
                        if (invoice != null) {
                            invoice.set("istaxdeduction", isTaxDeduction);
                        }
                    }
                }
            }

        } else {
            // 只处理第一张单据
            DynamicObject finBill = finBills[0];
            String billStatus = finBill.getString("billstatus");
            if ("B".equals(billStatus)) {
                // 发票的是否抵扣赋值给应付单
                finBill.set("istaxdeduction", invoices[0].getBoolean("istaxdeduction"));
                // 设置加计扣除金额
                ApFarmTaxAmtHelper.setFinDecuAmt(finBills);
            } else if ("C".equals(billStatus)) {
                String billTypes = (String) StdConfig.get("ignore.billTypes");
                String billTypeNum = finBill.getString("billtypeid.number");
                // 忽略配置中的单据类型
                if (billTypes == null || !billTypes.contains(billTypeNum)) {
                    // 应付单的是否抵扣赋值给发票
                    DynamicObjectCollection invEntry = finBill.getDynamicObjectCollection("inventry");
                    for (DynamicObject invRow : invEntry) {
                        DynamicObject invoice = invoiceMap.get(invRow.getLong("invid"));
                        if (invoice != null) {
                            invoice.set("istaxdeduction", finBill.getBoolean("istaxdeduction"));
                        }
                    }
                }
            }
        }

        // 同步发票分录的是否抵扣
        for (DynamicObject finBill : finBills) {
            DynamicObjectCollection invEntry = finBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                DynamicObject invoice = invoiceMap.get(invRow.getLong("invid"));
                if (invoice != null) {
                    invRow.set("i_istaxdeduction", invoice.getBoolean("istaxdeduction"));
                }
            }
        }

        // Changes are detected against the stored values, so only invoices whose flag actually
        // differs reach the compensation service.
        updateInvoiceTaxDeduction(invoiceMap);

        // 没有新的就不保存了
        if (ObjectUtils.isEmpty(newInvoices)) {
            return;
        }
        // The newly loaded invoices are saved here; the invoices passed in are saved by
        // afterAssignWriteBack.
        SaveServiceHelper.save(newInvoices);
    }


    private void updateInvoiceTaxDeduction(Map<Long, DynamicObject> invoiceMap) {
        // 没有发票，就不处理了
        if (ObjectUtils.isEmpty(invoiceMap)) {
            return;
        }

        // 获取发票ID-发票抵扣状态map (旧数据)
        DynamicObjectCollection oldInvoices = QueryServiceHelper.query("ap_invoice", "id,istaxdeduction", new QFilter[]{new QFilter("id", "in", invoiceMap.keySet())});
        // Stored flags are read with a plain query so they reflect the database, not the in-memory
        // objects changed above.
        Map<Long, Boolean> oldInvoiceDeductionMap = oldInvoices.stream().collect(Collectors.toMap(inv -> inv.getLong("id"), inv -> inv.getBoolean("istaxdeduction")));

        List<DynamicObject> taxDeductionChangedInvoices = new ArrayList<>(64);
        for (Map.Entry<Long, DynamicObject> entrySet : invoiceMap.entrySet()) {
            Long invId = entrySet.getKey();
            DynamicObject invoice = entrySet.getValue();
            // 抵扣发生改变
            if (invoice.getBoolean("istaxdeduction") != oldInvoiceDeductionMap.get(invId)) {
                taxDeductionChangedInvoices.add(invoice);
            }
        }

        if (!taxDeductionChangedInvoices.isEmpty()) {
            updateTaxDeduction(taxDeductionChangedInvoices);
        }
    }

    /**
     * @Description 发票抵扣状态发生改变，注册更新抵扣状态的补偿服务
     */
    private void updateTaxDeduction(List<DynamicObject> invoices) {
        // Registers the ap_updatetaxdeduction compensation service for changed invoices. It first
        // puts the finBillUpdateTaxDeduction marker into ConfigCache, then sends the invoice ids,
        // "invoiceno_invoicecode" strings and the source type as parameters.
        if (ObjectUtils.isEmpty(invoices)) {
            return;
        }

        // 标记抵扣状态由应付单修改
        ConfigCache.put("finBillUpdateTaxDeduction", "finBillUpdateTaxDeduction", "true");

        // 参数处理
        List<Object> invoiceIds = new ArrayList<>(64);
        List<Object> invNoAndCodes = new ArrayList<>(64);
        for (DynamicObject invoice : invoices) {
            // Invoices without a serial number are left out. If none remain, nothing is
            // registered, although the cache marker has already been set.
            if (ObjectUtils.isEmpty(invoice.getString("serialno"))) {
                continue;
            }
            invoiceIds.add(invoice.getPkValue());
            invNoAndCodes.add(invoice.getString("invoiceno") + "_" + invoice.getString("invoicecode"));
        }
        if (ObjectUtils.isEmpty(invoiceIds)) {
            return;
        }
        // Each call gets a fresh global id as its uniquekey, so two calls never share one.
        CommonParam param = new CommonParam();
        param.put("invoiceIds", invoiceIds);
        param.put("uniquekey", DB.genGlobalLongId());
        param.put("invNoAndCodes", invNoAndCodes);
        // The operate value is the source type from getISrcType, which is assign-invoice unless
        // overridden.
        param.put("operate", this.getISrcType());
        ECServiceHelper.beginAndRegisterWithBusInfo("ap_updatetaxdeduction", null, "fi", "ap", "ApUpdateTaxDeductionECService", param, "", invoiceIds);
    }

    /**
     * The property set joins billstatus, the plan-split properties and the invoice-adjust
     * selectors. The HashSet drops names that appear in more than one list before they are joined
     * into the selector.
     */
    protected DynamicObject[] getFinApBills(List<Long> finApBillIds) {
        Set<String> properties = new HashSet<>(64);
        properties.add("billstatus");
        properties.addAll(PlanSplitSchemeServiceHelper.getNeedProperties(false));
        properties.addAll(InvoiceHelper.getInvoiceAdjustSelectors());
        return BusinessDataServiceHelper.load("ap_finapbill", String.join(",", properties),
                new QFilter[]{new QFilter("id", "in", finApBillIds)});
    }

    /**
     * Subclasses override this to change the source type stamped on new entry rows, which
     * tax-deduction branch afterAssignWriteBack runs, and the operate value of the compensation
     * service.
     */
    protected String getISrcType() {
        return InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue();
    }
}
