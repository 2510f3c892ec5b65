/*
 * Drives the edit page of a bill that swaps original invoices (the old entry) for replacement
 * invoices (the new entry), with payable bills and apply bills linked on each row. Both entries
 * are trees: a row with pid 0 is top-level, and a row whose pid equals another row's id is its
 * child, one child per payable bill, while the parent shows the joined bill numbers and the summed
 * used amount. A new bill opened with invoice ids builds the old entry in fillUpModelValue, and a
 * loaded bill gets its invoice details refilled in afterLoadData. Users add new rows through an
 * assign list, pick an apply bill or blue invoice per row, edit used amounts and delete rows.
 * Before showing a list, the F7 openers store the target row index and a prepay flag in the page
 * cache, and closedCallBack reads them back, so the opener must run first.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DateEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoice.collect.ICollectInvoiceService;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchHelper;
import kd.fi.ap.enums.ReplaceInvSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.ap.piaozone.ShowInvoiceCloudPageUtil;
import kd.fi.ap.vo.InvoiceCollectParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.enums.AsstactTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.util.JsonUtils;

/**
 * 替换发票单据编辑表单插件
 */
public class ReplaceInvoiceEdit extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * 选择发票回调标识前缀
     */
    private static final String INVOICE_PAGE_SELECT_INVOICE = "selectInvoice";

    /**
     * Both entry grids send hyperlink clicks to hyperLinkClick, the entry toolbar sends its
     * buttons to itemClick, and the three listed fields send plain clicks to click. Without these
     * registrations none of those handlers would be called.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册超链
        EntryGrid entryGrid = this.getControl("oldinventry");
        entryGrid.addHyperClickListener(this);
        EntryGrid entryGrid1 = this.getControl("newinventry");
        entryGrid1.addHyperClickListener(this);
        // 注册分录工具栏按钮
        this.addItemClickListeners("advcontoolbarap1");
        // 注册点击事件
        this.addClickListeners("n_apbillno", "n_applybillno", "n_blueinvno");
    }

    /**
     * When a stored bill is loaded, the invoice detail columns of both entries are filled again
     * from the current ap_invoice records, matched by o_invid and n_invid.
     */
    @Override
    public void afterLoadData(EventObject e) {
        fillUpOldAndNewEntry();
    }

    /**
     * Order matters here: fillUpModelValue builds the old entry for a bill opened with invoice
     * ids, and setBizDatePropRange then reads the payable and apply bill ids from that entry to
     * set the earliest allowed business date.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 新增时处理单据数据
        fillUpModelValue();

        // 设置业务日期最小值
        setBizDatePropRange();

        // 明细分录默认折叠
        TreeEntryGrid oldInvEntry = (TreeEntryGrid) this.getView().getControl("oldinventry");
        // Collapsing the tree grid hides the child rows, so each original invoice shows as one
        // line until it is expanded.
        oldInvEntry.setCollapse(true);

        // 重新计算
        if ("A".equals(this.getModel().getValue("billstatus"))) {
            ReplaceInvoiceHelper.refreshReplaceNewInvEntry(this.getView());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Keys are compared in lower case, so the case of the toolbar item keys does not matter.
        String key = evt.getItemKey().toLowerCase();
        switch (key) {
            // 指派发票
            case "n_assigninvocie":
                openAssignInvoiceView();
                break;
            case "n_deleteentry":
                deleteInvEntry();
                break;
            default:
        }
    }

    @Override
    public void click(EventObject evt) {
        // Both handled keys open an F7 list and store the current new-entry row index in the page
        // cache. The matching close callback reads that index to know which row to update.
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "n_applybillno":
                openSelectApplyPage();
                break;
            case "n_blueinvno":
                openSelectBlueInvoicePage();
                break;
            default:
        }
    }

    /**
     * Runs before an edited n_usedamt reaches the model, so cancelling keeps the old value, and
     * updateView redraws the cell so the rejected input disappears. Three checks run in order. The
     * magnitude may not exceed the row's price-tax total. The sign must match that total. For a
     * child row, the sum over all rows of its group may not exceed the total either.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // 校验[本次占用金额] 不能大于发票价税合计
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        int rowIndex = e.getRowIndex();
        DynamicObjectCollection newInvEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("newinventry");
        switch (key) {
            case "n_usedamt":
                // 校验[本次占用金额] 不能大于 [价税合计]
                if (value == null) {
                    return;
                }
                BigDecimal priceTaxTotal = (BigDecimal) this.getModel().getValue("n_pricetaxtotal", rowIndex);
                // Example: with a total of 100, an input of 120 fails the first check. An input of
                // -50 passes it but fails the sign check, because 1 × -1 < 0. An amount of 0
                // always passes the sign check, since the product is 0.
                BigDecimal usedAmt = new BigDecimal(value.toString());
                if (usedAmt.abs().compareTo(priceTaxTotal.abs()) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("“本次占用金额”不能超过收票单“价税合计”。", "ReplaceInvoiceEdit_0", "fi-ap-formplugin"));
                    e.setCancel(true);
                    this.getView().updateView(key, rowIndex);
                    break;
                }
                // 校验业务方向一致
                if (priceTaxTotal.signum() * usedAmt.signum() < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("“本次占用金额”需与收票单“价税合计”金额方向一致。", "ReplaceInvoiceEdit_1", "fi-ap-formplugin"));
                    e.setCancel(true);
                    this.getView().updateView(key, rowIndex);
                    break;
                }
                // 校验每一张收票单的[本次占用金额]之和 ≤ [价税合计]
                long pid = ((DynamicObject) newInvEntry.get(rowIndex)).getLong("pid");
                if (pid == 0L) {
                    break;
                }
                // The edited row still holds its old amount. So any row of the same group with the
                // same n_apbillid is counted with the incoming value, and the others with their
                // stored n_usedamt. Example: group pid 7 has rows for bill 1 (60) and bill 2 (30)
                // and a total of 100; changing bill 1's row to 80 gives 80 + 30 = 110 > 100, so
                // the edit is rejected. The parent has pid 0 and is never summed here.
                long finApBillId = ((DynamicObject) newInvEntry.get(rowIndex)).getLong("n_apbillid");
                BigDecimal totalUsedAmt = BigDecimal.ZERO;
                for (DynamicObject row : newInvEntry) {
                    if (row.getLong("pid") == pid) {
                        if (row.getLong("n_apbillid") == finApBillId) {
                            totalUsedAmt = totalUsedAmt.add(usedAmt);
                        } else {
                            totalUsedAmt = totalUsedAmt.add(row.getBigDecimal("n_usedamt"));
                        }
                    }
                }
                // The limit is the edited row's own price-tax total. In this plugin, child rows of
                // one group are filled from the same invoice, so they carry the same total.
                if (totalUsedAmt.abs().compareTo(priceTaxTotal.abs()) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("“本次占用金额”不能超过收票单“价税合计”。", "ReplaceInvoiceEdit_2", "fi-ap-formplugin"));
                    e.setCancel(true);
                    this.getView().updateView(key, rowIndex);
                }
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so a batch change is handled as if only
        // its first row changed.
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        int rowIndex = changeData[0].getRowIndex();
        Object oldValue = changeData[0].getOldValue();
        String key = e.getProperty().getName();
        DynamicObjectCollection newInvEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("newinventry");
        switch (key) {
            case "n_applybillno":
                // Clearing the apply bill number of a child row clears the number and id on every
                // row of its group and on the parent, which is the row whose id equals pid. For a
                // row with pid 0, only that row's id is reset. The new entry is then recalculated.
                if (ObjectUtils.isEmpty(newValue)) {
                    long pid = ((DynamicObject) newInvEntry.get(rowIndex)).getLong("pid");
                    if (pid == 0L) {
                        ((DynamicObject) newInvEntry.get(rowIndex)).set("n_applybillid", 0L);
                    } else {
                        for (DynamicObject newInvRow : newInvEntry) {
                            if (pid == newInvRow.getLong("pid") || newInvRow.getLong("id") == pid) {
                                newInvRow.set("n_applybillno", " ");
                                newInvRow.set("n_applybillid", 0L);
                            }
                        }
                    }
                    ReplaceInvoiceHelper.refreshReplaceNewInvEntry(this.getView());
                }
                break;
            case "n_blueinvno":
                // This applies the same group-wide clearing as for the apply bill, but to the blue
                // invoice number and id.
                if (ObjectUtils.isEmpty(newValue)) {
                    long pid = ((DynamicObject) newInvEntry.get(rowIndex)).getLong("pid");
                    if (pid == 0L) {
                        ((DynamicObject) newInvEntry.get(rowIndex)).set("n_blueinvid", 0L);
                    } else {
                        for (DynamicObject newInvRow : newInvEntry) {
                            if (pid == newInvRow.getLong("pid") || newInvRow.getLong("id") == pid) {
                                newInvRow.set("n_blueinvno", " ");
                                newInvRow.set("n_blueinvid", 0L);
                            }
                        }
                    }
                    ReplaceInvoiceHelper.refreshReplaceNewInvEntry(this.getView());
                }
                break;
            // A child row's amount change reaches its parent as a difference, keeping the parent
            // equal to the sum of its children. Example: a child goes from 30 to 50, a difference
            // of 20, so a parent at 90 becomes 110. Rows with pid 0 stop at the break, so a change
            // written onto the parent through setValue goes no further.
            case "n_usedamt":
                long pid = ((DynamicObject) newInvEntry.get(rowIndex)).getLong("pid");
                BigDecimal diffAmount = ((BigDecimal) newValue).subtract((BigDecimal) oldValue);
                if (pid == 0L) {
                    break;
                }
                for (int i = 0; i < newInvEntry.size(); i++) {
                    DynamicObject newInvRow = (DynamicObject) newInvEntry.get(i);
                    if (pid == newInvRow.getLong("id")) {
                        BigDecimal newTotalUsedAmt = newInvRow.getBigDecimal("n_usedamt").add(diffAmount);
                        this.getModel().setValue("n_usedamt", newTotalUsedAmt, i);
                        break;
                    }
                }
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Nothing happens unless the operation finished and reported success.
        String key = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        if (operationResult != null && operationResult.isSuccess()) {
            switch (key) {
                // save, submit, unsubmit and audit have no statements of their own and fall
                // through to the deletenewinventry branch, so all five reload the bill with
                // refresh. deletenewinventry is the operation that deleteInvEntry invokes for
                // collected invoices.
                case "save":
                case "submit":
                case "unsubmit":
                case "audit":
                    // 刷新
                case "deletenewinventry":
                    this.getView().invokeOperation("refresh");
                    break;
                case "toviewinvoice":
                    // 查看发票详情
                    ShowInvoiceCloudPageUtil.viewInvoice(this.getView(), this.getModel().getDataEntity().getLong("id"));
                    break;
                case "collectinvoice":
                    // 显示发票助手
                    showInvoiceAssistant();
                    break;
                default:
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Each branch checks its own action id and skips an empty return. invoiceAssignF7,
        // selectApplyF7 and selectBlueInvF7 are the callbacks set when this plugin opens its F7
        // lists. Any action id starting with the selectInvoice prefix is passed, with the view and
        // the returned map, to the collect service taken from the service factory.
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // 指派发票返回数据处理
        if ("invoiceAssignF7".equals(actionId) && !ObjectUtils.isEmpty(returnData)) {
            assignInvoiceCloseCallBack(returnData);
        }
        // 选择发票返回处理
        if (actionId.startsWith(INVOICE_PAGE_SELECT_INVOICE) && !ObjectUtils.isEmpty(returnData)) {
            InvoiceCollectParam collectParam = new InvoiceCollectParam();
            collectParam.setActionId(actionId);
            collectParam.setFormView(this.getView());
            collectParam.setReturnData((Map) returnData);

            ICollectInvoiceService collectService =
                    (ICollectInvoiceService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.REPLACEINVCOLLECT.getValue());
            collectService.collectInvoice(collectParam);
        }
        // 选择申请单返回处理
        if ("selectApplyF7".equals(actionId) && !ObjectUtils.isEmpty(returnData)) {
            selectApplyCloseCallBack(returnData);
        }
        // 选择蓝字发票返回处理
        if ("selectBlueInvF7".equals(actionId) && !ObjectUtils.isEmpty(returnData)) {
            selectBlueInvoiceCloseCallBack(returnData);
        }
    }

    /**
     * 超链事件处理:
     * 点击[原应付单编号]/[新应付单编号]查看应付单(多张时打开应付单列表)
     * 点击[原发票编号]查看原发票
     * 点击[新发票编号]查看新发票
     * 点击[蓝字发票编号]查看蓝字发票
     * 点击[原申请单编号]/[新申请单编号]查看申请单
     */
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // The clicked field decides the target entity and the ids to open. For a payable bill
        // number on a parent row, the row's own bill id is 0 because grouped rows keep their bill
        // ids on the children. The ids are then taken from every row whose pid equals the clicked
        // row's id. Example: parent id 5 with children for bills 11 and 12 opens a list of both
        // bills, while a row holding bill 11 opens that single bill.
        int iRow = e.getRowIndex();
        String fieldName = e.getFieldName();
        List<Long> billIds = new ArrayList<>(16);
        String entityName = "";
        if ("o_invbillno".equals(fieldName)) {
            entityName = "ap_invoice";
            billIds.add((Long) this.getModel().getValue("o_invid", iRow));
        } else if ("n_invbillno".equals(fieldName)) {
            entityName = "ap_invoice";
            billIds.add((Long) this.getModel().getValue("n_invid", iRow));
        } else if ("n_blueinvno".equals(fieldName)) {
            entityName = "ap_invoice";
            billIds.add((Long) this.getModel().getValue("n_blueinvid", iRow));
        } else if ("o_applybillno".equals(fieldName)) {
            entityName = "ap_payapply";
            billIds.add((Long) this.getModel().getValue("o_applybillid", iRow));
        } else if ("n_applybillno".equals(fieldName)) {
            entityName = "ap_payapply";
            billIds.add((Long) this.getModel().getValue("n_applybillid", iRow));
        } else if ("o_apbillno".equals(fieldName)) {
            entityName = "ap_finapbill";
            DynamicObjectCollection oldInvEntry = this.getModel().getEntryEntity("oldinventry");
            DynamicObject oldInvRow = (DynamicObject) oldInvEntry.get(iRow);
            long apBillId = oldInvRow.getLong("o_apbillid");
            if (apBillId == 0L) {
                long rowId = oldInvRow.getLong("id");
                for (DynamicObject row : oldInvEntry) {
                    if (rowId == row.getLong("pid")) {
                        billIds.add(row.getLong("o_apbillid"));
                    }
                }
            } else {
                billIds.add(apBillId);
            }
        } else if ("n_apbillno".equals(fieldName)) {
            entityName = "ap_finapbill";
            DynamicObjectCollection newInvEntry = this.getModel().getEntryEntity("newinventry");
            DynamicObject newInvRow = (DynamicObject) newInvEntry.get(iRow);
            long apBillId = newInvRow.getLong("n_apbillid");
            if (apBillId == 0L) {
                long rowId = newInvRow.getLong("id");
                for (DynamicObject row : newInvEntry) {
                    if (rowId == row.getLong("pid")) {
                        billIds.add(row.getLong("n_apbillid"));
                    }
                }
            } else {
                billIds.add(apBillId);
            }
        }
        // An unknown field leaves entityName empty, and a parent without children yields no ids;
        // in both cases nothing is opened.
        if (billIds.isEmpty() || ObjectUtils.isEmpty(entityName)) {
            return;
        }
        // One id opens that bill read-only in a new main tab. Several ids open the entity's list,
        // filtered to exactly those ids.
        if (billIds.size() == 1) {
            BillShowParameter param = new BillShowParameter();
            param.setPkId(billIds.get(0));
            param.setStatus(OperationStatus.VIEW);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId(entityName);
            this.getView().showForm(param);
        } else {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(entityName);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            QFilter qFilter = new QFilter("id", "in", billIds);
            parameter.getListFilterParameter().setFilter(qFilter);
            parameter.setCustomParam("checkKeyById", Boolean.TRUE);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 关闭忽略校验
        e.setSkipNoField(true);
    }

    /**
     * 明细删除后联动汇总数据
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // After rows are deleted from the new entry, each surviving parent is rebuilt from its
        // remaining children. Their payable bill numbers are joined with commas and capped at 255
        // characters, and their n_usedamt values are summed. Example: parent id 5 has children
        // AP1/40 and AP2/60; deleting the AP2 row writes "AP1" and 40 back to the parent. A parent
        // with no children left is not rewritten here.
        EntryProp entryProp = e.getEntryProp();
        if (!"newinventry".equals(entryProp.getName())) {
            return;
        }
        DynamicObjectCollection newInvEntry = this.getModel().getEntryEntity("newinventry");
        // 用于保存主行关联的所有票据号、票据金额之和: {pid: []}
        Map<Long, List<String>> parentRow4FinApBillNosMap = new HashMap<>(8);
        Map<Long, BigDecimal> parentRow4TotalUsedAmtMap = new HashMap<>(8);
        for (DynamicObject newInvRow : newInvEntry) {
            // Only child rows feed the sums; parents and ungrouped rows are skipped.
            long pid = newInvRow.getLong("pid");
            if (pid == 0L) {
                continue;
            }
            // 保存汇总金额、汇总票据号
            List<String> finApBillNos = parentRow4FinApBillNosMap.getOrDefault(pid, new ArrayList<>(8));
            finApBillNos.add(newInvRow.getString("n_apbillno"));
            parentRow4FinApBillNosMap.put(pid, finApBillNos);
            BigDecimal totalUsedAmt = parentRow4TotalUsedAmtMap.getOrDefault(pid, BigDecimal.ZERO);
            totalUsedAmt = totalUsedAmt.add(newInvRow.getBigDecimal("n_usedamt"));
            parentRow4TotalUsedAmtMap.put(pid, totalUsedAmt);
        }
        // 没有需要汇总的分组数据，不回写
        if (parentRow4FinApBillNosMap.isEmpty()) {
            return;
        }
        // 回写分组汇总数据
        for (int i = 0; i < newInvEntry.size(); i++) {
            DynamicObject newInvRow = (DynamicObject) newInvEntry.get(i);
            long rowId = newInvRow.getLong("id");
            long pid = newInvRow.getLong("pid");
            // 仅回写存在子行的主行
            if (pid != 0L || !parentRow4FinApBillNosMap.containsKey(rowId)) {
                continue;
            }
            // 保存主行的汇总数据
            String allFinBillNos = String.join(",", parentRow4FinApBillNosMap.get(rowId));
            // The cut at 255 characters can end inside a bill number. The child rows still keep
            // each bill number and id in full.
            this.getModel().setValue("n_apbillno", allFinBillNos.length() > 255 ? allFinBillNos.substring(0, 255) : allFinBillNos, i);
            this.getModel().setValue("n_usedamt", parentRow4TotalUsedAmtMap.get(rowId), i);
        }
    }

    /**
     * 显示发票云助手
     */
    private void showInvoiceAssistant() {
        CallCloudHelper.showInvoiceAssistant(this);
    }

    /**
     * 删除发票分录行
     */
    private void deleteInvEntry() {
        // Builds the final set of row indexes to remove. Most rows are then removed from the model
        // directly, while rows of collected invoices go to the deletenewinventry operation. A set
        // is used so a row reached both by selection and by a cascade is deleted once.
        EntryGrid entryGrid = this.getControl("newinventry");
        int[] selectRows = entryGrid.getSelectRows();
        // An empty selection stops with a tip before any cascade or deletion.
        if (selectRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ReplaceInvoiceEdit_3", "fi-ap-formplugin"));
            return;
        }
        Set<Integer> operateDeleteRowIndexList = new HashSet<>(8);
        for (int selectRow : selectRows) {
            operateDeleteRowIndexList.add(selectRow);
        }

        // 主行联动删除子行/子行联动删除主行
        DynamicObjectCollection newInvEntry = this.getModel().getEntryEntity("newinventry");
        // 保存分组的子行id(pid,[ids])、每行的行索引(id,rowIndex)
        Map<Long, Set<Long>> parent4SonRowIdsMap = new HashMap<>(8);
        Map<Long, Integer> row4IndexMap = new HashMap<>(8);
        // One pass builds two lookups: child row ids per parent id, and the current index of every
        // row by id. These let the cascades turn row ids back into grid indexes.
        for (int i = 0; i < newInvEntry.size(); i++) {
            DynamicObject newInvRow = (DynamicObject) newInvEntry.get(i);
            long rowId = newInvRow.getLong("id");
            long pid = newInvRow.getLong("pid");
            if (pid != 0L) {
                // 非主行,先缓存；后续主行联动删除子行需要
                Set<Long> sonRowIds = parent4SonRowIdsMap.getOrDefault(pid, new HashSet<>(8));
                sonRowIds.add(rowId);
                parent4SonRowIdsMap.put(pid, sonRowIds);
            }
            row4IndexMap.put(rowId, i);
        }
        // Cascades are worked out per group. A selected parent pulls in all its children, and a
        // group whose children are all selected pulls in its parent. Example: a parent at index 2
        // has children at 3 and 4. Selecting 2 adds 3 and 4, selecting 3 and 4 adds 2, and
        // selecting only 3 deletes just row 3.
        for (Map.Entry<Long, Set<Long>> entrySet : parent4SonRowIdsMap.entrySet()) {
            Long pid = entrySet.getKey();
            Set<Long> sonRowIds = entrySet.getValue();
            if (operateDeleteRowIndexList.contains(row4IndexMap.get(pid))) {
                // 删除主行联动删除所有子行
                for (Long sonRowId : sonRowIds) {
                    operateDeleteRowIndexList.add(row4IndexMap.get(sonRowId));
                }
            }
            // 删除子行判断；所有子行删除联动删除主行；否则不进行联动删除
            boolean isDeleteAllSon = true;
            for (Long sonRowId : sonRowIds) {
                if (!operateDeleteRowIndexList.contains(row4IndexMap.get(sonRowId))) {
                    isDeleteAllSon = false;
                    break;
                }
            }
            if (isDeleteAllSon) {
                operateDeleteRowIndexList.add(row4IndexMap.get(pid));
            }
        }

        // 来源为发票采集且有发票编号的行通过删除操作处理，其余行直接删除
        Set<Long> collectInvoiceIds = new HashSet<>(8);
        Set<Integer> needDeleteRowIndexList = new HashSet<>(8);
        // Rows whose source type is invoice collection and that have an invoice number are deleted
        // through the operation, which receives their invoice ids as JSON in the invPks variable;
        // on success, afterDoOperation refreshes the bill. All other rows are removed locally.
        for (int selectRow : operateDeleteRowIndexList) {
            DynamicObject newInvRow = (DynamicObject) newInvEntry.get(selectRow);
            long invPk = newInvRow.getLong("n_invid");
            String srcType = newInvRow.getString("n_srctype");
            String invBillNo = newInvRow.getString("n_invbillno");
            if (ReplaceInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(srcType) && !ObjectUtils.isEmpty(invBillNo)) {
                collectInvoiceIds.add(invPk);
            } else {
                needDeleteRowIndexList.add(selectRow);
            }
        }
        if (!needDeleteRowIndexList.isEmpty()) {
            // All indexes were taken from the entry before any removal, so they are passed
            // together in one deleteEntryRows call rather than row by row.
            int[] deleteRowIndexArray = new int[needDeleteRowIndexList.size()];
            int i = 0;
            for (Integer deleteRowIndex : needDeleteRowIndexList) {
                deleteRowIndexArray[i++] = deleteRowIndex.intValue();
            }
            this.getModel().deleteEntryRows("newinventry", deleteRowIndexArray);
        }
        if (!collectInvoiceIds.isEmpty()) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("invPks", JsonUtils.objToJson(collectInvoiceIds));
            OperationResult result = this.getView().invokeOperation("deletenewinventry", operateOption);
            // 断言校验
            OperationHelper.assertResult(result);
        }
    }

    /**
     * 指派发票返回处理
     *
     * @param returnData 返回数据
     */
    private void assignInvoiceCloseCallBack(Object returnData) {
        // Adds the invoices chosen in the assign list to the new entry. Invoices already on a new
        // row are dropped first, and if none remain nothing changes.
        ListSelectedRowCollection rowList = (ListSelectedRowCollection) returnData;
        // 去重(去除已经选择的发票)
        Set<Long> newInvoiceIds = new HashSet<>(16);
        DynamicObjectCollection newInvEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("newinventry");
        // Duplicates are checked against the n_invid of every new row, parent or child; child rows
        // repeat their parent's invoice id.
        Set<Long> hasExistInvoiceIds = newInvEntry.stream().map(newInvRow -> newInvRow.getLong("n_invid")).collect(Collectors.toSet());
        for (ListSelectedRow listSelectedRow : rowList) {
            Long billId = (Long) listSelectedRow.getPrimaryKeyValue();
            if (!hasExistInvoiceIds.contains(billId)) {
                newInvoiceIds.add(billId);
            }
        }
        if (newInvoiceIds.isEmpty()) {
            return;
        }
        // 找到原分录的应付单，将其作为新分录的应付单
        List<Long> finApBillIds = new ArrayList<>(8);
        // 原分录的申请单(仅有一张时回写)
        Map<Long, String> applyBillNoMap = new HashMap<>(8);
        // The payable bills and apply bills named on the old entry become defaults for the new
        // rows. Parent rows carry bill id 0 and are skipped, so bill ids come from ungrouped and
        // child rows. Apply bills are keyed by id, so a repeated bill counts once.
        DynamicObjectCollection oldInvEntry = this.getModel().getEntryEntity("oldinventry");
        for (DynamicObject oldInvRow : oldInvEntry) {
            long finApBillId = oldInvRow.getLong("o_apbillid");
            long applyBillId = oldInvRow.getLong("o_applybillid");
            String applyBillNo = oldInvRow.getString("o_applybillno");
            if (finApBillId != 0L) {
                finApBillIds.add(finApBillId);
            }
            if (applyBillId != 0L) {
                applyBillNoMap.put(applyBillId, applyBillNo);
            }
        }
        // 查询原分录应付单编号
        DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill", "id,billno", new QFilter[]{new QFilter("id", "in", finApBillIds)});
        // 发票关联的预付申请单
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // An invoice found on an audited apply bill of the bill's org is marked as a prepay
        // invoice on every row created for it below.
        Map<Long, DynamicObject> invoice4ApplyBillMap = getInvoice4ApplyBillMap(org.getLong("id"), newInvoiceIds);

        // 直接获取所有的发票
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", getInvoiceSelectors(), new QFilter[]{new QFilter("id", "in", newInvoiceIds)});
        // The source type depends on the isRelationApply flag that openAssignInvoiceView put in
        // the page cache before showing the list.
        String iSrcType = "true".equals(this.getView().getPageCache().get("isRelationApply")) ?
                ReplaceInvSrcTypeEnum.ASSIGNINVOICE.getValue() : ReplaceInvSrcTypeEnum.FINAPASSIGNINVOICE.getValue();
        for (DynamicObject invoice : invoices) {
            // Each invoice gets one top-level row. When the old entry has no payable bills, the
            // row keeps only invoice data and no bill link.
            int index = this.getModel().createNewEntryRow("newinventry");
            DynamicObject newInvRow = (DynamicObject) newInvEntry.get(index);
            newInvRow.set("n_invid", invoice.get("id"));
            newInvRow.set("n_invbillno", invoice.get("billno"));
            // 指派发票生成的新分录的来源类型为[指派发票/关联发票]
            newInvRow.set("n_srctype", iSrcType);
            fillUpNewEntryInvoiceInfo(newInvRow, invoice);

            // 是否是预付申请单的发票
            DynamicObject applyBill = invoice4ApplyBillMap.get(invoice.getLong("id"));
            if (applyBill != null) {
                newInvRow.set("n_isprepayinv", Boolean.TRUE);
            }
            // 为指派的发票赋予应付单
            if (finApBills.isEmpty()) {
                continue;
            }
            // With exactly one old payable bill, the row links to it directly and takes the
            // invoice's unrelated amount as its used amount. With several, one child row per bill
            // is inserted under the top row, each holding that bill's number and id but no used
            // amount. The top row then gets only the joined bill numbers, and its bill id is not
            // set.
            if (finApBills.size() == 1) {
                // 单个应付单时,在行上展示应付单信息
                newInvRow.set("n_apbillno", ((DynamicObject) finApBills.get(0)).getString("billno"));
                newInvRow.set("n_apbillid", ((DynamicObject) finApBills.get(0)).getLong("id"));
                newInvRow.set("n_usedamt", invoice.getBigDecimal("unrelatedamt"));
            } else {
                // 按应付单追加多个子行,主行汇总展示应付单编号
                Set<String> finApBillNos = new HashSet<>(8);
                for (DynamicObject finApBill : finApBills) {
                    // 在主行下插入子行
                    finApBillNos.add(finApBill.getString("billno"));
                    int sonIndex = this.getModel().insertEntryRow("newinventry", index);
                    DynamicObject sonOldInvRow = (DynamicObject) this.getModel().getEntryEntity("newinventry").get(sonIndex);
                    sonOldInvRow.set("n_invid", invoice.get("id"));
                    sonOldInvRow.set("n_invbillno", invoice.get("billno"));
                    // 指派发票生成的新分录的来源类型为[指派发票/关联发票]
                    sonOldInvRow.set("n_srctype", iSrcType);
                    fillUpNewEntryInvoiceInfo(sonOldInvRow, invoice);
                    sonOldInvRow.set("n_apbillno", finApBill.getString("billno"));
                    sonOldInvRow.set("n_apbillid", finApBill.getLong("id"));
                    if (applyBill != null) {
                        sonOldInvRow.set("n_isprepayinv", Boolean.TRUE);
                    }
                }
                String finApBillNosJson = String.join(",", finApBillNos);
                newInvRow.set("n_apbillno", finApBillNosJson.length() > 255 ? finApBillNosJson.substring(0, 255) : finApBillNosJson);
            }
        }
        // 原分录只有一张申请单时,回写到所有新分录
        if (applyBillNoMap.size() == 1) {
            DynamicObjectCollection newinventry = this.getModel().getEntryEntity("newinventry");
            Map.Entry<Long, String> next = (Map.Entry) applyBillNoMap.entrySet().iterator().next();
            for (DynamicObject row : newinventry) {
                row.set("n_applybillid", next.getKey());
                row.set("n_applybillno", next.getValue());
            }
        }

        // 刷新新分录信息
        ReplaceInvoiceHelper.refreshReplaceNewInvEntry(this.getView(), newInvoiceIds, new HashSet(2));
    }

    /**
     * 本次申请单选择F7返回处理
     */
    private void selectApplyCloseCallBack(Object returnData) {
        // The row index comes from the page cache entry written by openSelectApplyPage, and only
        // the first selected row is used. A row with pid 0 takes the apply bill alone. A child row
        // spreads it to every row of its group and to its parent. The new entry is recalculated
        // even if the apply bill was not found.
        int currentIndex = Integer.parseInt(this.getPageCache().get("newinventryindex"));
        ListSelectedRowCollection rowList = (ListSelectedRowCollection) returnData;
        Object applyBillId = rowList.get(0).getPrimaryKeyValue();
        DynamicObject applyBill = QueryServiceHelper.queryOne("ap_payapply", "billno,id", new QFilter[]{new QFilter("id", "=", applyBillId)});
        if (applyBill != null) {
            DynamicObjectCollection newInvEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("newinventry");
            DynamicObject currentRow = (DynamicObject) newInvEntry.get(currentIndex);
            long pid = currentRow.getLong("pid");
            if (pid == 0L) {
                currentRow.set("n_applybillno", applyBill.get("billno"));
                currentRow.set("n_applybillid", applyBill.get("id"));
            } else {
                // 找到相同分组的新分录，选择一个预付申请单，联动选择所有相同的分录
                for (DynamicObject newInvRow : newInvEntry) {
                    if (pid == newInvRow.getLong("pid") || newInvRow.getLong("id") == pid) {
                        newInvRow.set("n_applybillno", applyBill.get("billno"));
                        newInvRow.set("n_applybillid", applyBill.get("id"));
                    }
                }
            }
        }

        // 刷新所有的新分录信息
        ReplaceInvoiceHelper.refreshReplaceNewInvEntry(this.getView());
    }

    /**
     * 本次打开的蓝字发票选择F7返回处理
     */
    private void selectBlueInvoiceCloseCallBack(Object returnData) {
        // Follows the same flow as selectApplyCloseCallBack, but for the blue invoice. The cached
        // row index is read, and the first selection is looked up in ap_invoice. For a child row,
        // every row of its group and its parent receive the invoice's number and id.
        int currentIndex = Integer.parseInt(this.getPageCache().get("newinventryindex"));
        ListSelectedRowCollection rowList = (ListSelectedRowCollection) returnData;
        Object invoiceId = rowList.get(0).getPrimaryKeyValue();
        DynamicObject invoice = QueryServiceHelper.queryOne("ap_invoice", "billno,id", new QFilter[]{new QFilter("id", "=", invoiceId)});
        if (invoice != null) {
            DynamicObjectCollection newInvEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("newinventry");
            DynamicObject currentRow = (DynamicObject) newInvEntry.get(currentIndex);
            long pid = currentRow.getLong("pid");
            if (pid == 0L) {
                currentRow.set("n_blueinvid", invoice.get("id"));
                currentRow.set("n_blueinvno", invoice.get("billno"));
            } else {
                // 找到相同分组的新分录，选择一张发票单，联动选择所有相同的分录
                for (DynamicObject newInvRow : newInvEntry) {
                    if (pid == newInvRow.getLong("pid") || newInvRow.getLong("id") == pid) {
                        newInvRow.set("n_blueinvno", invoice.get("billno"));
                        newInvRow.set("n_blueinvid", invoice.get("id"));
                    }
                }
            }
        }

        // 刷新所有的新分录信息
        ReplaceInvoiceHelper.refreshReplaceNewInvEntry(this.getView());
    }

    /**
     * 原发票出现在[应付单-原发票分录]的应付单集合
     *
     * @return 应付单集合
     */
    private Map<Long, List<DynamicObject>> getInvoice4FinApBillMap(long orgId, Set<Long> oldInvIds) {
        // Finds audited payable bills of the org whose invoice entry references one of the given
        // invoices with a used amount other than zero. The query returns one row per matching
        // invoice line, so results are grouped into a list per invoice id. Example: invoice 100
        // used by AP1 for 40 and AP2 for 60 yields {100: [AP1 row, AP2 row]}, each row carrying
        // id, billno and that line's i_usedamt.
        Map<Long, List<DynamicObject>> invoice4FinApBillMap = new HashMap<>(8);
        QFilter filter = new QFilter("inventry.invid", "in", oldInvIds);
        filter.and("org", "=", orgId);
        filter.and("billstatus", "=", "C");
        // 占用金额不为0
        filter.and("inventry.i_usedamt", "!=", BigDecimal.ZERO);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // When the page was opened with a finapbillid parameter, the search is narrowed to that
        // one bill. The value "0" returns an empty map, so no payable bills are linked.
        if (formShowParameter.getCustomParams().containsKey("finapbillid")) {
            Object finApBillId = formShowParameter.getCustomParam("finapbillid");
            if ("0".equals(finApBillId)) {
                return new HashMap<>(8);
            }
            filter.and("id", "=", Long.parseLong(String.valueOf(finApBillId)));
        }

        DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill", "id,billno,inventry.invid,inventry.i_usedamt", new QFilter[]{filter});
        for (DynamicObject finApBill : finApBills) {
            long invoiceId = finApBill.getLong("inventry.invid");
            List<DynamicObject> finApBillList = invoice4FinApBillMap.getOrDefault(invoiceId, new ArrayList<>(8));
            finApBillList.add(finApBill);
            invoice4FinApBillMap.put(invoiceId, finApBillList);
        }
        return invoice4FinApBillMap;
    }

    /**
     * 发票出现在[申请单-发票信息分录]的已审核申请单集合
     *
     * @param oldInvIds 发票id
     * @return 发票id-申请单
     */
    private Map<Long, DynamicObject> getInvoice4ApplyBillMap(long orgId, Set<Long> oldInvIds) {
        // Finds audited apply bills of the settlement org that list one of the given invoices.
        // Each invoice keeps a single apply bill: if several match, put keeps the last one the
        // query returns.
        Map<Long, DynamicObject> invoice4ApplyBillMap = new HashMap<>(8);
        QFilter filter1 = new QFilter("inventry.invid", "in", oldInvIds);
        filter1.and("settleorg", "=", orgId);
        filter1.and("billstatus", "=", "C");
        DynamicObjectCollection applyBills = QueryServiceHelper.query("ap_payapply", "id,billno,inventry.invid", new QFilter[]{filter1});
        for (DynamicObject applyBill : applyBills) {
            long invoiceId = applyBill.getLong("inventry.invid");
            invoice4ApplyBillMap.put(invoiceId, applyBill);
        }
        return invoice4ApplyBillMap;
    }

    /**
     * 打开[本次申请单]选择列表:
     * 只可选择原分录中的申请单,并缓存当前新分录行索引
     */
    private void openSelectApplyPage() {
        // The list offers only apply bills already named on the old entry and allows a single
        // selection. The current new-entry row index is cached before showForm so that
        // selectApplyCloseCallBack can find the row.
        Set<Long> applyBillIds = new HashSet<>(8);
        DynamicObjectCollection oldInvEntry = this.getModel().getEntryEntity("oldinventry");
        for (DynamicObject oldInvRow : oldInvEntry) {
            applyBillIds.add(oldInvRow.getLong("o_applybillid"));
        }

        int currentRow = this.getModel().getEntryCurrentRowIndex("newinventry");
        ListShowParameter lsp = ShowFormHelper.createShowListForm("ap_payapply", false, 2);
        ListFilterParameter lfp = new ListFilterParameter();
        lfp.setFilter(new QFilter("id", "in", applyBillIds));
        lsp.setListFilterParameter(lfp);
        lsp.setCloseCallBack(new CloseCallBack(this, "selectApplyF7"));
        this.getPageCache().put("newinventryindex", String.valueOf(currentRow));
        this.getView().showForm(lsp);
    }

    /**
     * 打开F7选择红字新发票对应的蓝字发票:
     * 1.仅红字新发票可选择
     * 2.可选范围为原分录中的正数发票
     * 3.排除新分录已经选择的蓝字发票
     */
    private void openSelectBlueInvoicePage() {
        // The current row must not have a positive price-tax total: 100 is refused with a tip,
        // while -100 or 0 goes on. Candidates are the old entry's invoices with a positive total,
        // minus every blue invoice already chosen on any new row, including the current row's own
        // choice. Old child rows repeat their parent's invoice id, and the set keeps each id once.
        int currentRow = this.getModel().getEntryCurrentRowIndex("newinventry");
        // 方向校验
        BigDecimal priceTaxTotal = (BigDecimal) this.getModel().getValue("n_pricetaxtotal", currentRow);
        if (BigDecimal.ZERO.compareTo(priceTaxTotal) < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("只有红字发票才可选择对应蓝票。", "ReplaceInvoiceEdit_4", "fi-ap-formplugin"));
            return;
        }
        // 原分录的正数发票
        Set<Long> invoiceIds = new HashSet<>(8);
        DynamicObjectCollection oldInvEntry = this.getModel().getEntryEntity("oldinventry");
        for (DynamicObject oldInvRow : oldInvEntry) {
            if (BigDecimal.ZERO.compareTo(oldInvRow.getBigDecimal("o_pricetaxtotal")) < 0) {
                // 正数发票
                invoiceIds.add(oldInvRow.getLong("o_invid"));
            }
        }
        DynamicObjectCollection newInvEntry = this.getModel().getEntryEntity("newinventry");
        for (DynamicObject newInvRow : newInvEntry) {
            long blueInvId = newInvRow.getLong("n_blueinvid");
            if (blueInvId != 0L) {
                // 已经选择的蓝字发票,过滤
                invoiceIds.remove(blueInvId);
            }
        }

        // 打开发票单据列表
        ListShowParameter lsp = ShowFormHelper.createShowListForm("ap_invoice", false, 2);
        ListFilterParameter lfp = new ListFilterParameter();
        lfp.setFilter(new QFilter("id", "in", invoiceIds));
        lsp.setListFilterParameter(lfp);
        lsp.setCloseCallBack(new CloseCallBack(this, "selectBlueInvF7"));
        this.getPageCache().put("newinventryindex", String.valueOf(currentRow));
        this.getView().showForm(lsp);
    }

    /**
     * 设置业务日期范围
     * <p>
     * 业务日期 不能小于单据中的所有应付单的[入账日期]和申请单的[审核日期]
     */
    private void setBizDatePropRange() {
        // Payable bill booking dates and apply bill audit dates are both renamed to bizdate so the
        // two data sets can be unioned. Sorted newest first, the first row gives the latest date,
        // which becomes the minimum of the bizdate field. Example: booking dates on the 3rd and
        // the 10th and an audit date on the 7th give a minimum of the 10th. An empty old entry, or
        // no matching bills, leaves the range unchanged.
        DynamicObjectCollection oldInvEntry = this.getModel().getEntryEntity("oldinventry");
        if (oldInvEntry.isEmpty()) {
            return;
        }
        Set<Long> finApBillIds = new HashSet<>(16);
        Set<Long> applyBillIds = new HashSet<>(16);
        for (DynamicObject oldInvRow : oldInvEntry) {
            finApBillIds.add(oldInvRow.getLong("o_apbillid"));
            applyBillIds.add(oldInvRow.getLong("o_applybillid"));
        }
        // 获取最大的入账日期、审核日期
        try (DataSet finApDataSet = QueryServiceHelper.queryDataSet("query_fin_date", "ap_finapbill",
                "bookdate bizdate", new QFilter[]{new QFilter("id", "in", finApBillIds)}, "");
             DataSet applyDataSet = QueryServiceHelper.queryDataSet("query_apply_date", "ap_payapply",
                "auditdate bizdate", new QFilter[]{new QFilter("id", "in", applyBillIds)}, "");
             // 排序后 获取第一个数
             DataSet finishDataSet = finApDataSet.union(applyDataSet).orderBy(new String[]{"bizdate desc"})) {
            if (!finishDataSet.hasNext()) {
                return;
            }
            DateEdit bizDate = (DateEdit) this.getControl("bizdate");
            bizDate.setMinDate(finishDataSet.next().getDate("bizdate"));
        }
    }

    /**
     * 打开选择发票列表:
     * <p>
     * 过滤条件：
     * 1.组织、往来类型、往来户与当前单据一致
     * 2.币别=原分录币别
     * 3.发票状态为0或空
     * 4.状态=已审核
     * 5.原发票已申请预付时，未关联金额=价税合计且业务来源为空；否则未关联金额不为0
     * 6.排除原发票、原应付单关联的发票及新分录已选的发票
     */
    private void openAssignInvoiceView() {
        // Builds the candidate invoice list for assignment. The old entry must hold at least one
        // row, since the currency filter reads its first row. If any old row is a prepay invoice,
        // only invoices whose unrelated amount equals the price-tax total and whose business
        // source is empty or blank qualify; otherwise any nonzero unrelated amount does.
        Object asstactType = this.getModel().getValue("asstacttype");
        DynamicObject asstact = (DynamicObject) this.getModel().getValue("asstact");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");

        ListShowParameter lsp = ShowFormHelper.createShowListForm("ap_invoice", true, 2);
        ListFilterParameter lfp = new ListFilterParameter();

        DynamicObjectCollection oldInvEntry = this.getModel().getEntryEntity("oldinventry");
        // 是否[已申请预付款]的原发票
        boolean isRelationApply = oldInvEntry.stream().anyMatch(row -> row.getBoolean("o_isprepayinv"));

        QFilter qfilter = new QFilter("org", "=", org.getLong("id"));
        // 根据往来类型过滤
        qfilter.and(new QFilter("asstacttype", "=", asstactType));
        // 过滤往来户
        if (AsstactTypeEnum.bd_supplier.getValue().equals(asstactType)) {
            qfilter.and(new QFilter("receivablessupp.masterid", "=", asstact.get("masterid")));
        } else {
            qfilter.and(new QFilter("receivablessupp", "=", asstact.getPkValue()));
        }
        // 过滤币别
        qfilter.and(new QFilter("currency", "=", oldInvEntry.get(0).getLong("o_currency.id")));
        // 发票状态为0或空
        qfilter.and(new QFilter("invoicestatus", "in", new String[]{"0", ""}));
        qfilter.and(new QFilter("billstatus", "=", "C"));
        if (isRelationApply) {
            // [已预付申请] 选择的发票，未关联金额 = 价税合计，业务来源为空
            qfilter.and(QFilter.of("unrelatedamt == pricetaxtotal"));
            qfilter.and(new QFilter("businesssource", "in", Arrays.asList("", " ")));
        } else {
            qfilter.and(new QFilter("unrelatedamt", "!=", BigDecimal.ZERO));
        }
        // 获取符合条件的发票id
        Set<Long> invoiceIds = InvoiceMatchHelper.getInvId(qfilter);

        // Invoices already in play are removed. These are the old invoices (rows with pid 0 are
        // enough, as children repeat them), every invoice on the old payable bills' invoice
        // entries, and the invoices on new top-level rows.
        Set<Long> oldFinApBillIds = new HashSet<>(32);
        for (DynamicObject oldInvRow : oldInvEntry) {
            if (oldInvRow.getLong("pid") == 0L) {
                invoiceIds.remove(oldInvRow.getLong("o_invid"));
            }
            if (oldInvRow.getLong("o_apbillid") != 0L) {
                oldFinApBillIds.add(oldInvRow.getLong("o_apbillid"));
            }
        }
        if (!oldFinApBillIds.isEmpty()) {
            // Each row of this data set is one invoice line of an old payable bill, so invoices
            // already linked to those bills are not offered.
            try (DataSet oldFinApDataSet = QueryServiceHelper.queryDataSet("query_oldfinap", "ap_finapbill", "id,inventry.invid",
                    new QFilter[]{new QFilter("id", "in", oldFinApBillIds)}, "")) {
                for (Row row : oldFinApDataSet) {
                    invoiceIds.remove(row.getLong("inventry.invid"));
                }
            }
        }
        DynamicObjectCollection newInvEntry = this.getModel().getEntryEntity("newinventry");
        for (DynamicObject newInvRow : newInvEntry) {
            if (newInvRow.getLong("pid") == 0L) {
                invoiceIds.remove(newInvRow.getLong("n_invid"));
            }
        }

        lfp.setFilter(new QFilter("id", "in", invoiceIds));
        lsp.setListFilterParameter(lfp);
        lsp.setCustomParam("replaceassign", "true");
        // 回调
        lsp.setCloseCallBack(new CloseCallBack(this, "invoiceAssignF7"));
        // The flag is written before the list opens so that assignInvoiceCloseCallBack can read it
        // and choose the source type.
        this.getView().getPageCache().put("isRelationApply", String.valueOf(isRelationApply));
        this.getView().showForm(lsp);
    }

    /**
     * 加载原、新分录对应的发票，填充发票信息
     */
    private void fillUpOldAndNewEntry() {
        // Loads the invoices of both entries in one query and copies their display fields onto
        // each row through a map keyed by invoice id. Rows whose invoice is not found are left
        // unchanged. updateView then sends both entries to the client.
        Set<Long> allInvoiceIds = new HashSet<>(16);
        DynamicObjectCollection oldInvEntry = this.getModel().getEntryEntity("oldinventry");
        DynamicObjectCollection newInvEntry = this.getModel().getEntryEntity("newinventry");
        // 原发票
        for (DynamicObject oldInvRow : oldInvEntry) {
            allInvoiceIds.add(oldInvRow.getLong("o_invid"));
        }
        // 新发票
        for (DynamicObject newInvRow : newInvEntry) {
            allInvoiceIds.add(newInvRow.getLong("n_invid"));
        }
        if (allInvoiceIds.isEmpty()) {
            return;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load(
                "ap_invoice", getInvoiceSelectors(), new QFilter[]{new QFilter("id", "in", allInvoiceIds)});
        // Invoice ids are primary keys, so each appears once in the result and toMap meets no
        // duplicate keys.
        Map<Long, DynamicObject> invoiceMap = Arrays.stream(invoices).collect(Collectors.toMap(inv -> inv.getLong("id"), Function.identity()));
        // 填充原发票信息
        for (DynamicObject oldInvRow : oldInvEntry) {
            DynamicObject invoice = invoiceMap.get(oldInvRow.getLong("o_invid"));
            if (invoice != null) {
                fillUpOldEntryInvoiceInfo(oldInvRow, invoice);
            }
        }
        // 填充新发票信息
        for (DynamicObject newInvRow : newInvEntry) {
            DynamicObject invoice = invoiceMap.get(newInvRow.getLong("n_invid"));
            if (invoice != null) {
                fillUpNewEntryInvoiceInfo(newInvRow, invoice);
            }
        }
        this.getView().updateView("oldinventry");
        this.getView().updateView("newinventry");
    }

    /**
     * 根据发票填充单据对应的值
     */
    private void fillUpModelValue() {
        // Runs only for a new bill in status "A" that was opened with an oldinvids parameter
        // holding a JSON array of invoice ids. The old entry is cleared and rebuilt with one
        // top-level row per invoice. Org, counterparty type and counterparty are then taken from
        // the first loaded invoice.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        Object billStatus = this.getModel().getValue("billstatus");
        // 新增并处于新增状态
        if (OperationStatus.ADDNEW == status && "A".equals(billStatus)
                && !ObjectUtils.isEmpty(formShowParameter.getCustomParams().get("oldinvids"))) {
            DynamicObject org = null;
            // The parameter is parsed into a Set, so duplicate ids collapse.
            Set<Long> oldInvIds = (Set<Long>) JsonUtils.jsonToObj((String) formShowParameter.getCustomParam("oldinvids"), Set.class);
            DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", getInvoiceSelectors(), new QFilter[]{new QFilter("id", "in", oldInvIds)});
            if (ObjectUtils.isEmpty(invoices)) {
                return;
            }
            // The first loaded invoice decides the org used for both lookups and for the header.
            org = invoices[0].getDynamicObject("org");
            long orgId = org.getLong("id");
            // (1)根据选择的原发票，带回发票对应的收票单、预付申请单
            Map<Long, List<DynamicObject>> invoice4FinApBillMap = getInvoice4FinApBillMap(orgId, oldInvIds);
            Map<Long, DynamicObject> invoice4ApplyBillMap = getInvoice4ApplyBillMap(orgId, oldInvIds);

            // (2)逐个填写发票信息; 如果一个发票存在多个应付单那么将会将发票明细分多行
            DynamicObjectCollection oldInvEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("oldinventry");
            // The entry is cleared first, so the rows built below are the only ones.
            oldInvEntry.clear();
            for (DynamicObject invoice : invoices) {
                long oldInvId = invoice.getLong("id");
                // 当前原应付分录行
                int index = this.getModel().createNewEntryRow("oldinventry");
                DynamicObject oldInvRow = (DynamicObject) oldInvEntry.get(index);
                List<DynamicObject> oldInvRows = new ArrayList<>(4);
                oldInvRows.add(oldInvRow);

                oldInvRow.set("o_invbillno", invoice.get("billno"));
                oldInvRow.set("o_invid", oldInvId);
                // 填充原应付分录票号信息
                fillUpOldEntryInvoiceInfo(oldInvRow, invoice);
                // 存在应付单
                List<DynamicObject> finApBills = invoice4FinApBillMap.get(oldInvId);
                // An invoice used by several payable bills gets a child row per bill, while a
                // single bill is linked on the row itself. Example: invoice 100 used by AP1 for 40
                // and AP2 for 60 gives a top row with "AP1,AP2" in set order, a used amount of 100
                // and no bill id, plus two child rows with their own bill id and amount. With no
                // payable bill, the row keeps only invoice data.
                if (!ObjectUtils.isEmpty(finApBills)) {
                    if (finApBills.size() > 1) {
                        Set<String> finApBillNos = new HashSet<>(8);
                        // 应付单的使用金额之和
                        BigDecimal totalUsedAmt = BigDecimal.ZERO;
                        // 存在多个应付单，则每个应付单另起一个子行
                        for (DynamicObject finApBill : finApBills) {
                            // 在主行下插入子行
                            int sonIndex = this.getModel().insertEntryRow("oldinventry", index);
                            DynamicObject sonOldInvRow = (DynamicObject) oldInvEntry.get(sonIndex);
                            oldInvRows.add(sonOldInvRow);
                            finApBillNos.add(finApBill.getString("billno"));
                            totalUsedAmt = totalUsedAmt.add(finApBill.getBigDecimal("inventry.i_usedamt"));
                            sonOldInvRow.set("o_apbillno", finApBill.getString("billno"));
                            sonOldInvRow.set("o_apbillid", finApBill.getLong("id"));
                            sonOldInvRow.set("o_usedamt", finApBill.getBigDecimal("inventry.i_usedamt"));
                            sonOldInvRow.set("o_invbillno", invoice.get("billno"));
                            sonOldInvRow.set("o_invid", oldInvId);
                            // 填充子行的原发票信息
                            fillUpOldEntryInvoiceInfo(sonOldInvRow, invoice);
                        }
                        // 分组应付单编号
                        String finApBillNosJson = String.join(",", finApBillNos);
                        // 对分录的使用金额、应付单信息赋值
                        oldInvRow.set("o_apbillno", finApBillNosJson.length() > 255 ? finApBillNosJson.substring(0, 255) : finApBillNosJson);
                        oldInvRow.set("o_usedamt", totalUsedAmt);
                    } else {
                        oldInvRow.set("o_apbillno", finApBills.get(0).getString("billno"));
                        oldInvRow.set("o_apbillid", finApBills.get(0).getLong("id"));
                        oldInvRow.set("o_usedamt", finApBills.get(0).getBigDecimal("inventry.i_usedamt"));
                    }
                }
                DynamicObject applyBill = invoice4ApplyBillMap.get(oldInvId);
                // 因为一个发票可能对应多个应付单(多行)，故而需要对应的多行赋值
                if (!ObjectUtils.isEmpty(applyBill)) {
                    for (DynamicObject row : oldInvRows) {
                        row.set("o_applybillno", applyBill.get("billno"));
                        row.set("o_applybillid", applyBill.getLong("id"));
                        row.set("o_isprepayinv", Boolean.TRUE);
                    }
                }
            }
            this.getView().updateView("oldinventry");

            // (3)填写主信息
            this.getModel().setValue("org", org);
            // Counterparty type and counterparty also come from the first invoice.
            this.getModel().setValue("asstacttype", invoices[0].get("asstacttype"));
            this.getModel().setValue("asstact", invoices[0].get("receivablessupp"));

            // (4)清除传参信息，取消数据变更
            formShowParameter.getCustomParams().remove("oldinvids");
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 填充旧分录的票号信息
     *
     * @param oldInvRow 旧分录行dy
     * @param invoice   原发票信息
     */
    private void fillUpOldEntryInvoiceInfo(DynamicObject oldInvRow, DynamicObject invoice) {
        // Copies the invoice's display fields onto an old-entry row. Each field read here must be
        // among getInvoiceSelectors, which every load that passes invoices here uses. The tax rate
        // is computed by InvoiceCollectHelper rather than copied.
        oldInvRow.set("o_invoicetypef7", invoice.get("invoicetypef7"));
        oldInvRow.set("o_currency", invoice.get("currency"));
        oldInvRow.set("o_invoicecode", invoice.get("invoicecode"));
        oldInvRow.set("o_invoiceno", invoice.get("invoiceno"));
        oldInvRow.set("o_issuedate", invoice.get("issuedate"));
        oldInvRow.set("o_receivedate", invoice.get("receivedate"));
        oldInvRow.set("o_buyername", invoice.get("buyername"));
        oldInvRow.set("o_asstactname", invoice.get("asstactname"));
        oldInvRow.set("o_amount", invoice.get("amount"));
        oldInvRow.set("o_tax", invoice.get("tax"));
        oldInvRow.set("o_pricetaxtotal", invoice.get("pricetaxtotal"));
        oldInvRow.set("o_istaxdeduction", invoice.get("istaxdeduction"));
        oldInvRow.set("o_invoicestatus", invoice.get("invoicestatus"));
        oldInvRow.set("o_serialno", invoice.get("serialno"));
        oldInvRow.set("o_taxrate", InvoiceCollectHelper.calculateTaxRate(invoice));
        oldInvRow.set("o_remark", invoice.get("remark"));
    }

    /**
     * 填充新分录的票号信息
     *
     * @param newInvRow 新分录行
     * @param invoice   发票信息
     */
    private void fillUpNewEntryInvoiceInfo(DynamicObject newInvRow, DynamicObject invoice) {
        // Does the same as fillUpOldEntryInvoiceInfo, but for the n_ fields of a new-entry row.
        // Keeping both lists in step keeps old and new rows showing the same columns.
        newInvRow.set("n_invoicetypef7", invoice.get("invoicetypef7"));
        newInvRow.set("n_currency", invoice.get("currency"));
        newInvRow.set("n_invoicecode", invoice.get("invoicecode"));
        newInvRow.set("n_invoiceno", invoice.get("invoiceno"));
        newInvRow.set("n_issuedate", invoice.get("issuedate"));
        newInvRow.set("n_receivedate", invoice.get("receivedate"));
        newInvRow.set("n_buyername", invoice.get("buyername"));
        newInvRow.set("n_asstactname", invoice.get("asstactname"));
        newInvRow.set("n_amount", invoice.get("amount"));
        newInvRow.set("n_tax", invoice.get("tax"));
        newInvRow.set("n_pricetaxtotal", invoice.get("pricetaxtotal"));
        newInvRow.set("n_istaxdeduction", invoice.get("istaxdeduction"));
        newInvRow.set("n_invoicestatus", invoice.get("invoicestatus"));
        newInvRow.set("n_serialno", invoice.get("serialno"));
        newInvRow.set("n_taxrate", InvoiceCollectHelper.calculateTaxRate(invoice));
        newInvRow.set("n_remark", invoice.get("remark"));
    }

    /**
     * 获取发票的查询字段
     *
     * @return 字段
     */
    private String getInvoiceSelectors() {
        // Field list for every ap_invoice load in this plugin. Besides the display fields, it
        // supplies org, asstacttype and receivablessupp for the header in fillUpModelValue, and
        // unrelatedamt for assigned rows. A field read from a loaded invoice but absent here would
        // not be loaded.
        return "id,billno,receivablessupp,asstacttype,currency,org," +
                "invoicetypef7,invoicecode,invoiceno,issuedate,receivedate,buyername,asstactname," +
                "amount,tax,pricetaxtotal,istaxdeduction,invoicestatus,serialno,remark,taxrate,unrelatedamt";
    }
}
