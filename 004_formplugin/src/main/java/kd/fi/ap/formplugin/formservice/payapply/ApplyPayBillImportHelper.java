/*
 * Validates and completes rows imported into a payment application bill, whose amounts are
 * converted from a payment currency into a settlement currency. beforeImportData checks the
 * required currencies for new bills, strips computed header and entry keys from the raw source
 * map, and checks each row's apply amount against its payable amount. afterImportData then works
 * on the mapped model. It resolves the settlement organization, confirms that organization's
 * opening setup and sets the rate table and exchange rate. It then fills the purchase and payment
 * organizations, converts each row's amounts, sums them into the header, and marks new bills with
 * a source type. The per-organization InitHelper cache and the init, model and view fields are
 * inherited from AbstractBillImport.
 */
package kd.fi.ap.formplugin.formservice.payapply;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.QuotationHelper;
import kd.fi.arapcommon.impt.AbstractBillImport;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;

/**
 * @Description: 数据导入插件
 */
public class ApplyPayBillImportHelper extends AbstractBillImport {

    /**
     * Built in field initializers, so both constructors get the removal lists without repeating
     * the calls.
     */
    private final List<String> headFields = headRemoveFields(); // 表头字段排除
    private final List<String> entryFields = entryRemoveFields(); //分录字段排除
    private QuotationHelper quotationHelper;

    /**
     * Creates the QuotationHelper lazily on first call.
     */
    private QuotationHelper getQuotationHelper() {
        if (quotationHelper == null) {
            quotationHelper = new QuotationHelper();
        }
        return quotationHelper;
    }

    public ApplyPayBillImportHelper(IDataModel model, IPageCache pageCache) {
        super();
        this.model = model;
        this.pageCache = pageCache;
    }

    public ApplyPayBillImportHelper(IFormView view, IPageCache pageCache) {
        super();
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

        Map<String,Object> sourceDate = e.getSourceData();
        boolean isNew = false;
        String importType = (String) e.getOption().get("importtype");
        // Import type "overridenew", or no import type, counts as new only when the row has no
        // _pkid_. Type "new" always counts as new, and any other type leaves isNew false.
        if ("overridenew".equals(importType) || importType == null) {
            isNew = ObjectUtils.isEmpty(sourceDate.get("_pkid_"));
        } else if ("new".equals(importType)) {
            isNew = true;
        }
        // 校验表头必填项
        if (isNew) {
            // The currency columns are required only for rows judged new; rows that update an
            // existing bill may omit them.
            checkNull("paycurrency", ResManager.loadKDString("付款币种", "ApplyPayBillImportHelper_6", "fi-ap-formplugin"), sourceDate);
            checkNull("settlecurrency", ResManager.loadKDString("结算币", "ApplyPayBillImportHelper_7", "fi-ap-formplugin"), sourceDate);
        }

        // 剔除自动计算字段
        removeNoAssignField(sourceDate,headFields);
        List<Object> entryList = null;
        if (sourceDate.get("entry")!=null){
            entryList = (List) sourceDate.get("entry");
        }
        if (entryList != null){
            // Each row is stripped of computed keys and then checked, with i passed so messages
            // show 1-based row numbers.
            for (int i = 0; i < entryList.size(); i++) {
                Map<String,Object> entry = (Map)entryList.get(i);
                removeNoAssignField(entry,entryFields); // 剔除自动计算字段
                // 校验应付金额与申请金额
                checkApplyandPayAmt(entry,i);
            }
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);

        Map<String,Object> sourceData = e.getSourceData();
        boolean isNew = false;
        String importType = (String) e.getOption().get("importtype");
        // The same new-or-update rule as in beforeImportData; here it decides whether billsrctype
        // is set at the end.
        if ("overridenew".equals(importType) || importType == null) {
            isNew = ObjectUtils.isEmpty(sourceData.get("_pkid_"));
        } else if ("new".equals(importType)) {
            isNew = true;
        }

        DynamicObject settleOrg = (DynamicObject) model.getValue("settleorg");
        DynamicObject applyOrg = (DynamicObject) model.getValue("applyorg");
        // An empty settlement organization falls back to the apply organization only when that
        // organization's fisaccounting flag is set; otherwise processing of the row stops.
        if (ObjectUtils.isEmpty(settleOrg)) {
            if (!ObjectUtils.isEmpty(applyOrg) && applyOrg.getBoolean("fisaccounting")) {
                model.setValue("settleorg",applyOrg.getLong("id"));
                settleOrg = applyOrg;
            }else {
                return;
            }
        }
        // Both organizations must be present; this also lets setOrg read applyorg without a null
        // check.
        if (ObjectUtils.isEmpty(settleOrg) || ObjectUtils.isEmpty(applyOrg)) {
            return;
        }

        // 结算组织
        Long orgPk = (Long)settleOrg.getPkValue();
        // The InitHelper is cached per settlement-organization key and reused for later rows of
        // the same organization.
        init = (InitHelper) initMap.get(orgPk);
        if (ObjectUtils.isEmpty(init)) {
            init = new InitHelper(orgPk, "ap_init");
            initMap.put(orgPk, init);
        }
        if (ObjectUtils.isEmpty(init.getInit())) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("组织“%s”没有进行初始化设置，请维护。", "ApplyPayBillImportHelper_0", "fi-ap-formplugin"), settleOrg.getString("name")));
        }

        init.checkInit();

        DynamicObject payCurrency = (DynamicObject) model.getValue("paycurrency");
        DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
        if (ObjectUtils.isEmpty(payCurrency) || ObjectUtils.isEmpty(settleCurrency)) {
            // The message names the first missing currency: the payment currency if it is empty,
            // otherwise the settlement currency.
            String currencyType = ObjectUtils.isEmpty(payCurrency) ?
                    ResManager.loadKDString("付款币种", "ApplyPayBillImportHelper_6", "fi-ap-formplugin") :
                    ResManager.loadKDString("结算币", "ApplyPayBillImportHelper_7", "fi-ap-formplugin");
            throw new KDBizException(String.format(
                    ResManager.loadKDString("“%s”不能为空。", "ApplyPayBillImportHelper_8", "fi-ap-formplugin"),currencyType));
        }

        // Order matters: createByInit fixes the rate and quotation before setCalculatorAmt
        // converts the rows, and setHeadAmt then sums the converted values.
        createByInit(sourceData);
        setOrg();
        setCalculatorAmt();
        setHeadAmt();

        // 新增的单据设置单据来源类型
        if (isNew) {
            // billsrctype was stripped from the source in beforeImportData, so it is never taken
            // from the file; only new bills get "1".
            model.setValue("billsrctype", "1");
        }
    }

    private void setOrg(){
        DynamicObject applyOrg = (DynamicObject) model.getValue("applyorg");
        long orgId = applyOrg.getLong("id");
        // 采购组织
        if (EmptyUtils.isEmpty(model.getValue("purorg")) && applyOrg.getBoolean("fispurchase")) {
            model.setValue("purorg", orgId);
        }
        // 支付组织
        if (EmptyUtils.isEmpty(model.getValue("payorg")) && applyOrg.getBoolean("fisbankroll")) {
            model.setValue("payorg", orgId);
        }
    }

    /**
     * 申请金额 与 应付金额 关系校验
     * @param entry
     * @param index
     */
    private void  checkApplyandPayAmt(Map entry,int index){
        // Amounts are read from the raw entry map through the inherited getEntryBigDecimal.
        BigDecimal applyAmt = getEntryBigDecimal(entry, "e_applyamount");
        BigDecimal payAmt = getEntryBigDecimal(entry, "e_payamount");
        // 金额未填时不校验
        if (applyAmt == null || payAmt == null) {
            return;
        }
        // 全局配置控制是否允许申请金额为0
        String isNotCheckApplyAmt = StdConfig.get("isnotcheckapplyamt");
        // A zero apply amount is rejected unless the global config isnotcheckapplyamt is exactly
        // "true".
        if (applyAmt.compareTo(BigDecimal.ZERO) == 0 && !"true".equals(isNotCheckApplyAmt)) {
            throw new KDBizException(
                    ResManager.loadKDString("分录第%s行：申请金额不可为0。", "ApplyPayBillImportHelper_1", "fi-ap-formplugin", index + 1));
        }

        // 应付与申请方向一致
        if (applyAmt.multiply(payAmt).compareTo(BigDecimal.ZERO) < 0) {
            throw new KDBizException(
                    ResManager.loadKDString("分录第%s行：应付金额、申请金额需方向相同。", "ApplyPayBillImportHelper_2", "fi-ap-formplugin", index + 1));
        }

        // 申请金额、应付金额 方向一致且申请金额绝对值 不得大于 应付金额
        if (payAmt.compareTo(BigDecimal.ZERO) == 0) {
            return; // 应付金额为0时不校验上限
        }
        // Absolute values are compared, so apply 150 against pay 100 fails, and so does -150
        // against -100. The sign of the pay amount chooses which message is shown.
        if (applyAmt.abs().compareTo(payAmt.abs()) > 0) {
            if (payAmt.compareTo(BigDecimal.ZERO) > 0) {
                throw new KDBizException(
                        ResManager.loadKDString("分录第%s行：申请金额应大于0且小于等于应付金额。", "ApplyPayBillImportHelper_3", "fi-ap-formplugin", index + 1));
            } else {
                throw new KDBizException(
                        ResManager.loadKDString("分录第%s行，申请金额需满足：0＜申请金额≤应付金额。", "ApplyPayBillImportHelper_4", "fi-ap-formplugin", index + 1));
            }
        }
    }

    private void createByInit(Map data) {
        if (ObjectUtils.isEmpty(model.getValue("exratetable"))) {
            model.setValue("exratetable", init.getExrateTable().getPkValue());
        }

        DynamicObject payCurrency = (DynamicObject) model.getValue("paycurrency");
        DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
        // Same currency means rate 1 with quote "0". Otherwise the raw imported exchangerate is
        // passed on, so it can override the looked-up rate.
        if (!ObjectUtils.isEmpty(payCurrency) && !ObjectUtils.isEmpty(settleCurrency)
                && payCurrency.getPkValue().equals(settleCurrency.getPkValue())) {// 同币别
            model.setValue("exchangerate", 1);
            model.setValue("quotation", "0");
        }else {
            Object exchangeRate = data.get("exchangerate");
            // 其他币别按照默认规则取汇率
            getExchangeRate(exchangeRate);
        }

    }

    private void getExchangeRate(Object srcExrate){

        // Both currencies and the rate table must be set: afterImportData has already checked the
        // currencies, and createByInit fills an empty rate table from the init setup.
        DynamicObject srcCurrency = (DynamicObject)model.getValue("paycurrency");
        DynamicObject destCurrency = (DynamicObject)model.getValue("settlecurrency");
        DynamicObject exrateTable = (DynamicObject)model.getValue("exratetable");
        long srcCurrencyId = srcCurrency.getLong("id");
        long destCurrencyId = destCurrency.getLong("id");
        long exrateTableId = exrateTable.getLong("id");
        Date exrateDate = (Date)model.getValue("exratedate");
        // The rate is looked up by rate table, payment currency as source, settlement currency as
        // destination, and exratedate.
        Map<String, Object> exrateMap = BaseDataHelper.getExchangeRateMap(exrateTableId, srcCurrencyId, destCurrencyId, exrateDate);

        // When the lookup returns null, the quotation and rate keep whatever the model already
        // holds.
        if (exrateMap != null) {
            boolean quoteType = (Boolean)exrateMap.get("quoteType");
            // A true quoteType maps to "1", which setCalculatorAmt treats as an indirect quote.
            String quotation = quoteType ? "1" : "0";
            model.setValue("quotation", quotation);

            Object exchangeRate = exrateMap.get("exchangeRate");
            model.setValue("exchangerate", (BigDecimal)exchangeRate);
        }
        // 导入的汇率覆盖默认汇率
        if (!EmptyUtils.isEmpty(srcExrate)) {
            // A non-empty imported rate replaces the looked-up rate, but the quotation from the
            // lookup stays.
            model.setValue("exchangerate", srcExrate);
        }

    }

    private void setCalculatorAmt() {
        // 表头字段
        BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
        String quotation = (String) model.getValue("quotation");
        // A zero rate forces a direct quote, so the rows convert to zero instead of dividing by
        // zero.
        if (BigDecimal.ZERO.compareTo(exchangeRate) == 0) {
            quotation = "0";
        }
        DynamicObject destCurrency = (DynamicObject) model.getValue("settlecurrency");
        // Converted amounts use the settlement currency's amtprecision.
        int localprecision = destCurrency.getInt("amtprecision");
        DynamicObjectCollection entry = this.model.getEntryEntity("entry");
        for (int i = 0; i < entry.size(); i++) {
            BigDecimal entryApplyamount = (BigDecimal) model.getValue("e_applyamount", i);
            BigDecimal entryApprovedamt = (BigDecimal) model.getValue("e_approvedamt", i);
            // A zero approved amount defaults to the apply amount and is written back, so the
            // conversion and header totals use it.
            if (entryApprovedamt.compareTo(BigDecimal.ZERO) == 0) {
                entryApprovedamt = entryApplyamount;
                model.setValue("e_approvedamt", entryApplyamount,i);
            }
            BigDecimal entryAppSeleamount,entryAprSeleamount;

            // 间接
            if ("1".equals(quotation)) {
                // For example, apply 200 at rate 0.5 with precision 2 gives 400.00 for an indirect
                // quote and 100.00 for a direct quote, rounded half up.
                entryAppSeleamount = entryApplyamount.divide(exchangeRate,localprecision, RoundingMode.HALF_UP);
                entryAprSeleamount = entryApprovedamt.divide(exchangeRate,localprecision, RoundingMode.HALF_UP);
            } else {
                entryAppSeleamount = entryApplyamount.multiply(exchangeRate).setScale(localprecision, RoundingMode.HALF_UP);
                entryAprSeleamount= entryApprovedamt.multiply(exchangeRate).setScale(localprecision, RoundingMode.HALF_UP);
            }
            model.setValue("e_appseleamount", entryAppSeleamount, i);
            model.setValue("e_approvedseleamt", entryAprSeleamount, i);
        }

    }

    private void setHeadAmt() {
        // Must run after setCalculatorAmt, because it sums e_appseleamount and e_approvedseleamt,
        // which that method writes.
        DynamicObjectCollection entry = this.model.getEntryEntity("entry");
        BigDecimal applyamount = BigDecimal.ZERO;
        BigDecimal appseleamount = BigDecimal.ZERO;
        BigDecimal approvalamount = BigDecimal.ZERO;
        BigDecimal aprseleamount = BigDecimal.ZERO;
        for (int i = 0; i < entry.size(); i++) {
            applyamount = applyamount.add((BigDecimal) model.getValue("e_applyamount", i));
            appseleamount = appseleamount.add((BigDecimal) model.getValue("e_appseleamount", i));
            approvalamount = approvalamount.add((BigDecimal) model.getValue("e_approvedamt", i));
            aprseleamount = aprseleamount.add((BigDecimal) model.getValue("e_approvedseleamt", i));

            // 默认结算方式
            Object settlementtype = model.getValue("e_settlementtype", i);
            // The default settlement type is filled only for rows that have none and only when the
            // model is not flagged as coming from import.
            if (ObjectUtils.isEmpty(settlementtype) && !((IBillModel)model).isFromImport()) {
                model.setValue("e_settlementtype", kd.fi.ap.helper.BaseDataHelper.getDefaultSettleType(), i);
            }
        }

        // The header totals are the plain sums of the four row amounts.
        model.setValue("applyamount", applyamount);
        model.setValue("appseleamount", appseleamount);
        model.setValue("approvalamount", approvalamount);
        model.setValue("aprseleamount", aprseleamount);
    }

    /**
     * 导入字段映射，计算字段、通过关联自动带出的字段
     */
    private final List<String> headRemoveFields() {
        List<String> headFields = new ArrayList(5);
        // quotation and billsrctype are removed as well, so they come from the rate lookup and the
        // isNew rule instead of the file.
        headFields.add("applyamount");
        headFields.add("appseleamount");
        headFields.add("approvalamount");
        headFields.add("aprseleamount");
        headFields.add("quotation");
        headFields.add("billsrctype");
        return headFields;
    }
    /**
     * 导入分录字段映射，计算字段、通过关联自动带出的字段
     */
    private final List<String> entryRemoveFields() {
        List<String> entryFields = new ArrayList(2);
        // Paid and locked amounts are never taken from the import file.
        entryFields.add("e_paidamt");
        entryFields.add("lockedamt");
        return entryFields;
    }
}
