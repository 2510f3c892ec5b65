/*
 * Edits the seller side of an invoice in a child form opened from a parent bill. On creation it
 * copies matching field values from the parent, then lets the user choose the business partner
 * either by typing a name or through a lookup. It fills the tax number, address, phone and bank
 * details from that partner and hands the result back to the parent on OK. Clicks on the name,
 * bank and account fields are redirected to lookups or list dialogs, and the account dialog's
 * reply comes back through closedCallBack under the action id sellerAcctCallBack. For bos_user
 * partners bank data comes from er_payeer records; for bd_customer and bd_supplier partners it
 * comes from their entry_bank rows.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.helper.InvoiceCardHelper;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.DynamicListHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 销售方信息表单
 *
 */
public class InvoiceSellerEdit extends AbstractBillPlugIn {
    /**
     * Key of the confirm button; the click switch matches the same literal.
     */
    private static final String btnok="btnok";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        IDataModel model = this.getModel();
        DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
        // Every field of this form that also exists on the parent, matched by name, is copied.
        // Base-data references are copied as their primary key so setValue resolves them again in
        // this model; other values are copied as they are. Fields the parent lacks keep their
        // defaults.
        for (IDataEntityProperty property : properties) {
            String propName = property.getName();
            if (parentModel.getProperty(propName) != null) {
                Object propValue = parentModel.getValue(propName);
                if (propValue instanceof DynamicObject) {
                    DynamicObject obj = (DynamicObject) propValue;
                    model.setValue(propName, obj.getPkValue());
                } else {
                    model.setValue(propName, propValue);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The seller name, bank and account fields are plain text fields, so click routes them to
        // the matching lookup or dialog.
        addClickListeners(new String[] {btnok,"asstactname","sellerbank","selleracct"});
        // The opener must pass orgId as a numeric string, otherwise parseLong throws while the
        // form is being set up.
        Long orgId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("orgId"));
        filterAsstact(orgId);
    }

    private void filterAsstact(Long orgId) {
        BasedataEdit baseDataCtr = (BasedataEdit) this.getControl("asstact");
        // Each time the asstact lookup opens, a filter built by BaseDataHelper from the list's
        // form id and the caller's org is appended to the list filters.
        baseDataCtr.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter baseDataFilter = BaseDataHelper.getBasedataFilter(showParameter.getBillFormId(), orgId);
            showParameter.getListFilterParameter().getQFilters().add(baseDataFilter);
        });
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lowercased, so the cases below must be written in lowercase.
        String key = c.getKey().toLowerCase();

        BasedataEdit control = null;
        switch (key) {
            // Clicking the name or bank text field opens the lookup of the related base-data
            // field, and the value picked there is handled in propertyChanged.
            case "asstactname":
                control = (BasedataEdit) getControl("asstact");
                control.click();
                break;
            case "sellerbank":
                control = (BasedataEdit) getControl("sellerbankf7");
                control.click();
                break;
            case "selleracct":
                sellerAcctShowF7();
                break;

            case "btnok":
                btnOk();
                break;
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String id = e.getActionId();
        Object returnData = e.getReturnData();
        // Only the seller-account dialog registers a callback, so other action ids are ignored.
        switch (id) {
            case "sellerAcctCallBack":
                sellerAcctCallBack(returnData);
                break;
        }
    }

    /**
     * Uses only the first selected row, and an empty selection changes nothing. For customers and
     * suppliers, pk is the partner and entryKey names the bank entry row whose account and bank
     * name are copied. For a user, pk is an er_payeer record and its account and bank name are
     * copied.
     */
    private void sellerAcctCallBack(Object returnData) {
        ListSelectedRowCollection returnColl = (ListSelectedRowCollection) returnData;
        if(ObjectUtils.isEmpty(returnColl)){
            return;
        }

        ListSelectedRow rowInfo = returnColl.get(0);
        Object entryKey = rowInfo.getEntryPrimaryKeyValue();
        Object pk = rowInfo.getPrimaryKeyValue();
        //业务伙伴
        DynamicObject basedata = (DynamicObject) getModel().getValue("asstact");
        // The branch is chosen from the entity type of the chosen partner. The dialog only opens
        // when asstact is set, so a partner is expected to be present here.
        String asstactType = basedata.getDataEntityType().getName();

        if (asstactType.equals("bd_customer") || asstactType.equals("bd_supplier")) {
            DynamicObject cutstomer = BusinessDataServiceHelper.loadSingleFromCache(pk, asstactType, "bankaccount,accountname,bank,name,entry_bank");
            DynamicObjectCollection bankEntry = cutstomer.getDynamicObjectCollection("entry_bank");
            // Rows are matched by entry primary key; if no row matches, account and bank keep
            // their values.
            for(DynamicObject row : bankEntry){
                if(row.getPkValue().equals(entryKey)){
                    this.getModel().setValue("selleracct",row.getString("bankaccount"));
                    this.getModel().setValue("sellerbank",row.getString("bank.name"));
                    break;
                }

            }

        }else if(asstactType.equals("bos_user")) {
            DynamicObject payeerInfo = BusinessDataServiceHelper.loadSingleFromCache(pk, "er_payeer", "id,payerbank,payeraccount");
            if(!ObjectUtils.isEmpty(payeerInfo)){
                this.getModel().setValue("selleracct",payeerInfo.getString("payeraccount"));
                this.getModel().setValue("sellerbank",payeerInfo.getString("payerbank.name"));
            }
        }
    }

    /**
     * Opens the account picker that fits the partner type, after checking that a partner is chosen
     * and has bank data. Each branch sets the sellerAcctCallBack close callback, so the choice
     * returns through closedCallBack. Partner types other than the three below open nothing.
     */
    private void sellerAcctShowF7() {
        DynamicObject basedata = (DynamicObject) getModel().getValue("asstact");
        // The parent form's entity id is passed to the customer and supplier list helpers.
        String billEntity = getView().getParentView().getEntityId();
        if (ObjectUtils.isEmpty(basedata)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择销售方。", "InvoiceSellerEdit_0", "fi-ap-formplugin", new Object[0]));
            return;
        }
        String asstactType = basedata.getDataEntityType().getName();
        if ("bos_user".equals(asstactType)) {
            // A user counts as having bank data when getErPayeeInfo finds at least one record. The
            // list opened below is filtered on payer equal to the user's primary key.
            DynamicObject[] infos = getErPayeeInfo(basedata);
            if (infos == null || infos.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请维护相应人员的银行信息。","InvoiceSellerEdit_1", "fi-ap-formplugin", new Object[0]));
                return;
            }
            ListShowParameter lsp = ShowFormHelper.createShowListForm("er_payeer", false, 2);
            ListFilterParameter lfp = new ListFilterParameter();
            lfp.setFilter(new QFilter("payer", "=", basedata.getPkValue()));
            lsp.setListFilterParameter(lfp);
            CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), "sellerAcctCallBack");
            lsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(lsp);
        } else if ("bd_customer".equals(asstactType)) {
            DynamicObjectCollection coll = DynamicListHelper.getBankCollInfo(basedata.getPkValue(), asstactType);
            if (coll == null || coll.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请维护对应客户的银行信息。","InvoiceSellerEdit_2", "fi-ap-formplugin", new Object[0]));
                return;
            }
            ListShowParameter lsp = DynamicListHelper.getCustomerBankInfoShowParameter(basedata.getPkValue(), billEntity);
            CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), "sellerAcctCallBack");
            lsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(lsp);
        } else if ("bd_supplier".equals(asstactType)) {
            DynamicObjectCollection coll = DynamicListHelper.getBankCollInfo(basedata.getPkValue(), asstactType);
            if (coll == null || coll.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请维护对应供应商的银行信息。","InvoiceSellerEdit_3", "fi-ap-formplugin", new Object[0]));
                return;
            }
            ListShowParameter lsp = DynamicListHelper.getSupplierBankInfoShowParameter(basedata.getPkValue(), billEntity);
            CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), "sellerAcctCallBack");
            lsp.setCloseCallBack(closeCallBack);
            // Only the supplier list gets the extra payee bank filter from BizExtendHelper.
            BizExtendHelper.payeeBankInfoFilter(lsp.getListFilterParameter(),this.getView());
            this.getView().showForm(lsp);
        }
    }

    /**
     * Builds the seller map from this model and hands it to the parent before the form closes.
     */
    private void btnOk(){
        Map<String, Object> resultMap = InvoiceCardHelper.initSellerParamMap(getModel());
        this.getView().returnDataToParent(resultMap);
        this.getView().close();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change in the change set is read.
        Object newValue = changeData[0].getNewValue();

        switch (key) {
            case "asstactname":
                sellerChanged((String) newValue);
                break;
            case "asstact":
                sellerF7Changed(newValue);
                break;
            case "sellerbankf7":
                sellerbankf7Changed(newValue);
                break;
            default:
        }
    }

    /**
     * Resolves a typed name to a partner of the entity named in asstacttype. Among cached records
     * with exactly that name, the first in map order that has enable equal to 1 and the audited
     * status is set into asstact, which then runs sellerF7Changed. An empty name, or a name with
     * no records, clears asstact. If records exist but none qualifies, asstact keeps its old
     * value.
     */
    private void sellerChanged(String newValue) {
        IDataModel model = this.getModel();
        if (!EmptyUtils.isEmpty(newValue)) {
            String asstActType = (String) model.getValue("asstacttype");
            QFilter qFilter = new QFilter("name", "=", newValue);
            Map<Object, DynamicObject> collMap = BusinessDataServiceHelper.loadFromCache(asstActType, "id,status,enable", new QFilter[]{qFilter});
            if (!ObjectUtils.isEmpty(collMap)) {
                for (Map.Entry<Object, DynamicObject> entrySet : collMap.entrySet()) {
                    DynamicObject dynamicObject = entrySet.getValue();
                    String status = dynamicObject.getString("status");
                    int enable = dynamicObject.getInt("enable");
                    if (enable == 1) {
                        if (BillStatusEnum.AUDIT.getValue().equals(status)) {
                            model.setValue("asstact", dynamicObject.getLong("id"));
                            break;
                        }
                    }
                }
            } else {
                model.setValue("asstact", null);
            }
        } else {
            model.setValue("asstact", null);
        }
    }

    /**
     * Fills the seller details from the partner that was just chosen.
     */
    private void sellerF7Changed(Object newValue) {
        IDataModel model = this.getModel();
        DynamicObject customer = (DynamicObject) newValue;
        // 客户、供应商回写税号、地址、电话和银行信息；员工回写收款人银行信息
        if (customer != null && !"bos_user".equals(model.getValue("asstacttype"))) {
            // The partner is reloaded by id, under the entity named in asstacttype, so that its
            // tax number, address, phone and bank entries can be read.
            customer =BusinessDataServiceHelper.loadSingleFromCache(customer.getPkValue(),model.getValue("asstacttype").toString());
            model.setValue("sellertin", customer.getString("tx_register_no"));
            model.setValue("selleraddr", customer.getString("bizpartner_address"));
            model.setValue("sellertel", customer.getString("bizpartner_phone"));
            setBankInfo(customer);
            // 初始化模式下赋值，不触发值更新事件
            model.beginInit();
            // With events on, this name change would run sellerChanged, which would look the
            // partner up again by name and reset asstact.
            model.setValue("asstactname", customer.getString("name"));
            model.endInit();
            // Values written in init mode do not refresh the control, so the name field is redrawn
            // here.
            this.getView().updateView("asstactname");
        }else {
            // When the partner is cleared, only the tax number, address and phone are emptied;
            // account and bank keep their values.
            model.setValue("sellertin", null);
            model.setValue("selleraddr", null);
            model.setValue("sellertel", null);
            if(customer!=null&&"bos_user".equals(model.getValue("asstacttype"))){
                model.setValue("asstactname", customer.getString("name"));
                // Returns at most one er_payeer record, ordered with isdefault descending, so a
                // default account comes first when one exists. If none is found, account, bank and
                // bank lookup are all cleared.
                DynamicObject erPayeeInfo = getErPayeeInfo(customer.getLong("id"), customer.getString("name"));
                if(erPayeeInfo!=null){
                    model.setValue("selleracct", erPayeeInfo.getString("payeraccount"));
                    model.setValue("sellerbank", erPayeeInfo.getDynamicObject("payerbank").getString("name"));
                    model.setValue("sellerbankf7", erPayeeInfo.getDynamicObject("payerbank").getPkValue());
                }else {
                    model.setValue("selleracct", null);
                    model.setValue("sellerbank", null);
                    model.setValue("sellerbankf7", null);
                }
            }
        }

    }

    /**
     * With no bank entries, account and bank are cleared. A single entry is used even if it is not
     * marked default. With several entries, the first one flagged isdefault_bank wins; if none is
     * flagged, the first row is used. Example: rows A (not default), B (default) and C (default)
     * give B, while rows A and B, neither default, give A.
     */
    private void setBankInfo(DynamicObject customer) {
        String acctBank = null, bank = null;
        DynamicObjectCollection bankColls = customer.getDynamicObjectCollection("entry_bank");
        if (bankColls == null || bankColls.size() <= 0) {
            getModel().setValue("selleracct", acctBank);
            getModel().setValue("sellerbank", bank);
            return;
        }
        if (bankColls.size() == 1) {
            DynamicObject bankInfo = bankColls.get(0);
            acctBank = bankInfo.getString("bankaccount");
            bank = bankInfo.getString("bank.name");
        } else {
            for (int i = 0; i < bankColls.size(); i++) {
                DynamicObject bankInfo = bankColls.get(i);
                if (bankInfo.getBoolean("isdefault_bank")) {
                    acctBank = bankInfo.getString("bankaccount");
                    bank = bankInfo.getString("bank.name");
                    getModel().setValue("selleracct", acctBank);
                    getModel().setValue("sellerbank", bank);
                    return;
                } else {
                    if (i == 0) {
                        acctBank = bankInfo.getString("bankaccount");
                        bank = bankInfo.getString("bank.name");
                    }
                }
            }

        }
        getModel().setValue("selleracct", acctBank);
        getModel().setValue("sellerbank", bank);
    }

    private void sellerbankf7Changed(Object newValue) {
        DynamicObject bank = (DynamicObject) newValue;
        if (bank != null) {
            // Only the bank name is copied; clearing the lookup leaves sellerbank as it is.
            getModel().setValue("sellerbank", bank.get("name"));
        }
    }

    /**
     * Loads a single er_payeer record for the user with the filters built below and returns null
     * when nothing matches.
     */
    private DynamicObject getErPayeeInfo(long userId, String name) {
        DynamicObject dynamicObject = null;
        QFilter uFilter = new QFilter("name", "=", name);
        uFilter = uFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        uFilter.and(new QFilter("payer", "=", userId));
        QFilter[] qFilters = {uFilter};
        String selectFields = "id,name,payer,payeraccount,payeraccount01,payeraccount02,payerbank_id,payerbank.name,payerbank.number";
        String orderBys = "isdefault desc";
        DynamicObject[] defaultAccounts = BusinessDataServiceHelper.load("er_payeer", selectFields, qFilters, orderBys, 1);
        if (defaultAccounts != null && defaultAccounts.length > 0) {
            dynamicObject = defaultAccounts[0];
        }
        return dynamicObject;
    }
    /**
     * Returns every cached er_payeer record matching the filters; an empty result gives an empty
     * array, which sellerAcctShowF7 reports as missing bank information.
     */
    private DynamicObject[] getErPayeeInfo(DynamicObject basedata) {
        QFilter uFilter = new QFilter("name", "=", basedata.getString("name"));
        uFilter = uFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        uFilter.and(new QFilter("payer", "=", basedata.getLong("id")));
        QFilter[] qFilters = {uFilter};
        String selectFields = "id,name,payer,payeraccount,payeraccount01,payeraccount02,payerbank_id,payerbank.name,payerbank.number";
        String orderBys = "isdefault desc";
        Map<Object, DynamicObject> defaultAccountMap = BusinessDataServiceHelper.loadFromCache("er_payeer", selectFields, qFilters, orderBys);
        return defaultAccountMap.values().toArray(new DynamicObject[] {});
    }

}
