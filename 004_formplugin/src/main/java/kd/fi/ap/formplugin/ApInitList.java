/*
 * Plugin for the payables opening-balance initialization list. itemClick routes toolbar buttons to
 * the settings form, to finishing or reversing initialization, and to opening reconciliation.
 * Finishing and reversing first check data volume and may ask the user to confirm, and
 * confirmCallBack then runs the operation, keyed by callback id. Closing the settings form fires
 * closedCallBack, which refreshes the list and reselects rows. afterDoOperation changes how the
 * results of submit and reconciliation are shown.
 */
package kd.fi.ap.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.helper.BaseDataHelper;
import kd.fi.ap.helper.OrgHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.init.InitServiceHelper;
import kd.fi.arapcommon.service.AdjExchService;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 应付期初初始化列表页面
 */
public class ApInitList extends AbstractListPlugin {

    /**
     * Permission item id passed to every permission check in setting and settingEdit; each failure
     * shows the message that the user lacks the finish-initialization function permission of
     * payables initialization.
     */
    private static final String PERMISSION_FINISH_INIT = "4730fc9f000005ae";
    /**
     * Callback id for the reverse-initialization confirmation when the data volume is not over the
     * limit; confirmCallBack compares it with the literal ids "adjExchCallBackOver" and
     * "submitCallBack".
     */
    private static final String adjExchCallBack = "adjExchCallBack";

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        // The key is lower-cased with Locale.ENGLISH, so the match ignores case and does not
        // depend on the default locale; unknown keys reach default and do nothing.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            // 设置
            case "set_btn":
                setting();
                break;
            // 反初始化
            case "bar_anticlose": {
                // One main org id per selected row, with duplicates kept; an empty list means
                // nothing is selected, and the method stops with a tip.
                final List<Long> orgIds = this.getSelectRowOrgIds();
                if (orgIds.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApInitList_6", "fi-ap-formplugin"));
                    return;
                }
                // The returned map must hold a boolean under "isOver"; only when it is true are
                // the bill counts read from the keys ap_finapbill, ap_busbill and ap_paidbill.
                Map<String, Object> result = InitHelper.checkDataVolume(false, false, orgIds);
                boolean isOver = (boolean) result.get("isOver");
                String message = null;
                // The title is built on every path, but it is only shown when a confirmation
                // message exists.
                String confirmTitle = ResManager.loadKDString("期初数据量较大，预计执行时间较长。本次操作将后台执行，执行结果会给操作用户发送消息通知。", "ApInitList_7", "fi-ap-formplugin");
                if (isOver) {
                    // Counts are parsed from toString(), so the map may hold them as any number or
                    // string type.
                    long finBillCount = Long.parseLong(result.get("ap_finapbill").toString());
                    long busBillCount = Long.parseLong(result.get("ap_busbill").toString());
                    long paidBillCount = Long.parseLong(result.get("ap_paidbill").toString());
                    String periodMsg = ResManager.loadKDString("期初单据数量：", "ApInitList_12", "fi-ap-formplugin");
                    String messageFin = ResManager.loadKDString("财务应付单数量：%s", "ApInitList_8", "fi-ap-formplugin", finBillCount);
                    String messageBus = ResManager.loadKDString("暂估应付单数量：%s", "ApInitList_9", "fi-ap-formplugin", busBillCount);
                    String messagePaid = ResManager.loadKDString("期初预付单数量：%s", "ApInitList_10", "fi-ap-formplugin", paidBillCount);
                    // The four parts are joined with no separator, in the order heading,
                    // financial, estimated, prepaid.
                    message = periodMsg + messageFin + messageBus + messagePaid;
                }

                // If any selected org takes part in exchange adjustment, a warning is added that
                // reversing deletes the opening exchange-adjustment bills already adjusted.
                boolean isAdj = this.participateInAdjExch();
                if (isAdj) {
                    String adjMessage = ResManager.loadKDString("反结束初始化会自动删除已调汇的期初调汇单，是否继续？", "ApInitList_5", "fi-ap-formplugin");
                    // The adjustment warning stands alone, or follows the volume text after a
                    // newline when both apply.
                    message = (message == null) ? adjMessage : message + "\n" + adjMessage;
                }

                // With no warning to show, the anticloseinit operation runs at once with the last
                // argument false; otherwise nothing runs until the user confirms.
                if (message == null) {
                    InitHelper.invokeInitializeOp(this.getDataPk(), "ap_init", "initinitialize", "anticloseinit", false, this.getView(), false);
                } else {
                    // The callback id records whether the volume was over. For example, isOver
                    // false and isAdj true gives adjExchCallBack, and confirmCallBack then passes
                    // false as the last argument; isOver true gives adjExchCallBackOver and passes
                    // true.
                    String callBackListenerName = (isOver) ? "adjExchCallBackOver" : adjExchCallBack;
                    this.getView().showConfirm(confirmTitle, message,
                            MessageBoxOptions.OKCancel,
                            ConfirmTypes.Default,
                            new ConfirmCallBackListener(callBackListenerName));
                }
                break;
            }
            // 结束初始化
            case "bar_closeinit": {
                final List<Long> orgIds = this.getSelectRowOrgIds();
                if (orgIds.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApInitList_6", "fi-ap-formplugin"));
                    return;
                }
                // Finishing differs from reversing in the second flag and in having no
                // exchange-adjustment check, so only a large volume triggers a confirmation.
                Map<String, Object> result = InitHelper.checkDataVolume(false, true, orgIds);
                boolean isOver = (boolean) result.get("isOver");
                if (isOver) {
                    long finBillCount = Long.parseLong(result.get("ap_finapbill").toString());
                    long busBillCount = Long.parseLong(result.get("ap_busbill").toString());
                    long paidBillCount = Long.parseLong(result.get("ap_paidbill").toString());
                    String confirmTitle = ResManager.loadKDString("期初数据量较大，预计执行时间较长。本次操作将后台执行，执行结果会给操作用户发送消息通知。", "ApInitList_7", "fi-ap-formplugin");
                    String periodMsg = ResManager.loadKDString("期初单据数量：", "ApInitList_12", "fi-ap-formplugin");
                    String messageFin = ResManager.loadKDString("财务应付单数量：%s", "ApInitList_8", "fi-ap-formplugin", finBillCount);
                    String messageBus = ResManager.loadKDString("暂估应付单数量：%s", "ApInitList_9", "fi-ap-formplugin", busBillCount);
                    String messagePaid = ResManager.loadKDString("期初预付单数量：%s", "ApInitList_10", "fi-ap-formplugin", paidBillCount);
                    String message = periodMsg + messageFin + messageBus + messagePaid;
                    this.getView().showConfirm(confirmTitle, message,
                            MessageBoxOptions.OKCancel,
                            ConfirmTypes.Default,
                            new ConfirmCallBackListener("submitCallBack"));
                } else {
                    // Below the limit, submit runs directly with the fifth argument true and the
                    // last argument false.
                    InitHelper.invokeInitializeOp(this.getDataPk(), "ap_init", "initinitialize", "submit", true, this.getView(), false);
                }
                break;
            }
            // 期初对账
            case "bar_reconciliation": {
                this.invokeReconciliation();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reconciliation requires exactly one distinct primary key among the rows of billlistap. The
     * set removes duplicate keys, so two selected rows of one record still count as one;
     * afterDoOperation handles the result.
     */
    private void invokeReconciliation() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Set<Object> pkSet = selectedRows.stream()
                .map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toSet());
        if (pkSet.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApInitList_6", "fi-ap-formplugin"));
            return;
        }
        if (pkSet.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据执行操作。", "ApInitList_3", "fi-ap-formplugin"));
            return;
        }
        this.getView().invokeOperation("reconciliation");
    }

    /**
     * Only a Yes result runs anything, and each of the three callback ids maps to one operation.
     * The over-volume ids pass true as the last argument, matching the direct calls in itemClick
     * that pass false; Cancel or other ids do nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackID = e.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (isOK && Objects.equals(callBackID, adjExchCallBack)) {
            InitHelper.invokeInitializeOp(this.getDataPk(), "ap_init", "initinitialize", "anticloseinit", false, this.getView(), false);
        } else if (isOK && Objects.equals(callBackID, "adjExchCallBackOver")) {
            InitHelper.invokeInitializeOp(this.getDataPk(), "ap_init", "initinitialize", "anticloseinit", false, this.getView(), true);
        } else if (isOK && Objects.equals(callBackID, "submitCallBack")) {
            InitHelper.invokeInitializeOp(this.getDataPk(), "ap_init", "initinitialize", "submit", true, this.getView(), true);
        }
    }

    /**
     * Settings choose between add and edit by the number of selected rows: none uses the list's
     * main-org filter, one edits that record, and more is refused.
     */
    private void setting() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0) {
            IListView view = (IListView) this.getView();
            List<Long> orgIds = view.getSelectedMainOrgIds();
            // With no org or several orgs filtered, having the permission in any authorized org of
            // this app is enough to open a blank new settings form.
            if (ObjectUtils.isEmpty(orgIds) || orgIds.size() > 1) {
                Long userId = RequestContext.get().getCurrUserId();
                List<Long> orgOfUsePer = OrgHelper
                        .getAuthorizedBankOrgIdApp(userId, "ap_init", PERMISSION_FINISH_INIT, view.getFormShowParameter().getAppId());
                if (ObjectUtils.isEmpty(orgOfUsePer)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有“应付初始化”的“结束初始化”操作的功能权限。", "ApInitList_4", "fi-ap-formplugin"));
                    return;
                }
                this.showForm(OperationStatus.ADDNEW, null);
                return;
            }
            // With exactly one org filtered, an existing ap_init record for it is edited; if there
            // is none, permission for that org is checked before adding.
            if (orgIds.size() == 1) {
                DynamicObject init = BusinessDataServiceHelper.loadSingleFromCache(
                        "ap_init",
                        "org, isfinishinit",
                        new QFilter[]{new QFilter("org", "=", orgIds.get(0))});
                if (init == null) {
                    if (!BaseDataHelper.checkCurrentUserPermission(orgIds.get(0), "ap_init", PERMISSION_FINISH_INIT)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("您没有“应付初始化”的“结束初始化”操作的功能权限。", "ApInitList_4", "fi-ap-formplugin"));
                        return;
                    }
                    this.showForm(OperationStatus.ADDNEW, null);
                } else {
                    this.settingEdit(init);
                }
            }
        } else if (selectedRows.size() == 1) {
            ListSelectedRow selectedRow = selectedRows.get(0);
            Object pk = selectedRow.getPrimaryKeyValue();
            // The record is loaded by the selected primary key, with the org and isfinishinit
            // fields that settingEdit reads.
            DynamicObject init = BusinessDataServiceHelper.loadSingleFromCache(pk, "ap_init", "org, isfinishinit");
            this.settingEdit(init);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据执行操作。", "ApInitList_3", "fi-ap-formplugin"));
        }
    }

    /**
     * Editing is refused, in this order, when the user lacks permission on the record's org, when
     * initialization is already finished, or when the org already has business bills.
     */
    private void settingEdit(DynamicObject init) {
        // The org reference must be set and its key must be a Long, since it is cast and unboxed.
        long orgPk = (Long) init.getDynamicObject("org").getPkValue();
        if (!BaseDataHelper.checkCurrentUserPermission(orgPk, "ap_init", PERMISSION_FINISH_INIT)) {
            this.getView().showErrorNotification(ResManager.loadKDString("您没有“应付初始化”的“结束初始化”操作的功能权限。", "ApInitList_4", "fi-ap-formplugin"));
            return;
        }

        if (init.getBoolean("isfinishinit")) {
            this.getView().showErrorNotification(ResManager.loadKDString("该组织已结束初始化，不能重新设置。", "ApInitList_0", "fi-ap-formplugin"));
        } else {
            if (this.existBizBill(orgPk)) {
                this.getView().showErrorNotification(ResManager.loadKDString("该组织存在业务单据，不能重新设置。", "ApInitList_2", "fi-ap-formplugin"));
                return;
            }
            this.showForm(OperationStatus.EDIT, init.getPkValue());
        }

    }

    /**
     * Opens ap_initsettings as a modal dialog with the given status. The close callback id
     * "setting" is what closedCallBack checks to refresh the list.
     */
    private void showForm(final OperationStatus status, final Object pk) {
        final FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(status);
        // A default org is passed as a string in SELECT_ORG_ID only for a new record and only when
        // exactly one main org is filtered.
        if (OperationStatus.ADDNEW.equals(status)) {
            // 传递当前选择组织作为新增默认选择组织
            IListView listView = (IListView) this.getView();
            List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
            if (selectedMainOrgIds != null && selectedMainOrgIds.size() == 1) {
                parameter.setCustomParam("SELECT_ORG_ID", selectedMainOrgIds.get(0).toString());
            }
        }

        // Callers in add mode pass null, so the pk parameter is only set for edits.
        if (!ObjectUtils.isEmpty(pk)) {
            parameter.setCustomParam("pk", pk);
        }

        parameter.setFormId("ap_initsettings");
        parameter.setCloseCallBack(new CloseCallBack(this, "setting"));
        this.getView().showForm(parameter);
    }

    /**
     * 是否存在业务单据
     */
    private boolean existBizBill(final long orgPk) {
        // The checks short-circuit in order: financial payables, estimated payables, prepaid
        // bills, then invoices. The first entity with any row for the org ends the search with
        // true.
        boolean exist = false;
        QFilter qFilter = new QFilter("org", "=", orgPk);
        if (QueryServiceHelper.exists("ap_finapbill", new QFilter[]{qFilter})
                || QueryServiceHelper.exists("ap_busbill", new QFilter[]{qFilter})
                || QueryServiceHelper.exists("ap_paidbill", new QFilter[]{qFilter})
                || QueryServiceHelper.exists("ap_invoice", new QFilter[]{qFilter})) {
            exist = true;
        }

        return exist;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only the settings dialog's close is handled; other action ids are ignored.
        if ("setting".equalsIgnoreCase(e.getActionId())) {
            int[] rowIndexs = null;
            BillList list = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            if (selectedRows != null) {
                // Row indices are captured before refresh and reapplied after it. Reselection is
                // by index, not by primary key.
                rowIndexs = selectedRows.getRowKeys();
            }
            this.getView().invokeOperation("refresh");
            if (rowIndexs != null) {
                list.selectRows(rowIndexs);
            }
        }
    }

    /**
     * 判断选择的行是否参与调汇
     */
    private boolean participateInAdjExch() {
        // Collects the main org of each selected row and asks the "ap" exchange-adjustment service
        // for a flag per org; the method returns true if any flag is true.
        IListView iListView = (IListView) this.getView();
        ListSelectedRowCollection selectedRowsData = iListView.getSelectedRows();
        List<Long> orgIds = new ArrayList<>(selectedRowsData.size());
        for (ListSelectedRow rowData : selectedRowsData) {
            orgIds.add(rowData.getMainOrgId());
        }
        AdjExchService adjExchService = new AdjExchService("ap");
        Map<Long, Boolean> orgAndParamMap = adjExchService.getIsParticipateInAdjExchMap(orgIds);
        if (orgAndParamMap.containsValue(true)) {
            return true;
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        OperationResult opResult = args.getOperationResult();
        // Lower-cased as in itemClick, so the operation keys match regardless of case.
        String operateKey = op.getOperateKey().toLowerCase(Locale.ENGLISH);
        if ("submit".equals(operateKey) && opResult.isSuccess()) {
            String message = opResult.getMessage();
            // On a successful submit that carries a message, the framework's own message is
            // suppressed and the text is shown once as a success notification.
            if (EmptyUtils.isNotEmpty(message)) {
                opResult.setShowMessage(false);
                this.getView().showSuccessNotification(message);
            }
        }

        if ("reconciliation".equals(operateKey) && opResult.isSuccess()) {
            // invokeReconciliation only runs the operation when exactly one primary key is
            // selected, so the first success id is the reconciled record.
            InitServiceHelper.reconciliation(false, this.getView(), opResult.getSuccessPkIds().get(0));
        }
    }

    /**
     * Same one-org-per-row collection as in participateInAdjExch; duplicates are kept, and 8 is
     * only an initial capacity.
     */
    private List<Long> getSelectRowOrgIds() {
        List<Long> orgIds = new ArrayList<>(8);
        IListView iListView = (IListView) this.getView();
        ListSelectedRowCollection selectedRowsData = iListView.getSelectedRows();
        for (ListSelectedRow rowData : selectedRowsData) {
            orgIds.add(rowData.getMainOrgId());
        }
        return orgIds;
    }

    /**
     * Primary keys of the selected rows, cast to Long and deduplicated by the set; these keys
     * identify the records that the initialization operations act on.
     */
    private Set<Long> getDataPk() {
        Set<Long> ids = new HashSet<Long>(8);
        ListSelectedRowCollection selectedRows = this.getSelectedRows();

        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        for (Object primaryKeyValue : primaryKeyValues) {
            ids.add((Long) primaryKeyValue);
        }
        return ids;
    }
}
