/*
 * Drives the edit form used to transfer amounts from financial payable bills (ap_finapbill) to
 * another counterparty. registerListener attaches one click listener and three picker filters, and
 * afterBindData switches fields by the organisation's plan-settle parameter. propertyChanged
 * recalculates totals, local amounts and due dates, fills bank and payment-condition data when the
 * counterparty changes, and spreads plan-row amounts over detail rows. beforeFieldPostBack rejects
 * bad signs and amounts before a typed value reaches the model. The srcBillId field is set by
 * propertyChanged or beforeDeleteRow and then read by allocateAmtToDetail and getPlan2DetailMap,
 * so it must be set before any reallocation.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.formplugin.bank.helper.BankAccountFormHelper;
import kd.fi.ap.formplugin.bank.impl.HeadBankInfoConsumerImpl;
import kd.fi.ap.formplugin.formservice.TransferPayEditController;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * Form plug-in whose only state is srcBillId; every other value is read from the data model when
 * an event fires.
 */
public class TransferPayEdit extends AbstractBillPlugIn {

    /** 分配金额 的源单 ID，用于区分选择了哪个源单分配 */
    private long srcBillId;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering payeebanknum here is what lets click() open the bank-account picker for that
        // field.
        this.addClickListeners(new String[]{"payeebanknum"});
        filterTaxRate();
        filterAsstact();
        filterPayproperty();///过滤应付类型，必须与原账单关联字段isbasedonamt一致
    }

    /// 往来户为供应商时按业务职能过滤供应商
    private void filterAsstact() {
        ItemClassEdit asstactF7 = getControl("asstact");
        // Only a counterparty of type bd_supplier gets a filter; every other counterparty type
        // opens the picker unfiltered.
        asstactF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            String asstactType = getModel().getValue("asstacttype").toString();
            if ("bd_supplier".equals(asstactType)) {
                // ilike with %2% keeps suppliers whose bizfunction text contains the character
                // "2", ignoring case.
                QFilter filter = new QFilter("bizfunction", "ilike", "%2%");
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(filter);
            }
        });
    }
    private void filterPayproperty() {
        BasedataEdit paypropertyF7 = getControl("payproperty");
        paypropertyF7.addBeforeF7SelectListener(evt -> {
            ///按源财务应付单的应付类别是否按金额过滤
            DynamicObjectCollection entryEntity = (DynamicObjectCollection) this.getModel().getEntryEntity("entry");
            // With no detail rows there is no source bill to match, so the payment-type picker
            // opens unfiltered.
            if (entryEntity == null || entryEntity.size() < 1) {
                return;
            }
            // Only the first detail row's finbillid is read, so the filter follows that row's
            // source bill. The value is read as a string and parsed to a Long.
            Long srcId =Long.valueOf((String)getModel().getValue("finbillid",0));
            QFilter idFilter = new QFilter("id", "=", srcId);//单据id
            DynamicObject bill = QueryServiceHelper.queryOne("ap_finapbill","payproperty.isbasedonamt", idFilter.toArray());
            // If the source bill is not found, no filter is added.
            if(bill == null)
                return;

            ListFilterParameter lfp = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
            // The condition is added to the list's existing QFilters instead of replacing them, so
            // other filters on the picker still apply.
            lfp.getQFilters().add(new QFilter("isbasedonamt", "=", bill.getBoolean("payproperty.isbasedonamt")));
        });
    }

    public void afterBindData(EventObject e) {
        // When plan settlement is on, quantity, total and local amount are no longer mandatory and
        // advconap is disabled. Otherwise advconap1 is disabled and hidden.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        boolean isPlanSettle = SystemParameterHelper.isPlanSettle(org.getLong("id"),
                false);
        if (isPlanSettle) {
            List<String> controlNames = Arrays.asList("transqty", "transpricetaxtotal", "translocalamount");

            for (String controlName : controlNames) {
                FieldEdit control = getControl(controlName);
                control.setMustInput(false);
            }

            this.getView().setEnable(Boolean.FALSE, new String[]{"advconap"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs after the default new-data step, so the controller fills a model that already holds
        // its defaults.
        this.getFormController().fillModel(this.getModel(), this.getView());
    }

    protected TransferPayEditController getFormController() {
        // A controller is fetched from BeanFactory on each call. The method is protected, so a
        // subclass can return a different controller.
        return (TransferPayEditController) BeanFactory.getBean(TransferPayEditController.class, new Object[0]);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first ChangeData entry is used. Its row index picks the row for the detail
        // fields, and header fields ignore it.
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int row = changeData[0].getRowIndex();
        // The price-tax total is worked out before the switch for every property but used only by
        // the transamount and transtax case. It stays zero when transamount is empty. For example,
        // amount 100 and tax 13 give 113.
        BigDecimal transamount = (BigDecimal)getModel().getValue("transamount",row);
        BigDecimal transtax = (BigDecimal)getModel().getValue("transtax",row);
        BigDecimal transrecamount = BigDecimal.ZERO;
        if (!ObjectUtils.isEmpty(transamount)){
            transrecamount = transamount.add(transtax);
        }

        // Stops when the new and old values are the same object (a reference comparison), so the
        // recalculations below do not run.
        if(newValue == oldValue)return;
        switch (key) {
            case "transamount":
            case "transtax":
                getModel().setValue("transpricetaxtotal", transrecamount, row);
                // The new total also goes through setLocalAmt, so the local amount follows the
                // head exchange rate and quotation.
                setLocalAmt(getModel(), "translocalamount", transrecamount, row);
                break;
            case "payproperty":
                if (newValue == null) {
                    // A payment type cannot be cleared: the previous value is put back and nothing
                    // else is changed.
                    FormServiceHelper.recoverOldValue(this.getView(), key, oldValue);
                    return;
                }
                DynamicObject payproperty = (DynamicObject)newValue;
                //重新加载应付类别的isbasedonamt属性
                 payproperty=  BusinessDataServiceHelper.loadSingleFromCache(payproperty.getPkValue(),
                        payproperty.getDynamicObjectType().getName(),"isbasedonamt");
                // The by-amount rule is applied to every detail row, not only the row being
                // edited.
                int entryRowCount = this.getModel().getEntryRowCount("entry");
                if (payproperty.getBoolean("isbasedonamt")) {//按金额时转付数量固定为1或-1且不可编辑
                    for(int i = 0; i < entryRowCount; ++i) {
                        BigDecimal ePriceTaxTotal = (BigDecimal)this.getModel().getValue("e_pricetaxtotal", i);
                        // The quantity's sign follows e_pricetaxtotal: a positive total gives 1,
                        // and zero or negative gives -1. For example, a total of -80 sets the
                        // quantity to -1.
                        this.getModel().setValue("transqty", ePriceTaxTotal.signum() > 0 ? BigDecimal.ONE : BigDecimal.ONE.negate(), i);
                        this.getView().setEnable(Boolean.FALSE, i, new String[]{"transqty"});
                    }
                    break;
                } else {
                    // Switching to a type that is not by amount only re-enables transqty. The 1 or
                    // -1 set earlier stays in the field until the user edits it.
                    for(int i = 0; i < entryRowCount; ++i) {
                        this.getView().setEnable(Boolean.TRUE, i, new String[]{"transqty"});
                    }
                    break;
                }
            case "asstact":
                if (newValue == null) {
                    // Clearing the counterparty clears all four values that depend on it, so no
                    // stale bank or payment terms stay behind.
                    getModel().setValue("payeebanknum", null);
                    getModel().setValue("bebank", null);
                    getModel().setValue("paycond", null);
                    getModel().setValue("settlementtype", null);

                } else {
                    DynamicObject asstact = (DynamicObject)newValue;
                    DynamicObject settleCurrency = (DynamicObject)getModel().getValue("fincurrency");
                    // The settlement currency is optional. A null primary key is passed on when
                    // the fincurrency field is empty.
                    Object settleCurrencyPk = settleCurrency == null ? null : settleCurrency.getPkValue();
                    // Default bank information is looked up for the counterparty, the bill's
                    // organisation and the settlement currency. Its account, bank and settlement
                    // type fill the head fields.
                    Map<Object, Object> map = AsstactHelper.getDefaultBankInfoMap(asstact, getModel().getDataEntity().getLong("org.id"), settleCurrencyPk);
                    getModel().setValue("payeebanknum", map.get("account"));
                    getModel().setValue("bebank", map.get("bebank"));

                    //结算方式
                    getModel().setValue("settlementtype", map.get("settlementtypeid"));
                    // The payment condition is always read from bd_supplier using the
                    // counterparty's primary key. When no row is found the field is cleared.
                    DynamicObject asstactFieldValue = QueryServiceHelper.queryOne("bd_supplier", "paycond",
                            new QFilter[] { new QFilter("id", "=", asstact.getPkValue()) });

                    if (asstactFieldValue == null) {
                        getModel().setValue("paycond", null);
                    } else {
                        long paycondId = asstactFieldValue.getLong("paycond");
                        // A paycond id of 0 means the supplier has no condition, so the field is
                        // cleared rather than set to a missing record.
                        if (paycondId == 0) {
                            getModel().setValue("paycond", null);
                        }else {
                            DynamicObject paycondition = QueryServiceHelper.queryOne("bd_paycondition",
                                    "paybill,enable", new QFilter[] { new QFilter("id", "=", paycondId) });
                            if (paycondition == null){
                                getModel().setValue("paycond", null);
                            }else {
                                //启用且收付款类型应为付款单
                                if(!(paycondition.getBoolean("paybill") && StringUtils.equals("1", (String) paycondition.get("enable"))) )
                                    getModel().setValue("paycond", null);
                                else
                                    getModel().setValue("paycond", paycondId);
                            }
                        }
                    }
                }
                break;
            case "exratedate":///折算日期和汇率表不允许清空
            case "exratetable":
                if(newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), key, oldValue);
                    return;
                }
                break;

            case "head_exchangerate":///修改汇率之后本位币数据和最终本币金额也修改
            {//根据修改后的汇率，刷新分录中的本位币
                    // An empty rate shows an error and returns early, so every row keeps the local
                    // amount it had under the previous rate.
                    if(EmptyUtils.isEmpty(newValue)){
                        this.getView().showErrorNotification(ResManager.loadKDString("该结算币汇率为空。",
                                "TransferPayEdit_0", "fi-ap-formplugin",
                                new Object[0]));
                        return;
                    }
                    // Each row's local amount is worked out again from its current price-tax
                    // total, so all detail rows follow the new head rate.
                    int entryCount = getModel().getEntryRowCount("entry");
                    for (int i = 0; i < entryCount; i++) {
                        BigDecimal transPriceTaxtotal = (BigDecimal)getModel().getValue("transpricetaxtotal",i);
                        setLocalAmt(getModel(),"translocalamount",transPriceTaxtotal,i);
                    }
                    break;
            }
                case "transdate":///修改业务日期时候
                {
                    Date billdate = (Date)newValue;
                    Date dueDate = (Date)getModel().getValue("duedate");
                    // With no due date yet, the transfer date becomes the due date and no lower
                    // limit is set on the picker.
                    if (dueDate == null){
                        getModel().setValue("duedate",billdate);
                    }
                    else if (billdate != null){
                        // When the transfer date is cleared nothing is changed. The lower limit
                        // starts at the new transfer date.
                        DynamicObject org = (DynamicObject)getModel().getValue("org");
                        Date duedateRange = billdate;
                        //根据组织的应付结算参数确定到期日的下限
                        if (!ObjectUtils.isEmpty(org)) {
                            int settleParam = ArApHelper.getApSettleParam(org.getLong("id"));
                            // Only settlement parameter value 2 raises the limit to the latest
                            // plan due date, and only when that date is later than the transfer
                            // date.
                            if (settleParam == 2){
                                Date planMaxDuedate = getPlanMaxDuedate();
                                //取最大计划到期日与转付日期中较晚者作为到期日下限
                                if(planMaxDuedate != null && billdate.before(planMaxDuedate)){
                                    duedateRange = planMaxDuedate;
                                }
                            }
                        }
                        DateEdit dueDateEdit = (DateEdit) this.getView().getControl("duedate");
                        // The raised limit only restricts the date picker. The stored due date is
                        // checked against the transfer date alone.
                        dueDateEdit.setMinDate(duedateRange);
                        // For example, with transfer day 10, latest plan day 20 and due day 15,
                        // the picker's minimum becomes day 20 but day 15 stays, because it is not
                        // before day 10.
                        if(dueDate.before(billdate)){
                            getModel().setValue("duedate",billdate);
                        }
                    }
                    break;
                }

            case "p_transpricetaxtotal"://分配转付金额到明细
            {
                Object pBillId= this.getModel().getValue("p_billid", row);
                // The edited plan row's bill id is stored before allocating, because
                // allocateAmtToDetail redistributes only that bill's rows.
                srcBillId = Long.parseLong(String.valueOf(pBillId));
                allocateAmtToDetail();
                break;
            }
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
        // Row index -1 means a header field. Only entry fields are checked here.
        if(index==-1)
            return;

        // A cleared value in any of these four numeric fields counts as zero, so the zero checks
        // below reject it instead of failing on null.
        if (newValue == null && (Arrays.asList("transqty","transamount","transtax","p_transpricetaxtotal").contains(key)))
            newValue=BigDecimal.ZERO;

        // The row's unsettled balance and original price-tax total are the limits that the checks
        // below compare against.
        BigDecimal unSettleAmt = (BigDecimal)this.getModel().getValue("unsettleamt", index);
        BigDecimal ePriceTaxTotal = (BigDecimal)this.getModel().getValue("e_pricetaxtotal", index);
        String errorMessage = null;
        switch (key) {
            case "transqty":
            {
                // A zero quantity is rejected before the sign check, because validateTransFields
                // lets zero through.
                if (ArApHelper.getBigDecimal(newValue).signum() == 0) {
                    showErrorMessage(e, key, index, ResManager.loadKDString("转付数量不允许为0。",
                            "TransferPayEdit_1", "fi-ap-formplugin",
                            new Object[0]));
                    break;
                }
                errorMessage = validateTransFields(ArApHelper.getBigDecimal(newValue), ePriceTaxTotal);
                if (errorMessage != null) {
                    showErrorMessage(e, key, index, errorMessage);
                }
                break;
            }
            case "transamount":
            {
                BigDecimal transTax = (BigDecimal)this.getModel().getValue("transtax", index);
                // The sign must match the row's original total first. Then amount plus the current
                // tax, in absolute value, must not exceed the absolute unsettled balance. For
                // example, balance 200, tax 30 and a new amount of 180 give 210, which is
                // rejected.
                errorMessage = validateTransFields(ArApHelper.getBigDecimal(newValue), ePriceTaxTotal);
                if (errorMessage != null) {
                    showErrorMessage(e, key, index, errorMessage);
                } else if (transTax.add(ArApHelper.getBigDecimal(newValue)).abs().compareTo(unSettleAmt.abs()) > 0) {
                    showErrorMessage(e, key, index,
                            (ePriceTaxTotal.signum() > 0) ?
                                    ResManager.loadKDString("“转付应付金额”不能大于本行分录“应付余额”。",
                                            "TransferPayEdit_2", "fi-ap-formplugin",
                                            new Object[0])
                                    :
                                    ResManager.loadKDString("“转付应付金额”不能小于本行分录“应付余额”。",
                                            "TransferPayEdit_3", "fi-ap-formplugin",
                                            new Object[0])
                    );
                } else if (transTax.add(ArApHelper.getBigDecimal(newValue)).compareTo(BigDecimal.ZERO) == 0) {
                    showErrorMessage(e, key, index, ResManager.loadKDString("转付应付金额不能等于0。",
                            "TransferPayEdit_4", "fi-ap-formplugin",
                            new Object[0])
                    );
                }


                break;
            }
            case "transtax":
            {
                BigDecimal transAmount = (BigDecimal)this.getModel().getValue("transamount", index);
                // Mirrors the transamount checks, with the row's current amount added to the new
                // tax.
                errorMessage = validateTransFields(ArApHelper.getBigDecimal(newValue), ePriceTaxTotal);
                if (errorMessage != null) {
                    showErrorMessage(e, key, index, errorMessage);
                } else if (transAmount.add(ArApHelper.getBigDecimal(newValue)).abs().compareTo(unSettleAmt.abs()) > 0) {
                    showErrorMessage(e, key, index,
                            (ePriceTaxTotal.signum() > 0) ?
                                    ResManager.loadKDString("“转付应付金额”不能大于本行分录“应付余额”。",
                                            "TransferPayEdit_2", "fi-ap-formplugin",
                                            new Object[0])
                                    :
                                    ResManager.loadKDString("“转付应付金额”不能小于本行分录“应付余额”。",
                                            "TransferPayEdit_3", "fi-ap-formplugin",
                                            new Object[0])
                    );
                } else if (transAmount.add(ArApHelper.getBigDecimal(newValue)).compareTo(BigDecimal.ZERO) == 0) {
                    showErrorMessage(e, key, index, ResManager.loadKDString("转付应付金额不能等于0。",
                            "TransferPayEdit_4", "fi-ap-formplugin",
                            new Object[0])
                    );
                }

                break;
            }
            case "p_transpricetaxtotal"://分配金额到实付的场景
                if (ArApHelper.getBigDecimal(newValue).signum() == 0) {
                    showErrorMessage(e, key, index, ResManager.loadKDString("转付应付金额不允许为0。",
                            "TransferPayEdit_5", "fi-ap-formplugin",
                            new Object[0]));
                    break;
                }
                // Plan rows are checked against unplanlockamt, not unsettleamt: the sign must
                // match and the absolute value must not be larger. For example, -600 against -500
                // is rejected with the "less than" message.
                BigDecimal pUnPlanLockAmt = (BigDecimal)this.getModel().getValue("unplanlockamt", index);
                if(pUnPlanLockAmt.signum() != ArApHelper.getBigDecimal(newValue).signum()){
                    showErrorMessage(e,key,index,
                            pUnPlanLockAmt.signum()>0?ResManager.loadKDString("“转付应付金额”必须大于0。",
                                    "TransferPayEdit_6", "fi-ap-formplugin", new Object[0])
                                    :ResManager.loadKDString("“转付应付金额”必须小于0。",
                                    "TransferPayEdit_7", "fi-ap-formplugin", new Object[0]) );
                    break;
                }//分配金额的绝对值不能超过未锁定金额的绝对值
                if(pUnPlanLockAmt.abs().compareTo(ArApHelper.getBigDecimal(newValue).abs())<0){
                    showErrorMessage(e,key,index,
                            pUnPlanLockAmt.signum()>0?ResManager.loadKDString("“转付应付金额”不能大于本行分录“应付余额”。",
                                            "TransferPayEdit_2", "fi-ap-formplugin", new Object[0])
                                    :ResManager.loadKDString("“转付应付金额”不能小于本行分录“应付余额”。",
                                            "TransferPayEdit_3", "fi-ap-formplugin", new Object[0])
                    );
                }
                break;
            default:
                break;
        }
    }

    private void showErrorMessage(BeforeFieldPostBackEvent e, String key, int index, String massage) {
        // Cancelling the postback keeps the model's old value, and updateView pushes that value
        // back to the cell so the client stops showing the rejected input.
        this.getView().showErrorNotification(massage);
        e.setCancel(true);
        getView().updateView(key, index);
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // Only the first selected row's bill id is recorded, so afterDeleteRow reallocates that
        // bill alone.
        String deleteEntryName = e.getEntryProp().getName();//删除计划行前记录其源单ID
        if ("planentry".equals(deleteEntryName)) {
            Object pBillId= this.getModel().getValue("p_billid", e.getRowIndexs()[0]);
            srcBillId = Long.parseLong(String.valueOf(pBillId));
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String deleteEntryName = e.getEntryProp().getName();//删除分录后重新分配
        if ("planentry".equals(deleteEntryName)) {
            // Runs after the row is gone, so the deleted plan row's amount no longer feeds the
            // detail rows.
            allocateAmtToDetail();
        }
    }

    /***
     * 将计划行的转付金额按比例分配到对应的明细行
     */
    private void allocateAmtToDetail() {
        // The mapping covers every plan row, but only plan rows of srcBillId are allocated below.
        Map<Long, Set<Long>> plan2DetailMap = getPlan2DetailMap();
        Map<Long,BigDecimal> allocateAmtMap = new HashMap<>(32);
        //计划的分录
        DynamicObjectCollection planEntity = getModel().getEntryEntity("planentry");
        for (DynamicObject planRow : planEntity) {
            // Plan amounts are keyed by p_entryid. A repeated p_entryid keeps the last row's
            // amount.
            if(srcBillId == planRow.getLong("p_billid"))
                allocateAmtMap.put(planRow.getLong("p_entryid"),planRow.getBigDecimal("p_transpricetaxtotal"));
        }
        //赋值前将明细的数据置为0
        DynamicObjectCollection detailEntity =  getModel().getEntryEntity("entry");
        for (DynamicObject detailRow : detailEntity) {
            // Zeroing this bill's detail rows first makes each run rebuild from scratch, so an
            // earlier allocation never stacks onto the new one.
            if(srcBillId == detailRow.getLong("finbillid")) {
                detailRow.set("transamount",BigDecimal.ZERO);
                detailRow.set("transtax",BigDecimal.ZERO);
                detailRow.set("transpricetaxtotal",BigDecimal.ZERO);
                detailRow.set("translocalamount",BigDecimal.ZERO);
            }
        }
        // With no mapping or no amounts, the rows stay zeroed and the view is refreshed to show
        // it.
        if (ObjectUtils.isEmpty(plan2DetailMap) || ObjectUtils.isEmpty(allocateAmtMap)){
            getView().updateView("entry");
            return;
        }

        DynamicObjectCollection entry = getModel().getEntryEntity("entry");
        for (Map.Entry<Long, BigDecimal> entrySet : allocateAmtMap.entrySet()) {
            Long planRowId=entrySet.getKey();
            Set<Long> detailRowIds = plan2DetailMap.get(planRowId);
            BigDecimal allocateAmt = allocateAmtMap.get(planRowId);//获取分配到这行的计划的分配金额
            // A plan row with no matched detail rows or a zero amount is skipped, and its detail
            // rows stay at zero.
            if (ObjectUtils.isEmpty(detailRowIds) || BigDecimal.ZERO.compareTo(allocateAmt) == 0)
                continue;

            // The sum of unsettleamt over the matched rows is the base for each row's share.
            BigDecimal totalDetailAmt = BigDecimal.ZERO;
            for (DynamicObject detailRow : entry) {
                long finEntryId = detailRow.getLong("finentryid");
                if (detailRowIds.contains(finEntryId)) {
                    totalDetailAmt = totalDetailAmt.add(detailRow.getBigDecimal("unsettleamt"));
                }
            }

            // The countdown finds the last matched row, which takes whatever is left so rounding
            // does not lose cents. For example, 100 over three equal rows gives 33.33, 33.33 and
            // then 33.34.
            int needAllocateRowSize = detailRowIds.size();
            BigDecimal remainAmt = allocateAmt;
            for (DynamicObject detailRow : entry) {
                long finEntryId = detailRow.getLong("finentryid");
                if (!detailRowIds.contains(finEntryId)){
                    continue;
                }
                needAllocateRowSize--;
                DynamicObject currency = detailRow.getDynamicObject("entrycurrency");
                int precision = currency.getInt("amtprecision");
                BigDecimal disposeAmt;
                if(needAllocateRowSize == 0){
                    disposeAmt = remainAmt;
                }else {
                    BigDecimal entryAmt = detailRow.getBigDecimal("unsettleamt");//未结算金额
                    // Ten decimal places keep the share precise before the amount is rounded to
                    // the row currency's precision. totalDetailAmt is the sum of unsettleamt,
                    // the amount that also caps each row, over the matched rows.
                    BigDecimal proportion = entryAmt.divide(totalDetailAmt,10, RoundingMode.HALF_UP);//占比
                    disposeAmt = allocateAmt.multiply(proportion).setScale(precision,RoundingMode.HALF_UP);//按占比分配到明细的金额
                }
                // The new share is added to the row's current total because, in the old settle
                // version, every plan row of the bill maps to the same detail rows, so one row can
                // take shares from several plan rows.
                BigDecimal oldTransTotalAmt = detailRow.getBigDecimal("transpricetaxtotal");
                BigDecimal newTransTotalAmt = disposeAmt.add(oldTransTotalAmt);
                BigDecimal unSettleAmt = detailRow.getBigDecimal("unsettleamt");
                // If the running total would exceed the unsettled balance, the row is capped and
                // only the part that fits is counted as allocated. For example, balance 50,
                // current 30 and share 40 give 70, so the row becomes 50 and the share 20.
                if (newTransTotalAmt.abs().compareTo(unSettleAmt.abs()) > 0) {
                    disposeAmt = unSettleAmt.subtract(oldTransTotalAmt);
                    newTransTotalAmt = unSettleAmt;
                    detailRow.set("transpricetaxtotal", unSettleAmt);//绝对值大则使用最大未结算金额
                }else {
                    detailRow.set("transpricetaxtotal", newTransTotalAmt);
                }

                // Uses the same direct or indirect quotation rule as setLocalAmt but writes to the
                // row object directly; the view is refreshed once at the end.
                BigDecimal exchangeRate = (BigDecimal)getModel().getValue("head_exchangerate");
                String quotation = (String)getModel().getValue("quotation");
                DynamicObject basecurrency = (DynamicObject)getModel().getValue("basecurrency");
                int localprecision = basecurrency.getInt("amtprecision");
                if ("0".equals(quotation))//转付金额（原币）乘以汇率
                    detailRow.set("translocalamount",newTransTotalAmt.multiply(exchangeRate).setScale(localprecision, RoundingMode.HALF_UP));
                else
                    detailRow.set("translocalamount",newTransTotalAmt.divide(exchangeRate, localprecision, RoundingMode.HALF_UP));

                // A share cut by the cap leaves its surplus in remainAmt, so the last matched row
                // receives it, subject to the same cap.
                remainAmt = remainAmt.subtract(disposeAmt);//从剩余分配金额中移除已经分配的金额
            }
        }
        //根据转付价税合计和税率拆分税额与不含税金额，税率为0的也按这个公式算
        for (DynamicObject detailRow : entry) {
            // Tax is split on every detail row, not only this bill's rows: tax = total × r ÷ (1 +
            // r). For example, 113 at 13% gives r 0.13, tax 13.00 and amount 100.00.
            DynamicObject currency = detailRow.getDynamicObject("entrycurrency");
            int precision = currency.getInt("amtprecision");
            BigDecimal newTransTotalAmt = detailRow.getBigDecimal("transpricetaxtotal");
            BigDecimal taxRate = detailRow.getBigDecimal("taxrateid.taxrate").divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP);
            BigDecimal tax = newTransTotalAmt.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate),precision, RoundingMode.HALF_UP);
            detailRow.set("transtax", tax);
            detailRow.set("transamount", newTransTotalAmt.subtract(tax));
        }

        // A single refresh of the whole entry grid shows all the values written directly to rows
        // above.
        getView().updateView("entry");
    }

    /**
     * 获取计划分录ID与明细分录ID映射
     */
    private Map<Long, Set<Long>> getPlan2DetailMap() {
        // The settle version is read from the srcBillId bill only, and that one flag decides how
        // plan rows of every bill are matched.
        DynamicObject[] sourceBills = BusinessDataServiceHelper.load("ap_finapbill", "id,org,settleversion",
                new QFilter[] { new QFilter("id", "=", srcBillId) });
        boolean isUseNew = !SettleVersionServiceHelper.isOldVersion(sourceBills[0]);
        Map<Long,Set<Long>> result=new HashMap<>(64);
        DynamicObjectCollection planEntity = getModel().getEntryEntity("planentry");
        DynamicObjectCollection entry =  getModel().getEntryEntity("entry");
        // Each plan row maps to the finentryid of every detail row from the same bill. In the new
        // version the split dimension must also match.
        for (DynamicObject planRow : planEntity) {
            long billId = planRow.getLong("p_billid");
            int pSplitDimensionId = planRow.getInt("p_splitdimensionid");
            Set<Long> detailRowIds = new HashSet<>(64);
            for (DynamicObject detailRow : entry) {
                if (billId == detailRow.getLong("finbillid")){
                    if (isUseNew){//新结算版本还需按拆分维度匹配
                        if (pSplitDimensionId == detailRow.getInt("e_splitdimensionid")){
                            detailRowIds.add(detailRow.getLong("finentryid"));
                        }
                    }else {
                        detailRowIds.add(detailRow.getLong("finentryid"));
                    }
                }
            }
            // An empty set is still stored for a plan row with no matches; allocateAmtToDetail
            // skips such rows.
            result.put(planRow.getLong("p_entryid"),detailRowIds);
        }
        return result;
    }

    private String validateTransFields(BigDecimal newValue,BigDecimal ePriceTaxTotal) {
        String errorMessage = null;
        // Zero passes here and a matching sign passes. Callers that need a non-zero value check it
        // themselves.
        if (newValue.signum() == 0 || ePriceTaxTotal.signum() == newValue.signum())
            return errorMessage;

        // The message depends on the sign of the row's original total. For example, a total of
        // -100 and an input of 5 returns the second message.
        errorMessage = ePriceTaxTotal.signum() > 0
                ? ResManager.loadKDString("“转付数量”、“转付金额”和“转付税额”必须都大于0。",
                "TransferPayEdit_8", "fi-ap-formplugin",
                new Object[0]) : ResManager.loadKDString("“转移数量”、“转移金额”和“转移税额”必须都大于0。",
                "TransferPayEdit_9", "fi-ap-formplugin",
                new Object[0]);
        return errorMessage;
    }
    @Override
        public void click(EventObject evt) {
            super.click(evt);
            Control c = (Control)evt.getSource();
            // The key is lowercased before comparing, so the check does not depend on the control
            // key's case.
            String key = c.getKey().toLowerCase();
        if ("payeebanknum".equals(key)) {
                this.assacctShowF7();
            }

        }
        public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String id = e.getActionId();
        Object returnData = e.getReturnData();
        // All three action ids are handled the same way. The returned bank data is written into
        // payeebanknum and bebank, and asstacttype tells the helper what kind of counterparty is
        // involved.
        switch(id) {
            case "assaccount":
            case "freeChoiceCallBack":
            case "accountBankCallBack":
                HeadBankInfoConsumerImpl headBankInfoConsumer = new HeadBankInfoConsumerImpl(this.getModel(), "payeebanknum", "bebank");
                BankAccountFormHelper.diffBankInfoSetCallBack(id, "asstacttype", returnData, headBankInfoConsumer);
                break;
            default:
                break;
        }
        }
        private void assacctShowF7() {
            DynamicObject basedata = (DynamicObject)this.getModel().getValue("asstact");
            DynamicObject finCurrency = (DynamicObject)this.getModel().getValue("fincurrency");
            // Opens the bank-account picker for the current counterparty, organisation and
            // settlement currency. closedCallBack handles the action ids that return bank data.
            AsstactHelper.showDifferentBankInfoF7(basedata, this.getView(), this.getModel().getDataEntity().getLong("org.id"), this.getPluginName(), finCurrency.getPkValue());
        }

        /**
         * Quotation "0" is direct (local = amount × rate); any other value is indirect (local =
         * amount ÷ rate). Both round half-up to the base currency's precision, so 113 at direct
         * rate 7 gives 791.00 when that precision is 2.
         */
        public void setLocalAmt(IDataModel model,String srcAmountflag,BigDecimal srcAmount,int row){
            BigDecimal exchangeRate = (BigDecimal)model.getValue("head_exchangerate");
            String quotation = (String)model.getValue("quotation");
            DynamicObject basecurrency = (DynamicObject)model.getValue("basecurrency");
            int localprecision = basecurrency.getInt("amtprecision");
            if ("0".equals(quotation))//转付金额（原币）乘以汇率
                model.setValue(srcAmountflag,srcAmount.multiply(exchangeRate).setScale(localprecision, RoundingMode.HALF_UP),row);
            else
                model.setValue(srcAmountflag,srcAmount.divide(exchangeRate, localprecision, RoundingMode.HALF_UP),row);
        }

    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        // Before the transpay operation runs, the distinct source bill ids of all detail rows go
        // to the custom execution-control service. finbillid is read as a string and parsed to a
        // long.
        if ("transpay".equals(key)) {
            DynamicObjectCollection transferFromInfos = getModel().getEntryEntity("entry");
            Set<Object> transferFromIds = transferFromInfos.stream().map(info -> Long.parseLong(info.getString("finbillid"))).collect(Collectors.toSet());
            ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0018", null,
                    new Object[] { transferFromIds });
        }
    }
        public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
            // Only a successful transpay returns data to the parent, shows the success message on
            // the parent view and closes this form. A failure leaves the form open.
            if ("transpay".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
                this.getView().getParentView().returnDataToParent("transpay");
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("财务应付单转付成功。",
                        "TransferPayEdit_10", "fi-ap-formplugin",
                        new Object[0]));
                this.getView().close();
            }

        }

    private void filterTaxRate() {
        BasedataEdit taxRateF7 = getControl("taxrateid");
        // The transfer date is read each time the picker opens, so the filter uses the form's
        // current value. Tax rates offered are active on that date and either unexpired or
        // without an expiry date.
        taxRateF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            Date bizDate = (Date) this.getModel().getValue("transdate");
            QFilter filter = new QFilter("activedate", "<=", bizDate);
            filter.and(new QFilter("expdate", ">=", bizDate).or("expdate", "is null", null));
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            // setFilter replaces the list's filter instead of adding to it, unlike the
            // payment-type picker, which adds a condition.
            listFilterParameter.setFilter(filter);
        });
    }

    public Date getPlanMaxDuedate(){
        DynamicObjectCollection planEntries = getModel().getEntryEntity("planentry");
        // Returns the latest planduedate across the plan rows, or null when there are no rows or
        // none has a date. A null on a row is skipped, because the next dated row then takes its
        // place.
        Date planMaxDuedate = null;
        for (DynamicObject planEntry : planEntries) {
            Date planEntryDueDate = planEntry.getDate("planduedate");
            if(planMaxDuedate == null){
                planMaxDuedate = planEntryDueDate;
            }else {
                if(planEntryDueDate != null)
                    planMaxDuedate = planEntryDueDate.after(planMaxDuedate)?planEntryDueDate:planMaxDuedate;
            }
        }
        return planMaxDuedate;
    }
    }
