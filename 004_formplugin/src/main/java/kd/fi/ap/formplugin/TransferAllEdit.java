/*
 * Drives a form that transfers payable bills to new payees. Rows of entryentity identify the
 * source ap_finapbill records, and rows of tagentry describe the target payees, their bank data
 * and their amounts. The controller fills the model when the form is created, and fills it again
 * when the pre-transfer check fails. Field events cascade the header counterparty type into the
 * rows and default each row's bank account and payment condition. Before "transferall" runs, the
 * header transfer amount must equal the sum of the source bills' unlocked amounts. The import
 * operation opens a modal form, and the rows it returns replace tagentry through closedCallBack.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.formplugin.bank.helper.BankAccountFormHelper;
import kd.fi.ap.formplugin.bank.impl.EntryBankInfoConsumerImpl;
import kd.fi.ap.formplugin.formservice.TransferPayEditController;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @description 应付单转付
 */
public class TransferAllEdit extends AbstractBillPlugIn {

    /**
     * Registers the click on the payee bank account field and installs the two F7 filters; each
     * filter runs later, every time its picker opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("t_payeebanknum");
        this.filterAsstact();
        this.filterPayproperty();
    }

    private void filterAsstact() {
        ItemClassEdit asstactF7 = getControl("t_asstact");
        asstactF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            EntryGrid tagentry = this.getControl("tagentry");
            int[] selectRows = tagentry.getSelectRows();
            // The type is read from the first selected row of tagentry, because the picker is
            // opened from within a row.
            String asstactType = getModel().getValue("t_asstacttype", selectRows[0]).toString();
            // Only the supplier type is narrowed, to records whose bizfunction contains "2" under
            // a case-insensitive like; the other types open unfiltered.
            if ("bd_supplier".equals(asstactType)) {
                QFilter filter = new QFilter("bizfunction", "ilike", "%2%");
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(filter);
            }
        });
    }

    /**
     * Limits the payment property picker to records whose isbasedonamt flag equals the one on the
     * source bill's payment property.
     */
    private void filterPayproperty() {
        BasedataEdit paypropertyF7 = getControl("t_payproperty");
        paypropertyF7.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // With no source rows there is nothing to compare against, so the picker opens
            // unfiltered; the same happens below when the bill is not found.
            if (entryEntity == null || entryEntity.size() < 1) {
                return ;
            } else {
                // Only the first source row is used, so with several source bills the first bill's
                // payment property decides the filter.
                Long srcId = (Long)getModel().getValue("id", 0);
                QFilter idFilter = new QFilter("id", "=", srcId);
                DynamicObject bill = QueryServiceHelper.queryOne("ap_finapbill", "payproperty.isbasedonamt", idFilter.toArray());
                if (bill == null) {
                    return;
                }
                ListFilterParameter lfp = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                // Appended to the existing QFilters rather than replacing them, so any filters
                // already on the list stay in force.
                lfp.getQFilters().add(new QFilter("isbasedonamt", "=", bill.getBoolean("payproperty.isbasedonamt")));
                return ;
            }
        });
    }

    protected TransferPayEditController getFormController() {
        return (TransferPayEditController) BeanFactory.getBean(TransferPayEditController.class);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the new model from the controller; the same call refills it when the
        // unlocked-amount check in beforeDoOperation fails.
        getFormController().fillModelBySameKey(getModel(), getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read; currentIndex is its row and is used for
        // the entry-level fields below.
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int currentIndex = changeData[0].getRowIndex();
        switch (key) {
            case "head_asstacttype":
                // A new header type first clears each row's counterparty, bank account and bank,
                // then copies the type into every row, so no row keeps a counterparty of the old
                // type.
                DynamicObjectCollection tagentry = getModel().getEntryEntity("tagentry");
                for (int i = 0; i < tagentry.size(); i++) {
                    getModel().setValue("t_asstact", null, i);
                    getModel().setValue("t_payeebanknum", null, i);
                    getModel().setValue("t_bebank", null, i);
                }
                for (int i = 0; i < tagentry.size(); i++) {
                    getModel().setValue("t_asstacttype", newValue, i);
                }
                break;
            case "t_asstact":
                // Clearing a row's counterparty also clears that row's bank account, bank, payment
                // condition and settlement type.
                if (newValue == null) {
                    getModel().setValue("t_payeebanknum", null, currentIndex);
                    getModel().setValue("t_bebank", null, currentIndex);
                    getModel().setValue("paycond", null, currentIndex);
                    getModel().setValue("settlementtype", null, currentIndex);
                } else {
                    DynamicObject asstact = (DynamicObject)newValue;
                    DynamicObject settleCurrency = (DynamicObject) getModel().getValue("fincurrency");
                    Object settleCurrencyPk = settleCurrency == null ? null : settleCurrency.getPkValue();
                    // Looks up default bank data by counterparty, the bill's organization and the
                    // settlement currency pk; the pk is null when fincurrency is empty.
                    Map<Object, Object> map = AsstactHelper.getDefaultBankInfoMap(asstact, getModel().getDataEntity().getLong("org.id"), settleCurrencyPk);
                    getModel().setValue("t_payeebanknum", map.get("account"), currentIndex);
                    getModel().setValue("t_bebank", map.get("bebank"), currentIndex);
                    getModel().setValue("settlementtype", map.get("settlementtypeid"), currentIndex);
                    // 设置默认付款条件
                    DynamicObject asstactFieldValue = QueryServiceHelper.queryOne("bd_supplier", "paycond", new QFilter[]{new QFilter("id", "=", asstact.getPkValue())});
                    // The payment condition is looked up in bd_supplier by the counterparty pk.
                    // When no record matches, the condition is cleared and break leaves the
                    // switch.
                    if (asstactFieldValue == null) {
                        getModel().setValue("paycond", null, currentIndex);
                        break;
                    }
                    long paycondId = asstactFieldValue.getLong("paycond");
                    // getLong gives 0 for an unset condition, which is treated as having no
                    // condition.
                    if (paycondId == 0) {
                        getModel().setValue("paycond", null, currentIndex);
                        break;
                    }
                    DynamicObject paycondition = QueryServiceHelper.queryOne("bd_paycondition", "paybill,enable", new QFilter[]{new QFilter("id", "=", paycondId)});
                    if (paycondition == null) {
                        getModel().setValue("paycond", null, currentIndex);
                    }else if (paycondition.getBoolean("paybill") && StringUtils.equals("1", (String) paycondition.get("enable"))) {
                        getModel().setValue("paycond", paycondId ,currentIndex);
                    } else {
                        getModel().setValue("paycond", null ,currentIndex);
                    }
                }
                break;
            case "exratetable":
            case "exratedate":
                // The exchange rate table and rate date cannot be emptied: a null value restores
                // the old value and the handler returns.
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), key, oldValue);
                    return ;
                }
                break;
            case "head_exchangerate":
                // An empty exchange rate only raises an error notification; the empty value stays
                // in the model.
                if (EmptyUtils.isEmpty(newValue)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("请补充该结算币的“汇率”。", "TransferAllEdit_2",
                                    "fi-ap-formplugin", new Object[0]));
                }
                break;
            case "transdate" :
                // Keeps the due date no earlier than the transaction date. For example, a
                // transaction date of the 10th moves a due date of the 5th to the 10th, while a
                // due date of the 20th is kept.
                Date billdate = (Date)newValue;
                Date dueDate = (Date)getModel().getValue("duedate");
                // With no due date set, the due date simply takes the new transaction date, which
                // may itself be null.
                if (dueDate == null) {
                    getModel().setValue("duedate", billdate);
                    break;
                }
                if (billdate != null) {
                    // Moves the picker's minimum to the new transaction date, so later manual
                    // entries cannot precede it.
                    DateEdit dueDateEdit = (DateEdit)this.getView().getControl("duedate");
                    dueDateEdit.setMinDate(billdate);
                    if (dueDate.before(billdate)) {
                        getModel().setValue("duedate", billdate);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control)e.getSource();
        String key = source.getKey();
        Object newValue = e.getValue();
        int index = e.getRowIndex();
        if (index == -1) {
            return ;
        }
        // An emptied amount or tax counts as zero, which always passes the sign check below.
        if (newValue == null && Arrays.asList("transamount", "transtax").contains(key)) {
            newValue = BigDecimal.ZERO;
        }
        switch (key) {
            case "transamount":
            case "transtax":
                // The price-tax total of the first source row sets the sign that every transfer
                // amount and tax must share.
                BigDecimal srcPriceTaxTotal = (BigDecimal)getModel().getValue("pricetaxtotal", 0);

                if (ArApHelper.getBigDecimal(newValue).signum() != 0) {
                    // Zero is always accepted; a non-zero value must have the same sign as the
                    // source total. For example, a total of 100 with an entry of -5 gives signums
                    // 1 and -1, and the "must be greater than 0" message is shown.
                    if (ArApHelper.getBigDecimal(newValue).signum() != srcPriceTaxTotal.signum()) {
                        this.getView().showErrorNotification(srcPriceTaxTotal.signum() > 0
                                ? ResManager.loadKDString("转付金额和转付税额必须大于0。", "TransferAllEdit_6",
                                "fi-ap-formplugin", new Object[0]) : ResManager.loadKDString("转付金额和转付税额必须小于0。", "TransferAllEdit_7",
                                "fi-ap-formplugin", new Object[0]));
                        // Cancelling the post-back and refreshing the cell puts the previous value
                        // back on screen.
                        e.setCancel(true);
                        this.getView().updateView(key, index);
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        // The key is lower-cased before the compare, so a click on the payee bank account field
        // matches however its key is cased.
        String key = c.getKey().toLowerCase();
        if ("t_payeebanknum".equals(key)) {
            assacctShowF7();
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        // New tagentry rows inherit the header counterparty type, matching the cascade in
        // propertyChanged.
        if ("tagentry".equals(entryProp.getName())) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity row : rowDataEntities) {
                getModel().setValue("t_asstacttype", getModel().getValue("head_asstacttype"), row.getRowIndex());
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        // Before transferall runs, the unlockamt of every detail entry in all source bills is
        // summed and compared with the header transferamount.
        if ("transferall".equals(key)) {
            DynamicObject transferInfo = getModel().getDataEntity();
            BigDecimal fromAmt = transferInfo.getBigDecimal("transferamount");

            DynamicObjectCollection transferFromInfos = getModel().getEntryEntity("entryentity");
            // The ids of the entryentity rows are used as ap_finapbill ids in the load filter.
            List<Long> transferFromIds = transferFromInfos.stream().map(info -> info.getLong("id")).collect(Collectors.toList());

            DynamicObject[] srcFinBills = BusinessDataServiceHelper.load("ap_finapbill", "id,unlockamt", new QFilter[]{new QFilter("id", "in", transferFromIds)});
            BigDecimal sumUnLockAmt = BigDecimal.ZERO;
            for (DynamicObject srcFinBill : srcFinBills) {
                DynamicObjectCollection entrys = srcFinBill.getDynamicObjectCollection("detailentry");
                for (DynamicObject entry : entrys) {
                    BigDecimal unLockAmt = entry.getBigDecimal("unlockamt");
                    sumUnLockAmt = sumUnLockAmt.add(unLockAmt);
                }
            }

            // compareTo ignores scale, so 100.0 and 100.00 count as equal. On a mismatch the form
            // shows a tip, refills the model from the controller and cancels the operation.
            if (sumUnLockAmt.compareTo(fromAmt) != 0) {
                this.getView().showTipNotification(ResManager.loadKDString("转出方信息中的可转移金额与单据未锁定金额汇总不相等，请重新录入。",
                        "TransferAllEdit_3", "fi-ap-formplugin", new Object[0]));
                getFormController().fillModelBySameKey(this.getModel(), this.getView());
                args.setCancel(true);
            }
            Set<Long> transferFromIdSet = transferFromIds.stream().collect(Collectors.toSet());
            // Passes the source bill ids as a set to the execution control service; the call sits
            // outside the mismatch branch.
            ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0018", null, new Object[]{transferFromIdSet});
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String id = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Empty return data from any closed child form is ignored.
        if (EmptyUtils.isEmpty(returnData)) {
            return;
        }
        switch (id) {
            case "transferall_import":
                fillTagEntryByImport((Map<String, Object>) returnData);
                break;
            // Each of the three bank account picker callbacks writes the chosen account and bank
            // into tagentry through the entry consumer, keyed by the row's counterparty type.
            case "assaccount":
            case "freeChoiceCallBack":
            case "accountBankCallBack":
                EntryBankInfoConsumerImpl bankInfoConsumer = new EntryBankInfoConsumerImpl(this.getModel(), "tagentry", "t_payeebanknum", "t_bebank");
                BankAccountFormHelper.diffBankInfoSetCallBack(id, "t_asstacttype", returnData, bankInfoConsumer);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // On success the message goes to the parent view, because this form is closed right after.
        if ("transferall".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            getView().getParentView().showSuccessNotification(ResManager.loadKDString("财务应付单转付成功。",
                    "TransferAllEdit_1", "fi-ap-formplugin", new Object[0]));
            getView().close();
        }
        // The import form opens modally with the first source row's isbasedonamt flag and the
        // header counterparty type. Its close action id routes the returned rows to
        // fillTagEntryByImport.
        if ("transferall_import".equals(e.getOperateKey())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ap_transferall_import");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            boolean isBaseAmt = getModel().getEntryEntity("entryentity").get(0).getBoolean("payproperty.isbasedonamt");
            showParameter.setCustomParam("isBaseAmt", isBaseAmt);
            showParameter.setCustomParam("asstacttype", getModel().getValue("head_asstacttype"));
            showParameter.setCloseCallBack(new CloseCallBack(this, "transferall_import"));
            getView().showForm(showParameter);
        }
    }

    /**
     * Opens the bank account picker for the current tagentry row's counterparty, using the bill's
     * organization, this plugin's name and the settlement currency. fincurrency must be set,
     * because its pk is read directly.
     */
    private void assacctShowF7() {
        int index = getModel().getEntryCurrentRowIndex("tagentry");
        DynamicObject basedata = (DynamicObject)getModel().getValue("t_asstact", index);
        DynamicObject finCurrency = (DynamicObject)getModel().getValue("fincurrency");
        AsstactHelper.showDifferentBankInfoF7(basedata, getView(), getModel().getDataEntity().getLong("org.id"), this.getPluginName(), finCurrency.getPkValue());
    }

    /**
     * Replaces every tagentry row with one row per imported map. Each field is set only when its
     * value in the map is non-empty; base data is resolved by number.
     */
    private void fillTagEntryByImport(Map<String, Object> returnData) {
        List<Map<String, Object>> importDatas = (List<Map<String, Object>>) returnData.get("rowDatas");
        getModel().deleteEntryData("tagentry");
        //key为operatornumber，value为opergrpnumber
        Map<String, String> operatorInfoMap = new HashMap<>();
        for (Map<String, Object> newRow : importDatas) {
            int rowIndex = getModel().createNewEntryRow("tagentry");
            // Making the new row current matters below: the transamount and transtax reads that
            // build the price-tax total take no row index.
            getModel().setEntryCurrentRowIndex("tagentry", rowIndex);
            if (!EmptyUtils.isEmpty(newRow.get("asstactype"))) {
                getModel().setValue("t_asstacttype", newRow.get("asstactype").toString(), rowIndex);
            }
            if (!EmptyUtils.isEmpty(newRow.get("asstact.number"))) {
                getModel().setItemValueByNumber("t_asstact", newRow.get("asstact.number").toString(), rowIndex);
            }
            if (!EmptyUtils.isEmpty(newRow.get("payeebanknum"))) {
                getModel().setValue("t_payeebanknum", newRow.get("payeebanknum").toString(), rowIndex);
            }
            if (!EmptyUtils.isEmpty(newRow.get("bebank.number"))) {
                getModel().setItemValueByNumber("t_bebank", newRow.get("bebank.number").toString(), rowIndex);
            }
            if (!EmptyUtils.isEmpty(newRow.get("settlementtype.number"))) {
                getModel().setItemValueByNumber("settlementtype", newRow.get("settlementtype.number").toString(), rowIndex);
            }
            if (!EmptyUtils.isEmpty(newRow.get("paycond.number"))) {
                getModel().setItemValueByNumber("paycond", newRow.get("paycond.number").toString(), rowIndex);
            }
            if (!EmptyUtils.isEmpty(newRow.get("purorg.number"))) {
                // The purchaser and purchasing group are only considered when a purchasing
                // organization is imported.
                getModel().setItemValueByNumber("purorg", newRow.get("purorg.number").toString(), rowIndex);
                //根据单据采购组织获取权限允许的采购组
                Map<Object, DynamicObject> operatorGroupMap = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup","number",
                        new QFilter[]{new QFilter("enable", "=", '1'), new QFilter("operatorgrouptype", "=", "CGZ"),
                                new QFilter("ctrlstrategy", "!=", "7").or(
                                        //采购组与单据采购组织保持一致
                                        new QFilter("createorg.number", "=", newRow.get("purorg.number").toString())
                                )
                        });
                List<String> groupNos = new ArrayList<>(operatorGroupMap.size());
                for (Map.Entry<Object, DynamicObject> entrySet : operatorGroupMap.entrySet()) {
                    DynamicObject operatorGroup = entrySet.getValue();
                    groupNos.add(operatorGroup.getString("number"));
                }
                //根据权限允许的采购组，获取采购员-采购组对应关系
                QFilter filter = new QFilter("opergrptype", "=", "CGZ");
                filter.and(new QFilter("opergrpnumber", "in", groupNos));
                filter.and(new QFilter("invalid", "=", "0"));
                Map<Object, DynamicObject> operatorMap = BusinessDataServiceHelper.loadFromCache("bd_operator", "operatornumber,opergrpnumber", new QFilter[]{filter});
                for (Map.Entry<Object, DynamicObject> entrySet : operatorMap.entrySet()) {
                    DynamicObject operator = entrySet.getValue();
                    operatorInfoMap.put(operator.getString("operatornumber"), operator.getString("opergrpnumber"));
                }
                // The purchaser is set only when its number is among the collected operators.
                // purdept then defaults to that operator's group and is replaced by the imported
                // purdept when that value is any collected group number.
                if (!EmptyUtils.isEmpty(newRow.get("purchaser.operatornumber")) && operatorInfoMap.containsKey(newRow.get("purchaser.operatornumber").toString())) {
                    getModel().setItemValueByNumber("purchaser", newRow.get("purchaser.operatornumber").toString(), rowIndex);
                    getModel().setItemValueByNumber("purdept", operatorInfoMap.get(newRow.get("purchaser.operatornumber").toString()), rowIndex);
                    if (!EmptyUtils.isEmpty(newRow.get("purdept.number")) && operatorInfoMap.containsValue(newRow.get("purdept.number").toString())) {
                        getModel().setItemValueByNumber("purdept", newRow.get("purdept.number").toString(), rowIndex);
                    }
                }

            }
            if (!EmptyUtils.isEmpty(newRow.get("payproperty.number"))) {
                getModel().setItemValueByNumber("t_payproperty", newRow.get("payproperty.number").toString(), rowIndex);
            }
            // Amount and tax start at zero so that missing values still give a number. The total
            // is their sum, for example 100 + 13 = 113.
            getModel().setValue("transamount", BigDecimal.ZERO, rowIndex);
            if (!EmptyUtils.isEmpty(newRow.get("amount"))) {
                getModel().setValue("transamount", newRow.get("amount"), rowIndex);
            }
            getModel().setValue("transtax", BigDecimal.ZERO, rowIndex);
            if (!EmptyUtils.isEmpty(newRow.get("tax"))) {
                getModel().setValue("transtax", newRow.get("tax"), rowIndex);
            }
            getModel().setValue("transpricetaxtotal", ((BigDecimal)getModel().getValue("transamount")).add((BigDecimal) getModel().getValue("transtax")), rowIndex);
            if (!EmptyUtils.isEmpty(newRow.get("remark"))) {
                getModel().setValue("remark", newRow.get("remark").toString(), rowIndex);
            }

        }
    }
}
