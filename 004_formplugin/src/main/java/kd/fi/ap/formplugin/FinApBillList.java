/*
 * Drives the list page of financial payable bills (ap_finapbill). It tailors filters, columns and
 * buttons for opening-period lists, and it screens toolbar clicks such as adjustment, write-off,
 * manual settlement and unaudit before starting the matching operation. It also reacts to
 * operation results and dialog callbacks. A page-cache flag isPeriod, written when the list data
 * is created, is read by later filter, column and copy hooks. An ignoreCheck flag carries one skip
 * of the pre-operation check from the opcheck confirmation to the next beforeDoOperation. Several
 * flows span dialogs: a click opens a confirmation or form, whose callback id is later matched in
 * confirmCallBack or closedCallBack, which finally invokes the operation.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.PushAndSave;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.helper.FinApBillHelper;
import kd.fi.ap.helper.FinapPremHelper;
import kd.fi.ap.helper.ViewsettleHelper;
import kd.fi.ap.helper.ViewverHelper;
import kd.fi.ap.helper.WriteoffVerify;
import kd.fi.ap.vo.CheckResult;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.helper.ArApLicenseServiceHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OperationConfirmHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.helper.TaxHelper;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.service.writeoff.WriteOffHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 财务应付单列表
 */
public class FinApBillList extends ApCoreBillList {
    /**
     * Shared logger, used only to record the message of a failed purchase-side service call in
     * filterContainerInit.
     */
    private static Log log = LogFactory.getLog(FinApBillList.class);
    /**
     * Callback id of the unaudit confirmation; confirmCallBack invokes unaudit only when this
     * dialog closes with Yes.
     */
    private static final String unauditCallBack = "unauditCallBack";
    /**
     * Serves both as the callback id of the premium write-off confirmation and as the write-off
     * operation key compared in beforeDoOperation.
     */
    private static final String writeoffCallBack = "writeoff";
    /**
     * Toolbar item key of the unaudit button, matched in itemClick.
     */
    private static final String btnUnaudit = "tblunaudit";

    /**
     * Records in the page cache whether the list was opened with an isPeriod custom parameter; any
     * non-null value counts, and isPeriod() reads the result later. Period lists hide buttons and
     * fields that apply only to live bills. Other lists hide just the jump-to-purchase-invoice
     * button, which filterContainerInit may show again.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 期初单据 隐藏
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        // The default is written first, so the cache always holds an explicit true or false for
        // isPeriod() to compare.
        this.getPageCache().put("isPeriod", "false");
        if (param.getCustomParam("isPeriod") != null) {
            this.getPageCache().put("isPeriod", "true");
            this.getView().setVisible(Boolean.FALSE, "tbladjust", "tbltrack",
                    "tblprint", "tblsettle", "tblimagereview", "iswrittenoff", "hadwrittenoff", "tblgeneratevoucher", "tblgotopurinvoice",
                    "bar_freeze", "bar_unfreeze");
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblgotopurinvoice"});

        }
        // When the list is opened for invoice assignment (apassign equal to the string true), one
        // of two tips is shown. Which one depends on whether the selection includes invoice
        // receipts whose invoices are partly red-reversed.
        String apAssign = (String) this.getView().getFormShowParameter().getCustomParam("apassign");
        if ("true".equals(apAssign)) {
            String apAssignContiansPartRedInv = (String) this.getView().getFormShowParameter().getCustomParam("apassigncontianspartredinv");
            if ("true".equals(apAssignContiansPartRedInv)) {
                this.getView().showTipNotification(ResManager.loadKDString("存在发票状态为“部分红冲”的收票单，请与其红冲发票一起参与指定。", "FinApBillList_30", "fi-ap-formplugin", new Object[0]), 10000);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请关注所选发票的发票状态是否为最新状态，避免造成发票状态异常但仍能指定财务应付单的情况。", "FinApBillList_10", "fi-ap-formplugin", new Object[0]), 10000);
            }
        }
    }

    /**
     * Adjusts the filter panel. Period lists lose the settlement, verification and freeze filters,
     * while other lists ask the purchase service whether the jump-to-purchase-invoice button
     * should be shown. Afterwards the org filter defaults to an initOrg custom parameter. When the
     * list is opened for a given set of bill ids, the whole filter panel is hidden and emptied,
     * because setFilter then limits rows to those ids.
     */
    @Override
    @SdkDeprecated
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        /// 期初 去掉几个默认过滤项
        if (this.isPeriod()) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            // Walks backwards so that removing an element does not shift the indexes still to be
            // visited; e.g. with columns [a, settlestatus, verifystatus], index 2 and then index 1
            // are removed and a stays.
            for (int i = commonFilterColumns.size() - 1; i >= 0; i--) {
                FilterColumn column = commonFilterColumns.get(i);
                if ("settlestatus".equals(column.getFieldName()) || "verifystatus".equals(column.getFieldName())
                        || "freezestate".equals(column.getFieldName())) {
                    commonFilterColumns.remove(i);
                }
            }
        } else {
            // Runs the remote call inside its own new transaction scope. The finally block closes
            // the handle and, if an exception is already propagating, attaches any close failure
            // to it as suppressed rather than replacing it.
            TXHandle txHandle = TX.requiresNew();
            Throwable e = null;
            try {
                try {

                    // 配置开启时显示跳转采购发票按钮
                    boolean isCQConfig = (boolean) DispatchServiceHelper.invokeBizService("scm", "pur",
                            "IBillGenericService", "isCQConfig", new Object[]{});
                    if (isCQConfig) {
                        this.getView().setVisible(Boolean.TRUE, new String[]{"tblgotopurinvoice"});
                    }

                } catch (Exception e1) {
                    // 调用服务错误
                    log.info(e1.getMessage());
                }
            } catch (Throwable ex) {
                e = ex;
                throw ex;
            } finally {
                if (txHandle != null) {
                    if (e != null) {
                        try {
                            txHandle.close();
                        } catch (Throwable closeError) {
                            e.addSuppressed(closeError);
                        }
                    } else {
                        txHandle.close();
                    }
                }

            }
        }

        // 默认取菜单工作台中设置的组织
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object initOrg = formShowParameter.getCustomParam("initOrg");
        if (!ObjectUtils.isEmpty(initOrg)) {
            // Casts every common filter column to CommonFilterColumn and gives the first column
            // bound to org.id the initOrg value as its default; the loop stops there.
            Iterator iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
            while (iterator.hasNext()) {
                FilterColumn filterColumn = (FilterColumn) iterator.next();
                CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
                if (commonFilter.getFieldName().equals("org.id")) {
                    commonFilter.setDefaultValue(initOrg.toString());
                    break;
                }
            }
        }

        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // A non-null finapbillids set puts the list into a fixed-result mode: the filter container
        // is hidden, and both the common and the scheme filter columns are cleared so no user
        // filter applies.
        Set<Long> finApBillIds = (Set<Long>) listShowParameter.getCustomParam("finapbillids");
        if (finApBillIds != null) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            this.getView().setVisible(Boolean.FALSE, new String[]{"filtercontainerap"});
            commonFilterColumns.clear();
            args.getFilterContainerInitEvent().getSchemeFilterColumns().clear();
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
    }

    /**
     * Orders rows by business date, newest first, with id as tie-breaker. It then adds the period
     * restriction and the special modes driven by custom parameters.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.setOrderBy("bizdate desc,id desc");
        if (this.isPeriod()) {
            // 期初单
            List<QFilter> qFilters = e.getQFilters();
            // Period lists show only opening-period bills.
            QFilter q = new QFilter("isperiod", "=", true);
            qFilters.add(q);
        }

        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // With checkKey set, every filter except those on billno is dropped and the main-org
        // filter is removed, so a bill located by number is listed regardless of the user's
        // default org or filter scheme.
        Object checkKey = listShowParameter.getCustomParam("checkKey");
        if (!EmptyUtils.isEmpty(checkKey)) {
            // 隐藏 过滤条件
            this.getView().setVisible(Boolean.FALSE, new String[]{"filtercontainerap"});
            List<QFilter> qFilters = e.getQFilters();
            e.setMainOrgQFilter(null);
            qFilters.removeIf(filter -> !"billno".equals(filter.getProperty()));
        }
        // Same as the checkKey branch, but for checkKeyById, keeping only filters on id.
        Object checkKeyById = listShowParameter.getCustomParam("checkKeyById");
        if (!EmptyUtils.isEmpty(checkKeyById)) {
            // 隐藏 过滤条件
            this.getView().setVisible(Boolean.FALSE, new String[]{"filtercontainerap"});
            List<QFilter> qFilters = e.getQFilters();
            e.setMainOrgQFilter(null);
            qFilters.removeIf(filter -> !"id".equals(filter.getProperty()));
        }
        // Adds an id-in filter for the bill-id set that filterContainerInit also reacts to; an
        // empty set adds nothing here.
        Set<Long> finApBillIds = (Set<Long>) listShowParameter.getCustomParam("finapbillids");
        if (!ObjectUtils.isEmpty(finApBillIds)) {
            List<QFilter> qFilters = e.getQFilters();
            qFilters.add(new QFilter("id", "in", finApBillIds));
        }

    }

    /**
     * Passes the opening-period flag to the bill form. A new bill inherits the list's own flag. An
     * existing bill reads isperiod from its stored record, loading only that field by primary key.
     * Period bills also get the caption for opening financial payables.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        ListView listView = (ListView) e.getSource();
        String entityTypeId = listView.getEntityTypeId();
        BillShowParameter parameter = e.getParameter();
        boolean isPeriod;
        if (OperationStatus.ADDNEW.equals(parameter.getStatus())) {
            isPeriod = this.isPeriod();
        } else {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(parameter.getPkId(), entityTypeId, "isperiod");
            isPeriod = bill.getBoolean("isperiod");
        }
        parameter.setCustomParam("isPeriod", isPeriod);
        if (isPeriod) {
            parameter.setCaption(ResManager.loadKDString("期初财务应付单", "FinApBillList_0", "fi-ap-formplugin", new Object[0]));
        }
    }

    /**
     * Handles toolbar clicks using the primary keys of the rows selected in billlistap. The two
     * adjustment groups run first, for any selection count. The remaining actions need at least
     * one selected row, unless the key is refresh, jump-to-purchase-invoice, tblnew1 or
     * exportbylist. Write-off and manual settlement each run a chain of checks that stops at the
     * first failure with a notification.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Selected primary keys are read once here and reused by every branch below.
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();

        /// 调整
        if ("buckle".equals(key) || "rebate".equals(key) || "adjustinv".equals(key) || "overdue".equals(key)) {
            // Whole-bill adjustment needs exactly one selected bill.
            if (pks.length != 1) {
                /// 仅能选择一条记录
                String message = String.format(ResManager.loadKDString("请选择一条记录进行调整。", "FinApBillList_55", "fi-ap-formplugin", new Object[0]));
                this.getView().showTipNotification(message);
            } else {
                DynamicObject[] datas = BusinessDataServiceHelper.load("ap_finapbill",
                        "billstatus,currency,org,id,detailentry.material", new QFilter[]{new QFilter("id", "in", pks)});
                // An empty result means the selected bill was deleted after the list was loaded.
                if (ObjectUtils.isEmpty(datas)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "FinApBillList_72", "fi-ap-formplugin", new Object[0]));
                    return;
                }
                DynamicObject bill = datas[0];
                String billStatus = bill.getString("billstatus");
                // Billstatus C is the audited state named in the message; only audited bills can
                // be adjusted.
                if (!"C".equals(billStatus)) {
                    /// 只有已审核单据允许进行调整
                    String message = String.format(ResManager.loadKDString("只有审核态单据允许进行调整，请确认单据状态。", "FinApBillList_70", "fi-ap-formplugin", new Object[0]));
                    this.getView().showErrorNotification(message);
                } else {
                    Long orgId = (Long) bill.get("org.id");
                    // Checks a specific permission item for the current user in the bill's org;
                    // the message names it as the debit/credit adjustment right.
                    if (!BaseDataHelper.checkCurrentUserPermission(orgId, "ap", "ap_finapbill", "0A3J+YT5CUD4")) {
                        String message = String.format(ResManager.loadKDString("无“财务应付单”的“借贷项调整”权限，请联系管理员。", "FinApBillList_54", "fi-ap-formplugin", new Object[0]));
                        this.getView().showErrorNotification(message);
                        return;
                    }
                    // 不能农产品和非农产品混合存在
                    DynamicObjectCollection detailentry = bill.getDynamicObjectCollection("detailentry");
                    // The farm-product check runs only when the first entry has a material. Each
                    // entry's material.farmproducts flag goes into a set, which has one element
                    // when all entries agree; e.g. flags true, false, true give {true, false},
                    // size 2, which blocks the adjustment.
                    DynamicObject firstEntry = detailentry.get(0);
                    Object firstMaterial = firstEntry.get("material");
                    if (firstMaterial != null) {
                        Set<Boolean> farmproductsSet = detailentry.stream().map(v -> v.getBoolean("material.farmproducts")).collect(Collectors.toSet());
                        if (farmproductsSet.size() > 1) {
                            String message = String.format(ResManager.loadKDString("农产品和非农产品同时存在时，不允许总额调整。", "FinApBillList_56", "fi-ap-formplugin", new Object[0]));
                            this.getView().showErrorNotification(message);
                            return;
                        }
                    }
                    // Opens the adjustment dialog; its result comes back in closedCallBack under
                    // the ap_totaladjust action id.
                    this.adiustShowForm(key, bill);
                }
            }

        }
        /// 调整
        if ("buckleentry".equals(key) || "rebateentry".equals(key) || "adjustinventry".equals(key) || "overdueentry".equals(key)) {
            if (pks.length != 1) {
                /// 仅能选择一条记录
                String message = String.format(ResManager.loadKDString("请选择一条记录进行调整。", "FinApBillList_55", "fi-ap-formplugin", new Object[0]));
                this.getView().showTipNotification(message);
            } else {
                DynamicObject[] datas = BusinessDataServiceHelper.load("ap_finapbill", "billstatus", new QFilter[]{new QFilter("id", "in", pks)});
                if (ObjectUtils.isEmpty(datas)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "FinApBillList_72", "fi-ap-formplugin", new Object[0]));
                    return;
                }
                DynamicObject bill = datas[0];
                String billStatus = bill.getString("billstatus");
                if (!"C".equals(billStatus)) {
                    /// 只有已审核单据允许进行调整
                    String message = String.format(ResManager.loadKDString("只有审核态单据允许进行调整，请确认单据状态。", "FinApBillList_70", "fi-ap-formplugin", new Object[0]));
                    this.getView().showErrorNotification(message);
                    return;
                }
                OperateOption option = OperateOption.create();
                // Strips the suffix to pass the base adjustment type; e.g. rebateentry becomes
                // rebate and adjustinventry becomes adjustinv, the same values whole-bill
                // adjustment uses as keys.
                option.setVariableValue("adjusttype", key.replace("entry", ""));
                this.getView().invokeOperation("billmodify", option);
            }
        }

        // Gate for the remaining handlers. These four keys need no selection; every other key
        // requires at least one selected row. Without a selection, only manual settlement and
        // write-off show a tip before the method returns.
        if (key.equals("tblrefresh") || key.equals("tblgotopurinvoice") || key.equals("tblnew1") || key.equals("exportbylist") || selectedRows.size() != 0) {
            /// 查看结算记录
            if ("viewsettle".equals(key)) {
                ViewsettleHelper.itemClick(evt, this.getModel(), this.getView(), true);
            }
            // 查看核销记录
            else if ("viewver".equals(key)) {
                ViewverHelper.itemClick(evt, this.getModel(), this.getView(), true);
            }
            /// 反审核
            else if (Objects.equals(key, btnUnaudit)) {
                // If any selected bill is written off and not of the excluded pay property, the
                // user must confirm first, because unaudit deletes the reversing bills. The Yes
                // answer is handled in confirmCallBack.
                if (containWriteOffNoPremium(selectedRows.getPrimaryKeyValues())) {
                    this.getView().showConfirm(ResManager.loadKDString("选中的单据中包含冲销单据，反审核时会删除冲销单据，是否继续？", "FinApBillList_9", "fi-ap-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(unauditCallBack));
                } else {
                    this.getView().invokeOperation("unaudit");
                }
            }
            /// 冲销
            else if (Objects.equals(key, "tblwriteoff")) {
                // Write-off starts here. It loads org and number for each selected bill; the org
                // ids feed both the permission check and the per-org parameter lookup.
                DynamicObject[] datas = BusinessDataServiceHelper.load("ap_finapbill", "id,billno,org,billtypeid,e_prepaid",
                        new QFilter[]{new QFilter("id", "in", pks)});
                List<String> billnos = new ArrayList<>(8);
                List<Long> orgList = new ArrayList<>(8);
                for (DynamicObject data : datas) {
                    Long orgPk = (Long) data.getDynamicObject("org").getPkValue();
                    orgList.add(orgPk);
                }
                // 许可校验
                String appId = this.getView().getFormShowParameter().getAppId();
                // The license and write-off permission checks apply only when the list is opened
                // under the app id dhc. The permission must hold across the set of selected orgs.
                if ("dhc".equalsIgnoreCase(appId)) {
                    String entityName = "ap_finapbill";
                    String mainAppId = "+HKZHSKFXOX";
                    LicenseCheckResult checkResult = ArApLicenseServiceHelper.check(mainAppId, entityName);
                    if (!checkResult.getHasLicense()) {
                        this.getView().showErrorNotification(checkResult.getMsg());
                        return;
                    }

                    // 冲销权限校验
                    if (!BaseDataHelper.checkCurrentUserPermission("ap", "ap_finapbill", "/NCNJ/321ENR", new HashSet<>(orgList))) {
                        this.getView().showTipNotification(ResManager.loadKDString("没有财务应付单的“冲销”权限，请联系管理员。", "WriteoffVerify_02", "fi-ap-formplugin", new Object[0]));
                        return;
                    }
                }

                // Reads parameter ap_034 for every org in one batch. Bills whose org has it on are
                // collected, so their pay settlement records can be checked, matching the message
                // that sends users to the 'already paid cannot be written off' parameter.
                Map<Long, Object> cantBeWrittenoffMap = SystemParameterHelper.batchGetAppParameter(Boolean.FALSE, orgList, "ap_034");
                for (DynamicObject data : datas) {
                    Long orgPk = (Long) data.getDynamicObject("org").getPkValue();
                    if ((Boolean) cantBeWrittenoffMap.get(orgPk)) {
                        billnos.add(data.getString("billno"));
                    }
                }
                QFilter qfilter = new QFilter("billno", "in", billnos);
                qfilter.and("settlerelation", "=", "appaysettle");
                boolean cancelWrittenoff = false;
                Set<String> billNoSet = new HashSet<>();
                // Every matching settle record with relation appaysettle blocks the write-off.
                // billNoSet ensures a bill with several records produces only one tip, and the
                // method returns after all tips are shown.
                DynamicObjectCollection settleRecords = QueryServiceHelper.query("ap_settlerecord", "billno,settlerelation", qfilter.toArray());
                for (DynamicObject settleRecond : settleRecords) {
                    if (billNoSet.contains(settleRecond.getString("billno"))) {
                        continue;
                    }
                    this.getView().showTipNotification(ResManager.loadKDString("%s存在应付付款结算，不允许冲销，如需冲销请前往“系统参数>应付”关闭参数“已付款不能冲销”。", "FinApBillList_57", "fi-ap-formplugin", new Object[]{settleRecond.getString("billno")}));
                    billNoSet.add(settleRecond.getString("billno"));
                    cancelWrittenoff = true;
                }
                if (cancelWrittenoff) {
                    return;
                }
                // WriteoffVerify evaluates further write-off rules over all selected ids; a
                // failing result shows its message and stops.
                CheckResult result = WriteoffVerify.check(pks);
                if (!result.isIspass()) {
                    this.getView().showErrorNotification(result.getMessage());
                    return;
                }
                boolean isTanspay = WriteOffHelper.containProperty(selectedRows, "ap_finapbill", "istanspay");
                Map<String, Set<String>> settleBillNumberMap = WriteOffHelper.getSettleBillNumberMap(pks);
                boolean isWarn = FinApBillHelper.getUsedInvBillnos(pks);
                boolean isPushPrem = FinapPremHelper.isPushPremiumBill(pks);
                boolean isPushOtherFinAr = FinApBillHelper.isPushOtherFinAr(datas);
                // If any side effect needs a warning, a numbered list is built in this order:
                // premium transfer, released invoices, released settlement amounts, downstream
                // other receivables. The counter i starts at 1 and ends one past the number of
                // warnings.
                if (isPushPrem || isWarn || settleBillNumberMap.size() > 0 || isPushOtherFinAr) {
                    StringBuilder title = new StringBuilder();
                    String title1 = "";
                    int i = 1;
                    if (isPushPrem) {
                        String warnPrem = ResManager.loadKDString("%s、因所选单据已转出质保金，冲销操作会同时冲销质保金。", "FinApBillEdit_12", "fi-ap-formplugin", new Object[]{i});
                        title.append(warnPrem);
                        i++;
                    }
                    if (isWarn) {
                        String warnMsg = ResManager.loadKDString("%s、因存在发票状态正常或为空的发票，冲销会自动释放这些发票。", "FinApBillEdit_43", "fi-ap-formplugin", new Object[]{i});
                        title.append('\n').append(warnMsg);
                        i++;
                    }
                    if (settleBillNumberMap.size() > 0) {
                        String warnTitle = ResManager.loadKDString("%s、因该单据与以下单据进行过结算，冲销会释放双方的可结算额度，且重新入账系统不会对其自动结算。", "FinApBillEdit_34", "fi-ap-formplugin", new Object[]{i});
                        title1 = ResManager.loadKDString("请务必关注被释放的单据，并及时对重新入账的应付单进行结算，避免重复支付。", "FinApBillEdit_35", "fi-ap-formplugin", new Object[0]);
                        title.append('\n').append(warnTitle);
                        i++;
                    }
                    if (isPushOtherFinAr) {
                        String warnTitle = ResManager.loadKDString("%s、下游已存在其他应收，应付冲销不会同步冲销应收，请手工处理下游单据。", "FinApBillEdit_45", "fi-ap-formplugin", new Object[]{i});
                        title.append('\n').append(warnTitle);
                        i++;
                    }
                    String warn = title.toString();
                    // With exactly one warning, i is 2 and the '1、' prefix is dropped; e.g. only
                    // isWarn true gives '\n1、...', which becomes '\n...'.
                    if (i == 2) {
                        warn = warn.replace("1、", "");
                    }
                    // Collects the bills that were settled against the selection, for display in
                    // the confirmation form. A confirmed write-off continues in closedCallBack's
                    // operationConfirm branch.
                    List<String> msgs = WriteOffHelper.getOperationConfirmMessage(settleBillNumberMap, false);
                    OperationConfirmHelper operationConfirmHelper = new OperationConfirmHelper(getView(), this);
                    String warnTitle = ResManager.loadKDString("确认要冲销？", "FinApBillList_33", "fi-ap-formplugin", new Object[0]);
                    operationConfirmHelper.openOperationConfirm(warn, title1, warnTitle, msgs, false);
                } else if (isTanspay) {
                    this.getView().showConfirm(ResManager.loadKDString("转付业务的财务应付单，冲销操作不可逆，是否继续？", "FinApBillList_65", "fi-ap-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("checkIsPushPremiumBill"));
                } else {
                    this.getView().invokeOperation("writeoff");
                }
            }
            ///  手工结算
            else if ("handsettle".equals(key)) {
                // Manual settlement: bills must belong to one settlement org, compared by master
                // id, and must pass the status rule set by parameter ap_016.
                DynamicObject[] datas = BusinessDataServiceHelper.load(
                        "ap_finapbill", "id,org,asstact,currency,asstacttype,settlestatus,billstatus,unlockamt",
                        new QFilter[]{new QFilter("id", "in", pks)});
                if (ObjectUtils.isEmpty(datas)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "FinApBillList_72", "fi-ap-formplugin", new Object[0]));
                    return;
                }
                int submitCount = 0;
                int auditCount = 0;
                Set<Long> orgPks = new HashSet<>(64);
                for (DynamicObject data : datas) {
                    orgPks.add(data.getLong("org.masterid"));
                    String billStatus = data.getString("billstatus");
                    if ("B".equals(billStatus)) {
                        submitCount++;
                    } else if ("C".equals(billStatus)) {
                        auditCount++;
                    }
                }

                // Several settlement orgs stop the flow; the single remaining org is then used for
                // the parameter and permission lookups.
                if (orgPks.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择相同结算组织下的数据进行手工结算。", "FinApBillList_50", "fi-ap-formplugin", new Object[0]));
                    return;
                }
                boolean submitSettle = SystemParameterHelper.getAPBooleanParam(orgPks.iterator().next(), "ap_016");
                // With ap_016 on, submitted (B) and audited (C) bills may be settled, but not
                // mixed; e.g. 2 B plus 1 C among 3 bills passes the first test (3 = 3) and fails
                // the second. With ap_016 off, every bill must be C.
                if (submitSettle) {
                    if (submitCount + auditCount < datas.length) {
                        this.getView().showTipNotification(ResManager.loadKDString("只有已提交或已审核态的单据允许进行手工结算。", "FinApBillList_48", "fi-ap-formplugin", new Object[0]));
                        return;
                    }
                    if (submitCount > 0 && auditCount > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选单据状态必须相同才允许进行手工结算。", "FinApBillList_51", "fi-ap-formplugin", new Object[0]));
                        return;
                    }
                } else {
                    if (auditCount < datas.length) {
                        this.getView().showTipNotification(ResManager.loadKDString("只有已审核态的单据允许进行手工结算。", "FinApBillList_49", "fi-ap-formplugin", new Object[0]));
                        return;
                    }
                }

                // A bill qualifies only if its settlestatus is not settled and the sum of
                // unlockamt over its detail entries is non-zero; e.g. entries of 100 and -100 sum
                // to 0, so the bill is skipped. Counterparty and currency master ids must be the
                // same across all selected bills, qualifying or not.
                Set<Long> asstactPks = new HashSet<>(64);
                Set<Long> currencyPks = new HashSet<>(64);
                List<String> selectPks = new ArrayList<>(64);
                for (DynamicObject data : datas) {
                    BigDecimal unlockamtTotal = BigDecimal.ZERO;
                    asstactPks.add(data.getLong("asstact.masterid"));
                    currencyPks.add(data.getLong("currency.masterid"));
                    DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection("detailentry");
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        unlockamtTotal = unlockamtTotal.add(dynamicObject.getBigDecimal("unlockamt"));
                    }
                    if (!"settled".equals(data.getString("settlestatus")) && unlockamtTotal.compareTo(BigDecimal.ZERO) != 0) {
                        selectPks.add(data.getString("id"));
                    }
                }
                if (asstactPks.size() > 1 || currencyPks.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择结算组织、往来类型、往来户、结算币都相同，且未锁定金额不全为0，且未完全结算的数据。", "FinApBillList_42", "fi-ap-formplugin", new Object[0]), 18000);
                    return;
                }
                if (selectPks.size() > 0) {
                    DynamicObject org = (DynamicObject) datas[0].get("org");
                    // The isHiddenManualSettle setting chooses between the settlement console and
                    // the manual settlement form. The view permission item is checked on whichever
                    // form is opened, for the single settlement org.
                    boolean hiddenManualSettle = "true".equals(StdConfig.get("isHiddenManualSettle"));
                    String entityName = hiddenManualSettle ? "ap_settleconsole" : "ap_handsettle";
                    if (BaseDataHelper.checkCurrentUserPermission(orgPks.iterator().next(), "ap", entityName, "47150e89000000ac")) {
                        FormShowParameter formShowParameter = new FormShowParameter();
                        Map<String, Object> customParams = new HashMap<>();
                        formShowParameter.setFormId(entityName);
                        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        formShowParameter.setCaption(hiddenManualSettle ? ResManager.loadKDString("应付结算工作台", "ApManualSettlePlugin_6", "fi-ap-formplugin", new Object[0]) : ResManager.loadKDString("手工结算", "ApManualSettlePlugin_1", "fi-ap-formplugin", new Object[0]));
                        // The form receives the qualifying bill ids as strings, the ap_016 flag,
                        // and the status of the first bill, which the status rules above make the
                        // status of every selected bill.
                        customParams.put("finapbills", selectPks);
                        formShowParameter.setCustomParams(customParams);
                        customParams.put("submitsettle", submitSettle);
                        customParams.put("billstatus", datas[0].getString("billstatus"));
                        this.getView().showForm(formShowParameter);
                    } else {
                        // On a permission failure, the message names the org and the form's
                        // display name.
                        String entityDisplayName = MetadataServiceHelper.getDataEntityType(entityName).getDisplayName().getLocaleValue();
                        String message = ResManager.loadKDString("您没有%1$s的%2$s的查看权限。", "FinApBillList_1", "fi-ap-formplugin", new Object[]{org.getLocaleString("name").getLocaleValue(), entityDisplayName});
                        this.getView().showErrorNotification(message);
                    }
                } else {
                    // No bill qualified; the tip wording follows the same ap_016 status rule.
                    if (submitSettle) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择状态为已提交或已审核，结算组织、往来类型、往来户、结算币相同，未锁定金额不全部为0，且未完全结算的数据。","FinApBillList_60", "fi-ar-formplugin", new Object[0]), 18000);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择状态为已审核，结算组织、往来类型、往来户、结算币相同，未锁定金额不全部为0，且未完全结算的数据。","FinApBillList_61", "fi-ar-formplugin", new Object[0]), 18000);
                    }
                }
            }
        } else {
            if ("handsettle".equals(key)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择结算组织、往来类型、往来户、结算币都相同，且未锁定金额不全为0，且未完全结算的数据。", "FinApBillList_42", "fi-ap-formplugin", new Object[0]), 18000);
            } else if ("tblwriteoff".equals(key)) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。", "FinApBillList_71", "fi-ap-formplugin", new Object[0]));
            }
            return;
        }

        // Runs for the jump key after the gate above. It checks the add-new permission item in the
        // current request org, then opens the purchase invoice list in a new main tab.
        if ("tblgotopurinvoice".equals(key)) {
            Long orgId = RequestContext.get().getOrgId();
            if (!BaseDataHelper.checkCurrentUserPermission(orgId, "ap", "ap_finapbill", "47156aff000000ac")) {
                String message = String.format(ResManager.loadKDString("您没有新增权限。","FinApBillList_41", "fi-ap-formplugin", new Object[0]));
                this.getView().showErrorNotification(message);
                return;
            }
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("pur_invoice");
            listShowParameter.setFormId("bos_list");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * 选中的单据中是否包含冲销的
     */
    private boolean containWriteOffNoPremium(Object[] selectedRowIds) {
        // A single existence query over the selected ids. It returns true when at least one bill
        // is written off (iswrittenoff) and its pay property number differs from 2011.
        QFilter filter = new QFilter("id", "in", selectedRowIds)
                .and(new QFilter("iswrittenoff", "=", Boolean.TRUE))
                .and(new QFilter("payproperty.number", "!=", "2011"));
        return QueryServiceHelper.exists("ap_finapbill", new QFilter[]{filter});
    }

    /**
     * Runs shared checks before any list operation, then applies per-key rules that cancel through
     * args.setCancel(true).
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // ignoreCheck is set by the opcheck confirmation in confirmCallBack. It lets exactly one
        // following operation skip the pre-check, then is cleared so the next operation is checked
        // again.
        String ignoreCheck = getPageCache().get("ignoreCheck");
        if (Objects.equals("true", ignoreCheck)) {
            getPageCache().put("ignoreCheck", null);
        } else {
            ArApOperateCheckHelper.operateCheck(this.getView(), args, "SZJK-PRE-0057");
        }
        AbstractOperate op = (AbstractOperate) args.getSource();
        // 单据下推
        if (op instanceof Push || op instanceof PushAndSave) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            Set<Object> billIds = Arrays.stream(primaryKeyValues).collect(Collectors.toSet());
            ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0018", null, new Object[]{billIds});
        }
        String key = op.getOperateKey();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        // Payment-apply and payment pushes are cancelled when the bills' suppliers are on payment
        // hold; see checkPayhold.
        if ("pushpayapply".equals(key) || "push".equals(key)) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(billList.getEntityType().getName(), "billno,asstact,asstacttype",
                    new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
            this.checkPayhold(key, args, bills);
        }
        // Month-end clearing of several bills requires all of them to share the first bill's org,
        // counterparty master, currency and exchange rate table. The first mismatch found stops
        // with a tip. A single selection is not checked here.
        if (pks.length > 1 && "liquidate".equals(key)) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(
                    selectedRows.getPrimaryKeyValues(), billList.getEntityType());
            // No loaded bill means the selection no longer exists.
            if (bills.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行月末清理。","FinApBillList_38", "fi-ap-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            long orgId = bills[0].getLong("org.id");
            long asstactId = bills[0].getLong("asstact.masterid");
            long currencyId = bills[0].getLong("currency.id");
            long exratetableId = bills[0].getLong("exratetable.id");
            for (DynamicObject bill : bills) {
                if (bill.getLong("org.id") != orgId) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择结算组织相同的财务应付单进行清理。","FinApBillList_44", "fi-ap-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (bill.getLong("asstact.masterid") != asstactId) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择相同往来户的财务应付单进行清理。","FinApBillList_45", "fi-ap-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (bill.getLong("currency.id") != currencyId) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择结算币相同的财务应付单进行清理。","FinApBillList_46", "fi-ap-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (bill.getLong("exratetable.id") != exratetableId) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择相同汇率表的财务应付单进行清理。","FinApBillList_47", "fi-ap-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }

        // 复制 校验
        if ("copy".equals(key)) {
            this.copy(args);
        }
        // 冲销
        else if (Objects.equals(writeoffCallBack, key)) {
        }
        // 调整
        else if (Objects.equals("billmodify", key)) {
            // Adjustment runs on one bill only.
            if (pks.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行调整。","FinApBillList_17", "fi-ap-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 复制校验
     */
    private void copy(BeforeDoOperationEventArgs args) {
        // Copy checks for the single selected bill, in order. Multiple rows cancel at once. An
        // opening bill cannot be copied once its org has finished AP initialization. An adjustment
        // bill of type ApFin_borr_BT_S with a source bill type cannot be copied. A price-tax-total
        // bill with a 100 percent discount on an entry not marked ispresent cancels, because the
        // tax-inclusive price cannot be calculated back.
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        ListView listView = (ListView) this.getView();
        String entityTypeId = listView.getEntityTypeId();
        if (selectedRows != null) {
            Object[] pks = selectedRows.getPrimaryKeyValues();
            if (pks.length > 0) {
                if (pks.length > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。","FinApBillList_25", "fi-ap-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // Loads the full bill by the first selected row's primary key, to read the period,
                // org, source, type and entry fields.
                DynamicObject busInfo = BusinessDataServiceHelper.loadSingle(
                        selectedRows.get(0).getPrimaryKeyValue(), entityTypeId);
                // The first two checks cancel without returning, so a bill failing both shows two
                // messages before the entry check runs.
                if (busInfo.getBoolean("isperiod")) {
                    DynamicObject org = busInfo.getDynamicObject("org");
                    InitHelper initHelper = new InitHelper(org.getLong("id"), "ap_init");
                    if (initHelper.isFinishInit()) {
                        String msg = ResManager.loadKDString("组织“%s”已经完成初始化，无法新增期初单据。","FinApBillList_39", "fi-ap-formplugin",
                                new Object[]{org.getLocaleString("name").getLocaleValue()});
                        this.getView().showErrorNotification(msg);
                        args.setCancel(true);
                    }
                }
                String sourceBillType = busInfo.getString("sourcebilltype");

                String billType = busInfo.getString("billtypeid.number");
                if (EmptyUtils.isNotEmpty(sourceBillType) && "ApFin_borr_BT_S".equals(billType)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("存在上游单据的调整单不允许复制。","FinApBillList_52", "fi-ap-formplugin", new Object[0]));
                    args.setCancel(true);
                }

                boolean isPriceTotal = busInfo.getBoolean("ispricetotal");
                DynamicObjectCollection detailEntries = busInfo.getDynamicObjectCollection("detailentry");
                for (DynamicObject entry : detailEntries) {
                    String discountType = entry.getString("discountmode");
                    BigDecimal discountRate = entry.getBigDecimal("discountrate");
                    boolean isPresent = entry.getBoolean("ispresent");
                    // BigDecimal.compareTo ignores scale, so a rate stored as 100.00 also matches;
                    // the first offending entry cancels and returns.
                    if (isPriceTotal && "PERCENT".equals(discountType) && new BigDecimal("100").compareTo(discountRate) == 0 && !isPresent) {
                        this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，请修改","PriceTaxTotalCalculator_0", "fi-arapcommon", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择数据。","FinApBillList_24", "fi-ap-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Follows up each operation by key: success notifications, follow-up forms for transfer
     * payment, and extra warnings. Where a custom message is shown, the default operation message
     * is switched off.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult operationResult = e.getOperationResult();
        switch (e.getOperateKey()) {
            case "untranspay":
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。","FinApBillList_28", "fi-ap-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
                break;
            case "transpay":
                // Only the bills whose transfer succeeded are passed to the modal transferpaybill
                // form; closing that form triggers refreshlist in closedCallBack.
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (successPkIds.size() > 0) {
                    operationResult.setShowMessage(false);
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("transferpaybill");
                    showParameter.setCustomParam("pkIds", successPkIds);
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCloseCallBack(new CloseCallBack(this, "refreshlist"));
                    this.getView().showForm(showParameter);
                }
                break;
            case "transferall":
                // Same pattern as transpay, opening ap_transferall for the successful ids and
                // refreshing the list when it closes.
                List<Object> successPks = operationResult.getSuccessPkIds();
                if (successPks.size() > 0) {
                    operationResult.setShowMessage(false);
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("ap_transferall");
                    showParameter.setCustomParam("pkIds", successPks);
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCloseCallBack(new CloseCallBack(this, "refreshlist"));
                    this.getView().showForm(showParameter);
                }
                break;
            case "audit":
                if (operationResult.isSuccess()) {
                    // The operation returns the marker message invoice_is_null, which selects the
                    // longer success text about the updated tax flag; any other message gives the
                    // plain text.
                    if ("invoice_is_null".equals(operationResult.getMessage())) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("审核成功，并根据应付单的“税额不计入成本”标识更新了收票单的“税额不计入成本”标识。","FinApBillEdit_17", "fi-ap-formplugin", new Object[0]));
                    } else {
                        this.getView().showSuccessNotification(ResManager.loadKDString("审核成功。","FinApBillEdit_18", "fi-ap-formplugin", new Object[0]));
                    }
                    operationResult.setShowMessage(false);
                }
                break;
            case "assign":
                if (operationResult.isSuccess()) {
                    // A cached flag signals that invoice tax-deduction flags were updated during
                    // assignment. It is removed after being shown, so the notice appears once.
                    String finBillUpdateTaxDeduction = (String) ConfigCache.get("finBillUpdateTaxDeduction", "finBillUpdateTaxDeduction", String.class);
                    if ("true".equals(finBillUpdateTaxDeduction)) {
                        // 已根据组织的纳税资质和发票类别更新发票的“税额不计入成本”标识，请注意。
                        this.getView().showSuccessNotification(ResManager.loadKDString("已根据组织的纳税资质和发票类别更新发票的“税额不计入成本”标识，请注意。", "FinApBillEdit_19", "fi-ap-formplugin", new Object[0]));
                        operationResult.setShowMessage(false);
                        ConfigCache.remove("finBillUpdateTaxDeduction", "finBillUpdateTaxDeduction");
                    }
                }
                // 临时供应商检查
                if(operationResult!=null){
                    List<Object> pks = operationResult.getSuccessPkIds();
                    if( pks !=null){
                        // Builds supplier warning text for the successfully processed ids; the
                        // text is shown only when non-empty.
                        String waring = FinApBillHelper.supplierWarnTips("ap_finapbill", pks,e.getOperateKey());
                        if(StringUtils.isNotEmpty(waring)){
                            this.getView().showSuccessNotification(waring,10000);
                        }
                    }
                }
                break;
            case "bg_writeoff":
                if(operationResult!=null){
                    if(operationResult.isSuccess()){
                        // Background write-off refreshes the list only when it succeeds.
                        getView().invokeOperation("refresh");
                    }
                }
                break;
            case "submit":
                if (operationResult != null){
                    if (operationResult.isSuccess()){
                        List<Object> billIds = operationResult.getSuccessPkIds();
                        // The SZJK-PRE-0066 control service returns warning messages for the
                        // submitted ids, with an empty list passed as default. The messages are
                        // joined by line breaks with none after the last, e.g. [a, b, c] gives
                        // 'a\nb\nc', and shown as a long-lived tip.
                        List<String> warnMessageMap = (List<String>)ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0066", new ArrayList<>(2), new Object[]{billIds});
                        if (!ObjectUtils.isEmpty(warnMessageMap)){
                            StringBuilder builder = new StringBuilder();
                            int i = 0;
                            for (String message : warnMessageMap) {
                                i++;
                                builder.append(message);
                                if (i != warnMessageMap.size()){
                                    builder.append('\n');
                                }
                            }
                            this.getView().showTipNotification(builder.toString(), 30000);
                        }
                    }
                }
                if(operationResult!=null){
                    List<Object> pks = operationResult.getSuccessPkIds();
                    if( pks!=null){
                        String waring = FinApBillHelper.supplierWarnTips("ap_finapbill", pks,e.getOperateKey());
                        if(StringUtils.isNotEmpty(waring)){
                            this.getView().showSuccessNotification(waring,10000);
                        }
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Continues flows started by forms opened from this list, keyed by the action id of their
     * close callback.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Map<String, Map<String, Object>> resultMap = (Map<String, Map<String, Object>>) e.getReturnData();
        if ("refreshlist".equals(e.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
        // ap_totaladjust returns a map holding resultMap, whose adjusttotalamt, adjusttotaltaxamt
        // and adjusttype must be present, plus an optional extFiledsMap. All of them become string
        // variables of the billmodify operation; extra fields with null values are skipped.
        if ("ap_totaladjust".equals(e.getActionId())) {
            if (EmptyUtils.isEmpty(resultMap)) {
                return;
            }
            if (resultMap.size() > 0) {
                Map<String, Object> adjustMap = resultMap.get("resultMap");
                OperateOption option = OperateOption.create();
                option.setVariableValue("adjusttotalamt", adjustMap.get("adjusttotalamt").toString());
                option.setVariableValue("adjusttotaltaxamt", adjustMap.get("adjusttotaltaxamt").toString());
                option.setVariableValue("adjusttype", adjustMap.get("adjusttype").toString());
                Map<String, Object> extFiledsMap = resultMap.get("extFiledsMap");
                if (extFiledsMap != null && extFiledsMap.size() > 0) {
                    for (Map.Entry<String, Object> entry : extFiledsMap.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if (value == null) {
                            continue;
                        }
                        option.setVariableValue(key, value.toString());
                    }
                }
                this.getView().invokeOperation("billmodify", option);
            }
        }

        // Any non-null return from the operation confirmation continues the write-off.
        // Transfer-payment selections still need the irreversibility confirmation; others are
        // written off at once.
        if ("operationConfirm".equals(e.getActionId())) {
            if (e.getReturnData() != null) {
                BillList billList = (BillList) this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                selectedRows.getPrimaryKeyValues();
                boolean isTanspay = WriteOffHelper.containProperty(selectedRows, "ap_finapbill", "istanspay");
                if (isTanspay) {
                    // 转付单据冲销确认
                    this.getView().showConfirm(ResManager.loadKDString("转付业务的财务应付单，冲销操作不可逆，是否继续？", "FinApBillList_65", "fi-ap-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("checkIsPushPremiumBill"));
                } else {
                    this.getView().invokeOperation("writeoff");
                }
            }
        }
    }

    /**
     * Handles confirmation dialogs by callback id, and every branch acts only on a Yes answer. The
     * write-off chain runs checkIsPushPremiumBill, then a further writeoff confirmation if a
     * premium bill was pushed, then the writeoff operation.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        IFormView view = this.getView();
        String callBackID = e.getCallBackId();
        // Only MessageBoxResult.Yes counts as confirmation; any other answer falls through all
        // branches.
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (Objects.equals(callBackID, unauditCallBack) && isOK) {
            view.invokeOperation("unaudit");
        } else if (Objects.equals(callBackID, writeoffCallBack) && isOK) {
            view.invokeOperation("writeoff");
        }
        /// 是否提示推送质保金
        else if (Objects.equals(callBackID, "checkIsPushPremiumBill") && isOK) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] pks = selectedRows.getPrimaryKeyValues();
            boolean isPushPrem = FinapPremHelper.isPushPremiumBill(pks);
            if (isPushPrem) {
                this.getView().showConfirm(ResManager.loadKDString("财务应付单已转出质保金，冲销操作会同时冲销质保金，是否继续？", "FinApBillList_35", "fi-ap-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(writeoffCallBack));
            } else {
                view.invokeOperation("writeoff");
            }
        }
        // 非标提交则跳过校验直接进行该操作
        else if (Objects.equals(callBackID, "opcheck") && isOK) {
            // opcheck carries the operation key in the event's custom value. ignoreCheck is set
            // before invoking, so the re-entered beforeDoOperation skips the check it already
            // raised.
            String operateKey = (String) e.getCustomVaule();
            this.getPageCache().put("ignoreCheck", "true");
            this.getView().invokeOperation(operateKey);
            // 非标准操作写入日志
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // Logs the non-standard execution. The first selected bill number, or null when there
            // is none, serves as the key, and all numbers go into the text as a JSON array.
            Object[] billNos = selectedRows.stream().map(selectedRow -> selectedRow.getBillNo()).toArray();
            LogUtil.addOpLog("ap_finapbill", billNos.length>0?billNos[0]:null, operateKey, "billnos："+ JSONObject.toJSONString(billNos) +"execute non-standard operations："+ operateKey, true);
        }
    }

    /**
     * Period lists drop the source bill type, source bill number and voucher columns. The list is
     * walked backwards so removals do not disturb the indexes still to be visited.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        if (this.isPeriod()) {
            // 期初单据 没有下面 字段显示
            List<IListColumn> listColumns = args.getListColumns();
            for (int i = listColumns.size() - 1; i >= 0; i--) {
                IListColumn column = listColumns.get(i);
                if ("sourcebilltype".equals(column.getListFieldKey()) || "sourcebillno".equals(column.getListFieldKey()) || "isvoucher".equals(column.getListFieldKey())) {
                    listColumns.remove(column);
                }
            }
        }
    }

    /**
     * 新页签打开指定单据，关闭后刷新列表
     */
    public void showFinModifyBill(Object primaryKeyValue, IFormView view, String billtype) {
        // The form is shown from the view passed in, which need not be this list's view; the
        // refreshlist close callback still targets this plugin.
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(primaryKeyValue);
        billShowParameter.setFormId(billtype);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "refreshlist"));
        view.showForm(billShowParameter);
    }



    /**
     * Returns false until afterCreateNewData has stored the flag, and whenever the page cache
     * holds anything other than the string true.
     */
    protected boolean isPeriod() {
        return "true".equals(this.getPageCache().get("isPeriod"));
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    /**
     * Shows the batch tax button only when tax calculation is needed for the current request org,
     * then applies the app-specific button hiding for ap_finapbill.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        /// 需要计税时才显示批量计税按钮
        boolean needTax = TaxHelper.isNeedTax(RequestContext.get().getOrgId(), false);
        if (needTax) {
            this.getView().setVisible(Boolean.TRUE, "batchcalculatetaxcbtn");
        } else {
            this.getView().setVisible(Boolean.FALSE, "batchcalculatetaxcbtn");
        }
        OperationUtils.setListButtonUnvisibleByAppId("ap_finapbill", this.getView());
    }

    /**
     * Replaces the list data provider with one whose isOnlyPK4SelectedAllRows answers true except
     * when the list is opened as a lookup.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            protected boolean isOnlyPK4SelectedAllRows() {
                // Reads the show parameter at call time through the outer plugin instance, so the
                // answer follows the current view.
                ListShowParameter listShowParameter = (ListShowParameter) FinApBillList.this.getView().getFormShowParameter();
                return !listShowParameter.isLookUp();
            }
        });
    }


    /**
     * 调整信息弹窗
     */
    public void adiustShowForm(String key, DynamicObject data) {
        // Opens the modal ap_totaladjust form with the bill's currency pk, the clicked adjustment
        // key (e.g. buckle) and the bill pk. The form's return is turned into a billmodify
        // operation in closedCallBack. The bill must have a loaded currency.
        FormShowParameter formShowParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        formShowParameter.setFormId("ap_totaladjust");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject currency = data.getDynamicObject("currency");
        customParams.put("currency", currency.getPkValue());
        customParams.put("adjusttype", key);
        customParams.put("pkValue", data.getPkValue());
        formShowParameter.setCustomParams(customParams);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "ap_totaladjust"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Cancels a payment push when the selected bills' suppliers are on payment hold. The check is
     * skipped if any bill's counterparty type is not bd_supplier or no bill has a counterparty,
     * and it passes when at least one listed supplier has payhold false. Otherwise, every bill
     * with a counterparty gets a message naming the bill, the supplier and the target. Several
     * messages open the operation result form; a single one is shown as a notification.
     */
    private void checkPayhold(String key, BeforeDoOperationEventArgs args, DynamicObject[] bills) {
        // The target label defaults to payment apply and is switched to payment for the push key.
        String operateKey = ResManager.loadKDString("付款申请", "FinApBillList_58", "fi-ap-formplugin", new Object[0]);
        String errorTitle = ResManager.loadKDString("下推失败", "FinApBillList_68", "fi-ap-formplugin", new Object[0]);
        String errorMessageTemplate = ResManager.loadKDString("单据编号%1$s：结算供应商“%2$s”已付款冻结，不允许下推%3$s。","FinApBillList_69", "fi-ap-formplugin", new Object[0]);
        if ("push".equals(key)) {
            operateKey = ResManager.loadKDString("付款", "FinApBillList_59", "fi-ap-formplugin", new Object[0]);
        }
        List<Long> asstactList = new ArrayList<>(8);
        // Returns on the first bill whose counterparty type is not a supplier, even if earlier
        // bills were suppliers.
        for (DynamicObject bill : bills) {
            String asstactType = bill.getString("asstacttype");
            if (!"bd_supplier".equals(asstactType)) {
                return;
            }
            DynamicObject asstact = bill.getDynamicObject("asstact");
            if (ObjectUtils.isEmpty(asstact)) {
                continue;
            }
            Long id = asstact.getLong("id");
            asstactList.add(id);
        }
        if (ObjectUtils.isEmpty(asstactList)) {
            return;
        }
        // One query over all collected supplier ids; finding any supplier with payhold false ends
        // the check without cancelling.
        Boolean asstactRes = QueryServiceHelper.exists("bd_supplier",
                new QFilter[]{new QFilter("id", "in", asstactList), new QFilter("payhold", "=", false)});
        if (asstactRes) {
            return;
        }
        List<String> errorMsgs = new ArrayList<>(8);
        // From here on, every supplier checked is on payment hold, so each bill with a
        // counterparty contributes one formatted message.
        for (DynamicObject bill : bills) {
            DynamicObject asstact = bill.getDynamicObject("asstact");
            if (ObjectUtils.isEmpty(asstact)) {
                continue;
            }
            String billno = bill.getString("billno");
            String asstactName = asstact.getString("name");
            String message = String.format(errorMessageTemplate, billno, asstactName, operateKey);
            errorMsgs.add(message);
        }
        if (errorMsgs.size() > 1) {
            Map<String, Object> customParam = new HashMap<>(2);
            customParam.put("title", errorTitle);
            customParam.put("errorMsg", errorMsgs);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_operationresult");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.getCustomParams().putAll(customParam);
            parameter.setShowTitle(false);
            this.getView().showForm(parameter);
        } else {
            this.getView().showErrorNotification(errorMsgs.get(0));
        }
        args.setCancel(true);
    }


}
