/*
 * Runs the save operation for payable finance bills (entity "ap_finapbill") by hooking each stage
 * of the platform's operation lifecycle. Before the transaction it registers validators and
 * normalizes the data packets: plan and prepayment ordering, book dates, unallocated amounts,
 * import defaults, and removal of hidden sub-entries. At transaction start it rejects appended
 * write-off saves, stamps write-off bills as audited, repairs data and writes premium bills back
 * to their sources. At transaction end, write-off bills whose ids are not in writeOffBillPks, a
 * list shared with WriteOffBillValidator, go through concurrency control, settlement, write-backs,
 * invalidation of their sources, invoice unlinking and verification; after the transaction those
 * bills are submitted and audited.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.FinPlanRowService;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanRow;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.articulate.IInvoiceArticulateService;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchHelper;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.business.pojo.InvoiceArticulateContext;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.helper.FinApBillHelper;
import kd.fi.ap.helper.FinapPremHelper;
import kd.fi.ap.mservice.ApExpenseCostService;
import kd.fi.ap.mservice.SettleServiceFactory;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.ap.mservice.writtenoffverify.ApWrittenOffVerifyService;
import kd.fi.ap.validator.FinApBillCodeRuleValidator;
import kd.fi.ap.validator.FinApBillImportValidator;
import kd.fi.ap.validator.FinApSubmitPremiumValidator;
import kd.fi.ap.validator.FinPaymentSecurityAuditValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.APSettleStatusEnum;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.enums.InvoiceMatchServiceEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.ApFarmTaxAmtHelper;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApProcessParamsHelper;
import kd.fi.arapcommon.helper.ArApRecOrPayBillHelper;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.helper.AsstactInfoImportHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.TaxHelper;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.WriteOffUnSettleService;
import kd.fi.arapcommon.service.buswoff.BusWoffHelper;
import kd.fi.arapcommon.service.concurrency.ConcuCtrlBizEnum;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.ValidOperationServiceHelper;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.service.writeback.helper.PremiumWBFinBillServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.validator.BillPriceValidator;
import kd.fi.arapcommon.validator.FarmTaxValidator;
import kd.fi.arapcommon.validator.SupplierandMaterial4VmiValidator;
import kd.fi.arapcommon.validator.WriteOffBillValidator;
import kd.fi.arapcommon.vo.RedVerifyRecordParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * Every lifecycle override below calls super first, so ArapBaseOp's handling of each stage runs
 * before this class adds its own steps.
 */
public class FinApBillSaveOp extends ArapBaseOp {

    private static final Log logger = LogFactory.getLog(FinApBillSaveOp.class);
    /**
     * Instance-scoped list passed by reference to WriteOffBillValidator in onAddValidators.
     * endOperationTransaction and afterExecuteOperationTransaction both treat an id found here as
     * a bill to leave out of their write-off processing. It is only read in this class, so its
     * content comes from the validator.
     */
    private final List<Long> writeOffBillPks = new ArrayList<>(1);

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The option variable "bos_save_appendentryrows" marks a save that appends entry rows to
        // an existing bill. It is the same flag that isAppendEntryRows and removeSubEntry read,
        // and an appending save skips the import validator.
        Map<String, String> paramMap = this.getOption().getVariables();
        String isAppend = paramMap.get("bos_save_appendentryrows");
        if (!"true".equals(isAppend)) {
            e.addValidator(new FinApBillImportValidator());
        }
        e.addValidator(new SupplierandMaterial4VmiValidator());
        e.addValidator(new FinApBillCodeRuleValidator());
        e.addValidator(new BillPriceValidator());
        // The validator gets the same list object that the later stages read, not a copy, so
        // whatever it records is visible to them.
        e.addValidator(new WriteOffBillValidator(this.writeOffBillPks));
        e.addValidator(new FinApSubmitPremiumValidator());
        e.addValidator(new FarmTaxValidator());
        e.addValidator(new BaseDataEnableValidator());
        // 财务付款单安审校验
        e.addValidator(new FinPaymentSecurityAuditValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 获取参数中的单据数据包
        DynamicObject[] entities = e.getDataEntities();

        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction start");

        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction sortPlanDueDate start");
        // Each step below changes the data packets in place before the transaction opens, and
        // later steps see the results of earlier ones. For example, empty prepayment rows are
        // removed before the remaining rows are sorted by date.
        ArApHelper.sortPlanDueDate(entities);
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction sortPlanDueDate end");

        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setBookDate start");
        BookDateHelper.billSavesetBookDate(entities, false);
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setBookDate end");

        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction removeEmptyPreEntry start");
        ArApRecOrPayBillHelper.removeEmptyPreEntry(entities);
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction removeEmptyPreEntry end");

        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction sortPreEntryByDate start");
        ArApRecOrPayBillHelper.sortPreEntryByDate(entities);
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction sortPreEntryByDate end");

        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setFinDecuAmt start");
        ApFarmTaxAmtHelper.setFinDecuAmt(entities);
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setFinDecuAmt end");

        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction putUnallocatedAmt start");
        // Runs only for write-off bills and fills each detail row's unallocated amount; see
        // putUnallocatedAmt.
        putUnallocatedAmt(entities);
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction putUnallocatedAmt end");

        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setAsstactInfoForImport start");
        setAsstactInfoForImport(entities);
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setAsstactInfoForImport end");

        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction splitPlanEntryForImport start");
        // splitPlanEntryForImport and setAsstactInfoForImport decide by the first bill's source
        // type, so a batch is treated as imported or not as a whole.
        splitPlanEntryForImport(entities);
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction splitPlanEntryForImport end");

        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setImptSuppliers start");
        setImptSuppliers(entities);
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setImptSuppliers end");

        // 追加单据，对单据中添加的隐藏子分录清零，不将该部分带入保存。PS:隐藏子分录仅供查看，不是真正业务内容。
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction removeSubEntry start");
        removeSubEntry(entities);
        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction removeSubEntry end");

        logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction end");

    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 获取参数中的单据数据包
        DynamicObject[] entities = e.getDataEntities();

        logger.info("FinApBillSaveOp.beginOperationTransaction start");

        logger.info("FinApBillSaveOp.beginOperationTransaction appendAmt start");
        // Runs first in the transaction, so an appending save that contains a write-off bill fails
        // before any status is stamped or any source bill is touched.
        appendAmt(entities);
        logger.info("FinApBillSaveOp.beginOperationTransaction appendAmt end");

        logger.info("FinApBillSaveOp.beginOperationTransaction writeOffBillSetAuditStatus start");
        // Write-off bills are saved already marked as audited (status "C") with the current user
        // and time.
        writeOffBillSetAuditStatus(entities);
        logger.info("FinApBillSaveOp.beginOperationTransaction writeOffBillSetAuditStatus end");

        logger.info("FinApBillSaveOp.beginOperationTransaction repairFinApBillDatas start");
        // Repair runs after the write-off stamping and before premium handling, on the same
        // in-memory packets.
        ArApDataRepairHelper.repairFinApBillDatas(entities);
        logger.info("FinApBillSaveOp.beginOperationTransaction repairFinApBillDatas end");

        logger.info("FinApBillSaveOp.beginOperationTransaction premiumSaveDispose start");
        // Premium bills that are themselves write-offs are excluded. premiumSaveDispose then
        // narrows the list further to bills not yet stored.
        DynamicObject[] premiumBills =
                Stream.of(entities).filter(entity -> entity.getBoolean("ispremium") && !entity.getBoolean("iswrittenoff"))
                        .toArray(DynamicObject[]::new);
        premiumSaveDispose(premiumBills);
        logger.info("FinApBillSaveOp.beginOperationTransaction premiumSaveDispose end");

        logger.info("FinApBillSaveOp.beginOperationTransaction end");
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();

        logger.info("FinApBillSaveOp.endOperationTransaction start");

        // 补充校验：转付或质保金单据未生成单据编号时报错
        for (DynamicObject bill : entities) {
            if (ObjectUtils.isEmpty(bill.getString("billno")) && (bill.getBoolean("istanspay") || bill.getBoolean(
                "ispremium"))) {
                throw new KDBizException(ResManager.loadKDString(
                    "财务应付未按要求填写“单据编号”且未找到满足条件的编码规则，请检查。", "FinApBillSaveOp_5",
                    "fi-arapcommon", new Object[0]));
            }
        }
        // 费用引用
        logger.info("FinApBillSaveOp.endOperationTransaction expense start");
        // The expense tags come from ExpenseIdsByBotp as a map from detail entry id to tag, and
        // they are stored only when that map is non-empty.
        ApExpenseCostService exService = new ApExpenseCostService();
        // 获取分录id
        Map<Long, String> expenseFiledMap = exService.ExpenseIdsByBotp(e.getDataEntities());
        // 将获取的标识保存
        if (expenseFiledMap != null && expenseFiledMap.size() > 0) {
            saveExpenseFiled(e.getDataEntities(), expenseFiledMap);
        }
        logger.info("FinApBillSaveOp.endOperationTransaction expense end");

        logger.info("FinApBillSaveOp.endOperationTransaction writeBackInvoiceMatchForSave start");
        // Runs for every bill in the batch, before write-off filtering, but does nothing unless
        // the option carries "invoicerecordid".
        this.writeBackInvoiceMatchForSave(entities);
        logger.info("FinApBillSaveOp.endOperationTransaction writeBackInvoiceMatchForSave end");

        // 过滤出冲销类型的单据
        List<DynamicObject> writeOffBills =
                Stream.of(entities).filter(entity -> entity.getBoolean("iswrittenoff")).collect(Collectors.toList());

        // 不在写回成功中的冲销单，作为保存提交后的处理
        writeOffBills =
                writeOffBills.stream().filter(bill -> !this.writeOffBillPks.contains(bill.getLong("id"))).collect(Collectors.toList());
        // With no remaining write-off bills, the whole write-off chain below is skipped and the
        // method ends here.
        if (writeOffBills.size() == 0) {
            return;
        }
        logger.info("FinApBillSaveOp.endOperationTransaction addWriteOffCtrl start");
        // Must come before settlement: it places concurrency control on the source bills and then
        // re-reads their hadwrittenoff flag. writeBackSrcBillWrittenStatus sets that flag further
        // down, so a second write-off of an already written-off source fails at this check.
        addWriteOffCtrl(writeOffBills);
        logger.info("FinApBillSaveOp.endOperationTransaction addWriteOffCtrl end");

        logger.info("FinApBillSaveOp.endOperationTransaction settle start");
        // Reverses each source's settlement records, settles the source against its write-off,
        // generates journals and pushes write-offs for related premium bills.
        executeSettle(writeOffBills);
        logger.info("FinApBillSaveOp.endOperationTransaction settle end");

        logger.info("FinApBillSaveOp.endOperationTransaction updateSettleStatusZeroBills start");
        // Write-offs with a zero total that are still "unsettle" after settlement are marked
        // settled here; see checkAmt4Settled.
        updateSettleStatusZeroBills(writeOffBills);
        logger.info("FinApBillSaveOp.endOperationTransaction updateSettleStatusZeroBills start");

        logger.info("FinApBillSaveOp.endOperationTransaction writebackbus start");
        BusWoffHelper.finWriteOffWriteBackBusForSave(false, writeOffBills);
        logger.info("FinApBillSaveOp.endOperationTransaction writebackbus end");
        // 回写源单已冲销标识
        logger.info("FinApBillSaveOp.endOperationTransaction writeBackSrcBillWrittenStatus start");
        // After this flag is saved, addWriteOffCtrl rejects any later write-off of the same
        // source.
        writeBackSrcBillWrittenStatus(writeOffBills);
        logger.info("FinApBillSaveOp.endOperationTransaction writeBackSrcBillWrittenStatus start");
        // 冲销回写发票云中间表
        logger.info("FinApBillSaveOp.endOperationTransaction writeBackInvoiceMatchForWriteOff start");
        // Handles sources linked to the invoice cloud (isinvoicematch true). delInvEntrys below
        // handles sources with isinvoicematch false, so each source is covered by exactly one of
        // the two paths.
        this.writeBackInvoiceMatchForWriteOff(writeOffBills);
        logger.info("FinApBillSaveOp.endOperationTransaction writeBackInvoiceMatchForWriteOff end");
        // 作废冲销单的源单
        logger.info("FinApBillSaveOp.endOperationTransaction invalidBill start");
        invalidBill(writeOffBills.toArray(new DynamicObject[0]));
        logger.info("FinApBillSaveOp.endOperationTransaction invalidBill end");
        // 供应链单据回写
        logger.info("FinApBillSaveOp.endOperationTransaction writeBackScmcBill start");
        ArApProcessParamsHelper.writeBackScmcBill(writeOffBills.toArray(new DynamicObject[0]), true);
        logger.info("FinApBillSaveOp.endOperationTransaction writeBackScmcBill end");
        // 删除分录关联发票的处理逻辑
        logger.info("FinApBillSaveOp.endOperationTransaction delInvEntrys start");
        this.delInvEntrys(writeOffBills.toArray(new DynamicObject[0]));
        logger.info("FinApBillSaveOp.endOperationTransaction delInvEntrys end");
        // 冲销的核销处理
        logger.info("FinApBillSaveOp.endOperationTransaction verify start");
        // Verification runs last, after settlement, invalidation and invoice unlinking of the
        // sources.
        executeVerify(writeOffBills);
        logger.info("FinApBillSaveOp.endOperationTransaction verify end");
        logger.info("FinApBillSaveOp.endOperationTransaction end");
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        logger.info("FinApBillSaveOp.afterExecuteOperationTransaction start");

        logger.info("FinApBillSaveOp.afterExecuteOperationTransaction recordTaxLog start");
        TaxHelper.recordTaxLog(datas, false);
        logger.info("FinApBillSaveOp.afterExecuteOperationTransaction recordTaxLog end");
        // Despite its name, this array holds every bill whose id is not in writeOffBillPks.
        // executeWriteOffBillSubmitAndAudit keeps only those flagged iswrittenoff.
        DynamicObject[] writeOffBills =
                Stream.of(datas).filter(data -> !this.writeOffBillPks.contains(data.getLong("id"))).toArray(DynamicObject[]::new);
        logger.info("FinApBillSaveOp.afterExecuteOperationTransaction executeWriteOffBillSubmitAndAudit start");
        executeWriteOffBillSubmitAndAudit(writeOffBills);
        logger.info("FinApBillSaveOp.afterExecuteOperationTransaction executeWriteOffBillSubmitAndAudit end");

        logger.info("FinApBillSaveOp.afterExecuteOperationTransaction end");
    }

    /**
     * 原始单据-发票匹配界面 直接关联并新增财务应付单 回写应付发票云中间表
     *
     * @param entities ap_finapbill
     */
    private void writeBackInvoiceMatchForSave(final DynamicObject[] entities) {
        // Maps a source detail entry id to the id of the finance bill built from it. If two rows
        // share a source entry id, the bill put last wins.
        Map<Long, Long> srcEntryId2FinApId = new HashMap<>(8);
        String invoiceRecordIdStr = (String)this.getOption().getVariables().get("invoicerecordid");
        // Without the "invoicerecordid" variable the save did not come from the invoice-match
        // page, and nothing is written back. A value that is not numeric makes Long.parseLong
        // throw.
        if (invoiceRecordIdStr == null) {
            return;
        }
        long invoiceRecordId = Long.parseLong(invoiceRecordIdStr);
        for (DynamicObject entity : entities) {
            boolean isInvoiceMatch = entity.getBoolean("isinvoicematch");
            if (isInvoiceMatch) {
                long finApBillId = entity.getLong("id");
                DynamicObjectCollection entry = entity.getDynamicObjectCollection("detailentry");
                for (DynamicObject row : entry) {
                    srcEntryId2FinApId.put(Long.parseLong(row.getString("e_sourcebillentryid")),
                        finApBillId);
                }
            }
        }
        // No invoice-match bill in the batch means there is no link to record, so the match record
        // is neither loaded nor saved.
        if (srcEntryId2FinApId.isEmpty()) {
            return;
        }
        // 回写发票云中间表字段
        DynamicObject matchRecord = BusinessDataServiceHelper.loadSingle(InvoiceMatchConst.ENTITY(),
            String.join(",", getMatchRecordFields()), new QFilter[]{new QFilter("id", "=", invoiceRecordId)});
        // 已关联应付单
        matchRecord.set("isconfirmfinap", Boolean.TRUE);
        // 关联关系
        DynamicObject matchRelation = matchRecord.getDynamicObject("matchrelation");
        DynamicObjectCollection matchRelationEntry = matchRelation.getDynamicObjectCollection("entry");
        // Match object entries are read through numbered suffixes starting at 1 and ending one
        // below the relation entry count. With 3 relation rows, suffixes 1 and 2 are visited.
        for (int i = 1; i < matchRelationEntry.size(); i++) {
            String suffix = InvoiceMatchHelper.getSuffix(i);
            DynamicObjectCollection matchObjectEntry =
                    matchRecord.getDynamicObjectCollection("matchobjectentry_" + suffix);
            for (DynamicObject matchObjectRow : matchObjectEntry) {
                long matchObjectEntryId = matchObjectRow.getLong("billentryid_" + suffix);
                // Rows whose source entry id is not in the map fall back to 0 and are left
                // unchanged. Rows that match get the finance bill id stored in their suffixed
                // field.
                long finApBillId = srcEntryId2FinApId.getOrDefault(matchObjectEntryId, 0L);
                if (!Long.valueOf(finApBillId).equals(0L)) {
                    matchObjectRow.set("finapbillid_" + suffix, finApBillId);
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{matchRecord});
    }

    private void writeBackInvoiceMatchForWriteOff(final List<DynamicObject> writeOffBills) {
        // Collects the sources being written off. The query below selects an entry field, so one
        // bill can come back as several rows, one per invoice entry; the sets and maps that follow
        // merge those rows by id.
        Set<Long> writeOffSrcBillIds = new HashSet<>(writeOffBills.size());
        for (DynamicObject writeOffBill : writeOffBills) {
            writeOffSrcBillIds.add(writeOffBill.getLong("sourcebillid"));
        }
        if (EmptyUtils.isEmpty(writeOffSrcBillIds)) {
            return;
        }
        DynamicObjectCollection writeOffSrcBills = QueryServiceHelper.query("ap_finapbill",
                "id,org,isinvoicematch,inventry.invid", new QFilter[]{new QFilter("id", "in", writeOffSrcBillIds)});

        Set<Long> invoiceMatchBillIds = new HashSet<>(2);
        Set<Long> invoiceIds = new HashSet<>(2);
        // Only sources flagged isinvoicematch count here; their ids and invoice ids drive both the
        // match-record clearing and the invoice lookup.
        for (DynamicObject writeOffSrcBill : writeOffSrcBills) {
            boolean isInvoiceMatch = writeOffSrcBill.getBoolean("isinvoicematch");
            // 未关联发票云
            if (!isInvoiceMatch) {
                continue;
            }
            invoiceMatchBillIds.add(writeOffSrcBill.getLong("id"));
            invoiceIds.add(writeOffSrcBill.getLong("inventry.invid"));
        }
        // 回写发票云中间表字段
        DynamicObject[] matchRecords = BusinessDataServiceHelper.load(InvoiceMatchConst.ENTITY(),
            String.join(",", getMatchRecordFields()), new QFilter[]{new QFilter("invoice_e.id_i", "in", invoiceIds)});
        // First pass: sets to 0 every suffixed finance-bill id that points at a source being
        // written off, which removes that source's link from the match record.
        for (DynamicObject matchRecord : matchRecords) {
            DynamicObject matchRelation = matchRecord.getDynamicObject("matchrelation");
            DynamicObjectCollection matchRelationEntry = matchRelation.getDynamicObjectCollection("entry");
            for (int i = 1; i < matchRelationEntry.size(); i++) {
                String suffix = InvoiceMatchHelper.getSuffix(i);
                DynamicObjectCollection matchObjectEntry =
                        matchRecord.getDynamicObjectCollection("matchobjectentry_" + suffix);
                for (DynamicObject matchObjectRow : matchObjectEntry) {
                    long finApBill = matchObjectRow.getLong("finapbillid_" + suffix);
                    // 清除与被冲销源单的关联
                    if (invoiceMatchBillIds.contains(finApBill) && finApBill != 0L) {
                        matchObjectRow.set("finapbillid_" + suffix, 0);
                    }
                }
            }
        }
        // Second pass: a record keeps isconfirmfinap only if some row still holds a non-zero
        // finance-bill id. This pass only ever sets the flag to false, never to true.
        for (DynamicObject matchRecord : matchRecords) {
            DynamicObject matchRelation = matchRecord.getDynamicObject("matchrelation");
            DynamicObjectCollection matchRelationEntry = matchRelation.getDynamicObjectCollection("entry");
            boolean isconfirmfinap = Boolean.FALSE;
            for (int i = 1; i < matchRelationEntry.size(); i++) {
                String suffix = InvoiceMatchHelper.getSuffix(i);
                DynamicObjectCollection matchObjectEntry =
                        matchRecord.getDynamicObjectCollection("matchobjectentry_" + suffix);
                for (DynamicObject matchObjectRow : matchObjectEntry) {
                    long finApBill = matchObjectRow.getLong("finapbillid_" + suffix);
                    if (finApBill != 0L) {
                        isconfirmfinap = Boolean.TRUE;
                    }
                }
            }
            if (!isconfirmfinap) {
                matchRecord.set("isconfirmfinap", Boolean.FALSE);
            }
        }
        SaveServiceHelper.save(matchRecords);

        // 收集源单及质保金单中可删除的发票分录
        Set<Long> orgIds = new HashSet<>(8);
        Map<Long, Set<Long>> bill4InvoiceMap = new HashMap<>(16);
        // Organizations are collected from every source, linked or not, because the match-verify
        // query further down filters on them. Only linked sources add their invoice ids, whatever
        // the invoice source type.
        for (DynamicObject writeOffSrcBill : writeOffSrcBills) {
            orgIds.add(writeOffSrcBill.getLong("org"));
            boolean isInvoiceMatch = writeOffSrcBill.getBoolean("isinvoicematch");
            // 仅处理已关联发票云的单据
            if (!isInvoiceMatch) {
                continue;
            }
            long billId = writeOffSrcBill.getLong("id");
            Set<Long> deleteInvoiceIds = bill4InvoiceMap.getOrDefault(billId, new HashSet<>(8));
            deleteInvoiceIds.add(writeOffSrcBill.getLong("inventry.invid"));
            bill4InvoiceMap.put(billId, deleteInvoiceIds);
        }
        // Premium bills created from these sources are also candidates. Their invoices built by
        // invoice (BYINVOICE) are not added, but the bill still gets a map entry, which is dropped
        // later if it stays empty.
        DynamicObjectCollection premiumFinApBills = QueryServiceHelper.query("ap_finapbill", "id,inventry.invid,inventry.i_srctype",
                new QFilter[]{new QFilter("sourcebillid", "in", writeOffSrcBillIds).and("ispremium", "=", Boolean.TRUE)});
        for (DynamicObject premiumFinApBill : premiumFinApBills) {
            long billId = premiumFinApBill.getLong("id");
            Set<Long> deleteInvoiceIds = bill4InvoiceMap.getOrDefault(billId, new HashSet<>(8));
            // 按发票生单无需删除分录
            if (!InvoiceSrcTypeEnum.BYINVOICE.getValue().equals(premiumFinApBill.getString("inventry.i_srctype"))) {
                deleteInvoiceIds.add(premiumFinApBill.getLong("inventry.invid"));
            }
            bill4InvoiceMap.put(billId, deleteInvoiceIds);
        }
        if (bill4InvoiceMap.isEmpty()) {
            return;
        }
        // 校验是否可删除分录行
        Set<Long> canDeleteRowIds = new HashSet<>(16);
        Set<Long> allInvoiceIds = new HashSet<>(8);
        bill4InvoiceMap.forEach((key, value) -> allInvoiceIds.addAll(value));
        QFilter filter = new QFilter("id", "in", allInvoiceIds);
        // An invoice may be unlinked only when its status is "0" or empty. Ids that are not found
        // in ap_invoice are never added to canDeleteRowIds, so they are filtered out as well.
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "id,invoicestatus", new QFilter[]{filter});
        for (DynamicObject invoice : invoices) {
            String invoiceStatus = invoice.getString("invoicestatus");
            // 仅发票状态为空或0时可删除分录
            if (!"0".equals(invoiceStatus) && !"".equals(invoiceStatus)) {
                continue;
            }
            canDeleteRowIds.add(invoice.getLong("id"));
        }
        // Removes non-deletable invoice ids and then any bill left without invoices. For example,
        // a bill with invoices {A, B} where only A has status "0" keeps {A}; if neither qualifies,
        // the bill leaves the map.
        Iterator<Map.Entry<Long, Set<Long>>> iterator = bill4InvoiceMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Set<Long>> next = iterator.next();
            Set<Long> deleteInvIds = next.getValue();
            // 去掉不可删除分录的发票
            deleteInvIds.removeIf(invId -> !canDeleteRowIds.contains(invId));
            if (deleteInvIds.isEmpty()) {
                iterator.remove();
            }
        }
        if (!bill4InvoiceMap.isEmpty()) {
            // The invoice-match delete service receives the remaining bill-to-invoice map, the
            // bill-close flag, the current operation key and the app number from the option.
            InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
            deleteParam.setBill4InvoiceMap(bill4InvoiceMap).setBillClose(true)
                .setOperateKey(String.valueOf(this.operateMeta.get("key")))
                .setAppId((String)this.getOption().getVariables().get("appnumber"));

            IInvoiceEntryDeleteService deleteService =
                    (IInvoiceEntryDeleteService)ArApServiceAPIFactory.getService(InvoiceMatchServiceEnum.INVMATCHDELETEINV.getValue());
            deleteService.deleteInvoiceRow(deleteParam);
        }

        // 其余源单解除发票勾稽的核销记录
        writeOffSrcBillIds.removeIf(bill4InvoiceMap::containsKey);
        if (!writeOffSrcBillIds.isEmpty()) {
            QFilter filter1 = new QFilter("org", "in", orgIds);
            filter1.and("writeofftypeid", "=", Long.valueOf(1893666267970144256L));
            // A source can appear in a match-verify record either as the main bill (entry.billid)
            // or as the associated bill (entry.assbillid). Both queries share the org and
            // write-off-type filter, and union plus distinct leaves each record id once.
            DataSet recordAsMainDataSet = QueryServiceHelper.queryDataSet("query_match_record",
                    "ap_matchrecord_verify", "id", new QFilter[]{filter1, new QFilter("entry.billid", "in", writeOffSrcBillIds)}, "");
            DataSet recordAsAssDataSet = QueryServiceHelper.queryDataSet("query_match_record", "ap_matchrecord_verify",
                    "id", new QFilter[]{filter1, new QFilter("entry.assbillid", "in", writeOffSrcBillIds)}, "");
            DataSet recordDataSet = recordAsMainDataSet.union(recordAsAssDataSet).distinct();

            List<Long> recordIds = new ArrayList<>(8);
            for (Row row : recordDataSet) {
                recordIds.add(row.getLong("id"));
            }
            logger.info("FinApBillSaveOp delInvEntrys recordIds is : " + recordIds);
            if (!recordIds.isEmpty()) {
                Map<String, Set<Long>> noWriteBackBillMap = new HashMap<>(1);
                noWriteBackBillMap.put("ap_finapbill", writeOffSrcBillIds);

                // 删除发票关联核销记录
                InvoiceArticulateContext articulateContext = new InvoiceArticulateContext();
                articulateContext.setUnWriteBackBillMap(noWriteBackBillMap);
                IInvoiceArticulateService articulateService = (IInvoiceArticulateService)ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOICEARTICULATEFINAP.getValue());
                articulateService.unArticulate(recordIds);
            }
        }
    }

    private List<String> getMatchRecordFields() {
        // Builds the selector for the invoice-match entity. For each suffix from 1 up to
        // getMatchObjectEntryNumber() inclusive it adds the entry plus its finance-bill and
        // bill-entry fields. With 2 match object entries that gives 2 + 3×2 = 8 fields.
        List<String> fields = new ArrayList<>(8);
        fields.add("matchrelation");
        fields.add("isconfirmfinap");
        for (int i = 1; i <= InvoiceMatchHelper.getMatchObjectEntryNumber(); i++) {
            String suffix = InvoiceMatchHelper.getSuffix(i);
            fields.add("matchobjectentry_" + suffix);
            fields.add("matchobjectentry_" + suffix + ".finapbillid_" + suffix);
            fields.add("matchobjectentry_" + suffix + ".billentryid_" + suffix);
        }
        return fields;
    }

    private void addWriteOffCtrl(final List<DynamicObject> writeOffBills) {
        // The source ids come from the write-off bills; duplicates collapse in the set.
        Set<Long> srcBillIds = new HashSet<>(writeOffBills.size());
        for (DynamicObject writeOffBill : writeOffBills) {
            srcBillIds.add(writeOffBill.getLong("sourcebillid"));
        }
        // 对源单加冲销并发控制
        ConcurrencyCtrlUtil.addCtrlInTX("ap_finapbill", ConcuCtrlBizEnum.WRITEOFF.getValue(),
            srcBillIds, false);
        // 再次监测是否有已经被冲销的源单
        DynamicObject[] srcBills = BusinessDataServiceHelper.load("ap_finapbill",
                "id,hadwrittenoff", new QFilter[]{new QFilter("id", "in", srcBillIds)});
        for (DynamicObject srcBill : srcBills) {
            if (srcBill.getBoolean("hadwrittenoff")) {
                throw new KDBizException(ResManager.loadKDString("源单已经被冲销，请检查。", "FinApBillSaveOp_3",
                    "fi-ap-opplugin", new Object[0]));
            }
        }
    }

    private void premiumSaveDispose(final DynamicObject[] finBills) {
        // Only premium bills not yet stored get processed, so re-saving an existing premium bill
        // does not write its amounts back to the source a second time.
        List<DynamicObject> noSavedPremiumBills = getNoSavedPremiumBills(finBills);
        if (noSavedPremiumBills.isEmpty()) {
            return;
        }
        List<Long> premiumSourceBillIds = new ArrayList<>(noSavedPremiumBills.size());
        for (DynamicObject bill : noSavedPremiumBills) {
            premiumSourceBillIds.add(bill.getLong("sourcebillid"));
        }
        // 写回未锁定金额等处理
        QFilter[] sourceBillFilters = {new QFilter("id", "in", premiumSourceBillIds)};
        // Loads only the fields needed by the locked-amount write-back, plus creator and billno
        // for the copy and the error message below. All source bills are saved once after the
        // loop.
        List<String> selectors = FinApBillHandleHelper.getLockWBSelector();
        selectors.add("creator");
        selectors.add("billno");
        DynamicObject[] sourceFinBills = BusinessDataServiceHelper.load("ap_finapbill",
                String.join(",", selectors), sourceBillFilters);
        Map<Object, DynamicObject> sourceFinBillsMap = new HashMap<>(sourceFinBills.length);
        for (DynamicObject finBill : sourceFinBills) {
            sourceFinBillsMap.put(finBill.getPkValue(), finBill);
        }
        // 设置创建人与修改人
        for (DynamicObject premiumBill : noSavedPremiumBills) {
            Long sourceBillId = premiumBill.getLong("sourcebillid");
            DynamicObject sourceFinBill = sourceFinBillsMap.get(sourceBillId);
            // The premium bill takes the source bill's creator as both creator and modifier, not
            // the current user.
            Object srcCreator = sourceFinBill.get("creator");
            premiumBill.set("creator", srcCreator);
            premiumBill.set("modifier", srcCreator);
            // 回写源单质保金相关金额
            PremiumWBFinBillServiceHelper.saveWriteBack(sourceFinBill, premiumBill);
            // 校验源单锁定金额不超过价税合计
            String billno = sourceFinBill.getString("billno");
            DynamicObjectCollection entryCol = sourceFinBill.getDynamicObjectCollection("detailentry");
            // After the write-back, each source row's locked amount must stay within its price-tax
            // total, with the sign respected. Total 100 with locked 120 throws; total -100 with
            // locked -120 throws; a total of 0 never throws.
            for (DynamicObject entryInfo : entryCol) {
                BigDecimal price = entryInfo.getBigDecimal("e_pricetaxtotal");
                BigDecimal lockedAmt = entryInfo.getBigDecimal("lockedamt");
                if ((price.compareTo(BigDecimal.ZERO) > 0 && lockedAmt.compareTo(price) > 0)
                    || (price.compareTo(BigDecimal.ZERO) < 0 && lockedAmt.compareTo(price) < 0)) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                        "编码为【%s】的应付单质保金金额超过单据的未锁定金额，审核失败，请检查单据信息。", "FinApBillSaveOp_0",
                        "fi-ap-opplugin", new Object[0]), billno));
                }
            }
        }
        SaveServiceHelper.save(sourceFinBills);
    }

    private List<DynamicObject> getNoSavedPremiumBills(final DynamicObject[] finBills) {
        // 查询未保存的质保金
        List<Object> premiumBillIds = new ArrayList<>(1);
        List<DynamicObject> premiumBills = new ArrayList<>(1);
        for (DynamicObject bill : finBills) {
            if (bill.getBoolean("ispremium")) {
                premiumBills.add(bill);
                Object pkValue = bill.getPkValue();
                if (!EmptyUtils.isEmpty(pkValue)) {
                    premiumBillIds.add(pkValue);
                }
            }
        }
        if (!premiumBillIds.isEmpty()) {
            QFilter[] filters = {new QFilter("id", "in", premiumBillIds)};
            DynamicObjectCollection savedPremiumBills = QueryServiceHelper.query("ap_finapbill",
                    "id", filters);
            // Any premium bill whose id already exists in ap_finapbill is removed from the list,
            // leaving only the bills this save creates.
            Set<Long> savedPremiumBillIds = savedPremiumBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());
            Iterator<DynamicObject> iterator = premiumBills.iterator();
            while (iterator.hasNext()) {
                DynamicObject premiumBill = iterator.next();
                Long billId = premiumBill.getLong("id");
                if (savedPremiumBillIds.contains(billId)) {
                    iterator.remove();
                }
            }
        }
        return premiumBills;
    }

    private void executeSettle(final List<DynamicObject> writeOffBills) {
        // One settle service and one journal service serve the whole loop. Each write-off bill is
        // handled fully, from unsettle to premium push, before the next one starts.
        AbstractSettleTemplate service =
                SettleServiceFactory.getService(SettleRelationEnum.APWRITEOFF.getValue());
        JournalService journalService = new JournalService();

        for (DynamicObject writeOffBill : writeOffBills) {
            long srcBillID = writeOffBill.getLong("sourcebillid");
            Date bookDate = writeOffBill.getDate("bookdate");
            // 红冲源单结算记录
            try {
                // Reverses the source's existing settlement records at the write-off's book date.
                // A business failure here is rethrown with a prefixed message, which aborts the
                // transaction.
                WriteOffUnSettleService unSettleService = new WriteOffUnSettleService(srcBillID, bookDate, false);
                unSettleService.unSettle();
            } catch (KDBizException e) {
                String message = e.getMessage();
                throw new KDBizException(String.format(
                    ResManager.loadKDString("结算记录红冲失败：%s", "FinApBillSaveOp_1",
                        "fi-ap-opplugin", new Object[0]), message));
            }

            // 结算
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcBillID, "ap_finapbill");
            DynamicObject[] mainRows = {srcBill};
            DynamicObject[] asstRows = {writeOffBill};
            SettleSchemeVO scheme = new SettleSchemeVO();
            // When the org's AP settle parameter is 1, settlement is limited to BOTP-linked rows.
            // Any other value leaves the scheme at its defaults.
            int settleParam = ArApHelper.getApSettleParam(srcBill.getLong("org.id"));
            if (settleParam == 1) {
                scheme.setOnlyByBotp(true);
            }
            service.settle(mainRows, asstRows, scheme, SettleTypeEnum.AUTO.getValue());

            // 生成日记账
            journalService.pushAndSaveJournals(new DynamicObject[]{writeOffBill});

            // Each premium bill linked to the source is pushed through a fixed BOTP rule into a
            // new finance bill. That bill is saved with the "save" operation, and
            // OperationHelper.assertResult checks the result.
            List<DynamicObject> finPrems = FinapPremHelper.gettargetFinPrem(srcBill);

            if (finPrems!=null && finPrems.size()>0) {
                for (DynamicObject finPrem:finPrems) {
                    DynamicObject[] writeFin = BOTPHelper.push("ap_finapbill",
                            "ap_finapbill", "520819751337865216" ,finPrem,
                            ResManager.loadKDString("财务应付单冲销失败。", "FinApBillSaveOp_2", "fi-ap-opplugin",
                                    new Object[0]));

                    if (writeFin.length>0) {
                        OperationResult saveReault = OperationServiceHelper.executeOperate("save",
                                "ap_finapbill", writeFin,
                                OperateOption.create());
                        OperationHelper.assertResult(saveReault);
                    }

                }
            }
        }
    }

    private void executeVerify(final List<DynamicObject> writeOffBills) {
        ApWrittenOffVerifyService verifyService = new ApWrittenOffVerifyService();
        for (DynamicObject writeOffBill : writeOffBills) {
            // The entity key is read from the write-off's own type and passed to the verify
            // service calls.
            String billEntityKey = writeOffBill.getDataEntityType().getName();
            long srcBillID = writeOffBill.getLong("sourcebillid");
            // 跳过排除核销的单据类型
            String billType = writeOffBill.getString("billtypeid.number");
            // Bill types in the exclusion list get no verification at all: neither a red record
            // nor a red-record schema.
            if (VerifyServiceHelper.getExcludeBillTypeNum().contains(billType)) {
                continue;
            }
            RedVerifyRecordParam redVerifyRecordParam = new RedVerifyRecordParam();
            redVerifyRecordParam.setRemark(writeOffBill.getString("remark"));
            redVerifyRecordParam.setBillId(writeOffBill.getLong("id"));
            List<Long> orgIds = new ArrayList<>(1);
            orgIds.add(writeOffBill.getLong("org.id"));
            redVerifyRecordParam.setOrgIds(orgIds);
            redVerifyRecordParam.setSourcebillId(srcBillID);
            redVerifyRecordParam.setBookDate(writeOffBill.getDate("bookdate"));
            redVerifyRecordParam.setBizDate(writeOffBill.getDate("bizdate"));

            // When the source already has verify records with a non-zero write-off type, the
            // red-record schema in newVerify replaces the normal red record generation and
            // written-off verify for that bill.
            List<Long> verifyRecordIds = getVerifyRecordIds(srcBillID);
            // 判断是否存在
            if (verifyRecordIds.size() > 0) {
                newVerify(redVerifyRecordParam, verifyRecordIds);
                continue;
            }
            verifyService.finGenerateRedVerifyRecord(redVerifyRecordParam, billEntityKey);
            verifyService.finWrittenOffVerify(redVerifyRecordParam, billEntityKey, false);

        }
    }

    private void writeBackSrcBillWrittenStatus(final List<DynamicObject> writeOffBills) {
        // Source ids are de-duplicated, and all sources are loaded and saved together with
        // hadwrittenoff set to true.
        Set<Long> hadWrittenOffBillIds = new HashSet<>(writeOffBills.size());
        for (DynamicObject writeOffBill : writeOffBills) {
            hadWrittenOffBillIds.add(writeOffBill.getLong("sourcebillid"));
        }
        if (EmptyUtils.isNotEmpty(hadWrittenOffBillIds)) {
            QFilter[] filters = {new QFilter("id", "in", hadWrittenOffBillIds)};
            DynamicObject[] hadWrittenOffBills = BusinessDataServiceHelper.load("ap_finapbill",
                    "id,hadwrittenoff", filters);
            for (DynamicObject hadWrittenOffBill : hadWrittenOffBills) {
                hadWrittenOffBill.set("hadwrittenoff", true);
            }
            SaveServiceHelper.save(hadWrittenOffBills);
        }
    }

    private void writeOffBillSetAuditStatus(final DynamicObject[] entities) {
        // 审核人与审核日期
        Long curUserPk = RequestContext.get().getCurrUserId();
        DynamicObject curUser = BusinessDataServiceHelper.loadSingleFromCache(curUserPk, "bos_user");
        Date curDate = new Date();
        for (DynamicObject bill : entities) {
            if (bill.getBoolean("iswrittenoff")) {
                bill.set("billstatus", "C");
                bill.set("auditor", curUser);
                bill.set("auditdate", curDate);
            }
        }
    }

    private void newVerify(RedVerifyRecordParam redVerifyRecordParam, List<Long> verifyRecordIds) {

        // 核销schema构造
        Map<Object, Object> schemaMap = new HashMap<>(2);
        schemaMap.put("recordType", "cal_purwfrecord");
        schemaMap.put("recordPk", verifyRecordIds);
        schemaMap.put("caBillType", "ap_finapbill");

        schemaMap.put("bookDate", redVerifyRecordParam.getBookDate());
        schemaMap.put("caDate", redVerifyRecordParam.getBookDate());
        schemaMap.put("bizDate", redVerifyRecordParam.getBizDate());
        schemaMap.put("remark", redVerifyRecordParam.getRemark());
        Map<Object, Object> caBillIdMapping = new HashMap<>(2);
        caBillIdMapping.put(redVerifyRecordParam.getSourcebillId(), redVerifyRecordParam.getBillId());
        schemaMap.put("caBillIdMapping", caBillIdMapping);
        // Every call draws a new global id as the unique key, so two calls never share a key.
        long uniqueKey = DB.genGlobalLongId();
        schemaMap.put("uniquekey",uniqueKey);
        // 设置参数
        CommonParam param = new CommonParam();
        param.put("schemamap", schemaMap);
        // 核销
        ECServiceHelper.beginAndRegister("ap_writtenoff", "",
                "mpscmm", "mscommon", "ChargeAgainstRecordImpl", param, "");
    }

    /**
     * Static, so one lock is shared by every instance of this plug-in in the process. In the shown
     * code it is taken only in appendHeadAmt.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    //金额字段
    private final String[] filedKeys =
            {"pricetaxtotal", "pricetaxtotalbase", "amount", "amountbase", "tax", "uninvoicedamt", "unverifyamount",
                    "unsettleamount", "unsettleamountbase", "adjustamount", "adjustlocalamt"};

    /**
     * 追加分录保存时校验冲销单据
     *
     * @param datas 单据数据
     */
    private void appendAmt(DynamicObject[] datas) {
        //冲销不能追加，否则会出问题
        if (isAppendEntryRows()) {
            // Any write-off bill in an appending save aborts the whole save, even when other bills
            // in the batch are not write-offs.
            for (DynamicObject data : datas) {
                if (data.getBoolean("iswrittenoff")) {
                    throw new KDBizException(ResManager.loadKDString(
                            "财务应付单冲销的转换规则不允许打开“下推自动保存”按钮。如果源单物料行分录的大小超过平台限制的20000行分录请参考社区文档，采用后台冲销的方式处理:https://community.example/knowledge/specialDetail/223800781941044992?category=433217318319929600&id=464213782940848384&productLineId=2",
                            "FinApBillSaveOp_4", "fi-ap-opplugin", new Object[0]));
                }
            }
        }
    }

    private boolean isAppendEntryRows() {
        // True only when the variable is exactly "true"; a missing value or any other value counts
        // as a normal save.
        Map<String, String> paramMap = this.getOption().getVariables();
        String isAppend = paramMap.get("bos_save_appendentryrows");
        return "true".equals(isAppend);
    }

    /**
     * 追加单据金额
     *
     * @param datas 单据数据
     */
    @Deprecated
    private void appendHeadAmt(DynamicObject[] datas) {
        // The lock is released in finally, so an exception while reading or merging the cache
        // cannot leave it held.
        try {
            lock.lock();
            //累加金额
            for (DynamicObject data : datas) {
                // The cache entry under "appendentryrows" and the bill id holds the amounts stored
                // by the previous append. If one exists, its values are added to the current
                // header amounts. The cache is then overwritten with the new totals, for example
                // 100 then 50 gives a header and cache value of 150.
                String amtJson = ConfigCache.get("appendentryrows", data.getString("id"), String.class);
                Map<String, BigDecimal> amtMap = new HashMap<>(16);
                if (amtJson != null) {
                    amtMap = SerializationUtils.fromJsonString(amtJson, Map.class);
                    for (String filedKey : filedKeys) {
                        data.set(filedKey,
                                data.getBigDecimal(filedKey).add(amtMap.getOrDefault(filedKey, BigDecimal.ZERO)));
                    }
                }
                buildAmtMap(amtMap, data);
                ConfigCache.put("appendentryrows", data.getString("id"), SerializationUtils.toJsonString(amtMap));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 重新生成付款计划
     *
     * @param datas 单据数据
     */
    @Deprecated
    private void appendPlanAmt(DynamicObject[] datas) {
        // The selector loads the stored bills' plan rows only to reuse their ids below, then
        // clears them.
        String selector = "settlementtype,basecurrency,currency,exchangerate,paycond,pricetaxtotal,duedate,termsdate,"
                + "pricetaxtotalbase,planentity.seq,planentity.planpricetax,planentity"
                + ".unplanlockamt,planentity.unplansettleamt,planentity.planpricetaxloc,"
                + "planentity.unplansettlelocamt,planentity.planduedate,planentity.plansettletype,planentity"
                + ".e_freezestate";

        List<Long> ids = Stream.of(datas).map(data -> data.getLong("id")).collect(Collectors.toList());
        DynamicObject[] dbFinApBills = BusinessDataServiceHelper.load("ap_finapbill", selector,
                new QFilter[]{new QFilter("id", "in", ids)});
        if (dbFinApBills.length == 0) {
            return;
        }

        Map<Long, DynamicObject> dbFinApMap = new HashMap<>(dbFinApBills.length);
        for (DynamicObject dbFinApBill : dbFinApBills) {
            dbFinApMap.put(dbFinApBill.getLong("id"), dbFinApBill);
        }

        FinPlanRowService planRowService = new FinPlanRowService();
        for (DynamicObject finApBill : datas) {
            Date planMaxDuedate = null;
            // 付款计划重新生成
            int baseprecision = finApBill.getInt("basecurrency.amtprecision");
            int amtprecision = finApBill.getInt("currency.amtprecision");
            Date termsDate = finApBill.getDate("termsdate");
            // When termsdate is empty, it is derived by FinPlanRowService and written back to the
            // bill before the plan rows are calculated from it.
            if (termsDate == null) {
                termsDate = planRowService.getTermsDate(finApBill);
                finApBill.set("termsdate", termsDate);
            }
            List<PlanRow> planRows = planRowService.calculatePlanRows(finApBill, termsDate);
            DynamicObject settlementType = finApBill.getDynamicObject("settlementtype");
            BigDecimal amt = BigDecimal.ZERO;
            BigDecimal amtLoc = BigDecimal.ZERO;
            BigDecimal rate = finApBill.getBigDecimal("exchangerate");

            DynamicObjectCollection planEntryDatas = finApBill.getDynamicObjectCollection("planentity");
            DynamicObjectCollection dbPlanEntryDatas =
                    dbFinApMap.get(finApBill.getLong("id")).getDynamicObjectCollection("planentity");

            //付款计划置为空
            planEntryDatas.clear();
            for (int i = 0; i < planRows.size(); i++) {
                DynamicObject planEntry = new DynamicObject(planEntryDatas.getDynamicObjectType());
                PlanRow planRow = planRows.get(i);
                DynamicObject dbPlanRow = dbPlanEntryDatas.get(i);
                Date palnDuedate = planRow.getDueDate();
                BigDecimal planAmt = planRow.getPlanAmt().setScale(amtprecision, RoundingMode.HALF_UP);
                // The local amount is the rounded plan amount times the exchange rate, rounded to
                // the base currency precision; both running sums collect these rounded values.
                BigDecimal planAmtLoc = planAmt.multiply(rate).setScale(baseprecision, RoundingMode.HALF_UP);
                amt = amt.add(planAmt.setScale(amtprecision, RoundingMode.HALF_UP));
                amtLoc = amtLoc.add(planAmtLoc.setScale(baseprecision, RoundingMode.HALF_UP));
                //保证尾差计划款和单子价税合计相等
                if (i == planRows.size() - 1) {
                    BigDecimal pricetaxtotal = finApBill.getBigDecimal("pricetaxtotal");
                    BigDecimal pricetaxtotalbase = finApBill.getBigDecimal("pricetaxtotalbase");
                    if (amt.compareTo(pricetaxtotal) > 0) {
                        BigDecimal price = amt.subtract(pricetaxtotal);
                        planAmt = planAmt.subtract(price);
                    } else if (amt.compareTo(pricetaxtotal) < 0) {
                        BigDecimal price = pricetaxtotal.subtract(amt);
                        planAmt = planAmt.add(price);
                    }
                    if (amtLoc.compareTo(pricetaxtotalbase) > 0) {
                        BigDecimal priceLoc = amtLoc.subtract(pricetaxtotalbase);
                        planAmtLoc = planAmtLoc.subtract(priceLoc);
                    } else if (amtLoc.compareTo(pricetaxtotalbase) < 0) {
                        BigDecimal priceLoc = pricetaxtotalbase.subtract(amtLoc);
                        planAmtLoc = planAmtLoc.add(priceLoc);
                    }
                }

                planEntry.set("id", dbPlanRow.getLong("id"));
                planEntry.set("seq", i + 1);
                planEntry.set("planpricetax", planAmt);
                planEntry.set("unplanlockamt", planAmt);
                planEntry.set("unplansettleamt", planAmt);
                //本位币相关
                planEntry.set("planpricetaxloc", planAmtLoc);
                planEntry.set("unplansettlelocamt", planAmtLoc);

                planEntry.set("planduedate", palnDuedate);
                planEntry.set("plansettletype", settlementType);
                planEntry.set("e_freezestate", "unfreeze");
                //单据头到期日默认是付款计划到期日最大的
                if (planMaxDuedate == null) {
                    planMaxDuedate = palnDuedate;
                } else if (palnDuedate != null) {
                    planMaxDuedate = palnDuedate.after(planMaxDuedate) ? palnDuedate : planMaxDuedate;
                }
                planEntryDatas.add(planEntry);
            }

            if (finApBill.getDate("duedate") == null && planMaxDuedate != null) {
                finApBill.set("duedate", planMaxDuedate);
            }

            //同时在数据库原始记录中删除付款计划
            dbPlanEntryDatas.clear();
        }
        SaveServiceHelper.save(dbFinApBills);
    }

    private void buildAmtMap(Map<String, BigDecimal> amtMap, DynamicObject data) {
        // Snapshots the current header value of every field in filedKeys into the map, replacing
        // any values already there.
        for (String filedKey : filedKeys) {
            amtMap.put(filedKey, data.getBigDecimal(filedKey));
        }
    }

    private List<Long> getVerifyRecordIds(Long id) {
        List<Long> verifyRecordIds = new ArrayList<>(2);
        // Finds verify records whose entry e_billid is the given bill, narrowed by the XDB filter
        // for ap_finapbill. Only records with a non-null, non-zero writeofftypeid are returned,
        // and an empty list sends executeVerify down its normal red-record path.
        QFilter asstFilter = new QFilter("entry.e_billid", "in", id);
        QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter("ap_finapbill",
                new Long[]{id}, false);
        asstFilter.and(commonFilter);
        // 查询包含 id的核销记录
        DataSet recordAssts = QueryServiceHelper.queryDataSet("queryVR4Asst", "ap_verifyrecord",
                "id,writeofftypeid", new QFilter[]{asstFilter}, null);
        for (Row record : recordAssts) {
            Long writeoffTypeId = record.getLong("writeofftypeid");
            if (writeoffTypeId != null && writeoffTypeId != 0) {
                verifyRecordIds.add(record.getLong("id"));
            }
        }
        return verifyRecordIds;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();

        // Fields read from the data packets by the hooks in this class, such as iswrittenoff,
        // sourcebillid, isinvoicematch and detailentry.e_sourcebillentryid, are requested here.
        // The set removes duplicates before they are added to the event's field keys.
        Set<String> props = new HashSet<>(50);
        props.add("iswrittenoff");
        props.add("hadwrittenoff");
        props.add("sourcebillid");
        props.add("sourcebilltype");
        props.add("isadjust");
        props.add("istanspay");
        props.add("pricetaxtotal");
        props.add("payproperty");
        props.add("ispremium");
        props.add("billno");
        props.add("bookdate");
        props.add("quotation");
        props.add("asstacttype");
        props.add("biztype");
        props.add("material");
        props.add("billsrctype");
        props.add("org");
        props.add("configuredcode");
        props.add("bizdate");
        props.add("asstact");
        props.add("billtypeid");

        props.add("detailentry.corebillid");
        props.add("detailentry.corebillentryid");
        props.add("detailentry.corebilltype");
        props.add("detailentry.e_baseunitqty");
        props.add("detailentry.e_pricetaxtotal");
        props.add("detailentry.e_conbillentity");
        props.add("detailentry.e_conbillid");
        props.add("detailentry.e_conbillentryid");
        props.add("detailentry.lockedamt");
        props.add("detailentry.unlockamt");
        props.add("detailentry.quantity");
        props.add("detailentry.e_verifybaseqty");
        props.add("detailentry.verifyquantity");
        props.add("detailentry.unverifyquantity");
        props.add("planentity.planduedate");
        props.add("preentry.y_billid");
        props.add("preentry.y_date");
        props.add("remark");
        props.add("detailentry.material");
        props.add("detailentry.measureunit");
        props.add("detailentry.e_unitconvertrate");
        props.add("detailentry.configuredcode");
        props.add("isperiod");
        props.add("isincludetax");
        props.add("detailentry.discountmode");
        props.add("detailentry.discountrate");
        props.add("detailentry.pricetax");
        props.add("detailentry.price");
        props.add("duedate");
        props.add("planentity.planpricetax");
        props.add("planentity.planlockedamt");
        props.add("planentity.unplanlockamt");
        props.add("planentity.plansettledamt");
        props.add("planentity.unplansettleamt");
        props.add("e_amountbase");
        props.add("basecurrency");
        props.add("istaxdeduction");
        props.add("e_pricetaxtotalbase");
        props.add("curdeductibleamt");
        props.add("intercostamt");
        props.add("e_unallocatedamt");
        props.add("deductiblerate");
        props.add("payeebanknum");
        props.add("bebank");
        props.add("settlementtype");
        props.add("e_farmproducts");
        props.add("splitscheme");
        props.add("e_taxlocalamt");
        props.add("taxrate");
        props.add("detailentry.ispresent");
        props.add("invoicebiztype");
        props.add("relationpay");
        props.add("e_taxdiffamt");
        props.add("e_amountdiffamt");
        props.add("e_pricetaxdiffamt");
        props.add("unsettleamt");
        props.add("settledamt");
        props.add("settleamount");
        props.add("unsettleamount");
        props.add("amountbase");
        props.add("taxlocamt");
        props.add("pricetaxtotalbase");
        props.add("unsettleamountbase");
        props.add("adjustlocalamt");
        props.add("tax");
        props.add("amount");
        props.add("adjustamount");
        props.add("e_tax");
        props.add("discountamount");
        props.add("discountlocalamt");
        props.add("e_amount");
        props.add("unsettleamtbase");
        props.add("e_adjustamount");
        props.add("e_adjustlocalamt");
        props.add("planpricetaxloc");
        props.add("unplansettlelocamt");

        props.add("unverifyamount");

        props.add("p_sourcebillid");
        props.add("p_sourcebillentryid");
        props.add("settleversion");
        props.add("preentry.seq");
        props.add("haspaperticket");

        props.add("planentity.plancorebillid");
        props.add("planentity.p_splitdimensionid");
        props.add("planentity.seq");
        props.add("paycond");
        props.add("detailentry.e_splitdimensionid");
        props.add("isinvoicematch");
        props.add("detailentry.e_sourcebillentryid");
        props.add("settlestatus");
        props.add("freezestate");

        // The finance-bill handle selector and the plan-split properties are added too, for the
        // helpers called during the save.
        props.addAll(FinApBillHandleHelper.getSelector());

        props.addAll(PlanSplitSchemeServiceHelper.getNeedProperties(false));
        fieldKeys.addAll(props);
    }

    private void executeWriteOffBillSubmitAndAudit(final DynamicObject[] entities) {
        List<Long> writeOffBillIds = new ArrayList<>(16);
        for (DynamicObject entity : entities) {
            boolean isWriteOff = entity.getBoolean("iswrittenoff");
            if (isWriteOff) {
                writeOffBillIds.add(entity.getLong("id"));
            }
        }
        // Without write-off bills no follow-up operation runs and no voucher white-list entry is
        // written.
        if (EmptyUtils.isEmpty(writeOffBillIds)) {
            return;
        }
        OperateOption option = OperateOption.create();
        // 跳过权限校验
        option.setVariableValue("ishasright", "true");
        //关闭工作流
        option.setVariableValue("WF", "false");
        //释放写回锁
        option.setVariableValue("mutex_writeback", "false");

        // Submit runs before audit, and each result is checked right away, so audit is never tried
        // after a failed submit. Both calls share the same option and id array.
        OperationResult submitResult = OperationServiceHelper.executeOperate("nochecksubmit", "ap_finapbill", writeOffBillIds.toArray(new Object[0]), option);
        OperationHelper.assertResult(submitResult);

        OperationResult auditResult = OperationServiceHelper.executeOperate("nocheckaudit", "ap_finapbill", writeOffBillIds.toArray(new Object[0]), option);
        OperationHelper.assertResult(auditResult);

        // Inserts the write-off ids into the voucher write list for "nocheckaudit". The returned
        // flag is only logged, and a false value does not stop the operation.
        Boolean isSuccess = DapBuildVoucherCommonUtil.executeWriteBillDBOperation(this.billEntityType.getName(), "nocheckaudit", writeOffBillIds, DapBuildVoucherCommonUtil.executeType.INSERTWRITE);
        logger.info("Voucher Insert White List result: " + isSuccess);

    }

    private void invalidBill(final DynamicObject[] dataEntities) {
        // 冲销单的源单id
        Object[] pkIds = Arrays.stream(dataEntities).filter(entity -> entity.getBoolean("iswrittenoff"))
                .map(entity -> Long.valueOf(entity.getString("sourcebillid"))).toArray();
        if (EmptyUtils.isEmpty(pkIds)) {
            return;
        }
        ValidOperationServiceHelper.invalid("ap_finapbill", pkIds);
    }

    private void removeSubEntry(final DynamicObject[] entities) {
        Map<String, String> paramMap = this.getOption().getVariables();
        String isAppend = paramMap.get("bos_save_appendentryrows");
        // 追加单据，对单据中添加的隐藏子分录清零，不将该部分带入保存。PS:隐藏子分录仅供查看，不是真正业务内容。
        if ("true".equals(isAppend)) {
            for (DynamicObject data : entities) {
                DynamicObjectCollection entryList = data.getDynamicObjectCollection("detailentry");
                for (DynamicObject entry : entryList) {
                    // Not every detail entry type has a "subentryentity" property, so it is looked
                    // up first and only cleared when present.
                    Optional<IDataEntityProperty>
                        findFirst = entry.getDataEntityType().getProperties().stream().filter(p -> "subentryentity".equals(p.getName())).findFirst();
                    if (findFirst.isPresent()) {
                        entry.getDynamicObjectCollection("subentryentity").clear();
                    }
                }
            }
        }
    }

    /**
     * 按单据来源类型为往来类型为供应商的单据匹配供应商
     *
     * @param entities 入参数据包
     */
    private void setImptSuppliers(final DynamicObject[] entities) {
        // Selects bills whose billsrctype is "1" or "3" and whose contact type is "bd_supplier";
        // FinApBillHelper fills their suppliers through the "detailentry" rows.
        List<DynamicObject> sipplierBills = Arrays.stream(entities).filter(
                s -> ("1".equals(s.getString("billsrctype")) || "3".equals(s.getString(
                    "billsrctype")))
                    && "bd_supplier".equals(s.getString("asstacttype"))).collect(Collectors.toList());
        if (sipplierBills.size() > 0) {
            FinApBillHelper.setImptsuppliers(sipplierBills, "detailentry");
        }
    }

    private void splitPlanEntryForImport(final DynamicObject[] entities) {
        // Reads the first element, so the array must not be empty. The first bill's source type
        // decides for the whole batch.
        String billSrctype = entities[0].getString("billsrctype");
        // 导入单据
        if (BillSrcTypeEnum.IMPORT.getValue().equals(billSrctype) && isSplitPlanEntry()) {
            splitPlanEntry(entities);
        }
    }

    /**
     * 导入补充核算项目
     *
     * @param entities 导入单据
     */
    private void setAsstactInfoForImport(final DynamicObject[] entities) {
        // Same rule as splitPlanEntryForImport: the first bill decides, and the array must hold at
        // least one bill.
        String billSrctype = entities[0].getString("billsrctype");
        if (BillSrcTypeEnum.IMPORT.getValue().equals(billSrctype)) {
            AsstactInfoImportHelper.setAsstactInfo4ApBill(entities);
        }
    }

    private void splitPlanEntry(final DynamicObject[] datas) {
        List<DynamicObject> needSplitDatas = new ArrayList<>(8);
        List<Long> splitSchemeIds = new ArrayList<>(8);
        List<DynamicObject> needMatchSplitDatas = new ArrayList<>(8);
        for (DynamicObject data : datas) {
            // Audited bills (status "C") keep their plan unchanged. The rest go either to
            // scheme-based splitting, when a split scheme is set, or to API matching.
            if (!"C".equals(data.getString("billstatus"))) {
                if (data.getDynamicObject("splitscheme") != null) {
                    splitSchemeIds.add(data.getDynamicObject("splitscheme").getLong("id"));
                    needSplitDatas.add(data);
                } else {
                    needMatchSplitDatas.add(data);
                }
            }
        }
        // All referenced schemes are fetched in one call and indexed by id. A scheme id missing
        // from the result makes splitAndBuild receive null for that bill.
        DynamicObject[] schemes =
                PlanSplitSchemeServiceHelper.getSchemesBySchemeIds(this.billEntityType.getName(), splitSchemeIds);
        Map<Long, DynamicObject> schemeMap = new HashMap<>(schemes.length);
        for (DynamicObject scheme : schemes) {
            schemeMap.put(scheme.getLong("id"), scheme);
        }

        for (DynamicObject needSplitData : needSplitDatas) {
            PlanSplitAndBuilder.splitAndBuild(needSplitData,
                    schemeMap.get(needSplitData.getDynamicObject("splitscheme").getLong("id")));
        }

        PlanSplitAndBuilder.splitAndBuildByApi(needMatchSplitDatas.toArray(new DynamicObject[0]));
    }

    private boolean isSplitPlanEntry() {
        String isSplitPlanEntry = StdConfig.get("isSplitPlanEntry");
        return isSplitPlanEntry == null || "true".equals(isSplitPlanEntry);
    }

    /**
     * 删除分录的发票处理
     *
     * @param writeOffBills 删除单据
     */
    private void delInvEntrys(final DynamicObject[] writeOffBills) {
        List<Long> srcBillSet = new ArrayList<>(8);
        Set<Long> orgIds = new HashSet<>(8);
        // Source ids come from the write-off bills, and the org ids used in the match-record query
        // come from the write-off bills' own org.id.
        for (DynamicObject offBill : writeOffBills) {
            srcBillSet.add(offBill.getLong("sourcebillid"));
            orgIds.add(offBill.getLong("org.id"));
        }

        Map<Long, Set<Long>> bill4InvoiceMap = new HashMap<>(16);
        DynamicObjectCollection srcFinApBills = QueryServiceHelper.query("ap_finapbill",
                "id,isinvoicematch,inventry.invid,inventry.i_srctype",
                new QFilter[]{new QFilter("id", "in", srcBillSet)});
        for (DynamicObject srcFinApBill : srcFinApBills) {
            // 已关联发票云
            if (srcFinApBill.getBoolean("isinvoicematch")) {
                continue;
            }
            long billId = srcFinApBill.getLong("id");
            Set<Long> deleteInvoiceIds = bill4InvoiceMap.getOrDefault(billId, new HashSet<>(8));
            // 按发票生单无需删除分录
            if (!InvoiceSrcTypeEnum.BYINVOICE.getValue().equals(srcFinApBill.getString("inventry.i_srctype"))) {
                deleteInvoiceIds.add(srcFinApBill.getLong("inventry.invid"));
            }
            bill4InvoiceMap.put(billId, deleteInvoiceIds);
        }
        // When every source is linked, the method returns before looking at premium bills or
        // match-verify records.
        if (bill4InvoiceMap.isEmpty()) {
            return;
        }
        DynamicObjectCollection premiumFinApBills = QueryServiceHelper.query("ap_finapbill", "id,inventry.invid,inventry.i_srctype",
                new QFilter[]{new QFilter("sourcebillid", "in", srcBillSet).and("ispremium", "=", Boolean.TRUE)});
        // Premium bills of all sources in the batch are added, linked sources included, with the
        // same BYINVOICE exclusion and the same empty-entry rule as in
        // writeBackInvoiceMatchForWriteOff.
        for (DynamicObject premiumFinApBill : premiumFinApBills) {
            long billId = premiumFinApBill.getLong("id");
            Set<Long> deleteInvoiceIds = bill4InvoiceMap.getOrDefault(billId, new HashSet<>(8));
            // 按发票生单无需删除分录
            if (!InvoiceSrcTypeEnum.BYINVOICE.getValue().equals(premiumFinApBill.getString("inventry.i_srctype"))) {
                deleteInvoiceIds.add(premiumFinApBill.getLong("inventry.invid"));
            }
            bill4InvoiceMap.put(billId, deleteInvoiceIds);
        }
        if (bill4InvoiceMap.isEmpty()) {
            return;
        }

        // 校验是否可删除分录行
        Set<Long> canDeleteRowIds = new HashSet<>(16);
        Set<Long> allInvoiceIds = new HashSet<>(8);
        bill4InvoiceMap.forEach((key, value) -> allInvoiceIds.addAll(value));
        QFilter filter = new QFilter("id", "in", allInvoiceIds);
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "id,invoicestatus", new QFilter[]{filter});
        for (DynamicObject invoice : invoices) {
            String invoiceStatus = invoice.getString("invoicestatus");
            // 仅发票状态为空或0时可删除分录
            if (!"0".equals(invoiceStatus) && !"".equals(invoiceStatus)) {
                continue;
            }
            canDeleteRowIds.add(invoice.getLong("id"));
        }
        Iterator<Map.Entry<Long, Set<Long>>> iterator = bill4InvoiceMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Set<Long>> next = iterator.next();
            Set<Long> deleteInvIds = next.getValue();
            // 去掉不可删除分录的发票
            deleteInvIds.removeIf(invId -> !canDeleteRowIds.contains(invId));
            if (deleteInvIds.isEmpty()) {
                iterator.remove();
            }
        }
        logger.info("FinApBillSaveOp delInvEntrys bill4InvoiceMap is : " + bill4InvoiceMap);
        if (!bill4InvoiceMap.isEmpty()) {
            InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
            deleteParam.setBill4InvoiceMap(bill4InvoiceMap).setBillClose(true)
                .setOperateKey(String.valueOf(this.operateMeta.get("key")))
                .setAppId((String)this.getOption().getVariables().get("appnumber"));

            // The same invoice-status filtering as the write-off path applies, but the rows are
            // deleted through the FINAPDELETEINVROW service rather than the invoice-match one.
            IInvoiceEntryDeleteService deleteService =
                (IInvoiceEntryDeleteService)ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.FINAPDELETEINVROW.getValue());
            deleteService.deleteInvoiceRow(deleteParam);
        }
        // Unlike the write-off path, every source in srcBillSet is looked up here, whether or not
        // it had invoice rows deleted. This point is reached only when at least one candidate bill
        // survived the earlier empty checks.
        QFilter filter1 = new QFilter("org", "in", orgIds);
        filter1.and("writeofftypeid", "=", Long.valueOf(1893666267970144256L));
        DataSet recordAsMainDataSet = QueryServiceHelper.queryDataSet("query_match_record",
                "ap_matchrecord_verify", "id", new QFilter[]{filter1, new QFilter("entry.billid", "in", srcBillSet)}, "");
        DataSet recordAsAssDataSet = QueryServiceHelper.queryDataSet("query_match_record", "ap_matchrecord_verify",
                "id", new QFilter[]{filter1, new QFilter("entry.assbillid", "in", srcBillSet)}, "");
        DataSet recordDataSet = recordAsMainDataSet.union(recordAsAssDataSet).distinct();

        List<Long> recordIds = new ArrayList<>(8);
        for (Row row : recordDataSet) {
            recordIds.add(row.getLong("id"));
        }
        logger.info("FinApBillSaveOp delInvEntrys recordIds is : " + recordIds);
        if (!recordIds.isEmpty()) {
            // 删除发票关联核销记录
            IInvoiceArticulateService articulateService =
                    (IInvoiceArticulateService)ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOICEARTICULATEFINAP.getValue());
            articulateService.unArticulate(recordIds);
        }
    }

    private void putUnallocatedAmt(final DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            // Only write-off bills are touched. Each detail row's unallocated amount is its
            // inter-cost amount when that is non-zero, otherwise its base amount; for example
            // intercostamt 0 and e_amountbase 80 gives 80, and intercostamt 30 gives 30.
            if (dataEntity.getBoolean("iswrittenoff")) {
                DynamicObjectCollection detailentries = dataEntity.getDynamicObjectCollection("detailentry");
                for (DynamicObject entry : detailentries) {
                    BigDecimal interCostAmt = entry.getBigDecimal("intercostamt");
                    if (BigDecimal.ZERO.compareTo(interCostAmt) == 0) {
                        entry.set("e_unallocatedamt", entry.getBigDecimal("e_amountbase"));
                    } else {
                        entry.set("e_unallocatedamt", interCostAmt);
                    }
                }
            }
        }
    }

    /**
     * 保存费用标识
     *
     * @param entities 单据数据
     * @param expenseFiledMap 分录id与费用标识
     */
    private void saveExpenseFiled(DynamicObject[] entities, Map<Long, String> expenseFiledMap) {
        // The bills are reloaded from the database, so this runs after they were stored and their
        // entry ids exist. An entry missing from the map has its tag set to null.
        Set<Long> billIdSet = Arrays.stream(entities).map(t -> t.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] apBills = BusinessDataServiceHelper.load("ap_finapbill",
                "detailentry.e_expensebillids_tag,detailentry.material", new QFilter[]{new QFilter("id", "in", billIdSet)});
        for (DynamicObject apBill : apBills) {
            DynamicObjectCollection entrys = apBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : entrys) {
                entry.set("e_expensebillids_tag", expenseFiledMap.get(entry.getLong("id")));
            }
        }

        SaveServiceHelper.save(apBills);
    }

    private void updateSettleStatusZeroBills(List<DynamicObject> writeOffBills){
        // Caches the settle parameter per org across the loop, so each org is looked up once.
        Map<Long, Integer> orgMap = new HashMap<>(4);
        List<Long> writeOffBillIds = writeOffBills.stream().map(temp -> temp.getLong("id")).collect(Collectors.toList());
        // Only write-off bills still in "unsettle" status are loaded. All of them are saved at the
        // end, including those that checkAmt4Settled leaves unchanged.
        DynamicObject[] noSettleBills = BusinessDataServiceHelper.load("ap_finapbill", "org,pricetaxtotal,settleversion,"
                + "settlestatus,e_pricetaxtotal,planpricetax,planpricetaxloc,unplanlockamt,planlockedamt,unplansettleamt,plansettledamt,"
                + "unplansettlelocamt,plansettledlocamt", new QFilter[]{new QFilter("id", "in", writeOffBillIds),new QFilter("settlestatus","=","unsettle")});
        for (DynamicObject bill : noSettleBills){
            if (checkAmt4Settled(bill, orgMap)){
                // 更新结算状态  & 更新结算金额、结算本位币金额、未结算金额、未结算本位币金额
                bill.set("settlestatus", APSettleStatusEnum.SETTLED.getValue());
                DynamicObjectCollection planEntries = bill.getDynamicObjectCollection("planentity");
                // Marks each plan row fully locked and settled: the locked and settled amounts
                // take the plan amount, the unlocked and unsettled amounts become zero, and the
                // settled local amount takes the plan local amount.
                for (DynamicObject planEntry : planEntries) {
                    BigDecimal planPricetax = planEntry.getBigDecimal("planpricetax");
                    BigDecimal planPricetaxLoc = planEntry.getBigDecimal("planpricetaxloc");
                    planEntry.set("unplanlockamt", BigDecimal.ZERO);
                    planEntry.set("planlockedamt", planPricetax);
                    planEntry.set("unplansettleamt", BigDecimal.ZERO);
                    planEntry.set("plansettledamt", planPricetax);
                    planEntry.set("unplansettlelocamt", BigDecimal.ZERO);
                    planEntry.set("plansettledlocamt", planPricetaxLoc);
                }
            }
        }
        SaveServiceHelper.save(noSettleBills);
    }

    private boolean checkAmt4Settled(DynamicObject entity, Map<Long, Integer> orgMap){
        // 价税合计不为零则不处理
        if (BigDecimal.ZERO.compareTo(entity.getBigDecimal("pricetaxtotal")) != 0){
            return false;
        }
        boolean isSettled = true;
        // 按组织缓存结算参数
        Long orgPk = entity.getDynamicObject("org").getLong("id");
        Integer param = orgMap.get(orgPk);
        // A null cache entry triggers the lookup, and the result is stored for later bills of the
        // same org.
        if (ObjectUtils.isEmpty(param)){
            param = ArApHelper.getApSettleParam(orgPk);
            orgMap.put(orgPk, param);
        }
        // With settle parameter 1, every detail row's price-tax total must also be zero; rows of
        // +50 and -50 still fail, even though they add up to zero.
        if (1 == param){
            // 明细校验
            DynamicObjectCollection entries;
            entries = entity.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : entries) {
                if (BigDecimal.ZERO.compareTo(entry.getBigDecimal("e_pricetaxtotal")) != 0) {
                    isSettled = false;
                    break;
                }
            }
        }else {
            // 新版结算按付款计划校验
            boolean isOldVersion = SettleVersionServiceHelper.isOldVersion(entity);
            if (!isOldVersion){
                DynamicObjectCollection planEntries = entity.getDynamicObjectCollection("planentity");
                for (DynamicObject planEntry : planEntries) {
                    if (BigDecimal.ZERO.compareTo(planEntry.getBigDecimal("planpricetax")) != 0) {
                        isSettled = false;
                    }
                }
            }
        }
        return isSettled;
    }
}
