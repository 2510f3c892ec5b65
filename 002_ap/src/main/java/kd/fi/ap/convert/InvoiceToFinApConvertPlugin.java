/*
 * Completes financial payable bills converted from received invoices (ap_invoice) or purchase
 * orders. afterConvert gathers the target bills and refuses the whole batch when
 * ReplaceInvoiceHelper reports any source invoice still on the way. prepareData then batch-loads
 * org init data, line-type switches, suppliers, source invoices, upstream business bills, default
 * biz and line types and split schemes into instance fields. A first pass over the bills fills
 * head fields, recalculates detail rows and sets invoice-row tax rates; a second pass sums detail
 * amounts into the head, builds payment plan rows and sets the head due date. In push-and-save
 * mode detail rows are gathered per bill id in detailEntriesCache during the first pass and read
 * back in the second, and the stored bill with that id is also rewritten and saved.
 */
package kd.fi.ap.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.plugin.ArApConvert.AsstactConvertHelper;
import kd.bos.ext.fi.plugin.ArApConvert.InitServiceHelper;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.ApPlanSplitAndBuilder;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.ConditionServiceHelper;
import kd.bos.ext.fi.util.QueryUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.arapcommon.business.price.AbstractPriceCalculator;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.convert.InitConvertHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.LineTypeHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;

/**
 * 由收票单生成财务应付单的插件
 *
 */
public class InvoiceToFinApConvertPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(InvoiceToFinApConvertPlugin.class);

    /**
     * Initialisation records of the target orgs keyed by org id, filled in prepareData and used
     * both for checkOrgInit and for the head date and initial values.
     */
    private Map<Long, DynamicObject> orgInitMap;
    /**
     * Per org id the app parameter ap_025; setHeadValue casts each value to Boolean and, when
     * true, sets the head biz type from the bill type defaults.
     */
    private Map<Long, Object> orgIsEnableLineTypeMap;
    /**
     * Split schemes for ap_finapbill loaded once per conversion; setPlanEntryValue matches one of
     * them per bill.
     */
    private DynamicObject[] needMatchSplitSchemes;
    /**
     * Suppliers keyed by id, covering each bill's counterparty and the suppliers of source
     * purchase orders whose bills had no counterparty; only the fields listed in prepareData are
     * loaded.
     */
    private Map<Object, DynamicObject> supplierMap;
    /**
     * Source purchase order id to its supplier, used to fill an empty counterparty when the source
     * bill type is pm_purorderbill.
     */
    private final Map<Long, DynamicObject> purOrderBillIdToSupplierMap = new HashMap<>(1);
    /**
     * Bill type id to a single-entry map from its default biz type to that biz type's default line
     * type; the key is null when the bill type has no default biz type.
     */
    private final Map<Long, Map<DynamicObject, DynamicObject>> billTypeToBizTypeMap = new HashMap<>(1);
    /**
     * Source invoice id to the ids of linked upstream ap_busbill bills; an invoice absent from
     * this map is treated as generating the bill on its own.
     */
    private Map<Long, List<Long>> invoiceIdToBusIdsMap;
    /**
     * Invoices named in invoice rows, keyed by id, loaded with only price-tax total, amount and
     * entry tax rates.
     */
    private Map<Long, DynamicObject> invoiceBillMap;
    /**
     * Supplies the unit conversion rate for detail rows that carry none.
     */
    private final QueryUtil queryUtil = new QueryUtil();
    // 推单并保存时缓存应付单的明细分录
    // key 应付单id
    // value 明细分录 list
    private final Map<Long, List<DynamicObject>> detailEntriesCache = new HashMap<>(1);

    /**
     * Runs before conversion and stops a pull (Draw) from the payable side, with a message telling
     * the user to confirm payables from the invoice instead.
     */
    @Override
    public void initVariable(InitVariableEventArgs e) {
        // 不支持从后往前拉单
        if ("Draw".equals(getOpType().name())) {
            throw new KDBizException(ResManager.loadKDString("不支持上拉收票单。若需根据收票单下推应付，请从收票单确认应付。",
                    "InvoiceToFinApConvertPlugin_0", "fi-ap-common", new Object[0]));
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        logger.info("InvoiceToFinApConvertPlugin.afterConvert start");
        // 目标对象实体
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only data entities of the target main type are taken; their order drives both processing
        // passes below.
        ExtendedDataEntity[] extendEntites = entitySet.FindByEntityKey(getTgtMainType().getExtendName());
        List<DynamicObject> entities = new ArrayList<>(extendEntites.length);
        // 收票单ids
        List<Long> invoiceIds = new ArrayList<>(32);
        // Source ids and orgs are collected for the on-the-way check; sourcebillid is added for
        // every bill, whatever its source type.
        Set<Long> orgIds = new HashSet<>(8);
        for (ExtendedDataEntity extendEntity : extendEntites) {
            DynamicObject dataEntity = extendEntity.getDataEntity();
            entities.add(dataEntity);
            invoiceIds.add(dataEntity.getLong("sourcebillid"));
            orgIds.add(dataEntity.getLong("org.id"));
        }
        // A non-empty result aborts the whole batch before any field is changed; the message lists
        // the conditions an invoice must meet, among them audited status, a non-zero unlinked
        // amount and no unaudited exchange request.
        Map<Long, Set<Long>> onTheWayInvoiceIdsMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_invoice", orgIds, invoiceIds);
        if (!onTheWayInvoiceIdsMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("收票单满足以下条件时才允许确认应付："
                    + "1.单据状态为\"已审核\"；2.未关联金额不为0；3.不是从应付、付款申请单采集而来；4.业务来源为空；5.未关联非审核态的换票申请；6.发票状态只有为空和正常的才能下推。",
                    "InvoiceToFinApConvertPlugin_1", "fi-ap-common", new Object[0]));
        }
        // Must run before the loops below, which read the maps it fills without loading anything
        // themselves.
        prepareData(entities);
        // Fills payee bank number and bank from the counterparty; it runs before setHeadValue, so
        // it sees the counterparty as converted, before a purchase-order supplier is filled in.
        AsstactConvertHelper.setAccountBankField(extendEntites, "", "asstacttype", "asstact", "payeebanknum", "bebank");
        for (DynamicObject finApBill : entities) {
            DynamicObject org = finApBill.getDynamicObject("org");
            // Bills without an org are left out of this pass; setHeadValue reads the org id
            // without a null check.
            if (ObjectUtils.isEmpty(org)) {
                continue;
            }
            // The org is checked against its loaded init data before any field of its bill is
            // written.
            InitServiceHelper.checkOrgInit(org, orgInitMap, false);
            // Head values come first because calculateDetailEntry and setDetailEntryOtherValue
            // read head fields such as exchangerate and asstact that setHeadValue may fill.
            this.setHeadValue(finApBill);
            this.setDetailEntryValue(finApBill);
            this.setInvoiceEntryValue(finApBill);
        }
        // The second pass starts only after every bill has been through the first, so in
        // push-and-save mode the cache already holds all rows gathered for each id before they are
        // summed and split into plan rows.
        for (DynamicObject finApBill : entities) {
            this.setHeadAmtValue(finApBill);
            this.setPlanEntryValue(finApBill);
        }
        // Book date and tax deduction handling run once for the whole batch, after amounts and
        // plans are final.
        BookDateHelper.setBookDate(entities.toArray(new DynamicObject[0]), false);
        InvoiceHelper.updateFinTaxDeductionLogic(entities.toArray(new DynamicObject[0]), false);

        logger.info("InvoiceToFinApConvertPlugin.afterConvert end");
    }

    /**
     * 准备数据
     * @param entities 财务应付单
     */
    private void prepareData(List<DynamicObject> entities) {
        logger.info("InvoiceToFinApConvertPlugin.prepareData start");
        Set<Long> orgIds = new HashSet<>(1);
        Set<Long> asstactIdSet = new HashSet<>(entities.size());
        Set<Long> srcPurOrderBillIds = new HashSet<>(1);
        Set<Long> invoiceIds = new HashSet<>(entities.size());
        Set<Long> srcInvSet = new HashSet<>(1);
        Set<Long> billTypeIds = new HashSet<>(1);
        for (DynamicObject entity : entities) {
            long orgId = entity.getLong("org.id");
            // Org id 0 means no org and is not queried.
            if (orgId != 0) {
                orgIds.add(orgId);
            }
            DynamicObject asstact = entity.getDynamicObject("asstact");
            String srcBillType = entity.getString("sourcebilltype");
            // Purchase-order bills without a counterparty take theirs from the order, so the order
            // ids are gathered to load those suppliers as well.
            if (asstact == null) {
                if ("pm_purorderbill".equals(srcBillType)) {
                    srcPurOrderBillIds.add(entity.getLong("sourcebillid"));
                }
            } else {
                asstactIdSet.add(asstact.getLong("id"));
            }
            // Invoice ids come from the invoice rows, not from the source id, so one bill can
            // reference several invoices.
            for (DynamicObject invRow : entity.getDynamicObjectCollection("inventry")) {
                invoiceIds.add(invRow.getLong("invid"));
            }
            // Only invoice-sourced bills are checked for upstream business bills.
            if ("ap_invoice".equals(srcBillType)) {
                srcInvSet.add(entity.getLong("sourcebillid"));
            }
            billTypeIds.add(entity.getLong("billtypeid.id"));
        }
        orgInitMap = InitServiceHelper.loadInitInfos(orgIds, false);
        orgIsEnableLineTypeMap = SystemParameterHelper.batchGetAppParameter(Boolean.FALSE, new ArrayList<>(orgIds), "ap_025");
        // 查询采购订单供应商
        if (!srcPurOrderBillIds.isEmpty()) {
            // Order suppliers are added to asstactIdSet so the supplier load below covers them
            // too.
            Map<Object, DynamicObject> purOrderBillMap = BusinessDataServiceHelper.loadFromCache("pm_purorderbill",
                    "id,supplier", new QFilter[]{
                            new QFilter("id", "in", srcPurOrderBillIds)});
            for (DynamicObject purOrderBill : purOrderBillMap.values()) {
                asstactIdSet.add(purOrderBill.getLong("supplier.id"));
                purOrderBillIdToSupplierMap.put(purOrderBill.getLong("id"), purOrderBill.getDynamicObject("supplier"));
            }
        }
        // Loaded with bank rows and the delivery, invoice and receiving suppliers used later on
        // the head and detail rows.
        supplierMap = BusinessDataServiceHelper
                .loadFromCache("bd_supplier",
                        "deliversupplierid,invoicesupplierid,receivingsupplierid,paymentcurrency, entry_bank.bankaccount, entry_bank.bank, entry_bank.isdefault_bank",
                        new QFilter[]{new QFilter("id", "in", asstactIdSet)});
        DynamicObject[] apInvoices = BusinessDataServiceHelper.load("ap_invoice",
                "pricetaxtotal,entry.taxrate,amount", new QFilter[]{new QFilter("id", "in", invoiceIds)});
        // Indexes the loaded invoices by id for setInvoiceEntryValue.
        invoiceBillMap = Arrays.stream(apInvoices).collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill));
        // Upstream ap_busbill ids per source invoice, which tell invoice-only bills apart from
        // those with a business bill upstream.
        invoiceIdToBusIdsMap = BOTPHelper.loadNearUpBillIds("ap_invoice", "ap_busbill",
                srcInvSet.toArray(new Long[0]));
        for (Long billTypeId : billTypeIds) {
            Map<DynamicObject, DynamicObject> paramMap = new HashMap<>(1);
            DynamicObject bizType = LineTypeHelper.getDefaultBizType(billTypeId);
            // Without a default biz type the line type is looked up with id 0 and the map entry
            // keeps a null key.
            long bizTypeId = bizType == null ? 0L : bizType.getLong("id");
            DynamicObject lineType = LineTypeHelper.getDefaultLineType(bizTypeId);
            paramMap.put(bizType, lineType);
            billTypeToBizTypeMap.put(billTypeId, paramMap);
        }

        needMatchSplitSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes("ap_finapbill");

        logger.info("InvoiceToFinApConvertPlugin.prepareData end");
    }

    /**
     * 设置单头字段
     *
     * @param finApBill 财务应付单
     */
    private void setHeadValue(DynamicObject finApBill) {
        logger.info("InvoiceToFinApConvertPlugin.setHeadValue start");
        DynamicObject org = finApBill.getDynamicObject("org");
        // The business date is set from the org init data and the conversion rule before initial
        // values are applied.
        InitServiceHelper.setBizDate(finApBill, orgInitMap.get(org.getLong("id")), this.getRule());
        // Tells setInitValue whether the conversion rule already maps exchangerate.
        boolean isSettingForExchange = BOTPHelper.ruleIsSetting(this.getRule(), false, "exchangerate");
        InitServiceHelper.setInitValue(finApBill, orgInitMap.get(org.getLong("id")), isSettingForExchange); // 特殊处理汇率
        // 付款组织不是资金组织时清空
        DynamicObject payorg = finApBill.getDynamicObject("payorg");
        if (!ObjectUtils.isEmpty(payorg) && !payorg.getBoolean("fisbankroll")) {
            finApBill.set("payorg", null);
        }

        // 到期日计算日期为空时取默认值
        Date termsDate = finApBill.getDate("termsdate");
        if (termsDate == null) {
            // ConditionServiceHelper derives the basic date from the bill itself, so it sees the
            // head values set above.
            Date basicDate = ConditionServiceHelper.getBasicDate(finApBill);
            finApBill.set("termsdate", basicDate);
        }

        // 仅由收票单生成（收票单无上游暂估应付单）时，收货供应商取往来供应商的收货供应商
        Long asstactId = finApBill.getLong("asstact.id");
        DynamicObject supplier = supplierMap.get(asstactId);
        Long invId = finApBill.getLong("sourcebillid");
        List<Long> busIds = invoiceIdToBusIdsMap.get(invId);
        // busIds is null when the invoice has no entry in invoiceIdToBusIdsMap; a bill whose
        // source is not ap_invoice never counts as invoice-only.
        boolean isOnlyFromInv = busIds == null && "ap_invoice".equals(finApBill.getString("sourcebilltype"));
        if (supplier != null && isOnlyFromInv) {
            DynamicObject recSupplierId = supplier.getDynamicObject("receivingsupplierid");
            // The value is copied as is, so an empty receiving supplier on the supplier clears the
            // bill's field.
            finApBill.set("receivingsupplierid", recSupplierId);
        }

        // 源单为采购订单且往来单位为空时，往来单位取采购订单供应商
        DynamicObject asstact = finApBill.getDynamicObject("asstact");
        if (asstact == null && "pm_purorderbill".equals(finApBill.getString("sourcebilltype"))) {
            // Looked up by source order id in the map built in prepareData.
            asstact = purOrderBillIdToSupplierMap.get(finApBill.getLong("sourcebillid"));

            finApBill.set("asstact", asstact);
        }
        // 结算币别为空时：往来单位不是供应商则取单据币别；是供应商则取其付款币别，没有付款币别时取单据币别
        String asstactType = finApBill.getString("asstacttype");
        // Example: with an empty payment currency, a counterparty type other than bd_supplier gets
        // the bill currency, and a bd_supplier counterparty gets its supplier's payment currency
        // or, lacking one, the bill currency; a payment currency already set is never changed.
        if (ObjectUtils.isEmpty(finApBill.get("paymentcurrency")) && !"bd_supplier".equals(asstactType)) {
            finApBill.set("paymentcurrency", finApBill.getDynamicObject("currency"));
        } else if (asstact != null) {
            // The supplier map is indexed again with the counterparty as it stands after the
            // purchase-order step.
            supplier = supplierMap.get(asstact.getLong("id"));
            if (ObjectUtils.isEmpty(finApBill.get("paymentcurrency"))) {
                DynamicObject paymentCurrency = supplier.getDynamicObject("paymentcurrency");
                if (ObjectUtils.isEmpty(paymentCurrency)) {
                    finApBill.set("paymentcurrency", finApBill.getDynamicObject("currency"));
                } else {
                    finApBill.set("paymentcurrency", paymentCurrency);
                }
            }
        }
        Boolean isEnableLineType = (Boolean) orgIsEnableLineTypeMap.get(org.getLong("id"));
        // 启用分录类型时，单头业务类型取单据类型的默认业务类型
        // 只有一项，直接取一项
        if (isEnableLineType) {
            long billTypeId = finApBill.getLong("billtypeid.id");
            Map<DynamicObject, DynamicObject> bizTypeToLineType = billTypeToBizTypeMap.get(billTypeId);
            if (bizTypeToLineType != null) {
                for (Map.Entry<DynamicObject, DynamicObject> entry : bizTypeToLineType.entrySet()) {
                    // A null key from prepareData sets the biz type to empty.
                    finApBill.set("biztype", entry.getKey());
                }
            }
        }
        logger.info("InvoiceToFinApConvertPlugin.setHeadValue end");
    }

    /**
     * 设置明细分录
     *
     * @param finApBill 财务应付单
     */
    private void setDetailEntryValue(DynamicObject finApBill) {
        logger.info("InvoiceToFinApConvertPlugin.setDetailEntryValue start");
        // 金额及数量
        this.calculateDetailEntry(finApBill);

        // 其他字段
        this.setDetailEntryOtherValue(finApBill);
        // 推单并保存，缓存应付单明细分录信息
        if (this.isPushAndSave(finApBill)) {
            // In push-and-save mode several target objects can share one bill id; the first
            // creates the cache list and later ones append their rows, keeping processing order.
            List<DynamicObject> detailEntries = detailEntriesCache.get(finApBill.getLong("id"));
            if (detailEntries == null) {
                // Copying into a new list keeps later appends out of the bill's own collection.
                List<DynamicObject> finArDetailEntries = new ArrayList<>(8);
                finArDetailEntries.addAll(finApBill.getDynamicObjectCollection("detailentry"));
                detailEntriesCache.put(finApBill.getLong("id"), finArDetailEntries);
            } else {
                detailEntries.addAll(finApBill.getDynamicObjectCollection("detailentry"));
            }
        }
        logger.info("InvoiceToFinApConvertPlugin.setDetailEntryValue end");
    }

    /**
     * 设置发票分录税率
     *
     * @param finApBill 财务应付单
     */
    private void setInvoiceEntryValue(DynamicObject finApBill) {
        logger.info("InvoiceToFinApConvertPlugin.setInvoiceEntryValue start");
        for (DynamicObject invRow : finApBill.getDynamicObjectCollection("inventry")) {
            // Uses the invoice loaded in prepareData for the row's invid; InvoiceCollectHelper
            // derives the rate from that invoice as loaded, which carries only price-tax total,
            // amount and entry tax rates.
            DynamicObject invoice = invoiceBillMap.get(invRow.getLong("invid"));
            invRow.set("i_taxrate", InvoiceCollectHelper.calculateTaxRate(invoice));
        }
        logger.info("InvoiceToFinApConvertPlugin.setInvoiceEntryValue end");
    }

    /**
     * 汇总明细分录金额到单头
     *
     * @param finApBill 财务应付单
     */
    private void setHeadAmtValue(DynamicObject finApBill) {
        logger.info("InvoiceToFinApConvertPlugin.setHeadAmtValue start");
        BigDecimal priceTaxTotal = BigDecimal.ZERO;
        BigDecimal priceTaxTotalBase = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal amountBase = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxLocAmt = BigDecimal.ZERO;
        BigDecimal adjustamt = BigDecimal.ZERO;
        BigDecimal adjustamtlocal = BigDecimal.ZERO;
        BigDecimal unInvoiceAmt = BigDecimal.ZERO;
        List<DynamicObject> detailEntries;
        // In push-and-save mode the sums run over all cached rows for the id, so objects sharing
        // an id all get the same totals.
        if (this.isPushAndSave(finApBill)) {
            detailEntries = detailEntriesCache.get(finApBill.getLong("id"));
        } else {
            detailEntries = finApBill.getDynamicObjectCollection("detailentry");
        }
        // Each listed row field must hold a value, since BigDecimal.add rejects null.
        for (DynamicObject detailEntry : detailEntries) {
            priceTaxTotal = priceTaxTotal.add(detailEntry.getBigDecimal("e_pricetaxtotal"));
            priceTaxTotalBase = priceTaxTotalBase.add(detailEntry.getBigDecimal("e_pricetaxtotalbase"));
            amount = amount.add(detailEntry.getBigDecimal("e_amount"));
            amountBase = amountBase.add(detailEntry.getBigDecimal("e_amountbase"));
            tax = tax.add(detailEntry.getBigDecimal("e_tax"));
            taxLocAmt = taxLocAmt.add(detailEntry.getBigDecimal("e_taxlocalamt"));
            adjustamt = adjustamt.add(detailEntry.getBigDecimal("e_adjustamount"));
            adjustamtlocal = adjustamtlocal.add(detailEntry.getBigDecimal("e_adjustlocalamt"));
            unInvoiceAmt = unInvoiceAmt.add(detailEntry.getBigDecimal("e_uninvoicedamt"));
        }
        // Example: rows with e_pricetaxtotal 113 and 226 and e_amount 100 and 200 give a head
        // price-tax total of 339 and an amount of 300; unsettleamount then starts at 339 and
        // unverifyamount at 300.
        finApBill.set("pricetaxtotal", priceTaxTotal);
        finApBill.set("pricetaxtotalbase", priceTaxTotalBase);
        finApBill.set("amount", amount);
        finApBill.set("amountbase", amountBase);
        finApBill.set("tax", tax);
        finApBill.set("taxlocamt", taxLocAmt);
        finApBill.set("uninvoicedamt", unInvoiceAmt);
        finApBill.set("unverifyamount", amount);
        finApBill.set("unsettleamount", priceTaxTotal);
        finApBill.set("unsettleamountbase", priceTaxTotalBase);
        finApBill.set("adjustamount", adjustamt);
        finApBill.set("adjustlocalamt", adjustamtlocal);
        logger.info("InvoiceToFinApConvertPlugin.setHeadAmtValue end");
    }

    /**
     * 设置付款计划分录，按匹配的拆分方案生成付款计划分录
     *
     * @param finApBill 财务应付单
     */
    private void setPlanEntryValue(DynamicObject finApBill) {
        logger.info("InvoiceToFinApConvertPlugin.setPlanEntryValue start");
        // One scheme is matched from those loaded in prepareData and kept on the head in
        // splitscheme before plan rows are built.
        DynamicObject matchSplitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finApBill, needMatchSplitSchemes);
        finApBill.set("splitscheme", matchSplitScheme);
        // Push-and-save bills also go through the stored bill with the same id; other bills are
        // split straight from their own detail rows.
        if (this.isPushAndSave(finApBill)) {
            this.calculatePlanEntryByPushAndSave(finApBill, matchSplitScheme);
        } else {
            ApPlanSplitAndBuilder.splitAndBuild(finApBill, matchSplitScheme);
        }
        // The due date is set after plan rows exist, since it depends on their planned dates.
        this.setHeadDueDate(finApBill);

        logger.info("InvoiceToFinApConvertPlugin.setPlanEntryValue end");
    }

    /**
     * 推单并保存时生成付款计划，并回写明细分录的拆分维度
     *
     * @param finApBill        财务应付单
     * @param matchSplitScheme 匹配的拆分方案
     */
    private void calculatePlanEntryByPushAndSave(DynamicObject finApBill, DynamicObject matchSplitScheme) {
        // Loads the stored bill with the same id, fetching only split dimension ids and plan entry
        // ids.
        DynamicObject[] dbFinApBills = BusinessDataServiceHelper.load("ap_finapbill",
                "e_splitdimensionid,planentity.id", new QFilter[]{new QFilter("id", "=", finApBill.getLong("id"))});
        // When nothing is stored yet, the bill is split as in the normal path.
        if (dbFinApBills == null || dbFinApBills.length == 0) {
            ApPlanSplitAndBuilder.splitAndBuild(finApBill, matchSplitScheme);
            return;
        }
        DynamicObject dbFinApBill = dbFinApBills[0];
        List<DynamicObject> detailEntries = detailEntriesCache.get(finApBill.getLong("id"));
        // The split runs over every cached row for this id and returns split dimension ids keyed
        // by row index across that list.
        Map<Integer, Integer> detailEntryIndexToSplitDimensionId = ApPlanSplitAndBuilder.splitAndBuildByPushAndSave(
                finApBill, detailEntries, matchSplitScheme);
        DynamicObjectCollection dbDetailEntries = dbFinApBill.getDynamicObjectCollection("detailentry");
        DynamicObjectCollection curDetailEntries = finApBill.getDynamicObjectCollection("detailentry");
        int dbDetailEntrySize = dbDetailEntries.size();
        // Stored rows take keys from 0 and the current bill's rows continue after them. Example: 3
        // stored rows and 2 current rows read keys 0, 1, 2 and then 3, 4; an index without a key
        // sets null.
        for (int i = 0; i < dbDetailEntrySize; i++) {
            DynamicObject dbDetailEntry = dbDetailEntries.get(i);
            dbDetailEntry.set("e_splitdimensionid", detailEntryIndexToSplitDimensionId.get(i));
        }
        int curDetailEntrySize = curDetailEntries.size();
        for (int i = 0; i < curDetailEntrySize; i++) {
            DynamicObject curDetailEntry = curDetailEntries.get(i);
            curDetailEntry.set("e_splitdimensionid", detailEntryIndexToSplitDimensionId.get(i + dbDetailEntrySize));
        }
        // 清空数据库单据的付款计划分录后保存
        DynamicObjectCollection dbPlanEntries = dbFinApBill.getDynamicObjectCollection("planentity");
        dbPlanEntries.clear();
        // One save writes both the stored bill's updated split dimensions and its emptied plan
        // rows, during conversion.
        SaveServiceHelper.save(new DynamicObject[]{dbFinApBill});
    }

    /**
     * 设置单头到期日，取付款计划行上最大的计划到期日期
     *
     * @param finApBill 财务应付单
     */
    private void setHeadDueDate(DynamicObject finApBill) {
        // Starts from the head due date already on the bill, so a later head date is kept even
        // when every plan date is earlier, and a bill without plan rows keeps its date.
        Date planMaxDuedate = finApBill.getDate("duedate");
        DynamicObjectCollection planEntries = finApBill.getDynamicObjectCollection("planentity");
        for (DynamicObject planEntry : planEntries) {
            Date planEntryDueDate = planEntry.getDate("planduedate");
            // Example: with no head date and plan dates of the 10th and the 20th the head gets the
            // 20th; a null first plan date keeps the value null until a non-null date is met.
            if (planMaxDuedate == null) {
                planMaxDuedate = planEntryDueDate;
                continue;
            }
            if (planEntryDueDate != null) {
                planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
            }
        }
        finApBill.set("duedate", planMaxDuedate);
    }

    /**
     * 设置明细分录其他字段
     *
     * @param finApBill 财务应付单
     */
    private void setDetailEntryOtherValue(DynamicObject finApBill) {
        long billTypeId = finApBill.getLong("billtypeid.id");
        Map<DynamicObject, DynamicObject> bizTypeToLineType = billTypeToBizTypeMap.get(billTypeId);
        Long asstactId = finApBill.getLong("asstact.id");
        DynamicObject supplier = supplierMap.get(asstactId);
        Long invId = finApBill.getLong("sourcebillid");
        List<Long> busIds = invoiceIdToBusIdsMap.get(invId);
        // Same invoice-only test as in setHeadValue, evaluated once per bill before looping over
        // rows.
        boolean isOnlyFromInv = busIds == null && "ap_invoice".equals(finApBill.getString("sourcebilltype"));

        DynamicObjectCollection detailEntries = finApBill.getDynamicObjectCollection("detailentry");
        for (DynamicObject detailEntry : detailEntries) {
            // 仅由收票单生成时，明细的发票供应商和发货供应商取往来供应商上对应的供应商
            if (supplier != null && isOnlyFromInv) {
                DynamicObject invSupplierid = supplier.getDynamicObject("invoicesupplierid");
                DynamicObject delSupplierid = supplier.getDynamicObject("deliversupplierid");

                // Invoice and delivery suppliers are copied as is, so an empty field on the
                // supplier clears the row value.
                detailEntry.set("e_invoicesupplierid", invSupplierid);
                detailEntry.set("e_deliversupplierid", delSupplierid);
            }
            // 分录类型为空时取默认业务类型的默认分录类型
            // 只有一项，直接取一项
            if (bizTypeToLineType != null) {
                for (Map.Entry<DynamicObject, DynamicObject> bizTypeToLineTypeEntrySet : bizTypeToLineType.entrySet()) {
                    DynamicObject lineType = detailEntry.getDynamicObject("linetype");
                    // Only rows whose line type is empty are filled; a mapped line type stays.
                    if (ObjectUtils.isEmpty(lineType)) {
                        detailEntry.set("linetype", bizTypeToLineTypeEntrySet.getValue());
                    }
                }
            }
        }
    }

    /**
     * 计算明细分录金额及数量
     *
     * @param finApBill 财务应付单
     */
    private void calculateDetailEntry(DynamicObject finApBill) {
        // Head values are read once: tax inclusion picks the price calculator, the two precisions
        // round document and local amounts, and the rate converts to local currency.
        String quotation = finApBill.getString("quotation");
        boolean includeTax = finApBill.getBoolean("isincludetax");
        int baseprecision = finApBill.getInt("basecurrency.amtprecision");
        int precision = finApBill.getInt("currency.amtprecision");
        BigDecimal exchangeRate = finApBill.getBigDecimal("exchangerate");
        // With a zero exchange rate, quotation mode 1 is switched to 0 before it reaches
        // PriceLocalCalculator; other combinations pass through unchanged.
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0 && "1".equals(quotation)) {
            quotation = "0";
        }

        DynamicObjectCollection detailEntries = finApBill.getDynamicObjectCollection("detailentry");
        for (DynamicObject detailEntry : detailEntries) {
            boolean isPresent = detailEntry.getBoolean("ispresent");
            BigDecimal price = detailEntry.getBigDecimal("price");
            BigDecimal priceTax = detailEntry.getBigDecimal("pricetax");
            boolean isPriceTotal = finApBill.getBoolean("ispricetotal");
            // On price-total bills, rows flagged ispresent that carry a non-zero price or tax
            // price keep their amounts; only units and open quantities are filled and the price
            // calculation is skipped.
            if (isPriceTotal && isPresent && !(BigDecimal.ZERO.compareTo(price) == 0 && BigDecimal.ZERO.compareTo(priceTax) == 0)) {
                BigDecimal quantity = detailEntry.getBigDecimal("quantity");
                // A missing quantity counts as zero for both the base quantity and the open
                // quantity.
                if (quantity == null) {
                    quantity = BigDecimal.ZERO;
                }
                BigDecimal covertRate = detailEntry.getBigDecimal("e_unitconvertrate");
                boolean covertRateIsEmpty = covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0;
                DynamicObject material = detailEntry.getDynamicObject("material");
                DynamicObject measureUnit = detailEntry.getDynamicObject("measureunit");
                DynamicObject baseUnit = detailEntry.getDynamicObject("e_baseunit");
                // With a material, an empty base unit is taken from the material, a missing
                // measure unit falls back to the base unit and an empty rate is queried for that
                // unit pair; without a material the rate is 1.
                if (!ObjectUtils.isEmpty(material)) {
                    if (ObjectUtils.isEmpty(baseUnit)) {
                        baseUnit = material.getDynamicObject("baseunit");
                        detailEntry.set("e_baseunit", baseUnit);
                    }
                    if (measureUnit == null) {
                        measureUnit = baseUnit;
                    }
                    if (covertRateIsEmpty) {
                        covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"),
                                baseUnit.getLong("id"));
                    }
                } else {
                    if (covertRateIsEmpty) {
                        covertRate = BigDecimal.ONE;
                    }
                }
                // The rate is written back only when the row had none, so a mapped non-zero rate
                // is kept.
                if (covertRateIsEmpty) {
                    detailEntry.set("e_unitconvertrate", covertRate);
                }

                BigDecimal e_baseunitqty = detailEntry.getBigDecimal("e_baseunitqty");
                // The base quantity is derived by InitConvertHelper from quantity, rate and base
                // unit only when it is missing or zero.
                if (e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO) == 0) {
                    e_baseunitqty = InitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit);
                    detailEntry.set("e_baseunitqty", e_baseunitqty);
                }

                // Open quantities start equal to the full quantity and base quantity.
                detailEntry.set("unverifyquantity", quantity);
                detailEntry.set("e_unverifybaseqty", e_baseunitqty);
                continue;
            }

            AbstractPriceCalculator priceCalculator;
            BigDecimal qty = (BigDecimal) detailEntry.get("quantity");
            BigDecimal taxRate = (BigDecimal) detailEntry.get("taxrate");
            String discountMode = (String) detailEntry.get("discountmode");
            BigDecimal discountRate = (BigDecimal) detailEntry.get("discountrate");
            BigDecimal e_adjustamount = detailEntry.getBigDecimal("e_adjustamount");

            BigDecimal e_pricetaxtotal = (BigDecimal) detailEntry.get("e_pricetaxtotal");
            BigDecimal e_amount = (BigDecimal) detailEntry.get("e_amount");
            BigDecimal e_tax = (BigDecimal) detailEntry.get("e_tax");
            // Tax-inclusive bills build the calculator from the row's price-tax total,
            // tax-exclusive ones from its unit price.
            if (includeTax) {
                BigDecimal discountAmt;
                // For TOTAL discount mode with a non-zero rate the discount amount is rate times
                // quantity, rounded half up to the document precision. Example: rate 2.5 and
                // quantity 3 give 7.50 at precision 2.
                if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
                    detailEntry.set("discountamount", discountRate.multiply(qty).setScale(precision, RoundingMode.HALF_UP));
                }
                discountAmt = detailEntry.getBigDecimal("discountamount");
                priceCalculator = new PriceTaxTotalCalculator(qty, e_pricetaxtotal, taxRate, discountMode, discountRate, precision, e_adjustamount, discountAmt);
            } else {
                BigDecimal discountAmt;
                if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
                    // The tax-exclusive path grosses the same product up by the tax rate, read as
                    // a percentage. Example: rate 2, quantity 5 and tax rate 13 give 2 × 5 × 1.13
                    // = 11.30.
                    detailEntry.set("discountamount", discountRate.multiply(qty)
                            .multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100L))))
                            .setScale(precision, RoundingMode.HALF_UP));
                }
                discountAmt = detailEntry.getBigDecimal("discountamount");
                BigDecimal unitPrice = (BigDecimal) detailEntry.get("price");
                priceCalculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision, e_adjustamount, discountAmt);
            }
            // The row's existing price-tax total, amount and tax are handed to the calculator as
            // well.
            priceCalculator.setPricetaxtotal(e_pricetaxtotal);
            priceCalculator.setAmount(e_amount);
            priceCalculator.setTax(e_tax);
            // Either price being zero flags the row ispresent; the flag is set after the
            // calculator is built, so this row's calculation does not read it.
            if (detailEntry.getBigDecimal("price").compareTo(BigDecimal.ZERO) == 0 ||
                    detailEntry.getBigDecimal("pricetax").compareTo(BigDecimal.ZERO) == 0) {
                detailEntry.set("ispresent", Boolean.TRUE);
            }
            // Converts document amounts with the rate and base precision under the quotation mode
            // chosen above; its adjust amounts later replace the row's.
            PriceLocalCalculator localCalculator = new PriceLocalCalculator(priceCalculator, exchangeRate,
                    baseprecision, false, quotation);
            localCalculator.calculate();
            BigDecimal e_taxlocamt = localCalculator.getTaxlocal();
            BigDecimal e_amountbase = localCalculator.getAmountlocal();
            BigDecimal e_pricetaxtotalbase = localCalculator.getPricetaxtotallocal();
            detailEntry.set("e_amountbase", e_amountbase);
            detailEntry.set("e_taxlocalamt", e_taxlocamt);
            // Lock, settle and invoiced amounts all start at the row's price-tax total as read
            // before calculation, and the open verify amount at its amount.
            detailEntry.set("unlockamt", e_pricetaxtotal);
            detailEntry.set("unsettleamt", e_pricetaxtotal);
            detailEntry.set("e_invoicedamt", e_pricetaxtotal); // 本次开票金额等于含税金额
            detailEntry.set("e_unverifyamount", e_amount);
            detailEntry.set("e_pricetaxtotalbase", e_pricetaxtotalbase);
            detailEntry.set("unsettleamtbase", e_pricetaxtotalbase);
            detailEntry.set("e_adjustamount", localCalculator.getAdjustamt());// 调整金额
            detailEntry.set("e_adjustlocalamt", localCalculator.getAdjustamtlocal());// 调整本位币金额

            // 费用单据ids 转存到标记字段后清空
            detailEntry.set("e_expensebillids_tag", detailEntry.getString("e_expensebillids"));
            detailEntry.set("e_expensebillids", "");

            // Unit and quantity handling repeats the rules applied to ispresent rows on
            // price-total bills above.
            BigDecimal quantity = detailEntry.getBigDecimal("quantity");
            if (quantity == null) {
                quantity = BigDecimal.ZERO;
            }
            BigDecimal covertRate = detailEntry.getBigDecimal("e_unitconvertrate");
            boolean covertRateIsEmpty = covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0;
            DynamicObject material = detailEntry.getDynamicObject("material");
            DynamicObject measureUnit = detailEntry.getDynamicObject("measureunit");
            DynamicObject baseUnit = detailEntry.getDynamicObject("e_baseunit");
            if (!ObjectUtils.isEmpty(material)) {
                if (ObjectUtils.isEmpty(baseUnit)) {
                    baseUnit = material.getDynamicObject("baseunit");
                    detailEntry.set("e_baseunit", baseUnit);
                }
                if (measureUnit == null) {
                    measureUnit = baseUnit;
                }
                if (covertRateIsEmpty) {
                    covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"),
                            baseUnit.getLong("id"));
                }
            } else {
                if (covertRateIsEmpty) {
                    covertRate = BigDecimal.ONE;
                }
            }
            if (covertRateIsEmpty) {
                detailEntry.set("e_unitconvertrate", covertRate);
            }

            BigDecimal e_baseunitqty = detailEntry.getBigDecimal("e_baseunitqty");
            if (e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO) == 0) {
                e_baseunitqty = InitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit);
                detailEntry.set("e_baseunitqty", e_baseunitqty);
            }

            detailEntry.set("unverifyquantity", quantity);
            detailEntry.set("e_unverifybaseqty", e_baseunitqty);
        }
    }

    /**
     * 判断是否为推单并保存
     * @param finApBill 财务应付单
     * @return 是否推单并保存
     */
    private boolean isPushAndSave(DynamicObject finApBill) {
        // Decided per bill from the conversion rule; the detail, head-amount and plan steps all
        // ask it, and they must agree for the cache to be filled before it is read.
        return BOTPHelper.isPushAndSave(this.getRule(), finApBill);
    }
}
