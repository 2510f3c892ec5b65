/*
 * Finds, reports and removes replace-invoice application records (entity ap_replaceinvapply) that
 * point at financial payable bills, payment applications or received invoices, and refreshes the
 * replace-invoice tree grid on the application form. Every query filters the application by org
 * and by one id column of its old-invoice entry (o_apbillid, o_applybillid, o_invid) or
 * new-invoice entry (n_invid); the column is chosen from the calling entity name.
 * viewReplaceInvoiceList opens a filtered list of matches or shows a per-bill notice.
 * returnOnTheWayBillIds groups applications whose status is not "C" by bill id.
 * deleteReplaceRecord removes applications none of whose referenced bills still exist.
 */
package kd.fi.ap.piaozone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 换票工具类
 */
public class ReplaceInvoiceHelper {

    /**
     * Entity identifier of the replace-invoice application; it is the target of every query and of
     * the delete in this class.
     */
    private static final String AP_REPLACE_INV_APPLY_BILL = "ap_replaceinvapply";

    private static final String AP_FINAPBILL = "ap_finapbill";

    private static final String AP_PAYAPPLY = "ap_payapply";

    /**
     * 查看换票申请单
     * @param view 当前页面
     * @param orgIds 组织
     * @param billIds 业务单据ids
     */
    public static void viewReplaceInvoiceList(IFormView view, Set<Long> orgIds, List<Long> billIds) {
        // With no bill ids the method stops here with a tip, so no query runs and no list opens.
        if (ObjectUtils.isEmpty(billIds)) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ReplaceInvoiceHelper_0", "fi-ap-common", new Object[0]));
            return;
        }

        // The default is overwritten by both branches below; it only gives the variable a value
        // before they run.
        String entityName = "ap_finapbill";
        DataSet replaceDataSet;
        // A list view knows only its form id, so the entity comes from the form config; a bill
        // form reads it from its bound data entity type.
        if (view instanceof ListView) {
            String entityId = ((ListView)view).getBillFormId();
            entityName = FormMetadataCache.getFormConfig(entityId).getEntityTypeId();
        } else {
            entityName = view.getModel().getDataEntity().getDataEntityType().getName();
        }
        // orgIds is not checked here, so the caller must pass the orgs the applications belong to.
        QFilter filter = new QFilter("org", "in", orgIds);
        // Payable bills are matched only through the old-invoice entry's payable bill id.
        if ("ap_finapbill".equals(entityName)) {
            filter.and(new QFilter("oldinventry.o_apbillid", "in", billIds));
            replaceDataSet = QueryServiceHelper.queryDataSet("query_replace_inv", AP_REPLACE_INV_APPLY_BILL, "id",
                    new QFilter[] {filter}, "");
        } else if ("ap_payapply".equals(entityName)) {
            filter.and(new QFilter("oldinventry.o_applybillid", "in", billIds));
            replaceDataSet = QueryServiceHelper.queryDataSet("query_replace_inv", AP_REPLACE_INV_APPLY_BILL, "id",
                    new QFilter[] {filter}, "");
        } else {
            // Any other entity is treated as an invoice, which can appear either as an old or as a
            // new invoice, so both entries are searched.
            DataSet oldEntryReplaceDataSet = QueryServiceHelper.queryDataSet("query_replace_inv", AP_REPLACE_INV_APPLY_BILL, "id",
                    new QFilter[] {filter, new QFilter("oldinventry.o_invid", "in", billIds)}, "");

            DataSet newEntryReplaceDataSet = QueryServiceHelper.queryDataSet("query_replace_inv", AP_REPLACE_INV_APPLY_BILL, "id",
                    new QFilter[] {filter, new QFilter("newinventry.n_invid", "in", billIds)}, "");

            // distinct drops an application found by both queries; for example, if invoice 5 is in
            // both the old and the new entry of application 10, id 10 is kept once.
            replaceDataSet = oldEntryReplaceDataSet.union(newEntryReplaceDataSet).distinct();
        }
        List<Long> replaceBillIds = new ArrayList<>(32);
        for (Row row : replaceDataSet) {
            replaceBillIds.add(row.getLong("id"));
        }
        // The data set is closed as soon as its ids are copied out, before any branch returns.
        replaceDataSet.close();
        // No matching application: the bills' own numbers are read so that the notice names each
        // one.
        if (replaceBillIds.isEmpty()) {
            DataSet billDataSet = QueryServiceHelper.queryDataSet("query_billno", entityName, "billno",
                    new QFilter[] {new QFilter("id", "in", billIds)}, "");
            // 该发票未换票，无换票记录。

            String errorMessage;
            // The message template depends on the entity; the fallback text is for received
            // invoices.
            if ("ap_finapbill".equals(entityName)) {
                errorMessage = ResManager.loadKDString("财务应付单“%1$s”：未换票，无换票记录。%2$s", "ReplaceInvoiceHelper_1", "fi-ap-common", new Object[0]);
            } else if ("ap_payapply".equals(entityName)) {
                errorMessage = ResManager.loadKDString("付款申请单“%1$s”：未换票，无换票记录。%2$s", "ReplaceInvoiceHelper_2", "fi-ap-common", new Object[0]);
            } else {
                errorMessage = ResManager.loadKDString("收票单“%1$s”：未关联换票记录。%2$s", "ReplaceInvoiceHelper_3", "fi-ap-common", new Object[0]);
            }
            StringBuilder errorMsg = new StringBuilder();
            for (Row row : billDataSet) {
                // %1$s takes the bill number and %2$s a line separator, so two selected bills
                // produce two lines in one notification.
                errorMsg.append(String.format(errorMessage, row.getString("billno"), System.lineSeparator()));
            }
            billDataSet.close();
            view.showTipNotification(errorMsg.toString());
            return;
        }
        // The found applications open in a new main tab as a list restricted to exactly those ids.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(AP_REPLACE_INV_APPLY_BILL);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter param = new ListFilterParameter();
        param.setFilter(new QFilter("id", "in", replaceBillIds));
        parameter.setListFilterParameter(param);
        // The flag is passed as a custom parameter for the opened list to read.
        parameter.setCustomParam("checkKey", Boolean.TRUE);
        view.showForm(parameter);
    }

    /**
     * 查询在途的换票申请单
     * @param entityName 业务单据标识
     * @param orgId 组织id
     * @param billId 单据id
     * @return 在途的申请单ids
     */
    public static Set<Long> returnOnTheWayBillIds(String entityName, long orgId, long billId) {
        // Wraps the single org and bill into collections and reuses the batch query; a bill with
        // no open applications gets a new empty set rather than null.
        Set<Long> orgIds = new HashSet<>(2);
        orgIds.add(orgId);
        return returnOnTheWayBillIds(entityName, orgIds, Collections.singletonList(billId)).getOrDefault(billId, new HashSet<>(2));
    }

    /**
     * 查询在途的换票申请单
     * @param entityName 业务单据标识
     * @param orgIds 组织ids
     * @param billIds 单据ids
     * @return billId -> 在途的申请单ids
     */
    public static Map<Long, Set<Long>> returnOnTheWayBillIds(String entityName, Set<Long> orgIds, List<Long> billIds) {
        // 查换票申请单中对应的原开发票中存在的记录
        if (ObjectUtils.isEmpty(billIds) || ObjectUtils.isEmpty(entityName)) {
            // Empty bill ids or entity name yield an empty map without querying; orgIds is not
            // checked.
            return new HashMap<>(8);
        }
        Map<Long, Set<Long>> onTheWayBillIdsMap = new HashMap<>(32);
        QFilter commonFilter = new QFilter("org", "in", orgIds);
        // Applications in status "C" are excluded, so only the others count as on the way.
        commonFilter.and(new QFilter("billstatus", "!=", "C"));

        List<String> oldSelectors = new ArrayList<>(8);
        oldSelectors.add("id");
        QFilter oldInvFilter;
        // Each branch aliases its id column as billid, so the loop below reads the same column for
        // every entity.
        if ("ap_finapbill".equals(entityName)) {
            oldInvFilter = new QFilter("oldinventry.o_apbillid", "in", billIds);
            oldSelectors.add("oldinventry.o_apbillid billid");
        } else if ("ap_invoice".equals(entityName)) {
            oldInvFilter = new QFilter("oldinventry.o_invid", "in", billIds);
            oldSelectors.add("oldinventry.o_invid billid");
        } else {
            // Any entity other than the two named above, including ap_payapply, is matched through
            // the application bill id.
            oldInvFilter = new QFilter("oldinventry.o_applybillid", "in", billIds);
            oldSelectors.add("oldinventry.o_applybillid billid");
        }
        DataSet oldInvEntryDataSet = QueryServiceHelper.queryDataSet("query_old_inv", AP_REPLACE_INV_APPLY_BILL, String.join(",", oldSelectors),
                new QFilter[]{commonFilter, oldInvFilter}, "");
        for (Row oldInvRow : oldInvEntryDataSet) {
            Long id = oldInvRow.getLong("id");
            Long billId = oldInvRow.getLong("billid");
            // getOrDefault followed by put accumulates per bill; rows (10,5) and (11,5) give bill
            // 5 → {10, 11}.
            Set<Long> onTheWayBillIds = onTheWayBillIdsMap.getOrDefault(billId, new HashSet<>(8));
            onTheWayBillIds.add(id);
            onTheWayBillIdsMap.put(billId, onTheWayBillIds);
        }
        oldInvEntryDataSet.close();

        // 收票单需要查询换票单新发票中是否存在
        if ("ap_invoice".equals(entityName)) {
            QFilter newInvFilter = new QFilter("newinventry.n_invid", "in", billIds);
            DataSet newInvEntryDataSet = QueryServiceHelper.queryDataSet("query_new_inv", AP_REPLACE_INV_APPLY_BILL, "id,newinventry.n_invid billid",
                    new QFilter[]{commonFilter, newInvFilter}, "");
            for (Row newInvRow : newInvEntryDataSet) {
                Long id = newInvRow.getLong("id");
                Long billId = newInvRow.getLong("billid");
                Set<Long> onTheWayBillIds = onTheWayBillIdsMap.getOrDefault(billId, new HashSet<>(8));
                onTheWayBillIds.add(id);
                onTheWayBillIdsMap.put(billId, onTheWayBillIds);
            }
            newInvEntryDataSet.close();
        }
        return onTheWayBillIdsMap;
    }


    /**
     * 刷新换后 、换前发票的锁定、展开、折叠状态
     * @param view 当前页面
     */
    public static void refreshReplaceNewInvEntry(IFormView view) {
        // 不指定需要展开的发票，按之前的展开状态处理
        refreshReplaceNewInvEntry(view, new HashSet<>(2), new HashSet<>());
    }

    /**
     * 刷新换后 、换前发票的锁定、展开、折叠状态
     * @param view 当前页面
     * @param needExpandInvIds 需要展开的发票ids
     * @param needExpandSerialNos 需要展开的明细号
     */
    public static void refreshReplaceNewInvEntry(IFormView view, Set<Long> needExpandInvIds, Set<String> needExpandSerialNos) {
        // 先执行锁定，再执行展开
        view.updateView("newinventry");
        // The entry is re-rendered first so the enable and expand calls below act on current rows;
        // an empty entry needs neither.
        DynamicObjectCollection newInvEntry = view.getModel().getEntryEntity("newinventry");
        if (newInvEntry.isEmpty()) {
            return;
        }
        // Each flag becomes true when at least one old-invoice row has a non-zero id of that bill
        // type; zero means no reference.
        boolean isRelateFinAp = false;
        boolean isRelateApply = false;
        DynamicObjectCollection oldInvEntry = view.getModel().getEntryEntity("oldinventry");
        for (DynamicObject oldInvRow : oldInvEntry) {
            if (oldInvRow.getLong("o_apbillid") != 0L) {
                isRelateFinAp = true;
            }
            if (oldInvRow.getLong("o_applybillid") != 0L) {
                isRelateApply = true;
            }
        }

        TreeEntryGrid newInvEntryGird = view.getControl("newinventry");
        // Expanded nodes come back as untyped objects; null and the literal "null" are skipped and
        // the rest parsed as long, so a non-numeric id would throw NumberFormatException.
        List<Object> expandNodeIdsObj = (List) newInvEntryGird.getExpandNodes();
        Set<Long> expandNodeIds = new HashSet<>(8);
        if (expandNodeIdsObj != null) {
            for (Object expandId : expandNodeIdsObj) {
                if (expandId != null && !"null".equals(expandId)) {
                    expandNodeIds.add(Long.parseLong(String.valueOf(expandId)));
                }
            }
        }

        // Collects ids that appear as some row's pid, i.e. parent rows that have at least one
        // child.
        Set<Long> hasSonParentIds = new HashSet<>(8);
        for (DynamicObject newInvRow : newInvEntry) {
            if (newInvRow.getLong("pid") != 0L) {
                hasSonParentIds.add(newInvRow.getLong("pid"));
            }
        }

        List<Integer> expandIndexList = new ArrayList<>(8);
        List<Integer> collapseIndexList = new ArrayList<>(8);
        // The rules below only ever disable fields, so a field stays editable only when no rule
        // hits its row.
        for (int index = 0; index < newInvEntry.size(); index++) {
            DynamicObject newInvRow = newInvEntry.get(index);
            long rowId = newInvRow.getLong("id");
            long pid = newInvRow.getLong("pid");

            // 有子节点的父节点设置不可编辑
            if (pid == 0L && hasSonParentIds.contains(rowId)) {
                // A top-level row with children locks amount, application number and blue invoice
                // number.
                view.setEnable(Boolean.FALSE, index, "n_usedamt", "n_applybillno", "n_blueinvno");
            }

            // 如果无上游记录，不允许修改本次票面金额
            if (!isRelateFinAp) {
                view.setEnable(Boolean.FALSE, index, "n_usedamt");
            }

            // 不关联付款申请单，不允许修改申请单号
            if (!isRelateApply) {
                view.setEnable(Boolean.FALSE, index,  "n_applybillno");
            }

            // 价税合计大于0 不允许录入蓝票号
            if (newInvRow.getBigDecimal("n_pricetaxtotal").signum() > 0) {
                view.setEnable(Boolean.FALSE, index, "n_blueinvno");
            }
            // Expand or collapse is decided only for top-level rows; a requested invoice id or
            // serial number forces expansion, otherwise the row keeps the state it had before the
            // refresh, matched by row id.
            if (pid == 0L) {

                if (needExpandInvIds.contains(newInvRow.getLong("n_invid")) || needExpandSerialNos.contains(newInvRow.getString("n_serialno"))) {
                    // 需要展开的单据全展开
                    expandIndexList.add(index);
                } else {
                    // 根据之前的展开状态展开 之前展开的，刷新后就不折叠，之前折叠的就折叠
                    if (expandNodeIds.contains(newInvRow.getLong("id"))) {
                        expandIndexList.add(index);
                    } else {
                        collapseIndexList.add(index);
                    }
                }
            }
        }
        if (!expandIndexList.isEmpty()) {
            // The grid takes a primitive index array, so the boxed list is copied into one.
            int[] expandIndexArray = new int[expandIndexList.size()];
            for (int i = 0; i < expandIndexList.size(); i++) {
                expandIndexArray[i] = expandIndexList.get(i);
            }
            newInvEntryGird.expand(expandIndexArray);
        }
        if (!collapseIndexList.isEmpty()) {
            // Same conversion for the rows to collapse.
            int[] collapseIndexArray = new int[collapseIndexList.size()];
            for (int i = 0; i < collapseIndexList.size(); i++) {
                collapseIndexArray[i] = collapseIndexList.get(i);
            }
            newInvEntryGird.collapse(collapseIndexArray);
        }
    }


    /**
     * 删除关联业务单据已不存在的换票记录
     *
     * @param entityName 业务单据标识
     * @param orgIds 组织ids
     * @param billIds 业务单据ids
     */
    public static void deleteReplaceRecord(String entityName, Set<Long> orgIds, List<Long> billIds) {
        // Any empty argument makes the method a no-op, so nothing is loaded or deleted.
        if (ObjectUtils.isEmpty(entityName) || ObjectUtils.isEmpty(orgIds) || ObjectUtils.isEmpty(billIds)) {
            return;
        }
        QFilter filter = new QFilter("org", "in", orgIds);
        // ap_payapply matches on the application bill id; any other entity name matches on the
        // payable bill id.
        if ("ap_payapply".equals(entityName)) {
            filter.and(new QFilter("oldinventry.o_applybillid", "in", billIds));
        } else {
            filter.and(new QFilter("oldinventry.o_apbillid", "in", billIds));
        }
        // Full objects are loaded because every old-invoice row of each application must be
        // checked, not only rows that matched the filter.
        DynamicObject[] replaceBills = BusinessDataServiceHelper.load(AP_REPLACE_INV_APPLY_BILL,
                "id,oldinventry.o_applybillid,oldinventry.o_apbillid",
                new QFilter[] {filter});
        if (ObjectUtils.isEmpty(replaceBills)) {
            return;
        }
        Set<Long> finApBillIds = new HashSet<>(32);
        Set<Long> applyBillIds = new HashSet<>(32);
        // All non-zero references are gathered, including those to bills outside billIds, since
        // any of them can keep an application alive.
        for (DynamicObject replaceBill : replaceBills) {
            DynamicObjectCollection oldInvEntry = replaceBill.getDynamicObjectCollection("oldinventry");
            for (DynamicObject oldInvRow : oldInvEntry) {
                long apBillId = oldInvRow.getLong("o_apbillid");
                long applyId = oldInvRow.getLong("o_applybillid");
                if (apBillId != 0L) {
                    finApBillIds.add(apBillId);
                }
                if (applyId != 0L) {
                    applyBillIds.add(applyId);
                }
            }
        }
        Set<Long> hasExistFinApBillIds = new HashSet<>(32);
        Set<Long> hasExistApplyBillIds = new HashSet<>(32);
        // Existence is checked with one query per bill type, skipped when no application
        // references that type.
        if (!finApBillIds.isEmpty()) {
            DataSet finApDataSet = QueryServiceHelper.queryDataSet("query_finap", AP_FINAPBILL, "id",
                    new QFilter[] {new QFilter("id", "in", finApBillIds)}, "");
            for (Row row : finApDataSet) {
                hasExistFinApBillIds.add(row.getLong("id"));
            }
            finApDataSet.close();
        }

        if (!applyBillIds.isEmpty()) {
            DataSet applyDataSet = QueryServiceHelper.queryDataSet("query_apply", AP_PAYAPPLY, "id",
                    new QFilter[] {new QFilter("id", "in", applyBillIds)}, "");
            for (Row row : applyDataSet) {
                hasExistApplyBillIds.add(row.getLong("id"));
            }
            applyDataSet.close();
        }

        List<Long> needDeleteReplaceIds = new ArrayList<>(32);
        // An application is deleted only if none of its old-invoice references still exists;
        // entries pointing at payable 7 (gone) and application 9 (still present) keep it, and an
        // application with only zero ids is deleted.
        for (DynamicObject replaceBill : replaceBills) {
            boolean isCanDelete = true;
            DynamicObjectCollection oldInvEntry = replaceBill.getDynamicObjectCollection("oldinventry");
            for (DynamicObject oldInvRow : oldInvEntry) {
                long apBillId = oldInvRow.getLong("o_apbillid");
                long applyId = oldInvRow.getLong("o_applybillid");

                if (apBillId != 0L && hasExistFinApBillIds.contains(apBillId)) {
                    isCanDelete = false;
                    break;
                }

                if (applyId != 0L && hasExistApplyBillIds.contains(applyId)) {
                    isCanDelete = false;
                    break;
                }
            }
            if (isCanDelete) {
                needDeleteReplaceIds.add(replaceBill.getLong("id"));
            }
        }

        // Deletion runs only when at least one application qualified, by id in one call.
        if (!needDeleteReplaceIds.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", needDeleteReplaceIds);
            DeleteServiceHelper.delete(AP_REPLACE_INV_APPLY_BILL, new QFilter[] {qFilter});
        }
    }
}
