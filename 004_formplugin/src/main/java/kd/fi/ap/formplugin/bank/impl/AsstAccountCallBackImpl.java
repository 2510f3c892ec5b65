/*
 * Handles a selection made from an accounting object picker. The form's current accounting object
 * type decides where the bank data comes from: the selected bank entry row of a customer or
 * supplier, the payee record of a user, or otherwise a bd_accountbanks record.
 */
package kd.fi.ap.formplugin.bank.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.formplugin.bank.BankInfoConsumer;
import kd.fi.ap.formplugin.bank.BankInfoSelectCallBack;
import kd.fi.ap.formplugin.bank.helper.BankAccountFormHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 核算对象回调
 */
public class AsstAccountCallBackImpl implements BankInfoSelectCallBack<ListSelectedRowCollection> {
    /**
     * The model and the field name are kept so that the type is read when the callback runs, not
     * when the object is built.
     */
    private IDataModel dataModel;
    private String asstAcctTypeField;

    public AsstAccountCallBackImpl(IDataModel dataModel, String asstAcctTypeField) {
        this.dataModel = dataModel;
        this.asstAcctTypeField = asstAcctTypeField;
    }

    @Override
    public void callBack(ListSelectedRowCollection returnData, BankInfoConsumer bankInfoConsumer) {
        String assActType = (String) dataModel.getValue(asstAcctTypeField);
        // Nothing happens if the type field is empty or nothing was selected.
        if (assActType == null || ObjectUtils.isEmpty(returnData)) {
            return;
        }
        ListSelectedRow rowInfo = returnData.get(0);
        // For customers and suppliers, the entry key identifies which row of the record's bank
        // entry was selected.
        Object entryKey = rowInfo.getEntryPrimaryKeyValue();
        Object pk = rowInfo.getPrimaryKeyValue();
        // 获取核算类型对象的银行以及银行帐号
        if (assActType.equals("bd_customer") || assActType.equals("bd_supplier")) {
            DynamicObject cusOrSup = BusinessDataServiceHelper.loadSingleFromCache(pk, assActType,
                "bankaccount,accountname,bank,name,entry_bank");
            DynamicObjectCollection bankEntry = cusOrSup.getDynamicObjectCollection("entry_bank");
            // Writes the row whose primary key equals the selected entry key; if there is no such
            // row, the form is left unchanged.
            bankEntry.stream().filter(row -> row.getPkValue().equals(entryKey)).findFirst()
                    .ifPresent(row -> bankInfoConsumer.setViewBankInfo(row.getString("bankaccount"), row.getLong("bank.id")));
        } else if (assActType.equals("bos_user")) {
            // For users, the picker's primary key is used as an er_payeer id, and the payer bank
            // and account are read from it.
            DynamicObject payeeInfo = BusinessDataServiceHelper.loadSingleFromCache(pk, "er_payeer", "id,payerbank,payeraccount");
            // Unlike the helper, a missing payee record leaves the existing values instead of
            // clearing them.
            if (!ObjectUtils.isEmpty(payeeInfo)) {
                DynamicObject payerBank = payeeInfo.getDynamicObject("payerbank");
                Object beBankPk = payerBank == null ? null : payerBank.getPkValue();
                bankInfoConsumer.setViewBankInfo(payeeInfo.getString("payeraccount"), beBankPk);
            }
        } else {
            // Every other type treats the key as a bd_accountbanks id.
            BankAccountFormHelper.getAndSetAccountBankInfo(pk, bankInfoConsumer);
        }

    }
}
