/*
 * Lists accounts-payable invoices under match-status tabs on a workbench card, draws a pie chart
 * of the counts per status, counts abnormal invoices, and runs toolbar actions on the selected
 * invoices. Every query filter is built from fields on the parent view's model: orgs, dates,
 * counterparty type and ids, invoice number and code, and a serialized filter scheme.
 * fillInvoiceData is the central refresh; it runs after new data is created and on each tab
 * switch, queries the invoices once, and passes that one collection to the chart, the abnormal
 * counter, the list filter and the automatic tab jump. A toolbar click first passes
 * beforeItemClick, which requires a selection and checks per-org permissions, and only then
 * reaches itemClick for dispatch. An invoice with match status "2" is treated as matching instead
 * of matched when one of its linked match records has bill status "A" or "B", a lookup done by
 * getInvoiceMatchByInvoiceId and isPartMatchStatus.
 */
package kd.fi.ap.formplugin.invoicematchv2.console;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.pluginnew.GridCardPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;
import kd.fi.ap.enums.MatchStatusEnum;
import kd.fi.ap.formplugin.invoicematchv2.helper.InvoiceMatchJumpHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * @desc  发票数据工作台卡片列表插件
 */
public class InvoiceDataWorkBenchCardListPlugin extends GridCardPlugin implements TabSelectListener, HyperLinkClickListener {

    /**
     * Only the toolbar permission check writes to this logger, recording the per-org permission
     * map it computed.
     */
    private static final Log logger = LogFactory.getLog(InvoiceDataWorkBenchCardListPlugin.class);

    /**
     * Registers this plugin as the select listener of the "tabap" tab so that tabSelected runs on
     * every tab switch; the null check lets initialization finish on a form that has no such tab.
     */
    @Override
    public void initialize() {
        super.initialize();
        Tab tab = this.getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    /**
     * Wires each event source to its handler: toolbar items go to beforeItemClick and itemClick,
     * the chart and the "viewdetail" control go to click, and hyperlinks in the invoice list go to
     * hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        // 添加按钮监听
        this.addItemClickListeners("optoolbarap");
        this.addClickListeners("piechartap", "viewdetail", "billno");

        // 列表超链接监听
        BillList billList = this.getView().getControl("billlistap");
        billList.addHyperClickListener(this);
    }

    /**
     * Runs before itemClick, and cancelling the event here stops itemClickHandle from running at
     * all. Every toolbar item, including submit and audit, needs at least one selected row; only
     * the match-related keys then go on to the per-org permission check.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // 获取选中的数据
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        // 未获选中数据时，弹出提示
        if (ObjectUtils.isEmpty(pks)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "InvoieDataWorkBenchCardListPlugin_21", "fi-ap-formplugin"));
            evt.setCancel(true);
            return;
        }
        // The permission check can cancel the event as well; keys it does not list pass through
        // unchanged.
        this.itemClickCheckPermisson(itemKey, evt);
    }

    /**
     * On first load there is no tab event yet, so the button set and the list are prepared here
     * for whichever tab is current when the form opens.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Tab tab = this.getControl("tabap");
        String currentTabKey = tab.getCurrentTab();
        this.setOpBarVisible(currentTabKey);
        this.fillInvoiceData(currentTabKey);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * A chart click selects a tab: the clicked slice name is matched by prefix against each
     * status's display name, and the status number returned for that status is used as the tab key
     * to activate. A null name, or a name that matches no status, ends the handler there. Control
     * clicks then dispatch on the source control's key.
     */
    @Override
    public void click(EventObject evt) {
        if (evt instanceof ChartClickEvent) {
            ChartClickEvent clk = (ChartClickEvent) evt;
            String name = clk.getName();
            if (name == null) {
                return;
            }
            String matchstatus;
            // The three prefix tests run in order, and the first one that matches wins, so a name
            // that starts with two of the display names picks the earlier one.
            if (name.startsWith(MatchStatusEnum.MATCHED.getName())) {
                matchstatus = MatchStatusEnum.MATCHED.getStatusNum();
            } else if (name.startsWith(MatchStatusEnum.MATCHING.getName())) {
                matchstatus = MatchStatusEnum.MATCHING.getStatusNum();
            } else if (name.startsWith(MatchStatusEnum.UNMATCH.getName())) {
                matchstatus = MatchStatusEnum.UNMATCH.getStatusNum();
            } else {
                return;
            }
            Tab tab = this.getView().getControl("tabap");
            tab.activeTab(matchstatus);
        }
        Control source = (Control) evt.getSource();
        // The key is lower-cased before the switch, so "viewdetail" matches whatever case the
        // control key is stored in.
        String key = source.getKey().toLowerCase();
        switch (key) {
            case "viewdetail":
                // Rebuilds the same two filters that fillInvoiceData uses, but passes them as two
                // separate entries in the filter array instead of ANDing them into one filter.
                QFilter commonFilter = getCommonFilter();
                QFilter schemeFilter = getSchemeFilter();
                // 获取发票数据列表
                DynamicObjectCollection invoiceColl = QueryServiceHelper.query("ap_invoice", "id,billno,matchstatus,invoicestatus"
                        , new QFilter[]{commonFilter, schemeFilter});
                // One query fetches the match-record bill statuses for all listed invoices up
                // front, so the loop below can test each row for partial matching without querying
                // again.
                Map<Long, Set<String>> invoiceIdAndInvMatchBillStatusMap = this.getInvoiceMatchByInvoiceId(invoiceColl);
                List<Long> abnormalBillIdList = new ArrayList<>(8);
                for (DynamicObject row : invoiceColl) {
                    String invoiceStatus = row.getString("invoicestatus");
                    String matchStatus = row.getString("matchstatus");
                    Set<String> billStatus = invoiceIdAndInvMatchBillStatusMap.get(row.getLong("id"));
                    // 不符合查看异常数据的条件
                    if (!"1".equals(matchStatus)
                            && !this.isPartMatchStatus(billStatus, matchStatus)
                            || "".equals(invoiceStatus) || "0".equals(invoiceStatus)) {
                        continue;
                    }
                    // 查看异常
                    abnormalBillIdList.add(row.getLong("id"));
                }
                // When no row qualifies, nothing opens and no message is shown.
                if (ObjectUtils.isEmpty(abnormalBillIdList)) {
                    return;
                }
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId("ap_invoice");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The qualifying invoice ids reach the opened invoice list only through the
                // "invoiceids" custom parameter.
                parameter.setCustomParam("invoiceids", abnormalBillIdList);
                this.getView().showForm(parameter);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the selection again at click time; beforeItemClick has already cancelled the event
     * when nothing was selected.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // 获取选中的数据
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        this.itemClickHandle(itemKey, pks);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    /**
     * Reacts only to the "dodeal" operation and works on the focused row of the abnormal-data
     * list, not on the main invoice list.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if ("dodeal".equals(key)) {
            BillList billList = this.getView().getControl("abnormaldatalistap");
            // The focused primary key is cast to Long, so that list must use long primary keys for
            // this cast to succeed.
            Long focusRowPkId = (Long) billList.getFocusRowPkId();
            // 根据发票id查询发票匹配单
            DynamicObjectCollection invoice = QueryServiceHelper.query(InvoiceMatchConst.ENTITY()
                    , "id", new QFilter[]{new QFilter("invoice_e.id_i", "=", focusRowPkId)});
            if (invoice.size() == 0) {
                String message = ResManager.loadKDString("无发票匹配记录。",
                        "InvoieDataWorkBenchCardListPlugin_9", "fi-ap-formplugin");
                this.getView().showTipNotification(message);
            } else {
                // 打开发票匹配单
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId(InvoiceMatchConst.ENTITY());
                // 设置表单操作状态
                billShowParameter.setStatus(OperationStatus.EDIT);
                // 表单在新页签中打开显示
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // If an invoice is linked to several match records, only the first row the query
                // returns is opened.
                long matchRecordId = invoice.get(0).getLong("id");
                billShowParameter.setPkId(matchRecordId);
                this.getView().showForm(billShowParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

    }

    /**
     * Each tab switch activates the tab, swaps the visible buttons, then re-queries everything, so
     * the chart, the tab counts and the list always reflect current data.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        Tab tab = this.getControl("tabap");
        tab.activeTab(tabKey);
        this.setOpBarVisible(tabKey);
        this.fillInvoiceData(tabKey);
    }

    /**
     * Only the "billno" column reacts. It opens the invoice in read-only mode, and the invoice is
     * taken from the list's focused row.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if ("billno".equals(fieldName)) {
            BillList billList = this.getView().getControl("billlistap");
            Long focusRowPkId = (Long) billList.getFocusRowPkId();
            // 打开发票单
            BillShowParameter param = new BillShowParameter();
            param.setPkId(focusRowPkId);
            param.setStatus(OperationStatus.VIEW);
            // 表单在新页签中打开显示
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId("ap_invoice");
            this.getView().showForm(param);
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
    }

    /**
     * @desc 功能权限拦截
     */
    private void itemClickCheckPermisson(String itemKey, BeforeItemClickEvent evt) {
        switch (itemKey) {
            case "gomatch":
            case "continuematch":
            case "deletematchrecord":
            case "viewmatchrecord":
            case "manualpushap":
            case "viewap":
            case "cancelmatch":
                DynamicObjectCollection orgs = (DynamicObjectCollection) this.getView().getParentView().getModel().getValue("orgs");
                if (ObjectUtils.isEmpty(orgs)) {
                    return;
                }
                Set<Long> idSet = new HashSet<>(orgs.size());
                Map<Long, String> orgIdNameMap = new HashMap<>(orgs.size());
                for (DynamicObject org : orgs) {
                    // Each org row holds its base data under "fbasedataid"; the id-to-name map
                    // lets a denied org id be turned back into a name for the message.
                    DynamicObject baseData = org.getDynamicObject("fbasedataid");
                    long orgId = baseData.getLong("id");
                    String orgName = baseData.getString("name");
                    orgIdNameMap.put(orgId, orgName);
                    idSet.add(orgId);
                }
                Map<Long, Boolean> orgPermissionMap = this.getOrgPermission(itemKey, idSet);
                logger.info("InvoiceDataWorkBenchCardListPlugin itemClickCheckPermisson orgPermissionMap is " + orgPermissionMap);
                StringBuilder str = new StringBuilder();
                for (Map.Entry<Long, Boolean> entry : orgPermissionMap.entrySet()) {
                    Boolean noPermission = entry.getValue();
                    // A false value marks an org for which the current user lacks the permission
                    // checked for this key.
                    if (!noPermission) {
                        String orgName = orgIdNameMap.get(entry.getKey());
                        str.append(this.getPermissionMessage(orgName, itemKey));
                    }
                }
                String permissionMessage = str.toString();
                if (StringUtils.isNotBlank(permissionMessage)) {
                    // Every message line ends with "\n", so cutting at the last "\n" drops only
                    // the trailing newline; for two denied orgs the text shown is "line1\nline2".
                    this.getView().showTipNotification(permissionMessage.substring(0, permissionMessage.lastIndexOf("\n")), 3000);
                    evt.setCancel(true);
                }
            default:
        }
    }

    /**
     * @desc 操作事件
     */
    private void itemClickHandle(String itemKey, Object[] pks) {
        BillList billList = this.getView().getControl("billlistap");
        switch (itemKey) {
            case "submit":
                OperationResult operationResult = OperationServiceHelper.executeOperate("submit",
                        "ap_invoice", pks, OperateOption.create());
                OperationHelper.assertResult(operationResult);
                billList.refresh();
                break;
            case "unsubmit":
                operationResult = OperationServiceHelper.executeOperate("unsubmit",
                        "ap_invoice", pks, OperateOption.create());
                OperationHelper.assertResult(operationResult);
                billList.refresh();
                break;
            case "audit":
                operationResult = OperationServiceHelper.executeOperate("audit",
                        "ap_invoice", pks, OperateOption.create());
                OperationHelper.assertResult(operationResult);
                billList.refresh();
                break;
            case "unaudit":
                operationResult = OperationServiceHelper.executeOperate("unaudit",
                        "ap_invoice", pks, OperateOption.create());
                OperationHelper.assertResult(operationResult);
                billList.refresh();
                break;
            case "gomatch":
                // Copying the ids into a set drops duplicate ids before the match page is opened.
                Set<Object> pkSet = new HashSet<>(pks.length);
                pkSet.addAll(Arrays.asList(pks));
                // 打开【发票匹配】
                InvoiceMatchJumpHelper.openInvoiceMatch(pkSet, this.getView());
                break;
            case "continuematch":
            case "deletematchrecord":
            case "viewmatchrecord":
                // These three actions work on exactly one invoice; any other count shows a tip and
                // does nothing else.
                if (pks.length != 1) {
                    String message = String.format(ResManager.loadKDString("请选择一条数据。",
                            "InvoieDataWorkBenchCardListPlugin_8", "fi-ap-formplugin"));
                    this.getView().showTipNotification(message);
                    break;
                }
                // The primary key is cast to Long before unboxing, so the list's primary keys must
                // be Long values.
                long invId = (Long) pks[0];
                // 根据发票id查询发票匹配单
                DynamicObjectCollection invoice = QueryServiceHelper.query(InvoiceMatchConst.ENTITY()
                        , "id", new QFilter[]{new QFilter("invoice_e.id_i", "=", invId)});
                if (invoice.size() == 0) {
                    String message = ResManager.loadKDString("无发票匹配记录。",
                            "InvoieDataWorkBenchCardListPlugin_9", "fi-ap-formplugin");
                    this.getView().showTipNotification(message);
                    // Returning here has the same effect as breaking, because nothing follows the
                    // switch.
                    return;
                } else {
                    // 打开发票匹配单
                    BillShowParameter billShowParameter = new BillShowParameter();
                    billShowParameter.setFormId(InvoiceMatchConst.ENTITY());
                    // 设置表单操作状态
                    billShowParameter.setStatus(OperationStatus.EDIT);
                    // 表单在新页签中打开显示
                    billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    long matchRecordId = invoice.get(0).getLong("id");
                    Map<String, Object> customParams = new HashMap<>();
                    // Passes "isvisiblebutton" as false only for deletematchrecord and as true for
                    // the other two keys; the opened match form reads it as a custom parameter.
                    boolean isVisible = !"deletematchrecord".equals(itemKey);
                    customParams.put("isvisiblebutton", isVisible);
                    billShowParameter.setCustomParams(customParams);
                    billShowParameter.setPkId(matchRecordId);
                    this.getView().showForm(billShowParameter);
                }
                break;
            case "manualpushap":
                // Match records are found through their invoice entry field, so one query covers
                // every selected invoice.
                DynamicObjectCollection queryInvoiceMatch = QueryServiceHelper.query(InvoiceMatchConst.ENTITY(), "id"
                        , new QFilter[]{new QFilter("invoice_e.id_i", "in", pks)});
                // Collecting into a set keeps each match record id only once, even when the query
                // returns the same record on several rows.
                Set<Long> idSet = queryInvoiceMatch.stream().map(a -> a.getLong("id")).collect(Collectors.toSet());
                OperateOption manualPushApOp = OperateOption.create();
                // Sets the variable invoiceMatchWorkBench to "manualpushap" on the option, so the
                // confirmfinap operation can read it.
                manualPushApOp.setVariableValue("invoiceMatchWorkBench", "manualpushap");
                OperationResult result = OperationServiceHelper.executeOperate("confirmfinap",
                        "ap_invoicematch", idSet.toArray(new Object[0]), manualPushApOp);
                // 结果提示
                if (result.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("手工确认应付成功。","InvoieDataWorkBenchCardListPlugin_10", "fi-ap-formplugin"));
                } else {
                    // On success only a notice is shown; on failure the result is handed to
                    // OperationHelper.assertResult.
                    OperationHelper.assertResult(result);
                }
                break;
            case "cancelmatch":
                queryInvoiceMatch = QueryServiceHelper.query(InvoiceMatchConst.ENTITY(), "id"
                        , new QFilter[]{new QFilter("invoice_e.id_i", "in", pks)});
                idSet = queryInvoiceMatch.stream().map(a -> a.getLong("id")).collect(Collectors.toSet());
                OperateOption operateOption = OperateOption.create();
                // Here the same option variable carries "true", which distinguishes this unaudit
                // call from the manual push above.
                operateOption.setVariableValue("invoiceMatchWorkBench", "true");
                operationResult = OperationServiceHelper.executeOperate("unaudit", "ap_invoicematch",
                        idSet.toArray(new Object[0]), operateOption);
                // 结果提示
                if (operationResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("取消匹配成功。",
                            "InvoieDataWorkBenchCardListPlugin_22", "fi-ap-formplugin"));
                } else {
                    OperationHelper.assertResult(operationResult);
                }
                break;
            case "viewap":
                // 查看应付
                Long[] invPks = Arrays.stream(pks).map(pk -> (Long) pk).toArray(Long[]::new);
                // Gets the ids of ap_finapbill records linked downstream from the selected
                // invoices; the query below then keeps only those whose isinvoicematch is true.
                Set<Long> targetFinApIds = BOTPHelper.loadDirtTargetBillIds("ap_invoice", invPks, "ap_finapbill");
                Set<Long> finApBillIds = new HashSet<>(8);
                DataSet targetFinAps = QueryServiceHelper.queryDataSet("invmatch_viewfinap", "ap_finapbill"
                        , "id,isinvoicematch", new QFilter[]{new QFilter("id", "in", targetFinApIds),
                                new QFilter("isinvoicematch", "=", Boolean.TRUE) }, "id");
                for (Row targetFinAp : targetFinAps) {
                    finApBillIds.add(targetFinAp.getLong("id"));
                }
                // The DataSet is closed once it has been read into the id set, releasing it before
                // any form is shown.
                targetFinAps.close();
                // No payable shows a tip, more than one opens a list filtered to their ids, and
                // exactly one opens that bill directly.
                if (finApBillIds.isEmpty()) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("未查到财务应付单，请先“确认应付”。", "InvoiceMatchEdit_14","fi-ap-formplugin"));
                } else if (finApBillIds.size() > 1) {
                    ListShowParameter parameter = new ListShowParameter();
                    parameter.setBillFormId("ap_finapbill");
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    ListFilterParameter param = new ListFilterParameter();
                    param.setFilter(new QFilter("id", "in", finApBillIds));
                    parameter.setListFilterParameter(param);
                    // Adds the custom parameter "checkKeyById" set to true on the payable list
                    // being opened.
                    parameter.setCustomParam("checkKeyById", Boolean.TRUE);
                    this.getView().showForm(parameter);
                } else {
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setFormId("ap_finapbill");
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    parameter.setPkId(finApBillIds.iterator().next());
                    this.getView().showForm(parameter);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * @desc 设置操作按钮显示
     */
    private void setOpBarVisible(String tabKey) {
        switch (tabKey) {
            case "unmatch":
                this.getView().setVisible(Boolean.TRUE, "gomatch");
                this.getView().setVisible(Boolean.TRUE, "submit");
                this.getView().setVisible(Boolean.TRUE, "audit");
                this.getView().setVisible(Boolean.FALSE, "continuematch");
                this.getView().setVisible(Boolean.FALSE, "deletematchrecord");
                this.getView().setVisible(Boolean.FALSE, "cancelmatch");
                this.getView().setVisible(Boolean.FALSE, "manualpushap");
                this.getView().setVisible(Boolean.FALSE, "viewap");
                this.getView().setVisible(Boolean.FALSE, "viewmatchrecord");
                break;
            case "matching":
                this.getView().setVisible(Boolean.FALSE, "gomatch");
                this.getView().setVisible(Boolean.FALSE, "submit");
                this.getView().setVisible(Boolean.FALSE, "audit");
                this.getView().setVisible(Boolean.TRUE, "continuematch");
                this.getView().setVisible(Boolean.TRUE, "deletematchrecord");
                this.getView().setVisible(Boolean.FALSE, "cancelmatch");
                this.getView().setVisible(Boolean.FALSE, "manualpushap");
                this.getView().setVisible(Boolean.FALSE, "viewap");
                this.getView().setVisible(Boolean.FALSE, "viewmatchrecord");
                break;
            case "matched":
                this.getView().setVisible(Boolean.FALSE, "gomatch");
                this.getView().setVisible(Boolean.FALSE, "submit");
                this.getView().setVisible(Boolean.FALSE, "audit");
                this.getView().setVisible(Boolean.FALSE, "continuematch");
                this.getView().setVisible(Boolean.FALSE, "deletematchrecord");
                this.getView().setVisible(Boolean.TRUE, "cancelmatch");
                this.getView().setVisible(Boolean.TRUE, "manualpushap");
                this.getView().setVisible(Boolean.TRUE, "viewap");
                this.getView().setVisible(Boolean.TRUE, "viewmatchrecord");
                break;
            default:
                break;
        }
    }

    /**
     * @desc 填充发票数据
     */
    private void fillInvoiceData(String tabKey) {
        QFilter commonFilter = this.getCommonFilter();
        // and() adds the scheme condition to commonFilter itself, so the single filter in the
        // array carries both conditions.
        commonFilter.and(this.getSchemeFilter());
        // 获取发票数据列表
        DynamicObjectCollection coll = QueryServiceHelper.query("ap_invoicequery", "ap_invoice" , "id,billno,matchstatus,invoicestatus"
                , new QFilter[]{commonFilter}, "id");
        this.dealMatchExecuteDataChart(coll);
        this.dealMatchAbnormalDataChart(coll);
        this.setListData(tabKey, coll);
        this.invCodeWithInvNoQueryJumpTap(coll);
    }

    /**
     * @desc 通过发票号或者发票代码查询时，需要自动跳转到对应的页签
     */
    private void invCodeWithInvNoQueryJumpTap(DynamicObjectCollection coll) {
        // 查询时，如果查询条件中包含发票号码或代码，跳转到对应的页签
        if(coll==null || coll.size()==0 ){
            return;
        }
        IDataModel parentModel = this.getView().getParentView().getModel();
        String invoiceCode = (String) parentModel.getValue("invoicecode");
        String invoiceNo = (String) parentModel.getValue("invoiceno");
        if (StringUtils.isNotBlank(invoiceCode) || StringUtils.isNotBlank(invoiceNo)) {
            Map<Long, Set<String>> invoiceAndInvMatchBillStatusMap = this.getInvoiceMatchByInvoiceId(coll);
            Set<String> invMatchStatusSet = invoiceAndInvMatchBillStatusMap.get(coll.get(0).getLong("id"));
            String matchStatus = coll.get(0).getString("matchstatus");
            String statusNum = MatchStatusEnum.getStatusNum(matchStatus);
            if("2".equals(matchStatus)){
                boolean partMatchStatus = this.isPartMatchStatus(invMatchStatusSet, matchStatus);
                if(partMatchStatus){
                    statusNum  = MatchStatusEnum.getStatusNum("1");
                }
            }
            Tab tab = this.getView().getControl("tabap");
            tab.activeTab(statusNum);
        }
    }

    /**
     * @desc 绘制数据看板
     */
    private void dealMatchExecuteDataChart(DynamicObjectCollection coll) {
        // 缓存未匹配、匹配中、已匹配单据编号
        Set<String> unMatchBillNos = new HashSet<>(coll.size());
        Set<String> matchingBillNos = new HashSet<>(coll.size());
        Set<String> matchedBillNos = new HashSet<>(coll.size());
        Map<Long, Set<String>> invoiceIdAndInvMatchBillStatusMap = this.getInvoiceMatchByInvoiceId(coll);
        for (DynamicObject row : coll) {
            String matchstatus1 = row.getString("matchstatus");
            // 未匹配
            if ("0".equals(matchstatus1)) {
                unMatchBillNos.add(row.getString("billno"));
            }
            Set<String> invoiceMatcBillStatusSet = invoiceIdAndInvMatchBillStatusMap.get(row.getLong("id"));
            // 匹配中
            if ("1".equals(matchstatus1)
                    || this.isPartMatchStatus(invoiceMatcBillStatusSet, matchstatus1)) {
                matchingBillNos.add(row.getString("billno"));
            }
            // True here means the invoice is fully matched: status "2" with no linked record in
            // status "A" or "B".
            boolean isPartStatus = "2".equals(matchstatus1) && !this.isPartMatchStatus(invoiceMatcBillStatusSet, matchstatus1);
            if (isPartStatus) {
                // 已匹配
                matchedBillNos.add(row.getString("billno"));
            }
        }
        Map<String, Integer> dataCountGroupMatchStatus = new HashMap<>(3);
        dataCountGroupMatchStatus.put("unmatch", unMatchBillNos.size());
        dataCountGroupMatchStatus.put("matching", matchingBillNos.size());
        dataCountGroupMatchStatus.put("matched", matchedBillNos.size());
        PieChart pieChart = this.getControl("piechartap");
        this.drawChart(pieChart, dataCountGroupMatchStatus);
        Tab tab = this.getControl("tabap");
        List<Control> tabPages = tab.getItems();
        // Each tab caption becomes the status name followed by the count in brackets, such as
        // "name(3)". The count is looked up by the tab key, so it only matches for the keys
        // unmatch, matching and matched.
        for (Control tabPage : tabPages) {
            TabPage tabP = (TabPage) tabPage;
            String key = tabP.getKey();
            tabP.setText(new LocaleString(String.format("%s(%s)", MatchStatusEnum.getName(key), dataCountGroupMatchStatus.get(key))));
        }
    }

    /**
     * @desc 统计匹配异常数据数量
     */
    private void dealMatchAbnormalDataChart(DynamicObjectCollection coll) {
        // 缓存发票编号
        Set<String> abnormalBills = new HashSet<>(coll.size());
        Map<Long, Set<String>> invoiceIdAndInvMatchBillStatusMap = this.getInvoiceMatchByInvoiceId(coll);
        for (DynamicObject row : coll) {
            String invoiceStatus = row.getString("invoicestatus");
            String matchStatus = row.getString("matchstatus");
            Set<String> billStatus = invoiceIdAndInvMatchBillStatusMap.get(row.getLong("id"));
            // 不符合查看异常数据的条件
            if (!"1".equals(matchStatus)
                    && !this.isPartMatchStatus(billStatus, matchStatus)
                    || "".equals(invoiceStatus) || "0".equals(invoiceStatus)) {
                continue;
            }
            abnormalBills.add(row.getString("billno"));
        }
        this.getModel().setValue("textfield", abnormalBills.size());
    }

    /**
     * @desc 设置发票列表数据
     */
    private void setListData(String tabKey, DynamicObjectCollection coll) {
        Map<Long, Set<String>> invoiceIdAndinvMatchBillStatusMap = this.getInvoiceMatchByInvoiceId(coll);
        Set<Long> invoicePartMatchIdSet = new HashSet<>(coll.size());
        for (DynamicObject invoice : coll) {
            long invoiceId = invoice.getLong("id");
            String invMatchStatus = invoice.getString("matchstatus");
            Set<String> invMatchBillStatusSet = invoiceIdAndinvMatchBillStatusMap.get(invoiceId);
            if ("unmatch".equals(tabKey)) {
                // 获取未匹配列表
                if ("0".equals(invMatchStatus)) {
                    invoicePartMatchIdSet.add(invoiceId);
                }
                continue;
            }
            if ("matching".equals(tabKey)) {
                // 获取匹配中列表
                if ("1".equals(invMatchStatus)
                        || this.isPartMatchStatus(invMatchBillStatusSet, invMatchStatus)) {
                    invoicePartMatchIdSet.add(invoiceId);
                }
                continue;
            }
            // 获取已匹配列表
            boolean isPartStatus = "2".equals(invMatchStatus) && !this.isPartMatchStatus(invMatchBillStatusSet, invMatchStatus);
            if (isPartStatus) {
                invoicePartMatchIdSet.add(invoiceId);
            }
        }
        QFilter invoicePartMatchIdFilter = new QFilter("id", "in", invoicePartMatchIdSet);
        BillList billList = this.getView().getControl("billlistap");
        FilterParameter fp = new FilterParameter();
        fp.setFilter(invoicePartMatchIdFilter);
        billList.setClientQueryFilterParameter(fp);
        // Refreshing and then clearing the selection keeps rows picked under a previous tab from
        // reaching the next toolbar action.
        billList.refresh();
        billList.clearSelection();
    }

    /**
     * @desc 查看异常数据
     */
    private void setMatchAbnormalData(DynamicObjectCollection coll) {
        Map<Long, Set<String>> invoceIdAndInvMatchBillStatusMap = this.getInvoiceMatchByInvoiceId(coll);
        Set<Long> invoicePartMatchIdSet = new HashSet<>(coll.size());
        for (DynamicObject invoice : coll) {
            long invoiceId = invoice.getLong("id");
            String invoiceStatus = invoice.getString("invoicestatus");
            String matchStatus = invoice.getString("matchstatus");
            Set<String> invMatchBillStatusSet = invoceIdAndInvMatchBillStatusMap.get(invoiceId);
            // 不符合查看异常数据的条件
            if (this.getInvoiceStatusSet().contains(invoiceStatus)
                    || !"1".equals(matchStatus)
                    && !this.isPartMatchStatus(invMatchBillStatusSet, matchStatus)) {
                continue;
            }
            // 查看异常
            invoicePartMatchIdSet.add(invoiceId);
        }
        QFilter invoicePartMatchIdFilter = new QFilter("id", "in", invoicePartMatchIdSet);
        BillList abnormalDataBillList = this.getView().getControl("abnormaldatalistap");
        FilterParameter abDataBillListfp = new FilterParameter();
        abDataBillListfp.setFilter(invoicePartMatchIdFilter);
        abnormalDataBillList.setClientQueryFilterParameter(abDataBillListfp);
        // getSumData is called on the abnormal list before it refreshes with the new filter.
        abnormalDataBillList.getSumData();
        abnormalDataBillList.refresh();
        abnormalDataBillList.clearSelection();
    }

    /**
     * @desc 获取公共的查询条件
     */
    private QFilter getCommonFilter() {
        Date startDate = (Date) this.getView().getParentView().getModel().getValue("startdate");
        Date endDate = (Date) this.getView().getParentView().getModel().getValue("stopdate");
        //组织
        DynamicObjectCollection orgInfos = (DynamicObjectCollection) this.getView().getParentView().getModel().getValue("orgs");
        Set<Long> orgids = orgInfos.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet());
        String asstacttype = (String) this.getView().getParentView().getModel().getValue("asstacttype");
        // The value of "asstacttype" doubles as the name of the parent-model field that holds the
        // selected counterparties, so that value must name a collection field on the parent.
        DynamicObjectCollection asstactInfos = (DynamicObjectCollection) this.getView().getParentView().getModel().getValue(asstacttype);
        Set<Long> asstactIds = asstactInfos.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet());
        String invoiceno = (String) this.getView().getParentView().getModel().getValue("invoiceno");
        String invoicecode = (String) this.getView().getParentView().getModel().getValue("invoicecode");
        QFilter filter = new QFilter("org", "in", orgids);
        if (asstactIds.size() > 0) {
            // Counterparty ids are matched against the invoice field "receivablessupp".
            filter.and(new QFilter("receivablessupp", "in", asstactIds));
        }
        if(!ObjectUtils.isEmpty(asstacttype)) {
            filter.and(new QFilter("asstacttype", "=", asstacttype));
        }
        if(!ObjectUtils.isEmpty(invoiceno)){
            filter.and(new QFilter("invoiceno", "=", invoiceno));
        }
        if(!ObjectUtils.isEmpty(invoicecode)){
            filter.and(new QFilter("invoicecode", "=", invoicecode));
        }
        if (!ObjectUtils.isEmpty(startDate)) {
            filter.and(new QFilter("receivedate", ">=", startDate));
        }
        if (!ObjectUtils.isEmpty(endDate)) {
            filter.and(new QFilter("receivedate", "<=", DateUtils.getDataFormat(endDate, Boolean.FALSE)));
        }
        return filter;
    }

    /**
     * @desc 获取方案的过滤条件
     */
    private QFilter getSchemeFilter() {
        String filterText = (String) this.getView().getParentView().getModel().getValue("filtertext");
        if (!ObjectUtils.isEmpty(filterText) && !"null".equals(filterText)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterText, FilterCondition.class);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ap_invoice");
            FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
            filterBuilder.buildFilter(false);
            return filterBuilder.getQFilter();
        }
        return QFilter.of("1 = 1 ");
    }

    /**
     * @desc 绘制饼图
     */
    public void drawChart(PieChart pieChart, Map<String, Integer> dataCountGroupMatchStatus) {
        pieChart.clearData();
        pieChart.setShowTooltip(true);
        ItemValue[] data = new ItemValue[3];
        ItemValue data1 = new ItemValue(String.format(ResManager.loadKDString("未匹配   共%s条",
                "InvoieDataWorkBenchCardListPlugin_0", "fi-ap-formplugin"), dataCountGroupMatchStatus.get("unmatch")), dataCountGroupMatchStatus.get("unmatch"), "#40A9FF");
        ItemValue data2 = new ItemValue(String.format(ResManager.loadKDString("匹配中   共%s条",
                "InvoieDataWorkBenchCardListPlugin_1", "fi-ap-formplugin"), dataCountGroupMatchStatus.get("matching")), dataCountGroupMatchStatus.get("matching"), "#45DAD1");
        ItemValue data3 = new ItemValue(String.format(ResManager.loadKDString("已匹配   共%s条",
                "InvoieDataWorkBenchCardListPlugin_2", "fi-ap-formplugin"), dataCountGroupMatchStatus.get("matched")), dataCountGroupMatchStatus.get("matched"), "#73D13D ");
        data[0] = data1;
        data[1] = data2;
        data[2] = data3;
        PieSeries series = pieChart.createPieSeries(ResManager.loadKDString("匹配数据执行情况",
                "InvoieDataWorkBenchCardListPlugin_4", "fi-ap-formplugin"));
        series.setData(data);

        series.setRadius("45%", "70%");
        HashMap<String, Object> map = new HashMap<>();
        map.put("borderRadius", 10);
        map.put("borderColor", "#fff");
        map.put("borderWidth", 2);
        series.setPropValue("itemStyle", map);
        map = new HashMap<>();
        map.put("show", Boolean.FALSE);
        map.put("position", "center");
        series.setPropValue("label", map);
        map = new HashMap<>();
        map.put("show", Boolean.FALSE);
        series.setPropValue("labelLine", map);
        //显示图例
        pieChart.setLegendPropValue("right", "20%");
        pieChart.setLegendPropValue("top", "30%");
        pieChart.setLegendPropValue("itemWidth", 10);
        pieChart.setLegendPropValue("itemHeight", 10);
        pieChart.refresh();
    }

    /**
     * @desc 绘制匹配异常数据饼图
     */
    public void drawMatchAbnormalDataChart(PieChart pieChart, Map<String, Integer> dataCountMap) {
        pieChart.clearData();
        ItemValue[] data = new ItemValue[2];
        Integer allCount = dataCountMap.get("all");
        Integer abnormalCount = dataCountMap.get("abnormal");
        ItemValue data1 = new ItemValue(String.format(ResManager.loadKDString("%s条待处理",
                "InvoieDataWorkBenchCardListPlugin_3", "fi-ap-formplugin"), abnormalCount), abnormalCount, "#5797ff");
        ItemValue data2 = new ItemValue(null, allCount-abnormalCount, "#cccccc");
        data[0] = data1;
        data[1] = data2;
        PieSeries series = pieChart.createPieSeries(ResManager.loadKDString("匹配异常数据处理",
                "InvoieDataWorkBenchCardListPlugin_5", "fi-arapcommon"));
        series.setData(data);
        series.setRadius("60%", "90%");
        series.setPropValue("hoverAnimation", false);
        //图形样式（圆角、颜色、粗细）
        HashMap<String, Object> map1 = new HashMap<>();
        map1.put("borderRadius", 10);
        map1.put("borderColor", "#fff");
        map1.put("borderWidth", 2);
        map1.put("cursor", "default");
        Map<String, Object> normalMap = new HashMap<>();
        normalMap.put("show", Boolean.FALSE);
        normalMap.put("fontSize", 20);
        normalMap.put("fontWeight", "bold");
        map1.put("nomarl", normalMap);
        Map<String, Object> emphasisMap = new HashMap<>();
        emphasisMap.put("areaColor", "#5797ff");
        map1.put("emphasis", emphasisMap);
        series.setPropValue("itemStyle", map1);
        //文本标签
        HashMap<String, Object> map2 = new HashMap<>();
        map2.put("show", Boolean.TRUE);
        map2.put("position", "center");
        map2.put("color", "#5797ff");
        series.setPropValue("label", map2);
        //标签引导线
        HashMap<String, Object> map3 = new HashMap<>();
        map3.put("show", Boolean.TRUE);
        series.setPropValue("labelLine", map3);
        //显示图例
        pieChart.setLegendPropValue("right", 10);
        pieChart.setLegendPropValue("top", "30");
        pieChart.setLegendPropValue("itemWidth", 10);
        pieChart.setLegendPropValue("itemHeight", 10);

        pieChart.refresh();
    }

    /**
     * @desc 不需要查看异常数据的发票状态
     */
    private Set<String> getInvoiceStatusSet() {
        Set<String> invoiceStatusSet = new HashSet<>(2);
        invoiceStatusSet.add("");
        invoiceStatusSet.add("0");
        return invoiceStatusSet;
    }

    /**
     * Maps three match-record keys to their localized action names; any other key gives an empty
     * string.
     */
    private String tipMessage(String key) {
        String tipMessage = "";
        switch (key) {
            case "continuematch":
                tipMessage = ResManager.loadKDString("继续匹配",
                        "InvoieDataWorkBenchCardListPlugin_6", "fi-ap-formplugin");
                break;
            case "deletematchrecord":
                tipMessage = ResManager.loadKDString("删除匹配记录",
                        "InvoieDataWorkBenchCardListPlugin_7", "fi-ap-formplugin");
            break;
            case "viewmatchrecord":
                tipMessage = ResManager.loadKDString("查看匹配记录",
                        "InvoieDataWorkBenchCardListPlugin_11", "fi-ap-formplugin");
                break;
            default:
                break;
        }
        return tipMessage;
    }

    /**
     * 获取权限提示
     */
    private String getPermissionMessage(String orgName, String key) {
        String opKeyName = "";
        switch (key) {
            case "gomatch":
                opKeyName = ResManager.loadKDString("新增",
                        "InvoieDataWorkBenchCardListPlugin_14", "fi-ap-formplugin");
                break;
            case "continuematch":
                opKeyName = ResManager.loadKDString("编辑",
                        "InvoieDataWorkBenchCardListPlugin_15", "fi-ap-formplugin");
                break;
            case "deletematchrecord":
                opKeyName = ResManager.loadKDString("删除",
                        "InvoieDataWorkBenchCardListPlugin_16", "fi-ap-formplugin");
                break;
            case "cancelmatch":
                opKeyName = ResManager.loadKDString("反审核",
                        "InvoieDataWorkBenchCardListPlugin_17", "fi-ap-formplugin");
                break;
            case "viewmatchrecord":
            case "viewap":
                opKeyName = ResManager.loadKDString("查看",
                        "InvoieDataWorkBenchCardListPlugin_18", "fi-ap-formplugin");
                break;
            case "manualpushap":
                return String.format(ResManager.loadKDString("“%1$s”没有财务应付单“新增”权限。\n",
                        "InvoieDataWorkBenchCardListPlugin_23", "fi-ap-formplugin"), orgName);
            default:
        }
        return String.format(ResManager.loadKDString("“%1$s”没有发票匹配记录“%2$s”权限。\n",
                "InvoieDataWorkBenchCardListPlugin_12", "fi-ap-formplugin"), orgName, opKeyName);
    }

    /**
     * 判断权限
     */
    private Map<Long, Boolean> getOrgPermission(String key, Set<Long> idSet) {
        Map<Long, Boolean> orgPermissionMap = new HashMap<>(idSet.size());
        switch (key) {
            case "gomatch":
                orgPermissionMap = BaseDataHelper.loadCurrentUserOrgPermissionMap("ap", InvoiceMatchConst.ENTITY(),
                        "47156aff000000ac", idSet);
                break;
            case "continuematch":
                orgPermissionMap = BaseDataHelper.loadCurrentUserOrgPermissionMap("ap", InvoiceMatchConst.ENTITY(),
                        "4715a0df000000ac", idSet);
                break;
            case "deletematchrecord":
                orgPermissionMap = BaseDataHelper.loadCurrentUserOrgPermissionMap("ap", InvoiceMatchConst.ENTITY(),
                        "4715e1f1000000ac", idSet);
                break;
            case "cancelmatch":
                orgPermissionMap = BaseDataHelper.loadCurrentUserOrgPermissionMap("ap", InvoiceMatchConst.ENTITY(),
                        "47165e8e000000ac", idSet);
                break;
            case "viewmatchrecord":
                orgPermissionMap = BaseDataHelper.loadCurrentUserOrgPermissionMap("ap", InvoiceMatchConst.ENTITY(),
                        "47150e89000000ac", idSet);
                break;
            case "manualpushap":
                orgPermissionMap = BaseDataHelper.loadCurrentUserOrgPermissionMap("ap", "ap_finapbill",
                        "47156aff000000ac", idSet);
                break;
            case "viewap":
                orgPermissionMap = BaseDataHelper.loadCurrentUserOrgPermissionMap("ap", "ap_finapbill",
                        "47150e89000000ac", idSet);
                break;
            default:
        }
        return orgPermissionMap;
    }

    /**
     *  根据发票获取对应的发票匹配单状态
     */
    private Map<Long, Set<String>> getInvoiceMatchByInvoiceId(DynamicObjectCollection coll) {
        if(ObjectUtils.isEmpty(coll)){
            return new HashMap<>(2);
        }
        Set<Long> invoiceIdSet = coll.stream().map(invoice -> invoice.getLong("id")).collect(Collectors.toSet());
        DynamicObjectCollection invoiceMatchColl = QueryServiceHelper.query(InvoiceMatchConst.ENTITY(), "invoice_e.id_i,billstatus"
                , new QFilter[]{new QFilter("invoice_e.id_i", "in", invoiceIdSet)});

        if(ObjectUtils.isEmpty(invoiceMatchColl)){
            return new HashMap<>(2);
        }

        Map<Long, Set<String>> invoiceAndInvMatchBillStatusMap = new HashMap<>(coll.size());
        for (DynamicObject invoiceMatch : invoiceMatchColl) {
            long invoiceId = invoiceMatch.getLong("invoice_e.id_i");
            // getOrDefault returns a new set the first time an invoice appears, and the put stores
            // it so later rows for the same invoice add to the same set.
            Set<String> billStatusSet = invoiceAndInvMatchBillStatusMap.getOrDefault(invoiceId, new HashSet<>(4));
            billStatusSet.add(invoiceMatch.getString("billstatus"));
            invoiceAndInvMatchBillStatusMap.put(invoiceId, billStatusSet);
        }
        return invoiceAndInvMatchBillStatusMap;
    }

    /**
     *  是否部分匹配状态
     */
    private boolean isPartMatchStatus(Set<String> billStatusSet, String matchStatus){
        if(billStatusSet==null){
            return false;
        }
        return "2".equals(matchStatus)
                && (billStatusSet.contains("A") || billStatusSet.contains("B"));
    }
}
