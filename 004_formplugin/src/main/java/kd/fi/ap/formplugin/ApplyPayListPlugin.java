/*
 * Extends the payment application list (ap_payapply) with checks and prompts around its
 * operations. After an operation completes, afterDoOperation refreshes the list, chains a
 * follow-up operation or shows supplier warnings. Before an operation, beforeDoOperation runs a
 * shared operation check and, for pay, blocks bills whose settlement supplier is payment-frozen.
 * The toolbar submit and audit buttons first call a customize control service and, when it returns
 * messages, wait for a confirmation whose closing callback runs the operation. The close button
 * shows an irreversible-action confirm, and answering Yes runs closepay. The page-cache key
 * ignoreCheck links confirmCallBack to beforeDoOperation so that one re-invoked operation skips
 * the check.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.helper.FinApBillHelper;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.helper.OperationConfirmHelper;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;
import kd.fi.arapcommon.util.StringUtils;

public class ApplyPayListPlugin extends AbstractListPlugin  {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        OperationResult operationResult = e.getOperationResult();
        // Dispatches on the operation key once the operation has finished, so results are already
        // available here.
        switch (e.getOperateKey()){
            case "closepay":
            case "unclosepay":
                // Reloading the list makes the new closed or reopened status visible.
                this.getView().invokeOperation("refresh");
                break;
            case "updatevalidator":
                boolean success = e.getOperationResult().isSuccess();
                // The pushupdate operation is chained only when updatevalidator succeeded, and a
                // failed validation leaves the list unchanged.
                if(success){
                    this.getView().invokeOperation("pushupdate");
                }
                break;
            case "submit":
            case "assign":
                //付款申请单提交、分配后显示供应商预警提示
                if(operationResult != null){
                    // Only bills the operation actually processed get warnings, and a null list
                    // skips the warning.
                    List<Object> pks = e.getOperationResult().getSuccessPkIds();
                    if (pks != null){
                        String waring = FinApBillHelper.supplierWarnTips("ap_payapply", pks,e.getOperateKey());
                        if(StringUtils.isNotEmpty(waring)){
                            // The warning stays on screen for 10000 ms.
                            this.getView().showSuccessNotification(waring, 10000);
                        }
                    }
                }
            // Submit and assign fall through into default, which does nothing.
            default:
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //根据AppId进行按钮的显示与隐藏
        OperationUtils.setListButtonUnvisibleByAppId("ap_payapply", this.getView());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Object checkKey = listShowParameter.getCustomParam("checkKey");
        // A non-empty checkKey parameter hides the filter panel, drops the main-org filter and
        // removes every filter except the one on billno. With filters on billno and billdate, only
        // the billno filter survives, so the list is narrowed by bill number alone.
        if (!EmptyUtils.isEmpty(checkKey)) {
            this.getView().setVisible(false, "filtercontainerap");
            List<QFilter> qFilters = e.getQFilters();
            e.setMainOrgQFilter(null);
            qFilters.removeIf(filter -> {
                return !"billno".equals(filter.getProperty());
            });
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackID = e.getCallBackId();
        // Only the Yes button counts as confirmation, so any other answer leaves both branches
        // idle.
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (Objects.equals(callBackID, "opcheck") && isOK) {
            String operateKey = e.getCustomVaule();
            // The flag must be stored before invokeOperation, because beforeDoOperation reads it
            // for this very call, skips the check once and then clears it.
            this.getPageCache().put("ignoreCheck", "true");
            this.getView().invokeOperation(operateKey);
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // The log is keyed by the first selected bill number, or null when nothing is
            // selected, and all numbers go into the text as JSON.
            Object[] billNos = selectedRows.stream().map(selectedRow -> {
                return selectedRow.getBillNo();
            }).toArray();
            LogUtil.addOpLog("ap_payapply", billNos.length > 0 ? billNos[0] : null
                    , operateKey, "billnos：" + JSONObject.toJSONString(billNos) + "execute non-standard operations：" + operateKey, true);
        } else if (Objects.equals(callBackID, "executeClose") && isOK) {
            // This callback id comes from showCloseConfirm, and the closepay run that follows is
            // refreshed by afterDoOperation.
            this.getView().invokeOperation("closepay");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        String ignoreCheck = this.getPageCache().get("ignoreCheck");
        // The flag holds for a single operation and is reset to null, so the next operation is
        // checked again.
        if (Objects.equals("true", ignoreCheck)) {
            this.getPageCache().put("ignoreCheck", (String) null);
        } else {

            // Without the flag, the shared helper checks the operation with the view, the event
            // args and the given control code.
            ArApOperateCheckHelper.operateCheck(this.getView(), args, "SZJK-PRE-0057");
        }

        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        BillList billList = (BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Only pay loads the selected bills with their entry settlement fields for the freeze
        // check, and every other key passes through.
        if ("pay".equals(key)) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(billList.getEntityType().getName(), "billno,entry.e_asstact,entry.e_asstacttype", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
            checkPayhold(args, bills);
        }

    }

    /**
     * Makes two passes over the loaded bills. The first gathers supplier ids from entries whose
     * asstact type is bd_supplier and queries which of them have payhold set. The second builds
     * one message per frozen entry. The operation is cancelled only when some supplier is frozen.
     */
    private void checkPayhold(BeforeDoOperationEventArgs args, DynamicObject[] bills) {
        String operateKey = ResManager.loadKDString("付款", "ApplyPayListPlugin_5", "fi-ap-formplugin", new Object[0]);
        String errorTitle = ResManager.loadKDString("下推失败", "ApplyPayListPlugin_6", "fi-ap-formplugin", new Object[0]);
        String errorMessageTemplate = ResManager.loadKDString("单据编号%1$s：第%2$d行，结算供应商“%3$s”已付款冻结，不允许下推%4$s。", "ApplyPayListPlugin_7", "fi-ap-formplugin", new Object[0]);
        // The same supplier on several rows is added more than once, but the query result is
        // collected into a set.
        List<Long> asstactList = new ArrayList(8);

        for (DynamicObject bill : bills) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");

            for (DynamicObject entry : entries) {
                if (!"bd_supplier".equals(entry.getString("e_asstacttype"))) {
                    continue;
                }

                DynamicObject asstact = entry.getDynamicObject("e_asstact");
                if (!ObjectUtils.isEmpty(asstact)) {
                    Long id = asstact.getLong("id");
                    asstactList.add(id);
                }
            }
        }

        // Bills without supplier entries have nothing to check, so the operation goes ahead.
        if (ObjectUtils.isEmpty(asstactList)) {
            return;
        }

        Set<Long> frozenIds = QueryServiceHelper.query("bd_supplier", "id", new QFilter[]{new QFilter("id", "in", asstactList), new QFilter("payhold", "=", Boolean.TRUE)})
                .stream().map(supplier -> supplier.getLong("id")).collect(Collectors.toSet());
        // When no listed supplier has payhold true, the operation is not cancelled.
        if (frozenIds.isEmpty()) {
            return;
        }

        List<String> errorMsgs = new ArrayList(1);

        for (DynamicObject bill : bills) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");

            for(int i = 0; i < entries.size(); ++i) {
                DynamicObject entry = (DynamicObject)entries.get(i);
                DynamicObject asstact = entry.getDynamicObject("e_asstact");
                if (!ObjectUtils.isEmpty(asstact) && "bd_supplier".equals(entry.getString("e_asstacttype")) && frozenIds.contains(asstact.getLong("id"))) {
                    String billno = bill.getString("billno");
                    String asstactName = asstact.getString("name");
                    // The row number is 1-based, so a frozen supplier on the third entry of bill
                    // AP-001 gives i = 2 and a message for row 3, with the localized word for pay
                    // as the last argument.
                    String message = String.format(errorMessageTemplate, billno, i + 1, asstactName, operateKey);
                    errorMsgs.add(message);
                }
            }
        }

        // At least one message exists here, because frozenIds held an id, so some supplier entry had
        // a frozen asstact. Several messages go to a modal result form and a single one goes to a
        // notification.
        if (errorMsgs.size() > 1) {
            Map<String, Object> customParam = new HashMap(2);
            customParam.put("title", errorTitle);
            customParam.put("errorMsg", errorMsgs);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_operationresult");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.getCustomParams().putAll(customParam);
            parameter.setShowTitle(false);
            this.getView().showForm(parameter);
        } else {
            this.getView().showErrorNotification((String)errorMsgs.get(0));
        }

        // Cancelling follows the message whether one or several entries failed.
        args.setCancel(true);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        // The toolbar submit and audit buttons reach their operations only through this balance
        // control service.
        if ("tblsubmit".equals(key) || "tblcheck".equals(key)) {
            DynamicObject[] applyBills = BusinessDataServiceHelper.load("ap_payapply",
                    "id,billno,settleorg,settlecurrency,entry.e_paymenttype,entry.e_asstacttype,entry.e_asstact,entry.e_approvedamt,entry.e_paidamt",
                    new QFilter[]{new QFilter("id", "in", pks)});
            // The service receives the loaded bills, and a non-empty list of messages means
            // confirmation is needed before continuing.
            List<String> result = (List<String>) ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0080", null, applyBills);
            if (result != null && result.size() > 0) {
                String submitTitle = ResManager.loadKDString("提交此单据，会导致超过供应商余额付款，请检查并确认是否继续操作？", "ApplyPayListPlugin_8", "fi-ap-formplugin", new Object[0]);
                String auditTitle = ResManager.loadKDString("审核此单据，会导致超过供应商余额付款，请检查并确认是否继续操作？", "ApplyPayListPlugin_9", "fi-ap-formplugin", new Object[0]);
                // Both titles warn that the action would pay beyond the supplier balance and
                // differ only in naming submit or audit.
                String title = "tblsubmit".equals(key) ? submitTitle : auditTitle;
                String url = "https://support.example/article/542281522032911872?productLineId=2&isKnowledge=2";
                OperationConfirmHelper operationConfirmHelper = new OperationConfirmHelper(getView(), this);
                // The confirm uses the button key as its action id, which closedCallBack matches
                // to decide between submit and audit.
                operationConfirmHelper.openOperateConfirmByActionId(title, "", result, false, key, url);
                return;
            }
            // A null or empty result runs the matching operation straight away.
            if ("tblsubmit".equals(key)) {
                this.getView().invokeOperation("submit");
            } else {
                this.getView().invokeOperation("audit");

            }
            return;
        }

        if ("closepay".equals(key)) {
            // Close is not run directly but waits for the confirm, whose Yes leads to closepay
            // through confirmCallBack.
            showCloseConfirm();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        String actionId = e.getActionId();
        if ("tblsubmit".equals(actionId)) {
            // Non-null return data means the user confirmed, and closing the dialog without data
            // runs nothing.
            if (returnData != null) {
                this.getView().invokeOperation("submit");
            }

        } else if ("tblcheck".equals(actionId)) {
            if (returnData != null) {
                this.getView().invokeOperation("audit");
            }
        }
    }

    private void showCloseConfirm() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Collecting into a set drops repeated primary keys of the same bill.
        Set<Object> billIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        if (billIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApplyPayListPlugin_12", "fi-ap-formplugin", new Object[0]));
            return;
        }

        DynamicObject[] applyBills = BusinessDataServiceHelper.load("ap_payapply",
                "lockedamt,invid", new QFilter[]{new QFilter("id", "in", billIds)});
        Set<Long> invoiceIds = new HashSet(8);

        for (DynamicObject applyBill : applyBills) {
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            // Counts entry rows with a non-zero locked amount, and a bill with any such row
            // contributes none of its invoices.
            long payRowNumber = entry.stream().filter((applyRow) -> {
                return applyRow.getBigDecimal("lockedamt").compareTo(BigDecimal.ZERO) != 0; }).count();
            // 没有锁定金额的申请单才收集其关联发票
            if (payRowNumber == 0L) {
                DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");

                for (DynamicObject invRow : invEntry) {
                    invoiceIds.add(invRow.getLong("invid"));
                }
            }
        }

        String confirmMessage = ResManager.loadKDString("“关闭”操作不可逆，是否继续？", "ApplyPayListPlugin_10", "fi-ap-formplugin", new Object[0]);
        // With no invoices to consider, only the plain irreversible-action warning is shown.
        if (invoiceIds.isEmpty()) {
            this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("executeClose"));
        } else {
            DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "id,isreffin,businesssource,unrelatedamt,pricetaxtotal,isvoucher,ismatched,matchstatus", new QFilter[]{new QFilter("id", "in", invoiceIds)});
            // Invoices are mapped by id for lookup from each invoice row.
            Map<Long, DynamicObject> invoiceMap = (Map)invoices.stream().collect(Collectors.toMap((inv) -> {
                return inv.getLong("id");
            }, Function.identity()));

            for (DynamicObject applyBill : applyBills) {
                DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
                if (!invEntry.isEmpty()) {
                    int matchInvoiceNumber = 0;

                    for (DynamicObject invRow : invEntry) {
                        DynamicObject invoice = (DynamicObject)invoiceMap.get(invRow.getLong("invid"));
                        // An invoice counts only when it was found, came from ap_payapply, has
                        // unrelatedamt equal to pricetaxtotal, is not vouchered, and is not both
                        // matched and in a match status other than "0". Because && binds tighter
                        // than ||, an invoice with ismatched true and matchstatus "0" still
                        // counts. Invoices of bills with locked rows were not queried, so they
                        // come back null and are skipped.
                        if (invoice == null || !"ap_payapply".equals(invoice.getString("businesssource")) || invoice.getBigDecimal("unrelatedamt").compareTo(invoice.getBigDecimal("pricetaxtotal")) != 0 || invoice.getBoolean("isvoucher") || invoice.getBoolean("ismatched") && !"0".equals(invoice.getString("matchstatus"))) {
                            continue;
                        }
                        matchInvoiceNumber++;
                    }

                    if (matchInvoiceNumber > 0) {
                        // The first bill with a qualifying invoice switches to the wording that
                        // warns of invoice release, and scanning stops there.
                        confirmMessage = ResManager.loadKDString("“关闭”操作不可逆，且“关闭”后将释放发票，是否继续？", "ApplyPayListPlugin_11", "fi-ap-formplugin", new Object[0]);
                        break;
                    }
                }
            }

            // Both message variants share the executeClose callback id, so confirmCallBack handles
            // them the same way.
            this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("executeClose"));
        }

    }
}
