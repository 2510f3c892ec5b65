/*
 * Finishes accounts-payable initialization for one organization. process first audits, in batches,
 * the submitted opening bills of two bill types in that org (only those flagged isperiod) and
 * every submitted payment bill. It then moves the current period and date to the start period and
 * start date, sets the finished-init flag and saves the record. Each batch is saved with audit
 * fields before the periodaudit operation runs on it, so the init record is only updated after all
 * three bill types have been processed without an exception.
 */
package kd.fi.ap.business.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.init.InitServiceHelper;
import kd.fi.arapcommon.service.AbstractOpService;
import kd.fi.arapcommon.util.EntityMetadataUtils;

/**
 * @Description: 应付初始化结束初始化的服务类
 */
public class InitCloseImpl extends AbstractOpService {

    /**
     * 批量处理数量
     */
    private int BATCHCOUNT = 0;

    /**
     * Fields the framework preloads on the record handed to validate and process; process reads
     * org, startperiod and startdate and writes curperiod, currentdate and isfinishinit, so those
     * keys must stay in this list.
     */
    @Override
    public List<String> getSelector() {
        //通过该方法，指定预处理的时候，获取哪些字段的数据
        List<String> lst = new ArrayList<>();
        lst.add("org");
        lst.add("isfinishinit");
        lst.add("periodtype");
        lst.add("startperiod");
        lst.add("curperiod");
        lst.add("startdate");
        lst.add("currentdate");
        lst.add("standardcurrency");
        lst.add("exratetable");
        lst.add("entryentity.asstacttype");
        lst.add("entryentity.asstact");
        lst.add("entryentity.currency");
        lst.add("entryentity.invoiceamount");
        lst.add("entryentity.businessamount");
        lst.add("entryentity.paymentamount");
        lst.add("entryentity.totalamount");
        return lst;
    }

    @Override
    public void validate(DynamicObject info) throws KDException {
        super.validate(info);
    }

    @Override
    public void process(DynamicObject info) {
        super.process(info);
        // process relies on org being filled on the incoming record; every bill query below is
        // scoped to this primary key.
        Object orgPk = info.getDynamicObject("org").getPkValue();
        // 1.1 已提交的期初单据审核
        updateBill(orgPk,"ap_finapbill", true);
        updateBill(orgPk,"ap_busbill", true);

        // 1.2 已提交的付款单审核，不区分是否期初
        updateBill(orgPk,"ap_paidbill", false);

        // 2.启用日期推进：当前期间、当前日期设为启用期间、启用日期
        info.set("curperiod", info.getDynamicObject("startperiod"));
        info.set("currentdate", info.getDate("startdate"));

        // 3. 设置初始化结束标识
        info.set("isfinishinit", true);
        // Runs only after all three updateBill calls return, so an exception raised while auditing
        // leaves the init record unchanged.
        SaveServiceHelper.update(new DynamicObject[]{info});
    }

    /**
     * Streams the ids of matching submitted bills and hands them to doUpdateStatus in chunks of
     * BATCHCOUNT, flushing the remainder after the loop; with 2500 matching bills and a batch size
     * of 1000 the calls get 1000, 1000 and 500 ids.
     */
    private void updateBill(Object orgPk, String entityKey, boolean isPeriod) {
        //更新单据状态
        QFilter qFilter = new QFilter("org", "=",orgPk);
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue()));
        if (isPeriod) {
            qFilter.and(new QFilter("isperiod", "=", true));
        }
        //收集需要处理的单据ID
        List<Long> ids = new LinkedList<Long>();
        // The batch size is read once on the first call and reused by later calls on the same
        // instance.
        if(BATCHCOUNT == 0) {
            BATCHCOUNT = InitServiceHelper.getInitBatchHandleCount();
        }

        // The try block closes the DataSet before the final partial batch is processed.
        try (DataSet billDataSet = QueryServiceHelper.queryDataSet("fi.ap.InitCloseImpl",entityKey,"id",qFilter.toArray(),null)){
        for (Row bill : billDataSet) {
            ids.add(bill.getLong("id"));
            // 达到批量数量即批量审核
            if (ids.size() == BATCHCOUNT) {
                doUpdateStatus(ids, entityKey);
                // The same list is reused, so it must be emptied or the next batch would resend
                // ids already audited.
                ids.clear();
            }
        }
        }
        if (!ids.isEmpty()) {
            doUpdateStatus(ids, entityKey);
        }
    }

    /**
     * Loads only the status, audit and date fields for the given ids, marks each bill audited by
     * the current user, saves them, then runs the periodaudit operation on the same ids and passes
     * its result to OperationHelper.assertResult.
     */
    private void doUpdateStatus(List<Long> ids, String entityKey) {
        DynamicObjectType subEntityType = EntityMetadataUtils.getSubEntityType(entityKey, "billstatus, auditdate,auditor,bizdate,bookdate");
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(new Long[0]), subEntityType);
        for (DynamicObject bill : bills) {
            bill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            // Each bill gets its own new Date, so audit times within one batch can differ
            // slightly.
            bill.set("auditdate", new Date());
            bill.set("auditor", RequestContext.get().getCurrUserId());
            // 非付款单的记账日期为空时取业务日期
            if (!"ap_paidbill".equals(entityKey) && bill.getDate("bookdate") == null) {
                Date bizDate = bill.getDate("bizdate");
                bill.set("bookdate", bizDate);
            }
        }
        SaveServiceHelper.save(bills);
        // 执行期初审核操作
        OperationResult opResult = OperationServiceHelper.executeOperate("periodaudit", entityKey, ids.toArray(new Long[0]), OperateOption.create());
        OperationHelper.assertResult(opResult);
    }

}
