/*
 * Serves the list view of estimated payable bills (entity ap_busbill) and handles the red-blue
 * reversal and write-off actions started from it. A page-cache flag isPeriod is set once when the
 * list is created and then read to filter opening-period bills, hide buttons and columns, and
 * caption bills opened from the list. The reversal ("matchverify") and batch write-off
 * ("batchwoff") paths run validations, then woffBusBIlls picks a business and booking date per
 * bill. If every bill's date can be chosen automatically, invokeWoff runs the operation at once;
 * otherwise the ap_offset_date modal is opened, and closedCallBack receives its choices and calls
 * invokeWoff. A second page-cache flag, ignoreCheck, is set by confirmCallBack and consumed by
 * beforeDoOperation so that one re-invoked operation skips the pre-operation check.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.formplugin.formservice.bus.BusApBillRevaluationHelper;
import kd.fi.arapcommon.eas.helper.MoveEasCommonHelper;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.TaxHelper;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;

public class ApBusBillList extends ApCoreBillList {

    /**
     * Stores the period-mode flag in the page cache so later events can read it without the show
     * parameter. The key is reset to "false" first so it always exists. Any non-null isPeriod
     * custom parameter turns period mode on, whatever its value.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ListShowParameter param = (ListShowParameter)this.getView().getFormShowParameter();
        this.getPageCache().put("isPeriod", "false");
        if (param.getCustomParam("isPeriod") != null) {
            this.getPageCache().put("isPeriod", "true");
            // 期初状态隐藏下推、查询、生成凭证、冲回等按钮
            this.getView().setVisible(Boolean.FALSE, new String[]{"push", "tbltrack","tblgeneratevoucher", "tblwoff", "tblbatchwoff", "tbl_woff", "matchverify"});
        }
    }

    /**
     * Reads the flag written in afterCreateNewData; a missing key compares unequal to "true" and
     * yields false.
     */
    protected boolean isPeriod() {
        return "true".equals(this.getPageCache().get("isPeriod"));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Sorts newest business date first; id breaks ties between bills sharing a date, which
        // keeps the order stable across pages.
        e.setOrderBy("bizdate desc,id desc");
        // In period mode the list shows only bills whose isperiod field is true.
        if (this.isPeriod()) {
            List<QFilter> qFilters = e.getQFilters();
            qFilters.add(new QFilter("isperiod", "=", Boolean.TRUE));
        }
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        Object checkKey = listShowParameter.getCustomParam("checkKey");
        // A checkKey parameter opens the list as a by-number lookup. The filter panel is hidden,
        // the main-org filter is cleared, and every filter that is not on billno is dropped.
        if (!EmptyUtils.isEmpty(checkKey)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"filtercontainerap"});
            List<QFilter> qFilters = e.getQFilters();
            e.setMainOrgQFilter(null);
            // For example, filters on org, billno and bizdate are reduced to the billno filter
            // alone.
            qFilters.removeIf((filter) -> {
                return !"billno".equals(filter.getProperty());
            });
        }

    }

    /**
     * Tells the opened bill form whether it is an opening-period bill. A new bill takes the list's
     * mode. An existing bill takes the mode from its own stored isperiod value, so a bill keeps
     * its kind even when opened from a list in the other mode.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter parameter = e.getParameter();
        boolean isPeriod;
        if (OperationStatus.ADDNEW.equals(parameter.getStatus())) {
            isPeriod = this.isPeriod();
        } else {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(parameter.getPkId(), "ap_busbill");
            isPeriod = bill.getBoolean("isperiod");
        }

        parameter.setCustomParam("isPeriod", isPeriod);
        if (isPeriod) {
            // Opening-period bills get the caption for an opening estimated payable bill.
            parameter.setCaption(ResManager.loadKDString("期初暂估应付单", "ApBusBillList_0", "fi-ap-formplugin", new Object[0]));
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Red-blue reversal: the checks below run in order, and the first one that fails shows a
        // message and stops the action.
        if ("matchverify".equals(key)) {
            BillList billList = (BillList)this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // The full bills are loaded because the later checks read org, billstatus and
            // payproperty from them.
            DynamicObject[] bills = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), billList.getEntityType());
            if (bills.length < 2) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择两条记录进行红蓝冲回。", "ApBusBillList_8", "fi-ap-formplugin", new Object[0]));
                return;
            }

            // Distinct settlement orgs of the selection; the permission check covers all of them,
            // and the set size picks between the single-org and mixed-org error messages.
            Set<Long> orgIds = Arrays.stream(bills).map((bill) -> {
                return bill.getLong("org.id");
            }).collect(Collectors.toSet());
            boolean isHasVerifyPerm = BaseDataHelper.checkCurrentUserPermission("ap", "ap_busbill", "/O6=C3IJCQI8", orgIds);
            if (!isHasVerifyPerm) {
                if (orgIds.size() == 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“暂估应付单”的“核销”权限，请联系管理员。", "ApBusBillList_11", "fi-ap-formplugin", new Object[0]));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("选中的数据中存在无“暂估应付单”的“核销”权限的结算组织，请联系管理员。", "ApBusBillList_12", "fi-ap-formplugin", new Object[0]));
                }

                return;
            }

            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            List<Object> busBillIds = Arrays.asList(primaryKeyValues);
            // The helper returns an empty string when every bill may be written off; any other
            // text is shown as the reason and ends the action.
            String errMessage = MoveEasCommonHelper.fromEasNotAllowedWrittenOff("ap_busbill", busBillIds);
            if (!"".equals(errMessage)) {
                this.getView().showTipNotification(errMessage);
                return;
            }

            // Every selected bill must be in audited status; one unaudited bill blocks the whole
            // reversal.
            boolean isAllAudit = Arrays.stream(bills).allMatch((bill) -> {
                return BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"));
            });
            if (!isAllAudit) {
                this.getView().showTipNotification(ResManager.loadKDString("请先提交审核", "ApBusBillList_13", "fi-ap-formplugin", new Object[0]));
                return;
            }

            // Collects the distinct isbasedonamt values of the bills' pay properties. For example,
            // one bill with true and one with false give a set of size 2, and the reversal is
            // refused.
            Set<Boolean> isBaseSet = new HashSet<>(4);
            int billSize = bills.length;

            for(int i = 0; i < billSize; ++i) {
                DynamicObject bill = bills[i];
                DynamicObject payProperty = bill.getDynamicObject("payproperty");
                isBaseSet.add(payProperty.getBoolean("isbasedonamt"));
            }

            if (isBaseSet.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择相同基准的单据进行暂估红蓝冲回。", "ApBusBillList_9", "fi-ap-formplugin", new Object[0]));
                return;
            }

            String message = ResManager.loadKDString("暂估红蓝冲回操作不可逆，是否继续？", "ApBusBillList_10", "fi-ap-formplugin", new Object[0]);
            // The confirm dialog uses the item key as its callback id, so the reversal itself runs
            // in confirmCallBack only after the user accepts.
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
        } else if ("tblbatchwoff".equals(key)) {
            // Batch write-off: any selected row in status A or B aborts with the submit-and-audit
            // message; rows in other statuses are skipped over by continue.
            ListSelectedRowCollection selectedRows = this.getSelectedRows();

            for (ListSelectedRow listSelectedRow : selectedRows) {
                String billStatus = listSelectedRow.getBillStatus();
                if (!"B".equals(billStatus) && !"A".equals(billStatus)) {
                    continue;
                }

                this.getView().showTipNotification(ResManager.loadKDString("请先提交审核", "ApBusBillList_13", "fi-ap-formplugin", new Object[0]));
                return;
            }

            // The selection is read again here for the ids sent to the helper and to woffBusBIlls.
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            List<Object> busBillIds = Arrays.asList(primaryKeyValues);
            String message = MoveEasCommonHelper.fromEasNotAllowedWrittenOff("ap_busbill", busBillIds);
            if (!"".equals(message)) {
                this.getView().showTipNotification(message);
                return;
            }

            this.woffBusBIlls(busBillIds, "batchwoff");
        }

    }

    /**
     * Receives the result of the ap_offset_date modal opened by woffBusBIlls, whose close-callback
     * id is the operation name. Only batchwoff and matchverify are handled. Null return data means
     * the modal was closed without choosing, and nothing runs.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String id = e.getActionId();
        Object returnData = e.getReturnData();
        if (!"batchwoff".equals(id) && !"matchverify".equals(id)) {
            return;
        }

        if (returnData == null) {
            return;
        }

        // The modal returns the bill ids, the serialized date list under bizdate, and the
        // operation key under opreation; all three go to invokeWoff unchanged.
        Map<String, Object> returnMap = (Map)returnData;
        List<Object> busIds = (List)returnMap.get("ids");
        String bizDate = (String)returnMap.get("bizdate");
        String operation = (String)returnMap.get("opreation");
        this.invokeWoff(busIds, bizDate, operation);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Runs the confirmed reversal on the rows selected at the time of confirmation, with
        // matchverify as the operation name.
        if ("matchverify".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            this.woffBusBIlls(Arrays.asList(primaryKeyValues), "matchverify");
        }

        String callBackID = messageBoxClosedEvent.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, messageBoxClosedEvent.getResult());
        // The opcheck dialog is a separate, independent branch. Accepting it re-invokes the
        // operation named in the dialog's custom value, then records an operation log.
        if (Objects.equals(callBackID, "opcheck") && isOK) {
            String operateKey = messageBoxClosedEvent.getCustomVaule();
            // The flag must be set before invokeOperation, because beforeDoOperation, which that
            // operation triggers, reads and clears it to skip the check once.
            this.getPageCache().put("ignoreCheck", "true");
            this.getView().invokeOperation(operateKey);
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            Object[] billNos = selectedRows.stream().map((selectedRow) -> {
                return selectedRow.getBillNo();
            }).toArray();
            // The first bill number serves as the log's bill key, or null when nothing is
            // selected; the full list of numbers goes into the log text as JSON.
            LogUtil.addOpLog("ap_busbill", billNos.length > 0 ? billNos[0] : null, operateKey, "billnos：" + JSONObject.toJSONString(billNos) + "execute non-standard operations：" + operateKey, true);
        }

    }

    /**
     * Runs the custom pre-operation check unless the ignoreCheck flag is set. When the flag is
     * set, it is cleared at once so only one operation bypasses the check.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String ignoreCheck = this.getPageCache().get("ignoreCheck");
        if (Objects.equals("true", ignoreCheck)) {
            this.getPageCache().put("ignoreCheck", null);
        } else {
            ArApOperateCheckHelper.operateCheck(this.getView(), args, "SZJK-PRE-0057");
        }

        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        if ("copy".equals(key)) {
            // Copy has its own validations, which may cancel the operation.
            this.copy(args);
        } else {
            BillList billList;
            String message;
            if (Objects.equals("woff", key)) {
                billList = (BillList)this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                Object[] pks = selectedRows.getPrimaryKeyValues();
                // Single-bill write-off needs exactly one selected row; a different count shows a
                // tip and cancels.
                if (pks.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据。", "ApBusBillList_6", "fi-ap-formplugin", new Object[0]));
                    args.setCancel(true);
                }

                // The same write-off eligibility helper as in itemClick runs on the selected ids;
                // a non-empty message cancels the operation.
                message = MoveEasCommonHelper.fromEasNotAllowedWrittenOff("ap_busbill", Arrays.asList(pks));
                if (!"".equals(message)) {
                    this.getView().showTipNotification(message);
                    args.setCancel(true);
                }
            }
        }

    }

    /**
     * Validates a copy of one selected bill. With no rows it shows an error; with more than one
     * row it adds no checks. For one bill, an opening-period bill cannot be copied once its org
     * has finished AP initialization. In price-tax-total mode, a non-gift entry with a 100 percent
     * discount also cancels the copy.
     */
    private void copy(BeforeDoOperationEventArgs args) {
        BillList list = (BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (selectedRows != null) {
            Object[] pks = selectedRows.getPrimaryKeyValues();
            if (pks.length <= 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择数据。", "ApBusBillList_1", "fi-ap-formplugin", new Object[0]));
            } else {
                if (pks.length <= 1) {
                    DynamicObject busInfo = BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(), "ap_busbill");
                    boolean isPeriod = busInfo.getBoolean("isperiod");
                    if (isPeriod) {
                        DynamicObject org = busInfo.getDynamicObject("org");
                        // Initialization status is looked up per settlement org of the copied bill
                        // against ap_init.
                        InitHelper initHelper = new InitHelper(org.getLong("id"), "ap_init");
                        if (initHelper.isFinishInit()) {
                            String msg = ResManager.loadKDString("组织“%s”已经初始化完成，无法新增期初单据。", "ApBusBillList_3", "fi-ap-formplugin", new Object[]{org.getString("name")});
                            this.getView().showErrorNotification(msg);
                            args.setCancel(true);
                        }
                    }

                    boolean isPriceTotal = busInfo.getBoolean("ispricetotal");
                    DynamicObjectCollection detailEntries = busInfo.getDynamicObjectCollection("entry");
                    // The loop stops at the first offending entry, since one error is enough to
                    // cancel.
                    Iterator iterator = detailEntries.iterator();

                    while(iterator.hasNext()) {
                        DynamicObject entry = (DynamicObject)iterator.next();
                        String discountType = entry.getString("e_discountmode");
                        BigDecimal discountRate = entry.getBigDecimal("e_discountrate");
                        boolean isPresent = entry.getBoolean("e_ispresent");
                        // compareTo is used rather than equals, so 100, 100.0 and 100.00 all match
                        // despite differing scales.
                        if (isPriceTotal && "PERCENT".equals(discountType) && (new BigDecimal("100")).compareTo(discountRate) == 0 && !isPresent) {
                            this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，请修改", "PriceTaxTotalCalculator_0", "fi-arapcommon", new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                    }
                }

            }
        }
    }

    /**
     * When the list is opened with an initOrg parameter, it becomes the default value of the
     * org-name common filter. The loop stops at the first column on org.name.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object initOrg = formShowParameter.getCustomParam("initOrg");
        if (!ObjectUtils.isEmpty(initOrg)) {
            Iterator iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();

            while(iterator.hasNext()) {
                FilterColumn filterColumn = (FilterColumn)iterator.next();
                CommonFilterColumn commonFilter = (CommonFilterColumn)filterColumn;
                if (commonFilter.getFieldName().equals("org.name")) {
                    commonFilter.setDefaultValue(initOrg.toString());
                    return;
                }
            }

        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Counterparty pickers in the filter panel on name or number list only records whose
        // status equals C.
        if ("asstact.name".equals(fieldName) || "asstact.number".equals(fieldName)) {
            args.getQfilters().add(new QFilter("status", "=", "C"));
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        Object op = e.getSource();
        String key = ((AbstractOperate)op).getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        ListSelectedRowCollection rows;
        Long id;
        // Revaluation is validated only after a successful operation and only for exactly one
        // selected row; the row's primary key is cast to Long.
        if ("reval".equals(key)) {
            if (!operationResult.isSuccess()) {
                return;
            }

            rows = this.getSelectedRows();
            if (rows.getPrimaryKeyValues().length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据操作。", "ApBusBillList_14", "fi-ap-formplugin", new Object[0]));
            } else {
                id = (Long)rows.get(0).getPrimaryKeyValue();
                IFormView parentView = this.getView();
                BusApBillRevaluationHelper.validator(id, parentView);
            }
        }

        if ("woff".equals(key)) {
            // A successful single write-off chains into pushwoff, marked as a self write-off in
            // part mode through the operate options.
            if (operationResult.isSuccess()) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("isselfwoff", "true");
                option.setVariableValue("woffmode", "part");
                this.getView().invokeOperation("pushwoff", option);
            } else if (operationResult.getValidateResult().errorSize() > 1) {
                e.getOperationResult().setShowMessage(false);
                this.getView().showTipNotification(ResManager.loadKDString("存在不满足条件的单据，无法冲回。", "ApBusBillList_5", "fi-ap-formplugin", new Object[0]));
            }
        } else if ("batchwoff".equals(key)) {
            // Batch write-off can partly succeed, so the list refreshes when at least one bill
            // went through.
            if (operationResult.getSuccessPkIds().size() > 0) {
                this.getView().invokeOperation("refresh");
            }
        } else if ("matchverify".equals(key) && operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("红蓝冲回成功。", "ApBusBillList_7", "fi-ap-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
        }

        // After a successful submit, warning lines from two customized control services are
        // gathered for the submitted ids and shown together in one tip.
        if ("submit".equals(key) && operationResult.isSuccess()) {
            List<Object> billIds = operationResult.getSuccessPkIds();
            List<String> warnMessages = (List)ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0067", new ArrayList<>(2), new Object[]{billIds});
            List<String> revalMessages = (List)ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0124", new ArrayList<>(2), new Object[]{billIds});
            StringBuilder builder = null;
            int i;
            // Within each service's list, lines are separated by a newline and no newline follows
            // the last one; for example, ["a", "b"] becomes "a\nb". The builder is created only
            // when some list is non-empty, so no tip appears when both are empty.
            if (!ObjectUtils.isEmpty(warnMessages)) {
                builder = new StringBuilder();
                i = 0;

                for (String warnMessage : warnMessages) {
                    ++i;
                    builder.append(warnMessage);
                    if (i != warnMessages.size()) {
                        builder.append('\n');
                    }
                }
            }

            if (!ObjectUtils.isEmpty(revalMessages)) {
                if (builder == null) {
                    builder = new StringBuilder();
                }

                i = 0;

                for (String warnMessage : revalMessages) {
                    ++i;
                    builder.append(warnMessage);
                    if (i != revalMessages.size()) {
                        builder.append('\n');
                    }
                }
            }

            if (builder != null) {
                this.getView().showTipNotification(builder.toString(), 30000);
            }
        }

    }

    /**
     * Chooses one date, used as both business date and booking date of the write-off, for each
     * bill. It weighs three values: the bill's booking date, the org's current closing date from
     * ap_closeaccount (possibly absent), and the present time. Bills that cannot be decided
     * automatically go into needSelect1Map or needSelect2Map, with the org date kept in
     * billOrgDateMap for the modal.
     */
    private void woffBusBIlls(List<Object> successPkIds, String operation) {
        List<Map<String, Object>> woffBillBookDates = new ArrayList<>(successPkIds.size());
        DynamicObject[] busBills = BusinessDataServiceHelper.load("ap_busbill", "id,org.id,bookdate", new QFilter[]{new QFilter("id", "in", successPkIds)});
        Map<Long, Date> needSelect1Map = new HashMap<>(2);
        Map<Long, Date> needSelect2Map = new HashMap<>(2);
        Map<Long, Date> orgCurDateMap = new HashMap<>(2);
        Map<Long, Date> billOrgDateMap = new HashMap<>(2);
        Date currentDate = new Date();
        List<Long> orgidList = new ArrayList<>(8);

        for (DynamicObject bill : busBills) {
            Long orgId = bill.getLong("org.id");
            orgidList.add(orgId);
        }

        // Only orgs whose closing record has a non-null currentdate enter orgCurDateMap; other
        // orgs are treated as having no closing date.
        Map<Object, DynamicObject> apInit = BusinessDataServiceHelper.loadFromCache("ap_closeaccount", "org.id,currentdate", new QFilter[]{new QFilter("org.id", "in", orgidList)});

        for (Map.Entry<Object, DynamicObject> entry : apInit.entrySet()) {
            Date date = entry.getValue().getDate("currentdate");
            if (date != null) {
                orgCurDateMap.put(entry.getValue().getLong("org.id"), date);
            }
        }

        for (DynamicObject bill : busBills) {
            Map<String, Object> dateMap = new HashMap<>(2);
            Long orgId = bill.getLong("org.id");
            Date bookDate = bill.getDate("bookdate");
            Long.valueOf(bill.getLong("id"));
            Date curDate = orgCurDateMap.get(orgId);
            // With no closing date, the later of today and the booking date is used; for example,
            // a booking date three days back yields today.
            if (curDate == null) {
                if (bookDate.before(currentDate)) {
                    dateMap.put("id", bill.getLong("id"));
                    dateMap.put("bizdate", currentDate);
                    dateMap.put("bookdate", currentDate);
                    woffBillBookDates.add(dateMap);
                } else {
                    dateMap.put("id", bill.getLong("id"));
                    dateMap.put("bizdate", bookDate);
                    dateMap.put("bookdate", bookDate);
                    woffBillBookDates.add(dateMap);
                }
            } else if (!bookDate.before(currentDate) && !bookDate.before(curDate)) {
                dateMap.put("id", bill.getLong("id"));
                dateMap.put("bizdate", bookDate);
                dateMap.put("bookdate", bookDate);
                woffBillBookDates.add(dateMap);
            } else if (!curDate.before(bookDate) && !curDate.before(currentDate)) {
                dateMap.put("id", bill.getLong("id"));
                dateMap.put("bizdate", curDate);
                dateMap.put("bookdate", curDate);
                woffBillBookDates.add(dateMap);
            } else {
                // A bill whose booking or closing date lies after today, having failed the two
                // branches above, gets no entry at all.
                if (currentDate.before(curDate) || currentDate.before(bookDate)) {
                    continue;
                }

                // Today is latest and the closing date is not before the booking date. Today is
                // used if it falls in the closing date's month; otherwise the user must choose
                // through the first needSelect group.
                if (!curDate.before(bookDate)) {
                    if (this.isSameMonth(currentDate, curDate)) {
                        dateMap.put("id", bill.getLong("id"));
                        dateMap.put("bizdate", currentDate);
                        dateMap.put("bookdate", currentDate);
                        woffBillBookDates.add(dateMap);
                    } else {
                        needSelect1Map.put(bill.getLong("id"), bookDate);
                        billOrgDateMap.put(bill.getLong("id"), curDate);
                    }
                } else if (this.isSameMonth(currentDate, curDate)) {
                    dateMap.put("id", bill.getLong("id"));
                    dateMap.put("bizdate", currentDate);
                    dateMap.put("bookdate", currentDate);
                    woffBillBookDates.add(dateMap);
                } else if (this.isSameMonth(currentDate, bookDate)) {
                    dateMap.put("id", bill.getLong("id"));
                    dateMap.put("bizdate", currentDate);
                    dateMap.put("bookdate", currentDate);
                    woffBillBookDates.add(dateMap);
                } else {
                    needSelect2Map.put(bill.getLong("id"), bookDate);
                    billOrgDateMap.put(bill.getLong("id"), curDate);
                }
            }
        }

        // When no bill needs a manual choice, the per-bill id and date list is serialized as the
        // bizdate option and the operation runs at once.
        if (needSelect1Map.size() <= 0 && needSelect2Map.size() <= 0) {
            String bizDate = SerializationUtils.toJsonString(woffBillBookDates);
            this.invokeWoff(successPkIds, bizDate, operation);
        } else {
            // The modal receives every map, the ids, the operation and the entity flag. Its close
            // callback carries the operation name, so closedCallBack picks it up.
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("woffBillBookDates", woffBillBookDates);
            parameter.setCustomParam("needSettle1", needSelect1Map);
            parameter.setCustomParam("needSettle2", needSelect2Map);
            parameter.setCustomParam("billorgdate", billOrgDateMap);
            parameter.setCustomParam("ids", successPkIds);
            parameter.setCustomParam("operation", operation);
            parameter.setCustomParam("orgcurdate", orgCurDateMap);
            parameter.setCustomParam("entityflag", "ap");
            parameter.setFormId("ap_offset_date");
            parameter.setCloseCallBack(new CloseCallBack(this, operation));
            this.getView().showForm(parameter);
        }

    }

    /**
     * Passes the entity name, the ids as JSON and the date JSON as operate-option variables, then
     * invokes the named operation, either batchwoff or matchverify.
     */
    private void invokeWoff(List<Object> busIds, String bizDate, String operation) {
        String ids = SerializationUtils.toJsonString(busIds);
        OperateOption option = OperateOption.create();
        option.setVariableValue("entity", "ap_busbill");
        option.setVariableValue("ids", ids);
        option.setVariableValue("bizdate", bizDate);
        this.getView().invokeOperation(operation, option);
    }

    /**
     * Compares calendar year and month in the default time zone and locale calendar; the day is
     * ignored, so the first and last day of one month match.
     */
    public boolean isSameMonth(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);
        int year1 = calendar1.get(Calendar.YEAR);
        int year2 = calendar2.get(Calendar.YEAR);
        int month1 = calendar1.get(Calendar.MONTH);
        int month2 = calendar2.get(Calendar.MONTH);
        return year1 == year2 && month1 == month2;
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        if (isPeriod()) {
            List<IListColumn> listColumns = args.getListColumns();
            // Iterates from the end so that removing a column does not shift the index of any
            // column still to be visited.
            for (int i = listColumns.size()-1; i >= 0; i--) {
                IListColumn column = listColumns.get(i);
                // 列表隐藏是否生成凭证字段
                if ("isvoucher".equals(column.getListFieldKey())) {
                    listColumns.remove(column);
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The batch tax button shows only when the current request org needs tax; then the helper
        // applies app-level hiding to the list buttons.
        final boolean needTax = TaxHelper.isNeedTax(RequestContext.get().getOrgId(), false);
        if (needTax) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"batchcalculatetaxcbtn"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"batchcalculatetaxcbtn"});
        }
        OperationUtils.setListButtonUnvisibleByAppId("ap_busbill", this.getView());
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the list's data provider so that isOnlyPK4SelectedAllRows reports true in
        // normal mode and false when the list is opened as a lookup.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            protected boolean isOnlyPK4SelectedAllRows() {
                ListShowParameter listShowParameter = (ListShowParameter) ApBusBillList.this.getView().getFormShowParameter();
                return !listShowParameter.isLookUp();
            }
        });
    }

}
