/*
 * Handles the return data of a free-choice picker, which is a map with "id" and "entity" keys. The
 * entity decides whether the id is treated as a bd_accountbanks record or as a customer/supplier
 * record whose bank rows are searched.
 */
package kd.fi.ap.formplugin.bank.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.ap.formplugin.bank.BankInfoConsumer;
import kd.fi.ap.formplugin.bank.BankInfoSelectCallBack;
import kd.fi.ap.formplugin.bank.helper.BankAccountFormHelper;
import kd.fi.arapcommon.helper.AsstactHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 自由选择回调
 */
public class FreeChoiceCallBackImpl implements BankInfoSelectCallBack<Map> {
    @Override
    public void callBack(Map returnMap, BankInfoConsumer bankInfoConsumer) {
        // A null map means nothing was chosen, so the form is left unchanged.
        if (returnMap == null) {
            return;
        }
        Object pk = returnMap.get("id");
        Object entity = returnMap.get("entity");
        if ("bd_accountbanks".equals(entity)) {
            BankAccountFormHelper.getAndSetAccountBankInfo(pk, bankInfoConsumer);
        } else if (ObjectUtils.isNotEmpty(entity) && ObjectUtils.isNotEmpty(pk)) {
            // Any other non-empty entity is passed on as a form id, with the id cast to Long.
            DynamicObjectCollection bankEntry = AsstactHelper.getCusOrSupBank((String) entity, (Long) pk);
            for (DynamicObject row : bankEntry) {
                // Writes the first bank row whose primary key equals the returned id and stops
                // there; if no row matches, nothing is written.
                if (row.getPkValue().equals(pk)) {
                    bankInfoConsumer.setViewBankInfo(row.getString("bankaccount"), row.getLong("bank.id"));
                    break;
                }
            }
        }
    }
}
