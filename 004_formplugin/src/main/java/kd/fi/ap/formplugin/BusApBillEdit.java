/*
 * Drives the edit form of a payable business bill: it narrows base-data pickers, reacts to field
 * edits, recalculates entry rows, keeps header totals in step, and switches toolbar buttons by
 * bill status. Each row edit in propertyChanged goes through buildCalculator and setRowValue.
 * calculateRow then adjusts the header totals by the row's old-to-new difference, while
 * calculateAllRow rebuilds the totals from every row. The fields init, onlyExit, isCopyEntryRow
 * and suppliersMap are shared across events. beforeDoOperation sets isCopyEntryRow for a row copy,
 * and afterAddRow consumes it and clears it. init must exist before afterBindData, binddata and
 * afterCopyData read it. The class also hands import events to a helper, picks a write-off date
 * before starting a batch write-off, and shows duplicate-bill warnings after save, submit and
 * load.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.fin.BusApEditInBulkService;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.ap.enums.DiscountModeEnum;
import kd.fi.ap.formplugin.formservice.bus.BusApBillFormHelper;
import kd.fi.ap.formplugin.formservice.bus.BusApBillImportHelper;
import kd.fi.ap.formplugin.formservice.bus.BusApBillRevaluationHelper;
import kd.fi.ap.helper.FinApBillHelper;
import kd.fi.arapcommon.business.price.AbstractPriceCalculator;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.eas.helper.MoveEasCommonHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.form.ArApBaseAllocationPlugin;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.formplugin.util.ArApDepartmentF7FilterUtil;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.helper.ArApSettleTypeHelper;
import kd.fi.arapcommon.helper.ArApWBSHelper;
import kd.fi.arapcommon.helper.ArapAmountPropHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.DiscountAmtHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.LineTypeHelper;
import kd.fi.arapcommon.helper.MTOHelper;
import kd.fi.arapcommon.helper.MaterialFilterHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.helper.PrecisionHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.BillStatusCtrlService;
import kd.fi.arapcommon.service.EditInBulkService;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;

/**
 * The form plugin inherits allocation handling from its base class and registers itself as the
 * entry grid's data-bind listener, so entryGridBindData runs each time entry rows are bound.
 */
public class BusApBillEdit extends ArApBaseAllocationPlugin implements EntryGridBindDataListener {
    /**
     * Initialization settings of the current settlement org, read from "ap_init". They are built
     * in createNewModel, create4Copy, or lazily in afterBindData. binddata, checkInit and
     * afterCopyData call getStartDate and getCurrentDate on them.
     */
    private InitHelper init;
    /**
     * Set to true by checkInit when the org has no start date, and by fillToolBar when the form
     * was opened from a hyperlink. Once true, fillToolBar leaves the save, submit and other action
     * buttons hidden.
     */
    private boolean onlyExit = false;
    /**
     * True only between beforeDoOperation accepting a "copyentryrow" operation and the afterAddRow
     * that follows for "entry". While true, calculateRow treats the row's previous amounts as
     * zero, so the copied row's amounts are added to the header totals once instead of being
     * netted against themselves.
     */
    private boolean isCopyEntryRow = false;

    /**
     * Supplier links derived from the settlement supplier by FinApBillHelper, read under the keys
     * "invoicebiztype", "invoiceSupplierId" and "deliverSupplierId". Filled when asstact changes,
     * or lazily in afterAddRow when it is still null or empty.
     */
    private Map<String, Object> suppliersMap;

    /**
     * Decides from the bill status whether propertyChanged may react to edits at all.
     */
    private BillStatusCtrlService billStatusCtrlService = new BillStatusCtrlService();

    private static final Log logger = LogFactory.getLog(BusApBillEdit.class);

    /**
     * Created on first use by getImportHelper, so the model and page cache it wraps are taken only
     * once the form is live.
     */
    private BusApBillImportHelper importHelper;

    /**
     * Picker filters are attached once per form; most of their lambdas read the model when the
     * picker opens, so they follow later edits. filterMaterial and taxratefilter read org and
     * bizdate here, at registration time.
     */
    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);

        filterMaterial();
        filterMaterialVersion();
        filterMeasureUnit();
        configuredCodeFilter();
        taxratefilter();
        // Click listeners feed click(): the core bill number link and the two buttons of the
        // duplicate-bill warning panel.
        addClickListeners("e_corebillno", "sameinfo_view", "sameinfo_ignore");
        addItemClickListeners("advcontoolbarap");

        asstactFilter();
        invoiceBizType();
        filterPayproperty();

        EntryGrid entryGrid = this.getView().getControl("entry");
        // The listener is added only when the grid control exists on this form layout;
        // entryGridBindData then locks the configured-code and track-number cells.
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }

        // 过滤WBS
        ArApWBSHelper.filterF7WBS(this.getControl("wbs"), this.getModel(), "entry", "project");
        // 过滤部门
        ArApDepartmentF7FilterUtil.filterDepartment(this.getModel(), (BasedataEdit) this.getControl("department"));
    }

    /**
     * Restricts the invoice business type picker to records whose multi-value "mulbiz" field
     * contains one fixed id. setFilter replaces any filter already on the list parameter instead
     * of adding to it.
     */
    private void invoiceBizType() {

        BasedataEdit biztypeF7 = this.getControl("invoicebiztype");
        biztypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {

            // The id is compared as a plain string value on the multi-select base data field.
            QFilter filter = new QFilter("mulbiz.fbasedataid", QCP.equals, "83bfebc8000002ac");

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        });
    }

    /**
     * When the counterparty type is a supplier, the counterparty picker shows only suppliers whose
     * "bizfunction" text contains "2". Other counterparty types open unfiltered.
     */
    private void asstactFilter() {
        ItemClassEdit asstactF7 = this.getControl("asstact");

        asstactF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            String asstactType = this.getModel().getValue("asstacttype").toString();
            if ("bd_supplier".equals(asstactType)) {
                QFilter filter = new QFilter("bizfunction", QCP.ilike, "%2%");
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(filter);
            }
        });
    }

    /**
     * Reacts to a field edit by reading only the first change entry, so for batch changes only the
     * first row index and values are used. Most cases recalculate the affected row through
     * calculateRow. Header fields that feed every row (currency precision, exchange rate) rebuild
     * all rows through calculateAllRow.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int currentindex = changeData[0].getRowIndex();
        IDataModel m = this.getModel();

        // The status check runs after super.propertyChanged, so the base class still sees every
        // change. Only this plugin's reactions are skipped when the bill status no longer allows
        // changes.
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (!billStatusCtrlService.isCanChange(billStatus)) {
            return;
        }

        switch (key) {
            case "org":
                // org, billtype and currency must never be blank: a cleared value is put back from
                // the old value instead of being accepted.
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), "org", oldValue);
                }
                break;
            case "billtype":
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), "billtype", oldValue);
                    return;
                }
                break;
            case "currency":
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), "currency", oldValue);
                    return;
                }
                // An empty old value means the currency is being filled for the first time. Rows
                // have nothing to rescale yet, so no recalculation and no discount precision
                // update happen.
                if (ObjectUtils.isEmpty(oldValue)) {
                    return;
                }
                int oldPrecision = ((DynamicObject) oldValue).getInt("amtprecision");
                int newPrecision = ((DynamicObject) newValue).getInt("amtprecision");
                // Rows are recalculated only when the amount precision changes. For example,
                // moving from a currency with precision 2 to one with precision 0 recalculates
                // every row and rebuilds the header totals.
                if (oldPrecision != newPrecision) {
                    this.calculateAllRow(m);
                }

                PrecisionHelper.setDiscountRatePrecision(this.getView());
                break;
            case "exratetable":
            case "exratedate":
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), key, oldValue);
                    return;
                }
                // A first-time fill of the rate table or rate date (old value null) ends the
                // handler early. A later change just breaks out, so neither path recalculates rows
                // here.
                if (oldValue == null) {
                    return;
                }
                break;
            case "bizdate":
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), "bizdate", oldValue);
                    return;
                }
                // The book date range follows the business date first. bizDateChanged then moves
                // duedate forward if it now falls before the business date.
                BookDateHelper.setBookDateAndRange(this.getView(), false);
                this.bizDateChanged();
                break;
            case "exchangerate":
                // A blank rate leaves the rows untouched and only shows an error. Any other rate
                // rebuilds every row, because local-currency amounts depend on it.
                if (EmptyUtils.isEmpty(newValue)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请补充该结算币的“汇率”。", "BusApBillEdit_0", "fi-ar-formplugin"));
                    return;
                }
                this.calculateAllRow(m);
                break;
            case "e_measureunit":
                // Base quantity is refreshed before rounding. calculateQty writes e_quantity back,
                // which re-enters this handler under the "e_quantity" case.
                calculateBaseQty(currentindex);
                this.calculateQty(currentindex);
                break;
            case "e_quantity":
                // 金额基准业务 数量只能为1或-1
                DynamicObject payproperty = (DynamicObject) m.getValue("payproperty");
                // For an amount-based payment property, only 1 or -1 is accepted. For example,
                // entering 2 is rolled back with a tip, while -1 passes through to the steps
                // below.
                if (payproperty != null && payproperty.getBoolean("isbasedonamt") &&
                    ((BigDecimal)newValue).abs().compareTo(BigDecimal.ONE) != 0) {
                    FormServiceHelper.recoverOldValue(this.getView(), "e_quantity", oldValue, currentindex);
                    this.getView().showTipNotification(
                        ResManager.loadKDString("金额基准业务的数量应为1或-1。", "BusApBillEdit_5", "fi-ap-formplugin"));
                    break;
                }

                // A zero quantity is rolled back silently, with no message.
                if (((BigDecimal) newValue).compareTo(BigDecimal.ZERO) == 0) {
                    // 数量不能为0
                    FormServiceHelper.recoverOldValue(this.getView(), "e_quantity", oldValue, currentindex);
                    break;
                }
                // A new quantity resets the open (unwritten-off) and uninvoiced quantities to the
                // full new quantity.
                m.setValue("e_unwoffqty", newValue, currentindex);
                m.setValue("e_uninvoicedqty", newValue, currentindex);
                DiscountAmtHelper quantityDiscountService = new DiscountAmtHelper();
                quantityDiscountService.setRowDiscountRate(currentindex, this.getModel(), key, BillModelFactory.getModel("ap_busbill"));
                PrecisionHelper.setDiscountRatePrecision(this.getView());
                // There is no break after this step: control falls through into the amount cases.
                // The discount rate is recomputed a second time there, and the row is then
                // recalculated by the "e_discountrate" case.
                calculateBaseQty(currentindex);

            case "e_pricetaxtotal":
            case "e_amount":
            case "e_taxrate":
                // Amount, price-and-tax total and tax rate edits rederive the discount rate from
                // the row. They then fall through into calculateRow without a break.
                DiscountAmtHelper discountService = new DiscountAmtHelper();
                discountService.setRowDiscountRate(currentindex, this.getModel(), key, BillModelFactory.getModel("ap_busbill"));
            case "e_discountrate":
                this.calculateRow(m, currentindex, key, oldValue, false);
                break;
            case "e_unitprice":
            case "e_taxunitprice":
                boolean isPresent = (boolean) this.getModel().getValue("e_ispresent", currentindex);
                // For a gift row, a zero price clears the discount mode. A non-zero price sets a
                // 100 percent discount rate. The mode is set before the rate because the
                // "e_discountmode" case resets the rate to zero.
                if (isPresent) {
                    BigDecimal price = (BigDecimal) newValue;
                    if (BigDecimal.ZERO.compareTo(price) == 0) {
                        m.setValue("e_discountmode", "NULL", currentindex);
                    } else {
                        m.setValue("e_discountmode", "PERCENT", currentindex);
                        m.setValue("e_discountrate", new BigDecimal(100), currentindex);
                    }
                }
                this.calculateRow(m, currentindex, key, oldValue, false);
                break;
            case "e_discountamount":
                // A changed discount amount only rederives the rate and its display precision. The
                // row and header totals are not recalculated here.
                DiscountAmtHelper discountAmtService = new DiscountAmtHelper();
                discountAmtService.setRowDiscountRate(currentindex, this.getModel(), key,
                    BillModelFactory.getModel("ap_busbill"));
                PrecisionHelper.setDiscountRatePrecision(this.getView());
                break;
            case "e_discountmode":
                // Switching the discount mode always zeroes the rate. Switching to "TOTAL" also
                // zeroes the discount amount, so no figure from the previous mode survives before
                // the row is recalculated.
                m.setValue("e_discountrate", BigDecimal.ZERO, currentindex);
                if ("TOTAL".equals(newValue)) {
                    m.setValue("e_discountamount", BigDecimal.ZERO, currentindex);
                }
                this.calculateRow(m, currentindex, key, oldValue, false);
                break;
            case "e_ispresent":
                boolean isPriceTotal = (boolean) this.getModel().getValue("ispricetotal");
                boolean curIsPresent = (boolean) newValue;
                BigDecimal rice = (BigDecimal) m.getValue("e_unitprice", currentindex);
                BigDecimal priceTax = (BigDecimal) m.getValue("e_taxunitprice", currentindex);
                // In price-total mode, the discount fields are written in init mode and the row is
                // then recalculated with isPresent forced true. Unit-price calculators are then
                // used whatever the flag's stored value, and the row is refreshed by hand. Outside
                // price-total mode, ordinary setValue calls are used, so the mode and rate cases
                // of this handler do the recalculation.
                if (isPriceTotal) {
                    this.getModel().beginInit();
                    // A row with both prices at zero takes the else branch, as do rows that are
                    // not gifts.
                    if (curIsPresent && (BigDecimal.ZERO.compareTo(rice) != 0 || BigDecimal.ZERO.compareTo(priceTax) != 0)) {
                        this.getModel().setValue("e_discountmode", "PERCENT", currentindex);
                        this.getModel().setValue("e_discountrate", new BigDecimal(100), currentindex);
                    } else {
                        this.getModel().setValue("e_discountmode", "NULL", currentindex);
                        this.getModel().setValue("e_discountrate", BigDecimal.ZERO, currentindex);
                        this.getModel().setValue("e_discountamount", BigDecimal.ZERO, currentindex);
                        this.getModel().setValue("e_discountlocalamt", BigDecimal.ZERO, currentindex);
                    }
                    this.getModel().endInit();
                    this.calculateRow(m, currentindex, key, oldValue, true);
                    this.getView().updateView("entry", currentindex);
                } else {
                    if (curIsPresent && (BigDecimal.ZERO.compareTo(rice) != 0 || BigDecimal.ZERO.compareTo(priceTax) != 0)) {
                        m.setValue("e_discountmode", "PERCENT", currentindex);
                        m.setValue("e_discountrate", new BigDecimal(100), currentindex);
                    } else {
                        m.setValue("e_discountmode", "NULL", currentindex);
                    }
                }
                break;
            case "e_material":
                // Fields tied to the old material are cleared before materialChanged fills the row
                // from the new one. A cleared material therefore leaves them empty.
                m.setValue("deductiblerate", null, currentindex);
                m.setValue("e_materialversion", null, currentindex);
                m.setValue("configuredcode", null, currentindex);
                m.setValue("tracknumber", null, currentindex);
                materialChanged(newValue, currentindex);
                break;
            case "asstact":
                asstactChanged(newValue);
                // asstactChanged has already set or cleared the payment condition. An empty
                // counterparty clears every supplier link and stops, so the settlement type is
                // left as it was.
                String asstactType = (String) m.getValue("asstacttype");
                DynamicObject asstact = (DynamicObject) m.getValue("asstact");
                if (ObjectUtils.isEmpty(asstact)) {
                    clearAssLinkSupplier();
                    return;
                }
                if ("bd_supplier".equals(asstactType)) {
                    suppliersMap = FinApBillHelper.setSuppliersToViewCash(this.getModel(), this.getPageCache());
                    // The invoice business type and each row's invoice and delivery supplier ids
                    // are copied only when the supplier map came back non-empty.
                    if (suppliersMap != null && suppliersMap.size() > 0) {
                        m.setValue("invoicebiztype", suppliersMap.get("invoicebiztype"));
                        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
                        if (entrys != null && entrys.size() > 0) {
                            for (int i = 0; i < entrys.size(); i++) {
                                this.getModel().setValue("e_invoicesupplierid", suppliersMap.get("invoiceSupplierId"),
                                    i);
                                this.getModel().setValue("e_deliversupplierid", suppliersMap.get("deliverSupplierId"),
                                    i);
                            }
                        }
                    }
                }
                long asstactSettleTypeId = ArApSettleTypeHelper.getAsstactSettleType(asstactType, asstact.getLong("id"));
                // A zero settlement type means the counterparty defines none, and the current
                // value is kept.
                if (asstactSettleTypeId == 0) {
                    return;
                }
                m.setValue("settlementtype", asstactSettleTypeId);
                break;
            case "payproperty":
                FormServiceHelper.paypropertyChanged(m, "entry", "e_quantity");
                break;
            case "e_corebilltype":
                m.setValue("e_corebillno", null, currentindex);
                m.setValue("e_corebillentryseq", null, currentindex);
                break;
            case "biztype":
                // Re-selecting the same business type ends the handler here. Otherwise the change
                // stays in the model until the user answers the confirmation.
                if (Objects.equals(newValue, oldValue)) {
                    return;
                }

                DynamicObject oldBizType = (DynamicObject) oldValue;
                String type = (String) m.getValue("asstacttype");
                String message = ResManager.loadKDString("业务类型切换，将清除当前单据明细行信息，是否确认切换？", "BusApBillEdit_6", "fi-ap-formplugin");
                // The stronger warning, which says the counterparty will also be cleared, is used
                // only when isVmi returns false for the new type and current supplier.
                // confirmCallBack repeats the same test before clearing.
                if ("bd_supplier".equals(type)) {
                    DynamicObject supplier = (DynamicObject) m.getValue("asstact");
                    if (!isVmi((DynamicObject) newValue, supplier)) {
                        message = ResManager.loadKDString("业务类型切换，将清除当前单据往来户信息及明细行信息，是否确认切换？", "BusApBillEdit_8", "fi-ap-formplugin");
                    }
                }
                // 本次修改之前的业务类型
                this.getPageCache()
                    .put("OLDBIZTYPEID", String.valueOf(oldValue == null ? 0L : oldBizType.getPkValue()));
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(key, this));
                break;
            case "duedate":
                // The plan due date's maximum follows the new due date. A cleared due date is
                // reset to the business date, which re-enters this case and sets the range again.
                this.setPlanDuedateRange();
                if (newValue == null) {
                    this.getModel().setValue("duedate", this.getModel().getValue("bizdate"));
                }
                break;
            case "taxrateid":
                DynamicObject material = (DynamicObject) this.getModel().getValue("e_material", currentindex);

                BigDecimal e_taxrate = (BigDecimal) this.getModel().getValue("e_taxrate", currentindex);

                // The deductible rate follows the row's tax rate unless the material is a farm
                // product. A farm-product material keeps the rate from materialChanged.
                if (EmptyUtils.isNotEmpty(material)) {
                    boolean isFarm = material.getBoolean("farmproducts");
                    if (!isFarm) {
                        this.getModel().setValue("deductiblerate", e_taxrate, currentindex);
                    }
                } else {
                    this.getModel().setValue("deductiblerate", e_taxrate, currentindex);
                }
                break;
            case "e_farmproducts":
                boolean farmProducts = (boolean) this.getModel().getValue("e_farmproducts", currentindex);

                material = (DynamicObject) this.getModel().getValue("e_material", currentindex);
                // Only switching the flag on with a material present changes the deductible rate.
                // It takes the material's own rate for farm-product materials and the row tax rate
                // otherwise. Switching the flag off changes nothing.
                if (farmProducts && EmptyUtils.isNotEmpty(material)) {
                    boolean isFarm = material.getBoolean("farmproducts");
                    if (isFarm) {
                        BigDecimal deRate = material.getBigDecimal("deductiblerate");
                        this.getModel().setValue("deductiblerate", deRate, currentindex);
                    } else {
                        BigDecimal taxrate = (BigDecimal) this.getModel().getValue("e_taxrate", currentindex);
                        this.getModel().setValue("deductiblerate", taxrate, currentindex);
                    }
                }
                break;
            case "asstacttype":
                // A new counterparty type resets the caption and drops every supplier link,
                // because the old links belong to the previous type.
                setAsstactCaption();
                // 切换往来户，清除供应商
                clearAssLinkSupplier();
                break;
            case "e_prepaid":
                boolean prePaid = (boolean) newValue;
                // e_prepaid and e_contractcost exclude each other: turning one on turns the other
                // off, and turning either off changes nothing.
                if (prePaid) {
                    this.getModel().setValue("e_contractcost", false, currentindex);
                }
                break;
            case "e_contractcost":
                boolean contractCost = (boolean) newValue;
                if (contractCost) {
                    this.getModel().setValue("e_prepaid", false, currentindex);
                }
                break;
            case "project":
                // A new project invalidates the row's WBS, so it is cleared and redrawn.
                ArApWBSHelper.clearWBS(currentindex, getModel(), "wbs");
                this.getView().updateView("wbs", currentindex);
                break;
            case "wbs":
                // Picking a WBS element sets the row's project from it. Both fields then stay
                // consistent whichever one the user edits.
                ArApWBSHelper.changeProjectByWBS(newValue, currentindex, this.getModel(), "project");
                this.getView().updateView("project", currentindex);
                break;
        }
    }

    /**
     * Clears the receiving supplier on the header and the invoice and delivery supplier ids on
     * every entry row. An empty entry changes only the header.
     */
    private void clearAssLinkSupplier() {

        this.getModel().setValue("receivingsupplierid", null);
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        if (entrys != null && entrys.size() > 0) {
            for (int i = 0; i < entrys.size(); i++) {
                this.getModel().setValue("e_invoicesupplierid", null, i);
                this.getModel().setValue("e_deliversupplierid", null, i);
            }
        }
    }

    /**
     * Tells whether the business type can keep the supplier. It is true whenever either value is
     * empty. It is false only when the type's "domain" is "6" and the supplier, reloaded from
     * cache by id, has "enablevmi" off.
     */
    private boolean isVmi(DynamicObject bizType, DynamicObject asstact) {

        boolean isMatch = true;
        if (ObjectUtils.isEmpty(bizType) || ObjectUtils.isEmpty(asstact)) {
            return isMatch;
        }
        String domain = bizType.getString("domain");

        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "enablevmi",
            new QFilter[] {new QFilter("id", QCP.equals, asstact.getLong("id"))});
        boolean enableVmi = supplier.getBoolean("enablevmi");
        if (!enableVmi && "6".equals(domain)) {
            isMatch = false;
        }
        return isMatch;
    }

    /**
     * Handles two confirmations. "biztype" applies or undoes a business type switch, and the page
     * cache key is removed either way. "opcheck" re-runs an operation that the non-standard
     * operation check had stopped.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("biztype".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 根据业务类型判断，是否清除往来户
                String type = (String) this.getModel().getValue("asstacttype");
                // The counterparty is cleared only for supplier counterparties that fail the isVmi
                // test. The rows are always rebuilt, and the header totals are recalculated from
                // the single new blank row.
                if ("bd_supplier".equals(type)) {
                    DynamicObject supplier = (DynamicObject) this.getModel().getValue("asstact");
                    DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
                    if (!isVmi(bizType, supplier)) {
                        this.getModel().setValue("asstact", null);
                    }
                }
                this.clearEntry();
                this.calculateAllRow(this.getModel());
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
                String biztypeId = this.getPageCache().get("OLDBIZTYPEID");
                // On Cancel, the cached previous id is written back in init mode and the field is
                // redrawn by hand. A cached "0" also passes this test and is written back as id 0.
                if (StringUtils.isNotEmpty(biztypeId)) {
                    this.getModel().beginInit();
                    this.getModel().setValue("biztype", Long.parseLong(biztypeId));
                    this.getModel().endInit();
                    this.getView().updateView("biztype");
                }
            }
            this.getPageCache().remove("OLDBIZTYPEID");
        }

        // 确认执行非标准操作后，跳过检查重新执行该操作并记录操作日志
        String callBackID = messageBoxClosedEvent.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, messageBoxClosedEvent.getResult());
        // The "ignoreCheck" flag makes the next beforeDoOperation skip the operation check once
        // and then clear it. The operation is re-invoked and written to the operation log with the
        // bill number.
        if (Objects.equals(callBackID, "opcheck") && isOK) {
            String operateKey = messageBoxClosedEvent.getCustomVaule();
            getPageCache().put("ignoreCheck", "true");
            getView().invokeOperation(operateKey);
            Object billNo = getModel().getValue("billno");
            LogUtil.addOpLog("ap_busbill", billNo, operateKey, "billnos：" + billNo + "execute non-standard operations：" + operateKey, true);
        }
    }

    /**
     * Allocation sub-entries are deleted before the entry rows. One blank entry row is then added,
     * so the grid is never left without rows.
     */
    private void clearEntry() {
        // 清空分摊明细
        getModel().deleteEntryData("subentryentity");
        this.getModel().deleteEntryData("entry");
        this.getModel().createNewEntryRow("entry");
    }

    /**
     * Sets the payment condition from the supplier master record. It is cleared when the
     * counterparty is empty, the supplier record is missing, its condition id is 0, or the
     * condition record is missing. It is also cleared unless the condition has "paybill" set and
     * "enable" equal to "1".
     */
    private void asstactChanged(Object newValue) {
        if (newValue == null) {
            this.getModel().setValue("paycond", null);
            return;
        } else {
            DynamicObject asstact = (DynamicObject) newValue;
            // The lookup always queries the supplier table by primary key, whatever the
            // counterparty type.
            DynamicObject asstactFieldValue = QueryServiceHelper.queryOne("bd_supplier", "paycond",
                new QFilter[] {new QFilter("id", QCP.equals, asstact.getPkValue())});
            if (asstactFieldValue == null) {
                this.getModel().setValue("paycond", null);
                return;
            }
            long paycondId = asstactFieldValue.getLong("paycond");
            if (paycondId == 0) {
                this.getModel().setValue("paycond", null);
                return;
            }
            DynamicObject paycondition = QueryServiceHelper.queryOne("bd_paycondition", "paybill,enable",
                new QFilter[] {new QFilter("id", QCP.equals, paycondId)});
            if (paycondition == null) {
                this.getModel().setValue("paycond", null);
                return;
            }
            if (paycondition.getBoolean("paybill") && StringUtils.equals("1", (String) paycondition.get("enable"))) {
                this.getModel().setValue("paycond", paycondId);
            } else {
                this.getModel().setValue("paycond", null);
            }

        }
    }

    /**
     * Routes toolbar clicks by lower-cased item key. Unknown keys do nothing beyond the base
     * class.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        EditInBulkService editInBulkService = new EditInBulkService(getView(),
            this.getPluginName());
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "bar_save4woff":
                // The "isselfwoff" option is passed along with the save operation. The same option
                // is set when afterDoOperation chains "pushwoff".
                OperateOption option = OperateOption.create();
                option.setVariableValue("isselfwoff", "true");
                this.getView().invokeOperation("save", option);
                break;
            case "editsettingsinbulk":
                editInBulkService.showEditSettingsInBulk();

                break;
            case "editinbulk":
                boolean includeTax = (boolean) this.getModel().getValue("isincludetax");
                // Bulk editing opens only for tax-inclusive bills. For tax-exclusive bills the
                // click has no effect.
                if (includeTax) {
                    editInBulkService.showEditInBulk();
                }
                break;
            case "totaldiscount":
                DiscountAmtHelper totalService = new DiscountAmtHelper();
                totalService.discountShowForm(this.getView(), this, BillModelFactory.getModel("ap_busbill"));
                break;
            case "tblbatchwoff":
                List<Object> idList = new ArrayList<>(2);
                idList.add(this.getModel().getDataEntity().getPkValue());
                String message = MoveEasCommonHelper.fromEasNotAllowedWrittenOff("ap_busbill", idList);
                // An empty message means the bill may be written off. Any other text is shown as a
                // tip, and no write-off date is chosen.
                if (!"".equals(message)) {
                    this.getView().showTipNotification(message);
                    return;
                }
                woffBusBIlls();
                break;
        }
    }

    /**
     * Fills a row from its new material. It sets the farm-product flag and deductible rate, the
     * specification and base unit with a 1:1 coefficient and a base quantity equal to the current
     * quantity, and the material's tax rate. A cleared material only clears the specification; the
     * other fields were already cleared by the caller.
     */
    private void materialChanged(Object newValue, int currentindex) {
        if (newValue != null) {
            DynamicObject material = (DynamicObject) newValue;
            boolean isFarm = material.getBoolean("farmproducts");
            // Farm products take the material's own deductible rate. Other materials take the
            // row's current tax rate.
            if (isFarm) {
                BigDecimal deRate = material.getBigDecimal("deductiblerate");
                this.getModel().setValue("deductiblerate", deRate, currentindex);
                this.getModel().setValue("e_farmproducts", isFarm, currentindex);
            } else {
                BigDecimal e_taxrate = (BigDecimal) this.getModel().getValue("e_taxrate", currentindex);
                this.getModel().setValue("deductiblerate", e_taxrate, currentindex);
                this.getModel().setValue("e_farmproducts", isFarm, currentindex);
            }
            // Without a base unit, the row's unit, coefficient and base quantity are left as they
            // were.
            if (material.getDynamicObject("baseunit") != null) {
                this.getModel().setValue("e_spectype", material.getString("modelnum"), currentindex);
                this.getModel().setValue("e_measureunit", material.getDynamicObject("baseunit").getPkValue(),
                    currentindex);
                this.getModel().setValue("e_baseunit", material.getDynamicObject("baseunit").getPkValue(),
                    currentindex);
                this.getModel().setValue("e_baseunitqty", this.getModel().getValue("e_quantity",
                    currentindex), currentindex);
                this.getModel().setValue("e_unitcoefficient", BigDecimal.ONE, currentindex);
            }
            if (material.getDynamicObject("taxrate") != null) {
                Object taxrateId = material.getDynamicObject("taxrate").getPkValue();
                IDataModel model = this.getModel();
                // Setting taxrateid re-enters propertyChanged, which may overwrite the deductible
                // rate set just above.
                model.setValue("taxrateid", taxrateId, currentindex);
            }
        } else {
            this.getModel().setValue("e_spectype", null, currentindex);
        }
    }

    /**
     * Recalculates every entry row and replaces the header totals with their sums instead of
     * adjusting them. For example, rows with amounts 100 and 50 give a header amount of 150. Open
     * and uninvoiced totals are reset to the full totals. With no rows, every total becomes zero.
     */
    private void calculateAllRow(IDataModel m) {
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxLocal = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal localAmt = BigDecimal.ZERO;
        BigDecimal priceTaxTotal = BigDecimal.ZERO;
        BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;
        int entryRowCount = m.getEntryRowCount("entry");
        for (int i = 0; i < entryRowCount; i++) {
            PriceLocalCalculator calculator = this.buildCalculator(m, i, false);
            this.setRowValue(m, calculator, i);
            tax = tax.add(calculator.getTax());
            taxLocal = taxLocal.add(calculator.getTaxlocal());
            amount = amount.add(calculator.getAmount());
            localAmt = localAmt.add(calculator.getAmountlocal());
            priceTaxTotal = priceTaxTotal.add(calculator.getPricetaxtotal());
            priceTaxTotalLocal = priceTaxTotalLocal.add(calculator.getPricetaxtotallocal());
        }
        m.setValue("tax", tax);
        m.setValue("taxlocamt", taxLocal);
        m.setValue("amount", amount);
        m.setValue("localamt", localAmt);
        m.setValue("unwoffamt", priceTaxTotal);
        m.setValue("uninvoicedamt", priceTaxTotal);
        m.setValue("pricetaxtotalbase", priceTaxTotalLocal);
        m.setValue("unwofflocamt", priceTaxTotalLocal);
        m.setValue("uninvoicedlocamt", priceTaxTotalLocal);
        m.setValue("unwoffnotaxamt", amount);
        m.setValue("unwoffnotaxlocamt", localAmt);
        m.setValue("unwofftax", tax);
        m.setValue("unwofftaxlocal", taxLocal);
        m.setValue("pricetaxtotal", priceTaxTotal);
    }

    /**
     * Recalculates one row and moves each header total by that row's change. For example, a header
     * amount of 300 and a row amount going from 100 to 120 gives 320. The oldEntry values must be
     * read before setRowValue overwrites the row.
     */
    private void calculateRow(IDataModel m,
        int index,
        String changeKey,
        Object oldValue,
        boolean isPresent) {

        // During a row copy the old values count as zero, so the copied row's amounts are added to
        // the totals in full.
        BigDecimal oldEntryTax = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_tax", index);
        BigDecimal oldEntryTaxLocal =
            isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_taxlocalamt", index);
        BigDecimal oldEntryAmount =
            isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_amount", index);
        BigDecimal oldEntryAmountLocal =
            isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_localamt", index);
        BigDecimal oldEntryPriceTaxTotal =
            isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_pricetaxtotal", index);
        BigDecimal oldEntryPriceTaxTotalLocal =
            isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) m.getValue("e_pricetaxtotalbase", index);

        // By the time this runs, the model already holds the edited value of e_pricetaxtotal or
        // e_amount. The value before the edit is therefore taken from the change event, passed
        // through ArapAmountPropHelper.
        if ("e_pricetaxtotal".equals(changeKey)) {
            oldEntryPriceTaxTotal = (BigDecimal) ArapAmountPropHelper.handleAmountOldValue(oldValue);
        }
        if ("e_amount".equals(changeKey)) {
            oldEntryAmount = (BigDecimal) ArapAmountPropHelper.handleAmountOldValue(oldValue);
        }

        PriceLocalCalculator calculator = this.buildCalculator(m, index, isPresent);
        this.setRowValue(m, calculator, index);
        // Tax and amount totals are adjusted here. The price-and-tax total, the local total and
        // the open and uninvoiced copies of each follow below using the same subtract-then-add
        // step.
        BigDecimal tax = ((BigDecimal) m.getValue("tax")).subtract(oldEntryTax).add(calculator.getTax());
        BigDecimal taxlocamt = ((BigDecimal) m.getValue("taxlocamt")).subtract(oldEntryTaxLocal)
            .add(calculator.getTaxlocal());
        BigDecimal amount = ((BigDecimal) m.getValue("amount")).subtract(oldEntryAmount)
            .add(calculator.getAmount());
        BigDecimal localamt = ((BigDecimal) m.getValue("localamt")).subtract(oldEntryAmountLocal)
            .add(calculator.getAmountlocal());
        m.setValue("tax", tax);
        m.setValue("taxlocamt", taxlocamt);
        m.setValue("amount", amount);
        m.setValue("localamt", localamt);
        BigDecimal priceTaxTotal = ((BigDecimal) m.getValue("pricetaxtotal")).subtract(oldEntryPriceTaxTotal)
            .add(calculator.getPricetaxtotal());
        m.setValue("unwoffamt", priceTaxTotal);
        m.setValue("uninvoicedamt", priceTaxTotal);
        BigDecimal priceTaxTotalLocal = ((BigDecimal) m.getValue("pricetaxtotalbase"))
            .subtract(oldEntryPriceTaxTotalLocal).add(calculator.getPricetaxtotallocal());
        m.setValue("pricetaxtotalbase", priceTaxTotalLocal);
        m.setValue("unwofflocamt", priceTaxTotalLocal);
        m.setValue("uninvoicedlocamt", priceTaxTotalLocal);

        m.setValue("pricetaxtotal", priceTaxTotal);
        m.setValue("unwoffnotaxamt", amount);
        m.setValue("unwoffnotaxlocamt", localamt);
        m.setValue("unwofftax", tax);
        m.setValue("unwofftaxlocal", taxlocamt);
    }

    /**
     * Chooses one of four calculators. Tax-inclusive bills start from the tax unit price or the
     * price-and-tax total; tax-exclusive bills start from the unit price or the amount. The
     * total-based calculators are used only in price-total mode for non-gift rows. For example, a
     * tax-inclusive, price-total, non-gift row uses PriceTaxTotalCalculator on e_pricetaxtotal.
     * The result is wrapped in a local-currency calculator and computed before being returned.
     */
    protected PriceLocalCalculator buildCalculator(IDataModel m, int index, boolean isPresent) {
        // Passing true forces the gift path. Passing false falls back to the row's own
        // "e_ispresent" value.
        isPresent = !isPresent ? (boolean) m.getValue("e_ispresent", index) : isPresent;
        boolean includeTax = (boolean) m.getValue("isincludetax");
        boolean isPriceTotal = (boolean) m.getValue("ispricetotal");
        BigDecimal qty = (BigDecimal) m.getValue("e_quantity", index);
        BigDecimal taxRate = (BigDecimal) m.getValue("e_taxrate", index);
        String discountMode = (String) m.getValue("e_discountmode", index);
        BigDecimal discountRate = (BigDecimal) m.getValue("e_discountrate", index);
        BigDecimal discountAmt = (BigDecimal) m.getValue("e_discountamount", index);

        BigDecimal exchangeRate = (BigDecimal) m.getValue("exchangerate");
        String quotation = (String) m.getValue("quotation");
        // With quotation "1" and a zero exchange rate, the quotation is switched to "0" before the
        // local-currency calculation.
        if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }

        // Both precisions default to 2 when no currency is set: the bill currency here, and the
        // base currency in getLocalPrecision.
        int precision = 2;
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (!ObjectUtils.isEmpty(currency)) {
            precision = currency.getInt("amtprecision");
        }
        int localPrecision = this.getLocalPrecision();

        AbstractPriceCalculator calculator = null;
        if (includeTax) {
            if (!isPriceTotal || isPresent) {
                BigDecimal taxUnitPrice = (BigDecimal) m.getValue("e_taxunitprice", index);
                calculator = new TaxUnitPriceCalculator(qty,
                    taxUnitPrice,
                    taxRate,
                    discountMode,
                    discountRate,
                    precision,
                    BigDecimal.ZERO, discountAmt);
            } else {
                BigDecimal priceTaxTotal = (BigDecimal) m.getValue("e_pricetaxtotal", index);
                calculator = new PriceTaxTotalCalculator(qty,
                    priceTaxTotal,
                    taxRate,
                    discountMode,
                    discountRate,
                    precision,
                    BigDecimal.ZERO, discountAmt);
            }

        } else {
            if (!isPriceTotal || isPresent) {
                BigDecimal unitPrice = (BigDecimal) m.getValue("e_unitprice", index);
                calculator = new UnitPriceCalculator(qty,
                    unitPrice,
                    taxRate,
                    discountMode,
                    discountRate,
                    precision,
                    BigDecimal.ZERO, discountAmt);
            } else {
                BigDecimal amount = (BigDecimal) m.getValue("e_amount", index);
                calculator = new PriceTotalCalculator(qty,
                    amount,
                    taxRate,
                    discountMode,
                    discountRate,
                    precision,
                    BigDecimal.ZERO, discountAmt);
            }
        }
        PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator,
            exchangeRate, localPrecision, quotation);
        localCalculator.calculate();

        return localCalculator;
    }

    /**
     * Writes a computed row back to the model. Unit prices, tax and discount amount are written in
     * init mode and redrawn by hand; the unit-price and discount-amount fields are also
     * propertyChanged cases. Actual prices, local discount, local tax and open tax are then set
     * normally, and the amounts are written by assigendEntryAmount.
     */
    protected void setRowValue(IDataModel m, PriceLocalCalculator calculator, int index) {
        m.beginInit();
        m.setValue("e_unitprice", calculator.getUnitprice(), index);
        m.setValue("e_taxunitprice", calculator.getTaxunitprice(), index);
        m.setValue("e_tax", calculator.getTax(), index);
        m.setValue("e_discountamount", calculator.getDiscountamount(), index);
        m.endInit();
        this.getView().updateView("e_unitprice", index);
        this.getView().updateView("e_taxunitprice", index);
        this.getView().updateView("e_tax", index);
        this.getView().updateView("e_discountamount", index);

        m.setValue("e_actunitprice", calculator.getActunitprice(), index);
        m.setValue("e_acttaxunitprice", calculator.getActtaxunitprice(), index);
        m.setValue("e_discountlocalamt", calculator.getDiscountamountlocal(), index);

        m.setValue("e_taxlocalamt", calculator.getTaxlocal(), index);
        // 未核销税额及其本位币
        m.setValue("e_unwofftax", calculator.getTax(), index);
        m.setValue("e_unwofftaxlocal", calculator.getTaxlocal(), index);

        // 赋值：金额、价税合计及其本位币、未核销、未开票相关金额
        this.assigendEntryAmount(m, index, calculator.getAmount(), calculator.getAmountlocal(),
            calculator.getPricetaxtotal(), calculator.getPricetaxtotallocal());
    }

    // 金额、价税合计原币及本位币、未核销、未开票相关金额
    protected void assigendEntryAmount(IDataModel m, int index, BigDecimal amount, BigDecimal amountlocal,
        BigDecimal pricetaxtotal, BigDecimal pricetaxtotallocal) {
        m.beginInit();
        m.setValue("e_amount", amount, index);
        m.setValue("e_pricetaxtotal", pricetaxtotal, index);
        m.endInit();
        this.getView().updateView("e_amount", index);
        this.getView().updateView("e_pricetaxtotal", index);
        m.setValue("e_localamt", amountlocal, index);
        m.setValue("e_unwoffamt", pricetaxtotal, index);
        m.setValue("e_uninvoicedamt", pricetaxtotal, index);
        m.setValue("e_pricetaxtotalbase", pricetaxtotallocal, index);
        m.setValue("e_unwofflocamt", pricetaxtotallocal, index);
        m.setValue("e_uninvoicedlocamt", pricetaxtotallocal, index);
        m.setValue("e_unwoffnotaxamt", amount, index);
        m.setValue("e_unwoffnotaxlocamt", amountlocal, index);
        m.setValue("e_uninvnotaxamt", amount, index);
        m.setValue("e_uninvnotaxlocalamt", amountlocal, index);
    }

    /**
     * Derives the base-unit quantity and conversion factor from the row's unit. For example, a
     * factor of 12 and a quantity of 3 give a base quantity of 36. It stops when the unit,
     * material or base unit is missing. A missing base unit is first taken from the material. When
     * no conversion factor is found, the coefficient and base quantity are left unchanged.
     */
    private void calculateBaseQty(int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObject measureUnit = (DynamicObject) model.getValue("e_measureunit", rowIndex);
        if (measureUnit == null) {
            return;
        }
        DynamicObject material = (DynamicObject) model.getValue("e_material", rowIndex);
        if (material == null) {
            return;
        }
        DynamicObject baseUnit = (DynamicObject) model.getValue("e_baseunit", rowIndex);
        if (baseUnit == null) {
            baseUnit = material.getDynamicObject("baseunit");
            if (baseUnit != null) {
                model.setValue("e_baseunit", baseUnit.getPkValue(), rowIndex);
            }
        }
        if (baseUnit == null) {
            return;
        }
        // The primary keys are cast straight to long, so they must be Long values.
        long baseUnitID = (long) baseUnit.getPkValue();
        long measureUnitID = (long) measureUnit.getPkValue();
        long materialID = (long) material.getPkValue();
        // 是否有转化关系
        BigDecimal convertRate = UnitConvertHelper.getUnitRateConv(materialID, measureUnitID, baseUnitID);
        BigDecimal quantity = (BigDecimal) model.getValue("e_quantity", rowIndex);
        if (convertRate != null) {
            model.setValue("e_unitcoefficient", convertRate, rowIndex);
            if (quantity != null) {
                model.setValue("e_baseunitqty", convertRate.multiply(quantity), rowIndex);
            }
        }
    }

    /**
     * Rounds the quantity half-up to the unit's precision. For example, precision 0 turns 2.5 into
     * 3. The write goes through normal setValue, so the "e_quantity" rules in propertyChanged run
     * on the rounded value.
     */
    private void calculateQty(int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObject measureUnit = (DynamicObject) model.getValue("e_measureunit", rowIndex);
        if (measureUnit == null) {
            return;
        }
        BigDecimal quantity = (BigDecimal) model.getValue("e_quantity", rowIndex);
        if (quantity != null) {
            model.setValue("e_quantity", quantity.setScale(measureUnit.getInt("precision"), BigDecimal.ROUND_HALF_UP),
                rowIndex);
        }
    }

    /**
     * Only moves the due date when both dates exist and the due date is earlier. A later due date
     * is kept.
     */
    private void bizDateChanged() {
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        Date dueDate = (Date) this.getModel().getValue("duedate");
        if (dueDate != null && bizDate != null && dueDate.compareTo(bizDate) < 0) {
            this.getModel().setValue("duedate", bizDate);
        }
    }

    /**
     * Limits the material picker by the bill type number. Each of five known numbers maps to one
     * material type, or to the list from MaterialFilterHelper. Other bill types get no filter. The
     * filter is added to the existing ones. No listener is attached at all when the org, read at
     * registration time, makes LineTypeHelper.getParam return true.
     */
    private void filterMaterial() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (!ObjectUtils.isEmpty(org) && LineTypeHelper.getParam(org.getLong("id"), false)) {
            return;
        }
        BasedataEdit materialF7 = this.getControl("e_material");
        materialF7.addBeforeF7SelectListener(evt -> {
            DynamicObject billtype = (DynamicObject) this.getModel().getValue("billtype");
            String number = billtype.getString("number");
            QFilter filter = null;
            if ("ap_busbill_stadpur_BT_S".equals(number)) {
                filter = new QFilter("materialtype", QCP.equals, "1");
            } else if ("ap_busbill_feepur_BT_S".equals(number)) {
                filter = new QFilter("materialtype", QCP.equals, "7");
            } else if ("ap_busbill_serpur_BT_S".equals(number)) {
                filter = new QFilter("materialtype", QCP.equals, "9");
            } else if ("ap_busbill_asset_BT_S".equals(number)) {
                filter = new QFilter("materialtype", QCP.equals, "8");
            } else if ("ap_busbill_om_BT_S".equals(number)) {
                filter = new QFilter("materialtype", "in", MaterialFilterHelper.getMaterialTypes());
            }
            if (filter != null) {
                ListFilterParameter parameter =
                    ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                parameter.getQFilters().add(filter);
            }
        });
    }

    /**
     * Restricts material versions to those of the material on the grid's current row. A row
     * without a material opens the picker unfiltered.
     */
    private void filterMaterialVersion() {
        BasedataEdit materialVersionF7 = this.getControl("e_materialversion");
        materialVersionF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            int currentRow = this.getModel().getEntryCurrentRowIndex("entry");
            DynamicObject material = (DynamicObject) this.getModel().getValue("e_material", currentRow);
            if (!ObjectUtils.isEmpty(material)) {
                long materialId = material.getLong("id");
                QFilter filter = new QFilter("material", QCP.equals, materialId);
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.setFilter(filter);
            }
        });
    }

    /**
     * Restricts configured codes to the current row's material through "material.id". With no
     * material, the list stays unfiltered.
     */
    private void configuredCodeFilter() {
        BasedataEdit billTypeF7 = this.getControl("configuredcode");
        billTypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            int currentRow = this.getModel().getEntryCurrentRowIndex("entry");
            DynamicObject material = (DynamicObject) this.getModel().getValue("e_material", currentRow);

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            if (EmptyUtils.isNotEmpty(material)) {
                long materialId = material.getLong("id");
                QFilter filter = new QFilter("material.id", QCP.equals, materialId);
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.setFilter(filter);
            }
        });
    }

    private void filterMeasureUnit() {
        BasedataEdit measureUnitEdit = this.getControl("e_measureunit");
        FormServiceHelper.addMeasureUnitFilter(getModel(), "e_material", "entry", measureUnitEdit);
    }

    /**
     * The tax rate filter is built from the business date as it stands when listeners are
     * registered. Later date changes do not rebuild it here.
     */
    private void taxratefilter() {
        Date bizdate = (Date) this.getModel().getValue("bizdate");
        BasedataEdit taxrateF7 = this.getControl("taxrateid");
        BaseDataHelper.taxratefilter(bizdate, taxrateF7);
    }

    /**
     * Lazily creates and caches the import helper, so the three import callbacks share one
     * instance and its state.
     */
    private BusApBillImportHelper getImportHelper() {
        if (importHelper == null) {
            importHelper = new BusApBillImportHelper(this.getModel(), this.getPageCache());
        }
        return importHelper;
    }

    /**
     * Each import step runs the base class logic first and then the shared helper.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        getImportHelper().initImportData(e);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        getImportHelper().beforeImportData(e);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        getImportHelper().afterImportData(e);
    }

    protected void calculatorEntryAmt(IDataModel m,
        boolean includeTax,
        BigDecimal rate,
        int precision,
        int localprecision,
        int index) {
        // 分录金额由 calculateRow 计算，此处不处理
    }

    /**
     * Prepares a new bill: book date and range, an optional "isPeriod" flag from the show
     * parameters, and the default settlement type when it is not 0. The org and
     * initialization-based defaults from createNewModel are skipped when the page cache marks a
     * web API call.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();

        BookDateHelper.setBookDateAndRange(this.getView(), false);
        if (parameter.getCustomParam("isPeriod") != null) {
            this.getModel().setValue("isperiod", parameter.getCustomParam("isPeriod"));
        }

        long settleTypeId = ArApSettleTypeHelper.getDefaultSettleType();
        if (settleTypeId != 0) {
            this.getModel().setValue("settlementtype", settleTypeId);
        }

        if (!"true".equals(getPageCache().get("isWebApi"))) {
            createNewModel();
        }
        ArApDepartmentF7FilterUtil.initDepartment(getModel(), "department");
    }

    /**
     * Picks the settlement org, falling back to the first authorized one. It reports an error and
     * stops when none exists. The payment org copies the settlement org only when the payment org
     * is empty and the settlement org has "fisbankroll" set. For non-period bills, the bill is
     * built from the org's initialization settings, but only if they have a start date.
     */
    private void createNewModel() {
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (ObjectUtils.isEmpty(org)) {
            org = OrgHelper.getAuthorizedBankOrg("ap", "ap_busbill", "47150e89000000ac");
            if (!ObjectUtils.isEmpty(org)) {
                this.getModel().setValue("org", org.getLong("id"));
            }
        }
        if (ObjectUtils.isEmpty(org)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("没有有权限的结算组织。", "ApFinCoreBillEdit_3", "fi-ap-formplugin"));
            return;
        }

        long orgId = (long) org.getPkValue();
        if (ObjectUtils.isEmpty(this.getModel().getValue("payorg")) && org.getBoolean("fisbankroll")) {
            this.getModel().setValue("payorg", orgId);
        }
        if (!(boolean) model.getValue("isperiod")) {
            init = new InitHelper(orgId, "ap_init");
            if (checkInit(org)) {
                BusApBillFormHelper.createByInit(this.getModel(), this.getPageCache(), init);
                model.setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
            }
        }
    }

    /**
     * An org without an initialization start date gets an error naming the org. onlyExit is then
     * set, so the toolbar shows no action buttons, and the caller skips filling the bill.
     */
    private boolean checkInit(DynamicObject org) {
        if (ObjectUtils.isEmpty(init.getStartDate())) {
            this.getView().showErrorNotification(ResManager.loadKDString("请维护组织“%s”的初始化设置。", "BusApBillEdit_1", "fi-ap-formplugin",
                org.getLocaleString("name").getLocaleValue()));
            onlyExit = true;
            return false;
        }
        return true;
    }

    /**
     * Period bills stop after setting the plan due date and book date ranges, keeping the toolbar
     * as designed. Bills without an org only get fillToolBar. Others build init if needed, set the
     * business date minimum, update the toolbar, hide buttons by app, set the counterparty caption
     * and apply the discount rate precision.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setPlanDuedateRange();
        BookDateHelper.setBookDateRange(this.getView(), false);
        if ((boolean) this.getModel().getValue("isperiod")) {
            return;
        }
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if(ObjectUtils.isEmpty(org)){
            fillToolBar();
            return;
        }

        long orgId = (long) org.getPkValue();
        if(init == null){
            init = new InitHelper(orgId, "ap_init");
        }

        this.binddata();
        fillToolBar();
        OperationUtils.setButtonUnvisibleByAppId(this.getModel().getDataEntityType().getName(), this.getView());
        setAsstactCaption();
        PrecisionHelper.setDiscountRatePrecision(this.getView());

        this.getModel().getValue("billstatus");

    }

    /**
     * Switches the counterparty caption to the supplier wording for supplier counterparties, and
     * back to the generic wording otherwise. It acts only while the current display name is the
     * generic one, so a caption configured differently on the form is left alone.
     */
    private void setAsstactCaption() {
        String asstactType = (String) this.getModel().getValue("asstacttype");

        String customerCaption = ResManager.loadKDString("结算供应商", "BusApBillEdit_9", "fi-ap-formplugin");
        String asstactCaption = ResManager.loadKDString("往来户", "BusApBillEdit_10", "fi-ap-formplugin");

        ItemClassEdit asstact = this.getControl("asstact");
        String asstName = asstact.getProperty().getDisplayName().getLocaleValue();
        if (!asstactCaption.equals(asstName)) {
            return;
        }

        if ("bd_supplier".equals(asstactType)) {
            asstact.setCaption(new LocaleString(customerCaption));
        } else {
            asstact.setCaption(new LocaleString(asstactCaption));
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Runs as rows are bound to the grid, so the locking below is applied to each batch of
     * displayed rows.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> entities = e.getRows();
        controlEnableForMTO(entities);
    }

    /**
     * When the bill has a source bill type, the configured code and track number are locked on
     * every bound row. Bills without one leave those cells as configured.
     */
    private void controlEnableForMTO(List<RowDataEntity> entries) {
        // 存在来源单据类型时做控制
        String sourceBillType = (String) this.getModel().getValue("sourcebilltype");
        if (StringUtils.isNotEmpty(sourceBillType)) {
            // 配置代码、跟踪号不允许编辑
            for (int i = 0; i < entries.size(); i++) {
                int rowIndex = entries.get(i).getRowIndex();
                this.getView().setEnable(false, rowIndex, "configuredcode");
                this.getView().setEnable(false, rowIndex, "tracknumber");
            }
        }
    }

    /**
     * Enables the configured code only for materials whose "configproperties" is "2". Enables the
     * track number only when the material's trace ways for the current org include "GZ001".
     * Otherwise both cells are disabled on that row.
     */
    public void changeMtoEnable(DynamicObject material, int row) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String configproperties = material.getString("configproperties");
        Long masterid = material.getLong("masterid");

        Set<Long> masterids = new HashSet<>(1);
        masterids.add(masterid);

        Map<Long, List<String>> tracewayMap = MTOHelper.getMaterialToTraceWayMap(masterids, org);
        List<String> tracewayNumbers = tracewayMap.get(masterid);

        // 配置代码控制
        if ("2".equals(configproperties)) {
            this.getView().setEnable(true, row, "configuredcode");
        } else {
            this.getView().setEnable(false, row, "configuredcode");
        }
        // 跟踪号控制
        if (EmptyUtils.isNotEmpty(tracewayNumbers) && tracewayNumbers.contains("GZ001")) {
            this.getView().setEnable(true, row, "tracknumber");
        } else {
            this.getView().setEnable(false, row, "tracknumber");
        }
    }

    private void binddata() {
        // Without a start date, the business date keeps no lower limit.
        Date startDate = init.getStartDate();
        if (startDate == null) {
            return;
        }
        DateEdit bizdate = this.getControl("bizdate");
        bizdate.setMinDate(startDate);
    }

    // 设置计划到期日的范围，不能大于到期日
    private void setPlanDuedateRange() {
        // A missing due date leaves any earlier maximum in place.
        DateEdit plandutedate = (DateEdit)this.getView().getControl("planduedate");
        Date maxDate = (Date)this.getModel().getValue("duedate");
        if (maxDate != null) {
            plandutedate.setMaxDate(maxDate);
        }
    }

    /**
     * Starts from every action button hidden and "bar_track" shown. Opening from a hyperlink, or a
     * missing initialization, stops here with only tracking visible. Otherwise buttons are
     * revealed by status. For example, a submitted bill shows submit disabled together with
     * unsubmit and audit. An adjustment bill always ends with unaudit hidden.
     */
    private void fillToolBar() {

        this.getView().setVisible(false, "bar_save",
            "bar_submit",
            "bar_unsubmit",
            "bar_del",
            "bar_audit",
            "bar_unaudit",
            "bar_track",
            "bar_generatevoucher",
            "bar_submitandnew",
            "bar_woff",
            "bar_push");
        this.getView().setVisible(true, "bar_track");

        if (isOpenByHyperlink()) {
            onlyExit = true;
        }

        if (onlyExit) {
            this.getView().setVisible(false, "bar_submitandnew");
            return;
        }
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
            // Saved bills created by self write-off keep new and submit-and-new hidden and show no
            // edit buttons.
            if ((boolean) this.getModel().getValue("isselfwoff")) {
                this.getView().setVisible(false, "bar_new", "bar_submitandnew");
            } else {
                this.getView().setEnable(true, "bar_submit");
                this.getView()
                    .setVisible(true,
                        "bar_save",
                        "bar_submit",
                        "bar_del",
                        "bar_submitandnew");
            }
        } else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
            this.getView().setEnable(true, "bar_audit");
            this.getView().setEnable(false, "bar_submit");
            this.getView().setVisible(true, "bar_submit", "bar_unsubmit", "bar_audit");
            this.getView().setVisible(false, "calculatetaxcbtn");
            boolean isPeriod = (boolean) this.getModel().getValue("isperiod");
            if (isPeriod) {
                this.getView().setVisible(true, "bar_submitandnew");
            }
        } else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
            this.getView().setVisible(true, "bar_generatevoucher");
            this.getView().setEnable(true, "bar_unaudit");
            this.getView().setEnable(false, "bar_audit");
            this.getView().setVisible(true, "bar_unaudit", "bar_audit");
            this.getView().setVisible(true, "bar_woff", "bar_push");
            this.getView().setVisible(false, "calculatetaxcbtn");
        }
        if ((boolean) this.getModel().getValue("isadjust")) {
            this.getView().setVisible(false, "bar_unaudit");
        }
    }

    /**
     * Copies are re-based on the org's initialization. The business date becomes the later of the
     * org's current date (or its start date when no current date is set) and the copied date. The
     * book date range, a manual source type, WBS usability and the department are then reset.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.create4Copy();
        Date currentDate = ObjectUtils.isEmpty(init.getCurrentDate()) ? init.getStartDate() : init.getCurrentDate();
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        this.getModel().setValue("bizdate", currentDate.after(bizDate) ? currentDate : bizDate);
        BookDateHelper.setBookDateAndRange(this.getView(), false);
        this.getModel().setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
        ArApWBSHelper.handleWBSCanUse(getModel(), "entry");
        ArApDepartmentF7FilterUtil.initDepartment(getModel(), "department");
    }

    /**
     * Resets every outstanding balance on the copy to the full copied totals. On the header, the
     * open and uninvoiced amounts take the price-and-tax totals. On each row, open and uninvoiced
     * quantities and amounts take the row quantity and totals. init and the base currency are
     * refreshed only when an org is set.
     */
    private void create4Copy() {
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            this.init = new InitHelper(org.getLong("id"), "ap_init");
            this.getModel().setValue("basecurrency", this.init.getStandardCurrency().getPkValue());
        }

        BigDecimal headTotalPriceTax = (BigDecimal) model.getValue("pricetaxtotal");
        BigDecimal headTotalPriceTaxLoc = (BigDecimal) model.getValue("pricetaxtotalbase");

        model.setValue("unwoffamt", headTotalPriceTax);
        model.setValue("unwofflocamt", headTotalPriceTaxLoc);
        model.setValue("uninvoicedamt", headTotalPriceTax);
        model.setValue("uninvoicedlocamt", headTotalPriceTaxLoc);

        int entryCount = this.getModel().getEntryRowCount("entry");
        for (int row = 0; row < entryCount; row++) {
            BigDecimal quantity = (BigDecimal) this.getModel().getValue("e_quantity", row);
            // 未核销数量、未开票数量
            this.getModel().setValue("e_unwoffqty", quantity, row);
            this.getModel().setValue("e_uninvoicedqty", quantity, row);

            BigDecimal payAmt = (BigDecimal) this.getModel().getValue("e_pricetaxtotal", row);
            BigDecimal payLocalAmt = (BigDecimal) this.getModel().getValue("e_pricetaxtotalbase", row);

            this.getModel().setValue("e_unwoffamt", payAmt, row);
            this.getModel().setValue("e_uninvoicedamt", payAmt, row);

            this.getModel().setValue("e_unwofflocamt", payLocalAmt, row);
            this.getModel().setValue("e_uninvoicedlocamt", payLocalAmt, row);
        }

    }

    /**
     * Runs the non-standard operation check unless confirmCallBack has just set "ignoreCheck". The
     * flag is cleared when used, so it covers a single operation. Row copies, revaluation saves
     * and write-offs are then checked.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        String ignoreCheck = this.getPageCache().get("ignoreCheck");
        if (Objects.equals("true", ignoreCheck)) {
            getPageCache().put("ignoreCheck", null);
        } else {
            ArApOperateCheckHelper.operateCheck(this.getView(), args, "SZJK-PRE-0057");
        }

        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if ("copyentryrow".equals(key)) {
            EntryGrid grid = this.getControl("entry");
            int length = grid.getSelectRows().length;
            // Copying needs exactly one selected row; zero or several rows cancel the operation.
            if (length != 1) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择单行分录复制。", "EntryCopyMsg_0", "fi-ap-formplugin"));
                args.setCancel(true);
                return;
            }
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
            boolean isPriceTotal = (boolean) this.getModel().getValue("ispricetotal");
            String discountType = (String) this.getModel().getValue("e_discountmode", entryCurrentRowIndex);
            BigDecimal discountRate = (BigDecimal) this.getModel().getValue("e_discountrate", entryCurrentRowIndex);
            boolean isPresent = (boolean) this.getModel().getValue("e_ispresent", entryCurrentRowIndex);
            // A non-gift row in price-total mode with a 100 percent discount rate cannot be
            // copied. Its unit price would have to be derived back from a total with nothing left
            // after the discount.
            if (!isPresent && isPriceTotal && "PERCENT".equals(discountType)
                && new BigDecimal("100").compareTo(discountRate) == 0) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，请修改", "PriceTaxTotalCalculator_0",
                        "fi-arapcommon"));
                args.setCancel(true);
                return;
            }
            isCopyEntryRow = true;

        } else if ("save".equals(key) || "submit".equals(key)) {
            // Applies only to bills created by revaluation (a non-zero source id). The save or
            // submit is cancelled when this bill's id is not yet stored and the source bill is
            // already flagged as revalued.
            Long revalSrcBusId = (Long)this.getModel().getValue("revaluasrcbusbillid");
            String busNo = (String)this.getModel().getValue("billno");
            String revalSrcBusNo = (String)this.getModel().getValue("revaluasrcbusbillno");
            if (revalSrcBusId != null && revalSrcBusId != 0) {
                boolean existsOtherRevalBus = QueryServiceHelper.exists("ap_busbill", this.getModel().getValue("id"));
                if (!existsOtherRevalBus) {
                    DynamicObjectCollection hadRevalSrcBusbills = QueryServiceHelper.query("ap_busbill", "billno",new QFilter[] {
                        new QFilter("id", QCP.equals, revalSrcBusId),
                        new QFilter("hadrevaluation", QCP.equals, true)
                    });
                    if (hadRevalSrcBusbills.size() > 0) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "单据编号%1$s：需重估的暂估应付单%2$s已重估，不允许再次重估。", "RevalSave_0", "fi-ap-formplugin"),
                            busNo, revalSrcBusNo));
                        args.setCancel(true);
                    }
                }
            }
        }

        if ("woff".equals(key)) {
            List<Object> idList = new ArrayList<>(2);
            idList.add(this.getModel().getDataEntity().getPkValue());
            String message = MoveEasCommonHelper.fromEasNotAllowedWrittenOff("ap_busbill", idList);
            if (!"".equals(message)) {
                this.getView().showTipNotification(message);
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * A copied entry row is recalculated with zero as its old value and gets open and uninvoiced
     * quantities equal to its quantity. Other new entry rows receive the invoice and delivery
     * supplier ids when these are present and not "0". Any entry add resets isCopyEntryRow, so
     * only the row copy just approved is treated as a copy.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        if (isCopyEntryRow && "entry".equals(entryProp.getName())) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                int rowIndex = row.getRowIndex();
                calculateRow(this.getModel(), rowIndex, "", BigDecimal.ZERO, false);
                BigDecimal qty = (BigDecimal) this.getModel().getValue("e_quantity", rowIndex);
                // 未核销数量、未开票数量
                this.getModel().setValue("e_unwoffqty", qty, rowIndex);
                this.getModel().setValue("e_uninvoicedqty", qty, rowIndex);
            }
        }

        if (!isCopyEntryRow && "entry".equals(entryProp.getName())) {

            if (suppliersMap == null || suppliersMap.size() == 0) {
                suppliersMap = FinApBillHelper.setSuppliersToViewCash(this.getModel(), this.getPageCache());
            }

            Object invoiceSupplierId = suppliersMap.get("invoiceSupplierId");
            Object deliverSupplierId = suppliersMap.get("deliverSupplierId");

            for (RowDataEntity row : e.getRowDataEntities()) {
                int rowIndex = row.getRowIndex();
                if (EmptyUtils.isNotEmpty(invoiceSupplierId) && !"0".equals(invoiceSupplierId)) {
                    this.getModel().setValue("e_invoicesupplierid", invoiceSupplierId, rowIndex);
                }
                if (EmptyUtils.isNotEmpty(deliverSupplierId) && !"0".equals(deliverSupplierId)) {
                    this.getModel().setValue("e_deliversupplierid", deliverSupplierId, rowIndex);
                }
            }
        }
        if ("entry".equals(entryProp.getName())) {
            isCopyEntryRow = false;
        }
    }

    /**
     * Checks values before they reach the model. Discount rates go through verifDiscount. Clearing
     * currency, rate table or rate date is refused, and the field is redrawn with its old value.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        int i = e.getRowIndex();
        switch (key) {
            case "e_discountrate":
                if (value != null) {
                    this.verifDiscount(new BigDecimal(value.toString()), i, e);
                }
                break;
            case "currency":
            case "exratetable":
            case "exratedate":
                this.verifHeadNull(value, key, e);
                break;
        }
    }

    private void verifHeadNull(Object value, String key, BeforeFieldPostBackEvent e) {
        if (value == null) {
            e.setCancel(true);
            this.getView().updateView(key);
        }
    }

    /**
     * Rejects a negative discount rate. In percent mode it also rejects exactly 100 when the bill
     * is in price-total mode, and any value above 100. For example, -5, 120, or 100 in price-total
     * mode are rejected, and the field is redrawn. Zero and values up to 100 pass otherwise.
     */
    private void verifDiscount(BigDecimal value, int i, BeforeFieldPostBackEvent e) {
        if (value.compareTo(BigDecimal.ZERO) < 0) {
            this.getView()
                .showMessage(ResManager.loadKDString("请录入正数。", "BusApBillEdit_3", "fi-ap-formplugin"));
            e.setCancel(true);
            this.getView().updateView("e_discountrate", i);
        } else {
            if (DiscountModeEnum.PERCENT.getValue().equals(this.getModel().getValue("e_discountmode"))) {
                if (value.compareTo(new BigDecimal(100)) == 0 && (boolean) this.getModel().getValue("ispricetotal")) {
                    this.getView().showMessage(ResManager.loadKDString(
                        "折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算单价，请修改", "BusApBillEdit_7", "fi-ap-formplugin"));
                    e.setCancel(true);
                    this.getView().updateView("e_discountrate", i);
                } else if (value.compareTo(new BigDecimal(100)) > 0) {
                    this.getView().showMessage(
                        ResManager.loadKDString("请录入不超过100的数字。", "BusApBillEdit_4", "fi-ap-formplugin"));
                    e.setCancel(true);
                    this.getView().updateView("e_discountrate", i);
                }

            }

        }
    }

    /**
     * Header totals are reduced before the base class runs and while the row values can still be
     * read.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        if (e.getEntryProp().getName().equals("entry")) {
            deleteEntry(e);
        }
        super.beforeDeleteRow(e);
    }

    /**
     * Subtracts each deleted row's amounts from the matching header totals through the field map.
     * For example, deleting rows with amounts 40 and 60 from a header amount of 200 leaves 100.
     * Rows from other entries are not handled here.
     */
    private void deleteEntry(BeforeDeleteRowEventArgs e) {
        // 单据体 key 单据头 value
        Map<String, String> matchKey = new HashMap<String, String>();
        // 金额、价税合计、未开票、税额、未核销等汇总字段（含本位币）
        matchKey.put("e_amount", "amount");
        matchKey.put("e_localamt", "localamt");
        matchKey.put("e_pricetaxtotal", "pricetaxtotal");
        matchKey.put("e_pricetaxtotalbase", "pricetaxtotalbase");
        matchKey.put("e_uninvoicedamt", "uninvoicedamt");
        matchKey.put("e_uninvoicedlocamt", "uninvoicedlocamt");
        matchKey.put("e_tax", "tax");
        matchKey.put("e_taxlocalamt", "taxlocamt");
        matchKey.put("e_unwoffamt", "unwoffamt");
        matchKey.put("e_unwofflocamt", "unwofflocamt");
        matchKey.put("e_unwoffnotaxamt", "unwoffnotaxamt");
        matchKey.put("e_unwoffnotaxlocamt", "unwoffnotaxlocamt");
        matchKey.put("e_unwofftax", "unwofftax");
        matchKey.put("e_unwofftaxlocal", "unwofftaxlocal");
        int length = e.getRowIndexs().length;
        for (int i = 0; i < length; i++) {
            for (Map.Entry<String, String> entry : matchKey.entrySet()) {
                BigDecimal oldValue = (BigDecimal) this.getModel().getValue(entry.getKey(), e.getRowIndexs()[i]);
                summaryToHeader(BigDecimal.ZERO, oldValue, entry.getValue());
            }
        }

    }

    /**
     * Adds newValue minus oldValue to the header field. With newValue zero this subtracts the
     * row's contribution.
     */
    private void summaryToHeader(BigDecimal newValue, BigDecimal oldValue, String key) {
        BigDecimal difamount = newValue.subtract(oldValue);
        BigDecimal headAmount = (BigDecimal) this.getModel().getValue(key);
        this.getModel().setValue(key, headAmount.add(difamount));
    }

    /**
     * After an operation, it validates a successful revaluation and refreshes the toolbar after
     * status-changing operations. Successful saves, submits, unaudits and batch write-offs reload
     * the bill. A successful write-off is followed by a partial "pushwoff". Duplicate-payment and
     * submit warnings are shown, and buttons are hidden again by app.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        if ("reval".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            Long billId = (Long)this.getModel().getValue("id");
            IFormView parentView = this.getView();
            BusApBillRevaluationHelper.validator(billId, parentView);
        }

        if ("submit".equals(operateKey) || "unsubmit".equals(operateKey)
            || "save".equals(operateKey)
            || "unaudit".equals(operateKey)
            || "audit".equals(operateKey)) {
            this.fillToolBar();
        }
        if (Arrays.asList("save", "submit").contains(operateKey)) {
            // The allocation entry is redrawn even when the operation failed. A full reload
            // follows only on success.
            this.getView().updateView("allocationentry");// 这里只更新allocationentry
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
        }
        if ("unaudit".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }

        // 核销成功后提交核销
        if ("woff".contains(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("isselfwoff", "true");
            option.setVariableValue("woffmode", "part");
            this.getView().invokeOperation("pushwoff", option);
        }
        // 批量核销成功后刷新
        if ("batchwoff".equals(operateKey)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
        }

        // Every operation except a refresh hides the duplicate warning panel. Save and submit then
        // show it again if duplicates are still found.
        if (!"refresh".equals(operateKey)) {
            this.getView().setVisible(false,"sameinfoflex");
        }

        if ("submit".equals(operateKey) || "save".equals(operateKey)) {
            Map<String, List<String>> sameBillInfo = (Map<String, List<String>>)ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0023", new HashMap<Long, List<String>>(2),
                new Object[] {this.getModel().getDataEntity(true)});
            sameBillWarn(sameBillInfo);
        }

        // Both custom check results are shown for 30 seconds, with their messages joined one per
        // line.
        if ("submit".equals(operateKey)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                List<Object> billIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
                List<String> warnMessages = (List<String>)ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0067", new ArrayList<String>(2), new Object[] {billIds});
                if (!ObjectUtils.isEmpty(warnMessages)) {
                    this.getView().showTipNotification(org.apache.commons.lang.StringUtils.join(warnMessages, "\n"), 30000);
                }
                List<String> revalMessages = (List<String>)ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0124", new ArrayList<String>(2), new Object[] {billIds});
                if (!ObjectUtils.isEmpty(revalMessages)) {
                    this.getView().showTipNotification(org.apache.commons.lang.StringUtils.join(revalMessages, "\n"), 30000);
                }
            }
        }

        OperationUtils.setButtonUnvisibleByAppId(this.getModel().getDataEntityType().getName(), this.getView());
    }

    /**
     * Chooses the write-off date for this bill. Before the org finishes initialization, it takes
     * the later of the book date and now. Otherwise it takes the book date when it is not before
     * now or the open period. It takes the period date when that is not before either. When now is
     * the latest, it takes now if now falls in the same month as the period (or, with the period
     * before the book date, in the book date's month). In the remaining cases a dialog lets the
     * user pick.
     */
    private void woffBusBIlls() {
        Date bookDate = (Date)this.getModel().getValue("bookdate");
        Long billId = (Long)this.getModel().getValue("id");
        List<Object> billIds = new ArrayList<>(2);
        billIds.add(billId);
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        Long orgId = org.getLong("id");
        DynamicObject closeAccount =
            BusinessDataServiceHelper.loadSingleFromCache("ap_closeaccount", "currentdate",
                new QFilter[] {new QFilter("org", QCP.equals, orgId)});
        // The org's current period date is also passed to the dialog, keyed by org id.
        Map<Long, Date> orgIdToCurDateMap = new HashMap<Long, Date>(2);// 用于弹窗保存参数
        orgIdToCurDateMap.put(orgId, closeAccount.getDate("currentdate"));
        Date orgCurDate = closeAccount.getDate("currentdate");// 当前期间
        Date currentDate = new Date();// 当前日期

        List<Map<String, Object>> woffBillBizDates = new ArrayList<Map<String, Object>>(2);
        Map<String, Object> dateMap = new HashMap<String, Object>(2);
        DynamicObject apInit = BusinessDataServiceHelper.loadSingleFromCache("ap_init", "isfinishinit",
            new QFilter[] {new QFilter("org", QCP.equals, orgId)});
        boolean isfinishinit = apInit.getBoolean("isfinishinit"); // 是否完成初始化
        if (!isfinishinit) {// 未完成初始化：单据日期<当前日期 取当前日期，否则取单据日期
            if (bookDate.before(currentDate)) {
                dateMap.put("id", billId);
                dateMap.put("bizdate", currentDate);
                dateMap.put("bookdate", currentDate);
                woffBillBizDates.add(dateMap);
                // The date is sent as a JSON list of one map holding id, bizdate and bookdate,
                // which is the format invokeWoff passes to "batchwoff".
                String bizDate = SerializationUtils.toJsonString(woffBillBizDates);
                invokeWoff(billIds, bizDate);// 执行核销操作
            } else {
                dateMap.put("id", billId);
                dateMap.put("bizdate", bookDate);
                dateMap.put("bookdate", bookDate);
                woffBillBizDates.add(dateMap);
                String bizDate = SerializationUtils.toJsonString(woffBillBizDates);
                invokeWoff(billIds, bizDate);// 执行核销操作
            }
        } else if (!bookDate.before(currentDate) && !bookDate.before(orgCurDate)) {// 单据日期>=当前日期&& 单据日期>=当前期间，取单据日期
            dateMap.put("id", billId);
            dateMap.put("bizdate", bookDate);
            dateMap.put("bookdate", bookDate);
            woffBillBizDates.add(dateMap);
            String bizDate = SerializationUtils.toJsonString(woffBillBizDates);
            invokeWoff(billIds, bizDate);// 执行核销操作
        } else if (!orgCurDate.before(bookDate) && !orgCurDate.before(currentDate)) {// 当前期间>=单据日期&&当前期间>=当前日期,取当前期间
            dateMap.put("id", billId);
            dateMap.put("bizdate", orgCurDate);
            dateMap.put("bookdate", orgCurDate);
            woffBillBizDates.add(dateMap);
            String bizDate = SerializationUtils.toJsonString(woffBillBizDates);
            invokeWoff(billIds, bizDate);// 执行核销操作
        } else if (!currentDate.before(orgCurDate) && !currentDate.before(bookDate)) {// 当前日期>=当前期间&&当前日期>=单据日期
            if (!orgCurDate.before(bookDate)) {// 当前期间>=单据日期
                // 判断当前日期和当前期间是不是同一个月份
                if (DateUtils.isSameMonth(currentDate, orgCurDate)) {// 同一个月份，取当前日期
                    dateMap.put("id", billId);
                    dateMap.put("bizdate", currentDate);
                    dateMap.put("bookdate", currentDate);
                    woffBillBizDates.add(dateMap);
                    String bizDate = SerializationUtils.toJsonString(woffBillBizDates);
                    invokeWoff(billIds, bizDate);// 执行核销操作
                } else {
                    Map<Long, Date> billbookdate = new HashMap<Long, Date>(2); // 单据id单据日期
                    billbookdate.put(billId, bookDate);
                    Map<Long, Date> billOrgDate = new HashMap<Long, Date>(2); // 当前期间
                    billOrgDate.put(billId, orgCurDate);
                    // "needselect1" marks the case where the period date is not before the book
                    // date. The dialog receives the book date under "needSettle1" instead of
                    // "needSettle2".
                    showWoffConfirm("needselect1", billbookdate, billIds, billOrgDate, orgIdToCurDateMap);// 弹框选择核销日期
                }
            } else {// 当前期间<单据日期
                // 依次比较当前日期与当前期间、单据日期是不是同一个月份
                if (DateUtils.isSameMonth(currentDate, orgCurDate)) {// 同一个月份，取当前日期
                    dateMap.put("id", billId);
                    dateMap.put("bizdate", currentDate);
                    dateMap.put("bookdate", currentDate);
                    woffBillBizDates.add(dateMap);
                    String bizDate = SerializationUtils.toJsonString(woffBillBizDates);
                    invokeWoff(billIds, bizDate);// 执行核销操作
                } else if (DateUtils.isSameMonth(currentDate, bookDate)) {
                    dateMap.put("id", billId);
                    dateMap.put("bizdate", currentDate);
                    dateMap.put("bookdate", currentDate);
                    woffBillBizDates.add(dateMap);
                    String bizDate = SerializationUtils.toJsonString(woffBillBizDates);
                    invokeWoff(billIds, bizDate);// 执行核销操作
                } else {
                    Map<Long, Date> billbookdate = new HashMap<Long, Date>(2); // 单据id单据日期
                    billbookdate.put(billId, bookDate);
                    Map<Long, Date> billOrgDate = new HashMap<Long, Date>(2); // 当前期间
                    billOrgDate.put(billId, orgCurDate);
                    showWoffConfirm("needselect2", billbookdate, billIds, billOrgDate, orgIdToCurDateMap);// 弹框选择核销日期
                }
            }
        }
    }

    /**
     * Opens the modal date picker for a batch write-off. It passes the book dates, the period
     * dates, the bill ids and the org period dates. The close callback id "woff" makes
     * closedCallBack start the write-off with the chosen date.
     */
    private void showWoffConfirm(String type, Map<Long, Date> billbookdate, List<Object> ids, Map<Long, Date> billOrgDate,
        Map<Long, Date> orgIdToCurDateMap) {
        FormShowParameter parameter = new FormShowParameter();

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if ("needselect1".equals(type)) {
            parameter.setCustomParam("needSettle1", billbookdate);
        } else {
            parameter.setCustomParam("needSettle2", billbookdate);
        }
        parameter.setCustomParam("billorgdate", billOrgDate);
        parameter.setCustomParam("ids", ids);
        parameter.setFormId("ap_offset_date");
        parameter.setCustomParam("operation", "batchwoff");
        parameter.setCustomParam("orgcurdate", orgIdToCurDateMap);
        parameter.setCustomParam("entityflag", "ap");
        parameter.setCloseCallBack(new CloseCallBack(this, "woff"));
        getView().showForm(parameter);
    }

    /**
     * Starts the "batchwoff" operation with the bill ids and the chosen dates as JSON.
     * afterDoOperation reloads the bill when it succeeds.
     */
    private void invokeWoff(List<Object> busIds, String bizDate) {
        String ids = SerializationUtils.toJsonString(busIds);
        OperateOption option = OperateOption.create();
        option.setVariableValue("entity", "ap_busbill");
        option.setVariableValue("ids", ids);
        option.setVariableValue("bizdate", bizDate);
        getView().invokeOperation("batchwoff", option);
    }

    /**
     * Handles control clicks by lower-cased key: opening the core bill picker for the current
     * row's core bill type, listing duplicate bills, or dismissing the duplicate warning.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "e_corebillno":
                // 点击单据编号弹出核心业务单据框
                int row = this.getModel().getEntryCurrentRowIndex("entry");
                String coreBillType = (String)this.getModel().getValue("e_corebilltype", row);
                ArApCorebillHelper.showCoreBillF7(coreBillType, this.getView(), this.getPluginName());
                break;
            case "sameinfo_view":
                Map<Long, List<String>> sameBillInfo = (Map<Long, List<String>>)ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0023", new HashMap<Long, List<String>>(2),
                    new Object[] {this.getModel().getDataEntity(true)});
                // With no duplicates found, the panel is simply hidden.
                if (sameBillInfo == null || sameBillInfo.isEmpty()) {
                    this.getView().setVisible(Boolean.FALSE, new String[] {"sameinfoflex"});
                    break;
                }
                List<List<String>> sameBillNos = new ArrayList<>(sameBillInfo.values());
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId("ap_busbill");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // Only the first group of duplicate bill numbers is listed, in a new tab.
                QFilter qFilter = new QFilter("billno", "in", sameBillNos.get(0));
                parameter.getListFilterParameter().setFilter(qFilter);
                parameter.setCustomParam("checkKey", Boolean.TRUE);
                this.getView().showForm(parameter);

                this.getView().setVisible(Boolean.FALSE, new String[] {"sameinfoflex"});
                break;
            case "sameinfo_ignore":
                this.getView().setVisible(Boolean.FALSE, new String[] {"sameinfoflex"});
                break;
        }
    }

    /**
     * Handles results of child forms by action id. The core bill picker fills the entry. Bulk
     * editing writes rows back and sets the "iseditinbulk" cache flag. The write-off date dialog
     * starts the write-off. The total discount form spreads a bill-wide discount over the rows. An
     * empty result does nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String id = e.getActionId();
        Object returnData = e.getReturnData();
        switch (id) {
            case "coreBill":
                ArApCorebillHelper.closeCoreBillF7(this.getModel(), "entry", returnData);
                this.getView().updateView("entry");
                break;
            case "editinbulk":
                Map<String, Object> returnMap = (Map<String, Object>)returnData;
                if (ObjectUtils.isEmpty(returnMap)) {
                    return;
                } else {
                    DynamicObjectCollection returnEntrys = (DynamicObjectCollection)returnMap.get("entrys");
                    Map<String, List<Integer>> srcEntryRowMap = (Map<String, List<Integer>>)returnMap.get("srcEntryRowMap");
                    BusApEditInBulkService editInBulkService = new BusApEditInBulkService(getView(), this.getPluginName());
                    editInBulkService.returnParent(returnEntrys, srcEntryRowMap);
                    this.getPageCache().put("iseditinbulk", "true");
                    this.getView().updateView();
                }

                break;
            case "woff":
                if (returnData == null) {
                    return;
                } else {
                    Map<String, Object> woffMap = (Map<String, Object>)returnData;
                    List<Object> busIds = (List<Object>)woffMap.get("ids");
                    String bizDate = (String)woffMap.get("bizdate");
                    invokeWoff(busIds, bizDate);
                }
                break;
            case "ap_totaldiscount":
                Map<String, Object> discountMap = (Map<String, Object>)returnData;
                if (EmptyUtils.isNotEmpty(discountMap)) {
                    setEntryDiscountAmt(discountMap);
                }
                break;
        }
    }

    /**
     * Spreads a bill-wide discount. Each non-gift row first has its discount zeroed, its mode set
     * to "TOTAL" and is recalculated, so the header no longer includes the old discounts. The
     * helper then distributes the new discount. Every row is recalculated again, allocation
     * details are rebuilt, and the affected sections are redrawn.
     */
    private void setEntryDiscountAmt(Map<String, Object> discountMap) {
        IDataModel m = this.getModel();
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        if (entrys != null && entrys.size() > 0) {
            for (int i = 0; i < entrys.size(); i++) {
                // 将之前已有的折扣进行清除
                if (!((DynamicObject)entrys.get(i)).getBoolean("e_ispresent")) {
                    m.beginInit();
                    m.setValue("e_discountamount", BigDecimal.ZERO, i);
                    m.setValue("e_discountmode", "TOTAL", i);
                    m.endInit();
                    // The row's current discount amount, now zero, is passed as the old value.
                    // calculateRow reads old values from the model except for amount and
                    // price-and-tax total changes, so this value only matters to that rule.
                    this.calculateRow(this.getModel(), i, "e_discountamount", this.getModel().getValue("e_discountamount", i),
                        false);
                }
            }
        }
        DiscountAmtHelper discountService = new DiscountAmtHelper();

        discountService.setEntryDiscountAmt(BillModelFactory.getModel("ap_busbill"), m, discountMap);

        entrys = this.getModel().getEntryEntity("entry");
        for (int i = 0; i < entrys.size(); i++) {
            this.calculateRow(this.getModel(), i, "e_discountamount", this.getModel().getValue("e_discountamount", i), false);
        }
        calculateAllocationDetail();
        this.getView().updateView("fs_amtinfo");
        this.getView().updateView("entry");
        this.getView().updateView("allocationentry");
        PrecisionHelper.setDiscountRatePrecision(this.getView());
    }


    /**
     * Uses the base currency's amount precision, or 2 when no base currency is set. It feeds the
     * local-currency calculator in buildCalculator.
     */
    protected int getLocalPrecision() {
        int localPrecision = 2;
        DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
        if (!ObjectUtils.isEmpty(baseCurrency)) {
            localPrecision = baseCurrency.getInt("amtprecision");
        }
        return localPrecision;
    }

    /**
     * Reads "isOpenByHyperLink" from the show parameters. It accepts a Boolean or the string
     * "true"; any other type or a missing value counts as false.
     */
    private boolean isOpenByHyperlink() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter == null) {
            return false;
        }
        Object customParam = formShowParameter.getCustomParam("isOpenByHyperLink");
        if (customParam == null) {
            return false;
        }
        if (customParam instanceof Boolean) {
            return (boolean)customParam;
        } else if (customParam instanceof String) {
            return "true".equals(customParam);
        } else {
            return false;
        }
    }

    /**
     * Once a bill has left status "A", the payment property picker only offers entries with the
     * same "isbasedonamt" setting as the current one. The amount-based quantity rule in
     * propertyChanged then keeps applying to the same kind of property.
     */
    private void filterPayproperty() {
        BasedataEdit paypropertyF7 = this.getControl("payproperty");
        paypropertyF7.addBeforeF7SelectListener(evt -> {
            String billStatus = (String) this.getModel().getValue("billstatus");
            // 非暂存态
            if (!"A".equals(billStatus)) {
                DynamicObject payproperty = (DynamicObject) this.getModel().getValue("payproperty");
                Boolean isbasedonamt = payproperty.getBoolean("isbasedonamt");
                ListFilterParameter lfp = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
                lfp.getQFilters().add(new QFilter("isbasedonamt", QCP.equals, isbasedonamt));
            }
        });
    }

    @Override
    public void afterLoadData(EventObject e) {
        // The duplicate warning panel starts hidden on every load. It is shown again only for
        // bills in status "A" or "B" that have duplicates.
        this.getView().setVisible(Boolean.FALSE, new String[] {"sameinfoflex"});

        Object billStatus = this.getModel().getValue("billstatus");
        if ("B".equals(billStatus) || "A".equals(billStatus)) {
            Map<String, List<String>> sameBillInfo = (Map<String, List<String>>)ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0023", new HashMap<Long, List<String>>(2),
                new Object[] {this.getModel().getDataEntity(true)});
            sameBillWarn(sameBillInfo);
        }
    }

    /**
     * Shows the duplicate warning panel with a label built from the first group of duplicate bill
     * numbers only. A null or empty result leaves the panel as it is.
     */
    private void sameBillWarn(Map<String, List<String>> sameBillInfo) {
        if (sameBillInfo == null || sameBillInfo.isEmpty()) {
            return;
        }

        this.getView().setVisible(Boolean.TRUE, new String[] {"sameinfoflex"});
        List<List<String>> sameBillNos = new ArrayList<>(sameBillInfo.values());
        Label label = this.getView().getControl("sameinfo_labelap");
        String message = ResManager.loadKDString("重复付款风险提醒：", "FinApBillEdit_31", "fi-ap-formplugin");
        String billName = ResManager.loadKDString("暂估应付单", "FinApBillEdit_57", "fi-ap-formplugin");
        label.setText(message.concat(ExecCtrlHelper.getSameBillMessage(sameBillNos.get(0), billName)));
    }
}
