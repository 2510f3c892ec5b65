/*
 * Runs as the delete operation for payable bills: it registers the delete validators, lists the
 * fields its steps read, and inside the delete transaction undoes what the deleted bills had
 * pushed onto other records. Within that transaction it first releases the locked amounts that
 * transfer bills hold on their source bills, then reports the deleted bills and their purchase
 * source rows to the purchase service, then clears the deleted bill ids from invoice match
 * records. After the transaction it drops the cached appended-row data of very large bills. Each
 * step reads only the loaded entities, so the fields it uses must be requested in
 * onPreparePropertys.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.fin.PlanEntryDisposer;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchHelper;
import kd.fi.ap.validator.FinApListDeleteValidator;
import kd.fi.ap.validator.FinPaymentSecurityAuditValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.helper.UpgradeConfigHelper;
import kd.fi.arapcommon.service.fin.EntryDisposer;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.writeback.helper.ApTransferWBFinBillServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.validator.BillVerifyAndSettleRecordValidator;

/**
 * 应付单列表删除插件
 * 转款的应付单删除时还需要释放源单锁定金额
 */
public class FinApListDeleteOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(FinApListDeleteOp.class);
    /**
     * removeCache clears the "appendentryrows" entry only for bills whose detail entry holds more
     * than this many rows; for example, 2001 rows clears it and 2000 rows does not.
     */
    private static final int rowCountOneBatch = 2000;

    /**
     * Adds the payable delete check, the verify and settle record check and the payment security
     * audit check after whatever the base class registers.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FinApListDeleteValidator());
        e.addValidator(new BillVerifyAndSettleRecordValidator(false));
        e.addValidator(new FinPaymentSecurityAuditValidator());
    }

    /**
     * 删除事务
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The three steps run in a fixed order; only the lock release is limited to transfer
        // bills, while the other two steps receive every deleted bill.
        DynamicObject[] bills = e.getDataEntities();
        logger.info("FinApListDeleteOp.endOperationTransaction start");

        // 回写锁定额度
        logger.info("FinApListDeleteOp.endOperationTransaction writeBackSrcBillLockAmt start");
        // Only bills flagged istanspay hold locked amounts on source bills, so only they go to the
        // release step; when there are none it gets an empty list and returns at once.
        List<DynamicObject> transferBills = Arrays.stream(bills).filter(bill -> bill.getBoolean("istanspay")).collect(Collectors.toList());
        this.writeBackSrcBillLockAmt(transferBills);
        logger.info("FinApListDeleteOp.endOperationTransaction writeBackSrcBillLockAmt end");
        // 回写采购发票
        logger.info("FinApListDeleteOp.endOperationTransaction updatePurInvoiceEntry start");
        updatePurInvoiceEntry(bills);
        logger.info("FinApListDeleteOp.endOperationTransaction updatePurInvoiceEntry end");
        logger.info("FinApListDeleteOp.endOperationTransaction end");
        logger.info("FinApListDeleteOp.endOperationTransaction writeBackInvoiceMatchForDel start");
        writeBackInvoiceMatchForDel(bills);
        logger.info("FinApListDeleteOp.endOperationTransaction writeBackInvoiceMatchForDel end");
    }

    /**
     * Cache cleanup is placed after the transaction step rather than inside
     * endOperationTransaction.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 删除缓存
        removeCache(e.getDataEntities());
    }

    /**
     * 删除应付单时，清空发票匹配记录中对应的应付单id，匹配记录不再关联应付单时将确认应付标识置为false
     */
    private void writeBackInvoiceMatchForDel(DynamicObject[] bills) {
        // Only bills flagged isinvoicematch take part: their own ids are kept to recognise rows
        // that point at them, and the invoice ids from their invoice entry are used to find the
        // match records.
        Set<Long> invoiceIds = new HashSet<>(2);
        Set<Long> finApBillIds = new HashSet<>(bills.length);
        for (DynamicObject bill : bills) {
            if (bill.getBoolean("isinvoicematch")) {
                finApBillIds.add(bill.getLong("id"));
                DynamicObjectCollection invEntry = bill.getDynamicObjectCollection("inventry");
                Set<Long> invIds = new HashSet<>(invEntry.size());
                for (DynamicObject invRow : invEntry) {
                    invIds.add(invRow.getLong("invid"));
                }
                invoiceIds.addAll(invIds);
            }
        }

        // With no invoice ids there is nothing to load or save, so the method stops before
        // querying.
        if (invoiceIds.isEmpty()) {
            return;
        }

        // Loads every match record whose invoice entry contains one of the collected invoice ids,
        // reading only the fields listed by getMatchRecordFields.
        DynamicObject[] matchRecords = BusinessDataServiceHelper.load(InvoiceMatchConst.ENTITY(), String.join(",", getMatchRecordFields()), new QFilter[]{
                new QFilter("invoice_e.id_i", "in", invoiceIds)
        });

        // First pass: in each numbered match-object entry, a row whose bill id is one of the
        // deleted bills has that id reset to 0, and rows for other bills stay as they are; suffix
        // indexes run from 1 up to one less than the match relation's entry count.
        for (DynamicObject matchRecord : matchRecords) {
            DynamicObject matchRelation = matchRecord.getDynamicObject("matchrelation");
            DynamicObjectCollection matchRelationEntry = matchRelation.getDynamicObjectCollection("entry");
            for (int i = 1; i < matchRelationEntry.size(); i++) {
                String suffix = InvoiceMatchHelper.getSuffix(i);
                DynamicObjectCollection matchObjectEntry = matchRecord.getDynamicObjectCollection("matchobjectentry_" + suffix);
                for (DynamicObject matchObjectRow : matchObjectEntry) {
                    long finApBill = matchObjectRow.getLong("finapbillid_" + suffix);
                    if (!finApBillIds.contains(finApBill)) {
                        continue;
                    }

                    if (finApBill == 0L) {
                        continue;
                    }
                    matchObjectRow.set("finapbillid_" + suffix, 0);
                }
            }
        }

        // Second pass: a record keeps its isconfirmfinap value if any scanned row still names a
        // payable bill, and only when every row holds 0 is the flag set to false; it is never set
        // to true here. Example: a record whose only linked row pointed at a deleted bill ends
        // with all zeros and isconfirmfinap false.
        for (DynamicObject matchRecord : matchRecords) {
            DynamicObject matchRelation = matchRecord.getDynamicObject("matchrelation");
            DynamicObjectCollection matchRelationEntry = matchRelation.getDynamicObjectCollection("entry");
            boolean isconfirmfinap = Boolean.FALSE;
            for (int i = 1; i < matchRelationEntry.size(); i++) {
                String suffix = InvoiceMatchHelper.getSuffix(i);
                DynamicObjectCollection matchObjectEntry = matchRecord.getDynamicObjectCollection("matchobjectentry_" + suffix);
                for (DynamicObject matchObjectRow : matchObjectEntry) {
                    long finApBill = matchObjectRow.getLong("finapbillid_" + suffix);
                    if (finApBill != 0L) {
                        isconfirmfinap = Boolean.TRUE;
                    }

                }
            }

            if (!isconfirmfinap) {
                matchRecord.set("isconfirmfinap" , Boolean.FALSE);
            }
        }

        // All loaded records are saved in one call, including records where no row changed.
        SaveServiceHelper.save(matchRecords);

    }

    /**
     * Builds the selector list from the match relation, the confirm flag and, for each
     * match-object entry number from 1 to getMatchObjectEntryNumber inclusive, that entry plus its
     * bill-id field, both named with the suffix from getSuffix.
     */
    private List<String> getMatchRecordFields() {
        List<String> fields = new ArrayList<>(8);
        fields.add("matchrelation");
        fields.add("isconfirmfinap");
        for (int i = 1; i <= InvoiceMatchHelper.getMatchObjectEntryNumber(); i++) {
            String suffix = InvoiceMatchHelper.getSuffix(i);
            fields.add("matchobjectentry_" + suffix);
            fields.add("matchobjectentry_" + suffix + "." + "finapbillid_" + suffix);
        }
        return fields;
    }


    /**
     * 删除的时候释放源单锁定金额
     *
     * @param transferBills 转款单
     */
    private void writeBackSrcBillLockAmt(List<DynamicObject> transferBills) {
        if (ObjectUtils.isEmpty(transferBills)) {
            return;
        }
        // Source ids from every transfer bill, old or new, are gathered first so that all of them
        // are mutex-locked in this transaction before any of them is read or written.
        Set<Long> srcFinApBillIds = new HashSet<>(64);
        for (DynamicObject transferBill : transferBills) {
            // 收集源单ID
            DynamicObjectCollection detailEntry = transferBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject detailRow : detailEntry) {
                srcFinApBillIds.add(detailRow.getLong("e_sourcebillid"));
            }
        }

        // 先对源单加互斥锁
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(srcFinApBillIds, "ap_finapbill", false);

        // Bills created at or after the upgrade time take the new write-back and older ones the
        // per-entry old logic; when no upgrade time is recorded, a fixed fallback date is used.
        // Example: a bill whose createtime equals the upgrade time compares as 0 and goes to the
        // new path.
        Date upgradeTime = UpgradeConfigHelper.getUpgradeTime("BIZ_V5.0.023_DataUpgrade");
        upgradeTime = upgradeTime == null ? DateUtils.parseDate("2023-07-10", "yyyy-MM-dd") : upgradeTime;
        List<DynamicObject> oldWriteBackBills = new ArrayList<>(64);
        List<DynamicObject> newWriteBackBills = new ArrayList<>(64);
        for (DynamicObject transferBill : transferBills) {
            if (transferBill.getDate("createtime").compareTo(upgradeTime) >= 0) {
                newWriteBackBills.add(transferBill);
            } else {
                oldWriteBackBills.add(transferBill);
            }
        }

        // The old path runs first and on its own, so a delete that mixes old and new bills runs
        // both paths.
        if (!oldWriteBackBills.isEmpty()) {
            // 升级前创建的单据按旧逻辑反写
            this.writeBackSrcBillLockAmtOld(oldWriteBackBills);
        }

        if (ObjectUtils.isEmpty(newWriteBackBills)) {
            return;
        }

        // Source ids are collected again from the new bills only, because the set gathered above
        // also holds the sources of old bills.
        Set<Long> srcBillIds = new HashSet<>(64);
        for (DynamicObject needDisposeBill : newWriteBackBills) {
            // 收集源单ID
            DynamicObjectCollection detailEntry = needDisposeBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject detailRow : detailEntry) {
                srcBillIds.add(detailRow.getLong("e_sourcebillid"));
            }
        }
        // Loads the source payable bills with the lock write-back fields from
        // FinApBillHandleHelper; onPreparePropertys also requests those same fields for the
        // deleted bills.
        String selectors = String.join(",", FinApBillHandleHelper.getLockWBSelector());
        DynamicObject[] srcBills = BusinessDataServiceHelper.load("ap_finapbill", selectors,
                new QFilter[]{new QFilter("id", "in", srcBillIds)});

        if (ObjectUtils.isEmpty(srcBills)) {
            return;
        }

        // Source bills are grouped by organization id, and each group is written back in its own
        // call; every call receives the full list of new deleted bills.
        Map<Long, List<DynamicObject>> srcBillsGroupByOrg = Arrays.stream(srcBills).collect(Collectors.groupingBy(bill -> bill.getLong("org.id"), HashMap::new, Collectors.toList()));
        for (Map.Entry<Long, List<DynamicObject>> srcBillEntrySet : srcBillsGroupByOrg.entrySet()) {
            // key orgId
            List<DynamicObject> sourceBills = srcBillEntrySet.getValue();
            ApTransferWBFinBillServiceHelper.inverseWriteBack(sourceBills.toArray(new DynamicObject[0]), newWriteBackBills);
        }
    }

    /**
     * Per detail row of each old bill, releases the row's price-tax total from the locked amount
     * of its source entry, then loads the source bill with the plan-entry disposer's selectors,
     * lets the disposer reverse its payment plan by the same amount and saves it; a source bill
     * referenced by several rows is therefore loaded and saved once per row.
     */
    private void writeBackSrcBillLockAmtOld(List<DynamicObject> oldReleaseUpBills) {
        EntryDisposer planEntryDisposer = new PlanEntryDisposer();
        for (DynamicObject bill : oldReleaseUpBills) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("detailentry");
            // 删除的时候反核销付款计划还有源单的锁定额度
            for (DynamicObject entry : entrys) {
                BigDecimal amount = entry.getBigDecimal("e_pricetaxtotal");
                FinApBillHandleHelper.disposeLockedAmt(entry.getLong("e_sourcebillentryid"), amount, Boolean.FALSE);
                Long srcId = entry.getLong("e_sourcebillid");
                Collection<String> disposeSelectors = planEntryDisposer.getSelectors();
                DynamicObject finBill = BusinessDataServiceHelper.loadSingle(srcId,
                        "ap_finapbill", String.join(",", disposeSelectors));

                planEntryDisposer.deleteDispose(finBill, amount);
                SaveServiceHelper.save(new DynamicObject[]{finBill});
            }
        }
    }

    /**
     * 回写采购发票-删除
     * @param bills 应付单
     */
    private void updatePurInvoiceEntry(DynamicObject[] bills) {
        // isCQConfig stays false if the purchase service call fails, and in that case no
        // source-type maps are filled, so only bill numbers are sent.
        boolean isCQConfig = false;
        Map<String, Object> param = new HashMap<>(2);
        Map<Long, List<Long>> imPurreceiveMap = new HashMap<>(8);
        Map<Long, List<Long>> imPurinMap = new HashMap<>(8);
        Map<Long, List<Long>> pmPuracceptMap = new HashMap<>(8);
        Map<Long, List<Long>> omcmPlinMap = new HashMap<>(8);
        try {
            isCQConfig = (Boolean) DispatchServiceHelper.invokeBizService("scm", "pur",
                    "IBillGenericService",
                    "isCQConfig", new Object[]{});
        } catch (Exception exc) {
            logger.info(exc.getMessage());
        }
        List<String> apBillNos = new ArrayList<>(64);
        // Detail rows are grouped by the bill's source type into one of four maps; a bill with any
        // other source type contributes only its bill number.
        for (DynamicObject bill : bills) {
            if (isCQConfig) {
                String sourceBillType = bill.getString("sourcebilltype");
                if ("im_purreceivebill".equals(sourceBillType)) {
                    this.fillBillMap(imPurreceiveMap, bill);
                } else if ("im_purinbill".equals(sourceBillType)) {
                    this.fillBillMap(imPurinMap, bill);
                } else if ("pm_puracceptbill".equals(sourceBillType)) {
                    this.fillBillMap(pmPuracceptMap, bill);
                } else if ("im_mdc_omcmplinbill".equals(sourceBillType)) {
                    this.fillBillMap(omcmPlinMap, bill);
                }
            }
            apBillNos.add(bill.getString("billno"));
        }
        // Only non-empty maps are added, each under its source type key, while the numbers of all
        // deleted bills go under apbillnos, so any delete of at least one bill makes the update
        // call.
        if (imPurreceiveMap.size() > 0) {
            param.put("im_purreceivebill", imPurreceiveMap);
        }
        if (imPurinMap.size() > 0) {
            param.put("im_purinbill", imPurinMap);
        }
        if (pmPuracceptMap.size() > 0) {
            param.put("pm_puracceptbill", pmPuracceptMap);
        }
        if (omcmPlinMap.size() > 0) {
            param.put("im_mdc_omcmplinbill", omcmPlinMap);
        }
        if (apBillNos.size() > 0) {
            param.put("apbillnos", apBillNos);
        }
        if (param.size() > 0) {
            // A failure of the purchase update is only logged and does not propagate, so it does
            // not stop the delete.
            try {
                DispatchServiceHelper.invokeBizService("scm", "pur",
                        "IBillGenericService",
                        "updatePurInvoiceEntry", new Object[]{param});
            } catch (Exception exc) {
                logger.info(exc.getMessage());
            }
        }
    }

    /**
     * Adds the header and entry fields that the validators and the delete steps read; they are
     * gathered in a set so that repeats within this list, such as iswrittenoff or fields also
     * returned by the lock selector helper, are added once.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        Set<String> props = new HashSet<>(10);
        props.add("org");
        props.add("isadjust");
        props.add("istanspay");
        props.add("sourcebillid");
        props.add("sourcebilltype");
        props.add("pricetaxtotal");
        props.add("inventry.invid");
        props.add("detailentry");
        props.add("e_pricetaxtotal");
        props.add("e_sourcebillid");
        props.add("e_sourcebillentryid");
        props.add("imageno");
        props.add("billno");
        props.add("iswrittenoff");
        props.add("biztype");
        props.add("payproperty.isbasedonamt");
        props.add("inventry.i_srctype");
        props.add("p_sourcebillid");
        props.add("p_sourcebillentryid");
        props.add("createtime");
        props.addAll(FinApBillHandleHelper.getLockWBSelector());
        props.add("detailentry.corebillid");
        props.add("detailentry.corebillentryid");
        props.add("detailentry.corebilltype");
        props.add("detailentry.e_baseunitqty");
        props.add("asstact");
        props.add("currency");
        props.add("ispremium");
        props.add("iswrittenoff");
        props.add("detailentry.seq");
        props.add("isinvoicematch");

        fieldKeys.addAll(props);
    }

    /**
     * Maps each source bill id to the source entry ids of the bill's detail rows, appending to any
     * existing list and keeping repeated entry ids. Example: rows (10, 101) and (10, 102) give 10
     * -> [101, 102].
     */
    private void fillBillMap(Map<Long, List<Long>> billMap, DynamicObject bill) {
        DynamicObjectCollection detailentry = bill.getDynamicObjectCollection("detailentry");
        for (DynamicObject row : detailentry) {
            long sourceBillId = row.getLong("e_sourcebillid");
            long sourceBillEntryId = row.getLong("e_sourcebillentryid");
            if (billMap.get(sourceBillId) != null) {
                List<Long> entryIds = billMap.get(sourceBillId);
                entryIds.add(sourceBillEntryId);
                billMap.put(sourceBillId, entryIds);
            } else {
                List<Long> entryIds = new ArrayList<>(8);
                entryIds.add(sourceBillEntryId);
                billMap.put(sourceBillId, entryIds);
            }
        }
    }

    /**
     * 删除缓存
     */
    private void removeCache(DynamicObject[] dataEntities) {
        // The cache entry is keyed by the bill id as a string.
        for (DynamicObject dataEntity : dataEntities) {
            if (rowCountOneBatch < dataEntity.getDynamicObjectCollection("detailentry").size()) {
                ConfigCache.remove("appendentryrows", dataEntity.getString("id"));
            }
        }
    }

}
