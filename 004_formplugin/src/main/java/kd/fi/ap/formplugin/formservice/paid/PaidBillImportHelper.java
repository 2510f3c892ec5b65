/*
 * Checks and completes rows imported into a payment bill that depends on an organization's opening
 * setup. Before a row is mapped, beforeImportData validates the raw source map, strips header and
 * entry fields that are computed later, and defaults the payee type. After mapping,
 * afterImportData works on the bound model and requires an organization whose opening setup exists
 * and is not finished. It then fills the base currency, rate table and exchange rate from that
 * setup, defaults the business type, and recomputes each entry's local and unsettled amounts and
 * the header totals, in that order. Each organization's InitHelper is cached in the inherited
 * initMap, and the current one is held in the inherited init field.
 */
package kd.fi.ap.formplugin.formservice.paid;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.QuotationHelper;
import kd.fi.arapcommon.impt.AbstractBillImport;

/**
 * @Description: 数据导入插件
 */
public class PaidBillImportHelper extends AbstractBillImport {

    /**
     * Header keys removed from the raw source map before mapping, because setCalculatorAmt writes
     * these totals itself.
     */
    private final List<String> headFields; // 表头剔除字段
    /**
     * Entry keys removed from every imported row; e_localamt and e_unsettledamt are recomputed for
     * each row after mapping.
     */
    private final List<String> entryFields; // 分录剔除字段
    private QuotationHelper quotationHelper;

    /**
     * Creates the QuotationHelper on first use, so one is built only when a rate lookup is
     * actually needed.
     */
    private QuotationHelper getQuotationHelper() {
        if (quotationHelper == null) {
            quotationHelper = new QuotationHelper();
        }
        return quotationHelper;
    }

    /**
     * The removal lists are built before the model is stored, so both constructors get the same
     * exclusion set; model and pageCache are inherited fields that later steps read.
     */
    public PaidBillImportHelper(IDataModel model, IPageCache pageCache) {
        super();
        headFields = headRemoveFields();
        entryFields = entryRemoveFields();
        this.model = model;
        this.pageCache = pageCache;
    }

    public PaidBillImportHelper(IFormView view, IPageCache pageCache) {
        super();
        headFields = headRemoveFields();
        entryFields = entryRemoveFields();
        this.view = view;
        // The model is taken from the view, so the view must not be null.
        this.model = view.getModel();
        this.pageCache = pageCache;
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        /** 分录追加情况不做后续处理 **/
        String url = RequestContext.get().getClientUrl();
        // Rows appended to an existing bill's entry, detected by "appendentryrows" in the client
        // URL, skip all validation and cleanup here.
        if (!ObjectUtils.isEmpty(url) && url.contains("appendentryrows")) {
            return;
        }
        Map<String, Object> sourceData = e.getSourceData();
        // 字段校验
        Object currency = sourceData.get("currency");
        // Currency is checked on the raw source data before any mapping, so a row without it stops
        // before fields are stripped.
        if (ObjectUtils.isEmpty(currency)) {
            throw new KDBizException(ResManager.loadKDString("“结算币”不能为空。", "PaidBillImportHelper_0", "fi-ap-formplugin"));
        }

        // 剔除自动计算字段
        removeNoAssignField(sourceData, headFields);
        // The payee type is defaulted only when the key is absent or null; an empty string is kept
        // as imported.
        Object payeeType = sourceData.get("payeetype");
        if (payeeType == null) {
            sourceData.put("payeetype", "bd_supplier");
        }
        List<Object> entryList = null;
        if (sourceData.get("entry") != null) {
            entryList = (List) sourceData.get("entry");
        }
        if (entryList != null) {
            // Each row is stripped of computed keys before its payment amount is checked; the
            // message reports i + 1, so the first entry is row 1.
            for (int i = 0; i < entryList.size(); i++) {
                Map<String, Object> entry = (Map) entryList.get(i);
                removeNoAssignField(entry, entryFields); // 剔除自动计算字段
                Object actPayAmt = entry.get("e_actamt");
                if (ObjectUtils.isEmpty(actPayAmt)) {
                    throw new KDBizException(
                            String.format(
                                    ResManager.loadKDString("分录第%1$s行，“付款金额”不能为空。",
                                            "PaidBillImportHelper_1",
                                            "fi-ap-formplugin" , new Object[0]), i + 1));
                }
            }
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);

        /** 分录追加情况不做后续处理 **/
        String url = RequestContext.get().getClientUrl();
        // Appended entry rows skip post-processing here too, as they do in beforeImportData.
        if (!ObjectUtils.isEmpty(url) && url.contains("appendentryrows")) {
            return;
        }
        Map<String, Object> sourceData = e.getSourceData();

        boolean isNew = false;
        String importType = (String) e.getOption().get("importtype");
        if ("overridenew".equals(importType) || importType == null) {
            isNew = ObjectUtils.isEmpty(sourceData.get("_pkid_"));
        } else if ("new".equals(importType)) {
            isNew = true;
        }

        DynamicObject org = (DynamicObject) model.getValue("org");
        // Without an organization, post-processing ends silently and rates and amounts are left as
        // mapped.
        if (ObjectUtils.isEmpty(org)) {
            return;
        }

        // 组织
        Long orgPk = (Long) org.getPkValue();
        // The InitHelper is reused across rows with the same organization key, so the setup is
        // built only once per organization.
        init = (InitHelper) initMap.get(orgPk);
        if (ObjectUtils.isEmpty(init)) {
            init = new InitHelper(orgPk, "ap_init");
            initMap.put(orgPk, init);
        }
        if (ObjectUtils.isEmpty(init.getInit())) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("组织“%s”没有进行初始化设置，请维护。", "PaidBillImportHelper_2", "fi-ap-formplugin"),
                    org.getString("name")));
        }

        // 校验期初
        init.checkInit();
        // Opening bills can be imported only while the organization's initialization is still
        // open.
        if (init.isFinishInit()) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("组织“%s”已结束初始化，无法导入期初单据。", "PaidBillImportHelper_3", "fi-ap-formplugin"),
                    org.getString("name")));
        }

        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (ObjectUtils.isEmpty(currency)) {
            throw new KDBizException(ResManager.loadKDString("“结算币”不能为空。", "PaidBillImportHelper_0", "fi-ap-formplugin"));
        }

        // Order matters: createByInit sets basecurrency and exchangerate, which setCalculatorAmt
        // then reads for precision and conversion.
        createByInit();
        createDefaultField();
        setCalculatorAmt();
    }

    private void createByInit() {

        DynamicObject baseCurrency = init.getStandardCurrency();
        model.setValue("basecurrency", baseCurrency);
        if (ObjectUtils.isEmpty(model.getValue("exratetable"))) {
            model.setValue("exratetable", init.getExrateTable().getPkValue());
        }

        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // When the bill currency equals the base currency, the quote is forced to "0" with rate 1.
        // Otherwise a rate is fetched only when the current rate is zero, so an imported non-zero
        // rate is kept.
        if (!ObjectUtils.isEmpty(currency) && !ObjectUtils.isEmpty(baseCurrency)
                && currency.getPkValue().equals(baseCurrency.getPkValue())) {
            model.setValue("quotation", "0");
            model.setValue("exchangerate", BigDecimal.ONE);
        } else {
            if (BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("exchangerate")) == 0) {
                getQuotationHelper().getExchangeRate4Import(model);
            }
        }

    }

    private void createDefaultField() {
        Object biztype = model.getValue("biztype");
        if (biztype == null) {
            // Business type "10" is the default when none was imported.
            model.setValue("biztype", "10");
        }
    }

    private void setCalculatorAmt() {
        // 精度
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        // Amount precision falls back to 2 decimals when there is no base currency.
        int precision = 2;
        if (baseCurrency != null) {
            precision = baseCurrency.getInt("amtprecision");
        }
        // 表头字段
        BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
        String quotation = (String) model.getValue("quotation");
        // A zero rate under quote "1" would mean dividing by zero, so it is treated as a direct
        // quote, and the local amounts become zero.
        if ("1".equals(quotation) && BigDecimal.ZERO.compareTo(exchangeRate) == 0) {
            quotation = "0";
        }

        // 表头汇总字段
        BigDecimal actPayAmt = BigDecimal.ZERO;  // 付款金额合计
        BigDecimal localAmt = BigDecimal.ZERO;   // 本位币金额合计

        int count = model.getEntryRowCount("entry");
        for (int i = 0; i < count; i++) {
            BigDecimal entryActAmt = (BigDecimal) model.getValue("e_actamt", i);
            BigDecimal entryLocalAmt;

            // 分录未结算金额 = 付款金额
            if ("1".equals(quotation)) {// 间接
                // Rounding mode 4 is BigDecimal.ROUND_HALF_UP. For example, 100 at indirect rate 8
                // with precision 2 gives 12.50, and at direct rate 7.1 it gives 710.00.
                entryLocalAmt = entryActAmt.divide(exchangeRate, precision, 4);
            } else {// 直接
                entryLocalAmt = entryActAmt.multiply(exchangeRate).setScale(precision, 4);
            }

            model.setValue("e_localamt", entryLocalAmt, i);
            // The unsettled amount is set to the raw payment amount, not the converted one.
            model.setValue("e_unsettledamt", entryActAmt, i);

            localAmt = localAmt.add(entryLocalAmt);
            actPayAmt = actPayAmt.add(entryActAmt);
        }
        // The header totals are sums of the row values just written, so they match the entries
        // after import.
        model.setValue("actpayamt", actPayAmt);
        model.setValue("localamt", localAmt);
    }

    /**
     * 导入字段映射，计算字段、通过关联自动带出的字段
     */
    private final List<String> headRemoveFields() {
        List<String> headFields = new ArrayList(2);
        headFields.add("actpayamt");
        headFields.add("localamt");
        return headFields;
    }

    /**
     * 导入分录字段映射，计算字段
     */
    private final List<String> entryRemoveFields() {
        List<String> entryFields = new ArrayList(5);
        entryFields.add("e_localamt");
        entryFields.add("e_settledamt");
        entryFields.add("e_unsettledamt");
        return entryFields;
    }
}
