/*
 * Handles field-change events on an accounts-payable finance bill form and keeps its dependent
 * fields in step. propertyChanged reads the changed key, the old and new value and the row index,
 * and returns at once when the bill status does not allow changes. Otherwise a switch on the key
 * recomputes amounts, quantities, discounts, dates, counterparty and bank fields, and payment plan
 * rows. The heavy work is done by helpers that are built on first use and cached in fields for the
 * life of the handler; the InitHelper is rebuilt only after the org changes. After the switch,
 * certain property kinds can re-match a split scheme, and any key that is a split dimension
 * regenerates the plan rows and the head due date.
 */
package kd.fi.ap.formplugin.formservice.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.formplugin.bank.helper.BankAccountFormHelper;
import kd.fi.ap.formplugin.formservice.PremiumEditController;
import kd.fi.ap.helper.FinApBillHelper;
import kd.fi.arapcommon.enums.InvoiceBizTypeEnum;
import kd.fi.arapcommon.form.AbstractBillEditHandler;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.ArApSettleTypeHelper;
import kd.fi.arapcommon.helper.ArApWBSHelper;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.DiscountAmtHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.PrecisionHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.BillStatusCtrlService;
import kd.fi.arapcommon.service.plan.split.PlanRowSplitService;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndFiller;
import kd.fi.arapcommon.service.plan.split.helper.ConditionServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitServiceHelper;
import kd.fi.arapcommon.util.AllocationUtils;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.sdk.fi.ar.extpoint.plan.IPlanRowSplit;

/**
 * 财务应付单属性值变更处理
 */
public class FinApBillPropertyChangeHandler extends AbstractBillEditHandler {

    /**初始化信息实现类*/
    private InitHelper initInfo;
    /**单据状态变更*/
    private final BillStatusCtrlService billStatusCtrlService = new BillStatusCtrlService();
    /**金额计算实现类*/
    private FinApBillAmtCalculateHandler amtCalculateHandler;
    /**缓存方案**/
    private Map<String, DynamicObject[]> splitSchemesCache;
    /**处理压价数据*/
    private PremiumEditController premiumEditController;
    /**计划行拆分扩展插件*/
    private PluginProxy<IPlanRowSplit> planSplitPlugin;

    /**
     * The methods below reach the model and view through the inherited getModel and getView. Every
     * cached helper field starts out null and is built the first time it is needed.
     */
    public FinApBillPropertyChangeHandler(AbstractBillPlugIn billPlugIn) {
        super(billPlugIn);
    }

    /**
     * Only the first ChangeData entry is read. For a change that spans several rows, only the
     * first row's old value, new value and index drive all of the logic below.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // 对于RowChangeEvent事件，对应已修改的一行;
        // 对于DataChangeEvent事件，对应修改的列表数据
        Object oldValue = changeData[0].getOldValue();
        Object newValue = changeData[0].getNewValue();
        // 当属性值变化事件的变更属性所属实体为明细实体时，以下方法，返回变更行索引信息
        int currentIndex = changeData[0].getRowIndex();

        // 单据状态是不可编辑状态，触发变更点击删除会报错-不允许修改非暂存单据的状态
        String billStatus = (String) this.getModel().getValue("billstatus");
        // When isCanChange rejects the status, the method returns before the switch and before
        // scheme matching, so no derived field or plan row is touched.
        if (!billStatusCtrlService.isCanChange(billStatus)) {
            return;
        }

        // Both head flags are read once and unboxed to primitive boolean, so the isfxlocal and
        // ispricetotal fields must hold non-null values.
        boolean isFxLocal = (boolean) this.getModel().getValue("isfxlocal");
        boolean isPriceTotal = (boolean) this.getModel().getValue("ispricetotal");
        // 变更字段名称
        switch (key) {
            // A manual scheme pick regenerates the plan rows here. The matching step after the
            // switch excludes "splitscheme", so this pick is not replaced by an automatic match.
            case "splitscheme":
                // 方案变更时，重新计算计划行
                calculatePlanEntryAndSetHeadDueDate();
                break;
            /************************* 基本信息页签 *************************/
            case "org":// 公司
                // Clearing the cache makes loadInitInfo build a new InitHelper for the new org on
                // the next bizdate change.
                initInfo = null;
                // A cleared org is put back to its old value, but initInfo stays null either way
                // and is rebuilt lazily.
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), "org", oldValue);
                }
                break;
            case "billtypeid":
                // The bill type cannot be emptied. Several cases below dereference billtypeid
                // without a null check.
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), "billtypeid", oldValue);
                }
                break;
            /********************** 基本信息页签 end **********************/
            /************************* 单据明细页签 *************************/
            // 计量单位变更
            case "measureunit":
                // 【计量单位】变化，重算【基本单位数量】，【数量】保留小数位数变化
                calculateBaseQty(currentIndex);
                // The base quantity is computed before the quantity is rounded to the new unit's
                // precision. Example: quantity 1.2345 with a rate of 2 gives a base quantity of
                // 2.4690, and the quantity then becomes 1.23 under precision 2.
                calculateQty(currentIndex);
                break;
            // 单据明细页签-含税单价合计变更、金额变更
            case "e_pricetaxtotal":
            case "e_amount":
                // The head billtypeid is cast and dereferenced here, so a bill type must be
                // present.
                String billTypeNo = ((DynamicObject) this.getModel().getValue("billtypeid")).getString("number");
                String srcBillType = (String) this.getModel().getValue("sourcebilltype");
                //如果是作为付款转入单不进行折算反算
                if (((Boolean) this
                        .getModel().getValue("isfx"))
                        || ((Boolean)
                        this.getModel()
                                .getValue("isfxpricetaxtotal")) || ("ApFin_borr_BT_S".equals(billTypeNo) && EmptyUtils.isNotEmpty(srcBillType))) {
                    // The conversion path is taken when isfx or isfxpricetaxtotal is on, or when
                    // the bill type number is "ApFin_borr_BT_S" and sourcebilltype is non-empty.
                    // Every other case gets the full detail recalculation.
                    ifFxCalculate(currentIndex, key, (BigDecimal) oldValue);
                } else {
                    calculateAllAmtByDetailEntry(currentIndex, key, oldValue);
                }
                // Whichever path ran above, the plan rows' local amounts are recomputed afterwards
                // from the updated detail amounts.
                PlanSplitAndFiller.reCalculatePlanEntryLocalAmount(this.getView());
                break;
            case "e_tax":// 税额变更、调整金额变更
            case "e_adjustamount":// 税额变更、调整金额变更
                // Unlike the amount fields, tax and adjustment edits always use the conversion
                // path, whatever the isfx flags say.
                ifFxCalculate(currentIndex, key, (BigDecimal) oldValue);
                break;
            case "quantity":// 单据明细页签-数量变更
                // 校验金额基准业务
                DynamicObject payproperty = (DynamicObject) this.getModel().getValue("payproperty");
                // Under an amount-based pay property the quantity must have an absolute value of
                // exactly 1. Example: -1 passes, while 2 or 0.5 is reverted with a tip. The break
                // that follows skips the row recalculation but still runs the scheme and dimension
                // logic after the switch.
                if (payproperty != null && payproperty.getBoolean("isbasedonamt") && ((BigDecimal) newValue).abs().compareTo(BigDecimal.ONE) != 0) {
                    FormServiceHelper.recoverOldValue(this.getView(), "quantity", oldValue, currentIndex);
                    this.getView().showTipNotification(ResManager.loadKDString("金额基准业务，数量应为1或-1。",
                            "FinApBillEdit_14", "fi-ap-formplugin", new Object[0]));
                    break;
                }
                // 数量校验，不能为零
                if (BigDecimal.ZERO.compareTo((BigDecimal) newValue) == 0) {
                    // 恢复旧值
                    FormServiceHelper.recoverOldValue(this.getView(), "quantity", oldValue, currentIndex);
                    // A zero quantity is reverted and the method returns. Unlike the amount-based
                    // check above, this skips the scheme matching and plan recalculation after the
                    // switch.
                    return;
                }
                // 设置未结算数量
                this.getModel().setValue("unverifyquantity", newValue, currentIndex);
                //设置行折扣率
                DiscountAmtHelper discountService = new DiscountAmtHelper();
                // The row discount rate is reset for this row against the "ap_finapbill" bill
                // model before the base quantity and amounts are recomputed, so those steps see
                // the updated rate.
                discountService.setRowDiscountRate(currentIndex, getModel(), key, BillModelFactory.getModel("ap_finapbill"));
                // 设置折扣率的精度
                PrecisionHelper.setDiscountRatePrecision(this.getView());
                // 设置基本单位数量
                calculateBaseQty(currentIndex);
                // 计算金额，折扣金额，不含税单价，不含税金额
                calculateAllAmtByDetailEntry(currentIndex, key, oldValue);
                // Order matters here. unverifyquantity is set first, then the discount rate and
                // its precision, then the base quantity, and finally the amounts, which use all of
                // these.
                break;
            // A tax rate change first resets the row discount rate, then falls through into the
            // discountrate case to run the same amount recalculation.
            case "taxrate":// 税率变更
                discountService = new DiscountAmtHelper();
                discountService.setRowDiscountRate(currentIndex, getModel(), key, BillModelFactory.getModel("ap_finapbill"));
            case "discountrate":// 折扣率(%)变更
                // 计算金额，折扣金额，不含税单价，不含税金额
                calculateAllAmtByDetailEntry(currentIndex, key, oldValue);
                break;
            case "price":// 单价变更
            case "pricetax":// 含税单价变更
                // 赠品,折扣率等于100
                boolean isPresent = (Boolean) this.getModel().getValue("ispresent", currentIndex);
                // Gift rows get special discount settings. A zero price clears the discount mode,
                // and any other price gives mode "PERCENT" with rate 100.
                if (isPresent) {
                    BigDecimal price = (BigDecimal) newValue;
                    if (BigDecimal.ZERO.compareTo(price) == 0) {
                        // 单价为0值，折扣方式：空
                        this.getModel().setValue("discountmode", "NULL", currentIndex);
                    } else {
                        // 不为0，折扣率为100%，折扣方式更改为%
                        this.getModel().setValue("discountmode", "PERCENT", currentIndex);
                        // The mode is written before the rate. The discountmode case below zeroes
                        // the rate, so writing them in the reverse order would lose the 100
                        // whenever that case runs for this write.
                        this.getModel().setValue("discountrate", new BigDecimal("100"), currentIndex);
                    }
                }
                // 计算金额，折扣金额，不含税单价，不含税金额
                calculateAllAmtByDetailEntry(currentIndex, key, oldValue);
                break;
            // Only the rate and its precision are refreshed here. The amounts are not recalculated
            // in this case.
            case "discountamount":// 折扣金额变更,需要重算折扣率
                // 设置行折扣率
                discountService = new DiscountAmtHelper();
                discountService.setRowDiscountRate(currentIndex, getModel(), key, BillModelFactory.getModel("ap_finapbill"));
                // 折扣额改变即修改折扣率，设置折扣精度
                PrecisionHelper.setDiscountRatePrecision(this.getView());
                break;
            case "discountmode":
                // 折扣方式变更，折扣率置0；总额折扣时折扣额置0
                this.getModel().setValue("discountrate", BigDecimal.ZERO, currentIndex);
                // Every mode change zeroes the rate. Only "TOTAL" also zeroes the discount amount,
                // and the amounts are then recalculated with these reset values.
                if ("TOTAL".equals(newValue)){
                    this.getModel().setValue("discountamount", BigDecimal.ZERO, currentIndex);
                }
                // 计算金额，折扣金额，不含税单价，不含税金额
                calculateAllAmtByDetailEntry(currentIndex, key, oldValue);
                break;
            case "ispresent": // 赠品变化
                boolean curIsPresent = (boolean) newValue;
                // The row price, stored in rice, and the tax-inclusive price are both read to
                // decide whether a gift has a non-zero value.
                BigDecimal rice = (BigDecimal) this.getModel().getValue("price", currentIndex);
                BigDecimal priceTax = (BigDecimal) this.getModel().getValue("pricetax", currentIndex);
                // 如果是仅折扣总价，走一部分金额计算
                if (isPriceTotal) {
                    // In the price-total mode the discount fields are written in the model's init
                    // mode. Any change events the platform would raise for these writes are not
                    // needed here, because the dedicated gift calculation and the grid refresh
                    // that follow do that work.
                    this.getModel().beginInit();
                    // 如果设置成赠品，且单价或含税单价不为0值，折扣方式应改为%，折扣率扭转为100；反之，折扣方式、折扣率、折扣额置空
                    if (curIsPresent && (BigDecimal.ZERO.compareTo(rice) != 0 || BigDecimal.ZERO.compareTo(priceTax) != 0)) {
                        this.getModel().setValue("discountmode", "PERCENT", currentIndex);
                        this.getModel().setValue("discountrate", new BigDecimal("100"), currentIndex);
                    } else {
                        this.getModel().setValue("discountmode", "NULL", currentIndex);
                        // 设置折扣率
                        this.getModel().setValue("discountrate", BigDecimal.ZERO, currentIndex);
                        // 设置折扣额
                        this.getModel().setValue("discountamount", BigDecimal.ZERO, currentIndex);
                    }
                    // After init mode ends, calculateAllAmtByDetailEntryPresent recomputes the
                    // gift amounts, and updateView("detailentry") pushes every row to the client.
                    this.getModel().endInit();
                    // 更新赠品相关金额
                    getAmtCalculateHandler().calculateAllAmtByDetailEntryPresent(currentIndex, key, oldValue);
                    // 更新分录
                    this.getView().updateView("detailentry");
                } else {
                    // Outside the price-total mode, only the mode and rate are set, and the
                    // discount amount is left as it is. In the NULL branch the rate is left
                    // unchanged as well.
                    if (curIsPresent && (BigDecimal.ZERO.compareTo(rice) != 0 || BigDecimal.ZERO.compareTo(priceTax) != 0)) {
                        this.getModel().setValue("discountmode", "PERCENT", currentIndex);
                        this.getModel().setValue("discountrate", new BigDecimal("100"), currentIndex);
                    } else {
                        this.getModel().setValue("discountmode", "NULL", currentIndex);
                    }
                }
                break;
            case "e_amountbase":
            case "e_taxlocalamt":
                // Editing the local amounts only has an effect when isfxlocal is on. Otherwise
                // this case does nothing and falls to the logic after the switch.
                if (isFxLocal) {
                    boolean isTanspay = (boolean) this.getModel().getValue("istanspay");
                    boolean isPremium = (boolean) this.getModel().getValue("ispremium");
                    DynamicObject billType = (DynamicObject) getModel().getValue("billtypeid");
                    String sourceBillType = (String) this.getModel().getValue("sourcebilltype");
                    //如果是作为付款转入单不进行折算反算
                    boolean isAdjustType = "ApFin_borr_BT_S".equals(billType.getString("number")) && "ap_finapbill".equals(sourceBillType);
                    // The old row local amounts are captured before the recalculation below
                    // overwrites them, so updateHeadValue receives the values from before this
                    // edit.
                    Map<String, BigDecimal> amountMap = getAmountMap(currentIndex, oldValue, key);
                    // Premium, transfer-pay and adjust-type bills use the special-type local
                    // calculation. All other bills use the standard ifFxLocalCalculate.
                    if (isPremium || isTanspay || isAdjustType) {
                        // 压价、转付或付款转入单，按特殊类型计算本位币金额
                        getAmtCalculateHandler().ifFxLocalCalculateToSpecialType(currentIndex, key, (BigDecimal) newValue);
                    } else {
                        // 【单据明细页签】本位币金额重新计算
                        getAmtCalculateHandler().ifFxLocalCalculate(currentIndex, key, (BigDecimal) newValue);
                    }
                    // 【单据明细页签】本位币金额重新计算后，更新单据头的本位币金额
                    getAmtCalculateHandler().updateHeadValue(currentIndex, amountMap);
                    // 更新单据明细页签、单据头的本位币金额
                    updateView(currentIndex);
                    // 若费用分摊启用，更新费用分摊分录
                    updateAllocEntry();
                    // 单据明细页签发生变化时，生成或更新计划行
                    FinApBillPlanEntryHelper.calculatePlanEntry(this.getView(), getPlanSplitPluginProvider());
                }
                // The sequence inside the branch is: row local amounts, then head totals, then a
                // refresh of those fields, then the allocation rows from the new head totals, and
                // last the plan rows.
                break;
            case "planpricetax":
                // 计划单价
                planEntryPriceTaxChanged((BigDecimal) newValue, currentIndex);
                // 计算业务计划行和明细行的单据金额
                PlanSplitAndFiller.calAmountPlanForView(this.getView(),currentIndex);
                break;
            case "premiumamt" : premiumAmountChanged(newValue); break; // 压价金额
            case "premiumrate" : premiumRateChanged(newValue); break; // 压价比例
            // Each of these three keys is handled in a single statement that delegates to a helper
            // method below.
            case "pricetaxtotal" : priceTaxTotalChanged((BigDecimal) newValue); break;//含税金额
            // 单据头信息页签
            case "bizdate":// 业务日期变更
                // 业务日期为空时,恢复原值
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), "bizdate", oldValue);
                    // An empty bizdate is restored and the method returns, skipping the date
                    // ranges, plan rows and all logic after the switch.
                    return;
                }
                bizDateChanged();
                break;
            case "paycond":
                // termsdate is first set to bizdate through a normal write. It is then overwritten
                // in init mode with the basic date derived from the bill entity, which now carries
                // the new payment condition.
                getModel().setValue("termsdate", getModel().getValue("bizdate"));
                // 账期起始日
                DynamicObject finBill = getModel().getDataEntity(true);
                Date basicDate = ConditionServiceHelper.getBasicDate(finBill);
                this.getModel().beginInit();
                this.getModel().setValue("termsdate", basicDate);
                this.getModel().endInit();
                this.getView().updateView("termsdate");
                // The plan rows are rebuilt from the new terms date. Afterwards the plan due date
                // cap follows the resulting head due date.
                calculatePlanEntryAndSetHeadDueDate();
                // 设置计划行最迟付款日上限
                setPlanDuedateRange();
                break;
            case "duedate":// 最迟付款日变更
                // 设置计划行最迟付款日上限
                setPlanDuedateRange();
                // A cleared due date is refilled with the latest plan-row due date. When no plan
                // row has one, it is refilled with bizdate.
                if (newValue == null) {
                    // 置空情况：根据计划行，取当前计划行最迟付款日的最大值。如果计划行没有最迟付款日，则随业务日期改变
                    Date planMaxDueDate = FinApBillPlanEntryHelper.getPlanMaxDuedate(getModel());
                    if (planMaxDueDate != null) {
                        this.getModel().setValue("duedate", planMaxDueDate);
                    } else {
                        this.getModel().setValue("duedate", getModel().getValue("bizdate"));
                    }
                }
                break;
            case "currency": // 结算币别变更
                // The null handling, invoice-currency check, precision check and bank refresh all
                // live in currencyChange.
                currencyChange(oldValue, newValue);
                break;
            case "exratetable":
            case "exratedate":
                // 为空时,恢复原值
                if (newValue == null) {
                    // An empty rate table or rate date is restored, and the method returns before
                    // the logic after the switch.
                    FormServiceHelper.recoverOldValue(this.getView(), key, oldValue);
                    return;
                }
                // When oldValue is null, the method returns without scheme matching or dimension
                // checks. This case itself never recalculates any amounts.
                if (oldValue == null) {
                    return;
                }
                break;
            case "exchangerate":
                //判断汇率是否为空
                if (EmptyUtils.isEmpty(newValue)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请补充该结算币的“汇率”。",
                            "FinApBillEdit_2", "fi-ar-formplugin", new Object[0]));
                    return;
                }
                // 单据头上汇率改变之后，重新计算单据头金额信息
                calculateAllAmtByHead();
                //【单据明细页签】、【计划结算行页签】本位币金额更新，单据明细无需处理
                calculatePlanEntryAndSetHeadDueDate();
                PlanSplitAndFiller.reCalculatePlanEntryLocalAmount(this.getView());
                break;
            // 单据明细页签
            case "material": // 物料信息变更
                //修改物料，物料版本清空
                this.getModel().setValue("e_materialversion",null,currentIndex);
                //修改物料，配置清空
                this.getModel().setValue("configuredcode",null,currentIndex);
                //修改物料，跟踪号清空
                this.getModel().setValue("tracknumber",null,currentIndex);
                // 带出计量单位、计价单位
                materialChanged(changeData);
                // materialChanged reads the row and the new material from changeData again, after
                // the version, configured code and track number have been cleared.
                break;
            case "expenseitem":
                DynamicObject e_material = (DynamicObject) this.getModel().getValue("material", currentIndex);
                // A row with an expense item but no material has its unverified base quantity
                // forced to 0. A row that has a material is left unchanged.
                if (e_material == null) {
                    this.getModel().setValue("e_unverifybaseqty", 0, currentIndex);
                }
                break;
            case "asstact":// 往来户
                //如果是修改或者切换往来户，需要清空全部行的发票信息
                DynamicObjectCollection invoiceEntries = this.getModel().getEntryEntity("inventry");
                // When invoice rows exist, the counterparty change never stands in this handler.
                // The old value is restored in both branches, and the method returns before the
                // logic after the switch.
                if (invoiceEntries.size() > 0) {
                    //判断行的来源类型全部是发票采集才允许清空，如果存在部分来源类型不是发票采集则不允许清空，提示不允许清除，请修改往来户值（如果往来户切换是供应商也不允许切换，默认保持原值）
                    List<DynamicObject> collectRows = invoiceEntries.stream().filter(invEntry -> InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(invEntry.getString("i_srctype"))).collect(Collectors.toList());
                    ItemClassEdit asstactControl = (ItemClassEdit) this.getView().getControl("asstact");
                    // When every invoice row comes from invoice collection, a confirm is shown
                    // with the "isClearInvEntry" callback. The new counterparty's id, or "0" when
                    // it was cleared, is passed as the last argument.
                    if (collectRows.size() == invoiceEntries.size()) {
                        //切换往来户弹窗提示进行清除
                        this.getView().showConfirm(ResManager.loadKDString("删除、切换%s会清空发票明细行所有发票信息，是否继续？", "FinApBillEdit_26", "fi-ap-formplugin", asstactControl.getDisplayName()),
                                null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("isClearInvEntry"), null,
                                String.valueOf(newValue == null ? 0 : ((DynamicObject) newValue).getLong("id")));
                        // The old counterparty is restored within the data entity's init mode, and
                        // the control is then refreshed to show it again.
                        this.getModel().getDataEntity().beginInit();
                        this.getModel().setValue("asstact", oldValue);
                        this.getModel().getDataEntity().endInit();
                        this.getView().updateView("asstact");
                    } else {
                        //存在来源类型不是发票采集的行，不允许进行切换
                        this.getModel().getDataEntity().beginInit();
                        // A mix of invoice sources blocks the switch completely. The old value is
                        // restored and only a tip is shown.
                        this.getModel().setValue("asstact", oldValue);
                        this.getModel().getDataEntity().endInit();
                        this.getView().updateView("asstact");
                        this.getView().showTipNotification(ResManager.loadKDString("存在行来源不全为“发票采集”的发票行，不允许删除、切换%s。", "FinApBillEdit_21", "fi-ap-formplugin", asstactControl.getDisplayName()));
                    }
                    return;
                }
                // 往来户变更之后，其它字段。如往来户名称值清空
                asstactChanged(newValue);
                // 付款币别更新为该供应商的付款币别
                setPaymentCurrency();
                String asstactType = (String) this.getModel().getValue("asstacttype");
                DynamicObject asstact = (DynamicObject) this.getModel().getValue("asstact");
                // 《 收款供应商 》供应商赋值，收款银行账号、收款银行值更新
                receSupplierChanged(newValue);
                // An emptied counterparty clears the linked supplier fields and returns. The
                // settlement type and the logic after the switch are skipped.
                if (ObjectUtils.isEmpty(asstact)) {
                    clearAssLinkSupplier();
                    return;
                }
                //供应商,根据收款供应商更新收款供应商列以及收款供应商影响的款项
                if ("bd_supplier".equals(asstactType)) {
                    // invoicebiztype is written before setTaxDeduction because that method reads
                    // invoicebiztype.id from the data entity.
                    Map<String, Object> suppliersMap = FinApBillHelper.setSuppliersToViewCash(this.getModel(), this.getView().getPageCache());
                    if (suppliersMap.size() > 0) {
                        //更新发票采集功能页签的默认可抵扣值
                        this.getModel().setValue("invoicebiztype", suppliersMap.get("invoicebiztype"));//信息采集的赋值应该在赋值默认可抵扣之前
                        setTaxDeduction(this.getModel());
                        //供应商变更，默认带【开票供应商】、【送货供应商】
                        int count = this.getModel().getEntryRowCount("detailentry");
                        // Every detail row gets the invoice supplier and delivery supplier from
                        // the map, overwriting any values already on the rows.
                        for (int i = 0; i < count; i++) {
                            this.getModel().setValue("e_invoicesupplierid", suppliersMap.get("invoiceSupplierId"), i);
                            this.getModel().setValue("e_deliversupplierid", suppliersMap.get("deliverSupplierId"), i);
                        }
                    }
                }
                //往来户选择之后，更新结算类型
                long asstactSettleTypeId = ArApSettleTypeHelper.getAsstactSettleType(asstactType, asstact.getLong("id"));
                // 未获取到结算类型，不进行赋值
                if (asstactSettleTypeId == 0) {
                    // A settlement type id of 0 means none was found. The head field is left
                    // unchanged, and the return skips the logic after the switch.
                    return;
                }
                this.getModel().setValue("settlementtype", asstactSettleTypeId);
                break;
            case "receivingsupplierid": // 《 收款供应商 》供应商变更，收款银行账号、收款银行值更新
                receSupplierChanged(newValue);
                break;
            case "settlementtype": // 结算类型更新
                DynamicObject headSettleType = (DynamicObject) this.getModel().getValue("settlementtype");
                // A non-empty head settlement type is copied to every plan row. When the head
                // settlement type is emptied, the plan rows keep their own values.
                if (!ObjectUtils.isEmpty(headSettleType)) {
                    int planCount = this.getModel().getEntryRowCount("planentity");
                    //若结算类型变更，更新【计划结算行】结算类型
                    for (int j = 0; j < planCount; j++) {
                        this.getModel().setValue("plansettletype", headSettleType.getLong("id"), j);
                    }
                }
                break;
            case "termsdate":
                termsDateChanged();
                break;
            case "payproperty":
                DynamicObject billtye = (DynamicObject) this.getModel().getValue("billtypeid");
                Object sourceBillType = this.getModel().getValue("sourcebilltype");
                // Quantity handling for the pay property runs except when the bill type number is
                // "ApFin_borr_BT_S" and the source bill type is exactly "ap_finapbill". This is
                // the same pair that the local-amount case treats as adjust type.
                if (!"ApFin_borr_BT_S".equals(billtye.getString("number")) || !"ap_finapbill".equals(sourceBillType))
                    FormServiceHelper.paypropertyChanged(this.getModel(), "detailentry", "quantity");
                break;
            // 核心单据编号变更
            case "corebilltype":
                // 清空核心单据编号 和 核心单据行号
                this.getModel().setValue("corebillno", null, currentIndex);
                this.getModel().setValue("corebillentryseq", null, currentIndex);
                break;
            // 业务类型
            case "biztype":
                // Nothing happens unless the value actually differs. No detail rows or
                // counterparty are cleared here; this case only caches the old type and asks for
                // confirmation.
                if(!Objects.equals(newValue,oldValue)){
                    DynamicObject oldBizType = (DynamicObject) oldValue;
                    String type = (String) this.getModel().getValue("asstacttype");
                    String message = ResManager.loadKDString("业务类型切换，将清除当前单据明细行信息，是否确认切换？", "FinApBillEdit_22", "fi-ap-formplugin", new Object[0]);
                    if ("bd_supplier".equals(type)) {
                        DynamicObject supplier = (DynamicObject) this.getModel().getValue("asstact");
                        // The wider message, which also mentions clearing the counterparty, is
                        // used only when isVmi rejects the pair for a supplier counterparty.
                        if (!isVmi((DynamicObject) newValue, supplier)) {
                            message = ResManager.loadKDString("业务类型切换，将清除当前单据往来户信息及明细行信息，是否确认切换？", "FinApBillEdit_24", "fi-ap-formplugin", new Object[0]);
                        }
                    }
                    // 缓存原业务类型，弹出确认切换提示
                    this.getView().getPageCache().put("OLDBIZTYPEID", String.valueOf(oldValue == null ? 0 : oldBizType.getPkValue()));
                    // The old type's primary key, or "0" when it was empty, is stored under
                    // OLDBIZTYPEID. The confirm is then keyed "biztype" with the bill plugin as
                    // the listener.
                    this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(key, getBillPlugIn()));
                }
                break;
            // 本币为结算币
            case "isfx":
                // Turning isfx on turns isfxpricetaxtotal off. Turning it off leaves the other
                // flag as it is.
                if ((boolean) newValue) {
                    this.getModel().setValue("isfxpricetaxtotal", false);
                }
                break;
            // 本位币含税金额为结算币
            case "isfxpricetaxtotal":
                // This mirrors the isfx case, so at most one of the two flags ends up on.
                if ((boolean) newValue) {
                    this.getModel().setValue("isfx", false);
                }
                break;
            case "taxrateid":
                DynamicObject material = (DynamicObject) this.getModel().getValue("material", currentIndex);// 物料
                BigDecimal e_taxrate = (BigDecimal) this.getModel().getValue("taxrate", currentIndex);// 税率
                // The row tax rate is taken from the selected tax-rate record. A cleared selection
                // sets the row rate to 0.
                if (newValue != null) {
                    DynamicObject taxRateDy = (DynamicObject) newValue;
                    e_taxrate = taxRateDy.getBigDecimal("taxrate");
                    this.getModel().setValue("taxrate", e_taxrate, currentIndex);
                } else {
                    this.getModel().setValue("taxrate", 0, currentIndex);
                }

                // A farm-product material keeps its current deductiblerate. Other materials, and
                // rows with no material, get e_taxrate as the deductible rate.
                if (EmptyUtils.isNotEmpty(material)) {
                    boolean isFarm = material.getBoolean("farmproducts");// 是否是农产品
                    if(!isFarm){
                        this.getModel().setValue("deductiblerate", e_taxrate, currentIndex);
                    }
                    break;
                }
                this.getModel().setValue("deductiblerate", e_taxrate, currentIndex);
                break;
            // 是否农产品
            case "e_farmproducts":
                boolean farmProducts = (boolean) this.getModel().getValue("e_farmproducts", currentIndex);
                // 物料
                material = (DynamicObject) this.getModel().getValue("material", currentIndex);
                // This applies only when the flag is on and the row has a material. A farm-product
                // material supplies its own deductible rate; otherwise the row tax rate is used.
                // Turning the flag off changes nothing.
                if (farmProducts && EmptyUtils.isNotEmpty(material)) {
                    boolean isFarm = material.getBoolean("farmproducts");// 是否是农产品
                    if (isFarm) {
                        BigDecimal deRate = material.getBigDecimal("deductiblerate");
                        this.getModel().setValue("deductiblerate", deRate, currentIndex);
                    } else {
                        BigDecimal taxrate = (BigDecimal) this.getModel().getValue("taxrate", currentIndex);// 税率
                        this.getModel().setValue("deductiblerate", taxrate, currentIndex);
                    }
                }
                break;
            case "asstacttype":  //往来户类型
                // The caption is set first. Then the linked supplier fields are cleared, and the
                // bank data is refreshed from the counterparty value currently in the model.
                setAsstactCaption();
                clearAssLinkSupplier();//清空与往来户相关联的字段
                receSupplierChanged(this.getModel().getValue("asstact")); //更新《 收款供应商 》相关收款信息
                break;
            case "invoicebiztype":
                setTaxDeduction(this.getModel());
                break;
            case "e_prepaid":
                boolean prePaid = (boolean) newValue;
                // e_prepaid and e_contractcost exclude each other. Turning one on turns the other
                // off.
                if (prePaid) {
                    this.getModel().setValue("e_contractcost", false, currentIndex);
                }
                break;
            case "e_contractcost":
                boolean contractCost = (boolean) newValue;
                if (contractCost) {
                    this.getModel().setValue("e_prepaid", false, currentIndex);
                }
                break;
            case "ispreentry":
                // Toggling the flag in either direction empties the preentry grid and leaves it
                // with exactly one new blank row.
                this.getModel().deleteEntryData("preentry");
                this.getModel().createNewEntryRow("preentry");
                break;
            // 计划比例（%）修改
            case "p_payrate": PlanSplitAndFiller.calAmountPlanForView(this.getView(),currentIndex);break;
            case "planduedate": // 更新单据头的最迟付款日
                // 根据计划行，取当前计划行最迟付款日的最大值
                FinApBillPlanEntryHelper.setHeadDueDate(this.getModel());
                // 重新获取下计划行中的最大值
                Date planMaxDuedate = FinApBillPlanEntryHelper.getPlanMaxDuedate(this.getModel());
                DateEdit headDueDateControl = (DateEdit) this.getView().getControl("duedate");
                headDueDateControl.setMinDate(planMaxDuedate);
                break;
            case "project"://项目
                // A project change clears this row's WBS. A WBS change, in the case below, sets
                // the row's project from the WBS.
                ArApWBSHelper.clearWBS(currentIndex,this.getModel(),"wbs");
                this.getView().updateView("wbs",currentIndex);
                break;
            case "wbs"://wbs
                ArApWBSHelper.changeProjectByWBS(newValue,currentIndex,this.getModel(),"project");
                this.getView().updateView("project",currentIndex);
                break;
        }

        // 暂存状态、未核销且非转付时，属性变更后重新匹配拆分方案
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        // The key has to resolve through getProperty on the main entity type to qualify for
        // re-matching.
        IDataEntityProperty property = mainEntityType.findProperty(key);
        // The scheme is re-matched only for basedata, text, combo or boolean properties, excluding
        // splitscheme and billno, on a bill in status "A" that is neither written off nor a
        // transfer pay. Example: an org change on such a bill re-matches, but an amount edit does
        // not.
        if (mainEntityType.getProperty(key) != null &&
                (property instanceof BasedataProp
                || property instanceof TextProp
                || property instanceof ComboProp
                || property instanceof BooleanProp) && !"splitscheme".equals(key)
                && !"billno".equals(key)
                && "A".equals(this.getModel().getValue("billstatus"))
                && !((boolean)this.getModel().getValue("iswrittenoff"))
                && !((boolean)this.getModel().getValue("istanspay"))) {
            matchSplitSchemeAndSplitPlan();
        }

        // 已核销且为转付时，不重算计划行
        if ((boolean)this.getModel().getValue("iswrittenoff") && (boolean)this.getModel().getValue("istanspay")) {
            return;
        }

        // 方案变更，重新计算计划行
        DynamicObject splitScheme = (DynamicObject) this.getModel().getValue("splitscheme");
        // Only the keys of this map are used below. A key in the map means that editing that head
        // field changes how the plan rows split.
        Map<String, String> dimensionMappings = new HashMap<>(2);

        // When core-bill splitting is enabled, corebillno and corebillid also count as split
        // dimensions.
        if (PlanSplitServiceHelper.isSplitByCoreBill()){
            // 核心单据号和单据行号支持拆分，配置变更，也需要重算
            dimensionMappings.put("corebillno", "plancorebillno");
            dimensionMappings.put("corebillid", "plancorebillid");
        }

        // The selected scheme's own dimension fields are added on top of the core-bill ones.
        if (splitScheme != null) {
            dimensionMappings
                    .putAll(PlanSplitSchemeServiceHelper.getDimensionMapBySchemeId(splitScheme.getLong("id"),splitScheme.getDynamicObjectType()));
        }
        // 当维度字段变更后，重算计划行，不区分单据状态，只要单据手动配置了方案。
        if (dimensionMappings.get(key) != null) {
            calculatePlanEntryAndSetHeadDueDate();
        }
    }

    /**
     * 结算币别变更：校验发票币种，精度变化时重算金额，并更新收款银行信息
     * @param oldValue
     * @param newValue
     */
    private void currencyChange(Object oldValue, Object newValue) {
        // A cleared currency is restored at once. A null old value, as on the first fill, returns
        // before the invoice, precision and bank steps.
        if (newValue == null) {
            FormServiceHelper.recoverOldValue(this.getView(), "currency", oldValue);
            return;
        }
        if (oldValue == null) {
            return;
        }

        // 结算币与发票币种不一致时，恢复原值
        DynamicObjectCollection invEntries = this.getModel().getEntryEntity("inventry");
        // Only the first invoice row's currency is compared. Example: invoice rows in one currency
        // and a new settlement currency with a different id cause a tip and a restore.
        if (!invEntries.isEmpty() && ((DynamicObject) newValue).getLong("id") != ((DynamicObject) invEntries.get(0)).getLong("i_currency.id")) {
            this.getView().showTipNotification(ResManager.loadKDString("财务应付单结算币与发票币种不一致，请修改。",
                    "FinApBillEdit_42", "fi-ap-formplugin", new Object[0]));
            FormServiceHelper.recoverOldValue(this.getView(), "currency", oldValue);
            return;
        }

        // 结算币别金额精度变化时，重算金额
        int oldPrecision = ((DynamicObject) oldValue).getInt("amtprecision");
        int newPrecision = ((DynamicObject) newValue).getInt("amtprecision");
        // A change in amount precision, say from 2 to 0, triggers a head recalculation and a plan
        // rebuild. The same precision keeps all amounts as they are.
        if (oldPrecision != newPrecision) {
            calculateAllAmtByHead();
            //【单据明细页签】、【计划结算行页签】本位币更新，单据明细无需处理
            calculatePlanEntryAndSetHeadDueDate();
        }

        // 折扣率精度处理
        PrecisionHelper.setDiscountRatePrecision(this.getView());

        // The bank data is refreshed only after the currency has passed the invoice check.
        currencyChangeBankInfo(((DynamicObject) newValue).getPkValue());
    }

    /**
     * 匹配拆分方案，方案变化时重算计划行
     */
    private void matchSplitSchemeAndSplitPlan() {
        // The candidate schemes are fetched only on the first call and kept under "matchSchemes"
        // for the life of the handler. Later edits choose among that same list, re-evaluated
        // against the current bill by matchSingleScheme.
        DynamicObject finBill = this.getModel().getDataEntity(true);
        DynamicObject[] matchSchemes;
        if (splitSchemesCache == null) {
            splitSchemesCache = new HashMap<>();
            matchSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes(finBill);
            splitSchemesCache.put("matchSchemes", matchSchemes);
        } else {
            matchSchemes = splitSchemesCache.get("matchSchemes");
        }
        DynamicObject oldSplitScheme = (DynamicObject) this.getModel().getValue("splitscheme");
        DynamicObject splitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finBill, matchSchemes);
        // The matched scheme is written in init mode, then pushed to the client with updateView.
        this.getModel().beginInit();
        this.getModel().setValue("splitscheme", splitScheme);
        this.getModel().endInit();
        this.getView().updateView("splitscheme");
        // The plans are rebuilt when a scheme appears, disappears or changes id. Null to null, or
        // the same id before and after, leaves the plan rows untouched.
        if (oldSplitScheme == null) {
            if (splitScheme != null) {
                calculatePlanEntryAndSetHeadDueDate();
            }
        } else if (splitScheme == null) {
            calculatePlanEntryAndSetHeadDueDate();
        } else if (oldSplitScheme.getLong("id") != splitScheme.getLong("id")) {
            calculatePlanEntryAndSetHeadDueDate();
        }
    }

    private void premiumRateChanged(Object premiumRate) {
        // The raw event value is cast to BigDecimal and passed to the premium controller.
        this.getPremiumEditController().premiumRateChanged((BigDecimal)premiumRate);
    }

    private void premiumAmountChanged(Object permissionAmount) {
        this.getPremiumEditController().premiumAmountChanged((BigDecimal) permissionAmount);
    }

    /**
     * The controller is built once from the model on first use and reused for later premium and
     * amount changes.
     */
    private PremiumEditController getPremiumEditController() {
        if (premiumEditController == null) {
            premiumEditController = new PremiumEditController(this.getModel());
        }
        return premiumEditController;
    }

    private void priceTaxTotalChanged(BigDecimal amount) {
        boolean ispremium = (boolean)this.getModel().getValue("ispremium");
        // Only non-premium bills pass the new total to amountChanged. The plan rows are rebuilt in
        // every case.
        if (!ispremium) {
            this.getPremiumEditController().amountChanged(amount);
        }
        calculatePlanEntryAndSetHeadDueDate();
    }

    // 联动计划单价，改变【计划结算行页签】的计划结算本位币、未计划结算金额、未锁定计划金额
    private void planEntryPriceTaxChanged(BigDecimal newValue,int currentindex) {
        String quotation = (String) this.getModel().getValue("quotation");
        BigDecimal exchangeRate = (BigDecimal) this.getModel().getValue("exchangerate");
        // 汇率为0时按本币汇率原币计算
        BigDecimal localamount ;
        // A zero rate under quotation "1" switches to the multiply branch. That gives a local
        // amount of 0 instead of dividing by zero.
        if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        if ("1".equals(quotation)) { // 如果报价方式是原币汇率本币
            // Example with a local precision of 2: a price of 100 at a rate of 7.2 gives 13.89
            // under quotation "1" and 720.00 otherwise. Both branches round HALF_UP.
            localamount = newValue.divide(exchangeRate, FinApBillFormHelper.getLocalPrecision(this.getModel()), RoundingMode.HALF_UP);
        } else { // 如果报价方式是本币汇率原币
            localamount = newValue.multiply(exchangeRate).setScale(FinApBillFormHelper.getLocalPrecision(this.getModel()), RoundingMode.HALF_UP);
        }

        // The local price and the unplanned local amount both take the converted value. The
        // unplanned and unlocked amounts in settlement currency take the raw price.
        this.getModel().setValue("planpricetaxloc", localamount, currentindex);
        this.getModel().setValue("unplansettlelocamt", localamount, currentindex);
        this.getModel().setValue("unplansettleamt", newValue, currentindex);
        this.getModel().setValue("unplanlockamt", newValue, currentindex);
    }

    /**
     * 初始化信息
     */
    private void loadInitInfo() {
        // InitHelper is built for the current org and reused until the org changes.
        if (initInfo == null) {
            IBillModel model = this.getModel();
            // 公司
            DynamicObject org = (DynamicObject) model.getValue("org");
            // The org must be set, because its primary key is cast to long to build the InitHelper
            // for "ap_init".
            long orgId = (long) org.getPkValue();
            initInfo = new InitHelper(orgId, "ap_init");
        }
    }

    // 业务日期变更
    private void bizDateChanged() {
        // 记账日期
        BookDateHelper.setBookDateAndRange(getView(), false);

        // 账期起始日
        DynamicObject finBill = getModel().getDataEntity(true);
        // The basic date is derived from the bill with the new bizdate. It is written in init mode
        // and then refreshed on the client.
        Date basicDate = ConditionServiceHelper.getBasicDate(finBill);
        this.getModel().beginInit();
        this.getModel().setValue("termsdate", basicDate);
        this.getModel().endInit();
        this.getView().updateView("termsdate");

        // 启用期间
        loadInitInfo();
        // isperiod is unboxed, so the field must hold a non-null value.
        Boolean isPeriod = (Boolean) this.getModel().getValue("isperiod");
        if (isPeriod) {
            // 期间：业务日期、记账日期不能晚于启用期间的最后一天
            setDatePropRangeForPeriod();
        } else {
            // 记账日期下限为启用当前日期与业务日期中较晚者，各到期日随【业务日期】变
            setDatePropRange();
        }

        // The plan rows are rebuilt last, after the terms date and the date ranges reflect the new
        // bizdate.
        calculatePlanEntryAndSetHeadDueDate();
    }

    private void setDatePropRange() {
        // Without an init id, no date range is changed at all.
        if (ObjectUtils.isEmpty(initInfo.getInitId())) {
            return;
        }
        // 获取当前期间
        Date currentDate = initInfo.getCurrentDate();
        // The current date falls back to the start date when no current date is set.
        if (ObjectUtils.isEmpty(currentDate)) {
            currentDate = initInfo.getStartDate();
        }

        // 记账日期下限
        DateEdit bookDate = (DateEdit) this.getView().getControl("bookdate");
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        // With no bizdate, today is used for the lower bounds.
        if (bizDate == null) {
            bizDate = new Date();
        }
        // The later of the two dates becomes the minimum book date. Example: if the current date
        // falls after bizdate, it is the minimum; otherwise bizdate is.
        bookDate.setMinDate(currentDate.before(bizDate) ? bizDate : currentDate);

        // 预计付款日期
        DateEdit premDueDate = (DateEdit) this.getView().getControl("premduedate");
        premDueDate.setMinDate(bizDate);

        // 最迟付款日
        DateEdit headDueDate = (DateEdit) this.getView().getControl("duedate");
        headDueDate.setMinDate(bizDate);

        // 计划结算最迟付款日
        DateEdit planDueDate = (DateEdit) this.getView().getControl("planduedate");
        planDueDate.setMinDate(bizDate);
        // The plan due date control is bounded by bizdate below and by the head due date above.
        planDueDate.setMaxDate((Date) this.getModel().getValue("duedate"));
    }

    private void setDatePropRangeForPeriod() {
        // Without a start date, no range is set.
        if (initInfo.getStartDate() == null) {
            return;
        }
        // 启用期间对应的月份的最后一天
        Date startDate = initInfo.getStartDate();
        // The existing comment describes this as the last day of the start month. It caps bizdate
        // and also bounds the book date from above.
        Date lastDay = DateUtils.getLastDay(startDate, 1);

        // 业务日期上限：启用期间的最后一天
        DateEdit bizdate = (DateEdit) this.getView().getControl("bizdate");
        bizdate.setMaxDate(lastDay);

        // 记账日期:当前业务日期 ~ 启用期间对应的月份的最后一天
        DateEdit bookDate = (DateEdit) this.getView().getControl("bookdate");
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        // Unlike setDatePropRange, bizdate is used here without a fallback to today.
        bookDate.setMinDate(bizDate);
        bookDate.setMaxDate(lastDay);

        // 预计付款日期
        DateEdit premDueDate = (DateEdit) this.getView().getControl("premduedate");
        premDueDate.setMinDate(bizDate);

        // 最迟付款日
        DateEdit headDueDate = (DateEdit) this.getView().getControl("duedate");
        headDueDate.setMinDate(bizDate);

        // 计划结算最迟付款日
        DateEdit planDueDate = (DateEdit) this.getView().getControl("planduedate");
        planDueDate.setMinDate(bizDate);
        planDueDate.setMaxDate((Date) this.getModel().getValue("duedate"));
    }

    private void termsDateChanged() {
        Date termsDate = (Date) this.getModel().getValue("termsdate");
        // A cleared terms date leaves the plan rows as they are.
        if (termsDate != null) {
            calculatePlanEntryAndSetHeadDueDate();
        }
    }

    // 设置计划行最迟付款日上限
    private void setPlanDuedateRange() {
        DateEdit plandutedate = (DateEdit) this.getView().getControl("planduedate");
        Date maxDate = (Date) this.getModel().getValue("duedate");
        // A null due date leaves the previous cap on the control.
        if (maxDate != null) {
            plandutedate.setMaxDate(maxDate);
        }
    }

    private void asstactChanged(Object newValue) {
        // Clearing the counterparty clears its name and payment condition, but leaves relationpay
        // unchanged.
        if (newValue == null) {// 往来户：置空
            // 相关字段自动带出相关字段置空,往来户名称，付款条件
            this.getModel().setValue("asstactname", null);
            this.getModel().setValue("paycond", null);
        } else { // 往来户：带出
            DynamicObject asstact = (DynamicObject) newValue;
            //是否关联方
            boolean isBizPartner = isBizPartner(asstact);
            // The related-party flag comes from isBizPartner on the new counterparty.
            this.getModel().setValue("relationpay", isBizPartner);
            // 往来户名称（相关字段自动带出，不可编辑）
            this.getModel().setValue("asstactname", asstact.get("name"));
            // 付款条件（相关字段自动带出，不可编辑）
            DynamicObject asstactFieldValue = QueryServiceHelper.queryOne("bd_supplier", "paycond",
                    new QFilter[]{new QFilter("id", "=", asstact.getPkValue())});
            if (asstactFieldValue == null) {
                this.getModel().setValue("paycond", null);
                return;
            }
            // 供应商的付款条件id
            long paycondId = asstactFieldValue.getLong("paycond");
            // A paycond id of 0 means the supplier has no payment condition, so the field is
            // cleared.
            if (paycondId == 0) {
                this.getModel().setValue("paycond", null);
                return;
            }
            // 根据id从付款条件基础资料表中加载数据
            DynamicObject paycondition = QueryServiceHelper.queryOne("bd_paycondition", "paybill,enable",
                    new QFilter[]{new QFilter("id", "=", paycondId)});
            
            if (paycondition == null) {
                this.getModel().setValue("paycond", null);
                return;
            }
            // The supplier's condition is kept only when its record exists, has paybill set and
            // has enable equal to "1". In every other case the field is cleared.
            if (paycondition.getBoolean("paybill") && StringUtils.equals("1", (String) paycondition.get("enable"))) {
                this.getModel().setValue("paycond", paycondId);
            } else {
                this.getModel().setValue("paycond", null);
            }
        }
    }

    /**
     * 修改收款供应商时更新银行信息
     * @param newValue
     */
    private void receSupplierChanged(Object newValue) {
        // With no supplier, both receiving bank fields are cleared.
        if (newValue == null) {
            // 相关收款信息字段值置空
            this.getModel().setValue("payeebanknum", null);
            this.getModel().setValue("bebank", null);
        } else {
            DynamicObject asstact = (DynamicObject) newValue;
            //带出收款银行账号，收款银行
            //宿主币种的结算币别
            DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("currency");
            // The currency primary key is null when no settlement currency is set, and the lookup
            // is made with that null.
            Object settleCurrencyPk = settleCurrency == null ? null : settleCurrency.getPkValue();
            // The default account and bank are looked up for this counterparty, the bill's org id
            // and the settlement currency.
            Map<Object, Object> map = AsstactHelper.getDefaultBankInfoMap(asstact, (long) this.getModel().getDataEntity().getLong("org.id"), settleCurrencyPk);
            this.getModel().setValue("payeebanknum", map.get("account"));
            this.getModel().setValue("bebank", map.get("bebank"));
        }
    }

    /**
     * 如果该往来户没有对应结算币别的银行账户则清空收款信息的《收款银行账号》和《收款银行》
     *
     * @param newCurrencyPk
     */
    private void currencyChangeBankInfo(Object newCurrencyPk) {
        DynamicObject asstAct = (DynamicObject) this.getModel().getValue("asstact");
        long orgId = (long) this.getModel().getDataEntity().getLong("org.id");
        //newCurrencyPk：新的结算币别
        if (BankAccountFormHelper.getCurrencyChangeBankInfoFlag(asstAct, orgId, newCurrencyPk, this.getModel().getDataEntity().getString("payeebanknum"))) {
            this.getModel().setValue("payeebanknum", null);
            this.getModel().setValue("bebank", null);
        }
    }
    
    /**
     * 物料带出计量单位（基本计量单位）
     *
     * @param data
     */
    private void materialChanged(ChangeData[] data) {

        // The row and material are read from the first change entry, the same entry
        // propertyChanged used.
        int row = data[0].getRowIndex();
        Object propValue = data[0].getNewValue();
        if (propValue != null) {
            DynamicObject material = (DynamicObject) propValue;
            boolean isFarm = material.getBoolean("farmproducts");// 是否是农产品
            this.getModel().setValue("e_farmproducts",isFarm,row);
            // A farm-product material supplies its own deductible rate. For any other material,
            // the row's current tax rate is copied as the deductible rate.
            if(isFarm){
                BigDecimal deRate = material.getBigDecimal("deductiblerate");
                this.getModel().setValue("deductiblerate", deRate, row);
            }else {
                BigDecimal taxrate = (BigDecimal) this.getModel().getValue("taxrate",row);// 税率
                this.getModel().setValue("deductiblerate", taxrate, row);
            }
            // 带出规格型号
            this.getModel().setValue("spectype", material.getString("modelnum"), row);
            // 带出计量单位
            if (material.getDynamicObject("baseunit") != null) {
                Object unitID = material.getDynamicObject("baseunit").getPkValue();
                this.getModel().setValue("measureunit", unitID, row);
                // 带出基本单位
                this.getModel().setValue("e_baseunit", unitID, row);
                // 带出单位换算率
                this.getModel().setValue("e_unitconvertrate", BigDecimal.ONE, row);
                 //基本单位数量、未处理数量
                 this.getModel().setValue("e_baseunitqty", this.getModel().getValue("quantity", row), row);
                 this.getModel().setValue("e_unverifybaseqty", this.getModel().getValue("e_baseunitqty", row), row);
            }
            // 带出税率
            if ( material.getDynamicObject("taxrate") != null) {
                Object taxrateId = material.getDynamicObject("taxrate").getPkValue();
                // The tax rate record is loaded from cache. taxrateid is written first, then the
                // numeric rate from that record.
                DynamicObject taxRateBase = BusinessDataServiceHelper.loadSingleFromCache(taxrateId, "bd_taxrate");
                BigDecimal e_taxrate = taxRateBase.getBigDecimal("taxrate");
                this.getModel().setValue("taxrateid", taxrateId, row);
                this.getModel().setValue("taxrate", e_taxrate, row);
            }
        } else {
            // A cleared material clears only the spec, the measure unit and the base unit. The tax
            // and quantity fields are kept.
            this.getModel().setValue("spectype", null, row);
            this.getModel().setValue("measureunit", null, row);
            this.getModel().setValue("e_baseunit", null, row);
        }

    }

    private void setTaxDeduction (IDataModel m){
        DynamicObject apBIll = m.getDataEntity();
        String taxPayerType = apBIll.getString("org.taxpayertype");// 纳税人类型
        long invoiceBizType = apBIll.getLong("invoicebiztype.id");// 发票业务类型
        //未设置纳税人类型时，发票业务类型为空或为特定类型则默认可抵扣
        if (StringUtils.isEmpty(taxPayerType)) {
            // With no taxpayer type, the tax is deductible only for an empty business type (id 0)
            // or SP00002_S.
            if (invoiceBizType == 0 || InvoiceBizTypeEnum.SP00002_S.getValue() == invoiceBizType) {
                this.getModel().setValue("istaxdeduction", true);
            } else {
                this.getModel().setValue("istaxdeduction", false);
            }
        } else {
            // With taxpayer type "1", the tax is deductible for SP00002_S, SP00004_S or an empty
            // business type. Any other taxpayer type is never deductible.
            if ("1".equals(taxPayerType) && (InvoiceBizTypeEnum.SP00002_S.getValue() == invoiceBizType || InvoiceBizTypeEnum.SP00004_S.getValue() == invoiceBizType || invoiceBizType == 0)) {
                this.getModel().setValue("istaxdeduction", true);
            } else {
                this.getModel().setValue("istaxdeduction", false);
            }
        }
    }
    
    private void setPaymentCurrency() {
        DynamicObject asstact = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("asstact");
        // With no counterparty, the payment currency is left as it is.
        if (ObjectUtils.isEmpty(asstact)){
            return;
        }
        String asstactType = asstact.getDataEntityType().getName();
        // Non-supplier counterparties copy the settlement currency into the payment currency.
        if (!"bd_supplier".equals(asstactType)){
            setPaymentCurrencywithCurrency();
            return;
        }
        Object asstactPk = asstact.getPkValue();
        DynamicObject asstactFieldValue = QueryServiceHelper.queryOne("bd_supplier", "paymentcurrency",
                new QFilter[]{new QFilter("id", "=", asstactPk)});
        // The query result is used without a null check, so the supplier row must exist.
        long paymentCurrencyId = asstactFieldValue.getLong("paymentcurrency");
        // A supplier without its own payment currency falls back to the settlement currency.
        if (paymentCurrencyId == 0) {
            setPaymentCurrencywithCurrency();
            return;
        }
        this.getModel().setValue("paymentcurrency", paymentCurrencyId);
    }

    /**
     * 设置付款币别为结算币别
     */
    private void setPaymentCurrencywithCurrency(){
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // The whole currency object from the head is written as the payment currency.
        this.getModel().setValue("paymentcurrency", currency);
    }

    /**
     * 是否是关联方
     * @param custsupper
     * @return
     */
    private boolean isBizPartner(DynamicObject custsupper) {
        boolean isBizPartner = false;
        // Only suppliers and customers are checked. Any other counterparty type is never a related
        // party.
        if (custsupper != null && (custsupper.getDataEntityType().getName().equals("bd_supplier") || custsupper.getDataEntityType().getName().equals("bd_customer"))) {
            // The counterparty is reloaded with internal_company. A non-null internal company
            // marks it as a related party.
            DynamicObject asstact = (DynamicObject) BusinessDataServiceHelper.loadSingle(custsupper.getPkValue(),
                    custsupper.getDynamicObjectType().getName(), "internal_company");
            DynamicObject intercompany = (DynamicObject) asstact.getDynamicObject("internal_company");
            if (intercompany != null) {
                isBizPartner = true;
            }
        }
        return isBizPartner;
    }

    /**
     * 清空账单头跟供应商有关联的字段值
     */
    private void clearAssLinkSupplier(){
        // 收款供应商
        this.getModel().setValue("receivingsupplierid", null);
        // 清空明细行的开票供应商、送货供应商
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("detailentry");
        // The invoice supplier and delivery supplier are cleared on every detail row.
        if (entrys != null && entrys.size() > 0) {
            for (int i = 0; i < entrys.size(); i++) {
                this.getModel().setValue("e_invoicesupplierid", null, i);
                this.getModel().setValue("e_deliversupplierid", null, i);
            }
        }
    }

    /**
     * 往来户标签随往来户类型变化
     */
    private void setAsstactCaption() {
        String asstactType = (String) this.getModel().getValue("asstacttype");
        String customerCaption = ResManager.loadKDString("结算供应商", "FinApBillEdit_36", "fi-ap-formplugin");
        String asstactCaption = ResManager.loadKDString("往来户", "FinApBillEdit_37", "fi-ap-formplugin");
        ItemClassEdit asstact = (ItemClassEdit) this.getView().getControl("asstact");
        //若往来户名称已被修改过，则不需要重新设置标签
        String asstName = asstact.getProperty().getDisplayName().getLocaleValue();
        // The caption is changed only while the property's display name still equals the default
        // localized caption. A display name configured to anything else is left alone.
        if (!asstactCaption.equals(asstName)){
            return;
        }
        //供应商
        if ("bd_supplier".equals(asstactType)) {
            // Suppliers get the settlement supplier caption, and every other type gets the generic
            // caption. setCaption changes only the control caption, so the check above keeps
            // comparing against the unchanged property name.
            asstact.setCaption(new LocaleString(customerCaption));
        } else {
            asstact.setCaption(new LocaleString(asstactCaption));
        }
    }

    /**
     * 业务类型与往来户校验
     * @param bizType
     * @param supplier
     * @return
     */
    private boolean isVmi(DynamicObject bizType, DynamicObject supplier){

        boolean isMatch = true;
        //选择vmi业务类型，供应商是普通供应商，不能切换
        //业务类型或往来户为空时，不需要考虑联动逻辑
        if (ObjectUtils.isEmpty(bizType) || ObjectUtils.isEmpty(supplier)){
            return isMatch;
        }
        String domain = bizType.getString("domain");
        DynamicObject supplier1 = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "enablevmi", new QFilter[]{new QFilter("id", "=", supplier.getLong("id"))});
        boolean enableVmi = supplier1.getBoolean("enablevmi");
        // The result is false only when the business type's domain is "6" and the supplier does
        // not have enablevmi.
        if (!enableVmi && "6".equals(domain)){
            isMatch = false;
        }
        return isMatch;
    }

    /**
     * 计算基本单位数量
     * @param currentIndex
     */
    private void calculateBaseQty(int currentIndex) {
        // 计量单位
        DynamicObject measureUnit = (DynamicObject) this.getModel().getValue("measureunit", currentIndex);
        // Nothing is computed unless the row has a measure unit, a material and a base unit.
        if (measureUnit == null) {
            return;
        }
        // 物料
        DynamicObject material = (DynamicObject) this.getModel().getValue("material", currentIndex);
        if (material == null) {
            return;
        }
        // 基本计量单位
        DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("e_baseunit", currentIndex);
        // A missing row base unit is filled from the material and written back before the
        // conversion.
        if (baseUnit == null && (baseUnit = material.getDynamicObject("baseunit")) != null) {
            this.getModel().setValue("e_baseunit", baseUnit.getPkValue(), currentIndex);
        }
        if (baseUnit == null) {
            return;
        }

        long baseUnitID = (long) baseUnit.getPkValue();
        long measureUnitID = (long) measureUnit.getPkValue();
        long materialID = (long) material.getPkValue();
        // 获取标准的单位换算率
        BigDecimal convertRate = UnitConvertHelper.getUnitRateConv(materialID, measureUnitID, baseUnitID);
        BigDecimal quantity = (BigDecimal) this.getModel().getValue("quantity", currentIndex);
        // A null rate leaves all three fields as they were. Example: a rate of 12 and a quantity
        // of 3 set both the base quantity and the unverified base quantity to 36.
        if (convertRate != null) {
            this.getModel().setValue("e_unitconvertrate", convertRate, currentIndex);
            if (quantity != null) {
                BigDecimal baseQty = convertRate.multiply(quantity);
                this.getModel().setValue("e_baseunitqty", baseQty, currentIndex);
                this.getModel().setValue("e_unverifybaseqty", baseQty, currentIndex);
            }
        }
    }

    /**
     * 数量保留小数位数变化
     * @param currentIndex
     */
    private void calculateQty(int currentIndex) {
        DynamicObject measureUnit = (DynamicObject) this.getModel().getValue("measureunit", currentIndex);
        if (measureUnit == null) {
            return;
        }

        //按计量单位精度保留小数,覆盖原来的值
        BigDecimal quantity = (BigDecimal) this.getModel().getValue("quantity", currentIndex);
        if (quantity != null) {
            // The quantity is rounded HALF_UP to the unit's precision. Example: 2.456 becomes 2.46
            // under precision 2.
            this.getModel().setValue("quantity", quantity.setScale(measureUnit.getInt("precision"), RoundingMode.HALF_UP), currentIndex);
        }
    }

    /**
     * 明细行字段变更时重算金额
     * @param currentIndex
     * @param changeKey
     * @param oldValue
     */
    private void calculateAllAmtByDetailEntry(int currentIndex, String changeKey, Object oldValue) {
        getAmtCalculateHandler().calculateAllAmtByDetailEntry(currentIndex, changeKey, oldValue);
    }

    private void ifFxCalculate(int currentIndex, String changedFiledName, BigDecimal oldValue) {
        // A null is passed as the last argument to the calculator's ifFxCalculate.
        getAmtCalculateHandler().ifFxCalculate(currentIndex, changedFiledName, oldValue, null);
    }

    /**
     * 重新计算金额相关字段--单据头变更时，影响【单据头】、【单据明细页签】
     */
    private void calculateAllAmtByHead() {
        getAmtCalculateHandler().calculateAllAmtByHead();
    }

    private FinApBillAmtCalculateHandler getAmtCalculateHandler() {
        if (amtCalculateHandler == null) {
            // The calculator is built once from the view and shared by every amount path in this
            // handler.
            amtCalculateHandler = new FinApBillAmtCalculateHandler(this.getView());
        }
        return amtCalculateHandler;
    }

    /**
     * 生成或更新计划行，更新单据头的最迟付款日
     */
    private void calculatePlanEntryAndSetHeadDueDate() {
        // Every plan rebuild in this handler goes through here, using the cached split plugin
        // proxy.
        FinApBillPlanEntryHelper.calculatePlanEntryAndSetHeadDueDate(getView(), getPlanSplitPluginProvider());
    }

    /**
     * 获取计划行拆分扩展插件
     *
     * @return
     */
    private PluginProxy<IPlanRowSplit> getPlanSplitPluginProvider() {
        if (planSplitPlugin == null) {
            // The proxy is created once for the "FI_AP_PLANENTRY_SPLIT" extension point and reused
            // for every later plan split.
            planSplitPlugin = PluginProxy.create(PlanRowSplitService.getInstance(), IPlanRowSplit.class, "FI_AP_PLANENTRY_SPLIT");
        }
        return planSplitPlugin;
    }

    private void updateView(int currentIndex) {
        // 【单据明细页签】本位币金额更新
        this.getView().updateView("e_taxlocalamt", currentIndex);
        this.getView().updateView("e_amountbase", currentIndex);
        this.getView().updateView("e_pricetaxtotalbase", currentIndex);
        this.getView().updateView("unsettleamtbase", currentIndex);
        // 【单据信息页签】金额联动更新
        this.getView().updateView("taxlocamt");
        this.getView().updateView("amountbase");
        this.getView().updateView("pricetaxtotalbase");
        this.getView().updateView("unsettleamountbase");
    }

    private Map<String, BigDecimal> getAmountMap(int currentIndex, Object oldValue, String key) {
        // An empty old value is treated as zero.
        if (EmptyUtils.isEmpty(oldValue)) {
            oldValue = BigDecimal.ZERO;
        }
        boolean inputTax = "e_taxlocalamt".equals(key);
        boolean inputAmount = "e_amountbase".equals(key);
        // 变化类型为本位币税额
        BigDecimal taxLocal = inputTax ? (BigDecimal) oldValue : (BigDecimal) this.getModel().getValue("e_taxlocalamt", currentIndex);
        // 变化类型为本位币金额
        BigDecimal amountLocal = inputAmount ? (BigDecimal) oldValue : (BigDecimal) this.getModel().getValue("e_amountbase", currentIndex);
        // amountLocal 本位币不含税金额、 taxLocal 本位币税额、priceTaxLocal 本位币含税金额
        BigDecimal priceTaxLocal = (BigDecimal) this.getModel().getValue("e_pricetaxtotalbase", currentIndex);
        BigDecimal unSettleAmountLocal = (BigDecimal) this.getModel().getValue("unsettleamtbase", currentIndex);


        Map<String, BigDecimal> amountMap = new HashMap<>(4);
        amountMap.put("oldTaxLocal", taxLocal);
        amountMap.put("oldAmountLocal", amountLocal);
        amountMap.put("oldPriceTaxLocal", priceTaxLocal);
        amountMap.put("oldUnSettleAmountLocal", unSettleAmountLocal);
        return amountMap;
    }

    /**
     * 更新费用分摊分录
     */
    private void updateAllocEntry() {
        // 获取模型对象
        IBillModel model = getModel();
        // isintax chooses the base for the allocation: the tax-inclusive local total when on, the
        // net local total when off.
        Boolean isintax = (Boolean) model.getValue("isintax");
        // 获得单据头本位币金额及本位币含税金额
        BigDecimal billHeadAmtLoc = (BigDecimal) model.getValue("amountbase");
        BigDecimal billHeadPriceTaxLoc = (BigDecimal) model.getValue("pricetaxtotalbase");
        // 根据含税字段，取本位币含税金额或本位币不含税金额
        BigDecimal allocLocAmt = isintax ? billHeadPriceTaxLoc : billHeadAmtLoc;
        // 获取单据数据实体
        DynamicObject finApBill = model.getDataEntity(true);
        // 判断费用分摊是否启用
        boolean expenseAlloc = finApBill.getBoolean("isexpensealloc");
        // When expense allocation is off, nothing in the allocation rows changes.
        if (expenseAlloc) {
            // 获取费用分摊分录
            DynamicObjectCollection allocationEntryColl = finApBill.getDynamicObjectCollection("allocationentry");
            // 获取本位币精度
            int baseCurrencyPrecision = AllocationUtils.getBaseCurrencyPrecision(finApBill);
            Map<Integer, BigDecimal> rowIndexAndLocAmtMap = new HashMap<>(allocationEntryColl.size());
            // 各行本位币金额处理
            BigDecimal allRowPer = BigDecimal.ZERO;
            for (int i = 0; i < allocationEntryColl.size(); i++) {
                DynamicObject allocRow = allocationEntryColl.get(i);
                // 获取当前行百分比
                BigDecimal currentRowPer = allocRow.getBigDecimal("a_allocationper");
                // 经计算，当前行分摊到的本位币金额
                BigDecimal allocRowLocalAmt = allocLocAmt.multiply(currentRowPer.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP)).setScale(baseCurrencyPrecision, RoundingMode.HALF_UP);
                rowIndexAndLocAmtMap.put(i, allocRowLocalAmt);
                allRowPer = allRowPer.add(currentRowPer);
            }
            // 判断当前所有行百分比之和是否为100%
            if (allRowPer.compareTo(new BigDecimal("100")) == 0) {
                // 从末行向前，将尾差调整到第一个调整后与总额同号的行
                for (int i = allocationEntryColl.size() - 1; i >= 0; i--) {
                    // Working from the last row back, the current remainder is added to the row.
                    // The first result with the same sign as the total is kept; each earlier-tried
                    // row is set to zero. Example: rows at 33.33%, 33.33% and 33.34% of 10.00 give
                    // 3.33 each, summing to 9.99, so the last row becomes 3.34.
                    BigDecimal localAmt = rowIndexAndLocAmtMap.get(i);
                    // 定义临时变量，用于存储处理前的本位币金额
                    BigDecimal tempLocalAmt = BigDecimal.ZERO;
                    // 对各行的本位币金额求和
                    Set<Map.Entry<Integer, BigDecimal>> entry = rowIndexAndLocAmtMap.entrySet();
                    // The sum is recomputed on every step because rows tried earlier may have been
                    // set to zero.
                    for (Map.Entry<Integer, BigDecimal> integerBigDecimalEntry : entry) {
                        tempLocalAmt = tempLocalAmt.add(integerBigDecimalEntry.getValue());
                    }
                    // 求差值
                    BigDecimal localAmtDifference = allocLocAmt.subtract(tempLocalAmt);
                    BigDecimal afterLocalAllocAmt = localAmt.add(localAmtDifference);
                    // 两数乘积为正，说明调整后金额与总额同号
                    if (afterLocalAllocAmt.multiply(allocLocAmt).signum() > 0) {
                        rowIndexAndLocAmtMap.put(i, afterLocalAllocAmt.setScale(baseCurrencyPrecision, RoundingMode.HALF_UP));
                        break;
                    } else {
                        rowIndexAndLocAmtMap.put(i, BigDecimal.ZERO);
                    }
                }
            }
            for (int i = 0; i < allocationEntryColl.size(); i++) {
                BigDecimal rowLocAmt = rowIndexAndLocAmtMap.get(i);
                // Every allocation row's a_localamt is written through the model from the computed
                // map.
                model.setValue("a_localamt", rowLocAmt, i);
            }
        }
    }
}
