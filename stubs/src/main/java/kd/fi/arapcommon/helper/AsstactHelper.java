// Stand-in for the shared AR/AP library (kd.fi.arapcommon): bank details of a trading party (supplier/customer bank rows entry_bank: bankaccount, bank, currency, isdefault_bank; internal parties use bd_accountbanks of their internal company).
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class AsstactHelper {

    private static DynamicObject loadParty(DynamicObject asstact) {
        if (asstact == null) {
            return null;
        }
        String type = asstact.getDataEntityType().getName();
        if (!"bd_supplier".equals(type) && !"bd_customer".equals(type)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(asstact.getPkValue(), type);
    }

    /** The default bank row (isdefault_bank, else the first) among the rows, optionally of one currency. */
    private static DynamicObject defaultRow(DynamicObjectCollection rows, Object currencyPk) {
        DynamicObject first = null;
        for (DynamicObject row : rows) {
            if (currencyPk != null) {
                DynamicObject cur = row.getDynamicObject("currency");
                if (cur != null && !String.valueOf(cur.getPkValue()).equals(String.valueOf(currencyPk))) {
                    continue;
                }
            }
            if (row.getBoolean("isdefault_bank")) {
                return row;
            }
            if (first == null) {
                first = row;
            }
        }
        return first;
    }

    private static Map<Object, Object> bankMap(DynamicObject row) {
        Map<Object, Object> map = new HashMap<>();
        map.put("account", row == null ? null : row.getString("bankaccount"));
        DynamicObject bank = row == null ? null : row.getDynamicObject("bank");
        map.put("bebank", bank == null ? null : bank.getPkValue());
        return map;
    }

    /** {account, bebank} of the party's default bank row (both null without one). */
    public static Map<Object, Object> getaccbebankMap(DynamicObject asstact) {
        DynamicObject party = loadParty(asstact);
        return bankMap(party == null ? null : defaultRow(party.getDynamicObjectCollection("entry_bank"), null));
    }

    /**
     * {account, bebank, settlementtypeid} for paying the party in the currency: its default
     * bank row of that currency, and its settlement type.
     */
    public static Map<Object, Object> getDefaultBankInfoMap(DynamicObject asstact, long orgId, Object currencyPk) {
        DynamicObject party = loadParty(asstact);
        DynamicObject row = null;
        if (party != null) {
            row = defaultRow(party.getDynamicObjectCollection("entry_bank"), currencyPk);
            if (row == null) {
                row = defaultRow(party.getDynamicObjectCollection("entry_bank"), null);
            }
        }
        Map<Object, Object> map = bankMap(row);
        map.put("settlementtypeid", party == null ? null
                : (party.getDynamicObject("settlementtypeid") == null ? null : party.getDynamicObject("settlementtypeid").getPkValue()));
        return map;
    }

    /** The bank rows of the supplier or customer that holds the record or bank row with this id. */
    public static DynamicObjectCollection getCusOrSupBank(String entity, Long pk) {
        QFilter filter = new QFilter("id", "=", pk).or(new QFilter("entry_bank.id", "=", pk));
        DynamicObject idRow = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{filter});
        if (idRow == null) {
            return new DynamicObjectCollection();
        }
        DynamicObject party = BusinessDataServiceHelper.loadSingle(idRow.getLong("id"), entity);
        return party.getDynamicObjectCollection("entry_bank");
    }

    /** Where internal payees' accounts come from (parameter ap_internalaccsource; 1 or 3 = the internal company's accounts). */
    public static int getInternalAccountSourceParam(long orgId) {
        return SystemParameterHelper.toInt(SystemParameterHelper.getAPAppParameter(orgId, "ap_internalaccsource"));
    }

    /** The internal company of the party (field internal_company), or null. */
    public static DynamicObject getInternalOrg(DynamicObject asstact) {
        DynamicObject party = loadParty(asstact);
        return party == null ? null : party.getDynamicObject("internal_company");
    }

    /** Filters on bd_accountbanks for the accounts of the party's internal company, in the currency when given. */
    public static List<QFilter> getPayeeAccBankQFilter(DynamicObject asstact, boolean isAr, Object currencyPk) {
        List<QFilter> filters = new ArrayList<>();
        DynamicObject company = getInternalOrg(asstact);
        filters.add(new QFilter("company", "=", company == null ? 0L : company.getPkValue()));
        if (currencyPk != null) {
            filters.add(new QFilter("currency", "=", currencyPk));
        }
        return filters;
    }

    /** Rows without an account get the default bank row of their own party. */
    public static void setAccountBankField(ExtendedDataEntity[] entities, String entryKey, String asstTypeField, String asstField,
                                           String accountField, String bebankField) {
        for (ExtendedDataEntity entity : entities) {
            for (DynamicObject row : entity.getDataEntity().getDynamicObjectCollection(entryKey)) {
                String account = row.getString(accountField);
                if (account != null && !account.isEmpty()) {
                    continue;
                }
                DynamicObject party = row.getDynamicObject(asstField);
                if (party == null) {
                    continue;
                }
                Map<Object, Object> map = getaccbebankMap(party);
                if (map.get("account") != null) {
                    row.set(accountField, map.get("account"));
                    row.set(bebankField, map.get("bebank") == null ? null
                            : BusinessDataServiceHelper.loadSingle(map.get("bebank"), "bd_bebank"));
                }
            }
        }
    }

    /** Lets the user choose one of the party's bank rows; the choice returns to "assaccount". */
    public static void assacctShowF7(DynamicObject asstact, IFormView view, String pluginName) {
        if (asstact == null) {
            return;
        }
        String type = asstact.getDataEntityType().getName();
        if (DynamicListHelper.getBankCollInfo(asstact.getPkValue(), type) == null) {
            view.showTipNotification(ResManager.loadKDString("请维护对应客商的银行信息。", "AsstactHelper_0", "fi-arapcommon"));
            return;
        }
        ListShowParameter lsp = "bd_customer".equals(type)
                ? DynamicListHelper.getCustomerBankInfoShowParameter(asstact.getPkValue(), view.getEntityId())
                : DynamicListHelper.getSupplierBankInfoShowParameter(asstact.getPkValue(), view.getEntityId());
        lsp.setCloseCallBack(new CloseCallBack(pluginName, "assaccount"));
        view.showForm(lsp);
    }

    /**
     * Lets the user choose a payee account: the internal company's accounts (bd_accountbanks,
     * returning to "accountBankCallBack") for an internal party when the organisation takes them
     * from there, else the party's own bank rows (returning to "assaccount").
     */
    public static void showDifferentBankInfoF7(DynamicObject asstact, IFormView view, long orgId, String pluginName, Object currencyPk) {
        if (asstact == null) {
            return;
        }
        int source = getInternalAccountSourceParam(orgId);
        if ((source == 1 || source == 3) && getInternalOrg(asstact) != null) {
            ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId("bd_accountbanks");
            lsp.setFormId("bos_listf7");
            lsp.setLookUp(true);
            lsp.setMultiSelect(false);
            lsp.getListFilterParameter().setQFilters(getPayeeAccBankQFilter(asstact, false, currencyPk));
            lsp.setCloseCallBack(new CloseCallBack(pluginName, "accountBankCallBack"));
            view.showForm(lsp);
            return;
        }
        assacctShowF7(asstact, view, pluginName);
    }
}
