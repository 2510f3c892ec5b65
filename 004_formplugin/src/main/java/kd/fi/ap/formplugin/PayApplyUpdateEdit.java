/*
 * Edit-form plugin that manages the bank account field e_assacct on the payment-application entry.
 * Clicking the field opens a bank-account picker. The picker is scoped by the row's counterparty
 * and the org, and by the settlement currency of the first source bill. When the picker closes,
 * the chosen account and bank are written back to the current row. Clearing the account also
 * clears the bank on that row.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.formplugin.bank.helper.BankAccountFormHelper;
import kd.fi.ap.formplugin.bank.impl.EntryBankInfoConsumerImpl;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

public class PayApplyUpdateEdit extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The field is given a click listener, so click() below can open the picker in place of
        // the default lookup.
        addClickListeners(new String[]{"e_assacct"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        ChangeData[] changeDatas = e.getChangeSet();
        // Only the first change is read. Its row index tells which entry row's bank to clear.
        Object newValue = changeDatas[0].getNewValue();
        int iRow = changeDatas[0].getRowIndex();
        switch (key) {
            case "e_assacct":
                // Clearing the account leaves no bank to show, so e_bebank on the same row is
                // emptied too.
                if (EmptyUtils.isEmpty(newValue)) {
                    this.getModel().setValue("e_bebank", null, iRow);
                }
                break;

            default:
                break;
        }

    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Control keys are lowercased before the match, so they are compared in lowercase.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "e_assacct":
                assacctShowF7();
                break;
            default:
                break;
        }
    }

    /**
     * 费用银行账户弹出基础资料F7列表
     */
    private void assacctShowF7() {
        // The picker uses the entry's current row. Without a source bill number nothing opens,
        // because the currency lookup depends on it.
        int currrow = this.getModel().getEntryCurrentRowIndex("entry");
        DynamicObject basedata = (DynamicObject)this.getModel().getValue("e_asstact", currrow);
        String sourceBillNos = (String)this.getModel().getValue("sourcebillno", currrow);
        if (StringUtils.isNotEmpty(sourceBillNos)){
            // sourcebillno may hold several numbers separated by commas. Only the first is used,
            // and it is looked up in the entity type named by the header's sourcebilltype.
            QFilter filter = new QFilter("billno","=",sourceBillNos.split(",")[0]);
            DynamicObject payApplyBill = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getString("sourcebilltype"), new QFilter[]{filter});
            DynamicObject settleCurrency = payApplyBill == null ? null : payApplyBill.getDynamicObject("settlecurrency");
            // If the source bill or its settlement currency cannot be found, null is passed, and
            // the picker is not limited to one currency.
            Object settleCurrencyPk = settleCurrency  == null ? null : settleCurrency.getPkValue();
            // 多银账申请区分收款方银账，需要传递结算币币别
            AsstactHelper.showDifferentBankInfoF7(basedata,this.getView(),this.getModel().getDataEntity().getLong("org.id"),this.getPluginName(),settleCurrencyPk);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String id = e.getActionId();
        Object returnData = e.getReturnData();
        switch (id) {
            case "assaccount":
            case "freeChoiceCallBack":
            case "accountBankCallBack":
                // 分录行费用银行账户带出银行账户
                EntryBankInfoConsumerImpl bankInfoConsumer = new EntryBankInfoConsumerImpl(this.getModel(), "entry", "e_assacct", "e_bebank");
                BankAccountFormHelper.diffBankInfoSetCallBack(id, "e_asstacttype", returnData,bankInfoConsumer);
                break;
        }
    }
}
