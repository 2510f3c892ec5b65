// Stand-in for the host platform's finance extension (kd.bos.ext.fi): fills the bank account fields of
// pushed bills from their counterparty: the default row (isdefault_bank) of its bank entry (entry_bank:
// bankaccount, bank), or the first row. Fields already filled are kept.
package kd.bos.ext.fi.plugin.ArApConvert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AsstactConvertHelper {

    public static void setAccountBankField(ExtendedDataEntity[] entities, String entryKey, String asstactTypeField,
            String asstactField, String accountField, String bankField) {
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bill = entity.getDataEntity();
            if (entryKey == null || entryKey.isEmpty()) {
                fill(bill, bill, asstactTypeField, asstactField, accountField, bankField);
            } else {
                for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                    fill(bill, row, asstactTypeField, asstactField, accountField, bankField);
                }
            }
        }
    }

    private static void fill(DynamicObject bill, DynamicObject target, String asstactTypeField, String asstactField,
            String accountField, String bankField) {
        if (!has(target, accountField) || !isEmpty(target.get(accountField))) {
            return;
        }
        Object asstact = has(target, asstactField) ? target.get(asstactField) : bill.get(asstactField);
        String asstactType = has(target, asstactTypeField) ? target.getString(asstactTypeField) : bill.getString(asstactTypeField);
        if (asstact == null || asstactType == null || asstactType.isEmpty()) {
            return;
        }
        Object asstactId = asstact instanceof DynamicObject ? ((DynamicObject) asstact).getPkValue() : asstact;
        DynamicObject counterparty = BusinessDataServiceHelper.loadSingle(asstactId, asstactType);
        if (counterparty == null || counterparty.getDataEntityType().getProperties().get("entry_bank") == null) {
            return;
        }
        DynamicObjectCollection banks = counterparty.getDynamicObjectCollection("entry_bank");
        DynamicObject chosen = null;
        for (DynamicObject bank : banks) {
            if (chosen == null || (has(bank, "isdefault_bank") && bank.getBoolean("isdefault_bank"))) {
                chosen = bank;
                if (has(bank, "isdefault_bank") && bank.getBoolean("isdefault_bank")) {
                    break;
                }
            }
        }
        if (chosen == null) {
            return;
        }
        target.set(accountField, chosen.getString("bankaccount"));
        if (has(target, bankField) && has(chosen, "bank")) {
            target.set(bankField, chosen.get("bank"));
        }
    }

    private static boolean has(DynamicObject object, String field) {
        return object.getDataEntityType().getProperties().get(field) != null;
    }

    private static boolean isEmpty(Object value) {
        return value == null || String.valueOf(value).trim().isEmpty();
    }
}
