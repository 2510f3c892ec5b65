/*
 * Queries and undoes premium payable bills: ap_finapbill rows with ispremium set, a sourcebilltype
 * of ap_finapbill, and a sourcebillid pointing at the bill they came from. isPushPremiumBill and
 * gettargetFinPrem look for premium bills flagged on neither iswrittenoff nor hadwrittenoff. The
 * first answers yes or no across many sources, and the second returns full bills for one source.
 * writeOff works the other way round: it takes premium bills flagged hadwrittenoff, clears out the
 * write-off bills that point at them, then resets the flag.
 */
package kd.fi.ap.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * 质保金应付单：由财务应付单转出（下推）的 ispremium 财务应付单的查询与冲销回退
 */
public class FinapPremHelper {

    private static final String FINAPBILL = "ap_finapbill";

    private FinapPremHelper() {
    }

    /**
     * 单据中是否有已转出质保金（存在未被冲销的下游质保金应付单）的单据
     */
    public static boolean isPushPremiumBill(Object[] pks) {
        // Null or empty input returns false without querying.
        if (pks == null || pks.length == 0) {
            return false;
        }
        QFilter filter = new QFilter("sourcebilltype", "=", FINAPBILL)
                .and(new QFilter("sourcebillid", "in", Arrays.asList(pks)))
                .and(new QFilter("ispremium", "=", Boolean.TRUE))
                .and(new QFilter("iswrittenoff", "=", Boolean.FALSE))
                .and(new QFilter("hadwrittenoff", "=", Boolean.FALSE));
        // One match among all the pks is enough for true.
        return QueryServiceHelper.exists(FINAPBILL, new QFilter[]{filter});
    }

    /**
     * 源单转出的、尚未被冲销的质保金应付单（完整单据，供下推冲销）
     */
    public static List<DynamicObject> gettargetFinPrem(DynamicObject srcBill) {
        QFilter filter = new QFilter("sourcebilltype", "=", FINAPBILL)
                .and(new QFilter("sourcebillid", "=", srcBill.getPkValue()))
                .and(new QFilter("ispremium", "=", Boolean.TRUE))
                .and(new QFilter("iswrittenoff", "=", Boolean.FALSE))
                .and(new QFilter("hadwrittenoff", "=", Boolean.FALSE));
        List<Object> premIds = QueryServiceHelper.queryPrimaryKeys(FINAPBILL, new QFilter[]{filter}, "", -1);
        // With no matches a new empty list is returned without loading. Either way the caller gets
        // a new ArrayList it may change.
        if (premIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Loads full bills with the whole entity type, not a field subset.
        DynamicObject[] prems = BusinessDataServiceHelper.load(premIds.toArray(),
                EntityMetadataCache.getDataEntityType(FINAPBILL));
        return new ArrayList<>(Arrays.asList(prems));
    }

    /**
     * 反冲销：源单的冲销被撤回时，随之冲销的质保金应付单也撤回。已审核的质保金冲销单走反审核
     * （反审核冲销单会反结算、清除质保金单的被冲销标识并删除冲销单）；未审核的冲销单（已提交的先撤销）删除，
     * 再清除质保金单的被冲销标识。
     */
    public static void writeOff(List<Long> srcBillIds) {
        if (srcBillIds == null || srcBillIds.isEmpty()) {
            return;
        }
        QFilter premFilter = new QFilter("sourcebilltype", "=", FINAPBILL)
                .and(new QFilter("sourcebillid", "in", srcBillIds))
                .and(new QFilter("ispremium", "=", Boolean.TRUE))
                .and(new QFilter("hadwrittenoff", "=", Boolean.TRUE));
        List<Object> premIds = QueryServiceHelper.queryPrimaryKeys(FINAPBILL, new QFilter[]{premFilter}, "", -1);
        if (premIds.isEmpty()) {
            return;
        }
        // 质保金的冲销单
        QFilter writeOffFilter = new QFilter("sourcebillid", "in", premIds)
                .and(new QFilter("iswrittenoff", "=", Boolean.TRUE));
        List<Object> auditedIds = new ArrayList<>(premIds.size());
        List<Object> submittedIds = new ArrayList<>(premIds.size());
        List<Object> unAuditedIds = new ArrayList<>(premIds.size());
        // Sorts by status: C goes only to unaudit, B goes to unsubmit and also to delete, and any
        // other status goes only to delete. For write-off bills W1 (C), W2 (B) and W3 (A), that
        // gives unaudit [W1], unsubmit [W2] and delete [W2, W3].
        for (DynamicObject writeOffBill : QueryServiceHelper.query(FINAPBILL, "id,billstatus", new QFilter[]{writeOffFilter})) {
            String status = writeOffBill.getString("billstatus");
            if ("C".equals(status)) {
                auditedIds.add(writeOffBill.get("id"));
            } else {
                if ("B".equals(status)) {
                    submittedIds.add(writeOffBill.get("id"));
                }
                unAuditedIds.add(writeOffBill.get("id"));
            }
        }
        // One option object carries the same variables into all three operations below.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("WF", "false");
        option.setVariableValue("mutex_writeback", "false");
        // The steps run unaudit, unsubmit, then delete, and each result goes to
        // OperationHelper.assertResult before the next step. So a submitted bill is unsubmitted
        // before it is deleted.
        if (!auditedIds.isEmpty()) {
            OperationResult result = OperationServiceHelper.executeOperate("unaudit", FINAPBILL, auditedIds.toArray(), option);
            OperationHelper.assertResult(result);
        }
        if (!submittedIds.isEmpty()) {
            OperationResult result = OperationServiceHelper.executeOperate("unsubmit", FINAPBILL, submittedIds.toArray(), option);
            OperationHelper.assertResult(result);
        }
        if (!unAuditedIds.isEmpty()) {
            OperationResult result = OperationServiceHelper.executeOperate("delete", FINAPBILL, unAuditedIds.toArray(), option);
            OperationHelper.assertResult(result);
        }
        // Flags are read again after the operations, and the hadwrittenoff filter leaves out bills
        // whose flag is already false.
        DynamicObject[] prems = BusinessDataServiceHelper.load(FINAPBILL, "id,hadwrittenoff",
                new QFilter[]{new QFilter("id", "in", premIds), new QFilter("hadwrittenoff", "=", Boolean.TRUE)});
        for (DynamicObject prem : prems) {
            prem.set("hadwrittenoff", Boolean.FALSE);
        }
        if (prems.length > 0) {
            SaveServiceHelper.save(prems);
        }
    }
}
