/*
 * Undoes the audit of payable finance bills in three phases of one operation. Before the
 * transaction body it writes write-off results back to business bills, cancels process write-offs,
 * deletes linked receivable and premium bills, checks source bills, re-assigns invoice matching
 * for write-off bills and writes back supply-chain bills. At the end of the transaction it locks
 * the bills against write-off, then unsettles, unverifies and zeroes cost differences, in that
 * order. After the transaction it deletes staged payment bills pushed from cash-purchase bills
 * where the organization's parameter allows it. The phases share no instance state beyond the
 * static logger and the inherited billEntityType; they hand results to each other only through the
 * database and the operation's entity array, whose fields onPreparePropertys declares.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.ap.business.invoice.assign.IAssignInvoiceService;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchHelper;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.business.pojo.InvoiceArticulateBillParam;
import kd.fi.ap.helper.FinapPremHelper;
import kd.fi.ap.mservice.ApAdjustAutoSettleService;
import kd.fi.ap.mservice.ApPayAutoSettleService;
import kd.fi.ap.mservice.IAutoVerifyService;
import kd.fi.ap.mservice.PremAutoSettleService;
import kd.fi.ap.mservice.SettleServiceFactory;
import kd.fi.ap.mservice.TranspayAutoSettleService;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.ap.mservice.verify.ApPurAutoVerifyService;
import kd.fi.ap.mservice.verify.VerifyServiceFactory;
import kd.fi.ap.validator.FinApBillUnAuditPushValidator;
import kd.fi.ap.validator.FinApBillUnAuditSrcBusRevalValidator;
import kd.fi.ap.validator.FinApBillUnAuditValidator;
import kd.fi.ap.validator.WrittenOffBillUnAuditValidator;
import kd.fi.arapcommon.enums.APSettleStatusEnum;
import kd.fi.arapcommon.enums.InvoiceMatchServiceEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApProcessParamsHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;
import kd.fi.arapcommon.service.bus.ApWoffService;
import kd.fi.arapcommon.service.buswoff.BusBotpWoffFromFinap;
import kd.fi.arapcommon.service.buswoff.BusCoreBillWoffFromFinap;
import kd.fi.arapcommon.service.buswoff.BusGroupWoffFromFinap;
import kd.fi.arapcommon.service.buswoff.BusSameSourceWoffFromFinap;
import kd.fi.arapcommon.service.buswoff.BusWoffHelper;
import kd.fi.arapcommon.service.buswoff.BusWoffResult;
import kd.fi.arapcommon.service.concurrency.ConcuCtrlBizEnum;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.ValidOperationServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.validator.PayBillStatusValidator;
import kd.fi.arapcommon.validator.PeriodAuditOrUnauditValidator;
import kd.fi.arapcommon.validator.UnFinishECValidator;

/**
 * 财务应付单反审核操作插件
 */
public class FinanceApBillUnAuditOp extends ArapBaseOp {
    /**
     * Shared by every phase to log start and end markers around each step, so the step that fails
     * can be located from the log.
     */
    private static final Log logger = LogFactory.getLog(FinanceApBillUnAuditOp.class);

    /**
     * Registers the checks that must pass before any transaction phase runs. The parent's
     * validators are added first, then period, unaudit, downstream push, payment status,
     * unfinished-process, written-off and source revaluation checks.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PeriodAuditOrUnauditValidator());
        e.addValidator(new FinApBillUnAuditValidator());
        e.addValidator(new FinApBillUnAuditPushValidator());
        e.addValidator(new PayBillStatusValidator());
        e.addValidator(new UnFinishECValidator());
        e.addValidator(new WrittenOffBillUnAuditValidator());
        e.addValidator(new FinApBillUnAuditSrcBusRevalValidator());
    }

    /**
     * Runs inside the operation transaction, so an exception thrown by any step rolls back every
     * step before it. The step order matters: write-off reversal and deletions of generated bills
     * come first, and validation and invoice write-back come after them.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        logger.info("FinanceApBillUnAuditOp.beginOperationTransaction start");
        //冲销单反审核时回写业务单据
        logger.info("FinanceApBillUnAuditOp.beginOperationTransaction writeoffbus start");
        // Any platform KDException from the write-back is rethrown as a KDBizException whose
        // localized message carries the original text, so the whole unaudit stops with a business
        // error.
        try {
            BusWoffHelper.finWriteOffWriteBackBusForUnAudit(false, e.getDataEntities());
        } catch (KDException ex) {
            throw new KDBizException(String.format(ResManager.loadKDString("财务应付单冲销冲回失败：%s", "FinanceApBillUnAuditOp_0", "fi-ap-opplugin", new Object[0]), ex.getMessage()));
        }
        logger.info("FinanceApBillUnAuditOp.beginOperationTransaction writeoffbus end");
        //流程冲销的反冲销
        logger.info("FinanceApBillUnAuditOp.beginOperationTransaction executeUnWoff start");
        // Process write-offs are cancelled before the generated receivable and premium bills are
        // deleted below.
        executeUnWoff(entities);
        logger.info("FinanceApBillUnAuditOp.beginOperationTransaction executeUnWoff end");
        //删除关联付款生成的财务应收单
        logger.info("FinanceApBillUnAuditOp.beginOperationTransaction executeCoordintion start");
        executeCoordintion(entities);
        logger.info("FinanceApBillUnAuditOp.beginOperationTransaction executeCoordintion end");
        //删除下游暂存的其他应收单
        logger.info("FinanceApBillUnAuditOp.beginOperationTransaction deleteOtherFinArBill start");
        deleteOtherFinArBill(entities);
        logger.info("FinanceApBillUnAuditOp.beginOperationTransaction deleteOtherFinArBill end");
        //删除下游 ispremium 标识的财务应付单
        logger.info("FinanceApBillUnAuditOp.beginOperationTransaction deletePremiumBill start");
        deletePremiumBill(entities);
        logger.info("FinanceApBillUnAuditOp.beginOperationTransaction deletePremiumBill end");
        //校验冲销生成单据的源单
        logger.info("FinanceApBillUnAuditOp.beginOperationTransaction validBill start");
        validBill(entities);
        logger.info("FinanceApBillUnAuditOp.beginOperationTransaction validBill end");
        //冲销单反审核后，更新源单的收票匹配记录
        logger.info("FinanceApBillUnAuditOp.beginOperationTransaction writeBackInvoiceMatchForWriteOffUnaudit start");
        writeBackInvoiceMatchForWriteOffUnaudit(entities);
        logger.info("FinanceApBillUnAuditOp.beginOperationTransaction writeBackInvoiceMatchForWriteOffUnaudit end");
        //回写供应链单据
        logger.info("FinanceApBillUnAuditOp.beginOperationTransaction writeBackScmcBill start");
        // Supply-chain write-back runs last in this phase, after every generated bill has been
        // removed.
        ArApProcessParamsHelper.writeBackScmcBill(entities, false);
        logger.info("FinanceApBillUnAuditOp.beginOperationTransaction writeBackScmcBill end");
        logger.info("FinanceApBillUnAuditOp.beginOperationTransaction end");
    }

    /**
     * Runs at the end of the transaction, after the bill status has changed. The write-off lock
     * comes first so no write-off can start on these bills while unsettle and unverify run;
     * unsettle precedes unverify.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        logger.info("FinanceApBillUnAuditOp.endOperationTransaction start");
        // 写互斥
        addWriteOffCtrl(entities);
        //反结算
        logger.info("FinanceApBillUnAuditOp.endOperationTransaction unsettle start");
        executeUnSettle(entities);
        logger.info("FinanceApBillUnAuditOp.endOperationTransaction unsettle end");
        //反核销
        logger.info("FinanceApBillUnAuditOp.endOperationTransaction unverify start");
        executeUnVerify(entities);
        logger.info("FinanceApBillUnAuditOp.endOperationTransaction unverify end");
        //反审核将应付单的成本差异金额置为0
        logger.info("FinanceApBillUnAuditOp.endOperationTransaction setCostDiffAmtToZero start");
        setCostDiffAmtToZero(entities);
        logger.info("FinanceApBillUnAuditOp.endOperationTransaction setCostDiffAmtToZero end");
        logger.info("FinanceApBillUnAuditOp.endOperationTransaction end");
    }

    /**
     * Runs after the transaction commits, so deleting payment bills here cannot roll back the
     * unaudit itself. Cash-purchase bills are grouped by organization because the deletion
     * parameter is read once per organization.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        logger.info("FinanceApBillUnAuditOp.afterExecuteOperationTransaction start");
        // 反审核应付单时，若应付单下游存在暂存状态的付款单，则一并删除
        DynamicObject[] finBills = e.getDataEntities();
        // 按组织分组取出采购模式为现购的单据
        Map<Long, List<DynamicObject>> cashBillMap = Stream.of(finBills).filter(finBill -> "CASH".equals(finBill.getString("purmode")))
                .collect(Collectors.groupingBy(finBill -> finBill.getLong("org.id")));
        // 根据组织查询参数"反审核时删除暂存的自动下推生成的付款单",对符合的单据集合赋值
        List<DynamicObject> cashFinBills = new ArrayList<>(finBills.length);
        // Each organization whose parameter is on contributes all of its cash-purchase bills;
        // bills of other organizations are dropped.
        for (Map.Entry<Long, List<DynamicObject>> entry : cashBillMap.entrySet()) {
            Long orgId = entry.getKey();
            if (isAutoPushPayBill(orgId)) {
                cashFinBills.addAll(cashBillMap.get(orgId));
            }
        }
        // 取现购单据的下游付款单,删除其中暂存状态的单据
        List<Long> cashFinBillIds = cashFinBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
        // Finds downstream bills of every kind pushed from the kept bills; only the payment-bill
        // entry of the result is used.
        Map<String, HashSet<Long>> targetBills = BOTPHelper.findTargetBills("ap_finapbill", cashFinBillIds.toArray(new Long[0]));
        HashSet<Long> payBillIds = targetBills.get("cas_paybill");
        if (payBillIds == null || payBillIds.isEmpty()) {
            return;
        }
        // 查询付款单状态
        QFilter idFilter = new QFilter("id", "in", payBillIds);
        // The downstream ids give no status, so the payment bills are queried for billstatus; only
        // those with billstatus "A" are deleted.
        DynamicObjectCollection autoPushPayBills = QueryServiceHelper.query("cas_paybill", "id,billstatus", new QFilter[]{idFilter});
        Set<Long> autoPushPayBillIds = autoPushPayBills.stream().filter(payBill -> "A".equals(payBill.getString("billstatus"))).map(payBill -> payBill.getLong("id")).collect(Collectors.toSet());
        if (ObjectUtils.isEmpty(autoPushPayBillIds)) {
            return;
        }
        delCasPayBill(autoPushPayBillIds);
        logger.info("FinanceApBillUnAuditOp.afterExecuteOperationTransaction end");
    }

    /**
     * 反审核加冲销写互斥，并校验单据是否已被冲销
     */
    private void addWriteOffCtrl(DynamicObject[] entities) {
        // The lock is taken inside the transaction and keyed on the bill ids with the WRITEOFF
        // business value, so a write-off started on the same bills while this runs is blocked.
        Set<Long> billIds = Arrays.stream(entities).map(entity -> entity.getLong("id")).collect(Collectors.toSet());
        ConcurrencyCtrlUtil.addCtrlInTX("ap_finapbill", ConcuCtrlBizEnum.WRITEOFF.getValue(), billIds, false);
        //查询当前单据是否被冲销
        DynamicObject[] srcBills = BusinessDataServiceHelper.load("ap_finapbill", "id,hadwrittenoff", new QFilter[]{new QFilter("id", "in", billIds)});
        for (DynamicObject srcBill : srcBills) {
            // One written-off bill is enough to throw and abort the unaudit of the whole batch.
            if (srcBill.getBoolean("hadwrittenoff")) {
                throw new KDBizException(ResManager.loadKDString("源单已经被冲销，请检查。", "FinApBillSaveOp_3", "fi-ap-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Sends each bill to exactly one unsettle service, chosen by flags in a fixed order:
     * write-off, premium, transfer, account adjustment, then ordinary payable. A settle mutex is
     * taken first so settlement cannot run on these bills at the same time.
     */
    private void executeUnSettle(DynamicObject[] entities) {
        Set<Long> finBillIds = Arrays.stream(entities).map(entity -> entity.getLong("id")).collect(Collectors.toSet());
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(finBillIds, billEntityType.getName(), false);
        List<DynamicObject> needApWriteOffUnSettleBills = new ArrayList<>(1);
        List<DynamicObject> needApAdjustUnSettleBills = new ArrayList<>(1);
        List<DynamicObject> needApTransPayUnSettleBills = new ArrayList<>(1);
        List<DynamicObject> needApPremUnSettleBills = new ArrayList<>(1);
        List<DynamicObject> needApPayUnSettleBills = new ArrayList<>(1);
        // The order of the checks decides the route. A bill flagged both iswrittenoff and
        // ispremium goes only to write-off unsettle. An ordinary bill whose settlestatus is
        // UNSETTLE is skipped.
        for (DynamicObject entity : entities) {
            //冲销生成的单据走冲销反结算
            if (entity.getBoolean("iswrittenoff")) {
                needApWriteOffUnSettleBills.add(entity);
            } else if (entity.getBoolean("ispremium")) {
                needApPremUnSettleBills.add(entity);
            } else if (entity.getBoolean("istanspay")) {
                needApTransPayUnSettleBills.add(entity);
            } else if (entity.getBoolean("isadjust")) {
                needApAdjustUnSettleBills.add(entity);
            } else if (!APSettleStatusEnum.UNSETTLE.getValue().equals(entity.getString("settlestatus"))) {
                // Only ordinary bills that carry some settle status other than UNSETTLE reach the
                // payment auto-settle reversal.
                needApPayUnSettleBills.add(entity);
            }
        }
        if (needApPremUnSettleBills.size() > 0) {
            PremAutoSettleService premAutoSettleService = new PremAutoSettleService();
            premAutoSettleService.unAutoSettle(needApPremUnSettleBills.toArray(new DynamicObject[0]));
        }
        if (needApTransPayUnSettleBills.size() > 0) {
            TranspayAutoSettleService transpayAutoSettleService = new TranspayAutoSettleService();
            transpayAutoSettleService.unAutoSettle(needApTransPayUnSettleBills.toArray(new DynamicObject[0]));
        }
        if (needApAdjustUnSettleBills.size() > 0) {
            ApAdjustAutoSettleService apAdjustAutoSettleService = new ApAdjustAutoSettleService();
            apAdjustAutoSettleService.unAutoSettle(needApAdjustUnSettleBills.toArray(new DynamicObject[0]));
        }
        if (needApPayUnSettleBills.size() > 0) {
            ApPayAutoSettleService apPayAutoSettleService = new ApPayAutoSettleService();
            apPayAutoSettleService.unAutoSettle(needApPayUnSettleBills.toArray(new DynamicObject[0]));
            // 价税合计为0且已结算的单据，重置为未结算
            List<DynamicObject> zeroApBills = new ArrayList<>(1);
            // Bills whose settlestatus is SETTLED while pricetaxtotal is exactly zero are reset
            // again by hand. The settle status is read from the operation's entity objects.
            for (DynamicObject apBill : needApPayUnSettleBills) {
                if (APSettleStatusEnum.SETTLED.getValue().equals(apBill.getString("settlestatus"))
                        && BigDecimal.ZERO.compareTo(apBill.getBigDecimal("pricetaxtotal")) == 0) {
                    zeroApBills.add(apBill);
                }
            }
            List<Long> zeroApBillIds = zeroApBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
            // The zero-total bills are reloaded with only the settle and plan-entry fields, so the
            // save below writes back just those fields.
            DynamicObject[] needSaveZeroBills = BusinessDataServiceHelper.load("ap_finapbill", "settlestatus,planpricetax,planpricetaxloc,unplanlockamt,planlockedamt,unplansettleamt,plansettledamt,unplansettlelocamt,plansettledlocamt", new QFilter[]{new QFilter("id", "in", zeroApBillIds)});
            for (DynamicObject zeroBill : needSaveZeroBills) {
                zeroBill.set("settlestatus", APSettleStatusEnum.UNSETTLE.getValue());
                DynamicObjectCollection planEntries = zeroBill.getDynamicObjectCollection("planentity");
                // Every plan row goes back to its unsettled state. The unlocked and unsettled
                // amounts become planpricetax, and the local unsettled amount becomes
                // planpricetaxloc; locked and settled amounts become zero. Example: plan rows of
                // 100 and -100 get unplansettleamt 100 and -100 and plansettledamt 0.
                for (DynamicObject planEntry : planEntries) {
                    BigDecimal planPricetax = planEntry.getBigDecimal("planpricetax");
                    BigDecimal planPricetaxLoc = planEntry.getBigDecimal("planpricetaxloc");
                    planEntry.set("unplanlockamt", planPricetax);
                    planEntry.set("planlockedamt", BigDecimal.ZERO);
                    planEntry.set("unplansettleamt", planPricetax);
                    planEntry.set("plansettledamt", BigDecimal.ZERO);
                    planEntry.set("unplansettlelocamt", planPricetaxLoc);
                    planEntry.set("plansettledlocamt", BigDecimal.ZERO);
                }
            }
            SaveServiceHelper.save(needSaveZeroBills);
        }
        if (needApWriteOffUnSettleBills.size() > 0) {
            List<Long> srcBillIds = new ArrayList<>(needApWriteOffUnSettleBills.size());
            // Each write-off bill is reversed against its own source bill, one at a time. The
            // collected source ids are then passed together to the premium helper.
            for (DynamicObject writeOffBill : needApWriteOffUnSettleBills) {
                long billId = writeOffBill.getLong("id");
                long srcBillId = writeOffBill.getLong("sourcebillid");
                writeOff(srcBillId, billId);
                srcBillIds.add(srcBillId);
            }
            FinapPremHelper.writeOff(srcBillIds);
        }
    }

    /**
     * 反审核将应付单的成本差异金额置为0
     */
    private void setCostDiffAmtToZero(DynamicObject[] entities) {
        // A bill is loaded when at least one detail row has a nonzero cost difference. Every row
        // of a loaded bill is then set to zero, including rows that were already zero. Nothing is
        // saved when no bill qualifies.
        List<Long> billIds = Arrays.stream(entities).map(bill -> bill.getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", billIds);
        //只取成本差异不为0的单据
        filter.and("detailentry.e_costdiffamount", "<>", Integer.valueOf(0));
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", "id,e_costdiffamount", new QFilter[]{filter});
        if (ObjectUtils.isEmpty(finApBills)) {
            return;
        }
        for (DynamicObject finApBill : finApBills) {
            DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject detailRow : detailEntry) {
                detailRow.set("e_costdiffamount", BigDecimal.ZERO);
            }
        }
        SaveServiceHelper.save(finApBills);
    }

    private void executeUnVerify(DynamicObject[] entities) {
        List<DynamicObject> needUnVerifyWriteOffBills = new ArrayList<>(1);
        List<DynamicObject> needUnVerifyBills = new ArrayList<>(1);
        // A write-off-generated bill is always reversed through its verify records, whatever its
        // verifystatus. Any other bill is reversed only when its verifystatus is not "10".
        for (DynamicObject entity : entities) {
            //冲销生成的单据按核销记录反核销
            if (entity.getBoolean("iswrittenoff")) {
                needUnVerifyWriteOffBills.add(entity);
            } else if (!"10".equals(entity.getString("verifystatus"))){
                needUnVerifyBills.add(entity);
            }
        }
        if (needUnVerifyBills.size() > 0) {
            //应付单反核销
            IAutoVerifyService service = new ApPurAutoVerifyService();
            // The ordinary bills are reversed in one call with their ids boxed as Long values in
            // an Object array.
            Object[] billIds = needUnVerifyBills.stream().map(bill -> bill.getLong("id")).toArray();
            service.unAutoVerify(billIds, false);
        }
        if (needUnVerifyWriteOffBills.size() > 0) {
            List<Long> writeOffIds = new ArrayList<>(needUnVerifyBills.size());
            List<Long> srcBillIds = new ArrayList<>(needUnVerifyBills.size());
            //查询对应的核销记录，执行操作
            for (DynamicObject writeOffBill : needUnVerifyWriteOffBills) {
                writeOffIds.add(writeOffBill.getLong("id"));
                srcBillIds.add(writeOffBill.getLong("sourcebillid"));
            }
            // Picks only verify records whose header billid is a source bill and that have an
            // entry pointing at one of the write-off bills. The records are grouped by verify
            // relation, and each group goes to the template the factory returns for that relation.
            DynamicObject[] verifyRecords = BusinessDataServiceHelper.load("ap_verifyrecord", this.getVerifyRecordSelects(), new QFilter[]{new QFilter("billid", "in", srcBillIds), new QFilter("entry.e_billid", "in", writeOffIds)});
            Map<String, List<DynamicObject>> verifyRecordMap = VerifyServiceHelper.classfyByRelation(verifyRecords);
            for (Map.Entry<String, List<DynamicObject>> entry : verifyRecordMap.entrySet()) {
                AbstractVerifyTemplate verifyTemplate = VerifyServiceFactory.getService(entry.getKey());
                verifyTemplate.unVerify(entry.getValue().toArray(new DynamicObject[0]));
            }
            // Source bills with no such verify record are treated as history data and reset
            // directly. Example: source ids [11, 12] with records only for billid 11 leave [12]
            // for historyDataDispose.
            List<Long> mainBillIds = Stream.of(verifyRecords).map(verifyRecord -> verifyRecord.getLong("billid")).collect(Collectors.toList());
            List<Long> historyBillIds = srcBillIds.stream().filter(srcBillId -> !mainBillIds.contains(srcBillId)).collect(Collectors.toList());
            historyDataDispose(historyBillIds);
        }
    }

    /**
     * 删除关联付款生成的财务应收单
     */
    private void executeCoordintion(DynamicObject[] entities) {
        // Bills without a primary key value are skipped. When none remains, no asynchronous delete
        // is started.
        List<Object> pks = new ArrayList<>(entities.length);
        for (DynamicObject entity : entities) {
            if (EmptyUtils.isNotEmpty(entity.getPkValue())) {
                pks.add(entity.getPkValue());
            }
        }
        if (!pks.isEmpty()) {
            delCoordintionBill(pks);
        }
    }

    /**
     * Deletes staged receivable bills of the arfin_other_BT_S bill type pushed from these
     * payables, through the standard delete operation with default options. The payable ids are
     * compared as strings against sourcebillid. The operation result is not read here.
     */
    private void deleteOtherFinArBill(DynamicObject[] finBills) {
        Set<Long> pks = Arrays.stream(finBills).map(entity -> entity.getLong("id")).collect(Collectors.toSet());
        QFilter qf = new QFilter("sourcebilltype", "=", "ap_finapbill");
        qf.and(new QFilter("sourcebillid", "in", pks.stream().map(String::valueOf).collect(Collectors.toList())));
        qf.and(new QFilter("billtype.number", "=", "arfin_other_BT_S"));
        qf.and(new QFilter("billstatus", "=", "A"));
        DynamicObjectCollection finArColl = QueryServiceHelper.query("ar_finarbill", "id", new QFilter[]{qf});
        if (!ObjectUtils.isEmpty(finArColl)) {
            List<Long> finarPks = ArApHelper.getPks(finArColl);
            OperateOption option = OperateOption.create();
            OperationServiceHelper.executeOperate("delete", "ar_finarbill", finarPks.toArray(), option);
        }
    }

    /**
     * 反审核应付单时，根据情况取消流程冲销或者原业务单据冲销
     * 需要删除生成的流程冲销单
     */
    private void executeUnWoff(DynamicObject[] entities) {
        // With the V2 write-off service switched on, every bill goes straight to ApWoffService.
        // Otherwise four strategies run in turn and each removes the bills it handled, so a bill
        // is reversed by the first strategy that claims it.
        Boolean woffServiceV2 = BusWoffHelper.woffServiceV2();
        logger.info("audit.woff.woffServiceV2:" + woffServiceV2);
        if (woffServiceV2) {
            ApWoffService woffService = new ApWoffService();
            //原业务单据标记反冲销明细
            Set<Long> srcBusIds = woffService.initUnWoffDetailInfo(entities);
            // The business bills found for reversal are locked for "woff" inside the transaction
            // before the write-off bills are deleted.
            if (!ObjectUtils.isEmpty(srcBusIds)) {
                ConcurrencyCtrlUtil.addCtrlInTX("ap_busbill", "woff", srcBusIds);
            }
            //取消流程冲销
            woffService.delWoffBill(entities, srcBusIds);
        } else {
            // Keyed by bill id, so duplicate entities in the array collapse to one entry.
            Map<Long, DynamicObject> billMap = new HashMap<>(2);
            for (DynamicObject entity : entities) {
                billMap.put(entity.getLong("id"), entity);
            }
            // 1.基于下推的流程冲销的反冲销
            BusBotpWoffFromFinap busBotpWoff = new BusBotpWoffFromFinap();
            // Example: bills {1, 2, 3}. If the push-based strategy reports 1 and the same-source
            // strategy reports 2, only 3 goes on to the group and core-bill strategies, and it
            // falls through to the history path if neither claims it.
            BusWoffResult result = busBotpWoff.busUnWoffBills(billMap.keySet());
            for (Long doneBillId : result.getFinBillIds()) {
                billMap.remove(doneBillId);
            }
            // 2.基于源单相同的流程冲销的反冲销
            if (!ObjectUtils.isEmpty(billMap)) {
                BusSameSourceWoffFromFinap busSameSourceWoff = new BusSameSourceWoffFromFinap();
                result = busSameSourceWoff.busUnWoffBills(billMap.keySet());
                for (Long doneBillId : result.getFinBillIds()) {
                    billMap.remove(doneBillId);
                }
            }
            // 3.组流程冲销的反冲销
            if (!ObjectUtils.isEmpty(billMap)) {
                BusGroupWoffFromFinap busGroupWoff = new BusGroupWoffFromFinap();
                result = busGroupWoff.busUnWoffBills(billMap.keySet());
                for (Long doneBillId : result.getFinBillIds()) {
                    billMap.remove(doneBillId);
                }
            }
            // 4.基于核心单据的流程冲销的反冲销
            if (!ObjectUtils.isEmpty(billMap)) {
                BusCoreBillWoffFromFinap busCoreBillWoff = new BusCoreBillWoffFromFinap();
                result = busCoreBillWoff.busUnWoffBills(billMap.keySet());
                for (Long doneBillId : result.getFinBillIds()) {
                    billMap.remove(doneBillId);
                }
            }
            // 经过上面的处理，剩下的都是历史遗留单据，走原业务单据流程即可。
            if (!ObjectUtils.isEmpty(billMap)) {
                // The history path repeats the V2 steps, but only for the bills that no strategy
                // claimed.
                DynamicObject[] historyEntities = billMap.values().toArray(new DynamicObject[0]);
                ApWoffService woffService = new ApWoffService();
                //原业务单据标记反冲销明细
                Set<Long> srcBusIds = woffService.initUnWoffDetailInfo(historyEntities);
                if (!ObjectUtils.isEmpty(srcBusIds)) {
                    ConcurrencyCtrlUtil.addCtrlInTX("ap_busbill", "woff", srcBusIds);
                }
                //取消流程冲销
                woffService.delWoffBill(historyEntities, srcBusIds);
            }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Declares every field the later steps read from the operation's entities, among them
        // purmode, iswrittenoff, sourcebillid, settlestatus, verifystatus and the invoice and plan
        // fields. A field read elsewhere but missing here would not be loaded on the entity. The
        // HashSet keeps this list free of duplicates before it is appended.
        List<String> fieldKeys = e.getFieldKeys();
        Set<String> props = new HashSet<>(50);
        props.add("sourcebilltype");
        props.add("billtypeid");
        props.add("bizdate");
        //应付单核销状态
        props.add("verifystatus");
        //分录实体
        props.add("detailentry");
        //物料
        props.add("material");
        //计量单位
        props.add("measureunit");
        //流程业务单据编码
        props.add("corebillno");
        //流程业务单据分录行号
        props.add("corebillentryseq");
        //成套业务号
        props.add("groupnumber");
        //成套业务行号
        props.add("groupseq");
        //是否冲销生成的单据
        props.add("iswrittenoff");
        //是否被冲销
        props.add("hadwrittenoff");
        //源单内码
        props.add("sourcebillid");
        //应付单结算状态
        props.add("settlestatus");
        //是否转账类型
        props.add("istanspay");
        //业务源单内码
        props.add("e_sourcebillid");
        props.add("e_sourcebillentryid");
        props.add("payproperty");
        props.add("payproperty.isbasedonamt");
        props.add("pricetaxtotal");
        props.add("ispremium");
        //是否账户调整
        props.add("isadjust");
        props.add("isallocate");
        props.add("isperiod");
        //源单内码
        props.add("detailentry.e_sourcebillid");
        props.add("detailentry.e_sourcebillentryid");
        props.add("detailentry.e_pricetaxtotal");
        props.add("detailentry.quantity");
        props.add("detailentry.e_isallverify");
        //流程业务单据内码、分录内码
        props.add("detailentry.corebillid");
        props.add("detailentry.corebillentryid");
        props.add("detailentry.e_amount");
        //采购模式
        props.add("purmode");
        //记账日期
        props.add("bookdate");
        props.add("writebackbill");
        //流程源单类型
        props.add("corebilltype");
        //来源合同单实体、单据内码、分录内码
        props.add("e_conbillentity");
        props.add("e_conbillid");
        props.add("e_conbillentryid");
        props.add("e_baseunitqty");
        //税额差异,
        //金额差异,
        //差异(含税)
        props.add("e_taxdiffamt");
        props.add("e_amountdiffamt");
        props.add("e_pricetaxdiffamt");
        props.add("e_tax");
        //税额
        props.add("tax");
        //金额
        props.add("amount");
        //调整金额，未核销金额，未开票金额，
        props.add("e_adjustamount");
        props.add("e_unverifyamount");
        props.add("e_uninvoicedamt");
        props.add("unsettleamt");
        props.add("unverifyamount");
        props.add("unsettleamount");
        props.add("uninvoicedamt");
        props.add("unlockamt");
        props.add("unplanlockamt");
        props.add("i_tax");
        props.add("i_amount");
        props.add("i_pricetaxtotal");
        //本位币税额字段 | 金额字段 | 价税合计字段
        props.add("e_taxlocalamt");
        props.add("e_amountbase");
        props.add("e_pricetaxtotalbase");
        //拆分方案
        props.add("splitscheme");
        //计划结算
        props.add("planpricetax");
        props.add("unplansettleamt");
        props.add("taxlocamt");
        props.add("amountbase");
        props.add("pricetaxtotalbase");
        props.add("planpricetaxloc");
        props.add("unplansettlelocamt");
        //本位币,汇率
        props.add("basecurrency");
        props.add("quotation");
        props.add("exchangerate");
        props.add("settlementtype");
        props.add("unsettleamtbase");
        //计划结算分录
        props.add("planentity.seq");
        props.add("planentity.plansettletype");
        props.add("planentity.e_freezestate");
        props.add("unsettleamountbase");
        props.add("lockedamt");
        props.add("billsrctype");
        props.add("detailentry.e_prepaid");
        props.add("detailentry.linetype");
        props.add("detailentry.expenseitem");
        // The keys are appended to the parent's list, so fields requested by the parent stay
        // loaded.
        fieldKeys.addAll(props);

    }

    /**
     * 校验冲销生成单据的源单
     */
    private void validBill(DynamicObject[] dataEntities) {
        // Collects the source ids of write-off-generated bills, except those flagged
        // writebackbill. Each sourcebillid is read as a string and parsed with Long.valueOf, so it
        // must hold a decimal number. The source payables are then checked by the validation
        // helper.
        Object[] pkIds = Arrays.stream(dataEntities)
                .filter(entity -> entity.getBoolean("iswrittenoff"))//是否冲销生成的单据
                .filter(entity -> !entity.getBoolean("writebackbill"))//回写生成的单据不校验
                .map(entity -> Long.valueOf(entity.getString("sourcebillid"))).toArray();//源单单据内码
        if (EmptyUtils.isEmpty(pkIds)) {
            return;
        }
        ValidOperationServiceHelper.valid("ap_finapbill", pkIds);
    }

    /**
     * 异步删除关联付款生成的财务应收单
     */
    private void delCoordintionBill(List<Object> pks) {
        // The query and delete run on a pool thread that carries the request context. They
        // therefore run after this method returns, and an exception there does not reach the
        // caller. Only receivable bills flagged relationpay are removed, through the no-protocol
        // delete with isStrict false.
        ThreadPools.executeOnceIncludeRequestContext("delete.coordintion", () -> {
            //数据准备
            QFilter qFilter = new QFilter("sourcebilltype", "=", "ap_finapbill");
            qFilter.and(new QFilter("sourcebillid", "in", pks.stream().map(String::valueOf).collect(Collectors.toList())));
            qFilter.and(new QFilter("relationpay", "=", true));
            DynamicObjectCollection finarColl = QueryServiceHelper.query("ar_finarbill", "id", new QFilter[]{qFilter});
            if (!ObjectUtils.isEmpty(finarColl)) {
                List<Long> finarPks = ArApHelper.getPks(finarColl);
                OperateOption option = OperateOption.create();
                option.setVariableValue("isStrict", "false");
                OperationServiceHelper.executeOperate("noprotocoldelete", "ar_finarbill", finarPks.toArray(), option);
            }
        });
    }

    /**
     * 删除由本单生成的 ispremium 标识的财务应付单
     */
    private void deletePremiumBill(DynamicObject[] entites) {
        // Unlike the receivable cleanup, this runs synchronously inside the transaction and
        // compares sourcebillid with Long ids. Premium payables pushed from these bills are
        // removed through the no-protocol delete with isStrict false.
        Set<Long> pks = Arrays.stream(entites).map(entity -> entity.getLong("id")).collect(Collectors.toSet());
        QFilter qf = new QFilter("sourcebilltype", "=", "ap_finapbill");
        qf.and(new QFilter("sourcebillid", "in", pks));
        qf.and(new QFilter("ispremium", "=", true));
        DynamicObjectCollection finapColl = QueryServiceHelper.query("ap_finapbill", "id", new QFilter[]{qf});
        if (!ObjectUtils.isEmpty(finapColl)) {
            List<Long> finarPks = ArApHelper.getPks(finapColl);
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", "false");
            OperationServiceHelper.executeOperate("noprotocoldelete", "ap_finapbill", finarPks.toArray(), option);
        }
    }


    /**
     * <p>
     * 反冲销
     * </p>
     *
     * @param mainBillID 被冲销单据id
     * @param asstBillID 冲销单据id
     */
    private void writeOff(long mainBillID, long asstBillID) {
        // The order is: unsettle the source bill's ordinary settle records, clear its
        // hadwrittenoff flag, delete the write-off bill and its voucher white-list entry, then
        // undo the transwar records. The transwar records are first unsettled, then cleared of
        // their written-off marks.
        AbstractSettleTemplate service = SettleServiceFactory.getService(SettleRelationEnum.APWRITEOFF.getValue());
        // Only records that are neither write-off records nor written off are unsettled. The false
        // argument selects unlock at bill level, as opposed to entry level in the transwar call
        // further down.
        DynamicObject[] records = this.getSettleRecord(mainBillID);
        if (records != null && records.length > 0) {
            //按照单据层面结算解锁
            service.unSettle(records, false);
        }

        // 源单被冲销标识置为否
        DynamicObject hadWrittenOffBill = BusinessDataServiceHelper.loadSingle("ap_finapbill", "id,hadwrittenoff", new QFilter[]{new QFilter("id", "=", mainBillID)});
        hadWrittenOffBill.set("hadwrittenoff", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[]{hadWrittenOffBill});

        // 删除冲销单
        OperateOption option = OperateOption.create();
        // The options mark the caller as authorized, turn off the workflow variable and skip the
        // write-back mutex before the write-off bill is deleted. The result is then asserted.
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("WF", "false");
        option.setVariableValue("mutex_writeback", "false");
        OperationResult result = OperationServiceHelper.executeOperate("delete", "ap_finapbill", new Object[]{asstBillID}, option);
        OperationHelper.assertResult(result);
        //删除冲销单的白名单
        Boolean isSuccess = DapBuildVoucherCommonUtil.executeWriteBillDBOperation("ap_finapbill", "delete", Collections.singletonList(asstBillID), DapBuildVoucherCommonUtil.executeType.DELETEWRITE);
        logger.info("Voucher Delete White List result: " + isSuccess);

        // 1)冲销生成的转账结算记录反结算
        QFilter filter = new QFilter("mainbillid", "=", mainBillID);
        // Only transwar records of the source bill that were created by the write-off are
        // unsettled here.
        filter.and(new QFilter("iswrittenoff", "=", Boolean.TRUE));
        filter.and(new QFilter("settlerelation", "=", "transwar"));
        records = BusinessDataServiceHelper.load("ap_settlerecord", CommonSettleServiceHelper.getSettleRecordSelector(), new QFilter[]{filter});
        if (records != null && records.length > 0) {
            //按照分录层面结算解锁
            SettleServiceFactory.getService("transwar").unSettle(records, true);
        }

        //2)转账结算记录的被冲销标识置为否
        QFilter sourFilter = new QFilter("mainbillid", "=", mainBillID);
        // This second query has no iswrittenoff filter, so it also returns the records just
        // unsettled above. Every returned header and entry gets its written-off mark set to 0, and
        // the save runs only when there is at least one record.
        sourFilter.and(new QFilter("settlerelation", "=", "transwar"));
        DynamicObject[] sourceDys = BusinessDataServiceHelper.load("ap_settlerecord", CommonSettleServiceHelper.getSettleRecordSelector(), new QFilter[]{sourFilter});
        for (DynamicObject sourceDy : sourceDys) {
            sourceDy.set("hadwrittenoff", 0);
            DynamicObjectCollection col = sourceDy.getDynamicObjectCollection("entry");
            for (DynamicObject dynamicObject : col) {
                dynamicObject.set("e_hadwrittenoff", 0);
            }
        }
        if (sourceDys.length > 0) {
            SaveServiceHelper.save(sourceDys);
        }
    }

    /**
     * <p>
     * 获取结算记录
     * </p>
     *
     * @param mainBillID 单据id
     * @return DynamicObject[]
     */
    private DynamicObject[] getSettleRecord(long mainBillID) {
        // 查找非冲销且未被冲销的结算记录
        QFilter filter = new QFilter("mainbillid", "=", mainBillID);
        // Records that are themselves write-off records, or that were already written off, are
        // excluded so that only the bill's ordinary settlements are undone.
        filter.and("iswrittenoff", "=", Boolean.FALSE).and("hadwrittenoff", "=", Boolean.FALSE);
        return BusinessDataServiceHelper.load("ap_settlerecord", CommonSettleServiceHelper.getSettleRecordSelector(), new QFilter[]{filter});
    }

    /**
     * 根据组织查询参数"反审核时删除暂存的自动下推生成的付款单"
     *
     * @param orgId 组织id
     * @return 是否true
     */
    private boolean isAutoPushPayBill(Long orgId) {
        // Reads the organization's boolean AP parameter "ap_017"; afterExecuteOperationTransaction
        // calls it once per organization group.
        return SystemParameterHelper.getAPBooleanParam(orgId, "ap_017");
    }

    /**
     * 删除暂存的付款单
     *
     * @param payBillIds 付款单id
     */
    private void delCasPayBill(Set<Long> payBillIds) {
        // Deletes with isStrict false. A failed result is passed to assertResult, while a
        // successful one is ignored.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", "false");
        OperationResult operate = OperationServiceHelper.executeOperate("delete", "cas_paybill", payBillIds.toArray(), option);
        if (!operate.isSuccess()) {
            OperationHelper.assertResult(operate);
        }
    }


    /**
     * @description : 反核销需要用到的核销记录字段
     * @return java.lang.String
     */
    private String getVerifyRecordSelects() {
        // Header and entry fields of the verify record, including the written-off markers, that
        // the verify templates read during unVerify.
        return "org,billid,billno,billtype,billentryid,qty,measureunit,verifyqty,verifybaseqty,payableamount,verifyamount,verifytype,verifyrelation,e_billtype,e_qty,e_measureunit,e_verifyqty,e_verifybaseqty,e_payableamount,e_verifyamount,e_billid,e_billno,e_billentryid,currency,e_currency,e_verifytaxamount,verifytaxamount,e_writtenoffremark,e_iswrittenoff,e_hadwrittenoff";
    }

    /**
     * @description : 历史数据反审核处理
     */
    private void historyDataDispose(List<Long> historyBillIds) {
        // Only bills whose unverifyamount is exactly zero are reset. On each, unverifyamount
        // becomes amount, and every detail row gets zero verified quantity and amount and
        // unverified values equal to quantity and e_amount. Example: amount 500 and unverifyamount
        // 0 become unverifyamount 500.
        String selects = "unverifyamount,amount,quantity,e_amount,verifyquantity,unverifyquantity,verifyamount,e_unverifyamount";
        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill", selects, new QFilter[]{new QFilter("id", "in", historyBillIds), new QFilter("unverifyamount", "=", BigDecimal.ZERO)});
        if (!ObjectUtils.isEmpty(bills)) {
            for (DynamicObject bill : bills) {
                //更新未核销
                bill.set("unverifyamount", bill.getBigDecimal("amount"));
                // Rows are reset the same way whatever their earlier verified values were.
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
                for (DynamicObject row : entry) {
                    //已核销数量
                    row.set("verifyquantity", BigDecimal.ZERO);
                    //已核销金额
                    row.set("verifyamount", BigDecimal.ZERO);
                    //未核销数量
                    row.set("unverifyquantity", row.getBigDecimal("quantity"));
                    //未核销金额
                    row.set("e_unverifyamount", row.getBigDecimal("e_amount"));
                }
            }
            SaveServiceHelper.save(bills);
        }
    }

    /**
     * 冲销单反审核时，若源单关联了收票匹配，重新分配收票并更新源匹配记录
     */
    private void writeBackInvoiceMatchForWriteOffUnaudit(DynamicObject[] entities) {
        // Only write-off-generated bills take part, and it is their source bills that are
        // re-matched. Because the ids go into a set, several write-off bills of one source bill
        // lead to a single re-match.
        Set<Long> writeOffSrcBillIds = new HashSet<>(2);
        for (DynamicObject entity : entities) {
            boolean isWrittenOff = entity.getBoolean("iswrittenoff");
            if (isWrittenOff) {
                writeOffSrcBillIds.add(entity.getLong("sourcebillid"));
            }
        }
        if (EmptyUtils.isEmpty(writeOffSrcBillIds)) {
            return;
        }
        // The source bills are reloaded with their invoice rows, detail source entry ids and
        // invoice-match flag, which the operation's entities do not all carry.
        DynamicObject[] writeOffSrcBills = BusinessDataServiceHelper.load("ap_finapbill", "id,billno,pricetaxtotal,isinvoicematch,detailentry.e_sourcebillentryid,inventry.invid,inventry.i_usedamt,inventry.i_billno", new QFilter[]{new QFilter("id", "in", writeOffSrcBillIds)});
        Set<Long> invoiceIds = new HashSet<>(2);
        Map<Long, List<Long>> invId4FinApMap = new HashMap<>();
        Map<Long, DynamicObject> finApbillMap = new HashMap<>(writeOffSrcBills.length);
        Map<Long, List<Long>> srcEntryId4finApBillIds = new HashMap<>(8);
        for (DynamicObject writeOffSrcBill : writeOffSrcBills) {
            // Source bills not flagged isinvoicematch, or with no invoice rows, are skipped
            // entirely and never appear in the maps below.
            boolean isInvoiceMatch = writeOffSrcBill.getBoolean("isinvoicematch");
            if (isInvoiceMatch) {
                DynamicObjectCollection invEntry = writeOffSrcBill.getDynamicObjectCollection("inventry");
                if (!ObjectUtils.isEmpty(invEntry)) {
                    for (DynamicObject invRow : invEntry) {
                        // Every invoice of the bill joins invoiceIds, but the bill is indexed
                        // under the invid of its first invoice row only. Example: rows for
                        // invoices 100 and 101 on bill 7 give invoiceIds {100, 101} and
                        // invId4FinApMap {100: [7]}.
                        invoiceIds.add(invRow.getLong("invid"));
                    }
                    long invId = invEntry.get(0).getLong("invid");
                    List<Long> finApIdList = invId4FinApMap.getOrDefault(invId, new ArrayList<>(2));
                    finApIdList.add(writeOffSrcBill.getLong("id"));
                    invId4FinApMap.put(invId, finApIdList);
                    long finApBillId = writeOffSrcBill.getLong("id");
                    DynamicObjectCollection entry = writeOffSrcBill.getDynamicObjectCollection("detailentry");
                    for (DynamicObject row : entry) {
                        // Indexes each detail row's source entry id, parsed from a string, to the
                        // source bills carrying it. The final loop uses this index to write the
                        // payable id into match object rows.
                        long srcEntryId = Long.parseLong(row.getString("e_sourcebillentryid"));
                        List<Long> finApBillIds = srcEntryId4finApBillIds.getOrDefault(srcEntryId, new ArrayList<>(1));
                        finApBillIds.add(finApBillId);
                        srcEntryId4finApBillIds.put(srcEntryId, finApBillIds);
                    }
                    finApbillMap.put(finApBillId, writeOffSrcBill);
                }
            }
        }
        // With no invoice found, nothing is assigned and no match record is touched.
        if (invoiceIds.isEmpty()) {
            return;
        }
        // Loads every match record holding any of the invoices, with the fields listed by
        // getMatchRecordFields.
        DynamicObject[] matchRecords = BusinessDataServiceHelper.load(InvoiceMatchConst.ENTITY(), String.join(",", getMatchRecordFields()), new QFilter[]{new QFilter("invoice_e.id_i", "in", invoiceIds)});
        Map<Long, DynamicObject> matchRecordMap = Arrays.stream(matchRecords).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        Map<Long, Long> finApId4MatchRecordIdMap = new HashMap<>(writeOffSrcBills.length);
        Map<Long, List<Long>> matchRecordId4FinApIdMap = new HashMap<>(matchRecords.length);
        // Links each source bill to the match record whose invoice rows include the bill's indexed
        // invoice. If two records hold that invoice, the record processed last wins in
        // finApId4MatchRecordIdMap, while both record the bill in matchRecordId4FinApIdMap.
        for (DynamicObject matchRecord : matchRecords) {
            long matchRecordId = matchRecord.getLong("id");
            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            for (DynamicObject invRow : invEntry) {
                long invId = invRow.getLong("id_i");
                List<Long> finApIdList = invId4FinApMap.get(invId);
                if (!ObjectUtils.isEmpty(finApIdList)) {
                    for (Long finApId : finApIdList) {
                        finApId4MatchRecordIdMap.put(finApId, matchRecordId);
                    }
                    List<Long> allFinApIdList = matchRecordId4FinApIdMap.getOrDefault(matchRecordId, new ArrayList<>(2));
                    allFinApIdList.addAll(finApIdList);
                    matchRecordId4FinApIdMap.put(matchRecordId, allFinApIdList);
                }
            }
        }

        // Maps every bill or invoice id that receives an assignment back to the source bill that
        // caused it. Invoice ids and bill ids share this one map, and validateInvAssignAmt uses it
        // only to build its error message.
        Map<Long, Long> billId4WriteOffBillIdMap = new HashMap<>(64);
        List<InvoiceArticulateBillParam> finApBillParams = new ArrayList<>(8);
        List<InvoiceArticulateBillParam> invoiceAssignParams = new ArrayList<>(8);
        //注意：一个收票可能对应多个应付单，写回收票匹配记录的时候要拆分金额
        for (Map.Entry<Long, Long> entry : finApId4MatchRecordIdMap.entrySet()) {
            // Each linked source bill is handled once: the match mode and the sign of its total
            // choose how its amount is spread.
            long finApBillId = entry.getKey();
            long matchRecordId = entry.getValue();
            DynamicObject finApBill = finApbillMap.get(finApBillId);
            DynamicObject matchRecord = matchRecordMap.get(matchRecordId);
            String matchMode = matchRecord.getString("matchmode");
            // In TOTAL mode the sign of the bill is compared with the sign of its match record;
            // other modes go to the else branch further down.
            if (MatchMode.TOTAL.VALUE().equals(matchMode)) {
                BigDecimal finApPriceTaxTotal = finApBill.getBigDecimal("pricetaxtotal");
                int matchRecordSignum = InvoiceMatchHelper.getMatchRecordSignum(matchRecord);
                int finApBillSignum = finApPriceTaxTotal.signum();
                // 应付单与匹配记录正负不一致时，按收票找反向且有未开票金额的其他应付单逐张分摊
                if (finApBillSignum != matchRecordSignum) {
                    // Opposite signs: no invoice row is assigned. The bill's whole total is spread
                    // over other bills that share its invoices, have the opposite sign and a
                    // nonzero uninvoicedamt, in billno order.
                    Set<Long> invIdsOnInvEntry = new HashSet<>();
                    DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                    for (DynamicObject invRow : invEntry) {
                        long invoiceId = invRow.getLong("invid");
                        invIdsOnInvEntry.add(invoiceId);
                    }
                    // The same query recurs in each branch: same invoices, nonzero uninvoiced
                    // amount, pricetaxtotal of the opposite sign to this bill, the bill itself
                    // excluded, ordered by billno.
                    DynamicObject[] finApBillsWithSameInv = BusinessDataServiceHelper.load("ap_finapbill"
                            , "id,billno,uninvoicedamt", new QFilter[]{
                                    new QFilter("inventry.invid", "in", invIdsOnInvEntry),
                                    new QFilter("uninvoicedamt", "!=", BigDecimal.ZERO),
                                    new QFilter("pricetaxtotal", (finApBillSignum > 0) ? "<" : ">", BigDecimal.ZERO),
                                    new QFilter("id", "!=", finApBillId)
                            }
                            , "billno");
                    for (DynamicObject finApBillWithSameInv : finApBillsWithSameInv) {
                        // Example: 300 to spread against uninvoicedamt 100 and then 500. The first
                        // bill gets 100, leaving 200; the second gets 200 and the loop stops. The
                        // loop also stops as soon as the remainder is exactly zero.
                        if (finApPriceTaxTotal.compareTo(BigDecimal.ZERO) == 0) {
                            break;
                        }
                        long finApBillIdWithSameInv = finApBillWithSameInv.getLong("id");
                        BigDecimal unInvoiceAmt = finApBillWithSameInv.getBigDecimal("uninvoicedamt");
                        // A bill whose uninvoicedamt is below the remainder takes all of it;
                        // otherwise it takes the remainder and spreading ends.
                        if (finApPriceTaxTotal.compareTo(unInvoiceAmt) > 0) {
                            InvoiceArticulateBillParam finApParam = new InvoiceArticulateBillParam();
                            finApParam.setBillId(finApBillIdWithSameInv)
                                    .setCanArticulateAmt(unInvoiceAmt)
                                    .setAccurateArticulateId(finApBillId);
                            finApBillParams.add(finApParam);
                            // finApPriceTaxTotal is reduced here to what remains to be spread. The
                            // bill's own param after the branch reads the full pricetaxtotal again.
                            finApPriceTaxTotal = finApPriceTaxTotal.subtract(unInvoiceAmt);
                            billId4WriteOffBillIdMap.put(finApBillIdWithSameInv, finApBillId);
                        } else {
                            InvoiceArticulateBillParam finApParam = new InvoiceArticulateBillParam();
                            finApParam.setBillId(finApBillIdWithSameInv)
                                    .setCanArticulateAmt(finApPriceTaxTotal)
                                    .setAccurateArticulateId(finApBillId);
                            finApBillParams.add(finApParam);
                            billId4WriteOffBillIdMap.put(finApBillIdWithSameInv, finApBillId);
                            break;
                        }
                    }
                } else {
                    // Same sign: the bill's invoice rows are summed over i_usedamt to see whether
                    // they already cover its total.
                    BigDecimal invTotalAmt = BigDecimal.ZERO;
                    DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                    for (DynamicObject invRow : invEntry) {
                        BigDecimal invAmt = invRow.getBigDecimal("i_usedamt");
                        invTotalAmt = invTotalAmt.add(invAmt);
                    }
                    // When the rows do not cover the total, every invoice row is assigned its used
                    // amount. Only invoices whose used amount has the bill's sign are used to find
                    // other bills, and the gap is spread over those bills. Example: total 1000
                    // with rows summing 800 leaves 200 to spread.
                    if (invTotalAmt.compareTo(finApPriceTaxTotal) != 0) {
                        Set<Long> invIdsOnInvEntry = new HashSet<>(invEntry.size());
                        for (DynamicObject invRow : invEntry) {
                            long invoiceId = invRow.getLong("invid");
                            BigDecimal invAmt = invRow.getBigDecimal("i_usedamt");
                            // The sign filter limits only the other-bill query; the invoice param
                            // below is added for every row, matching sign or not.
                            if (invAmt.signum() == finApBillSignum) {
                                invIdsOnInvEntry.add(invoiceId);
                            }
                            InvoiceArticulateBillParam invoiceParam = new InvoiceArticulateBillParam();
                            invoiceParam.setBillId(invoiceId)
                                    .setCanArticulateAmt(invAmt)
                                    .setAccurateArticulateId(finApBillId);
                            invoiceAssignParams.add(invoiceParam);
                            billId4WriteOffBillIdMap.put(invoiceId, finApBillId);
                        }
                        DynamicObject[] finApBillsWithSameInv = BusinessDataServiceHelper.load("ap_finapbill"
                                , "id,billno,uninvoicedamt", new QFilter[]{
                                        new QFilter("inventry.invid", "in", invIdsOnInvEntry),
                                        new QFilter("uninvoicedamt", "!=", BigDecimal.ZERO),
                                        new QFilter("pricetaxtotal", (finApBillSignum > 0) ? "<" : ">", BigDecimal.ZERO),
                                        new QFilter("id", "!=", finApBillId)
                                }
                                , "billno");
                        // The gap is the total minus the covered sum and is reduced by each other
                        // bill's share, the same way as in the opposite-sign loop.
                        BigDecimal finApWriteOffAmt = finApPriceTaxTotal.subtract(invTotalAmt);
                        for (DynamicObject finApBillWithSameInv : finApBillsWithSameInv) {
                            if (finApWriteOffAmt.compareTo(BigDecimal.ZERO) == 0) {
                                break;
                            }
                            long finApBillIdWithSameInv = finApBillWithSameInv.getLong("id");
                            BigDecimal unInvoiceAmt = finApBillWithSameInv.getBigDecimal("uninvoicedamt");
                            if (finApWriteOffAmt.compareTo(unInvoiceAmt) > 0) {
                                InvoiceArticulateBillParam finApParam = new InvoiceArticulateBillParam();
                                finApParam.setBillId(finApBillIdWithSameInv)
                                        .setCanArticulateAmt(unInvoiceAmt)
                                        .setAccurateArticulateId(finApBillId);
                                finApBillParams.add(finApParam);
                                finApWriteOffAmt = finApWriteOffAmt.subtract(unInvoiceAmt);
                                billId4WriteOffBillIdMap.put(finApBillIdWithSameInv, finApBillId);
                            } else {
                                InvoiceArticulateBillParam finApParam = new InvoiceArticulateBillParam();
                                finApParam.setBillId(finApBillIdWithSameInv)
                                        .setCanArticulateAmt(finApWriteOffAmt)
                                        .setAccurateArticulateId(finApBillId);
                                finApBillParams.add(finApParam);
                                billId4WriteOffBillIdMap.put(finApBillIdWithSameInv, finApBillId);
                                break;
                            }
                        }
                    } else { // 应付单收票分录金额之和等于价税合计，直接按收票分录分配
                        // The rows cover the total exactly, so each invoice gets its used amount
                        // and no other bill is involved.
                        for (DynamicObject invRow : invEntry) {
                            long invoiceId = invRow.getLong("invid");
                            BigDecimal invAmt = invRow.getBigDecimal("i_usedamt");
                            InvoiceArticulateBillParam invoiceParam = new InvoiceArticulateBillParam();
                            invoiceParam.setBillId(invoiceId)
                                    .setCanArticulateAmt(invAmt)
                                    .setAccurateArticulateId(finApBillId);
                            invoiceAssignParams.add(invoiceParam);
                            billId4WriteOffBillIdMap.put(invoiceId, finApBillId);
                        }
                    }
                }
                // The source bill always receives a param for its full pricetaxtotal, read again
                // from the bill. In the opposite-sign case this is the starting total, not the
                // remainder left by the loop.
                billId4WriteOffBillIdMap.put(finApBillId, finApBillId);
                InvoiceArticulateBillParam finApParam = new InvoiceArticulateBillParam();
                finApParam.setBillId(finApBillId)
                        .setCanArticulateAmt(finApBill.getBigDecimal("pricetaxtotal"))
                        .setAccurateArticulateId(finApBillId);
                finApBillParams.add(finApParam);
            } else {
                // Modes other than TOTAL do not compare signs with the match record. Instead they
                // compare the sum of the invoice rows with the bill's total.
                BigDecimal finApPriceTaxTotal = finApBill.getBigDecimal("pricetaxtotal");
                int finApBillSignum = finApPriceTaxTotal.signum();
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                BigDecimal invEntryTotalAmt = BigDecimal.ZERO;
                for (DynamicObject invRow : invEntry) {
                    BigDecimal usedAmt = invRow.getBigDecimal("i_usedamt");
                    invEntryTotalAmt = invEntryTotalAmt.add(usedAmt);
                }
                // 两者不一致说明有未开票，需分摊到同收票的其他应付单
                if (invEntryTotalAmt.compareTo(finApPriceTaxTotal) != 0) {
                    // Invoice rows with a zero used amount are skipped, so they get no param and
                    // do not widen the query for other bills.
                    Set<Long> invIdsOnInvEntry = new HashSet<>(invEntry.size());
                    for (DynamicObject invRow : invEntry) {
                        long invoiceId = invRow.getLong("invid");
                        BigDecimal usedAmt = invRow.getBigDecimal("i_usedamt");
                        if (usedAmt.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        InvoiceArticulateBillParam invoiceParam = new InvoiceArticulateBillParam();
                        invoiceParam.setBillId(invoiceId)
                                .setCanArticulateAmt(usedAmt)
                                .setAccurateArticulateId(finApBillId);
                        invoiceAssignParams.add(invoiceParam);
                        billId4WriteOffBillIdMap.put(invoiceId, finApBillId);
                        invIdsOnInvEntry.add(invoiceId);
                    }
                    DynamicObject[] finApBillsWithSameInv = BusinessDataServiceHelper.load("ap_finapbill"
                            , "id,billno,uninvoicedamt", new QFilter[]{
                                    new QFilter("inventry.invid", "in", invIdsOnInvEntry),
                                    new QFilter("uninvoicedamt", "!=", BigDecimal.ZERO),
                                    new QFilter("pricetaxtotal", (finApBillSignum > 0) ? "<" : ">", BigDecimal.ZERO),
                                    new QFilter("id", "!=", finApBillId)
                            }
                            , "billno");
                    // The gap spread over other bills is the total minus the sum of all invoice
                    // rows, zero rows included. It is consumed in billno order as in the TOTAL
                    // branches.
                    BigDecimal finApWriteOffAmt = finApPriceTaxTotal.subtract(invEntryTotalAmt);
                    for (DynamicObject finApBillWithSameInv : finApBillsWithSameInv) {
                        if (finApWriteOffAmt.compareTo(BigDecimal.ZERO) == 0) {
                            break;
                        }
                        long finApBillIdWithSameInv = finApBillWithSameInv.getLong("id");
                        BigDecimal unInvoiceAmt = finApBillWithSameInv.getBigDecimal("uninvoicedamt");
                        if (finApWriteOffAmt.compareTo(unInvoiceAmt) > 0) {
                            InvoiceArticulateBillParam finApParam = new InvoiceArticulateBillParam();
                            finApParam.setBillId(finApBillIdWithSameInv)
                                    .setCanArticulateAmt(unInvoiceAmt)
                                    .setAccurateArticulateId(finApBillId);
                            finApBillParams.add(finApParam);
                            billId4WriteOffBillIdMap.put(finApBillIdWithSameInv, finApBillId);
                            finApWriteOffAmt = finApWriteOffAmt.subtract(unInvoiceAmt);
                        } else {
                            InvoiceArticulateBillParam finApParam = new InvoiceArticulateBillParam();
                            finApParam.setBillId(finApBillIdWithSameInv)
                                    .setCanArticulateAmt(finApWriteOffAmt)
                                    .setAccurateArticulateId(finApBillId);
                            finApBillParams.add(finApParam);
                            billId4WriteOffBillIdMap.put(finApBillIdWithSameInv, finApBillId);
                            break;
                        }
                    }
                } else { // 应付单收票分录金额之和等于价税合计，直接按收票分录分配
                    for (DynamicObject invRow : invEntry) {
                        long invoiceId = invRow.getLong("invid");
                        BigDecimal usedAmt = invRow.getBigDecimal("i_usedamt");
                        InvoiceArticulateBillParam invoiceParam = new InvoiceArticulateBillParam();
                        invoiceParam.setBillId(invoiceId)
                                .setCanArticulateAmt(usedAmt)
                                .setAccurateArticulateId(finApBillId);
                        invoiceAssignParams.add(invoiceParam);
                        billId4WriteOffBillIdMap.put(invoiceId, finApBillId);
                    }
                }
                // 最后将应付单价税合计全额挂接到应付单
                billId4WriteOffBillIdMap.put(finApBillId, finApBillId);
                // Only in this branch is the source bill's own param marked setUnWriteBack(true);
                // the TOTAL branch's param does not set it.
                InvoiceArticulateBillParam finApParam = new InvoiceArticulateBillParam();
                finApParam.setBillId(finApBillId)
                        .setCanArticulateAmt(finApPriceTaxTotal)
                        .setAccurateArticulateId(finApBillId)
                        .setUnWriteBack(true);
                finApBillParams.add(finApParam);
            }
        }
        // One request carries all invoice params and bill params, with auto-assign off, BOTP links
        // created and adding of payable invoice entries skipped.
        AssignInvoiceParam assignInvoiceParam = new AssignInvoiceParam();
        assignInvoiceParam.setInvoiceBillParams(invoiceAssignParams)
                .setAsstBillParams(finApBillParams)
                .setOperateKey("invoicematch")
                .setAutoAssign(false)
                .setCreateBOTP(true)
                .setSkipAddFinApInvEntry(true)
                .setOperateKey("unauditwriteoffbill");
        IAssignInvoiceService assignInvoiceService = (IAssignInvoiceService) ArApServiceAPIFactory.getService(InvoiceMatchServiceEnum.INVMATCHASSIGNAP.getValue());
        // Validation runs before assign, so an over-assignment throws and aborts the transaction
        // before any invoice is assigned.
        validateInvAssignAmt(finApBillParams, invoiceAssignParams, billId4WriteOffBillIdMap, finApbillMap);
        assignInvoiceService.assign(assignInvoiceParam);
        // 最后更新源匹配记录中匹配对象分录的应付单内码
        for (DynamicObject matchRecord : matchRecords) {
            // After the assignment, each match object row of the record is pointed at the source
            // payable reached through its source entry. The record is flagged isconfirmfinap when
            // at least one row was set.
            long matchRecordId = matchRecord.getLong("id");
            List<Long> finApBillIds = matchRecordId4FinApIdMap.getOrDefault(matchRecordId, Collections.emptyList());
            boolean isConfirmedAp = false;
            DynamicObject matchRelation = matchRecord.getDynamicObject("matchrelation");
            DynamicObjectCollection matchRelationEntry = matchRelation.getDynamicObjectCollection("entry");
            // Index 0 of the relation entries gets no suffix entry here; the loop reads suffixes
            // from 1 up to size minus one.
            for (int i = 1; i < matchRelationEntry.size(); i++) {
                String suffix = InvoiceMatchHelper.getSuffix(i);
                DynamicObjectCollection matchObjectEntry = matchRecord.getDynamicObjectCollection("matchobjectentry_" + suffix);
                for (DynamicObject matchObjectRow : matchObjectEntry) {
                    long billEntryId = matchObjectRow.getLong("billentryid_" + suffix);
                    List<Long> finApBillIdList = srcEntryId4finApBillIds.getOrDefault(billEntryId, Collections.emptyList());
                    // 取匹配记录关联的应付单与该源单分录下游应付单的交集
                    Set<Long> finApBillId = finApBillIds.stream()
                            .collect(Collectors.toSet())
                            .stream()
                            .filter(finApBillIdList::contains)
                            .collect(Collectors.toSet());
                    if (!ObjectUtils.isEmpty(finApBillId)) {
                        // The intersection is a HashSet, so when more than one payable qualifies,
                        // which one is written depends on its iteration order.
                        matchObjectRow.set("finapbillid_" + suffix, finApBillId.iterator().next());
                        isConfirmedAp = true;
                    }
                }
            }
            if (isConfirmedAp) {
                matchRecord.set("isconfirmfinap", Boolean.TRUE);
            }
        }
        // All loaded match records are saved, including those whose rows were left unchanged.
        SaveServiceHelper.save(matchRecords);
    }

    /**
     * Checks the planned assignments against the database before they are applied and locks the
     * bills and invoices involved. Amounts are summed per id, so two source bills spreading onto
     * the same bill or invoice are checked against it together.
     */
    private void validateInvAssignAmt(List<InvoiceArticulateBillParam> finApBillParams, List<InvoiceArticulateBillParam> invoiceAssignParams, Map<Long, Long> billId4WriteOffBillIdMap, Map<Long, DynamicObject> finApBillMap) {
        Map<Long, BigDecimal> finApBillId4AssignAmtMap = new HashMap<>(8);
        Set<Long> finApBillIds = new HashSet<>(8);
        Set<Long> mainFinApBillIds = new HashSet<>(2);
        // Every id used as an accurate articulate id, which means each source bill, is recorded as
        // a main bill and exempt from the uninvoiced check below.
        for (InvoiceArticulateBillParam finApBillParam : finApBillParams) {
            long finApBillId = finApBillParam.getBillId();
            BigDecimal assignAmt = finApBillParam.getCanArticulateAmt();
            BigDecimal totalAssignAmt = finApBillId4AssignAmtMap.getOrDefault(finApBillId, BigDecimal.ZERO);
            totalAssignAmt = totalAssignAmt.add(assignAmt);
            finApBillId4AssignAmtMap.put(finApBillId, totalAssignAmt);
            finApBillIds.add(finApBillId);
            long mainFinApBillId = finApBillParam.getAccurateArticulateId();
            mainFinApBillIds.add(mainFinApBillId);
        }
        Map<Long, BigDecimal> invoiceId4AssignAmtMap = new HashMap<>(8);
        Set<Long> invoiceIds = new HashSet<>(8);
        for (InvoiceArticulateBillParam invoiceAssignParam : invoiceAssignParams) {
            long invoiceId = invoiceAssignParam.getBillId();
            BigDecimal assignAmt = invoiceAssignParam.getCanArticulateAmt();
            BigDecimal totalAssignAmt = invoiceId4AssignAmtMap.getOrDefault(invoiceId, BigDecimal.ZERO);
            totalAssignAmt = totalAssignAmt.add(assignAmt);
            invoiceId4AssignAmtMap.put(invoiceId, totalAssignAmt);
            invoiceIds.add(invoiceId);
        }
        // Invoices and payables are locked under "ap_invmatch_assign" inside the transaction, so
        // no other matching can change their amounts between this check and the assignment.
        if (!ObjectUtils.isEmpty(invoiceIds)) {
            ConcurrencyCtrlUtil.addCtrlInTX("ap_invoice", "ap_invmatch_assign", invoiceIds, false);
        }
        if (!ObjectUtils.isEmpty(finApBillIds)) {
            ConcurrencyCtrlUtil.addCtrlInTX("ap_finapbill", "ap_invmatch_assign", finApBillIds, false);
        }
        // Each bill receiving a share is checked: the summed share must not exceed its current
        // uninvoicedamt. Example: shares of 100 and 150 against uninvoicedamt 200 make 250, so it
        // throws.
        DynamicObjectCollection bills = QueryServiceHelper.query("ap_finapbill", "id,uninvoicedamt", new QFilter[]{new QFilter("id", "in", finApBillIds)});
        for (DynamicObject bill : bills) {
            long id = bill.getLong("id");
            if (mainFinApBillIds.contains(id)) {
                continue;
            }
            BigDecimal totalAssignAmt = finApBillId4AssignAmtMap.get(id);
            BigDecimal unInvoicedAmt = bill.getBigDecimal("uninvoicedamt");
            if (totalAssignAmt.compareTo(unInvoicedAmt) > 0) {
                // The message lists the invoice bill numbers, joined by "、", of the source bill
                // recorded last for the failing id.
                long finApBillId = billId4WriteOffBillIdMap.get(id);
                DynamicObject finApBill = finApBillMap.get(finApBillId);
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                StringBuilder errBillNo = new StringBuilder();
                for (DynamicObject invRow : invEntry) {
                    if (errBillNo.length() > 0) {
                        errBillNo.append("、");
                    }
                    errBillNo.append(invRow.getString("i_billno"));
                }
                throw new KDBizException(String.format(ResManager.loadKDString("按收票单“%1$s”查询的财务应付单“应付金额”之和超过收票单“价税合计”，请修改财务应付单后重试。", "FinanceApBillUnAuditOp_1", "fi-ap-opplugin", new Object[0]), errBillNo));
            }
        }
        // Each assigned invoice is checked the same way: its summed assignment must not exceed its
        // unrelatedamt.
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "id,unrelatedamt", new QFilter[]{new QFilter("id", "in", invoiceIds)});
        for (DynamicObject invoice : invoices) {
            long id = invoice.getLong("id");
            BigDecimal totalAssignAmt = invoiceId4AssignAmtMap.get(id);
            BigDecimal unRelatedAmt = invoice.getBigDecimal("unrelatedamt");
            if (totalAssignAmt.compareTo(unRelatedAmt) > 0) {
                long finApBillId = billId4WriteOffBillIdMap.get(id);
                DynamicObject finApBill = finApBillMap.get(finApBillId);
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                StringBuilder errBillNo = new StringBuilder();
                for (DynamicObject invRow : invEntry) {
                    if (errBillNo.length() > 0) {
                        errBillNo.append("、");
                    }
                    errBillNo.append(invRow.getString("i_billno"));
                }
                throw new KDBizException(String.format(ResManager.loadKDString("按收票单“%1$s”查询的财务应付单“应付金额”之和超过收票单“价税合计”，请修改财务应付单后重试。", "FinanceApBillUnAuditOp_1", "fi-ap-opplugin", new Object[0]), errBillNo));
            }
        }
    }

    private List<String> getMatchRecordFields() {
        List<String> fields = new ArrayList<>(8);
        fields.add("matchrelation");
        fields.add("matchmode");
        fields.add("isconfirmfinap");
        fields.add("invoice_e");
        fields.add("invoice_e" + "." + "id_i");
        fields.add("invoice_e" + "." + "curmatchtotalamt_i");
        // Selects the entry, payable id and source entry id fields for every match object suffix,
        // from 1 up to and including the helper's entry count.
        for (int i = 1; i <= InvoiceMatchHelper.getMatchObjectEntryNumber(); i++) {
            String suffix = InvoiceMatchHelper.getSuffix(i);
            fields.add("matchobjectentry_" + suffix);
            fields.add("matchobjectentry_" + suffix + "." + "finapbillid" + "_" + suffix);
            fields.add("matchobjectentry_" + suffix + "." + "billentryid" + "_" + suffix);
        }
        return fields;
    }
}
