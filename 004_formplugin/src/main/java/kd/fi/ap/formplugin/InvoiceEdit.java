/*
 * Runs the edit form of an ap_invoice bill. When a bill is created, copied, pushed or loaded, it
 * fills defaults from the organization's AP initialization data, and while the user edits it keeps
 * entry rows and header totals consistent. Field edits arrive in propertyChanged, which dispatches
 * to helpers; amount changes go through calculateAmt, which runs calculatorEntryAmt per row,
 * writes results back via resetEntryProp and then re-sums the header in setHeadAmount. Dialogs and
 * confirmations return through closedCallBack and confirmCallBack, keyed by the callback ids given
 * when they were opened, and the page cache carries values between a confirmation and the step it
 * triggers. Per-form state is held in fields: the cached InitHelper, the biztype-confirmation
 * flag, the copied-row flag and a unit conversion-rate cache. Toolbar visibility follows bill
 * status, the ap_001 parameter and a gray license check.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.helper.InvoiceCardHelper;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.ap.enums.DiscountModeEnum;
import kd.fi.ap.errorcode.SystemErrorCode;
import kd.fi.ap.formplugin.formservice.invoice.ApInvoiceBillImportHelper;
import kd.fi.ap.formplugin.invoicematchv2.helper.InvoiceMatchJumpHelper;
import kd.fi.ap.helper.ApHelper;
import kd.fi.ap.helper.FinApBillHelper;
import kd.fi.ap.helper.OrgHelper;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.ap.piaozone.ShowInvoiceCloudPageUtil;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.ArApLicenseServiceHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.DiscountAmtHelper;
import kd.fi.arapcommon.helper.DynamicListHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.helper.PrecisionHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.BillStatusCtrlService;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

/**
 * Form plugin layered on ApBaseEdit; its hooks mostly call super first and then add
 * invoice-specific defaults, field linkage, amount recalculation and toolbar handling.
 */
public class InvoiceEdit extends ApBaseEdit {

    private final static Log logger = LogFactory.getLog(InvoiceEdit.class);

    /**
     * Gate read only in the e_pricetaxtotal branch of propertyChanged; it starts true, and while
     * it is true an edit of a row's price-tax total triggers a recalculation of that row.
     */
    private boolean changed = true;

    /**
     * Whether a biztype change asks the user to confirm deleting all entry rows. It is cleared
     * when the form is opened with invoiceType OTHER (see setBaseCurrency), and also just before
     * confirmCallBack restores the previous biztype, so writing the old value back does not raise
     * the prompt again.
     */
    private boolean changeType = true;

    /**
     * Custom show-parameter key; the value OTHER marks the form as opened for other-type invoices
     * and is read by setBaseCurrency and isOtrType.
     */
    private final static String INVOICETYPE = "invoiceType";

    /**
     * AP initialization data for the current org, created in createNewModel and afterCopyData.
     * While it is still null, getInit builds a fresh, uncached InitHelper; afterBindData stops
     * early when it exists but has no init id.
     */
    private InitHelper init;
    /**
     * Set by beforeDoOperation once a copyentryrow operation passes its checks; afterAddRow then
     * recomputes base-unit quantities and amounts for the rows added to entry.
     */
    private boolean isCopyEntryRow = false;

    /**
     * Counterparty-related header fields that asstactTypeChanged resets to null whenever a
     * counterparty type is chosen.
     */
    private static final String[] clearFields = {"receivablesacct", "asstact", "sellertin", "selleraddr", "sellertel", "sellerbank", "selleracct", "selleracct", "asstactname"};
    /**
     * Entry fields refreshed on the view after calculateAmt, because the recalculation writes them
     * between beginInit and endInit.
     */
    private static final String[] ENTRY = {"price", "e_amount", "e_amountbase", "e_tax", "e_taxlocalamt", "discountamt", "discountlocalamt",
            "e_pricetaxtotal", "e_pricetaxtotalbase", "e_relatedamt", "e_unrelatedamt", "e_unmatchamt", "e_unmatchqty"};
    /**
     * The eight header totals written by setHeadAmount, refreshed on the view at the end of
     * calculateAmt for the same reason as ENTRY.
     */
    private static final String[] HEAD = {"pricetaxtotal", "pricetaxtotalbase", "amount", "amountbase", "tax", "unrelatedamt",
            "unmatchamt", "taxbase"};

    /**
     * Per-form cache of unit conversion rates keyed materialId_srcUnitId_desUnitId and filled by
     * getConvertRate; it lives as long as this plugin instance.
     */
    private Map<String, BigDecimal> convertRateMap = new HashMap<>(8);

    /**
     * Consulted at the top of propertyChanged; when it reports that the current billstatus does
     * not allow changes, none of the field linkage runs.
     */
    private BillStatusCtrlService billStatusCtrlService = new BillStatusCtrlService();
    /**
     * 处理导入数据帮助类
     */
    private ApInvoiceBillImportHelper importHelper;

    /**
     * Sets up a new bill: picks a default org, shows save and submit, and then lets createNewModel
     * fill the org-derived defaults. If createNewModel throws, save, submit and submit-and-new are
     * hidden, so a bill whose org lacks AP initialization cannot be saved. Business exceptions
     * show their own message; any other exception shows a generic message that includes the error
     * text.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setDefaultOrg();
        this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save", "bar_submit"});
        try {
            createNewModel();
        } catch (Exception err) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_submit", "bar_submitandnew"});
            if (err instanceof KDBizException) {
                this.getView().showErrorNotification(err.getMessage());
            } else {
                logger.error("other unknow exception! " + err);
                this.getView().showErrorNotification(ResManager.loadKDString("其他未知异常：%s。", "InvoiceEdit_0", "fi-ap-formplugin",
                        new Object[]{err.getMessage()}));
            }
        }
        // In EDIT status the currency pair and issue date are applied again from the org. In
        // ADDNEW status buyer details are filled only when the org is one of the orgs matching the
        // patterns returned by OrgHelper.getOrgPattern.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (status.equals(OperationStatus.EDIT) && org != null) {
            setBaseCurrency(org.getLong("id"));
        }
        if (status.equals(OperationStatus.ADDNEW) && org != null) {
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("orgpattern", "in", OrgHelper.getOrgPattern()),
                    new QFilter("id", "=", org.getPkValue())
            };
            if (QueryServiceHelper.exists("bos_org", qFilters)) {
                InvoiceCardHelper.fillBuyerInfo(getModel(), org);
            }
        }
        // Links the last-pay and receive dates to the issue date set above. The tax-deduction flag
        // is derived from the invoice type only when the bill has no serial number.
        dateChanged(this.getModel().getValue("issuedate"));
        setReceivedate(this.getModel().getValue("issuedate"));
        if (EmptyUtils.isEmpty(this.getModel().getValue("serialno"))) {
            setTaxDeduction(this.getModel().getValue("invoicetype"));
        }
    }

    /**
     * The non-standard operation check is skipped exactly once after the user confirmed it.
     * confirmCallBack stores ignoreCheck=true and re-invokes the operation, and this branch clears
     * the flag so the next operation is checked again.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String ignoreCheck = this.getPageCache().get("ignoreCheck");
        if (Objects.equals("true", ignoreCheck)) {
            this.getPageCache().put("ignoreCheck", null);
        } else {
            ArApOperateCheckHelper.operateCheck(getView(), args, "SZJK-PRE-0057");
        }
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // Copying an entry row needs exactly one selected row; with zero or several selected, the
        // operation is cancelled and a tip is shown.
        if ("copyentryrow".equals(key)) {
            EntryGrid grid = this.getControl("entry");
            int length = grid.getSelectRows().length;
            if (length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择单行分录复制。", "EntryCopyMsg_0", "fi-ap-formplugin"));
                args.setCancel(true);
                return;
            }
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
            // A tax-inclusive row with PERCENT discount mode at rate 100 cannot be copied. The
            // error text states that the tax-inclusive unit price cannot be back-calculated in
            // that case, and the copied row would be recalculated in afterAddRow.
            boolean isPriceTotal = (Boolean) this.getModel().getValue("isincludetax");
            String discountType = (String) this.getModel().getValue("discountmode", entryCurrentRowIndex);
            BigDecimal discountRate = (BigDecimal) this.getModel().getValue("discountrate", entryCurrentRowIndex);
            if (isPriceTotal && "PERCENT".equals(discountType) && new BigDecimal("100").compareTo(discountRate) == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，请修改", "PriceTaxTotalCalculator_0", "fi-arapcommon"));
                args.setCancel(true);
                return;
            }
            // Read by afterAddRow when the framework adds the copied row.
            isCopyEntryRow = true;
        }
    }

    /**
     * Acts only while org is still empty; it writes the org id that OrgHelper.getOrgIDApp resolves
     * from the form id and app id.
     */
    private void setDefaultOrg() {
        Object org = this.getModel().getValue("org");
        if (org == null) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            long orgID = OrgHelper.getOrgIDApp(fsp, fsp.getFormId(), fsp.getAppId());
            this.getModel().setValue("org", orgID);
        }
    }

    /**
     * Requires org to be set, which setDefaultOrg ensures by running first. Throws KDBizException
     * naming the org when the AP init has no start date; afterCreateNewData catches it. The org
     * also becomes purchase org and payment org when its fispurchase or fisbankroll flags are set.
     * The exchange rate starts at 1 with the init's rate table, and drawer is set to the current
     * user name.
     */
    private void createNewModel() {
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        long orgId = (Long) org.getPkValue();
        this.init = new InitHelper(org.getLong("id"), "ap_init");
        if (ObjectUtils.isEmpty(init.getStartDate())) {
            throw new KDBizException(SystemErrorCode.ORGNAME_NOT_FINISHSET(), new Object[]{org.getLocaleString("name").getLocaleValue()});
        }
        model.setValue("org", orgId);
        boolean ispurchase = org.getBoolean("fispurchase");
        if (ispurchase) {
            model.setValue("purorg", orgId);
        }
        boolean isBankOrg = org.getBoolean("fisbankroll");
        if (isBankOrg) {
            model.setValue("payorg", orgId);
        }
        setBaseCurrency(orgId);
        this.getModel().setValue("exratetable", this.init.getExrateTable().getPkValue());
        this.getModel().setValue("exchangerate", 1);
        this.getModel().setValue("drawer", RequestContext.get().getUserName());
        switchOtherInvoice();
    }

    /**
     * Sets both the settlement and base currency to the org's standard currency, and fails with
     * the setup-not-finished error when there is none. Issue date becomes the later of
     * billDateCtrl's AP date and now: an AP current date one month ahead is used as is, while a
     * past one yields today.
     */
    private void setBaseCurrency(long orgId) {
        DynamicObject cur = this.getInit(orgId).getStandardCurrency();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        if (ObjectUtils.isEmpty(cur)) {
            throw new KDBizException(SystemErrorCode.ORGNAME_NOT_FINISHSET(), new Object[]{org.getLocaleString("name").getLocaleValue()});
        }
        this.getModel().setValue("currency", cur.getPkValue());
        this.getModel().setValue("basecurrency", cur.getPkValue());
        Date currentDate = billDateCtrl();
        this.getModel().setValue("issuedate", currentDate.compareTo(new Date()) > 0 ? currentDate : new Date());
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        // Forms opened for OTHER invoices do not prompt before a biztype change wipes the entries.
        Object operate = billShowParameter.getCustomParam(INVOICETYPE);
        if ("OTHER".equals(operate)) {
            changeType = false;
        }
    }



    /**
     * Stops the binding-time setup when init exists but has no init id. Otherwise it: bounds the
     * last-pay date by the issue date; clears source links on copies; for bills created by push
     * (isBotpNew), recalculates every row in push mode and then the totals; and refreshes the
     * buyer and seller labels.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (!ObjectUtils.isEmpty(init) && ObjectUtils.isEmpty(init.getInitId())) {
            return;
        }
        if (this.getModel().getValue("issuedate") != null) {
            Date issueDate=(Date)this.getModel().getValue("issuedate");
            DateEdit dateEdit=this.getControl("lastpaydate");
            dateEdit.setMinDate(issueDate);
        }
        clearSrc4Copy();
        if (isBotpNew()) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry");
            for (int i = 0; i < entryEntity.size(); i++) {
                calculatorEntryAmt(this.getModel(), i, true);
            }
            setHeadAmount();
        }
        InvoiceCardHelper.setBuyerLabel(this);
        InvoiceCardHelper.setSellerLabel(this);

        // Rows pushed from a source bill keep their material: the field is disabled on each row
        // whose e_sourcebillid is not empty.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry");
        for(int i=0; i<entryEntity.size(); i++){
            if(StringUtils.isNotEmpty(entryEntity.get(i).getString("e_sourcebillid"))){
                //禁止编辑字段
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"material"});
            }
        }

        // Without a permitted settlement org, the bill cannot be saved or submitted, and binding
        // ends here.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_submit"});
            this.getView().showErrorNotification(ResManager.loadKDString("没有“有权限”的结算组织。", "InvoiceEdit_2", "fi-ap-formplugin"));
            return;
        }
        // For every status except ADDNEW the dirty flag is reset, so values written during binding
        // do not leave an existing bill marked as changed.
        String status = ((BillView) e.getSource()).getFormShowParameter().getStatus().name();
        if (!"ADDNEW".equals(status)) {
            this.getModel().setDataChanged(false);
        }
        switchOtherInvoice();
        fillToolBarByInvoice();
        fillToolBar();
        // The receive-date picker cannot go earlier than the issue date.
        Object issuedate = this.getModel().getValue("issuedate");
        if (issuedate != null) {
            DateEdit dateEdit=this.getControl("receivedate");
            dateEdit.setMinDate((Date) issuedate);
        }

        OperationUtils.setButtonUnvisibleByAppId(this.getModel().getDataEntityType().getName(), getView());

        PrecisionHelper.setDiscountRatePrecision(getView());

        // The invoice-match button is shown only when the gray license check for ap_invoicematch
        // passes.
        LicenseCheckResult result = ArApLicenseServiceHelper.checkGray("ap_invoicematch");
        if (!result.getHasLicense()) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_invmatch"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"bar_invmatch"});
        }

    }

    /**
     * Prepares a copied bill: forces the dirty flag and reloads init and base currency from the
     * org. Unrelated and unmatched amounts on the header and every row are reset to the copied
     * price-tax totals, so the copy starts fully unmatched. Unmatched quantity and unmatched base
     * quantity restart from quantity and base quantity.
     */
    @Override
    public void afterCopyData(EventObject e) {
        this.getModel().setDataChanged(true);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            this.init = new InitHelper(org.getLong("id"), "ap_init");
            this.getModel().setValue("basecurrency", this.init.getStandardCurrency().getPkValue());
        }
        this.getModel().setValue("unrelatedamt", this.getModel().getValue("pricetaxtotal"));
        this.getModel().setValue("unmatchamt", this.getModel().getValue("pricetaxtotal"));
        int count = this.getModel().getEntryRowCount("entry");
        // Base quantity is rebuilt for each row that has a material, from the material's base unit
        // and the cached conversion rate between the row's measure unit and that base unit.
        for (int i = 0; i < count; i++) {
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", i);
            if (!ObjectUtils.isEmpty(material)) {
                DynamicObject baseUnit = material.getDynamicObject("baseunit");
                this.getModel().setValue("e_baseunit", baseUnit, i);
                DynamicObject measureUnit = (DynamicObject) this.getModel().getValue("measureunit", i);
                BigDecimal convertRate = getConvertRate(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                BigDecimal baseUnitQty = UnitConvertHelper.getBaseunitqty((BigDecimal) this.getModel().getValue("quantity", i), convertRate, baseUnit);
                this.getModel().setValue("e_baseunitqty", baseUnitQty, i);
            }
            this.getModel().setValue("e_unrelatedamt", this.getModel().getValue("e_pricetaxtotal", i), i);
            this.getModel().setValue("e_unmatchamt", this.getModel().getValue("e_pricetaxtotal", i), i);
            this.getModel().setValue("e_unmatchqty", this.getModel().getValue("quantity", i), i);
            this.getModel().setValue("e_unmatchbaseqty", this.getModel().getValue("e_baseunitqty", i), i);
        }
        // Rows of finentry are dropped rather than copied. Receive date and tax deduction are then
        // derived again from the copied issue date and invoice type.
        this.getModel().deleteEntryData("finentry");
        setReceivedate(this.getModel().getValue("issuedate"));
        setTaxDeduction(this.getModel().getValue("invoicetype"));
    }

    /**
     * Only for copies: header and row source-bill references are cleared so the new bill carries
     * no source links. The row values are set on the entity objects directly rather than through
     * setValue.
     */
    private void clearSrc4Copy() {
        if (isCopy()) {
            this.getModel().setValue("sourcebillid", null);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry");
            for (int i = 0; i < entryEntity.size(); i++) {
                entryEntity.get(i).set("e_sourcebillid", null);
                entryEntity.get(i).set("e_sourcebillentryid", null);
            }
            switchOtherInvoice();
        }
    }

    /**
     * Reads the iscopy custom parameter; any non-Boolean value, including a missing one, counts as
     * not a copy. afterDoOperation removes this parameter before it refreshes the form.
     */
    private boolean isCopy() {
        boolean isCopy = false;
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object operate = billShowParameter.getCustomParam("iscopy");
        if (operate instanceof Boolean) {
            isCopy = (Boolean) operate;
        }
        return isCopy;
    }


    /**
     * Prefers the AP init current date and falls back to the init start date; with no org it
     * returns now.
     */
    private Date billDateCtrl() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            Date currentDate = (Date)this.getInit(org.getLong("id")).getCurrentDate();
            if (currentDate == null) {
                currentDate = (Date)this.getInit(org.getLong("id")).getStartDate();
            }
            return currentDate;
        } else {
            return new Date();
        }
    }

    /**
     * For forms opened as OTHER type, forces biztype FEE and invoice type OTHER and makes sure one
     * entry row exists. pricetaxtotalChanged and the expense case later write into that row.
     */
    private void switchOtherInvoice() {
        if (this.isOtrType()) {
            this.getModel().setValue("biztype", "FEE");
            this.getModel().setValue("invoicetype", "OTHER");
            if (this.getModel().getEntryRowCount("entry") == 0) {
                this.getModel().createNewEntryRow("entry");
            }
        }

        // OTHER invoices make price-tax total and expense mandatory. For any other type, unless
        // isAllType returns true, the invoice-type combo is rebuilt from the InvoiceType enum
        // without OTHER, so a regular invoice cannot be switched to OTHER.
        Object type = this.getModel().getValue("invoicetype");
        if ("OTHER".equals(type)) {
            this.setCollapsible("fs_baseinfo", false);
            this.setCollapsible("fs_amountinfo", false);
            FieldEdit ptt = this.getControl("pricetaxtotal");
            ptt.setMustInput(true);
            FieldEdit expense = this.getControl("expense");
            expense.setMustInput(true);
        } else if (!isAllType()) {
            ComboEdit item = this.getControl("invoicetype");
            //设置下拉框值
            List<ComboItem> items = new ArrayList<>();
            InvoiceType[] invoiceTypeArr = InvoiceType.values();
            for (InvoiceType invoiceType : invoiceTypeArr) {
                String invoiceTypeValue = invoiceType.getValue();
                if (!"OTHER".equals(invoiceType.getValue())) {
                    items.add(new ComboItem(new LocaleString(invoiceType.getName()), invoiceTypeValue));
                }
            }
            item.setComboItems(items);
        }
    }

    private boolean isOtrType(){
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object operate = billShowParameter.getCustomParam(INVOICETYPE);
        return "OTHER".equals(operate);
    }

    /**
     * Substring test on the ignoreInvoiceType setting: any value containing ap, such as ar,ap,
     * returns true; an empty setting returns false.
     */
    private boolean isAllType() {
        String ignore = StdConfig.get("ignoreInvoiceType");
        if (StringUtils.isNotEmpty(ignore) && ignore.contains("ap")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Registers clicks on the buyer and seller links, the tax toggles, the counterparty and
     * account fields and the core bill number, then installs the F7 list filters. The tax-rate
     * filter uses the issue date present at registration time.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"withtax1", "withtax2", "addbuyer1", "addbuyer2", "addseller1", "addseller2", "changebuyer",
                "changeseller", "receivablessupp", "receivablesacct", "asstactname"});
        this.addClickListeners(new String[]{"corebillno"});
        initF7();
        filterMaterialVersion();
        filterMeasureUnit();
        taxratefilter();
    }

    private void filterMeasureUnit() {
        BasedataEdit measureUnitEdit = this.getControl("measureunit");
        FormServiceHelper.addMeasureUnitFilter(getModel(), "material", "entry", measureUnitEdit);
    }

    /**
     * Limits the material-version list to versions of the current row's material; when that row
     * has no material, no filter is set.
     */
    private void filterMaterialVersion() {
        BasedataEdit materialVersionF7 = this.getControl("e_materialversion");
        materialVersionF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            int currentRow = this.getModel().getEntryCurrentRowIndex("entry");
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", currentRow);
            if (!ObjectUtils.isEmpty(material)) {
                long materialId = material.getLong("id");
                QFilter filter = new QFilter("material", "=", materialId);
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.setFilter(filter);
            }
        });
    }

    private void initF7() {
        payeerF7();
    }

    /**
     * 按开票日期过滤税率
     */
    private void taxratefilter() {
        // Issue date at this point may still be empty, depending on when registration runs
        // relative to data creation; BaseDataHelper receives it as is.
        Date issuedate=(Date)this.getModel().getValue("issuedate");
        BasedataEdit taxrateF7 = this.getControl("taxrateid");
        BaseDataHelper.taxratefilter(issuedate,taxrateF7);
    }

    /**
     * The payee list is filtered to payer equal to the selected counterparty; without a
     * counterparty the list is unfiltered.
     */
    private void payeerF7() {
        BasedataEdit payeerF7 = this.getControl("payeerf7");
        payeerF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject supp = (DynamicObject) this.getModel().getValue("receivablessupp");
            if (supp != null) {
                QFilter qFilter = new QFilter("payer", "=", supp.getPkValue());
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        });
    }

    /**
     * withtax1 and withtax2 set isincludetax to true and false. The asstactname label opens the
     * asstact F7, and the add/change buyer and seller links open modal dialogs whose results come
     * back through closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey().toLowerCase();
        switch (key) {
            case "asstactname":
                BasedataEdit asstactF7 = this.getControl("asstact");
                asstactF7.click();
                break;
            case "receivablesacct":
                receivablesAcctF7();
                break;
            case "addseller1":
            case "addseller2":
            case "changeseller":
                changeSellerPage();
                break;
            case "addbuyer1":
            case "addbuyer2":
            case "changebuyer":
                changeBuyerPage();
                break;
            case "withtax1":
                this.getModel().setValue("isincludetax", Boolean.TRUE);
                break;
            case "withtax2":
                this.getModel().setValue("isincludetax", Boolean.FALSE);
                break;
            case "corebillno":
                showCoreBillF7();
                break;
            default:
                break;
        }
    }

    /**
     * Passes the current row's core bill type to ArApCorebillHelper; closedCallBack hands any
     * coreBill result to closeCoreBillF7.
     */
    private void showCoreBillF7() {
        int currrow = this.getModel().getEntryCurrentRowIndex("entry");
        String corebilltype = (String) this.getModel().getValue("corebilltype", currrow);
        ArApCorebillHelper.showCoreBillF7(corebilltype, this.getView(), this.getPluginName());
    }

    /**
     * Needs a counterparty first. For a user counterparty (bos_user) the payee F7 opens instead.
     * Otherwise the bank list of a supplier or customer is shown, with any type other than
     * bd_supplier treated as customer, and the chosen bank row returns under accountbank. A null
     * bank collection shows a tip instead of the list.
     */
    private void receivablesAcctF7() {
        DynamicObject basedata = (DynamicObject) this.getModel().getValue("receivablessupp");
        if (basedata != null) {
            String asstactType = this.getModel().getValue("asstacttype").toString();
            if ("bos_user".equals(asstactType)) {
                BasedataEdit erpayeef7 = this.getControl("payeerf7");
                erpayeef7.click();
            } else {
                String entityId = ("bd_supplier".equals(asstactType)) ? "bd_supplier" : "bd_customer";
                DynamicObjectCollection coll = DynamicListHelper.getBankCollInfo(basedata.getPkValue(), asstactType);
                if (coll != null) {
                    String billEntity = this.getView().getEntityId();
                    ListShowParameter lsp = null;
                    if (entityId.equals("bd_supplier")) {
                        lsp = DynamicListHelper.getSupplierBankInfoShowParameter(basedata.getPkValue(), billEntity);
                    } else {
                        lsp = DynamicListHelper.getCustomerBankInfoShowParameter(basedata.getPkValue(), billEntity);
                    }
                    CloseCallBack closeCallBack = new CloseCallBack(this, "accountbank");
                    lsp.setCloseCallBack(closeCallBack);
                    BizExtendHelper.payeeBankInfoFilter(lsp.getListFilterParameter(), this.getView());
                    this.getView().showForm(lsp);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请维护对应客商的银行信息。", "InvoiceEdit_5", "fi-ap-formplugin", new Object[0]));
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择往来户。", "InvoiceEdit_6", "fi-ap-formplugin", new Object[0]));
        }
    }


    /**
     * 设置购买方信息
     */
    private void changeBuyerPage() {
        // Only bills in SAVE status can change the buyer; in other statuses the click does
        // nothing. The dialog opens modal in ADDNEW status and returns a map under changeBuyer.
        if (this.getModel().getValue("billstatus").equals(BillStatusEnum.SAVE.getValue())) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("ap_chagebuyer");
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setCloseCallBack(new CloseCallBack(this, "changeBuyer"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * 修改销售方
     */
    private void changeSellerPage() {
        // Same SAVE-status rule as the buyer dialog. The org id is passed as a string custom
        // parameter, and the result returns under changeSeller.
        if (this.getModel().getValue("billstatus").equals(BillStatusEnum.SAVE.getValue())) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("ap_addseller");
            parameter.setStatus(OperationStatus.ADDNEW);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            parameter.setCustomParam("orgId", String.valueOf(org.getPkValue()));
            parameter.setCloseCallBack(new CloseCallBack(this, "changeSeller"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Routes dialog results by the action id given when each dialog was opened. Buyer and seller
     * maps, and bank selections, are applied only when non-null.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String id = e.getActionId();
        Object returnData = e.getReturnData();
        switch (id) {
            case "changeBuyer":
                Map<String,Object> buyerMap = (Map)e.getReturnData();
                if (buyerMap != null){
                    InvoiceCardHelper.setBuyerInfo(this, buyerMap);
                }
                break;
            case "changeSeller":
                Map<String,Object> sellerMap = (Map)e.getReturnData();
                if (sellerMap != null){
                    InvoiceCardHelper.setSellerInfo(this, sellerMap);
                }
                break;
            case "accountbank":
                if (returnData != null) {
                    closedBankInfo(returnData);
                }
                break;
            case "coreBill":
                ArApCorebillHelper.closeCoreBillF7(this.getModel(), "entry", returnData);
                break;
            default:
                break;
        }
    }

    /**
     * Takes the first selected row and loads the counterparty from the current asstacttype entity
     * together with its bank entries. It copies the bank account of the entry whose id matches the
     * selected entry key into receivablesacct; if no entry matches, the field is left unchanged.
     */
    private void closedBankInfo(Object returnData) {
        ListSelectedRowCollection returnColl = (ListSelectedRowCollection) returnData;
        ListSelectedRow rowInfo = returnColl.get(0);
        Object entryKey = rowInfo.getEntryPrimaryKeyValue(); // 行id
        Object pk = rowInfo.getPrimaryKeyValue();  // 客商id
        DynamicObject cutstomer = BusinessDataServiceHelper.loadSingleFromCache(pk, this.getModel().getValue("asstacttype").toString(), "bankaccount,accountname,bank,name,entry_bank");
        DynamicObjectCollection bankEntry = cutstomer.getDynamicObjectCollection("entry_bank");
        for (DynamicObject row : bankEntry) {
            if (!row.getPkValue().equals(entryKey)) {
                continue;
            }
            String actName = row.getLocaleString("accountname").getLocaleValue();
            if (ApHelper.isEmpty(actName)) {
                actName = cutstomer.getLocaleString("name").getLocaleValue();
            }
            this.getModel().setValue("receivablesacct", row.getString("bankaccount"));
            break;
        }
    }

    /**
     * The recalculation for copied rows runs only after a copyentryrow operation has passed
     * beforeDoOperation, and only for rows added to the entry grid.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if (isCopyEntryRow && "entry".equals(e.getEntryProp().getName())) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                this.setMaterialBaseUnit(row.getRowIndex());
                this.calculateAmt(this.getModel(), row.getRowIndex());
            }
        }
    }

    /**
     * Field linkage after a value changes. Only the first ChangeData of the change set supplies
     * the new value, old value and row index; nothing runs when the bill status forbids edits.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int rowIndex = changeData[0].getRowIndex();
        String billStatus = (String) this.getModel().getValue("billstatus");

        if (!billStatusCtrlService.isCanChange(billStatus)) {
            return;
        }

        switch (key) {
            case "asstacttype":
                asstactTypeChanged(newValue);
                break;
            case "asstact":
                asstactChanged(newValue);
                break;
            case "receivablessupp": // 往来单位
                receivablessuppF7Changed(newValue, this.getModel());
                break;
            case "payeerf7":
                erPayeeF7Changed((DynamicObject) newValue);
                break;
            // An empty exchange-rate date, rate table or currency is reverted to its previous
            // value.
            case "exratedate":
                if (Objects.isNull(newValue)) {
                    FormServiceHelper.recoverOldValue(this.getView(), "exratedate", oldValue);
                    return;
                }
                break;
            case "exratetable":
                if (ObjectUtils.isEmpty(newValue)) {
                    FormServiceHelper.recoverOldValue(this.getView(), "exratetable", oldValue);
                }
                break;
            case "currency":
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), "currency", oldValue);
                    return;
                }
                // Price rescaling applies only when a previous currency existed and its price
                // precision differs. Each row then has its driving price trimmed to the new
                // precision by initPrice, and the discount-rate precision is reset.
                if (ObjectUtils.isEmpty(oldValue)) {
                    return;
                }
                int oldPrecision = ((DynamicObject) oldValue).getInt("priceprecision");
                int newPrecision = ((DynamicObject) newValue).getInt("priceprecision");
                if (oldPrecision != newPrecision) {
                    for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
                        initPrice(this.getModel(), oldPrecision, newPrecision, i);
                    }
                }

                PrecisionHelper.setDiscountRatePrecision(getView());
                break;
            case "invoicetypeview":
                this.getModel().setValue("invoicetype", this.getModel().getValue("invoicetypeview"));
                setTaxDeduction(newValue);
                break;
            // Keeps the invoice type and the invoice-category F7 in step. The type value is mapped
            // to a category number through InvoiceType.getTypeNo, falling back to the raw value,
            // and the key of the matching category is written.
            case "invoicetype":
                setTaxDeduction(newValue);

                String type = (String) newValue;
                String typeNo = InvoiceType.getTypeNo(type);
                if (typeNo == null) {
                    typeNo = type;
                }
                Long invoiceTypePK = InvoiceTypeHelper.getInvoiceTypePK(typeNo);
                this.getModel().setValue("invoicetypef7", invoiceTypePK);
                //未匹配到发票类别时invoiceTypePK为0L，需手动清空发票类别
                if(invoiceTypePK == 0L) {
                    this.getModel().beginInit();
                    this.getModel().setValue("invoicetypef7", null);
                    this.getModel().endInit();
                    this.getView().updateView("invoicetypef7");
                }
                break;
            // Reverse mapping: the category's number maps back through InvoiceType.getValue, or is
            // used itself when unmapped; clearing the category clears the type.
            case "invoicetypef7": // 发票类别
                DynamicObject invoicetype = (DynamicObject) newValue;
                if(invoicetype!=null) {
                    String number = invoicetype.getString("number");
                    String value = InvoiceType.getValue(number);
                    if(value == null) {
                        value = number;
                    }
                    this.getModel().setValue("invoicetype", value);
                } else {
                    this.getModel().setValue("invoicetype", null);
                }
                break;
            case "biztype":
                bizTypeChanged(changeData[0]);
                break;
            // An emptied issue date is restored to the previous value before the dependent dates
            // are adjusted.
            case "issuedate":
                if (ObjectUtils.isEmpty(newValue)) {
                    FormServiceHelper.recoverOldValue(this.getView(), "issuedate", oldValue);
                }
                // 把付款日期和开票日期联动起来
                dateChanged(newValue);
                setReceivedate(newValue);
                break;
            // Changing material clears the material version, since versions are filtered by
            // material.
            case "material":
                this.getModel().setValue("e_materialversion", null);
                materialChanged(changeData[0]);
                break;
            // Base quantity is recomputed with the new unit's conversion rate before quantity is
            // rounded to that unit's precision.
            case "measureunit":
                calculateBaseQty(rowIndex);
                calculateQty(rowIndex);
                break;
            // Zero quantity is rejected by restoring the previous value; when the old value was
            // zero, nothing more is recalculated. Otherwise, after base quantity and discount
            // rate, execution continues without a break into the taxrate and discountrate cases.
            // The discount helper therefore runs again, and calculateAmt recomputes the row.
            case "quantity":
                if (BigDecimal.ZERO.compareTo((BigDecimal) newValue)==0) {
                    FormServiceHelper.recoverOldValue(this.getView(), "quantity", oldValue, rowIndex);
                    return;
                }
                if(oldValue instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal) oldValue)==0){
                    return;
                }
                calculateBaseQty(rowIndex);
                DiscountAmtHelper qtyHelper = new DiscountAmtHelper();
                qtyHelper.setRowDiscountRate(rowIndex, this.getModel(), key, BillModelFactory.getModel("ap_invoice"));
            // taxrate also falls through into discountrate, ending in calculateAmt for the row.
            case "taxrate":
                DiscountAmtHelper dh =new DiscountAmtHelper();
                dh.setRowDiscountRate(rowIndex, this.getModel(), key, BillModelFactory.getModel("ap_invoice"));
            case "discountrate":
                calculateAmt(this.getModel(), rowIndex);
                break;
            // On gift rows a nonzero price becomes a full PERCENT discount of 100, so the price is
            // kept but fully discounted; a zero price sets the mode to NULL.
            case "price":
                boolean isPresent = (Boolean) this.getModel().getValue("ispresent", rowIndex);
                if (isPresent) {
                    BigDecimal price = (BigDecimal) newValue;
                    if (BigDecimal.ZERO.compareTo(price) == 0) {
                        this.getModel().setValue("discountmode", "NULL", rowIndex);
                    } else {
                        this.getModel().setValue("discountmode", "PERCENT", rowIndex);
                        this.getModel().setValue("discountrate", new BigDecimal(100), rowIndex);
                    }
                }
                calculateAmt(this.getModel(), rowIndex);
                break;
            // A typed discount amount is converted back into a rate by DiscountAmtHelper and the
            // rate field's precision is reset; no calculateAmt follows in this branch.
            case "discountamt":

                DiscountAmtHelper dh1 =new DiscountAmtHelper();
                dh1.setRowDiscountRate(rowIndex, this.getModel(), key, BillModelFactory.getModel("ap_invoice"));
                PrecisionHelper.setDiscountRatePrecision(getView());
                break;
            // A new discount mode starts from rate 0, and TOTAL mode also resets the discount
            // amount, before the row is recomputed.
            case "discountmode":
                this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
                if ("TOTAL".equals(newValue)) {
                    this.getModel().setValue("discountamt", BigDecimal.ZERO, rowIndex);
                }
                calculateAmt(this.getModel(), rowIndex);
                break;
            // Marking a row as gift applies the same rule as the price case: a nonzero price gives
            // PERCENT 100, otherwise the mode is NULL. Unmarking also sets NULL.
            case "ispresent":
                boolean curIsPresent = (Boolean) newValue;
                BigDecimal rice = (BigDecimal) this.getModel().getValue("price", rowIndex);
                if (curIsPresent && BigDecimal.ZERO.compareTo(rice) != 0) {
                    this.getModel().setValue("discountmode", "PERCENT", rowIndex);
                    this.getModel().setValue("discountrate", new BigDecimal(100), rowIndex);
                } else {
                    this.getModel().setValue("discountmode", "NULL", rowIndex);
                }
                break;
            // The header total is patched by the difference: with a header of 300 and a row
            // changing from 100 to 150, it becomes 300 - 100 + 150 = 350. When the old value was
            // empty, the header is left for setHeadAmount, inside calculateAmt, to re-sum.
            case "e_pricetaxtotal":
                Object oldVal = changeData[0].getOldValue();
                BigDecimal newVal = (BigDecimal) newValue;
                BigDecimal val = (BigDecimal) this.getModel().getValue("pricetaxtotal");
                if (ObjectUtils.isEmpty(oldVal)) {
                    oldVal = new BigDecimal(0);
                } else {
                    this.getModel().setValue("pricetaxtotal", val.subtract((BigDecimal) oldVal).add(newVal));
                }
                if (changed) {
                    calculateAmt(this.getModel(), rowIndex);
                }
                break;
            // For OTHER invoices, the header price-tax total drives row 0 via
            // pricetaxtotalChanged.
            case "pricetaxtotal":
                pricetaxtotalChanged(newValue);
                break;
            // An empty rate only shows a message; any other rate recomputes every row (index -1)
            // and the totals.
            case "exchangerate":
                if (EmptyUtils.isEmpty(newValue)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请补充该结算币的“汇率”。", "InvoiceEdit_8", "fi-ar-formplugin", new Object[]{}));
                    return;
                }
                calculateAmt(this.getModel(), -1);
                break;
            // For OTHER invoices, the header expense item is copied into row 0.
            case "expense":
                if (this.isOtrType() || "OTHER".equals(this.getModel().getValue("invoicetype"))) {
                    this.getModel().setValue("expenseitem", newValue, 0);
                }
                break;
            case "e_tax":
                changeTax(newValue, changeData[0].getRowIndex());
                break;
            // A new core bill type invalidates the chosen core bill number and row sequence.
            case "corebilltype":
                this.getModel().setValue("corebillno", null, rowIndex);
                this.getModel().setValue("corebillentryseq", null, rowIndex);
                break;

            default:
                break;
        }
    }

    /*
     * 是否抵扣联动：专票、电子专票及MAELETIC类型勾选，其余不勾选
     */
    private void setTaxDeduction(Object invoiceType) {
        // Any other value, including null, clears the flag.
        if ("SP".equals(invoiceType) || "SE".equals(invoiceType)
                || "MAELETIC".equals(invoiceType)) {
            this.getModel().setValue("istaxdeduction", Boolean.TRUE);
        } else {
            this.getModel().setValue("istaxdeduction", Boolean.FALSE);
        }
    }

    /*
     改变税额
     */
    private void changeTax(Object newValue, int rowIndex) {
        // Keeps the price-tax total fixed and moves the difference into the net amount: a total of
        // 113 with new tax 13 gives e_amount 100. Local tax is the tax divided by the rate when
        // quotation is 1, otherwise multiplied by it, rounded half-up to the base currency's
        // amount precision. With rate 7 and quotation 0, tax 13 gives 91.00, and a local total of
        // 791 leaves amountbase 700.
        if (ObjectUtils.isEmpty(newValue)) {
            return;
        }
        IDataModel m = this.getModel();
        BigDecimal e_pricetaxtotal = (BigDecimal) m.getValue("e_pricetaxtotal", rowIndex);
        BigDecimal exchangerate = (BigDecimal) m.getValue("exchangerate");
        String quotation = (String) m.getValue("quotation");
        // Quotation 1 with a zero rate would divide by zero, so the multiplying form is used
        // instead.
        if ("1".equals(quotation) && exchangerate != null && exchangerate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        if (ObjectUtils.isEmpty(exchangerate)) {
            this.getView().showMessage(ResManager.loadKDString("请补充该结算币的“汇率”。", "InvoiceEdit_8", "fi-ap-formplugin", new Object[]{}));
            return;
        }
        BigDecimal e_amount = e_pricetaxtotal.subtract((BigDecimal) newValue);
        m.setValue("e_amount", e_amount, rowIndex);
        DynamicObject basecurrency = (DynamicObject) m.getValue("basecurrency");
        if (basecurrency == null) {
            this.getView().showMessage(ResManager.loadKDString("请补充结算币。", "InvoiceEdit_9", "fi-ap-formplugin", new Object[]{}));
            return;
        }
        int localprecision = basecurrency.getInt("amtprecision");
        BigDecimal taxBase;
        if ("1".equals(quotation)) {
            taxBase = ((BigDecimal) newValue).divide(exchangerate, localprecision, RoundingMode.HALF_UP);
        } else {
            taxBase = ((BigDecimal) newValue).multiply(exchangerate).setScale(localprecision, RoundingMode.HALF_UP);
        }
        BigDecimal e_pricetaxtotalBase = (BigDecimal) m.getValue("e_pricetaxtotalbase", rowIndex);
        BigDecimal amountbase = e_pricetaxtotalBase.subtract(taxBase);
        m.setValue("e_amountbase", amountbase, rowIndex);
        m.setValue("e_taxlocalamt", taxBase, rowIndex);
        setHeadAmount();
    }
    /**
     * Only the field that drives the calculation is trimmed: price-tax total when tax is included,
     * unit price otherwise. It is truncated with RoundingMode.DOWN, so 12.3456 at new precision 2
     * becomes 12.34, while a higher precision only adds zeros.
     */
    private void initPrice(IDataModel m, int oldPriceprecision, int newPriceprecision, int currentRow) {
        boolean includeTax = (Boolean) m.getValue("isincludetax");
        if (includeTax) {
            BigDecimal oldpricetaxtotal = (BigDecimal) m.getValue("e_pricetaxtotal", currentRow);
            m.setValue("e_pricetaxtotal", oldpricetaxtotal.setScale(newPriceprecision, RoundingMode.DOWN), currentRow);
        } else {
            BigDecimal oldUnitprice = (BigDecimal) m.getValue("price", currentRow);
            m.setValue("price", oldUnitprice.setScale(newPriceprecision, RoundingMode.DOWN), currentRow);
        }
    }

    /**
     * Index -1 recalculates every entry row; any other index recalculates only that row. Row and
     * header writes happen between beginInit and endInit, and afterwards the ENTRY and HEAD fields
     * are refreshed on the view one by one for the same rows.
     */
    private void calculateAmt(IDataModel m, int index) {
        m.beginInit();
        if (index != -1) {
            calculatorEntryAmt(m, index, false);
        } else {
            for (int i = 0; i < m.getEntryRowCount("entry"); i++) {
                calculatorEntryAmt(m, i, false);
            }
        }
        setHeadAmount();
        m.endInit();
        IFormView view=this.getView();
        if(index!= -1) {
            for (String entryProp : ENTRY) {
                view.updateView(entryProp,index);
            }
        }else{
            for (int i = 0; i < m.getEntryRowCount("entry"); i++) {
                for (String entryProp : ENTRY) {
                    view.updateView(entryProp,i);
                }
            }
        }
        for(String headProp:HEAD){
            view.updateView(headProp);
        }
    }

    /**
     * 重新计算金额
     *
     * @param m                 数据模型
     * @param index             行索引
     * @param isbotpPush        是否下推
     */
    private void calculatorEntryAmt(IDataModel m, int index, boolean isbotpPush) {
        // isbotpPush is true only when called from afterBindData for pushed bills. In that case,
        // gift rows and tax-inclusive rows with a PERCENT 100 discount keep their pushed foreign
        // amounts and only get local amounts converted; every other row is fully recomputed.
        boolean includeTax = (Boolean) m.getValue("isincludetax");
        String discountMode = (String) m.getValue("discountmode", index);
        BigDecimal discountRate = (BigDecimal) m.getValue("discountrate", index);
        if (isbotpPush && ((Boolean) m.getValue("ispresent", index)
                || (includeTax && "PERCENT".equals(discountMode) && new BigDecimal("100").compareTo(discountRate) == 0))) {
            //下推生成时，赠品行或全额折扣行只按汇率折算本位币金额
            DynamicObject basecurrency = (DynamicObject) m.getValue("basecurrency");
            // A missing base currency falls back to precision 2. Conversion divides by the rate
            // when quotation is 1, otherwise multiplies: amount 100 at rate 0.5 gives 200.00 with
            // quotation 1 and 50.00 otherwise.
            int localprecision = ObjectUtils.isEmpty(basecurrency) ? 2 : basecurrency.getInt("amtprecision");
            BigDecimal rate = (BigDecimal) m.getValue("exchangerate");
            String quotation = (String) m.getValue("quotation");
            if ("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO) == 0) {
                quotation = "0";
            }
            BigDecimal discountAmt = (BigDecimal) m.getValue("discountamt", index);
            BigDecimal amount = (BigDecimal) m.getValue("e_amount", index);
            BigDecimal priceTaxTotal = (BigDecimal) m.getValue("e_pricetaxtotal", index);
            BigDecimal discountAmtBase = BigDecimal.ZERO;
            BigDecimal amtBase = BigDecimal.ZERO;
            BigDecimal priceTotalBase = BigDecimal.ZERO;
            if ("1".equals(quotation)) {
                discountAmtBase = discountAmt.divide(rate, localprecision, RoundingMode.HALF_UP);
                amtBase = amount.divide(rate, localprecision, RoundingMode.HALF_UP);
                priceTotalBase = priceTaxTotal.divide(rate, localprecision, RoundingMode.HALF_UP);
            } else {
                discountAmtBase = discountAmt.multiply(rate).setScale(localprecision, RoundingMode.HALF_UP);
                amtBase = amount.multiply(rate).setScale(localprecision, RoundingMode.HALF_UP);
                priceTotalBase = priceTaxTotal.multiply(rate).setScale(localprecision, RoundingMode.HALF_UP);
            }
            m.setValue("discountlocalamt", discountAmtBase, index);
            m.setValue("e_amountbase", amtBase, index);
            m.setValue("e_pricetaxtotalbase", priceTotalBase, index);
        } else {
            // Tax-inclusive rows are computed from the row's price-tax total by
            // PriceTaxTotalCalculator, other rows from unit price by UnitPriceCalculator, both at
            // the settlement currency's amount precision. PriceLocalCalculator wraps the chosen
            // calculator and adds local amounts using the rate, base precision and quotation.
            DynamicObject currency = (DynamicObject) m.getValue("currency");
            int precision = ObjectUtils.isEmpty(currency) ? 2 : currency.getInt("amtprecision");
            DynamicObject basecurrency = (DynamicObject) m.getValue("basecurrency");
            int localprecision = ObjectUtils.isEmpty(basecurrency) ? 2 : basecurrency.getInt("amtprecision");
            BigDecimal rate = (BigDecimal) m.getValue("exchangerate");
            String quotation = (String) m.getValue("quotation");
            if ("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO) == 0) {
                quotation = "0";
            }
            BigDecimal qty = (BigDecimal) m.getValue("quantity", index);
            BigDecimal taxRate = (BigDecimal) m.getValue("taxrate", index);
            BigDecimal discountAmt = (BigDecimal) m.getValue("discountamt", index);
            BigDecimal unitPrice = (BigDecimal) m.getValue("price", index);
            IPriceCalculate calculator = null;
            if (includeTax) {
                BigDecimal pricetaxtotal = (BigDecimal) m.getValue("e_pricetaxtotal", index);
                calculator = new PriceTaxTotalCalculator(isbotpPush, unitPrice, BigDecimal.ZERO,
                        qty, pricetaxtotal, taxRate, discountMode,
                        discountRate, precision, BigDecimal.ZERO, discountAmt);
            } else {
                calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode,
                        discountRate, precision, BigDecimal.ZERO, discountAmt);
            }
            PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, rate, localprecision, quotation);
            localCalculator.calculate();
            resetEntryProp(m, localCalculator, index);
        }
    }

    /**
     * Writes every calculator output back to the row. Unrelated and unmatched amounts are reset to
     * the new price-tax total, and unmatched quantity to the calculator's quantity, so a
     * recalculated row is treated as fully open.
     */
    private void resetEntryProp(IDataModel m, PriceLocalCalculator localCalculator, int index) {
        m.setValue("price", localCalculator.getUnitprice(), index);
        m.setValue("actprice", localCalculator.getActunitprice(), index);
        m.setValue("actpricetax", localCalculator.getActtaxunitprice(), index);
        m.setValue("e_tax", localCalculator.getTax(), index);
        m.setValue("e_taxlocalamt", localCalculator.getTaxlocal(), index);
        m.setValue("discountamt", localCalculator.getDiscountamount(), index);
        m.setValue("discountlocalamt", localCalculator.getDiscountamountlocal(), index);
        m.setValue("e_amount", localCalculator.getAmount(), index);
        m.setValue("e_amountbase", localCalculator.getAmountlocal(), index);
        BigDecimal priceTaxTotal = localCalculator.getPricetaxtotal();
        m.setValue("e_pricetaxtotal", priceTaxTotal, index);
        m.setValue("e_unrelatedamt", priceTaxTotal, index);
        m.setValue("e_unmatchamt", priceTaxTotal, index);
        m.setValue("e_unmatchqty", localCalculator.getQuantity(), index);
        m.setValue("e_pricetaxtotalbase", localCalculator.getPricetaxtotallocal(), index);
    }

    /**
     * 设置表头汇总金额
     */
    private void setHeadAmount() {
        // Re-sums all rows into the header from zero each time: row amounts 100 and 50 give an
        // amount of 150. unmatchamt receives the same sum as unrelatedamt, and with no rows all
        // totals become zero. Row values are added directly, so every row must hold non-null
        // amounts.
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount("entry");
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal amountbase = BigDecimal.ZERO;
        BigDecimal pricetaxtotal = BigDecimal.ZERO;
        BigDecimal unrelatedamt = BigDecimal.ZERO;
        BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxBase = BigDecimal.ZERO;
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            amount = amount.add((BigDecimal) model.getValue("e_amount", rowIndex));
            amountbase = amountbase.add((BigDecimal) model.getValue("e_amountbase", rowIndex));
            pricetaxtotal = pricetaxtotal.add((BigDecimal) model.getValue("e_pricetaxtotal", rowIndex));
            pricetaxtotalbase = pricetaxtotalbase.add((BigDecimal) model.getValue("e_pricetaxtotalbase", rowIndex));
            tax = tax.add((BigDecimal) model.getValue("e_tax", rowIndex));
            taxBase = taxBase.add((BigDecimal) model.getValue("e_taxlocalamt", rowIndex));
            unrelatedamt = unrelatedamt.add((BigDecimal) model.getValue("e_unrelatedamt", rowIndex));
        }
        model.setValue("amount", amount);
        model.setValue("amountbase", amountbase);
        model.setValue("pricetaxtotal", pricetaxtotal);
        model.setValue("unrelatedamt", unrelatedamt);
        model.setValue("unmatchamt", unrelatedamt);
        model.setValue("pricetaxtotalbase", pricetaxtotalbase);
        model.setValue("tax", tax);
        model.setValue("taxbase", taxBase);
    }

    /**
     * 其他发票时，用表头价税合计回填首行分录并重算金额
     */
    private void pricetaxtotalChanged(Object newValue) {
        // For OTHER invoices, row 0 is made tax-inclusive with the header value as both its amount
        // and price-tax total, then recomputed; setHeadAmount then writes the header totals back
        // from the rows. Row 0 must exist, which switchOtherInvoice ensures for forms opened as
        // OTHER. The whole view is refreshed because the writes happen in init mode.
        if (this.isOtrType() || "OTHER".equals(this.getModel().getValue("invoicetype"))) {
            IDataModel m = this.getModel();
            m.beginInit();
            m.setValue("isincludetax", Boolean.TRUE);
            m.setValue("e_amount", newValue, 0);
            m.setValue("e_pricetaxtotal", newValue, 0);
            calculatorEntryAmt(this.getModel(), 0, false);
            setHeadAmount();
            m.endInit();
            this.getView().updateView();
        }
    }

    /**
     * 收款人信息
     */
    private void erPayeeF7Changed(DynamicObject erPayee) {
        // When no counterparty is set yet, a bos_user whose name equals the payee name is looked
        // up and the first one returned is used. The payee's account then fills receivablesacct;
        // clearing the payee clears the account.
        if (erPayee != null) {
            DynamicObject user = (DynamicObject) this.getModel().getValue("receivablessupp");
            if (user == null) {
                QFilter filter = new QFilter("name", "=", erPayee.getString("name"));
                Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user",
                        "id, name, number", new QFilter[]{filter});
                if (userMap != null && userMap.size() > 0) {
                    this.getModel().setValue("receivablessupp", userMap.values().toArray(new DynamicObject[0])[0]);
                }
            }
            this.getModel().setValue("receivablesacct", erPayee.getString("payeraccount"));
        } else {
            this.getModel().setValue("receivablesacct", null);
        }
    }

    /**
     * 往来户类型 变化设置
     *
     * @param newValue 新值
     */
    private void asstactTypeChanged(Object newValue) {
        // When a type is chosen, the seller-info panel is hidden, the add-seller panel is shown
        // and the fields in clearFields are reset; a null type changes nothing.
        if (newValue != null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flex_sellerinfo"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"flex_addseller"});
            for (String fieldName : clearFields) {
                this.getModel().setValue(fieldName, null);
            }
        }
    }

    /**
     * 往来户变化
     *
     * @param newValue 新值
     */
    private void asstactChanged(Object newValue) {
        // Keeps asstactname equal to the localized name of the selected counterparty.
        if (newValue == null) {
            this.getModel().setValue("asstactname", this.getModel().getValue("asstactname"));
        } else {
            this.getModel().setValue("asstactname", ((DynamicObject) newValue).getLocaleString("name").getLocaleValue());
        }
    }

    /**
     * Fills the receiving account from the new counterparty, except on bills with a serial number,
     * whose values are left as they are.
     */
    private void receivablessuppF7Changed(Object newValue, IDataModel model) {
        DynamicObject supp = (DynamicObject) newValue;
        if (!ObjectUtils.isEmpty(model.getValue("serialno"))) {
            return;
        }
        if (supp != null) {
            // A user counterparty takes its payee record from getErPayeeInfo. When none is found,
            // an existing payee is cleared, which clears the account through the payeerf7 case; if
            // there is no payee, the account is cleared directly.
            if ("bos_user".equals(this.getModel().getValue("asstacttype"))) {
                DynamicObject erPayeeInfo = getErPayeeInfo(supp.getLong("id"), supp.getLocaleString("name").getLocaleValue());
                if (erPayeeInfo != null) {
                    this.getModel().setValue("payeerf7", erPayeeInfo.getPkValue());
                } else if (this.getModel().getValue("payeerf7") != null) {
                    this.getModel().setValue("payeerf7", null);
                } else {
                    this.getModel().setValue("receivablesacct", null);
                }
            } else {
                // Other types reload the counterparty from its own entity to read its bank
                // entries. With one entry, its account is used. With several, the first entry
                // marked isdefault_bank wins, or the first entry when none is marked: entries A, B
                // (default), C give B; unmarked entries give A. No entries clear the account.
                supp = BusinessDataServiceHelper.loadSingleFromCache(supp.getPkValue(), this.getModel().getValue("asstacttype").toString());
                String acctBank = null;
                DynamicObjectCollection bankColls = supp.getDynamicObjectCollection("entry_bank");
                if (bankColls != null && bankColls.size() > 0) {
                    if (bankColls.size() == 1) {
                        DynamicObject bankInfo = (DynamicObject) bankColls.get(0);
                        acctBank = bankInfo.getString("bankaccount");
                    } else {
                        for (int i = 0; i < bankColls.size(); i++) {
                            DynamicObject bankInfo = (DynamicObject) bankColls.get(i);
                            if (bankInfo.getBoolean("isdefault_bank")) {
                                acctBank = bankInfo.getString("bankaccount");
                                break;
                            }
                            if (i == 0) {
                                acctBank = bankInfo.getString("bankaccount");
                            }
                        }
                    }
                }
                this.getModel().setValue("receivablesacct", acctBank);

            }
        }

    }

    /**
     * Searches er_payeer for enabled records with the given name and returns the one marked
     * isdefault, otherwise the first value of the returned map; returns null when nothing matches.
     */
    private DynamicObject getErPayeeInfo(long userId, String name) {
        DynamicObject defaultAccount = null;
        QFilter uFilter = new QFilter("name", "=", name);
        uFilter = uFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        uFilter.and(new QFilter("payer", "=", userId));
        QFilter[] qFilters = new QFilter[]{uFilter};
        String selectFields = "id,name,payer,payeraccount,payeraccount01,payeraccount02,payerbank_id,payerbank.name,payerbank.number,isdefault";
        Map<Object, DynamicObject> defaultAccountMap = BusinessDataServiceHelper.loadFromCache("er_payeer",
                selectFields, qFilters);
        if (defaultAccountMap != null && defaultAccountMap.size() > 0) {
            List<DynamicObject> accountList = new ArrayList<>(defaultAccountMap.values());
            defaultAccount = accountList.get(0);
            for (DynamicObject account : accountList) {
                if (account.getBoolean("isdefault")) {
                    defaultAccount = account;
                    break;
                }
            }
        }
        return defaultAccount;
    }

    /**
     * Makes the issue date the earliest selectable last-pay date and moves an earlier last-pay
     * date up to it; a later or empty last-pay date is kept, and a null issue date changes
     * nothing.
     */
    private void dateChanged(Object newValue) {
        Date issueDate = (Date) newValue;
        if (issueDate == null) {
            return;
        }
        DateEdit dateEdit=this.getControl("lastpaydate");
        dateEdit.setMinDate(issueDate);
        Date lastpayDate=(Date)this.getModel().getValue("lastpaydate");
        if(lastpayDate!=null){
            if(lastpayDate.before(issueDate)){
                this.getModel().setValue("lastpaydate",issueDate);
            }
        }
    }

    /**
     * Fills the receive date with the issue date when it is empty or earlier, and sets the picker
     * minimum to the issue date; a null issue date changes nothing.
     */
    private void setReceivedate(Object newValue) {
        Date issuedate = (Date) newValue;
        if (issuedate == null) {
            return;
        }
        Date receivedate= (Date) this.getModel().getValue("receivedate");
        if(EmptyUtils.isEmpty(receivedate)||receivedate.before(issuedate)){
            this.getModel().setValue("receivedate",issuedate);
        }
        DateEdit dateEdit=this.getControl("receivedate");
        dateEdit.setMinDate(issuedate);
    }

    //判断录入的计价数量是否大于计量单位的精度,如果不一致，四舍五入
    private void calculateQty(int rowIndex) {
        // Does nothing without a measure unit; the rounding scale is the unit's precision field.
        IDataModel model = this.getModel();
        DynamicObject measureUnit = (DynamicObject) model.getValue("measureunit", rowIndex);
        if (measureUnit == null) {
            return;
        }
        BigDecimal quantity = (BigDecimal) model.getValue("quantity", rowIndex);
        if(quantity != null){
            model.setValue("quantity",quantity.setScale(measureUnit.getInt("precision"), 4), rowIndex);
        }

    }

    /**
     * 检查基本计量单位数量
     *
     * @param rowIndex 分录索引
     */
    private void calculateBaseQty(int rowIndex) {
        // Needs both a measure unit and a material; a missing base unit is taken from the material
        // and stored on the row. When a conversion rate and a quantity exist, both base quantity
        // and unmatched base quantity are set to the converted value.
        DynamicObject measureUnit = (DynamicObject) this.getModel().getValue("measureunit", rowIndex);
        if (measureUnit == null) {
            return;
        }
        DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
        if (material == null) {
            return;
        }
        DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("e_baseunit", rowIndex);
        if (baseUnit == null) {
            baseUnit = material.getDynamicObject("baseunit");
            if (baseUnit != null) {
                this.getModel().setValue("e_baseunit", baseUnit.getPkValue(), rowIndex);
            }
        }

        if (baseUnit == null) {
            return;
        }
        long baseUnitID = (Long) baseUnit.getPkValue();
        long measureUnitID = (Long) measureUnit.getPkValue();
        long materialID = (Long) material.getPkValue();
        BigDecimal convertRate = getConvertRate(materialID, measureUnitID, baseUnitID);
        BigDecimal quantity = (BigDecimal) this.getModel().getValue("quantity", rowIndex);
        if (convertRate != null && quantity != null) {
            BigDecimal baseQty = UnitConvertHelper.getBaseunitqty(quantity, convertRate, baseUnit);
            this.getModel().setValue("e_baseunitqty", baseQty, rowIndex);
            this.getModel().setValue("e_unmatchbaseqty", baseQty, rowIndex);
        }
    }

    /**
     * Totals are re-summed so deleted rows drop out of the header.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        setHeadAmount();
    }

    /**
     * PUR forces supplier as the counterparty type. The old biztype is stored in the page cache so
     * confirmCallBack can restore it if the user declines. The prompt appears only while
     * changeType is set, rows exist and the form was not opened as OTHER.
     */
    private void bizTypeChanged(ChangeData bizType) {
        String newValue = bizType.getNewValue().toString();
        if (newValue != null) {
            if ("PUR".equals(newValue)) {
                this.getModel().setValue("asstacttype", "bd_supplier");
            }
            this.getPageCache().put("bizType", bizType.getOldValue().toString());
            if (changeType && this.getModel().getEntryRowCount("entry") != 0 && !this.isOtrType()) {
                this.getView().showConfirm(ResManager.loadKDString("切换业务类型将删除所有分录，是否继续？", "InvoiceEdit_7", "fi-ap-formplugin", new Object[]{}),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("clearEntry"));
            }
        }
    }

    /**
     * On clearEntry with Yes, all rows are removed, one empty row is created and selected, and the
     * header totals are zeroed. On any other answer, changeType is cleared first so that restoring
     * the cached biztype does not prompt again.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("clearEntry".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getModel().deleteEntryData("entry");
                this.getView().updateView();
                this.getModel().createNewEntryRow("entry");
                this.getModel().setEntryCurrentRowIndex("entry", 0);
                this.getModel().setValue("pricetaxtotal", BigDecimal.ZERO);
                this.getModel().setValue("amount", BigDecimal.ZERO);
                this.getModel().setValue("tax", BigDecimal.ZERO);
                this.getModel().setValue("unrelatedamt", BigDecimal.ZERO);
                this.getModel().setValue("unmatchamt", BigDecimal.ZERO);
                this.getModel().setValue("pricetaxtotalbase", BigDecimal.ZERO);
                this.getModel().setValue("amountbase", BigDecimal.ZERO);
            } else {
                changeType = false;
                this.getModel().setValue("biztype", this.getPageCache().get("bizType"));
            }
        }
        // For the opcheck confirmation, ignoreCheck is set before the operation is invoked again
        // so beforeDoOperation lets it pass once; the run is logged as a non-standard operation on
        // ap_invoice.
        String callBackID = messageBoxClosedEvent.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, messageBoxClosedEvent.getResult());
        if (Objects.equals(callBackID, "opcheck") && isOK) {
            String operateKey = messageBoxClosedEvent.getCustomVaule();
            this.getPageCache().put("ignoreCheck", "true");
            this.getView().invokeOperation(operateKey);
            Object billNo = this.getModel().getValue("billno");
            LogUtil.addOpLog("ap_invoice", billNo, operateKey, "billnos：" + billNo + "execute non-standard operations：" + operateKey, true);
        }
    }

    /**
     * A selected material sets the spec and makes both measure unit and base unit its base unit,
     * so base quantity simply equals quantity. The material's default tax rate is applied only
     * when the bill has no serial number. Clearing the material blanks the unit and spec fields.
     */
    private void materialChanged(ChangeData changeData) {
        int currentIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        DynamicObject material = (DynamicObject) newValue;
        if (material != null) {
            this.getModel().setValue("spectype", material.getLocaleString("modelnum").getLocaleValue(), currentIndex);
            if (material.getDynamicObject("baseunit") != null) {
                Object unitID = material.getDynamicObject("baseunit").getPkValue();
                this.getModel().setValue("measureunit", unitID, currentIndex);
                this.getModel().setValue("e_baseunit", unitID, currentIndex);
                this.getModel().setValue("e_baseunitqty", this.getModel().getValue("quantity", currentIndex), currentIndex);
                this.getModel().setValue("e_unmatchbaseqty", this.getModel().getValue("e_baseunitqty", currentIndex), currentIndex);
            }
            String serialNo = this.getModel().getValue("serialno").toString();
            if (material.getDynamicObject("taxrate") != null && StringUtils.isEmpty(serialNo)) {
                Object taxrateId = material.getDynamicObject("taxrate").getPkValue();
                IDataModel model = this.getModel();
                model.setValue("taxrateid", taxrateId, currentIndex);
            }
        } else {
            this.getModel().setValue("measureunit", "", currentIndex);
            this.getModel().setValue("spectype", "", currentIndex);
            this.getModel().setValue("e_baseunit", "", currentIndex);
        }
    }

    /**
     * Used for copied rows: stores the material's base unit and converts both quantity and
     * unmatched quantity to base units. When the row has no measure unit, the base unit itself is
     * used as the source unit.
     */
    private void setMaterialBaseUnit(int index) {
        DynamicObject material = (DynamicObject) this.getModel().getValue("material", index);
        if (material != null && material.getDynamicObject("baseunit") != null) {
            DynamicObject baseUnit = material.getDynamicObject("baseunit");
            long baseUnitId = baseUnit.getLong("id");
            this.getModel().setValue("e_baseunit", baseUnitId, index);
            DynamicObject measureUnit = (DynamicObject) this.getModel().getValue("measureunit", index);
            long measureUnitId = baseUnitId;
            if (measureUnit != null) {
                measureUnitId = measureUnit.getLong("id");
            }
            BigDecimal convertRate = this.getConvertRate(material.getLong("id"), measureUnitId, baseUnitId);
            BigDecimal quantity = (BigDecimal) this.getModel().getValue("quantity", index);
            BigDecimal baseQty = UnitConvertHelper.getBaseunitqty(quantity, convertRate, baseUnit);
            BigDecimal unMatchQty = (BigDecimal) this.getModel().getValue("e_unmatchqty", index);
            BigDecimal unMatchBaseQty = UnitConvertHelper.getBaseunitqty(unMatchQty, convertRate, baseUnit);
            this.getModel().setValue("e_baseunitqty", baseQty, index);
            this.getModel().setValue("e_unmatchbaseqty", unMatchBaseQty, index);
        }
    }

    /**
     * Returns the cached init when present; otherwise builds one for the given org without storing
     * it, so each call before createNewModel or afterCopyData loads it again.
     */
    private InitHelper getInit(long orgId) {
        if (this.init != null) {
            return this.init;
        } else {
            return new InitHelper(orgId, "ap_init");
        }
    }

    /**
     * With parameter ap_001 equal to 0 and status value C, the assign and unassign buttons are
     * shown.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        if (this.getModel().getValue("org") == null) {
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        int para = SystemParameterHelper.getParameterNull(org.getLong("id"), "ap_001");
        String status = (String) this.getModel().getValue("billstatus");
        if (para == 0 && "C".equals(status)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_assign", "bar_antiassign"});
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // A null license result lets either action proceed; the current bill id is the only id
        // passed to the match page or list.
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // 生成发票匹配单
            case "bar_invmatch":
                // A failed license check shows its message and opens no match page.
                LicenseCheckResult result = ArApLicenseServiceHelper.checkGray("ap_invoicematch");
                if (result != null && !result.getHasLicense()) {
                    this.getView().showErrorNotification(result.getMsg());
                    break;
                }
                Set<Object> invIds = new HashSet<>(1);
                invIds.add(this.getModel().getValue("id"));
                // 打开匹配单新增页面
                InvoiceMatchJumpHelper.openInvoiceMatch(invIds, this.getView());
                break;
        case "bar_viewinvmatch":
                LicenseCheckResult checkResult = ArApLicenseServiceHelper.checkGray("ap_invoicematch");
                if (checkResult != null && !checkResult.getHasLicense()) {
                    this.getView().showErrorNotification(checkResult.getMsg());
                    break;
                }
                Set<Object> ids = new HashSet<>(1);
                ids.add(this.getModel().getValue("id"));
                // 打开已生成匹配单列表
                InvoiceMatchJumpHelper.viewInvoiceMatch(ids, this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // After a successful audit, unaudit, assign, unassign or push-and-save, the iscopy
        // parameter is removed before refreshing. isCopy then returns false, so clearSrc4Copy does
        // not clear source links on the refreshed bill.
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A successful audit updates the assign and push buttons according to ap_001.
        if ("audit".equals(key) && operationResult.isSuccess()) {
            fillToolBarByInvoice();
        }
        if (!ObjectUtils.isEmpty(operationResult) && operationResult.isSuccess() &&((("audit".equals(key))||("unaudit".equals(key))||("assign".equals(key))||
                ("antiassign".equals(key))||("pushandsave".equals(key))))){
            this.getView().getFormShowParameter().getCustomParams().remove("iscopy");
            this.getView().invokeOperation("refresh");
        }
        switch (key) {
            case "save":
            case "submit":
                //保存提交成功后，给出供应商预警提示
                if (!ObjectUtils.isEmpty(operationResult) && operationResult.isSuccess()){
                    String waring = FinApBillHelper.supplierWarnTips("ap_invoice", operationResult.getSuccessPkIds(), key);
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(waring)) {
                        this.getView().showSuccessNotification(waring, 10000);
                    }
                }
                break;
            case "unsubmit":
            case "audit":
            case "unaudit":
                if (operationResult != null && operationResult.isSuccess()) {
                    fillToolBar();
                }
                break;
            // serialno holds comma-separated serial numbers, which are split for the invoice cloud
            // viewer.
            case "toviewinvoice":
                String serialno = (String) this.getModel().getValue("serialno");
                String[] serialnos = org.apache.commons.lang3.StringUtils.split(serialno, ",");
                ShowInvoiceCloudPageUtil.viewInvoice(this.getView(), this.getModel().getDataEntity().getLong("id"), Arrays.asList(serialnos));
                break;
            case "assign":
                if (!ObjectUtils.isEmpty(operationResult) && operationResult.isSuccess()){
                    String waring = FinApBillHelper.supplierWarnTips("ap_invoice", operationResult.getSuccessPkIds(), key);
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(waring)) {
                        this.getView().showSuccessNotification(waring, 10000);
                    }
                }
                break;
            default:
                break;
        }
        OperationUtils.setButtonUnvisibleByAppId(this.getModel().getDataEntityType().getName(), getView());
        // Save and submit also refresh the form when they succeed.
        if (("submit".equals(key)||"save".equals(key)) && operationResult.isSuccess()){
            this.getView().invokeOperation("refresh");
        }

        //分配后若已更新“税额不计入成本”标识，给出提示
        String finBillUpdateTaxDeduction = (String) ConfigCache.get("finBillUpdateTaxDeduction", "finBillUpdateTaxDeduction", String.class);
        if (operationResult != null && operationResult.isSuccess() && "assign".equals(key) && "true".equals(finBillUpdateTaxDeduction)){
            this.getView().showSuccessNotification(ResManager.loadKDString("已根据组织的纳税资质和发票类别更新发票的“税额不计入成本”标识，请注意。",
                    "FinApBillEdit_19", "fi-ap-formplugin"));
            operationResult.setShowMessage(false);
            ConfigCache.remove("finBillUpdateTaxDeduction", "finBillUpdateTaxDeduction");
        }
    }

    private void fillToolBarByInvoice() {
        // For audited bills, ap_001 = 0 shows assign, unassign and push, and ap_001 = 1 hides
        // push; other statuses leave the buttons unchanged.
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        Long orgPk = this.getModel().getDataEntity().getLong("org.id");
        int para = SystemParameterHelper.getParameterNull(orgPk, "ap_001");
        if (para == 0 && billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_assign", "bar_antiassign", "bar_pushap"});
        }
        if (para == 1 && billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_pushap"});
        }
    }

    private void fillToolBar() {
        // Hides push first, then sets buttons by status: saved bills can submit but not match;
        // submitted bills can audit or unsubmit; audited bills can unaudit, match and generate
        // vouchers, with push shown only when ap_001 is false.
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_pushap"});
        if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"bar_submit"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"bar_invmatch"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_audit", "bar_unsubmit", "bar_apgeneratevoucher"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit", "bar_submitandnew"});
        }
        else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submitandnew", "bar_unaudit", "bar_apgeneratevoucher"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"bar_submit", "bar_invmatch"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"bar_audit"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_unsubmit", "bar_audit"});
        }
        else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit", "bar_submitandnew"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"bar_audit"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"bar_invmatch"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_unaudit", "bar_apgeneratevoucher"});
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            boolean ap001 = SystemParameterHelper.getParameterBoolean((Long) org.getPkValue(), "ap_001");
            this.getView().setVisible(!ap001, new String[]{"bar_pushap"});
        }
    }

    private ApInvoiceBillImportHelper getImportHelper() {
        // Created on the first import event and reused for later ones, sharing this form's view
        // and page cache.
        if (this.importHelper == null) {
            this.importHelper = new ApInvoiceBillImportHelper(this.getView(), this.getPageCache());
        }
        return this.importHelper;
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        this.getImportHelper().initImportData(e);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        this.getImportHelper().beforeImportData(e);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        this.getImportHelper().afterImportData(e);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Validates the discount rate before the framework accepts it, and only when the discount
        // mode is PERCENT. A rate above 100 is rejected; exactly 100 is rejected on tax-inclusive
        // bills because the unit price cannot be back-calculated. Cancelling and refreshing the
        // field shows the model's current value again.
        super.beforeFieldPostBack(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        int rowIndex = e.getRowIndex();
        switch (key){
            case "discountrate":
                if(DiscountModeEnum.PERCENT.getValue().equals(this.getModel().getValue("discountmode"))){
                    if (value == null) {
                        return;
                    }
                    BigDecimal discountrate = new BigDecimal(value.toString());
                    if (discountrate.compareTo(BigDecimal.valueOf(100L)) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("“明细”第%s行：“单位折扣(率)”录入的数字不能超过100。", "InvoiceEdit_11", "fi-ap-formplugin", new Object[]{rowIndex + 1}));
                        e.setCancel(true);
                        this.getView().updateView("discountrate", rowIndex);
                        return;
                    }
                    if((Boolean)(this.getModel().getValue("isincludetax"))&& discountrate.compareTo(BigDecimal.valueOf(100L)) ==0){
                        this.getView().showTipNotification(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算单价，请修改", "InvoiceEdit_15",
                                "fi-ap-formplugin",new Object[0]));
                        e.setCancel(true);
                        this.getView().updateView("discountrate", rowIndex);
                        return;
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * 暂存，相同物料、计量单位的转换率
     *
     * @param materialId 物料ID
     * @param srcUnitId 源单位ID
     * @param desUnitId 目标单位ID
     * @return 转换率
     */
    private BigDecimal getConvertRate(Long materialId, Long srcUnitId, Long desUnitId) {
        // Key example: material 10 with units 20 and 30 gives 10_20_30. A null rate is stored too
        // but reads as a miss, so it is looked up again on the next call.
        String key = materialId + "_" + srcUnitId + "_" + desUnitId;
        BigDecimal value = convertRateMap.get(key);
        if (value != null) {
            return value;
        } else {
            BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(materialId, srcUnitId, desUnitId);
            convertRateMap.put(key, unitRateConv);
            return unitRateConv;
        }
    }
}
