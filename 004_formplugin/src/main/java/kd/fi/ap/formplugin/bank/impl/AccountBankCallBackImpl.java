/*
 * Handles a selection from a bank account list: it takes the primary key of the first selected row
 * and lets the shared helper load that bd_accountbanks record and write it through the consumer.
 */
package kd.fi.ap.formplugin.bank.impl;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.fi.ap.formplugin.bank.BankInfoConsumer;
import kd.fi.ap.formplugin.bank.BankInfoSelectCallBack;
import kd.fi.ap.formplugin.bank.helper.BankAccountFormHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 帐号-银行回调
 */
public class AccountBankCallBackImpl implements BankInfoSelectCallBack<ListSelectedRowCollection> {

    @Override
    public void callBack(ListSelectedRowCollection returnData, BankInfoConsumer bankInfoConsumer) {
        // An empty or null selection returns without touching the form.
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        // Only the first selected row is used, and any further rows are ignored.
        ListSelectedRow rowInfo = returnData.get(0);
        Object pk = rowInfo.getPrimaryKeyValue();
        BankAccountFormHelper.getAndSetAccountBankInfo(pk, bankInfoConsumer);
    }
}
