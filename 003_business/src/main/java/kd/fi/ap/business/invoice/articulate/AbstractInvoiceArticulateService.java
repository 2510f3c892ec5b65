/*
 * Runs the shared flow for articulating invoices against abstract bills, and for undoing it. All
 * three articulate overloads turn their input into lists of bill and entry parameters and end in
 * the list-based method. That method opens a transaction, runs a customisable control hook, and
 * adds concurrency control on the ap_invoice and ap_finapbill ids. It then calls the subclass
 * steps in a fixed order: load main bills, load assistant bills, build match records, write back.
 * The ap_matchrecord_verify records are submitted and audited, and their ids are returned; undoing
 * loads those records, adds control by bill type, writes back and then unaudits and deletes them.
 */
package kd.fi.ap.business.invoice.articulate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.pojo.InvoiceArticulateBillDTO;
import kd.fi.ap.business.pojo.InvoiceArticulateBillParam;
import kd.fi.ap.business.pojo.InvoiceArticulateContext;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

/**
 * Template for articulation: the public entry points and their transaction, concurrency and record
 * handling are fixed here, while subclasses supply the four abstract steps that load bills, build
 * match records and write back.
 */
public abstract class AbstractInvoiceArticulateService implements IInvoiceArticulateService {

    /**
     * Shared with subclasses so that their steps log under this class's logger.
     */
    protected static final Log logger = LogFactory.getLog(AbstractInvoiceArticulateService.class);


    @Override
    public List<Object> articulate(InvoiceArticulateContext articulateContext, Long[] invoiceIds, Long[] asstIds) {
        // A missing context, or having neither invoices nor abstract bills, returns an empty list
        // without opening a transaction; having only one side is allowed.
        if (ObjectUtils.isEmpty(articulateContext) || (ObjectUtils.isEmpty(invoiceIds) && ObjectUtils.isEmpty(asstIds))){
            return new ArrayList<>(2);
        }

        // A null side becomes an empty array so the loops below can run; for example invoiceIds
        // null and asstIds {5} gives no invoice params and one abstract param with billId 5.
        invoiceIds = invoiceIds == null ? new Long[0] : invoiceIds;
        asstIds = asstIds == null ? new Long[0] : asstIds;
        // Whole-bill parameters: only the bill id is set and the entry id is left unset.
        List<InvoiceArticulateBillParam> invoiceBillParams = new ArrayList<>(invoiceIds.length);
        for (Long invoiceId : invoiceIds) {
            InvoiceArticulateBillParam invoiceBillParam = new InvoiceArticulateBillParam();
            invoiceBillParam.setBillId(invoiceId);
            invoiceBillParams.add(invoiceBillParam);
        }

        List<InvoiceArticulateBillParam> asstBillParams = new ArrayList<>(invoiceIds.length);
        for (Long asstId : asstIds) {
            InvoiceArticulateBillParam asstBillParam = new InvoiceArticulateBillParam();
            asstBillParam.setBillId(asstId);
            asstBillParams.add(asstBillParam);
        }

        // Delegates to the list-based overload, which holds the transaction and the whole flow.
        return articulate(articulateContext, invoiceBillParams, asstBillParams);
    }

    @Override
    public List<Object> articulate(InvoiceArticulateContext articulateContext, Map<Long, List<Long>> invoiceRowIdMap, Map<Long, List<Long>> asstRowIdMap) {
        if (ObjectUtils.isEmpty(articulateContext) || (ObjectUtils.isEmpty(invoiceRowIdMap) && ObjectUtils.isEmpty(asstRowIdMap))){
            return new ArrayList<>(2);
        }

        // After the early return, at most one map can be null, so it is replaced by an empty map.
        invoiceRowIdMap = invoiceRowIdMap == null ? new HashMap<>(0) : invoiceRowIdMap;
        asstRowIdMap = asstRowIdMap == null ? new HashMap<>(0) : asstRowIdMap;
        List<InvoiceArticulateBillParam> invoiceBillParams = new ArrayList<>(32);
        // Each bill expands to one parameter per row id; for example {100: [1, 2]} yields (100, 1)
        // and (100, 2), and a bill with an empty row list adds nothing.
        for (Map.Entry<Long, List<Long>> entrySet : invoiceRowIdMap.entrySet()) {
            Long invoiceId = entrySet.getKey();
            List<Long> invoiceRowIds = entrySet.getValue();
            for (Long invoiceRowId : invoiceRowIds) {
                InvoiceArticulateBillParam invoiceBillParam = new InvoiceArticulateBillParam();
                invoiceBillParam.setBillId(invoiceId)
                        .setEntryId(invoiceRowId);
                invoiceBillParams.add(invoiceBillParam);
            }
        }

        List<InvoiceArticulateBillParam> asstBillParams = new ArrayList<>(32);
        for (Map.Entry<Long, List<Long>> entrySet : asstRowIdMap.entrySet()) {
            Long asstId = entrySet.getKey();
            List<Long> asstRowIds = entrySet.getValue();
            for (Long asstRowId : asstRowIds) {
                InvoiceArticulateBillParam invoiceBillParam = new InvoiceArticulateBillParam();
                invoiceBillParam.setBillId(asstId)
                        .setEntryId(asstRowId);
                asstBillParams.add(invoiceBillParam);
            }
        }

        // Entry-level parameters go through the same list-based flow as whole-bill ones.
        return articulate(articulateContext, invoiceBillParams, asstBillParams);
    }

    @Override
    public List<Object> articulate(InvoiceArticulateContext articulateContext, List<InvoiceArticulateBillParam> invoiceBillParams, List<InvoiceArticulateBillParam> asstBillParams) {
        if (ObjectUtils.isEmpty(articulateContext) || (ObjectUtils.isEmpty(invoiceBillParams) && ObjectUtils.isEmpty(asstBillParams))){
            return new ArrayList<>(2);
        }
        // The early return lets one list be null, so it is swapped for an empty list before the
        // streams in addControlByMatch run over it.
        invoiceBillParams = invoiceBillParams == null ? new ArrayList<>(0) : invoiceBillParams;
        asstBillParams = asstBillParams == null ? new ArrayList<>(0) : asstBillParams;
        logger.info("AbstractInvoiceArticulateService articulate articulateContext is : " + articulateContext);
        logger.info("AbstractInvoiceArticulateService articulate invoiceBillParams is : " + invoiceBillParams);
        logger.info("AbstractInvoiceArticulateService articulate asstBillParams is : " + asstBillParams);
        // Every step below runs inside this transaction, so a failure in any step can roll back
        // what the earlier steps wrote.
        try (TXHandle tx = TX.required("ap_invoice_articulate")) {
            try {
                ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0121",
                        null, new Object[] {invoiceBillParams, asstBillParams});
                // writeBack is shared by articulate and unarticulate, so subclasses read this flag
                // on the shared context to tell the two apart; it must be set before the subclass
                // steps run.
                articulateContext.setArticulate(true);

                // 1、对发票主数据以及抽象单据新增并发控制
                addControlByMatch(invoiceBillParams, asstBillParams);

                // 2、获取发票、抽象单据
                List<InvoiceArticulateBillDTO> mainBillVOs = getMainBillVOs(articulateContext, invoiceBillParams);

                // Both loads get the same context, so state that one step sets on it is visible to
                // the steps that follow.
                List<InvoiceArticulateBillDTO> asstBillVOs = getAsstBillVOs(articulateContext, asstBillParams);

                // 3、执行核销
                DynamicObject[] matchRecords = executeArticulate(articulateContext, mainBillVOs, asstBillVOs);

                // If no match records are produced, nothing is written back or saved and the
                // transaction ends without a rollback mark.
                if (ObjectUtils.isEmpty(matchRecords)) {
                    return new ArrayList<>(2);
                }

                // 4、单据回写
                writeBack(articulateContext, matchRecords);

                ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0121",
                        null, new Object[] {invoiceBillParams, asstBillParams});
                // 5、保存核销记录单并审核
                return saveMatchRecord(matchRecords);
            } catch (Exception e){
                // Marks the transaction for rollback before rethrowing, so the caller still sees
                // the original exception.
                tx.markRollback();
                throw e;
            }
        }
    }

    @Override
    public List<Object> unArticulate(List<Long> recordIds) {
        // Uses a fresh default context, so any flags set by unArticulate apply only to this call.
        return unArticulate(new InvoiceArticulateContext(), recordIds);
    }

    @Override
    public List<Object> unArticulate(InvoiceArticulateContext articulateContext, List<Long> recordIds) {
        // An empty or null id list returns an empty list before any transaction is opened.
        if (ObjectUtils.isEmpty(articulateContext) || ObjectUtils.isEmpty(recordIds)){
            return new ArrayList<>(2);
        }
        logger.info("AbstractInvoiceArticulateService unArticulate articulateContext is : " + articulateContext);
        logger.info("AbstractInvoiceArticulateService unArticulate recordIds is : " + recordIds);
        try (TXHandle tx = TX.required("ap_invoice_unarticulate")) {
            try {
                // Cleared so that writeBack reverses what articulation wrote instead of applying
                // it again.
                articulateContext.setArticulate(false);
                QFilter filter = new QFilter("id", "in", recordIds);
                // Loads only the fields in getMatchRecordSelectors, so writeBack in this path sees
                // only those fields of each match record.
                DynamicObject[] matchRecords = BusinessDataServiceHelper.load("ap_matchrecord_verify",
                        String.join(",", getMatchRecordSelectors()),
                        new QFilter[]{filter});

                // 1、对发票主数据以及抽象单据新增并发控制
                addControlByUnMatch(matchRecords);

                // 2、执行反核销回写
                writeBack(articulateContext, matchRecords);

                // The records are unaudited and deleted only after write-back and this hook have
                // run inside the same transaction.
                ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0122",
                        null, new Object[] {matchRecords});
                // 4、删除核销记录单
                return deleteMatchRecord(recordIds.toArray(new Long[0]));
            } catch (Exception e){
                tx.markRollback();
                throw e;
            }
        }
    }
    /**
     * Turns invoice parameters into the main bill DTOs that executeArticulate matches.
     */
    protected abstract List<InvoiceArticulateBillDTO> getMainBillVOs(InvoiceArticulateContext articulateContext,
                                                                     List<InvoiceArticulateBillParam> invoiceBillParams);

    /**
     * Turns abstract bill parameters into the assistant DTOs that executeArticulate matches.
     */
    protected abstract List<InvoiceArticulateBillDTO> getAsstBillVOs(InvoiceArticulateContext articulateContext,
                                                                     List<InvoiceArticulateBillParam> asstBillParams);

    /**
     * Builds match record objects; returning null or an empty array makes articulate stop early
     * and return an empty list.
     */
    protected abstract DynamicObject[] executeArticulate(InvoiceArticulateContext articulateContext,
                                                         List<InvoiceArticulateBillDTO> mainBillVOs, List<InvoiceArticulateBillDTO> asstBillVOs);

    /**
     * Called in both directions; the context's articulate flag tells which one applies.
     */
    protected abstract void writeBack(InvoiceArticulateContext articulateContext, DynamicObject[] matchRecords);



    /**
     * Fields loaded for unarticulation: bill types and ids for each side, used by
     * addControlByUnMatch, plus the matched entry ids and amounts that writeBack can read.
     */
    private Set<String> getMatchRecordSelectors(){
        Set<String> selectors = new HashSet<>(32);

        // 主单单据类型、单据id
        selectors.add("entry.billtype");
        selectors.add("entry.billid");
        // 目标单单据类型、单据id
        selectors.add("entry.assbilltype");
        selectors.add("entry.assbillid");

        // 以下字段为匹配信息
        // 匹配编码
        selectors.add("writeofftypeid");
        // 主单分录行id
        selectors.add("billentryid");
        // 主单匹配金额
        selectors.add("matchamt");
        // 目标单分录行id
        selectors.add("assbillentryid");
        // 目标单匹配金额
        selectors.add("assmatchamt");

        return selectors;
    }

    /**
     * 通过核销添加并发控制
     */
    private void addControlByMatch(List<InvoiceArticulateBillParam> invoiceBillParams,
                                   List<InvoiceArticulateBillParam> asstBillParams){
        // 发票主数据
        Set<Long> invoiceIds = invoiceBillParams.stream().map(InvoiceArticulateBillParam::getBillId)
                .collect(Collectors.toSet());
        // Every invoice bill id is registered under one lock key, shared with the abstract bills
        // and with unarticulation, and a Set drops duplicates when several entries of one bill are
        // listed.
        ConcurrencyCtrlUtil.addCtrlInTX("ap_invoice", "ap_invoice_articulate_lock",
                invoiceIds, true);

        // 抽象单据
        Set<Long> asstIds = asstBillParams.stream().map(InvoiceArticulateBillParam::getBillId)
                .collect(Collectors.toSet());
        ConcurrencyCtrlUtil.addCtrlInTX("ap_finapbill", "ap_invoice_articulate_lock",
                asstIds, true);
    }

    /**
     * 反核销时，按照主、目标单据编码区分，添加并发控制
     */
    private void addControlByUnMatch(DynamicObject[] matchRecords){
        // Keyed by bill type number, since unarticulation may involve any bill types the records
        // name rather than the two fixed entities used when articulating.
        Map<String, Set<Long>> billTypeIdMap = new HashMap<>(4);

        for (DynamicObject matchRecord : matchRecords) {
            DynamicObjectCollection entry = matchRecord.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                // 主单
                String mainBillType = row.getString("billtype.number");
                // Reuses the set already stored for this type, or starts one; main and target
                // bills of the same type share a set, so two rows of type X with bill ids 7 and 9
                // give X -> {7, 9}.
                Set<Long> mainBillIds = billTypeIdMap.getOrDefault(mainBillType, new HashSet<>(32));
                mainBillIds.add(row.getLong("billid"));
                billTypeIdMap.put(mainBillType, mainBillIds);

                // 目标单
                String assBillType = row.getString("assbilltype.number");
                Set<Long> asstBillIds = billTypeIdMap.getOrDefault(assBillType, new HashSet<>(32));
                asstBillIds.add(row.getLong("assbillid"));
                billTypeIdMap.put(assBillType, asstBillIds);
            }
        }

        // One control request per bill type, using the same lock key as articulation so the two
        // operations exclude each other.
        for (Map.Entry<String, Set<Long>> entrySet : billTypeIdMap.entrySet()) {
            ConcurrencyCtrlUtil.addCtrlInTX(entrySet.getKey(), "ap_invoice_articulate_lock",
                    entrySet.getValue(), true);
        }
    }

    /**
     * 保存核销记录单并审核
     * @param matchRecords 核销记录
     * @return 生成核销记录单Id
     */
    private List<Object> saveMatchRecord(DynamicObject[] matchRecords) {
        OperateOption operateOption = OperateOption.create();
        // Records are submitted first, and only the ids that submit reports as successful are
        // passed to audit.
        OperationResult saveResult = OperationServiceHelper.executeOperate("submit",
                "ap_matchrecord_verify",
                matchRecords,
                operateOption);
        // Checked after each operation, so the audit does not start until the submit result has
        // passed this check.
        OperationHelper.assertResult(saveResult);
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit",
                "ap_matchrecord_verify",
                saveResult.getSuccessPkIds().toArray(),
                operateOption);
        OperationHelper.assertResult(auditResult);

        // Returns the ids that the audit reports as successful, which are the ids the caller
        // receives from articulate.
        return auditResult.getSuccessPkIds();
    }

    /**
     * 反审核并删除核销记录单
     * @param recordIds 核销记录单id
     * @return 删除的核销记录单Id
     */
    private List<Object> deleteMatchRecord(Long[] recordIds) {
        OperateOption operateOption = OperateOption.create();
        // Unaudit must come before delete; both receive the full id list that the caller passed
        // in.
        OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit",
                "ap_matchrecord_verify",
                recordIds,
                operateOption);
        OperationHelper.assertResult(unAuditResult);
        OperationResult deleteResult = OperationServiceHelper.executeOperate("delete",
                "ap_matchrecord_verify",
                recordIds,
                operateOption);
        OperationHelper.assertResult(deleteResult);

        // Returns the ids reported as deleted, which unArticulate passes back to its caller.
        return deleteResult.getSuccessPkIds();
    }
}
