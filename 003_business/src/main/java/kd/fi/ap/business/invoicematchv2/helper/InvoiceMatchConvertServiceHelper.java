/*
 * Pushes matched purchase source rows into payable bills (ap_finapbill) through a conversion rule
 * chosen by source entity, then overwrites each generated bill with the invoice amounts carried by
 * the match objects. pushAndSave groups match objects by source entry id. For every target bill it
 * then fills detail rows, then header totals and local amounts, then the payment plan. The order
 * matters because the header sums read the detail amounts set just before them. Price fields are
 * rederived from the summed tax-inclusive total whenever any match object's matched value differs
 * from its invoiced value.
 */
package kd.fi.ap.business.invoicematchv2.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.ApPlanSplitAndBuilder;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanSplitSchemeServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchBizType;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;

public class InvoiceMatchConvertServiceHelper {
    /** 采购入库规则id */
    private static final String IMPURIN_RULE = "562850542418677760";

    /** 采购订单规则id */
    private static final String PMORDER_RULE = "621415661582718976";

    /** 采购收料规则id */
    private static final String IMPURRECEIVE_RULE = "740491089911262208";

    /** 采购验货规则id */
    private static final String PMPURACCEPT_RULE = "1496406752495683584";

    /**
     * Target entity key, used both for the push and for loading split schemes.
     */
    private static final String AP_FINAPBILL = "ap_finapbill";

    /**
     * KEY : materialId_UnitId_baseUnitId
     * VALUE: convertRate
     */
    private final Map<String,BigDecimal> convertRateMap = new HashMap<>(1);

    /**
     * 转换目标单据
     * @param sourceBillEntity 源单据标识
     * @param sourceEntryEntity 源单据分录标识
     * @param matchObjectIdMap 源单ID与源单行分录ID的关系集合
     * @return 目标单据集合
     */
    public List<DynamicObject> pushAndSave(String sourceBillEntity, String sourceEntryEntity,
                                    Map<Long, List<Long>> matchObjectIdMap, Map<String, Object> param){
        //获取转换规则并下推
        String ruleId = getRule(sourceBillEntity);

        // Converts the source entries listed in matchObjectIdMap (bill id to entry ids) into
        // payable bills. getRule returns null for any entity it does not list.
        List<DynamicObject> targetBills = BOTPHelper.push4Result(sourceBillEntity, sourceEntryEntity,
                AP_FINAPBILL, ruleId, matchObjectIdMap);

        //设置要匹配的明细值

        String matchMode   = (String) param.get("matchmode");
        // The suffix is appended to every match-object field name read below, for example
        // "billentryid_" + suffix, so it selects which field set of the match rows is used.
        String suffix      = (String) param.get("suffix");
        String invBizType  = (String) param.get("invbiztype");
        Map<Long,DynamicObject> invoiceMap = (Map<Long, DynamicObject>) param.get("invoices");
        DynamicObjectCollection matchObjects = (DynamicObjectCollection) param.get("matchobjects");

        // Groups match objects by source entry id, so each generated detail row can find every
        // match object that fed it through its e_sourcebillentryid. Two invoices matched against
        // one source row end up in one list.
        Map<Long, List<DynamicObject>> matchObjectMap = new HashMap<>(matchObjects.size());

        for (DynamicObject matchObject : matchObjects) {
            long billEntryId = matchObject.getLong("billentryid_"+suffix);

            // getOrDefault followed by put creates the list on the first occurrence of an id and
            // reuses it afterwards.
            List<DynamicObject> matchObjectList = matchObjectMap.getOrDefault(billEntryId,new ArrayList<>(1));
            matchObjectList.add(matchObject);
            matchObjectMap.put(billEntryId,matchObjectList);
        }

        // Split schemes are loaded once here and reused for every target bill.
        DynamicObject[] needMatchSplitSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes(AP_FINAPBILL);

        // 单据转换并设置必填字段
        for (DynamicObject targetBill : targetBills) {
            //通过BOTP下推生成的应付单，增加isinvoicematch标志
            targetBill.set("isinvoicematch",Boolean.TRUE);
            //设置明细分录
            setDetailEntryValue(targetBill, invoiceMap,matchObjectMap,matchMode,invBizType,suffix);

            //设置表头相关字段
            setHeadAmt(targetBill);

            //设置计划相关字段
            setPlanEntryValue(targetBill, needMatchSplitSchemes);
        }
        return targetBills;
    }

    private void setDetailEntryValue(DynamicObject targetBill,Map<Long,DynamicObject> invoiceMap,
                                            Map<Long, List<DynamicObject>> matchObjectMap, String matchMode, String invBizType, String suffix) {
        DynamicObjectCollection detailEntry = targetBill.getDynamicObjectCollection("detailentry");

        for (DynamicObject detailRow : detailEntry) {
            long srcBillEntryId = detailRow.getLong("e_sourcebillentryid");

            // A detail row is expected to have a group here, since the loops and get(0) calls
            // below read from it directly.
            List<DynamicObject> matchObjects = matchObjectMap.get(srcBillEntryId);

            BigDecimal e_amount = BigDecimal.ZERO;
            BigDecimal e_tax = BigDecimal.ZERO;
            BigDecimal e_pricetaxtotal = BigDecimal.ZERO;

            BigDecimal e_amountBase = BigDecimal.ZERO;
            BigDecimal e_taxLocalAmt = BigDecimal.ZERO;
            BigDecimal e_pricetaxtotalBase = BigDecimal.ZERO;

            // Sums current invoice amounts in both currencies across the row's match objects;
            // invoices of 100 and 50 give e_amount 150.
            for (DynamicObject matchObject : matchObjects) {
                e_amount =e_amount.add(matchObject.getBigDecimal("curinvoiceamt_" + suffix));
                e_tax =e_tax.add(matchObject.getBigDecimal("curinvoicetax_" + suffix));
                e_pricetaxtotal =e_pricetaxtotal.add(matchObject.getBigDecimal("curinvoicetotalamt_" + suffix));

                e_amountBase =e_amountBase.add(matchObject.getBigDecimal("curinvoicelocalamt_" + suffix));
                e_taxLocalAmt =e_taxLocalAmt.add(matchObject.getBigDecimal("curinvoicelocaltax_" + suffix));
                e_pricetaxtotalBase =e_pricetaxtotalBase.add(matchObject.getBigDecimal("curinvoicelocaltotalamt_" + suffix));
            }

            detailRow.set("e_amount",e_amount);
            detailRow.set("e_tax",e_tax);
            detailRow.set("e_pricetaxtotal",e_pricetaxtotal);

            detailRow.set("e_amountbase",e_amountBase);
            detailRow.set("e_taxlocalamt",e_taxLocalAmt);
            detailRow.set("e_pricetaxtotalbase",e_pricetaxtotalBase);

            //这些字段可从matchObjects里取，不用循环累加
            detailRow.set("material", matchObjects.get(0).getDynamicObject("material_" + suffix));
            detailRow.set("actprice", matchObjects.get(0).getBigDecimal("price_" + suffix));
            detailRow.set("actpricetax", matchObjects.get(0).getBigDecimal("pricetax_" + suffix));
            detailRow.set("taxrateid", matchObjects.get(0).getDynamicObject("taxrateid_" + suffix));


            // In quantity mode the invoiced quantities are summed. Otherwise the row is
            // amount-only and gets quantity 1 or -1 from the sign of the first match object's
            // total, so total divided by quantity keeps prices positive: a total of -200 over -1
            // gives 200.
            if (MatchBizType.QTY.VALUE().equals(invBizType)) {
                BigDecimal curInvQty = BigDecimal.ZERO;
                BigDecimal curInvBaseQty = BigDecimal.ZERO;
                for (DynamicObject matchObject : matchObjects) {
                    curInvQty = curInvQty.add(matchObject.getBigDecimal("curinvoiceqty_" + suffix));
                    curInvBaseQty = curInvBaseQty.add(matchObject.getBigDecimal("curinvoicebaseqty_" + suffix));
                }
                detailRow.set("quantity", curInvQty);
                detailRow.set("e_baseunitqty", curInvBaseQty);

                detailRow.set("unverifyquantity", curInvQty);
                detailRow.set("e_unverifybaseqty", curInvBaseQty);
            }else {

                BigDecimal matchObjectPriceTotal = matchObjects.get(0).getBigDecimal("pricetaxtotal_"+suffix);
                BigDecimal quantity = matchObjectPriceTotal.compareTo(BigDecimal.ZERO) >= 0 ?
                        BigDecimal.ONE : BigDecimal.valueOf(-1);
                detailRow.set("quantity", quantity);
                detailRow.set("e_baseunitqty", quantity);

                detailRow.set("unverifyquantity",quantity);
                detailRow.set("e_unverifybaseqty", quantity);
            }

            //判断金额、税额、价税合计中是否存在当前匹配值与本次开票值不相等的情况
            DynamicObject currency = targetBill.getDynamicObject("currency");
            // The bill currency's precision sets the scale for extracted tax and for the discount
            // amount.
            int amtPrecision = currency.getInt("amtprecision");

            boolean hasAmtDiff = false;
            boolean hasTaxDiff = false;
            boolean hasTotalAmtDiff = false;

            // A flag turns true if any single match object's current match value differs from its
            // current invoice value. That one difference is enough to force recalculation of the
            // related price in calCulatePriceFields.
            for (DynamicObject matchObject : matchObjects) {
//              增加变量记录本次明细行关联的发票是否有过如下值不一致情况，e_taxrate为税率不用记录
                BigDecimal curMatchAmt = matchObject.getBigDecimal("curmatchamt_" + suffix);
                BigDecimal curMacthTax = matchObject.getBigDecimal("curmatchtax_" + suffix);
                BigDecimal curMatchTotalAmt = matchObject.getBigDecimal("curmatchtotalamt_" + suffix);


                BigDecimal curInvoiceAmt = matchObject.getBigDecimal("curinvoiceamt_" + suffix);
                BigDecimal curInvoiceTax = matchObject.getBigDecimal("curinvoicetax_" + suffix);
                BigDecimal curInvoiceTotalAmt = matchObject.getBigDecimal("curinvoicetotalamt_" + suffix);

                if (curMatchAmt.compareTo(curInvoiceAmt) != 0) {
                    hasAmtDiff = true;
                }
                if (curMacthTax.compareTo(curInvoiceTax) != 0) {
                    hasTaxDiff = true;
                }
                if (curMatchTotalAmt.compareTo(curInvoiceTotalAmt) != 0) {
                    hasTotalAmtDiff = true;
                }


            }


//              6个字段除上面特殊处理字段，还要判断如下各字段当前值是否为0，为0则根据对应字段值计算新值写入
            calCulatePriceFields(matchObjects, detailRow, hasAmtDiff, hasTaxDiff,
                    hasTotalAmtDiff,suffix,amtPrecision);


            // Open and unsettled balances start at the full summed amounts. unsettleamtbase keeps
            // the summed local total, while setHeadAmt later rewrites the other local fields by
            // conversion.
            detailRow.set("unlockamt", e_pricetaxtotal);
            detailRow.set("unsettleamt", e_pricetaxtotal);
            detailRow.set("e_uninvoicedamt", e_pricetaxtotal);
            detailRow.set("e_unverifyamount", e_amount);
            detailRow.set("unsettleamtbase", e_pricetaxtotalBase);
        }
    }

    /**
     * Rederives pricetax, price, actpricetax and actprice for one row from its e_pricetaxtotal,
     * quantity and taxrate. Each of these keeps the first match object's value when its diff flag
     * is false and that value is non-zero; otherwise it is computed. Discount settings are read
     * only if the match object's type has those properties. Without them the mode is "NULL" and
     * the discounts are zero, which sends calTaxPrice to its last branch.
     */
    private void calCulatePriceFields(List<DynamicObject> matchObjects, DynamicObject detailRow,
                                      boolean hasAmtDiff, boolean hasTaxDiff, boolean hasTotalAmtDiff,
                                      String suffix, int amtPrecision) {
        BigDecimal priceTaxTotal = detailRow.getBigDecimal("e_pricetaxtotal");
        BigDecimal quantity = detailRow.getBigDecimal("quantity");
        // Tax rate is stored as a percentage, so 13 becomes 0.13.
        BigDecimal taxRate = detailRow.getBigDecimal("taxrate").divide(BigDecimal.valueOf(100));

        // Extracts tax from the tax-inclusive total. A total of 113 at rate 0.13 gives
        // 113*0.13/1.13 = 13.00 tax and 100.00 amount.
        BigDecimal tax = priceTaxTotal.multiply(taxRate).divide(taxRate.add(BigDecimal.ONE),amtPrecision,RoundingMode.HALF_UP);
        BigDecimal amount = priceTaxTotal.subtract(tax);

        DataEntityPropertyCollection properties = matchObjects.get(0).getDataEntityType().getProperties();
        String discountMode = properties.containsKey("discountmode_"+suffix) ?
                matchObjects.get(0).getString("discountmode_"+suffix) : "NULL";

        BigDecimal discountRate = properties.containsKey("discountrate_"+suffix) ?
                matchObjects.get(0).getBigDecimal("discountrate_"+suffix) : BigDecimal.ZERO;


        BigDecimal discountAmt = properties.containsKey("discountamt_"+suffix) ?
                matchObjects.get(0).getBigDecimal("discountamt_"+suffix) : BigDecimal.ZERO;

        BigDecimal taxPrice,price,actTaxPrice,actPrice;


        if (hasTotalAmtDiff){
            taxPrice = calTaxPrice(priceTaxTotal, quantity, discountMode, discountRate, discountAmt);
        }else {
            BigDecimal matchObjectTaxPrice = matchObjects.get(0).getBigDecimal("pricetax_"+suffix);
            if (matchObjectTaxPrice.compareTo(BigDecimal.ZERO) != 0){
                taxPrice = matchObjectTaxPrice;
            }else {
                taxPrice = calTaxPrice(priceTaxTotal, quantity, discountMode, discountRate, discountAmt);
            }
        }

        if (hasAmtDiff){
            // Net price is the tax-inclusive price over (1 + rate) at 10 decimals; 113 / 1.13 =
            // 100.
            price = taxPrice.divide(taxRate.add(BigDecimal.ONE),10,RoundingMode.HALF_UP);
        }else {
            BigDecimal matchObjectPrice = matchObjects.get(0).getBigDecimal("price_"+suffix);
            if (matchObjectPrice.compareTo(BigDecimal.ZERO) != 0){
                price = matchObjectPrice;
            }else {
                price = taxPrice.divide(taxRate.add(BigDecimal.ONE),10,RoundingMode.HALF_UP);
            }
        }

        // The discount is settled before the actual prices, because those branches depend on
        // whether the discount is zero.
        discountAmt = calDiscountAmt(taxPrice, quantity, discountMode, discountRate,
                discountAmt, amtPrecision, hasAmtDiff, hasTaxDiff, hasTotalAmtDiff);


        if (hasTotalAmtDiff){
            if (discountAmt.compareTo(BigDecimal.ZERO) == 0){
                actTaxPrice = taxPrice;
            }else {
                // With a discount, the actual tax-inclusive price is the total per unit. A total
                // of 90 over quantity 1 gives 90, against a list tax price of 100.
                actTaxPrice = priceTaxTotal.divide(quantity,10,RoundingMode.HALF_UP);
            }
        }else {
            BigDecimal matchObjectActTaxPrice = matchObjects.get(0).getBigDecimal("actpricetax_"+suffix);
            if (matchObjectActTaxPrice.compareTo(BigDecimal.ZERO) != 0){
                actTaxPrice = matchObjectActTaxPrice;
            }else {
                if (discountAmt.compareTo(BigDecimal.ZERO) == 0){
                    actTaxPrice = taxPrice;
                }else {
                    actTaxPrice = priceTaxTotal.divide(quantity,10,RoundingMode.HALF_UP);
                }
            }
        }

        if (hasAmtDiff){
            if (discountAmt.compareTo(BigDecimal.ZERO) == 0){
                actPrice = price;
            }else {
                actPrice = amount.divide(quantity,10,RoundingMode.HALF_UP);
            }
        }else {
            BigDecimal matchObjectActPrice = matchObjects.get(0).getBigDecimal("actprice_"+suffix);
            if (matchObjectActPrice.compareTo(BigDecimal.ZERO) != 0){
                actPrice = matchObjectActPrice;
            }else {
                if (discountAmt.compareTo(BigDecimal.ZERO) == 0){
                    actPrice = price;
                }else {
                    actPrice = amount.divide(quantity,10,RoundingMode.HALF_UP);
                }
            }
        }

        detailRow.set("price",price);
        detailRow.set("pricetax",taxPrice);
        detailRow.set("actprice",actPrice);
        detailRow.set("actpricetax",actTaxPrice);
        detailRow.set("discountamount",discountAmt);

    }

    /**
     * Recovers the pre-discount tax-inclusive unit price. In percent mode (PERCENT/A), a total of
     * 90, quantity 1 and rate 10 gives 90/1/(1-0.10) = 100. A rate of exactly 100 returns 0
     * because the divisor would be zero. In per-unit mode (PERUNIT/B), the per-unit discount held
     * in discountRate is added back: 90/1 + 10 = 100. Any other mode adds the discount amount
     * before dividing: (90+10)/1 = 100.
     */
    private BigDecimal calTaxPrice(BigDecimal priceTaxTotal, BigDecimal quantity, String discountMode, BigDecimal discountRate, BigDecimal discountAmt) {
        BigDecimal taxPrice;
        if ("PERCENT".equals(discountMode) || "A".equals(discountMode)){
            if (discountRate.compareTo(BigDecimal.valueOf(100)) == 0) {
                taxPrice = BigDecimal.ZERO;
            }else {
                taxPrice = priceTaxTotal.divide(quantity, 10, RoundingMode.HALF_UP)
                        .divide(BigDecimal.ONE.subtract(discountRate.divide(BigDecimal.valueOf(100))),
                                10, RoundingMode.HALF_UP);
            }
        }else if("PERUNIT".equals(discountMode) || "B".equals(discountMode)){
            taxPrice = priceTaxTotal.divide(quantity, 10, RoundingMode.HALF_UP).add(discountRate);
        }else {
            taxPrice = priceTaxTotal.add(discountAmt).divide(quantity, 10, RoundingMode.HALF_UP);
        }
        return taxPrice;
    }


    private BigDecimal calDiscountAmt(BigDecimal taxPrice, BigDecimal quantity, String discountMode,
                                      BigDecimal discountRate, BigDecimal discountAmt, int amtPrecision,
                                      boolean hasAmtDiff, boolean hasTaxDiff, boolean hasTotalAmtDiff) {
        // Recomputes only when some value differed or no discount amount exists; otherwise the
        // match object's discount amount is kept. In percent mode, 100*1*0.10 gives 10.00. Modes
        // other than the two listed return the input unchanged.
        if (hasAmtDiff || hasTaxDiff || hasTotalAmtDiff || discountAmt.compareTo(BigDecimal.ZERO) == 0){
            if ("PERCENT".equals(discountMode) || "A".equals(discountMode)){
                discountAmt = taxPrice.multiply(quantity).multiply(discountRate.divide(BigDecimal.valueOf(100)))
                        .setScale(amtPrecision,RoundingMode.HALF_UP);
            }else if("PERUNIT".equals(discountMode) || "B".equals(discountMode)){
                discountAmt = (discountRate.multiply(quantity)).setScale(amtPrecision,RoundingMode.HALF_UP);
            }
        }
        return discountAmt;
    }

    /**
     * 初始化表头金额及分录本位币金额
     * @param finApBill 应付单主表
     */
    private void setHeadAmt(DynamicObject finApBill) {
        BigDecimal priceTaxTotal = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal adjustamt = BigDecimal.ZERO;

        // Falls back to 2 decimals when the bill has no base currency.
        int localPrecision = 2;

        DynamicObject baseCurrency = finApBill.getDynamicObject("basecurrency");
        if (!ObjectUtils.isEmpty(baseCurrency)){
            localPrecision = baseCurrency.getInt("amtprecision");
        }

        BigDecimal exchangeRate = finApBill.getBigDecimal("exchangerate");
        String quotation = (String) finApBill.get("quotation");

        // Quotation "1" means foreign amounts are divided by the rate. With a missing or zero
        // rate, the quotation is reset to "0".
        if ("1".equals(quotation) &&
                (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0)) {
            quotation = "0";
        }

        List<DynamicObject> detailEntries = finApBill.getDynamicObjectCollection("detailentry");

        // Each row adds to the header totals and has its local-currency fields rewritten by
        // conversion from the foreign amounts, replacing the local sums set in
        // setDetailEntryValue.
        for (DynamicObject detailEntry : detailEntries) {
            priceTaxTotal = priceTaxTotal.add(detailEntry.getBigDecimal("e_pricetaxtotal"));

            detailEntry.set("e_pricetaxtotalbase", convertAmount(localPrecision,exchangeRate,quotation,detailEntry.getBigDecimal("e_pricetaxtotal")));

            amount = amount.add(detailEntry.getBigDecimal("e_amount"));

            detailEntry.set("e_amountbase", convertAmount(localPrecision,exchangeRate,quotation,detailEntry.getBigDecimal("e_amount")));

            tax = tax.add(detailEntry.getBigDecimal("e_tax"));

            detailEntry.set("e_taxlocalamt", convertAmount(localPrecision,exchangeRate,quotation,detailEntry.getBigDecimal("e_tax")));

            adjustamt = adjustamt.add(detailEntry.getBigDecimal("e_adjustamount"));

            detailEntry.set("e_adjustlocalamt", convertAmount(localPrecision,exchangeRate,quotation,detailEntry.getBigDecimal("e_adjustamount")));

            detailEntry.set("discountlocalamt", convertAmount(localPrecision,exchangeRate,quotation,detailEntry.getBigDecimal("discountamount")));
        }

        finApBill.set("pricetaxtotal",priceTaxTotal);
        finApBill.set("pricetaxtotalbase",convertAmount(localPrecision,exchangeRate,quotation,priceTaxTotal));

        finApBill.set("amount",amount);
        finApBill.set("amountbase",convertAmount(localPrecision,exchangeRate,quotation,amount));

        finApBill.set("tax",tax);
        finApBill.set("taxlocamt",convertAmount(localPrecision,exchangeRate,quotation,tax));

        // Header open balances start equal to the totals just summed.
        finApBill.set("uninvoicedamt",priceTaxTotal);
        finApBill.set("unverifyamount",amount);
        finApBill.set("unsettleamount",priceTaxTotal);
        finApBill.set("unsettleamountbase",convertAmount(localPrecision,exchangeRate,quotation,priceTaxTotal));

        finApBill.set("adjustamount",adjustamt);
        finApBill.set("adjustlocalamt",convertAmount(localPrecision,exchangeRate,quotation,adjustamt));
    }

    /**
     * With quotation "1", the amount is divided by the rate; otherwise it is multiplied. An amount
     * of 100 at rate 7 gives 700.00, or 14.29 when divided at precision 2. A null or zero rate, or
     * a null amount, returns the amount unchanged and unscaled.
     */
    private BigDecimal convertAmount(int precision,BigDecimal exchangeRate,String quotation,BigDecimal amount) {
        if (exchangeRate != null && exchangeRate.compareTo(BigDecimal.ZERO) != 0 && amount != null) {
           return "1".equals(quotation) ?
                   amount.divide(exchangeRate,precision,RoundingMode.HALF_UP) :
                   amount.multiply(exchangeRate).setScale(precision,RoundingMode.HALF_UP);
        }
        return amount;
    }

    /**
     * Picks the scheme matching this bill from the preloaded ones, stores it, and builds plan
     * rows. The header due date is computed afterwards because it is read from those plan rows.
     */
    private void setPlanEntryValue(DynamicObject finApBill, DynamicObject[] needMatchSplitSchemes) {
        DynamicObject matchSplitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finApBill, needMatchSplitSchemes);

        finApBill.set("splitscheme",matchSplitScheme);

        ApPlanSplitAndBuilder.splitAndBuild(finApBill,matchSplitScheme);

        setHeadDueDate(finApBill);
    }

    // 计算到期日=取所有付款计划行中最大的到期日
    private void setHeadDueDate(DynamicObject finApBill) {
        // Starts from the header's current due date, so the result is the latest of that date and
        // every non-null plan due date.
        Date planMaxDuedate = finApBill.getDate("duedate");
        DynamicObjectCollection planEntries = finApBill.getDynamicObjectCollection("planentity");
        for (DynamicObject planEntry : planEntries) {
            Date planEntryDueDate = planEntry.getDate("planduedate");
            if (planMaxDuedate == null){
                planMaxDuedate = planEntryDueDate;
            }else if (planEntryDueDate != null) {
                planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ?
                        planEntryDueDate : planMaxDuedate;
            }
        }
        finApBill.set("duedate",planMaxDuedate);
    }

    private BigDecimal getConvertRate(Long materialId, Long UnitId, Long baseUnitId) {
        // The key joins all three ids, so the same material with a different unit pair gets its
        // own entry. A null rate from UnitConvertHelper is stored but looks like a miss, so it is
        // fetched again on the next call.
        String key = materialId + "_" + UnitId + "_" + baseUnitId;
        BigDecimal value = convertRateMap.get(key);
        if (value != null){
            return value;
        }else {
            BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(materialId,UnitId, baseUnitId);
            convertRateMap.put(key,unitRateConv);
            return unitRateConv;
        }
    }




    /**
     * Maps the four supported source entities to their conversion rule ids; any other entity
     * yields null.
     */
    private static String getRule(String sourceBillEntity) {
        if ("im_purinbill".equals(sourceBillEntity)){
            return IMPURIN_RULE;
        }else if ("pm_purorderbill".equals(sourceBillEntity)){
            return PMORDER_RULE;
        }else if ("im_purreceivebill".equals(sourceBillEntity)){
            return IMPURRECEIVE_RULE;
        }else if ("pm_puracceptbill".equals(sourceBillEntity)){
            return PMPURACCEPT_RULE;
        }
        return null;
    }
}
