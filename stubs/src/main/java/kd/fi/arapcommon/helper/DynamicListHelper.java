// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the bank rows (entry entry_bank) of a supplier or customer and the list that shows them for choice.
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicListHelper {

    /** The bank rows of the party, or null when it has none. */
    public static DynamicObjectCollection getBankCollInfo(Object asstactPk, String asstactType) {
        if (asstactPk == null || (!"bd_supplier".equals(asstactType) && !"bd_customer".equals(asstactType))) {
            return null;
        }
        DynamicObject party = BusinessDataServiceHelper.loadSingle(asstactPk, asstactType);
        if (party == null) {
            return null;
        }
        DynamicObjectCollection rows = party.getDynamicObjectCollection("entry_bank");
        return rows == null || rows.isEmpty() ? null : rows;
    }

    public static ListShowParameter getSupplierBankInfoShowParameter(Object supplierPk, String billEntity) {
        return bankList("bd_supplier", supplierPk, billEntity);
    }

    public static ListShowParameter getCustomerBankInfoShowParameter(Object customerPk, String billEntity) {
        return bankList("bd_customer", customerPk, billEntity);
    }

    /** A single-choice list of the party's bank rows (entry list of entry_bank). */
    private static ListShowParameter bankList(String partyEntity, Object partyPk, String billEntity) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(partyEntity);
        lsp.setFormId("bos_listf7");
        lsp.setLookUp(true);
        lsp.setMultiSelect(false);
        lsp.getListFilterParameter().setFilter(new QFilter("id", "=", partyPk));
        lsp.setCustomParam("entryentity", "entry_bank");
        lsp.setCustomParam("billentity", billEntity);
        return lsp;
    }
}
