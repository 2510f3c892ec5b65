/*
 * Converts a picker's return data into a bank account number and owning bank on a form, and
 * decides whether a currency change makes the current account invalid. diffBankInfoSetCallBack
 * picks a callback by action id and hands it the return data and the consumer. Several of those
 * callbacks then call getAndSetAccountBankInfo, which loads the bd_accountbanks record and writes
 * its number and owning bank through the consumer. getCurrencyChangeBankInfoFlag stands apart: it
 * compares the old account number with the accounts that are valid for the new currency.
 */
package kd.fi.ap.formplugin.bank.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.formplugin.bank.BankInfoConsumer;
import kd.fi.ap.formplugin.bank.BankInfoSelectCallBack;
import kd.fi.ap.formplugin.bank.impl.AccountBankCallBackImpl;
import kd.fi.ap.formplugin.bank.impl.AsstAccountCallBackImpl;
import kd.fi.ap.formplugin.bank.impl.FreeChoiceCallBackImpl;
import kd.fi.arapcommon.helper.AsstactHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 银行信息界面帮助类
 */
public class BankAccountFormHelper {

    /**
     * 根据返回数据在银行帐号、所属银行处设置不同类型回调后的值
     *
     * @param actionId         回调类型
     * @param assAcctTypeField 辅助核算类型字段
     * @param returnData       返回数据
     * @param bankInfoConsumer 银行信息消费者
     */
    public static void diffBankInfoSetCallBack(String actionId, String assAcctTypeField, Object returnData, BankInfoConsumer bankInfoConsumer) {
        // Declared with the raw type so that return data of any type can be passed on; an
        // unrecognised action id leaves it null, and then the call does nothing.
        BankInfoSelectCallBack bankInfoSelectCallBack = null;
        switch (actionId) {
            case "assaccount":
                // Only this callback needs the data model and the type field name, because it
                // reads the accounting object type from the form when it runs.
                bankInfoSelectCallBack = new AsstAccountCallBackImpl(bankInfoConsumer.getDataModel(), assAcctTypeField);
                break;
            case "freeChoiceCallBack":
                bankInfoSelectCallBack = new FreeChoiceCallBackImpl();
                break;
            case "accountBankCallBack":
                bankInfoSelectCallBack = new AccountBankCallBackImpl();
                break;
            default:
                break;
        }
        if (bankInfoSelectCallBack != null) {
            bankInfoSelectCallBack.callBack(returnData, bankInfoConsumer);
        }

    }

    /**
     * 根据企业账号加载账号以及所属银行
     *
     * @param pk               主键
     * @param bankInfoConsumer 银行信息消费者
     */
    public static void getAndSetAccountBankInfo(Object pk, BankInfoConsumer bankInfoConsumer) {
        // Loads from cache only the fields used below: the account number and the owning bank
        // (bank.bebank) of the linked bank.
        DynamicObject accountBank = BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_accountbanks", "id,bankaccountnumber,bank.id,bank.bebank");
        // A missing record clears both form fields by passing nulls, so values from an earlier
        // selection do not remain.
        if (ObjectUtils.isEmpty(accountBank)) {
            bankInfoConsumer.setViewBankInfo(null, null);
        } else {
            DynamicObject bankObj = accountBank.getDynamicObject("bank.bebank");
            // If the owning bank is unset, the bank field is written as null while the account
            // number is still set.
            Object beBankPk = bankObj == null ? null : bankObj.getPkValue();
            bankInfoConsumer.setViewBankInfo(accountBank.getString("bankaccountnumber"), beBankPk);
        }
    }

    /**
     * 根据币别变更获取是否需要清除银行帐号信息
     *
     * @param asstAct        辅助核算对象
     * @param orgId          组织id
     * @param newCurrencyPk  新币别id
     * @param oldBankAccount 旧银行帐号
     * @return boolean 是否需要清除银行帐号、所属银行
     */
    public static boolean getCurrencyChangeBankInfoFlag(DynamicObject asstAct, Long orgId, Object newCurrencyPk, String oldBankAccount) {
        // Reads the organisation's "internal receiving account source" parameter; only values 1
        // and 3, together with an internal organisation on the accounting object, lead to the
        // comparison below.
        int internalAccountSource = AsstactHelper.getInternalAccountSourceParam(orgId);
        // 根据参数“内部收款户来源”是否为收款人档案对应条件获取付款帐号的银行帐号列表
        if ((internalAccountSource == 1 || internalAccountSource == 3) && AsstactHelper.getInternalOrg(asstAct) != null) {
            // The filter includes the new currency, so the loaded list holds only payee accounts
            // valid for that currency.
            List<QFilter> payeeAccBankQFilter = AsstactHelper.getPayeeAccBankQFilter(asstAct, false, newCurrencyPk);
            DynamicObject[] payeeAccountBankObjs = BusinessDataServiceHelper.load("bd_accountbanks", "id,bank.id,bankaccountnumber,bank.bebank", payeeAccBankQFilter.toArray(new QFilter[0]));
            if (payeeAccountBankObjs != null) {
                // Returns true (clear the fields) when no loaded account has the old number. For
                // example, accounts "A" and "B" with old "C" give true, while old "A" gives false.
                return !Arrays.stream(payeeAccountBankObjs)
                    .anyMatch(accountBank -> StringUtils.equals(accountBank.getString("bankaccountnumber"), oldBankAccount));
            }
        }
        // Any other parameter value, no internal organisation, or a null load result keeps the
        // current account.
        return false;
    }

}
