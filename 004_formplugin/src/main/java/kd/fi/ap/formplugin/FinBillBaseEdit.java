/*
 * Fills in and checks fields of a finance bill form as the user edits it. A change to the
 * currency, rate table or rate date recomputes the exchange rate into the base currency. A change
 * of counterparty fills its name, bank account and bank, then its settlement type and payment
 * currency. A change of material on a detail row fills that row's spec, units, conversion rate and
 * tax rate. Before a value posts back, negative or too-large discount rates and cleared header
 * currency fields are refused. Clicks on the bank-account and core-bill fields open selection
 * dialogs, whose results return through closedCallBack keyed by action id.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.DiscountModeEnum;
import kd.fi.ap.formplugin.bank.helper.BankAccountFormHelper;
import kd.fi.ap.formplugin.bank.impl.HeadBankInfoConsumerImpl;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.ArApSettleTypeHelper;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;

@Deprecated
public class FinBillBaseEdit extends AbstractBillPlugIn {
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is read, so the case branches treat each event as a single
        // field change.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        IDataModel model = this.getModel();

        switch (key){
            case "currency":
            case "exratetable":
            case "exratedate":
                //币别、汇率表，汇率日期发生改变
                calculaterate(newValue, oldValue);
                break;
            case "material":
                //物料改变
                materialChanged(changeData);
                break;
            case "asstact":
                // The name and bank fields are refreshed first; the settlement type and payment
                // currency are then read back from the model, which already holds the new
                // counterparty.
                asstactChanged(e, newValue);
                String asstactType = (String) model.getValue("asstacttype");
                DynamicObject asstact = (DynamicObject) model.getValue("asstact");
                // When the counterparty was cleared, the earlier settlement type and payment
                // currency are left as they were.
                if (ObjectUtils.isEmpty(asstact)) return;
                long asstactSettleTypeId = ArApSettleTypeHelper.getAsstactSettleType(asstactType, asstact.getLong("id"));
                // Zero means no settlement type is configured for this counterparty, and the
                // payment currency is then not touched either.
                if (asstactSettleTypeId == 0) return;
                model.setValue("settlementtype", asstactSettleTypeId);
                //设置付款币别
                setPaymentCurrency();

        }
    }

    /**
     * For a supplier counterparty, uses the supplier's own payment currency; for any other
     * counterparty kind, or a supplier without one, falls back to the bill's settlement currency.
     */
    private void setPaymentCurrency() {
        //获取往来单位
        DynamicObject asstact = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("asstact");
        if (ObjectUtils.isEmpty(asstact)) return;
        String asstactType = asstact.getDataEntityType().getName();
        if (!"bd_supplier".equals(asstactType)) {
            setPaymentCurrencywithCurrency();
            return;
        }

        //设置付款币别
        Object asstactPk = (Object) asstact.getPkValue();
        QFilter supplierFilter = new QFilter("id", "=", asstactPk);
        // Reads only the paymentcurrency column of the supplier row matching the counterparty's
        // primary key.
        DynamicObject asstactFieldValue = QueryServiceHelper.queryOne("bd_supplier", "paymentcurrency", new QFilter[]{supplierFilter});
        long paymentCurrencyId = asstactFieldValue.getLong("paymentcurrency");
        // A zero id means the supplier record has no payment currency set.
        if (paymentCurrencyId == 0) {
            setPaymentCurrencywithCurrency();
            return;
        }
        this.getModel().setValue("paymentcurrency", paymentCurrencyId);
    }

    private void setPaymentCurrencywithCurrency() {
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // The currency object is copied as it is, so an empty settlement currency also empties the
        // payment currency.
        this.getModel().setValue("paymentcurrency", currency);
    }

    public void click(EventObject evt) {
        //先调用父类方法
        super.click(evt);
        Control control = (Control) evt.getSource();
        // The key is lowercased so it matches the lowercase case labels whatever case the control
        // key uses.
        String key = control.getKey().toLowerCase();
        switch (key){
            case "payeebanknum":
                assacctShowF7();
                break;
            case "corebillno":
                showCoreBillF7();
                break;
            default:
                break;
        }
    }

    private void showCoreBillF7() {
        // The detail row that has focus supplies the core bill type; the dialog's result comes
        // back through closedCallBack under the coreBill action id.
        int currrow = this.getModel().getEntryCurrentRowIndex("detailentry");
        String corebilltype = (String) this.getModel().getValue("corebilltype", currrow);
        ArApCorebillHelper.showCoreBillF7(corebilltype, this.getView(), this.getPluginName());

    }

    /**
     * 选择往来单位控制，只显示该往来单位档案的帐号
     */
    private void assacctShowF7() {
        DynamicObject basedata = (DynamicObject)this.getModel().getValue("asstact");
        AsstactHelper.assacctShowF7(basedata, this.getView(), this.getPluginName());
    }

    /**
     * 字段值改变前回调
     *
     * @param e
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        int rowIndex = e.getRowIndex();
        switch (key) {
            case "discountrate":
                // A blank or missing discount rate skips validation and posts back unchanged.
                if (value != null && !value.toString().trim().isEmpty()) {
                    verifDiscount(new BigDecimal(value.toString().trim()), rowIndex, e);
                }
                break;
            case "currency":
            case "exratetable":
            case "exratedate":
                verifHeadNull(value, key, e);
                break;
        }
    }

    /**
     * 检查头字段是否为空
     *
     * @param value
     * @param key
     * @param e
     */
    private void verifHeadNull(Object value, String key, BeforeFieldPostBackEvent e) {
        // Cancelling the post-back and refreshing the field puts the previous value back on
        // screen, so these header fields cannot be emptied from the form.
        if (value == null) {
            e.setCancel(true);
            this.getView().updateView(key);
        }
    }


    /**
     * 检查扣点
     *
     * @param decimal
     */
    private void verifDiscount(BigDecimal decimal, int rowIndex, BeforeFieldPostBackEvent e) {
        // For example, -1 is always refused. In percent mode 150 is refused while 100 and 0 pass,
        // because only values above 100 fail; other modes accept any non-negative value. Each
        // refusal cancels the post-back and redraws that row's cell.
        if (decimal.compareTo(BigDecimal.ZERO) < 0) {
            this.getView().showMessage(ResManager.loadKDString("请录入正数。", "FinBillBaseEdit_0", "fi-ap-formplugin", new Object[0]));
            e.setCancel(true);
            this.getView().updateView("discountrate", rowIndex);
            return;
        } else if (DiscountModeEnum.PERCENT.getValue().equals(this.getModel().getValue("discountmode"))
                && decimal.compareTo(new BigDecimal(100)) > 0) {
            this.getView().showMessage(ResManager.loadKDString("请录入不超过100的数字。", "FinBillBaseEdit_1", "fi-ap-formplugin", new Object[0]));
            e.setCancel(true);
            this.getView().updateView("discountrate", rowIndex);
            return;
        }
    }

    /**
     * 往来单位改变
     *
     * @param e
     * @param newValue
     */
    private void asstactChanged(PropertyChangedArgs e, Object newValue) {
        // Clearing the counterparty blanks its name, bank account and bank together.
        if (newValue == null) {
            //单据头字段清空
            this.getModel().setValue("asstactname", null);
            this.getModel().setValue("payeebanknum", null);
            this.getModel().setValue("bebank", null);
        } else {
            DynamicObject asstact = (DynamicObject) newValue;
            // The map is read under the keys account and bebank; a key with no entry yields null
            // and so clears that field.
            Map<Object, Object> map = AsstactHelper.getaccbebankMap(asstact);
            this.getModel().setValue("payeebanknum", map.get("account"));
            this.getModel().setValue("bebank", map.get("bebank"));
            //单据头往来单位名称
            this.getModel().setValue("asstactname", asstact.get("name"));
        }
    }

    /**
     * 币别、汇率表，汇率日期发生改变时调用，计算更新汇率
     *
     * @param newValue 新值
     * @param oldValue 旧值
     */
    private void calculaterate(Object newValue, Object oldValue) {
        // The values are read from the model rather than from the event, so all three triggering
        // fields are handled the same way.
        DynamicObject srcCurrency   = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject destCurrency  = (DynamicObject) this.getModel().getValue("basecurrency");
        DynamicObject exratetable   = (DynamicObject) this.getModel().getValue("exratetable");
        Date exrateDate             = (Date) this.getModel().getValue("exratedate");

        //算汇率必须要有“结算币别”、“本币币别”，“汇率表”
        if (destCurrency == null || srcCurrency == null || exratetable == null)
            return;

        long srcCurrencyId  = srcCurrency.getLong("id");
        long destCurrencyId = destCurrency.getLong("id");
        long exratetableId  = exratetable.getLong("id");

        //结算币别与本位币币别不同时可编辑
        getView().setEnable(srcCurrencyId != destCurrencyId, "exchangerate");

        BigDecimal exchangeRate = BaseDataHelper.getExchangeRate(exratetableId, srcCurrencyId, destCurrencyId, exrateDate);
        // The result is written even when null, clearing any earlier rate, before the user is told
        // to supply one.
        this.getModel().setValue("exchangerate", exchangeRate);

        if (exchangeRate == null)
            getView().showErrorNotification(ResManager.loadKDString("请补充该结算币的“汇率”。", "FinBillBaseEdit_2", "fi-ap-formplugin", new Object[0]));
    }

    /**
     * 物料改变
     *
     * @param data 值
     */
    private void materialChanged(ChangeData[] data) {
        // The row index comes from the change entry, so every write below targets the edited
        // detail row.
        int row = data[0].getRowIndex();
        Object propValue = data[0].getNewValue();
        if (propValue != null) {
            DynamicObject material = (DynamicObject) propValue;
            this.getModel().setValue("spectype", material.getString("modelnum"), row);
            if(material.getDynamicObject("baseunit") != null){
                //单位
                Object unitID = material.getDynamicObject("baseunit").getPkValue();
                IDataModel model = this.getModel();
                model.setValue("measureunit", unitID, row);
                // Measure unit and base unit both become the material's base unit, so the
                // conversion rate is 1 and the base quantity copies the row quantity, e.g.
                // quantity 5 gives base quantity 5.
                model.setValue("e_baseunit", unitID, row);
                model.setValue("e_unitconvertrate", BigDecimal.ONE, row);
                model.setValue("e_baseunitqty", model.getValue("quantity", row), row);
            }
            //税率
            if(material.getDynamicObject("taxrate")!= null){
                Object taxrateId = material.getDynamicObject("taxrate").getPkValue();
                IDataModel model = this.getModel();
                model.setValue("taxrateid", taxrateId, row);
            }
        } else {
            // Clearing the material blanks the spec and both units but leaves the conversion rate,
            // base quantity and tax rate as they were.
            this.getModel().setValue("spectype", null, row);
            this.getModel().setValue("measureunit", null, row);
            this.getModel().setValue("e_baseunit", null, row);
        }
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String id = e.getActionId();
        Object returnData = e.getReturnData();
        switch (id) {
            case "assaccount":
            case "freeChoiceCallBack":
            case "accountBankCallBack":
                // 参数1：数据模型; 参数2：单据头：银行账户字段; 参数3：单据头：开户行字段
                HeadBankInfoConsumerImpl headBankInfoConsumer = new HeadBankInfoConsumerImpl(this.getModel(), "payeebanknum", "bebank");
                BankAccountFormHelper.diffBankInfoSetCallBack(id, "asstacttype", returnData, headBankInfoConsumer);
                break;
            case "coreBill":
                // The chosen core bill data is applied to the detailentry rows of the model.
                ArApCorebillHelper.closeCoreBillF7(this.getModel(), "detailentry", returnData);
                break;
        }
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 获取结算类型
        long settleTypeId = ArApSettleTypeHelper.getDefaultSettleType();
        // 未设置结算类型, 无需处理
        if (settleTypeId == 0)
            return;
        // 设置单据头结算类型
        this.getModel().setValue("settlementtype", settleTypeId);
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
}
