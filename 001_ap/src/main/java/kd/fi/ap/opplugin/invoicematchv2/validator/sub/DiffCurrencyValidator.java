/*
 * Rejects invoice matches whose currency setting disagrees with the currencies of the selected
 * business bills. For each match record it takes the first invoice row's currency as the reference
 * and compares it with the currency of every row in the match object entries, from the second
 * relation entry on. With "isdiffmatch" on, an equal currency is an error; with it off, a
 * differing currency is an error. One fatal message is added per offending row.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator.sub;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 检查发票匹配关联的业务单据的原币的币种是否和发票的的原币的币种一致
 *
 * 同币别发票匹配，检查与所选匹配对象是否同币别
 * 异币别发票匹配，检查与所选匹配对象是否异币别
 **/
public class DiffCurrencyValidator extends InvoiceMatchBaseValidator {

    @Override
    public void execute(AbstractValidator validator) {
        ExtendedDataEntity[] dataEntities = validator.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject matchRecord = dataEntity.getDataEntity();
            boolean isDiffMatch = matchRecord.getBoolean("isdiffmatch");
            DynamicObject matchRelation = matchRecord.getDynamicObject("matchrelation");
            DynamicObjectCollection matchRelationObjects = matchRelation.getDynamicObjectCollection("entry");
            DynamicObjectCollection invEntry = matchRecord.getDynamicObjectCollection("invoice_e");
            // Only the first invoice row is read, so invoice_e must hold at least one row, and its
            // currency stands for the whole invoice side.
            DynamicObject invCurrency = invEntry.get(0).getDynamicObject("currency_i");
            long invCurrencyId = invCurrency.getLong("id");
            // Relation entry 0 is skipped; entry i uses the suffix for i to find
            // "matchobjectentry_<suffix>" and its "currency_", "billno_" fields.
            for (int i = 1; i < matchRelationObjects.size(); i++){
                String suffix = getSuffix(i);
                DynamicObjectCollection matchObjectEntry = matchRecord.getDynamicObjectCollection("matchobjectentry_" + suffix);
                for(DynamicObject matchObjectRow : matchObjectEntry){
                    DynamicObject  matchObjectCurrency = matchObjectRow.getDynamicObject("currency_" + suffix);
                    long matchObjectCurrencyId = matchObjectCurrency.getLong("id");
                    // Example: invoice in currency 1 and a selected row in currency 1 fails when
                    // different-currency matching is on, and passes when it is off.
                    if (isDiffMatch){
                        if (invCurrencyId == matchObjectCurrencyId){
                            String objectName = matchRelationObjects.get(i).getDynamicObject("e_matchobject").getString("name");
                            String billNo = matchObjectRow.getString("billno_" + suffix);
                            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("收票单与“%1$s”（编号：%2$s）结算币一致，不支持异币种匹配，请关闭“异币种匹配”或重新选单后重试。",
                                    "InvoiceMatchCommonValidator_19", "fi-ap-opplugin", new Object[]{}), objectName, billNo));
                        }
                    } else {
                        if (invCurrencyId != matchObjectCurrencyId){
                            String objectName = matchRelationObjects.get(i).getDynamicObject("e_matchobject").getString("name");
                            String billNo = matchObjectRow.getString("billno_" + suffix);
                            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("收票单与%1$s（编号：%2$s）结算币不一致，不支持同币种匹配，请打开“异币种匹配”或重新选单后重试。",
                                    "InvoiceMatchCommonValidator_20", "fi-ap-opplugin", new Object[]{}), objectName, billNo));
                        }
                    }

                }
            }
        }
    }

    /**
     * Indexes 1 to 5 give "a" to "e"; any other index gives null.
     */
    private String getSuffix(int i) {
        return getSuffixMap().get(i);
    }

    /**
     * A new map is built on every call.
     */
    private Map<Integer, String> getSuffixMap() {
        Map<Integer, String> suffixMap = new HashMap<>(5);
        suffixMap.put(1, "a");
        suffixMap.put(2, "b");
        suffixMap.put(3, "c");
        suffixMap.put(4, "d");
        suffixMap.put(5, "e");
        return suffixMap;
    }
}
