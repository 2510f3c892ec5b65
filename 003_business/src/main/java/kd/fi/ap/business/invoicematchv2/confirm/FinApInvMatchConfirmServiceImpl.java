/*
 * Matches payable financial bills (ap_finapbill) against draft invoices, overriding the parent
 * assign service so that automatic assign and anti-assign only log. handleAssign loads the bills
 * and invoices, drops invoices whose invoicestatus is "2", and calls invoiceMatchFin to get match
 * record IDs. afterAssignWriteBack then groups those record rows by write-off type, reloads the
 * bills, adds invoice rows through addFinApInvEntry, and saves the invoices and bills.
 * getFinApOccupyInvAmtMap turns the same grouped rows into an occupied amount per bill and
 * invoice. handleAntiAssign collects invoice IDs from bills flagged isinvoicematch and passes them
 * to a delete service that removes those invoice rows.
 */
package kd.fi.ap.business.invoicematchv2.confirm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.articulate.IInvoiceArticulateService;
import kd.fi.ap.business.invoice.assign.FinApAssignInvoiceServiceImpl;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.business.pojo.InvoiceArticulateBillParam;
import kd.fi.ap.business.pojo.InvoiceArticulateContext;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.enums.InvoiceMatchServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * 核销已登记/已确认的发票
 */
public class FinApInvMatchConfirmServiceImpl extends FinApAssignInvoiceServiceImpl {

    private static final Log logger = LogFactory.getLog(FinApInvMatchConfirmServiceImpl.class);

    @Override
    protected void autoAssign(AssignInvoiceParam assignInvoiceParam) {
        // Auto-assign does nothing here except write this log line, so no invoices are matched on
        // this path.
        logger.info("FinApInvMatchConfirmServiceImpl InvoiceMatch doesn't support autoAssign");
    }

    @Override
    protected void autoAntiAssign(AssignInvoiceParam assignInvoiceParam) {
        // Auto anti-assign likewise only logs, so nothing is undone on this path.
        logger.info("FinApInvMatchConfirmServiceImpl InvoiceMatch doesn't support autoAntiAssign");
    }

    /**
     * The steps must run in this order: afterAssignWriteBack reads the match record rows created
     * by invoiceMatchFin, and the BOTP relation is built only after that method has saved the
     * bills with their new invoice rows.
     */
    @Override
    protected void handleAssign(AssignInvoiceParam assignInvoiceParam) {
        logger.info("FinApInvMatchConfirmServiceImpl handleAssign begin");
        //财务应付单
        DynamicObject[] finApBills = getFinApBills(assignInvoiceParam.getBillIds());

        //底稿发票
        Map<Long, DynamicObject> invoiceMap = getInvoiceMap(assignInvoiceParam.getInvoiceIds());
        //剔除已核销的
        invoiceMap.entrySet().removeIf(inv -> "2".equals(inv.getValue().getString("invoicestatus")));

        // invoiceMatchFin applies the status filter again; if no invoices remain it returns an
        // empty list, and the write-back below then returns without loading or saving anything.
        logger.info("FinApInvMatchConfirmServiceImpl handleAssign invoiceMatchFin start");
        //发票核销 返回核销记录单ID
        List<Object> matchRecordIds = this.invoiceMatchFin(assignInvoiceParam, finApBills, invoiceMap.values().toArray(new DynamicObject[0]));
        logger.info("FinApInvMatchConfirmServiceImpl handleAssign matchRecordIds is :" + matchRecordIds);
        logger.info("FinApInvMatchConfirmServiceImpl handleAssign invoiceMatchFin end");

        //回写关联关系到应付单
        logger.info("FinApInvMatchConfirmServiceImpl handleAssign afterAssignWriteBack start");
        this.afterAssignWriteBack(assignInvoiceParam, matchRecordIds);
        logger.info("FinApInvMatchConfirmServiceImpl handleAssign afterAssignWriteBack end");

        //建立应付单与源单的关系
        logger.info("FinApInvMatchConfirmServiceImpl handleAssign createBOTPRelation start");
        // Relations are built for every bill ID in the request, whether or not a match record was
        // produced for it.
        this.createBOTPRelation("ap_finapbill", assignInvoiceParam.getBillIds());
        logger.info("FinApInvMatchConfirmServiceImpl handleAssign createBOTPRelation end");
        logger.info("FinApInvMatchConfirmServiceImpl handleAssign end");
    }

    /**
     * Only bills whose isinvoicematch is true are put in the map, so bills without the flag keep
     * their invoice rows. A flagged bill with no inventry rows maps to an empty set.
     */
    @Override
    protected void handleAntiAssign(AssignInvoiceParam assignInvoiceParam) {

        logger.info("FinApInvMatchConfirmServiceImpl handleAntiAssign begin");
        //财务应付单
        DynamicObject[] finApBills = getFinApBills(assignInvoiceParam.getBillIds());
        Map<Long, Set<Long>> bill4InvoiceMap = new HashMap<>(8);
        for (DynamicObject finApBill : finApBills) {
            //自动匹配的发票才删除发票行
            if (finApBill.getBoolean("isinvoicematch")) {
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                // The set removes duplicates, so an invoice that appears on several rows of one
                // bill is listed once.
                Set<Long> invoiceIds = (Set<Long>) invEntry.stream().map(invRow -> invRow.getLong("invid")).collect(Collectors.toSet());
                bill4InvoiceMap.put(finApBill.getLong("id"), invoiceIds);
            }
        }
        logger.info("FinApInvMatchConfirmServiceImpl handleAntiAssign bill4InvoiceMap is :" + bill4InvoiceMap);

        // setDeleteInvRow(true) asks the delete service to remove the invoice rows; the operate
        // key and app id are passed through unchanged from the request.
        InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
        deleteParam.setBill4InvoiceMap(bill4InvoiceMap)
                .setOperateKey(assignInvoiceParam.getOperateKey())
                .setDeleteInvRow(true)
                .setAppId(assignInvoiceParam.getAppId());
        // The delete service is looked up through the factory by its enum value instead of being
        // constructed here.
        IInvoiceEntryDeleteService deleteService = (IInvoiceEntryDeleteService) ArApServiceAPIFactory.getService(InvoiceMatchServiceEnum.INVMATCHDELETEINV.getValue());
        deleteService.deleteInvoiceRow(deleteParam);
        logger.info("FinApInvMatchConfirmServiceImpl handleAntiAssign end");
    }

    /**
     * 过滤已核销的发票后调用发票核销服务 返回核销记录单ID
     */
    @Override
    @SuppressWarnings("unchecked")
    protected List<Object> invoiceMatchFin(AssignInvoiceParam assignInvoiceParam, DynamicObject[] finApBills, DynamicObject[] invoices) {
        // The remaining array drives the empty check below and, on the ID path, the list of
        // invoice IDs.
        invoices = Arrays.stream(invoices).filter(inv -> !"2".equals(inv.getString("invoicestatus"))).toArray(DynamicObject[]::new);

        //底稿空 核销记录单空
        if (ObjectUtils.isEmpty(invoices)) {
            // With no invoices left, no articulate call is made. The empty list makes
            // afterAssignWriteBack return at once.
            return new ArrayList(2);
        }
        IInvoiceArticulateService articulateService;
        // The operate key unauditwriteoffbill selects the service registered under
        // INVMATCHARTICULATEFINAP, and any other key selects INVOICEARTICULATEFINAP. equals is
        // called on the key, so the key must be non-null.
        if (assignInvoiceParam.getOperateKey().equals("unauditwriteoffbill")) {
            articulateService = (IInvoiceArticulateService) ArApServiceAPIFactory.getService(InvoiceMatchServiceEnum.INVMATCHARTICULATEFINAP.getValue());
        } else {
            articulateService = (IInvoiceArticulateService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOICEARTICULATEFINAP.getValue());
        }
        InvoiceArticulateContext articulateContext = new InvoiceArticulateContext();
        // The manual path is taken only when both the bill params and the invoice params are
        // non-empty. If either list is empty, matching uses ID arrays built from the loaded
        // objects.
        if (!ObjectUtils.isEmpty(assignInvoiceParam.getAsstBillParams())
                && !ObjectUtils.isEmpty(assignInvoiceParam.getInvoiceBillParams())) {
            //手动勾选核销
            List<InvoiceArticulateBillParam> finApBillParams = assignInvoiceParam.getAsstBillParams();
            List<InvoiceArticulateBillParam> invoiceBillParams = assignInvoiceParam.getInvoiceBillParams();
            // 传递底稿发票核销精准匹配标识
            boolean isAccurateArticulate = finApBillParams.stream().anyMatch(param -> param.getAccurateArticulateId() != 0)
                    || invoiceBillParams.stream().anyMatch(param -> param.getAccurateArticulateId() != 0);
            // Accurate matching is on when any single param on either side has a non-zero accurate
            // articulate ID. For example, three bill params with 0 and one invoice param with 7
            // give true.
            articulateContext.setAccurateArticulate(isAccurateArticulate);

            //收集不需要回写的应付单
            Set<Long> noWriteBackBillIds = new HashSet<>(8);
            // Bills flagged unWriteBack are collected under the ap_finapbill key so the articulate
            // service receives them as bills not to write back. The map is set even when the set
            // is empty.
            for (InvoiceArticulateBillParam finApBillParam : finApBillParams) {
                if (finApBillParam.isUnWriteBack()) {
                    noWriteBackBillIds.add(finApBillParam.getBillId());
                }
            }
            Map<String, Set<Long>> noWriteBackBillMap = new HashMap<>(1);
            noWriteBackBillMap.put("ap_finapbill", noWriteBackBillIds);
            articulateContext.setUnWriteBackBillMap(noWriteBackBillMap);
            // On this path the articulate call receives the caller's param lists directly. The
            // filtered invoice array is used only for the empty check above.
            return articulateService.articulate(articulateContext, invoiceBillParams, finApBillParams);
        } else {
            //按发票ID和应付单ID核销
            Long[] invoiceIds = Arrays.stream(invoices).map(inv -> inv.getLong("id")).toArray(Long[]::new);
            // Every remaining invoice ID and every loaded bill ID go to the service in one call,
            // in array order.
            Long[] finApBillIds = Arrays.stream(finApBills).map(finAp -> finAp.getLong("id")).toArray(Long[]::new);
            return articulateService.articulate(articulateContext, invoiceIds, finApBillIds);
        }
    }

    /**
     * 核销之后更新发票同步状态并给应付单新增发票行
     */
    protected void afterAssignWriteBack(AssignInvoiceParam assignInvoiceParam, List<Object> matchRecordIds) {
        // No match records means nothing was written off, so no invoice is marked for sync and no
        // bill gets invoice rows.
        if (ObjectUtils.isEmpty(matchRecordIds)) {
            return;
        }

        //按核销类型分组核销记录行
        Map<Long, List<DynamicObject>> groupByWriteOffIdRecordRowMap = this.matchRecordRowGroupByWriteOffId(matchRecordIds);
        // IDs can repeat across rows and are passed to getInvoiceMap unchanged. Only invoices that
        // appear in record rows are loaded below, not every invoice in the request.
        List<Long> invoiceIds = new ArrayList<>(32);
        //按核销类型收集需要回写的发票ID
        for (Map.Entry<Long, List<DynamicObject>> entrySet : groupByWriteOffIdRecordRowMap.entrySet()) {
            // Rows of type 1893666267970144256L, and rows of any type not tested below, add no
            // invoice ID.
            Long writeOffId = entrySet.getKey();
            List<DynamicObject> matchRecordRows = entrySet.getValue();
            for (DynamicObject recordRow : matchRecordRows) {
                long billId = recordRow.getLong("billid");
                long assBillId = recordRow.getLong("assbillid");

                //核销类型为 红蓝发票互核
                if (1893666802358029312L == writeOffId && billId != assBillId) {
                    // For this type both sides of a row are read as invoices, so both IDs are
                    // collected. A row whose two sides are the same ID adds nothing.
                    invoiceIds.add(billId);
                    invoiceIds.add(assBillId);
                }
                //核销类型为 发票和应付单核销
                else if (1893667005572058112L == writeOffId) {
                    // For this type only billid is an invoice; getFinApOccupyInvAmtMap reads
                    // assbillid as the payable bill. So only billid is collected here.
                    invoiceIds.add(billId);
                }
                //核销类型为 应付单互核
                else if (1893666267970144256L == writeOffId) {
                    //不涉及发票，不需要处理
                }
            }
        }
        logger.info("FinApInvMatchConfirmServiceImpl afterAssignWriteBack groupByWriteOffIdRecordRowMap keySet is :" + groupByWriteOffIdRecordRowMap.keySet());
        // The bills are reloaded by the request's bill IDs with only these header and
        // invoice-entry fields. These reloaded objects are the ones passed to addFinApInvEntry and
        // saved at the end.
        String selectors = "haspaperticket," +//有无纸质发票
                "istaxdeduction," +//是否抵税
                "i_invoicetypef7," +//底稿发票类型
                "i_invoicetype," +//发票类型
                "i_invoicecode," +//发票代码
                "i_invoiceno," +//发票号码
                "i_invoicedate," +//发票日期
                "i_currency," +//币别
                "i_pricetaxtotal," +//价税合计
                "i_taxrate," +//税率
                "i_tax," +//税额
                "i_amount," +//金额
                "i_asstactname," +//销售方名称
                "i_buyername," +//购买方名称
                "i_istaxdeduction," +//是否抵税
                "i_remark," +//发票云备注
                "i_canuseamt," +//可用金额
                "i_usedamt," +//已用金额
                "i_srctype," +//匹配方式
                "isprepayinv," +//是否预付票
                "i_issupplement," +//是否补票
                "i_billno," +//发票云单据编号
                "i_invoicestatus," +//发票核销状态
                "invid," +//发票ID
                "i_serialno," +//发票云流水号
                "inventry.seq," +
                "billstatus," +
                "iswrittenoff," +
                "ispremium," +
                "istanspay," +
                "e_amountbase," +//应付金额本位币
                "taxrate," +//税率
                "basecurrency," +//本位币
                "org," +//财务组织
                "invoicebiztype," +//发票业务类型
                "deductiblerate," +//可抵扣率/%
                "curdeductibleamt," +//本次抵扣金额
                "intercostamt," +//不可抵扣额
                "e_farmproducts," +//是否农副产品
                "e_pricetaxtotalbase," +
                "billtypeid";

        //财务应付单
        DynamicObject[] hasAssignFinApBills = BusinessDataServiceHelper.load("ap_finapbill", selectors, new QFilter[]{new QFilter("id", "in", assignInvoiceParam.getBillIds())});
        // The same map feeds the invoice-row write-back and the sync flagging below.
        Map<Long, DynamicObject> invoiceMap = this.getInvoiceMap(invoiceIds);
        //底稿发票
        DynamicObject[] hasAssignInvoices = invoiceMap.values().toArray(new DynamicObject[0]);
        //将发票更新到财务应付单
        Map<Long, List<Long>> hasOccupyAmtInvIdMap = this.addFinApInvEntry(assignInvoiceParam, hasAssignFinApBills, invoiceMap, groupByWriteOffIdRecordRowMap);
        logger.info("FinApInvMatchConfirmServiceImpl afterAssignWriteBack hasOccupyAmtInvIdMap is : " + hasOccupyAmtInvIdMap);

        //有发票云流水号的发票标记为待同步
        for (DynamicObject invoice : hasAssignInvoices) {
            // Only invoices with a non-empty serialno get synstatus waitsynchro and the current
            // time. The other invoices are still saved without change.
            if (!ObjectUtils.isEmpty(invoice.getString("serialno"))) {
                invoice.set("synstatus", "waitsynchro");
                invoice.set("changesynstatustime", new Date());
            }
        }
        // Invoices are saved before bills. Both saves run even when addFinApInvEntry was skipped
        // and returned an empty map.
        SaveServiceHelper.save(hasAssignInvoices);
        SaveServiceHelper.save(hasAssignFinApBills);
    }

    /**
     * When the request asks to skip, no invoice rows are added and an empty map is returned. The
     * caller still saves the reloaded bills and invoices.
     */
    @Override
    protected Map<Long, List<Long>> addFinApInvEntry(AssignInvoiceParam assignInvoiceParam, DynamicObject[] finApBills, Map<Long, DynamicObject> invoiceMap, Map<Long, List<DynamicObject>> groupByWriteOffIdRecordRowMap) {
        //如果需要跳过给FI发票行赋值
        if (assignInvoiceParam.isSkipAddFinApInvEntry()) {
            return new HashMap<>(1);
        }
        return super.addFinApInvEntry(assignInvoiceParam, finApBills, invoiceMap, groupByWriteOffIdRecordRowMap);
    }

    /**
     * 计算财务应付单应占用发票的金额
     */
    @Override
    protected Map<Long, Map<Long, BigDecimal>> getFinApOccupyInvAmtMap(DynamicObject[] finApBills, Map<Long, List<DynamicObject>> groupByWriteOffIdRecordRowMap, AssignInvoiceParam assignInvoiceParam) {
        //<财务应付单ID,<发票ID,占用金额>>
        Map<Long, Map<Long, BigDecimal>> finApOccupyInvMap = new HashMap<>(16);
        // Builds bill ID -> (invoice ID -> occupied amount) in three passes: invoice-to-bill rows,
        // then red/blue invoice pairs, then bill-to-bill pairs. Rows of type 1893667005572058112L
        // are read as invoice billid against bill assbillid, and their matchamt values are summed
        // per pair. For example, two rows for invoice 10 on bill 5 with 30 and 20 give bill 5 ->
        // {10: 50}.
        List<DynamicObject> finApMatchInvRecordRows = groupByWriteOffIdRecordRowMap.get(1893667005572058112L);
        //<红票ID,<蓝票ID,财务应付单ID>>
        Map<Long, Map<Long, Long>> redInvId4BlueInvId4FinApMap = assignInvoiceParam.getFinApBillIdWithRedInv();
        //发票ID -> 与之核销的财务应付单ID
        Map<Long, Set<Long>> inv4FinApMap = new HashMap<>(8);

        //存在发票与应付单核销的记录
        if (!ObjectUtils.isEmpty(finApMatchInvRecordRows)) {

            //计算每个发票应该占用对应财务应付单的关联关系和金额
            for (DynamicObject recordRow : finApMatchInvRecordRows) {
                long invoiceId = recordRow.getLong("billid");
                BigDecimal matchAmt = recordRow.getBigDecimal("matchamt");
                //财务应付单ID
                long finApBillId = recordRow.getLong("assbillid");
                // getOrDefault followed by a put-back creates the inner map or set the first time
                // a bill or invoice appears. inv4FinApMap records which bills each invoice was
                // matched against and is used later to place red/blue pairs.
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
        //没有发票与应付单核销的记录 每张应付单的红蓝发票占用金额置0
        else {
            // Without invoice-to-bill rows, every requested bill starts with every invoice from
            // the red/blue rows at zero. For example, bills 5 and 6 with invoices 10 and 11 give 5
            // -> {10:0, 11:0} and 6 -> {10:0, 11:0}.
            Map<Long, BigDecimal> invId4ZeroMap = new HashMap<>(8);
            List<DynamicObject> redAndBlueInvRecordRows = groupByWriteOffIdRecordRowMap.getOrDefault(1893666802358029312L, new ArrayList<>(0));
            for (DynamicObject redAndBlueInvRecordRow : redAndBlueInvRecordRows) {
                long mainBillId = redAndBlueInvRecordRow.getLong("billid");
                long asstBillId = redAndBlueInvRecordRow.getLong("assbillid");
                invId4ZeroMap.put(mainBillId, BigDecimal.ZERO);
                invId4ZeroMap.put(asstBillId, BigDecimal.ZERO);
            }
            //待核销的财务应付单
            List<Long> finApBillIds = assignInvoiceParam.getBillIds();
            for (long finApBillId : finApBillIds) {
                // Each bill gets its own copy, so amounts added to one bill later do not appear on
                // the others.
                finApOccupyInvMap.put(finApBillId, new HashMap<>(invId4ZeroMap));
            }
        }

        //发票ID -> 已挂该发票的财务应付单ID
        Map<Long, Set<Long>> invHasAssignFinApMap = new HashMap<>(8);
        // Indexes the invoice rows already on the reloaded bills: invoice ID -> bills that carry
        // it. The red/blue pass uses this to find a bill the two invoices share.
        for (DynamicObject finApBill : finApBills) {
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                long invId = invRow.getLong("invid");
                Set<Long> finApBillIds = invHasAssignFinApMap.getOrDefault(invId, new HashSet<>(8));
                finApBillIds.add(finApBill.getLong("id"));
                invHasAssignFinApMap.put(invId, finApBillIds);
            }
        }

        List<DynamicObject> redAndBlueInvRecordRows = groupByWriteOffIdRecordRowMap.get(1893666802358029312L);
        //红蓝发票互核
        if (!ObjectUtils.isEmpty(redAndBlueInvRecordRows)) {
            //无法确定应付单时默认使用的第一条
            Map.Entry<Long, Map<Long, BigDecimal>> next = finApOccupyInvMap.entrySet().iterator().next();
            // Each row adds matchamt to the main invoice and assmatchamt to the other invoice on
            // one chosen bill. The fallback bill is the first entry from the HashMap iterator, so
            // which bill it is depends on hash order, not request order.
            for (DynamicObject recordRow : redAndBlueInvRecordRows) {
                //主发票
                long mainBillId = recordRow.getLong("billid");
                BigDecimal matchAmt = recordRow.getBigDecimal("matchamt");
                //对方发票
                long assBillId = recordRow.getLong("assbillid");
                //对方发票核销金额
                BigDecimal asstMatchAmt = recordRow.getBigDecimal("assmatchamt");
                //跳过自身核销的记录
                if (mainBillId == assBillId) {
                    // Rows that pair an invoice with itself add no amounts.
                    continue;
                }
                Set<Long> main4FinApIds = inv4FinApMap.get(mainBillId);
                Set<Long> asst4FinApIds = inv4FinApMap.get(assBillId);
                //两张发票都未与应付单核销
                if (ObjectUtils.isEmpty(main4FinApIds) && ObjectUtils.isEmpty(asst4FinApIds)) {
                    // When neither invoice was matched to a bill, the caller's red -> blue -> bill
                    // map is tried first, using assbillid as the red invoice and billid as the
                    // blue one. Next comes the first bill that carries both invoices, and last the
                    // fallback entry. An ID of 0 means no bill was chosen, so a mapped bill ID of
                    // 0 counts as unset.
                    long needHangFinApId = 0;
                    Map<Long, Long> blueInv4FinMap = redInvId4BlueInvId4FinApMap != null ? redInvId4BlueInvId4FinApMap.get(assBillId) : null;
                    if (blueInv4FinMap != null) {
                        Long finApId = blueInv4FinMap.get(mainBillId);
                        needHangFinApId = finApId != null ? finApId : 0L;
                    }
                    //取两张发票共同挂接的应付单
                    if (needHangFinApId == 0) {
                        Set<Long> mainHangFinApIds = invHasAssignFinApMap.get(mainBillId);
                        Set<Long> asstHangFinApIds = invHasAssignFinApMap.get(assBillId);
                        if (!ObjectUtils.isEmpty(mainHangFinApIds) && !ObjectUtils.isEmpty(asstHangFinApIds)) {
                            // Breaks out of both loops at the first shared bill. If several bills
                            // are shared, which one is chosen depends on set iteration order.
                            remenberBreak:
                            for (Long mainHangFinApId : mainHangFinApIds) {
                                for (Long asstHangFinApId : asstHangFinApIds) {
                                    if (asstHangFinApId.equals(mainHangFinApId)) {
                                        needHangFinApId = mainHangFinApId;
                                        break remenberBreak;
                                    }
                                }
                            }
                        }
                    }
                    //仍未确定应付单时放在第一张应付单上
                    Map<Long, BigDecimal> invoiceOccupyAmtMap = needHangFinApId == 0 ? next.getValue() : finApOccupyInvMap.getOrDefault(needHangFinApId, new HashMap<>(8));
                    // Amounts add onto what the chosen bill already holds, so a pair seen in
                    // several rows accumulates; for example, an existing 10 plus a matchamt of 5
                    // gives 15.
                    BigDecimal mainOccupyAmt = invoiceOccupyAmtMap.getOrDefault(mainBillId, BigDecimal.ZERO);
                    mainOccupyAmt = mainOccupyAmt.add(matchAmt);
                    invoiceOccupyAmtMap.put(mainBillId, mainOccupyAmt);
                    BigDecimal asstOccupyAmt = invoiceOccupyAmtMap.getOrDefault(assBillId, BigDecimal.ZERO);
                    asstOccupyAmt = asstOccupyAmt.add(asstMatchAmt);
                    invoiceOccupyAmtMap.put(assBillId, asstOccupyAmt);
                    // The map is stored under the chosen ID. For a bill not seen before, this adds
                    // a new entry to the result.
                    finApOccupyInvMap.put(needHangFinApId == 0 ? next.getKey() : needHangFinApId, invoiceOccupyAmtMap);
                } else {
                    // When at least one of the two invoices was matched to a bill, the caller's
                    // red/blue map still takes priority. Otherwise the first bill in the main
                    // invoice's set is used, or the first bill in the other invoice's set if the
                    // main invoice has none.
                    long needWriteFinApId = 0;
                    Map<Long, Long> blueInv4FinMap = redInvId4BlueInvId4FinApMap != null ? redInvId4BlueInvId4FinApMap.get(assBillId) : null;
                    if (blueInv4FinMap != null) {
                        Long finApId = blueInv4FinMap.get(mainBillId);
                        needWriteFinApId = finApId != null ? finApId : 0L;
                    }
                    if (needWriteFinApId == 0) {
                        //取已与发票核销的应付单
                        needWriteFinApId = ObjectUtils.isEmpty(main4FinApIds) ? new ArrayList<>(asst4FinApIds).get(0) : new ArrayList<>(main4FinApIds).get(0);
                    }

                    // The chosen bill's map is taken from finApOccupyInvMap itself, so the amounts
                    // add to that bill's existing totals.
                    Map<Long, BigDecimal> finApWriteAmtMap = finApOccupyInvMap.get(needWriteFinApId);
                    BigDecimal mainOccupyAmt = finApWriteAmtMap.getOrDefault(mainBillId, BigDecimal.ZERO);
                    mainOccupyAmt = mainOccupyAmt.add(matchAmt);
                    finApWriteAmtMap.put(mainBillId, mainOccupyAmt);
                    BigDecimal asstOccupyAmt = finApWriteAmtMap.getOrDefault(assBillId, BigDecimal.ZERO);
                    asstOccupyAmt = asstOccupyAmt.add(asstMatchAmt);
                    finApWriteAmtMap.put(assBillId, asstOccupyAmt);
                    finApOccupyInvMap.put(needWriteFinApId, finApWriteAmtMap);
                }
            }
        }

        //应付单互核时 给未占用发票的一方补上金额为0的发票
        List<DynamicObject> finApSelfRecordRows = groupByWriteOffIdRecordRowMap.get(1893666267970144256L);

        // For bill-to-bill rows where only one of the two bills has occupied amounts, the other
        // bill gets the same invoice IDs at zero; if both or neither have entries, nothing
        // changes. Rows are handled in order, so a bill filled by an earlier row counts as present
        // for later rows. For example, bill 5 -> {10: 50} and a row pairing 5 with 6 give 6 ->
        // {10: 0}.
        if (!ObjectUtils.isEmpty(finApSelfRecordRows)) {
            for (DynamicObject recordRow : finApSelfRecordRows) {
                //主应付单ID
                long mainBillId = recordRow.getLong("billid");
                //对方应付单ID
                long assBillId = recordRow.getLong("assbillid");
                //跳过自身核销的记录
                if (mainBillId == assBillId) {
                    continue;
                }
                Map<Long, BigDecimal> mainFinOccupyMap = finApOccupyInvMap.get(mainBillId);
                Map<Long, BigDecimal> asstFinOccupyMap = finApOccupyInvMap.get(assBillId);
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

        // Bills that appear in no pass are absent from the returned map.
        return finApOccupyInvMap;
    }

}
