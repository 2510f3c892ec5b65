/*
 * Checks and prepares imported payable invoice rows, then fills in and recalculates the bill model
 * after each row is loaded. beforeImportData works on the raw source map: it requires a currency
 * for new bills, strips fields that are always recalculated, and validates each entry's price and
 * discount input. afterImportData then runs on the model in a fixed order: organisation init, head
 * defaults, business info, material data, tax rate, deduction flag, gift discounts, and last the
 * amount calculation. That calculation depends on the exchange rate, tax rate and discount set by
 * the earlier steps. The model, the view, the page cache and the per-organisation InitHelper cache
 * come from AbstractBillImport.
 */
package kd.fi.ap.formplugin.formservice.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.ap.enums.DiscountModeEnum;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.helper.QuotationHelper;
import kd.fi.arapcommon.impt.AbstractBillImport;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.InstantUtils;

/**
 * 应付发票 导入时的工具类
 */
public class ApInvoiceBillImportHelper extends AbstractBillImport {

    /**
     * Built once per instance and passed to the inherited removeNoAssignField, for the head map
     * and for each entry map, so that these values are not taken from the import file.
     */
    private final List<String> headFields = headRemoveFields();
    private final List<String> entryFields = entryRemoveFields();
    /**
     * Entry fields pushed to the view for a row after calculateAmt recalculates it.
     */
    private static final String [] ENTRY = new String[]{"price", "e_amount", "e_amountbase", "e_tax", "discountamt",
            "discountlocalamt", "e_pricetaxtotal", "e_pricetaxtotalbase", "e_relatedamt", "e_unrelatedamt", "e_unmatchamt", "e_unmatchqty"};
    /**
     * Head fields pushed to the view after setHeadAmount has re-totalled the rows.
     */
    private static final String[] HEAD = new String[]{"pricetaxtotal", "pricetaxtotalbase", "amount", "amountbase", "tax", "unrelatedamt", "unmatchamt"};
    /**
     * Created lazily by getQuotationHelper, and only needed when the settlement and base
     * currencies differ.
     */
    private QuotationHelper quotationHelper;

    private QuotationHelper getQuotationHelper() {
        if (quotationHelper == null) {
            quotationHelper = new QuotationHelper();
        }
        return quotationHelper;
    }

    /**
     * Keeps only the model; this.view is not assigned here, yet calculateAmt refreshes fields
     * through it.
     */
    public ApInvoiceBillImportHelper(IDataModel model, IPageCache pageCache) {
        this.model = model;
        this.pageCache = pageCache;
    }

    /**
     * Takes the model from the view, so the model and the view belong to the same form.
     */
    public ApInvoiceBillImportHelper(IFormView view, IPageCache pageCache) {
        this.view = view;
        this.model = view.getModel();
        this.pageCache = pageCache;
    }

    @Override
    public void initImportData(InitImportDataEventArgs args) {
        super.initImportData(args);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs args) {
        super.beforeImportData(args);
        Map<String, Object> sourceData = args.getSourceData();
        // A missing isincludetax flag counts as false. The flag decides which amount
        // checkIncludeTax requires on each row.
        boolean isIncludeTax = sourceData.get("isincludetax") == null ? false : ((Boolean)sourceData.get("isincludetax")).booleanValue();
        boolean isNew = false;
        String importType = (String) args.getOption().get("importtype");
        // Import type "overridenew", or no type at all, means a new bill only when the row carries
        // no _pkid_. Type "new" always means new. Any other type leaves isNew false, so the
        // currency check below is skipped.
        if ("overridenew".equals(importType) || importType == null) {
            isNew = ObjectUtils.isEmpty(sourceData.get("_pkid_"));
        } else if ("new".equals(importType)) {
            isNew = true;
        }
        if (isNew) {
            // 结算币
            checkNull("currency", ResManager.loadKDString("结算币", "ApInvoiceBillImportHelper_4", "fi-ap-formplugin"), sourceData);
        }
        // Head calculated fields are removed before the entries are checked, so only user-entered
        // values reach the model.
        removeNoAssignField(sourceData, this.headFields);
        List<Object> entryList = null;
        // A source row may carry no entries; then the entry checks are skipped.
        if (sourceData.get("entry") != null) {
            entryList = (List<Object>)sourceData.get("entry");
        }
        if (entryList != null) {
            for (int i = 0; i < entryList.size(); ++i) {
                Map<String, Object> entry = (Map<String, Object>)entryList.get(i);
                removeNoAssignField(entry, this.entryFields);
                // Runs after the entry's calculated fields are removed, and uses the head-level
                // tax flag for every row.
                checkIncludeTax(entry, isIncludeTax);
                // 启用单位折扣时，折扣(率)值不能大于100
                checkDiscountMode(entry, i);
            }
        }
    }
    @Override
    public void afterImportData(ImportDataEventArgs args) {
        super.afterImportData(args);
        Map<String,Object> sourceData = args.getSourceData();
        DynamicObject org = (DynamicObject) this.model.getValue("org");
        if (ObjectUtils.isEmpty(org)) {
            return;
        }
        // One InitHelper is cached per organisation key in initMap, so many rows for the same
        // organisation reuse a single instance.
        Long orgPk = (Long) org.getPkValue();
        this.init = (InitHelper) this.initMap.get(orgPk);
        if (ObjectUtils.isEmpty(init)) {
            this.init = new InitHelper(orgPk, "ap_init");
            this.initMap.put(orgPk, this.init);
        }
        // If the organisation has no payable init record, the row fails with the organisation name
        // in the message.
        if (ObjectUtils.isEmpty(this.init.getInit())) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织“%s”没有进行初始化设置，请维护。", "ApInvoiceBillImportHelper_0", "fi-ap-formplugin"), org.getString("name")));
        }
        this.init.checkInit();
        // The currency is checked again on the model because createByInit and the amount
        // calculation read it. An update row that skipped the source check still fails here.
        DynamicObject currency = (DynamicObject) this.model.getValue("currency");
        if (ObjectUtils.isEmpty(currency)) {
            throw new KDBizException(ResManager.loadKDString("“结算币”不能为空。", "ApInvoiceBillImportHelper_5", "fi-ap-formplugin"));
        }
        // 设置表头默认值
        this.createByInit(sourceData);
        // 设置单据业务信息 业务来源
        this.setDefaultSourceValue(sourceData);
        // 设置表体物料相关信息
        this.setMaterialandExpenseAbout();
        // 根据表体税率编码设置税率
        this.setTaxRate();
        // 根据发票类型设置专票抵扣
        this.setTaxDeduction(sourceData);
        // 设置赠品的折扣
        this.setIsPresent();
        // 计算价税合计/金额/折扣 重算本位币
        this.calculatePrice(sourceData);
    }

    /**
     * Gift rows skip the check. With tax-inclusive entry, e_pricetaxtotal must be given; otherwise
     * price must be given. Example: isIncludeTax true and e_pricetaxtotal empty throws, even if a
     * price is present.
     */
    private void checkIncludeTax(Map entry, Boolean isIncludeTax) {
        // 赠品时不做校验
        boolean isPresent = entry.get("ispresent") != null ? (Boolean)entry.get("ispresent") : false;
        if (isPresent) {
            return;
        }
        if (isIncludeTax) {
            Object pricetaxtotal = entry.get("e_pricetaxtotal");
            if (!ObjectUtils.isEmpty(pricetaxtotal)) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("已打开“录入含税价”，“应付金额”不能为空。", "ApInvoiceBillImportHelper_1", "fi-ap-formplugin"));
        } else {
            Object price = entry.get("price");
            if (!ObjectUtils.isEmpty(price)) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("未打开“录入含税价”，“单价”必录。", "ApInvoiceBillImportHelper_2", "fi-ap-formplugin"));
        }
    }

    /**
     * For PERCENT mode a rate above 100 is rejected. For example, 120 on the third row (index 2)
     * reports row 3, while exactly 100 passes.
     */
    private void checkDiscountMode(Map entry, int index) {
        String discountMode = (String) entry.get("discountmode");
        if (DiscountModeEnum.PERCENT.getValue().equals(discountMode)) {
            // 单位折扣率值有值，则进行校验
            Object discountRateValue = entry.get("discountrate");
            if (EmptyUtils.isEmpty(discountRateValue)) {
                return;
            }
            // The rate goes through its string form, so a non-numeric value makes the BigDecimal
            // constructor throw NumberFormatException.
            BigDecimal discountRate = new BigDecimal(discountRateValue.toString());
            if (EmptyUtils.isEmpty(discountRate)) {
                return;
            }
            if (discountRate.compareTo(new BigDecimal(100)) > 0) {
                throw new KDBizException(ResManager.loadKDString("分录第%s行，单位折扣（率）值不能大于100。", "ApInvoiceBillImportHelper_3", "fi-ap-formplugin", index + 1));
            }
        } else if (DiscountModeEnum.NULL.getValue().equals(discountMode)
                || DiscountModeEnum.TOTAL.getValue().equals(discountMode)) {
            // 不启用或总折扣时，清除单位折扣(率)
            entry.remove("discountrate");
        }
    }

    /**
     * Defaults the purchase and payment organisations to the head organisation when it has the
     * matching role and the source left them blank. It always sets the base currency from the init
     * record.
     */
    private void createByInit(Map sourceData) {
        DynamicObject headOrg = this.model.getDataEntity().getDynamicObject("org");
        boolean isPurOrg = headOrg.getBoolean("fispurchase");
        if (isPurOrg && EmptyUtils.isEmpty(sourceData.get("purorg"))) {
            this.model.setValue("purorg", headOrg.getLong("id"));
        }
        boolean isBankOrg = headOrg.getBoolean("fisbankroll");
        if (isBankOrg && EmptyUtils.isEmpty(sourceData.get("payorg"))) {
            this.model.setValue("payorg", headOrg.getLong("id"));
        }
        DynamicObject cur = this.init.getStandardCurrency();
        this.model.setValue("basecurrency", cur.getPkValue());

        // An empty or zero rate becomes 1. For example, an imported rate of 0 is stored as 1
        // before the currency comparison below.
        if (ObjectUtils.isEmpty(this.model.getValue("exchangerate")) || BigDecimal.ZERO.compareTo((BigDecimal) this.model.getValue("exchangerate")) == 0) {
            this.model.setValue("exchangerate", 1);
        }
        if (ObjectUtils.isEmpty(this.model.getValue("exratetable"))) {
            this.model.setValue("exratetable", this.init.getExrateTable().getPkValue());
        }
        // 设置完原币本位币，则汇率、报价 判读是否为同一币别，若是则汇率=1 报价=直接标价法
        DynamicObject srcCurrency = (DynamicObject) this.model.getValue("currency");
        DynamicObject destCurrency = (DynamicObject) this.model.getValue("basecurrency");
        // For different currencies, or if either one is missing, QuotationHelper looks up the rate
        // for import. For the same currency, the rate is forced to 1 and quotation to "0",
        // whatever was imported.
        if (ObjectUtils.isEmpty(srcCurrency) || ObjectUtils.isEmpty(destCurrency)
                || !srcCurrency.getPkValue().equals(destCurrency.getPkValue())) {
            getQuotationHelper().getExchangeRate4Import(this.model);
        } else {
            this.model.setValue("exchangerate", BigDecimal.ONE);
            this.model.setValue("quotation", "0");
        }
    }

    /**
     * Copies the buyer and counterparty names from their referenced records only when the name
     * fields are empty.
     */
    private void setDefaultSourceValue(Map<String,Object> sourceData) {
        if (EmptyUtils.isEmpty(this.model.getValue("buyername"))) {
            DynamicObject buyer = (DynamicObject)this.model.getValue("buyer");
            if (Objects.nonNull(buyer)) {
                this.model.setValue("buyername", buyer.get("name"));
            }
        }
        if (EmptyUtils.isEmpty(this.model.getValue("asstactname"))) {
            DynamicObject asstact = (DynamicObject)this.model.getValue("asstact");
            if (Objects.nonNull(asstact)) {
                this.model.setValue("asstactname", asstact.get("name"));
            }
        }
        if (EmptyUtils.isEmpty(this.model.getValue("exratedate"))) {
            // A missing rate date defaults to the current date, formatted yyyy-MM-dd.
            this.model.setValue("exratedate", InstantUtils.getInstantString(Instant.now(), "yyyy-MM-dd"));
        }
        // Every imported bill gets these business-source and isreffin values, overwriting whatever
        // the file held.
        this.model.setValue("businesssource", " ");
        this.model.setValue("isreffin", Boolean.FALSE);
    }

    /**
     * Only for biztype "PUR" and rows with a material: it fills the invoice name, spec, unit and
     * product line from the material, but only where the row left them empty.
     */
    private void setMaterialandExpenseAbout() {
        DynamicObjectCollection entries = this.model.getEntryEntity("entry");
        for (int i = 0; i < entries.size(); ++i) {
            DynamicObject entry = entries.get(i);
            DynamicObject material = entry.getDynamicObject("material");
            String billtype = (String)this.model.getValue("biztype");
            if (!EmptyUtils.isEmpty(material) && "PUR".equals(billtype)) {
                if (EmptyUtils.isEmpty(entry.getString("e_invname"))) {
                    this.model.setValue("e_invname", material.getString("name"), i);
                }
                if (EmptyUtils.isEmpty(entry.getString("spectype"))) {
                    this.model.setValue("spectype", material.get("modelnum"), i);
                }
                if (EmptyUtils.isEmpty(entry.get("measureunit"))) {
                    this.model.setValue("measureunit", material.get("baseunit"), i);
                }
                DynamicObject productline = material.getDynamicObject("productline");
                if (productline != null && ObjectUtils.isEmpty(this.model.getValue("e_productline", i))) {
                    this.model.setValue("e_productline", productline.getPkValue(), i);
                }
            }
        }

    }

    /**
     * 根据表体税率编码设置税率
     */
    private void setTaxRate() {
        DynamicObjectCollection entries = this.model.getEntryEntity("entry");
        for (int i = 0; i < entries.size(); ++i) {
            DynamicObject entry = entries.get(i);
            DynamicObject taxRateId = entry.getDynamicObject("taxrateid");
            // The != check compares object identity. An equal rate held in a different object is
            // still written again, while a missing tax-rate record leaves the row's rate as
            // imported.
            if (!EmptyUtils.isEmpty(taxRateId) && !EmptyUtils.isEmpty(taxRateId.get("taxrate"))
                    && taxRateId.get("taxrate") != entry.get("taxrate")) {
                this.model.setValue("taxrate", taxRateId.get("taxrate"), i);
            }
        }
    }

    /**
     * 根据发票类型设置专票抵扣
     */
    private void setTaxDeduction(Map<String,Object> sourceData) {
        String typeNo = "";
        // When the source named an invoice type record and the model resolved it, that record's
        // number is used. Otherwise the number is derived from the invoicetype value, falling back
        // to the raw value, and the record key is set on the model.
        if (sourceData.get("invoicetypef7") != null && this.model.getValue("invoicetypef7") != null) {
            DynamicObject invoiceTypeF7 = (DynamicObject)this.model.getValue("invoicetypef7");
            typeNo = invoiceTypeF7.getString("number");
        } else {
            String invoiceType = (String)this.model.getValue("invoicetype");
            if (EmptyUtils.isEmpty(invoiceType)) {
                // With no invoice type at all, istaxdeduction is left untouched.
                return;
            }
            typeNo = InvoiceType.getTypeNo(invoiceType);
            if (EmptyUtils.isEmpty(typeNo)) {
                typeNo = invoiceType;
            }
            this.model.setValue("invoicetypef7", InvoiceTypeHelper.getInvoiceTypePK(typeNo));
        }
        // Only type numbers "4" and "2" turn deduction on; every other number turns it off.
        if ("4".equals(typeNo) || "2".equals(typeNo)) {
            this.model.setValue("istaxdeduction", Boolean.TRUE);
        } else {
            this.model.setValue("istaxdeduction", Boolean.FALSE);
        }
    }

    /**
     * 设置赠品的折扣
     * 若是赠品并且单价不为0，则折扣方式为百分比、折扣率100；否则不启用折扣
     */
    private void setIsPresent() {
        DynamicObjectCollection entries = this.model.getEntryEntity("entry");
        for (int i = 0; i < entries.size(); ++i) {
            Boolean isPresent = (Boolean)this.model.getValue("ispresent", i);
            if (isPresent != null && isPresent.booleanValue()) {
                BigDecimal price = (BigDecimal)this.model.getValue("price", i);
                // Runs after checkDiscountMode, so for gift rows it overrides any imported
                // discount. For example, a gift at price 10 gets PERCENT with rate 100, and a gift
                // at price 0 gets no discount.
                if (BigDecimal.ZERO.compareTo(price) != 0) {
                    this.model.setValue("discountmode", "PERCENT", i);
                    this.model.setValue("discountrate", new BigDecimal(100), i);
                } else {
                    this.model.setValue("discountmode", "NULL", i);
                    this.model.setValue("discountrate", BigDecimal.ZERO, i);
                }
            }
        }
    }

    /**
     * Recalculates one row per call. Each call also re-totals the head and refreshes the view, so
     * the head totals are final only after the last row.
     */
    private void calculatePrice(Map sourceData) {
        DynamicObjectCollection entries = this.model.getEntryEntity("entry");
        int count = entries.size();
        for (int i = 0; i < count; ++i) {
            calculateAmt(this.model, i);
        }
    }

    private void calculateAmt(IDataModel dataModel, int index) {
        // The calculated values are written between beginInit and endInit, so field-change
        // handling does not fire for each write. An index of -1 recalculates every row.
        dataModel.beginInit();
        if (index != -1) {
            this.calculatorEntryAmt(dataModel, index, false);
        } else {
            for (int i = 0; i < dataModel.getEntryRowCount("entry"); ++i) {
                this.calculatorEntryAmt(dataModel, i, false);
            }
        }
        setHeadAmount();
        dataModel.endInit();

        // After endInit the changed entry fields and head totals are pushed to this.view so the
        // form shows them.
        IFormView formView = this.view;
        if (index != -1) {
            String[] entryProps = ENTRY;
            int propCount = entryProps.length;
            for (int k = 0; k < propCount; ++k) {
                String field = entryProps[k];
                formView.updateView(field, index);
            }
        } else {
            for (int i = 0; i < dataModel.getEntryRowCount("entry"); ++i) {
                String [] entryProps = ENTRY;
                int propCount = entryProps.length;
                for (int k = 0; k < propCount; ++k) {
                    String field = entryProps[k];
                    formView.updateView(field, i);
                }
            }
        }

        String [] headProps = HEAD;
        int propCount = headProps.length;

        for (int k = 0; k < propCount; ++k) {
            String field = headProps[k];
            formView.updateView(field);
        }

    }


    private void calculatorEntryAmt(IDataModel dataModel, int index, boolean isbotpPush) {
        boolean includeTax = (Boolean)dataModel.getValue("isincludetax");
        DynamicObject currency = (DynamicObject)dataModel.getValue("currency");
        // If no currency is set, amounts are rounded to 2 decimals; otherwise the currency's
        // amtprecision is used. The base currency follows the same rule.
        int precision = ObjectUtils.isEmpty(currency) ? 2 : currency.getInt("amtprecision");
        DynamicObject basecurrency = (DynamicObject)dataModel.getValue("basecurrency");
        int localprecision = ObjectUtils.isEmpty(basecurrency) ? 2 : basecurrency.getInt("amtprecision");
        BigDecimal rate = (BigDecimal)dataModel.getValue("exchangerate");
        String quotation = (String)dataModel.getValue("quotation");
        // With quotation "1" and a zero rate, quotation "0" is used instead; in resetEntryProp
        // quotation "1" divides by the rate.
        if ("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }

        BigDecimal qty = (BigDecimal)dataModel.getValue("quantity", index);
        BigDecimal taxRate = (BigDecimal)dataModel.getValue("taxrate", index);
        String discountMode = (String)dataModel.getValue("discountmode", index);
        BigDecimal discountRate = (BigDecimal)dataModel.getValue("discountrate", index);
        BigDecimal discountAmt = (BigDecimal)dataModel.getValue("discountamt", index);
        BigDecimal unitPrice = (BigDecimal)dataModel.getValue("price", index);
        IPriceCalculate calculator = null;
        Object priceCalc;
        // Tax-inclusive rows are calculated from the imported e_pricetaxtotal. Other rows are
        // calculated from the unit price. isbotpPush is always false here.
        if (includeTax) {
            BigDecimal pricetaxtotal = (BigDecimal)dataModel.getValue("e_pricetaxtotal", index);
            priceCalc = new PriceTaxTotalCalculator(isbotpPush, unitPrice, BigDecimal.ZERO, qty, pricetaxtotal, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
        } else {
            priceCalc = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
        }

        // Wraps the currency-level calculator to derive base-currency amounts from the rate, local
        // precision and quotation. Its results are written back by resetEntryProp.
        PriceLocalCalculator localCalculator = new PriceLocalCalculator((IPriceCalculate)priceCalc, rate, localprecision, quotation);
        localCalculator.calculate();
        this.resetEntryProp(dataModel, localCalculator, index);
    }

    /**
     * Adds the row values into the head. For example, rows with e_amount 100 and 50.25 give amount
     * 150.25. unmatchamt is set to the same sum as unrelatedamt, and taxbase comes from
     * e_taxlocalamt.
     */
    private void setHeadAmount() {
        IDataModel model = this.model;
        int rowCount = model.getEntryRowCount("entry");
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal amountbase = BigDecimal.ZERO;
        BigDecimal pricetaxtotal = BigDecimal.ZERO;
        BigDecimal unrelatedamt = BigDecimal.ZERO;
        BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxBase = BigDecimal.ZERO;

        for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
            amount = amount.add((BigDecimal)model.getValue("e_amount", rowIndex));
            amountbase = amountbase.add((BigDecimal)model.getValue("e_amountbase", rowIndex));
            pricetaxtotal = pricetaxtotal.add((BigDecimal)model.getValue("e_pricetaxtotal", rowIndex));
            pricetaxtotalbase = pricetaxtotalbase.add((BigDecimal)model.getValue("e_pricetaxtotalbase", rowIndex));
            tax = tax.add((BigDecimal)model.getValue("e_tax", rowIndex));
            taxBase = taxBase.add((BigDecimal)model.getValue("e_taxlocalamt", rowIndex));
            unrelatedamt = unrelatedamt.add((BigDecimal)model.getValue("e_unrelatedamt", rowIndex));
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

    private void resetEntryProp(IDataModel dataModel, PriceLocalCalculator localCalculator, int index) {
        // The unit price and actual prices are always taken from the calculator.
        boolean isFx = (Boolean)dataModel.getValue("isfx");
        BigDecimal priceTaxTotal = localCalculator.getPricetaxtotal();
        dataModel.setValue("price", localCalculator.getUnitprice(), index);
        dataModel.setValue("actprice", localCalculator.getActunitprice(), index);
        dataModel.setValue("actpricetax", localCalculator.getActtaxunitprice(), index);
        BigDecimal e_amount = (BigDecimal)dataModel.getValue("e_amount", index);
        BigDecimal e_tax = (BigDecimal)dataModel.getValue("e_tax", index);
        BigDecimal e_pricetaxtotal = (BigDecimal)dataModel.getValue("e_pricetaxtotal", index);
        // For isfx rows whose amount plus tax already equals the price-tax total, the amount and
        // tax are kept and only the base amount is recomputed. Example: e_amount 100, rate 7.2,
        // precision 2 gives 720.00 under quotation "0" and 13.89 under "1". e_taxlocalamt is not
        // rewritten in this branch.
        if (isFx && e_amount.add(e_tax).compareTo(e_pricetaxtotal) == 0) {
            DynamicObject baseCurrency = (DynamicObject)dataModel.getValue("basecurrency");
            int localPrecision = baseCurrency.getInt("amtprecision");
            BigDecimal exchangeRate = (BigDecimal)dataModel.getValue("exchangerate");
            BigDecimal amountbase = BigDecimal.ZERO;
            if ("1".equals(dataModel.getValue("quotation"))) {
                amountbase = e_amount.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
            } else {
                amountbase = e_amount.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
            }
            dataModel.setValue("e_amountbase", amountbase, index);
        } else {
            // Otherwise the tax, the amount and both local values come from the calculator.
            dataModel.setValue("e_tax", localCalculator.getTax(), index);
            dataModel.setValue("e_taxlocalamt", localCalculator.getTaxlocal(), index);
            dataModel.setValue("e_amount", localCalculator.getAmount(), index);
            dataModel.setValue("e_amountbase", localCalculator.getAmountlocal(), index);
        }
        dataModel.setValue("discountamt", localCalculator.getDiscountamount(), index);
        dataModel.setValue("discountlocalamt", localCalculator.getDiscountamountlocal(), index);
        // The unrelated and unmatched amounts both equal the new price-tax total, and the
        // unmatched quantity equals the quantity, so an imported row starts fully open.
        dataModel.setValue("e_pricetaxtotal", priceTaxTotal, index);
        dataModel.setValue("e_unrelatedamt", priceTaxTotal, index);
        dataModel.setValue("e_unmatchamt", priceTaxTotal, index);
        dataModel.setValue("e_unmatchqty", localCalculator.getQuantity(), index);
        dataModel.setValue("e_pricetaxtotalbase", localCalculator.getPricetaxtotallocal(), index);

    }

    /**
     * 导入时不取源数据值的表头字段
     */
    private final List<String> headRemoveFields() {
        // Eight head fields. quotation is included, so its value comes from createByInit rather
        // than from the file. The capacity argument is only an initial size.
        List<String> headFields = new ArrayList(7);
        headFields.add("pricetaxtotal");
        headFields.add("pricetaxtotalbase");
        headFields.add("amount");
        headFields.add("amountbase");
        headFields.add("tax");
        headFields.add("unrelatedamt");
        headFields.add("unmatchamt");
        headFields.add("quotation");
        return headFields;
    }

    private final List<String> entryRemoveFields() {
        // Six entry fields, all filled by resetEntryProp or the calculators, so imported values
        // for them would be overwritten anyway.
        List<String> entryFields = new ArrayList(2);
        entryFields.add("actprice");
        entryFields.add("actpricetax");
        entryFields.add("e_relatedamt");
        entryFields.add("e_unrelatedamt");
        entryFields.add("e_unmatchamt");
        entryFields.add("e_unmatchqty");
        return entryFields;
    }

}
