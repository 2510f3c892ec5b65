/*
 * Runs invoice assignment and reversal in one transaction and supplies shared helpers to
 * subclasses. Each public call returns at once on an empty parameter, locks the invoice ids, and
 * then hands off to one of four abstract steps chosen by isAutoAssign. Any exception from those
 * steps marks the transaction for rollback and is rethrown. Subclasses use getInvoiceMap to load
 * invoices by id and createBOTPRelation to rebuild the invoice-to-bill links from the bills'
 * current invoice entry rows.
 */
package kd.fi.ap.business.invoice.assign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.helper.BillRelationBuilder;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

/**
 * description: 发票分配单据公共服务类
 *
 */
public abstract class AbstractAssignInvoiceService implements IAssignInvoiceService {

    /**
     * Shared with subclasses, which log their own begin messages through it.
     */
    protected static final Log logger = LogFactory.getLog(AbstractAssignInvoiceService.class);

    @Override
    public void assign(AssignInvoiceParam assignInvoiceParam) {
        // 如果参数为空则返回
        if (ObjectUtils.isEmpty(assignInvoiceParam)) {
            // An empty parameter returns before any transaction, lock or log.
            return;
        }

        logger.info("AbstractAssignInvoiceService assign assignInvoiceParam is :" + assignInvoiceParam);

        // 开启事务
        try (TXHandle txHandle = TX.required()) {
            // TX.required opens the scope, so the lock and all subclass loads and saves share one
            // transaction.
            try {
                // 添加并发控制
                addCtrlControl(assignInvoiceParam, "ap_assign_invoice");

                // 如果是自动分配
                if (assignInvoiceParam.isAutoAssign()) {
                    // The lock is taken before this branch, so no subclass step runs without it.
                    autoAssign(assignInvoiceParam);
                } else {
                    // 手动分配
                    handleAssign(assignInvoiceParam);
                }
            } catch (Exception e) {
                // 标记回滚
                txHandle.markRollback();
                // The rollback mark is set first, so no partial entry rows, invoice states or
                // relations are committed.
                throw e;
            }
        }

        logger.info("AbstractAssignInvoiceService assign end ");
    }

    /**
     * Uses the same bizString and dispatch as assign, and swaps in the two reversal steps.
     */
    @Override
    public void antiAssign(AssignInvoiceParam assignInvoiceParam) {
        // 如果参数为空则返回
        if (ObjectUtils.isEmpty(assignInvoiceParam)) {
            return;
        }

        logger.info("AbstractAssignInvoiceService antiAssign assignInvoiceParam is :" + assignInvoiceParam);

        // 开启事务
        try (TXHandle txHandle = TX.required()) {
            try {

                // 添加并发控制
                addCtrlControl(assignInvoiceParam, "ap_assign_invoice");

                // 如果是自动反分配
                if (assignInvoiceParam.isAutoAssign()) {
                    autoAntiAssign(assignInvoiceParam);
                } else {
                    // 手动反分配
                    handleAntiAssign(assignInvoiceParam);
                }

            } catch (Exception e) {
                // 标记回滚
                txHandle.markRollback();
                throw e;
            }
        }

        logger.info("AbstractAssignInvoiceService antiAssign end ");
    }

    /**
     * 控制加锁
     *
     * @param assignInvoiceParam 发票分配参数
     * @param bizString          bizString
     */
    protected void addCtrlControl(AssignInvoiceParam assignInvoiceParam, String bizString) {
        // With no invoice ids, no invoice lock is taken at all; subclasses may still add their own
        // locks.
        if (!ObjectUtils.isEmpty(assignInvoiceParam.getInvoiceIds())) {
            // Copying into a HashSet removes duplicate ids before locking.
            ConcurrencyCtrlUtil.addCtrlInTX("ap_invoice",
                    bizString,
                    new HashSet<>(assignInvoiceParam.getInvoiceIds()), false);
        }
    }

    /**
     * 自动分配
     *
     * @param assignInvoiceParam 发票分配参数
     */
    protected abstract void autoAssign(AssignInvoiceParam assignInvoiceParam);

    /**
     * 手动分配
     *
     * @param assignInvoiceParam 发票分配参数
     */
    protected abstract void handleAssign(AssignInvoiceParam assignInvoiceParam);

    /**
     * 自动反分配
     *
     * @param assignInvoiceParam 发票分配参数
     */
    protected abstract void autoAntiAssign(AssignInvoiceParam assignInvoiceParam);

    /**
     * 手动反分配
     *
     * @param assignInvoiceParam 发票分配参数
     */
    protected abstract void handleAntiAssign(AssignInvoiceParam assignInvoiceParam);

    /**
     * 得到发票
     *
     * @param invoiceIds 发票id
     */
    protected Map<Long, DynamicObject> getInvoiceMap(List<Long> invoiceIds) {

        // The field list includes the fields that subclasses set on invoices and then save, such
        // as synstatus, changesynstatustime and businesssource.
        String selectors =
                "id,serialno,isreffin,businesssource,synstatus,changesynstatustime,pricetaxtotal,tax,"
                        + "invoicetype,invoicetypef7,invoicecode,"
                        + "invoiceno,issuedate,taxrate,asstactname,"
                        + "buyername,istaxdeduction,remark,billno,"
                        + "billstatus,serialno,currency,businesssource,"
                        + "amount,org,invoicestatus";
        // Ids with no matching invoice are missing from the result; callers get null for them from
        // the map.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", selectors, new QFilter[]{new QFilter("id", "in", invoiceIds)});
        // Keyed by invoice id so callers can find an invoice for each id; ids from the database
        // are unique, so toMap sees no duplicate keys.
        return Arrays.stream(invoices)
                .collect(Collectors.toMap(i -> i.getLong("id"), Function.identity()));
    }

    /**
     * 创建原单与发票的数据关联关系
     *
     * @param targetEntityName 单据标识
     * @param billIds          单据id
     */
    protected void createBOTPRelation(String targetEntityName, List<Long> billIds) {
        // Null or empty bill ids do nothing, so no relation is deleted or created.
        if (ObjectUtils.isEmpty(billIds)) {
            return;
        }
        QFilter filter = new QFilter("id", "in", billIds);
        // Querying the entry field returns one row per invoice entry row, so a bill with three
        // invoice rows yields three rows.
        DataSet billDataSet = QueryServiceHelper.queryDataSet("query_latest_bills", targetEntityName,
                "id,inventry.invid", new QFilter[]{filter}, "");
        // 构造删除关联关系数据
        List<Map<String, Long>> deleteBotpParamList = new ArrayList<>(8);
        // 需要保存的关联关系数据
        Map<Long, List<Long>> needSaveBotpMap = new HashMap<>(8);
        try {
            for (Row row : billDataSet) {
                Long billId = row.getLong("id");
                Long invoiceId = row.getLong("inventry.invid");
                // Bills without invoice rows come back with a null invoice id and are skipped, so
                // they get no relation.
                if (invoiceId == null) {
                    continue;
                }
                Map<String, Long> paramMap = new HashMap<>(2);
                paramMap.put("srcBillId", invoiceId);
                paramMap.put("tarBillId", billId);
                deleteBotpParamList.add(paramMap);

                // Groups invoices by bill: rows (bill 10, inv 1), (bill 10, inv 2) give {10: [1,
                // 2]}.
                List<Long> tempInvoiceIds = needSaveBotpMap.getOrDefault(billId, new ArrayList<>(8));
                tempInvoiceIds.add(invoiceId);
                needSaveBotpMap.put(billId, tempInvoiceIds);
            }
        } finally {
            // Closed in finally so the dataset is released even if reading a row fails, and before
            // any relation is written.
            billDataSet.close();
        }

        // 删除原有关联关系
        for (Map<String, Long> paramMap : deleteBotpParamList) {
            long srcBillId = paramMap.get("srcBillId");
            long tarBillId = paramMap.get("tarBillId");
            // Each existing pair is deleted first, so the save below does not add the same link
            // twice.
            InvoiceHelper.deleteRelation(targetEntityName, tarBillId, srcBillId);
        }

        //保存BOTP关联关系
        if (!needSaveBotpMap.isEmpty()) {
            // Links run from the invoice entity as source to the target bill entity.
            BillRelationBuilder billRelationBuilder = new BillRelationBuilder("ap_invoice", targetEntityName);
            for (Map.Entry<Long, List<Long>> entrySet : needSaveBotpMap.entrySet()) {
                // Called once per bill with every invoice currently on that bill.
                billRelationBuilder.saveRelation(entrySet.getValue(), entrySet.getKey());
            }
        }
    }
}
