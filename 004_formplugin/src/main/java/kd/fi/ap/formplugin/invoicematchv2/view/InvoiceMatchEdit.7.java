package kd.fi.ap.formplugin.invoicematchv2.view;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.CalCurMatchAmtParam;
import kd.fi.ap.business.invoicematchv2.service.auto.alloc.AutoAllocParam;
import kd.fi.ap.business.invoicematchv2.service.auto.alloc.AutoAllocResult;
import kd.fi.ap.business.invoicematchv2.service.auto.alloc.AutoAllocService;
import kd.fi.ap.business.invoicematchv2.service.auto.alloc.IAutoAllocService;
import kd.fi.ap.business.invoicematchv2.service.calculator.InvoiceMatchCurMatchAmtCalculator;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchFieldMappingServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchSchemeServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.mapping.MatchFieldMapping;
import kd.fi.arapcommon.helper.UnitConvertHelper;

/**
 * Bill form plugin for invoice matching. The method shown is the "allocate total" action, which
 * writes the current-match fields of the match-object entry whose field keys end in "_a".
 */
public class InvoiceMatchEdit extends AbstractBillPlugIn implements RowClickEventListener, HyperLinkClickListener {

    /**
     * 自动分配总额
     */
    private void totalAutoAlloc() {
        // The steps run in a fixed order. Red invoice rows are first netted into their blue rows,
        // then the current-match fields are zeroed, then what is left is allocated across the
        // match-object rows, and last the totals are recomputed. All model writes sit between
        // beginInit and endInit, and the view is refreshed only after endInit.
        IDataModel iDataModel = this.getModel();
        iDataModel.beginInit();
        String pageId = "a";
        DynamicObjectCollection invoiceentry = iDataModel.getEntryEntity("invoice_e");
        Set<Long> invoiceIdSet = new HashSet<>(8);
        // Keyed by the blueinventryid_i value. Each key collects the id_i of every invoice row
        // that points at it, duplicates included.
        Map<Long, List<Long>> blueToRedIdsMap = new HashMap<>(8);
        // true marks a row that names a blue invoice, false marks every other row. The query
        // results below are split on this flag.
        Map<Long, Boolean> isBlueOrRedIdMap = new HashMap<>(8);
        //收集发票id及红字发票与所选蓝字发票的对应关系
        for (DynamicObject row : invoiceentry) {
            long invEntryId = row.getLong("id_i");
            long billId = row.getLong("blueinventryid_i");
            if (billId != 0) {
                List<Long> redEntryIds = blueToRedIdsMap.get(billId);
                if (redEntryIds == null) {
                    redEntryIds = new ArrayList<>(1);
                    redEntryIds.add(invEntryId);
                    blueToRedIdsMap.put(billId, redEntryIds);
                } else {
                    redEntryIds.add(invEntryId);
                }
                isBlueOrRedIdMap.put(invEntryId, true);
            } else {
                //蓝字发票或没有蓝字发票的红字发票
                isBlueOrRedIdMap.put(invEntryId, false);
            }
            // Every row's id goes into the query filter, whether the row is red or blue.
            invoiceIdSet.add(invEntryId);
        }
        List<String> invoiceQueryFields = new ArrayList<>(8);
        invoiceQueryFields.add("id");
        invoiceQueryFields.add("entry.id as billentryid");
        // Only the conditions of the first matchobject_e entry are used. An empty list makes
        // get(0) throw IndexOutOfBoundsException.
        DynamicObject matchScheme = MatchSchemeServiceHelper.loadMatchSchemeById(getMatchScheme().getLong("id"));
        DynamicObjectCollection matchObjectEntries = matchScheme.getDynamicObjectCollection("matchobject_e");
        DynamicObject matchEntry0 = matchObjectEntries.get(0);
        DynamicObjectCollection matchEntries = matchEntry0.getDynamicObjectCollection("matchconditon_s");
        for (DynamicObject matchEntry : matchEntries) {
            String invField;
            invField = matchEntry.getString("s_invoicekey");
            invoiceQueryFields.add(invField);
        }
        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType("ap_invoice");
        invoiceQueryFields.addAll(matchFieldMapping.getSrcAllColumnKeys());
        // The HashSet drops keys shared by the match conditions and the field mapping, so the
        // select list has no fixed column order. The query returns one row per invoice entry, so
        // one id can appear several times.
        DynamicObjectCollection invoiceDyns = QueryServiceHelper.query("ap_invoice", String.join(",", new HashSet<>(invoiceQueryFields)),
                new QFilter[]{new QFilter("id", "in", invoiceIdSet)});
        List<DynamicObject> blueOrRedNoBlueInvoiceEntryDatas = new ArrayList<>(1);
        List<DynamicObject> redSelectBlueInvoiceEntryDatas = new ArrayList<>(1);
        Map<Long, List<DynamicObject>> idToInvoiceEntryDatasMap = new HashMap<>(8);
        for (DynamicObject invoiceData : invoiceDyns) {
            long billId = invoiceData.getLong("id");
            // An id missing from the flag map counts as blue, because the null check falls through
            // to the else branch.
            if (isBlueOrRedIdMap.get(billId) != null && isBlueOrRedIdMap.get(billId)) {
                redSelectBlueInvoiceEntryDatas.add(invoiceData);
                List<DynamicObject> invoiceEntryDatas = idToInvoiceEntryDatasMap.get(billId);
                if (invoiceEntryDatas == null) {
                    invoiceEntryDatas = new ArrayList<>(1);
                    invoiceEntryDatas.add(invoiceData);
                    idToInvoiceEntryDatasMap.put(billId, invoiceEntryDatas);
                } else {
                    invoiceEntryDatas.add(invoiceData);
                }
            } else {
                blueOrRedNoBlueInvoiceEntryDatas.add(invoiceData);
            }
        }
        boolean isQtyBizTypeForInv;
        isQtyBizTypeForInv = isQtyBizTypeForInvoice(getMatchRelation());
        // Netting runs only if at least one red row with a blue reference was returned. Otherwise
        // the blue rows go to allocation unchanged.
        if (redSelectBlueInvoiceEntryDatas.size() != 0) {
            for (DynamicObject invoiceEntryData : blueOrRedNoBlueInvoiceEntryDatas) {
                long billId = invoiceEntryData.getLong("id");
                // Blue rows are looked up by their bill id, so the red ids collected under
                // blueinventryid_i must be keyed by the blue invoice's id.
                List<Long> redEntryIds = blueToRedIdsMap.get(billId);
                if (redEntryIds == null || redEntryIds.size() == 0) {
                    continue;
                }//按业务类型用红字发票冲抵蓝字发票
                // Quantity business types net e_baseunitqty, and the other types net price-tax
                // total and amount. Rows are changed in place, so a red row partly used by an
                // earlier blue row is seen with only its remainder, and it is skipped once it
                // reaches zero.
                if (isQtyBizTypeForInv) {
                    for (Long redEntryId : redEntryIds) {
                        List<DynamicObject> redEntryDatas = idToInvoiceEntryDatasMap.get(redEntryId);
                        if (redEntryDatas == null || redEntryDatas.size() <= 0) {
                            continue;
                        }
                        for (DynamicObject redEntryData : redEntryDatas) {
                            BigDecimal entryBaseunitqty = invoiceEntryData.getBigDecimal("entry.e_baseunitqty");
                            if (entryBaseunitqty.compareTo(BigDecimal.ZERO) == 0) {
                                break;
                            }
                            BigDecimal redEntryBaseunitqty = redEntryData.getBigDecimal("entry.e_baseunitqty");
                            if (redEntryBaseunitqty.compareTo(BigDecimal.ZERO) == 0) {
                                continue;
                            }
                            //这里不要使用Math.min和Max方法，Math.min(18, -18) = -18， 这是错误的执行逻辑
                            BigDecimal negativeCurAddRedBaseunitqty = entryBaseunitqty.abs()
                                    .compareTo(redEntryBaseunitqty.abs()) >= 0 ? redEntryBaseunitqty : entryBaseunitqty.multiply(new BigDecimal(redEntryBaseunitqty.signum()));
                            // The offset is the red value when the blue value covers it, and
                            // otherwise the blue value carrying the red sign. Example: blue 10
                            // with red -4 gives offset -4, leaving blue 6 and red 0. Blue 3 with
                            // red -5 gives offset -3, leaving blue 0 and red -2.
                            invoiceEntryData.set("entry.e_baseunitqty", entryBaseunitqty.add(negativeCurAddRedBaseunitqty));
                            redEntryData.set("entry.e_baseunitqty", redEntryBaseunitqty.subtract(negativeCurAddRedBaseunitqty));
                            // Once the blue row reaches zero, no further red rows are applied to
                            // it.
                            if (invoiceEntryData.getBigDecimal("entry.e_baseunitqty")
                                    .compareTo(BigDecimal.ZERO) == 0) {
                                break;
                            }
                        }
                    }
                } else {
                    for (Long redEntryId : redEntryIds) {
                        List<DynamicObject> redEntryDatas = idToInvoiceEntryDatasMap.get(redEntryId);
                        if (redEntryDatas == null || redEntryDatas.size() <= 0) {
                            continue;
                        }
                        for (DynamicObject redEntryData : redEntryDatas) {
                            BigDecimal entryAmount = invoiceEntryData.getBigDecimal("entry.e_amount");
                            BigDecimal entryPriceTaxTotal = invoiceEntryData.getBigDecimal("entry.e_pricetaxtotal");
                            if (entryPriceTaxTotal.compareTo(BigDecimal.ZERO) == 0) {
                                break;
                            }
                            BigDecimal redEntryPriceTaxTotal = redEntryData.getBigDecimal("entry.e_pricetaxtotal");
                            if (redEntryPriceTaxTotal.compareTo(BigDecimal.ZERO) == 0) {
                                continue;
                            }
                            BigDecimal redEntryAmount = redEntryData.getBigDecimal("entry.e_amount");
                            // This is the same offset rule as the quantity branch, applied
                            // separately to price-tax total and to amount.
                            BigDecimal negativeCurAddRedPriceTaxTotal = entryPriceTaxTotal.abs()
                                    .compareTo(redEntryPriceTaxTotal.abs()) >= 0 ? redEntryPriceTaxTotal : entryPriceTaxTotal.multiply(new BigDecimal(redEntryPriceTaxTotal.signum()));
                            BigDecimal negativeCurAddRedAmount = entryAmount.abs()
                                    .compareTo(redEntryAmount.abs()) >= 0 ? redEntryAmount : entryAmount.multiply(new BigDecimal(redEntryAmount.signum()));
                            invoiceEntryData.set("entry.e_pricetaxtotal"
                                    , entryPriceTaxTotal.add(negativeCurAddRedPriceTaxTotal));
                            invoiceEntryData.set("entry.e_amount"
                                    , entryAmount.add(negativeCurAddRedAmount));
                            // Blue tax is recomputed as total minus amount after both offsets.
                            // Example: blue 113/100 netted with red -56.5/-50 leaves 56.5/50, so
                            // tax becomes 6.5.
                            invoiceEntryData.set("entry.e_tax"
                                    , invoiceEntryData.getBigDecimal("entry.e_pricetaxtotal")
                                            .subtract(invoiceEntryData.getBigDecimal("entry.e_amount")));
                            redEntryData.set("entry.e_pricetaxtotal",
                                    redEntryPriceTaxTotal.subtract(negativeCurAddRedPriceTaxTotal));
                            redEntryData.set("entry.e_amount"
                                    , redEntryAmount.subtract(negativeCurAddRedAmount));
                            // Only a zero price-tax total stops netting. The amount is not checked
                            // here.
                            if (invoiceEntryData.getBigDecimal("entry.e_pricetaxtotal")
                                    .compareTo(BigDecimal.ZERO) == 0) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        //清零匹配对象分录的本次匹配数量与金额，并记录清零前的合计
        int rowCount = iDataModel.getEntryRowCount("matchobjectentry_" + pageId);
        // The old totals are summed before the fields are zeroed and are passed to the helper with
        // false. The new totals are passed with true at the end.
        BigDecimal oldCurMatchedAmtTotal = BigDecimal.ZERO;
        BigDecimal oldCurMatchedTaxTotal = BigDecimal.ZERO;
        BigDecimal oldCurMatchedPriceTotal = BigDecimal.ZERO;
        Map<Long, Integer> matchEntryIdMap = new HashMap<>(8);
        for (int index = 0; index < rowCount; index++) {
            Long entryId;
            oldCurMatchedAmtTotal = oldCurMatchedAmtTotal
                    .add((BigDecimal) iDataModel.getValue("curmatchamt_" + pageId, index));
            oldCurMatchedTaxTotal = oldCurMatchedTaxTotal
                    .add((BigDecimal) iDataModel.getValue("curmatchtax_" + pageId, index));
            oldCurMatchedPriceTotal = oldCurMatchedPriceTotal
                    .add((BigDecimal) iDataModel.getValue("curmatchtotalamt_" + pageId, index));
            iDataModel.setValue("curmatchqty_" + pageId, BigDecimal.ZERO, index);
            iDataModel.setValue("curmatchbaseqty_" + pageId, BigDecimal.ZERO, index);
            iDataModel.setValue("curmatchamt_" + pageId, BigDecimal.ZERO, index);
            iDataModel.setValue("curmatchtax_" + pageId, BigDecimal.ZERO, index);
            iDataModel.setValue("curmatchtotalamt_" + pageId, BigDecimal.ZERO, index);
            iDataModel.setValue("curmatchlocalamt_" + pageId, BigDecimal.ZERO, index);
            iDataModel.setValue("curmatchlocaltax_" + pageId, BigDecimal.ZERO, index);
            iDataModel.setValue("curmatchlocaltotalamt_" + pageId, BigDecimal.ZERO, index);
            //构造单据分录id与行索引的映射
            entryId = (Long) iDataModel.getValue("billentryid_" + pageId, index);
            // Maps billentryid to row index. If a billentryid appears twice, the last index wins.
            matchEntryIdMap.put(entryId, index);
        }
        setMatchObjectEntryAmtInfoByEntryName("matchobjectentry_" + pageId, oldCurMatchedAmtTotal,
                oldCurMatchedTaxTotal, oldCurMatchedPriceTotal, false);
        boolean isQtyBizType = isQtyBizTypeForInvoice(getMatchRelation());
        List<AutoAllocParam> invoiceParams = new ArrayList<>(8);
        // Only blue rows and red rows without a blue reference are allocated, carrying the values
        // netted above. Netted red rows are left out.
        for (DynamicObject invoiceEntry : blueOrRedNoBlueInvoiceEntryDatas) {
            AutoAllocParam param = new AutoAllocParam();
            param.setBillId(invoiceEntry.getLong("id"));
            // Invoice params carry entry id 0. Only the match-object params carry real entry ids.
            param.setBillEntryId(0L);
            if (isQtyBizType) {
                param.setUnMatchBaseQty(invoiceEntry
                        .getBigDecimal("entry.e_baseunitqty"));
            } else {
                param.setUnMatchTotalAmt(invoiceEntry
                        .getBigDecimal("entry.e_pricetaxtotal"));
            }
            invoiceParams.add(param);
        }

        List<AutoAllocParam> matchObjectParams = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            AutoAllocParam param = new AutoAllocParam();
            param.setBillId((Long) iDataModel.getValue("billid_" + pageId, i));
            param.setBillEntryId((Long) iDataModel.getValue("billentryid_" + pageId, i));
            if (isQtyBizType) {
                param.setUnMatchBaseQty((BigDecimal) iDataModel.getValue("unmatchbaseqty_" + pageId, i));
            } else {
                param.setUnMatchTotalAmt((BigDecimal) iDataModel.getValue("unmatchtotalamt_" + pageId, i));
            }
            matchObjectParams.add(param);
        }
        IAutoAllocService service = new AutoAllocService(isQtyBizType);
        List<AutoAllocResult> autoAllocResults = service.allocTotal(invoiceParams, matchObjectParams);
        BigDecimal curMatchedAmtTotal = BigDecimal.ZERO;
        BigDecimal curMatchedTaxTotal = BigDecimal.ZERO;
        BigDecimal curMatchedPriceTotal = BigDecimal.ZERO;
        for (AutoAllocResult autoAllocResult : autoAllocResults) {
            Long matchObjectEntryId = autoAllocResult.getBillEntryId();
            // Every result's entry id must match some row's billentryid. Otherwise the index is
            // null and fails when unboxed in getValue.
            Integer matchObjectEntryIndex = matchEntryIdMap.get(matchObjectEntryId);
            if (isQtyBizType) {
                BigDecimal curMatchedBaseQty = autoAllocResult.getCurMatchBaseQty();
                BigDecimal unMatchedBaseQty = (BigDecimal) iDataModel.getValue(
                        "unmatchbaseqty_" + pageId, matchObjectEntryIndex);
                // If either quantity is null, the row keeps the zeros set above and still enters
                // the totals.
                if (curMatchedBaseQty != null && unMatchedBaseQty != null) {
                    if (curMatchedBaseQty.compareTo(unMatchedBaseQty) == 0) {
                        //若业务类型是数量，取未匹配数量，直接将未匹配的金额和数量填入匹配数量，避免二次计算的误差
                        BigDecimal unmatchqty = (BigDecimal) iDataModel.getValue("unmatchqty_" + pageId, matchObjectEntryIndex);
                        BigDecimal unmatchamt = (BigDecimal) iDataModel.getValue("unmatchamt_" + pageId, matchObjectEntryIndex);
                        BigDecimal unmatchtax = (BigDecimal) iDataModel.getValue("unmatchtax_" + pageId, matchObjectEntryIndex);
                        BigDecimal unmatchtotalamt = (BigDecimal) iDataModel.getValue("unmatchtotalamt_" + pageId, matchObjectEntryIndex);
                        BigDecimal unmatchlocalamt = (BigDecimal) iDataModel.getValue("unmatchlocalamt_" + pageId, matchObjectEntryIndex);
                        BigDecimal unmatchlocaltax = (BigDecimal) iDataModel.getValue("unmatchlocaltax_" + pageId, matchObjectEntryIndex);
                        BigDecimal unmatchlocaltotalamt = (BigDecimal) iDataModel.getValue("unmatchlocaltotalamt_" + pageId, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchbaseqty_" + pageId, curMatchedBaseQty, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchqty_" + pageId, unmatchqty, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchamt_" + pageId, unmatchamt, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchtax_" + pageId, unmatchtax, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchtotalamt_" + pageId, unmatchtotalamt, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchlocalamt_" + pageId, unmatchlocalamt, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchlocaltax_" + pageId, unmatchlocaltax, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchlocaltotalamt_" + pageId, unmatchlocaltotalamt, matchObjectEntryIndex);
                    } else {
                        iDataModel.setValue("curmatchbaseqty_" + pageId, curMatchedBaseQty, matchObjectEntryIndex);
                        DynamicObject material = (DynamicObject) iDataModel.getValue("material_" + pageId, matchObjectEntryIndex);
                        DynamicObject measureUnit = (DynamicObject) iDataModel.getValue("measureunit_" + pageId, matchObjectEntryIndex);
                        DynamicObject baseUnit = (DynamicObject) iDataModel.getValue("baseunit_" + pageId, matchObjectEntryIndex);
                        BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(material.getLong("id"),
                                measureUnit.getLong("id"), baseUnit.getLong("id"));
                        // Example: a base quantity of 24 with a conversion rate of 12 gives 2 at
                        // scale 10. A zero rate makes divide throw ArithmeticException. The row's
                        // material, measureunit and baseunit must all be set.
                        BigDecimal curMatchedQty = curMatchedBaseQty.divide(unitRateConv,
                                10, RoundingMode.HALF_UP);
                        iDataModel.setValue("curmatchqty_" + pageId, curMatchedQty, matchObjectEntryIndex);

                        DynamicObject currencyId = (DynamicObject) iDataModel
                                .getValue("currency_" + pageId, matchObjectEntryIndex);
                        // Falls back to 2 decimals when the row has no currency.
                        int priceAndAmountPrecision = 2;
                        if (currencyId != null) {
                            priceAndAmountPrecision = currencyId.getInt("amtprecision");
                        }
                        // The percent rate is cut to 2 decimals. Example: 13 becomes 0.13, and 6.5
                        // becomes 0.07 under HALF_UP.
                        BigDecimal taxrate = ((BigDecimal) iDataModel
                                .getValue("taxrate_" + pageId, matchObjectEntryIndex))
                                .divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP);
                        CalCurMatchAmtParam calCurMatchAmtParam = new CalCurMatchAmtParam(iDataModel,
                                matchObjectEntryIndex, pageId);
                        calCurMatchAmtParam.setCurMatchQty(curMatchedQty);
                        InvoiceMatchCurMatchAmtCalculator calculotar = new InvoiceMatchCurMatchAmtCalculator(calCurMatchAmtParam);
                        BigDecimal curmatchamt = calculotar.calculate();
                        // Tax is derived from the computed amount and rounded to the currency
                        // precision, so the total is amount plus tax rather than an allocated
                        // figure.
                        BigDecimal curmatchtax = curmatchamt.multiply(taxrate).setScale(priceAndAmountPrecision, BigDecimal.ROUND_HALF_UP);

                        iDataModel.setValue("curmatchamt_" + pageId, curmatchamt, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchtax_" + pageId, curmatchtax, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchtotalamt_" + pageId, curmatchamt.add(curmatchtax), matchObjectEntryIndex);

                        // 本币
                        int basePriceAndAmntPrecision = 2;
                        DynamicObject currency = (DynamicObject) iDataModel.getValue("basecurrency_" + pageId, matchObjectEntryIndex);
                        if (currency != null) {
                            basePriceAndAmntPrecision = currency.getInt("amtprecision");
                        }
                        String quotationType = (String) iDataModel.getValue("quotation_" + pageId, matchObjectEntryIndex);
                        BigDecimal exchangerate = (BigDecimal) iDataModel.getValue("exchangerate_" + pageId, matchObjectEntryIndex);
                        BigDecimal curmatchlocalamt;
                        BigDecimal curmatchlocaltax;
                        // Quotation "1" divides by the rate, and any other value multiplies. Here
                        // a null or zero rate is replaced by 1.
                        if ("1".equals(quotationType)) {
                            if (exchangerate == null || exchangerate.compareTo(BigDecimal.ZERO) == 0) {
                                exchangerate = new BigDecimal(1);
                            }
                            curmatchlocalamt = curmatchamt.divide(exchangerate, basePriceAndAmntPrecision, RoundingMode.HALF_UP);
                            curmatchlocaltax = curmatchtax.divide(exchangerate, basePriceAndAmntPrecision, RoundingMode.HALF_UP);
                        } else {
                            curmatchlocalamt = curmatchamt.multiply(exchangerate).setScale(basePriceAndAmntPrecision, RoundingMode.HALF_UP);
                            curmatchlocaltax = curmatchtax.multiply(exchangerate).setScale(basePriceAndAmntPrecision, RoundingMode.HALF_UP);
                        }
                        BigDecimal curmatchlocaltotalamt = curmatchlocalamt.add(curmatchlocaltax);
                        iDataModel.setValue("curmatchlocalamt_" + pageId, curmatchlocalamt, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchlocaltax_" + pageId, curmatchlocaltax, matchObjectEntryIndex);
                        iDataModel.setValue("curmatchlocaltotalamt_" + pageId, curmatchlocaltotalamt, matchObjectEntryIndex);
                    }
                }
            } else {
                BigDecimal curMatchedTotalAmt = autoAllocResult.getCurMatchTotalAmt();
                int priceAndAmountPrecision = 2;
                DynamicObject currencyId = (DynamicObject) iDataModel.getValue(
                        "currency_" + pageId, matchObjectEntryIndex);
                if (currencyId != null) {
                    priceAndAmountPrecision = currencyId.getInt("amtprecision");
                }
                // The divisor (1 + rate) uses the rate already rounded to 2 decimals.
                BigDecimal trRate = ((BigDecimal) iDataModel.getValue(
                        "taxrate_" + pageId, matchObjectEntryIndex))
                        .divide(BigDecimal.valueOf(100L), 2, BigDecimal.ROUND_HALF_UP);
                //由匹配上的价税合计倒算匹配金额和税额
                BigDecimal curMatchedAmt = curMatchedTotalAmt.divide(
                        BigDecimal.valueOf(1).add(trRate), priceAndAmountPrecision, RoundingMode.HALF_UP);
                // Tax is taken as the remainder, so amount plus tax equals the allocated total
                // exactly. Example: 113 at 13% gives amount 100.00 and tax 13.00.
                BigDecimal curMatchedTax = curMatchedTotalAmt.subtract(curMatchedAmt);
                iDataModel.setValue("curmatchamt_" + pageId, curMatchedAmt, matchObjectEntryIndex);
                iDataModel.setValue("curmatchtax_" + pageId, curMatchedTax, matchObjectEntryIndex);
                iDataModel.setValue("curmatchtotalamt_" + pageId, autoAllocResult.getCurMatchTotalAmt(), matchObjectEntryIndex);
                //本币
                int basePriceAndAmntPrecision = 2;
                DynamicObject currency = (DynamicObject) iDataModel.getValue("basecurrency_" + pageId, matchObjectEntryIndex);
                if (currency != null) {
                    basePriceAndAmntPrecision = currency.getInt("amtprecision");
                }
                String quotationType = (String) iDataModel.getValue("quotation_" + pageId, matchObjectEntryIndex);
                BigDecimal exchangerate = (BigDecimal) iDataModel.getValue("exchangerate_" + pageId, matchObjectEntryIndex);
                BigDecimal curmatchlocalamt;
                BigDecimal curmatchlocaltax;
                if ("1".equals(quotationType)) {
                    // Only zero is replaced by 1 here. exchangerate must be non-null, or compareTo
                    // throws NullPointerException.
                    if (exchangerate.compareTo(BigDecimal.ZERO) == 0) {
                        exchangerate = new BigDecimal(1);
                    }
                    curmatchlocalamt = curMatchedAmt.divide(exchangerate, basePriceAndAmntPrecision, RoundingMode.HALF_UP);
                    curmatchlocaltax = curMatchedTax.divide(exchangerate, basePriceAndAmntPrecision, RoundingMode.HALF_UP);
                } else {
                    curmatchlocalamt = curMatchedAmt.multiply(exchangerate).setScale(basePriceAndAmntPrecision, RoundingMode.HALF_UP);
                    curmatchlocaltax = curMatchedTax.multiply(exchangerate).setScale(basePriceAndAmntPrecision, RoundingMode.HALF_UP);
                }
                BigDecimal curmatchlocaltotalamt = curmatchlocalamt.add(curmatchlocaltax);
                iDataModel.setValue("curmatchlocalamt_" + pageId, curmatchlocalamt, matchObjectEntryIndex);
                iDataModel.setValue("curmatchlocaltax_" + pageId, curmatchlocaltax, matchObjectEntryIndex);
                iDataModel.setValue("curmatchlocaltotalamt_" + pageId, curmatchlocaltotalamt, matchObjectEntryIndex);
            }

            //计算最后的合计
            curMatchedAmtTotal = curMatchedAmtTotal
                    .add((BigDecimal) iDataModel.getValue("curmatchamt_" + pageId, matchObjectEntryIndex));
            // Only rows that received a result are summed. All other rows were zeroed above, so
            // they add nothing.
            curMatchedTaxTotal = curMatchedTaxTotal
                    .add((BigDecimal) iDataModel.getValue("curmatchtax_" + pageId, matchObjectEntryIndex));
            curMatchedPriceTotal = curMatchedPriceTotal
                    .add((BigDecimal) iDataModel.getValue("curmatchtotalamt_" + pageId, matchObjectEntryIndex));
        }
        setMatchObjectEntryAmtInfoByEntryName("matchobjectentry_" + pageId, curMatchedAmtTotal,
                curMatchedTaxTotal, curMatchedPriceTotal, true);
        setMatchObjectAndInvoiceAmtLabel();
        ctrlMatchObjectEntryCurFieldEnable(pageId);
        iDataModel.endInit();
        // Refreshing after endInit makes the view show the values written during init.
        this.getView().updateView();
    }
}
