package kd.fi.ap.formplugin.invoicematchv2.view;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.fi.ap.business.invoicematchv2.bean.CalCurMatchAmtParam;
import kd.fi.ap.business.invoicematchv2.service.auto.alloc.AutoAllocParam;
import kd.fi.ap.business.invoicematchv2.service.auto.alloc.AutoAllocResult;
import kd.fi.ap.business.invoicematchv2.service.auto.alloc.AutoAllocService;
import kd.fi.ap.business.invoicematchv2.service.auto.alloc.IAutoAllocService;
import kd.fi.ap.business.invoicematchv2.service.calculator.InvoiceMatchCurMatchAmtCalculator;
import kd.fi.arapcommon.helper.UnitConvertHelper;

/**
 * Form plug-in for invoice matching. The invoice grid uses the "_i" field suffix and the
 * match-object grid uses "matchobjectentry_a".
 */
public class InvoiceMatchEdit extends AbstractBillPlugIn implements RowClickEventListener, HyperLinkClickListener {

    /**
     * 明细自动分配（自动分配当次勾稽金额）
     */
    private void detailAutoAlloc() {
        // The method first reverses the current matched values of every selected pair, then
        // reallocates them through the allocation service. All writes happen between beginInit and
        // endInit, and the view is refreshed once at the end.
        IDataModel model = this.getModel();
        model.beginInit();

        // Decide once whether allocation runs on base quantity or on total amount. Every later
        // branch follows this flag.
        int invoiceEntryCount = model.getEntryRowCount("invoice_e");
        // 是否数量分配
        boolean qtyBizTypeForInvoice = isQtyBizTypeForInvoice(getMatchRelation());

        List<AutoAllocParam> invoiceParams = new ArrayList<>(8);
        Map<Long, Integer> invoiceEntryIdToIndexMap = new HashMap<>(8);
        Map<Long, List<Integer>> blueEntryIdToRedEntryIndexs = new HashMap<>(8);
        // A row with a non-zero blueinventryid_i is treated as a red row of that blue entry and is
        // never sent to the service on its own. Only rows with zero become allocation parameters.
        // Every row, red or blue, is indexed by its entry id.
        for (int i = 0; i < invoiceEntryCount; i++) {
            Long blueEntryId = (Long) model.getValue("blueinventryid_i", i);
            if (blueEntryId != 0) {
                List<Integer> redIndexs = blueEntryIdToRedEntryIndexs.get(blueEntryId);
                if (redIndexs == null) {
                    redIndexs = new ArrayList<>(1);
                    redIndexs.add(i);
                    blueEntryIdToRedEntryIndexs.put(blueEntryId, redIndexs);
                } else {
                    redIndexs.add(i);
                }
            } else {
                AutoAllocParam invoiceParam = new AutoAllocParam();
                invoiceParam.setBillId((Long) model.getValue("id_i", i));
                invoiceParam.setBillEntryId((Long) model.getValue("entryid_i", i));
                // 数量分配
                if (qtyBizTypeForInvoice) {
                    invoiceParam.setUnMatchBaseQty((BigDecimal) model.getValue("curmatchbaseqty_i", i));
                } else {
                    invoiceParam.setUnMatchTotalAmt((BigDecimal) model.getValue("curmatchtotalamt_i", i));
                }
                invoiceParams.add(invoiceParam);
            }
            invoiceEntryIdToIndexMap.put((Long) model.getValue("entryid_i", i), i);
        }
        // Fold each blue row's red rows into its unmatched value so the blue row is allocated its
        // net figure. For example, a blue total of 100 plus red rows summing to -30 gives 70. A
        // blue row with no red rows keeps its own value.
        for (AutoAllocParam invoiceParam : invoiceParams) {
            Long billEntryId = invoiceParam.getBillEntryId();
            List<Integer> redIndexs = blueEntryIdToRedEntryIndexs.get(billEntryId);
            if (redIndexs == null || redIndexs.size() <= 0) {
                continue;
            }
            if (qtyBizTypeForInvoice) {
                BigDecimal baseQtyTotal = BigDecimal.ZERO;
                for (Integer redIndex : redIndexs) {
                    baseQtyTotal = baseQtyTotal.add((BigDecimal) model.getValue("curmatchbaseqty_i", redIndex));
                }
                invoiceParam.setUnMatchBaseQty(invoiceParam.getUnMatchBaseQty().add(baseQtyTotal));
            } else {
                BigDecimal priceTotal = BigDecimal.ZERO;
                for (Integer redIndex : redIndexs) {
                    priceTotal = priceTotal.add((BigDecimal) model.getValue("curmatchtotalamt_i", redIndex));
                }
                invoiceParam.setUnMatchTotalAmt(invoiceParam.getUnMatchTotalAmt().add(priceTotal));
            }
        }
        // The map serves only as a set for lookups. It is filled after the red amounts are folded
        // in, so a red row still counts toward its blue row when only the blue row is selected.
        List<Long> selectedInvoiceEntryIds = getSelectedInvoiceEntryIds();
        Map<Long, Long> selectedInvoiceEntryIdMap = new HashMap<>(selectedInvoiceEntryIds.size());
        for (Long selectedInvoiceEntryId : selectedInvoiceEntryIds) {
            selectedInvoiceEntryIdMap.put(selectedInvoiceEntryId, selectedInvoiceEntryId);
        }
        // Drop unselected invoice rows. With an empty selection nothing is passed to the service.
        Iterator<AutoAllocParam> iterator = invoiceParams.iterator();
        while (iterator.hasNext()) {
            AutoAllocParam next = iterator.next();
            long billEntryId = next.getBillEntryId();
            if (selectedInvoiceEntryIdMap.get(billEntryId) == null) {
                iterator.remove();
            }
        }

        // 获取待匹配对象
        String suffix = "a";
        int matchObjectEntryCount = model.getEntryRowCount("matchobjectentry" + "_" + suffix);
        // k-发票单据体id, v-待匹配对象单据体信息的List, 用于传入到调服务的AutoAllocParam
        Map<Long, List<AutoAllocParam>> matchObjectParams = new HashMap<>(8);
        // k-发票单据体id_待匹配对象单据体id, v-待匹配对象单据体行号, 用于回写金额和数量的回写
        Map<String, Integer> invoiceEntryIdAndMatchObjectEntryIdToIndexMap = new HashMap<>(8);
        Map<Long, AutoAllocParam> matchObjectEntryIdToParam = new HashMap<>(8);
        // Only match-object rows belonging to a selected invoice entry are collected.
        for (int i = 0; i < matchObjectEntryCount; i++) {
            Long invoiceEntryId = (Long) model.getValue("invoicebillentryid_" + suffix, i);
            if (selectedInvoiceEntryIdMap.get(invoiceEntryId) == null) {
                continue;
            }
            Long matchObjectEntryId = (Long) model.getValue("billentryid_" + suffix, i);
            // The key joins invoice entry id and match-object entry id. The same match-object
            // entry can appear under several invoice entries on different rows, so the pair is
            // needed to find the row to write back.
            invoiceEntryIdAndMatchObjectEntryIdToIndexMap.put(invoiceEntryId + "_" + matchObjectEntryId, i);

            // One parameter object per match-object entry. The same instance goes into the list of
            // every invoice entry that references it, and its unmatched value is read from the
            // first row met.
            AutoAllocParam matchObjectParam = matchObjectEntryIdToParam.get(matchObjectEntryId);
            if (matchObjectParam == null) {
                matchObjectParam = new AutoAllocParam();
                matchObjectParam.setBillId((Long) model.getValue("billid_" + suffix, i));
                matchObjectParam.setBillEntryId(matchObjectEntryId);
                // 数量分配
                if (qtyBizTypeForInvoice) {
                    matchObjectParam.setUnMatchBaseQty((BigDecimal) model.getValue("unmatchbaseqty_" + suffix, i));
                } else {
                    matchObjectParam.setUnMatchTotalAmt((BigDecimal) model.getValue("unmatchtotalamt_" + suffix, i));
                }
                matchObjectEntryIdToParam.put(matchObjectEntryId, matchObjectParam);
            }
            List<AutoAllocParam> autoAllocParams = matchObjectParams.get(invoiceEntryId);
            if (autoAllocParams == null) {
                autoAllocParams = new ArrayList<>(8);
                autoAllocParams.add(matchObjectParam);
                matchObjectParams.put(invoiceEntryId, autoAllocParams);
            } else {
                autoAllocParams.add(matchObjectParam);
            }
        }

        boolean isQtyBizTypeForInvoice = isQtyBizTypeForInvoice(getMatchRelation());
        BigDecimal oldAmtTotal = BigDecimal.ZERO;
        BigDecimal oldTaxTotal = BigDecimal.ZERO;
        BigDecimal oldPriceTotal = BigDecimal.ZERO;
        BigDecimal oldBaseQtyTotal = BigDecimal.ZERO;
        // Undo the previous allocation. Each pair's current values are added back to the invoice
        // row's differences and summed for the header. This must read the values before the reset
        // loop below zeroes them, or nothing would be added back.
        for (Map.Entry<Long, List<AutoAllocParam>> resultEntrySet : matchObjectParams.entrySet()) {
            Long invoiceEntryId = resultEntrySet.getKey();
            Integer invoiceEntryIndex = invoiceEntryIdToIndexMap.get(invoiceEntryId);
            List<AutoAllocParam> autoAllocResultList = resultEntrySet.getValue();
            if (autoAllocResultList == null || autoAllocResultList.size() <= 0) {
                continue;
            }
            BigDecimal entryAmtTotal = BigDecimal.ZERO;
            BigDecimal entryTaxTotal = BigDecimal.ZERO;
            BigDecimal entryPriceTotal = BigDecimal.ZERO;
            BigDecimal entryBaseQtyTotal = BigDecimal.ZERO;
            for (AutoAllocParam autoAllocResult : autoAllocResultList) {
                Long billEntryId = autoAllocResult.getBillEntryId();
                Integer matchObjectIndex = invoiceEntryIdAndMatchObjectEntryIdToIndexMap.get(invoiceEntryId + "_" + billEntryId);
                oldAmtTotal = oldAmtTotal.add((BigDecimal) model.getValue("curmatchamt_" + suffix, matchObjectIndex));
                oldTaxTotal = oldTaxTotal.add((BigDecimal) model.getValue("curmatchtax_" + suffix, matchObjectIndex));
                oldPriceTotal = oldPriceTotal.add((BigDecimal) model.getValue("curmatchtotalamt_" + suffix, matchObjectIndex));
                oldBaseQtyTotal = oldBaseQtyTotal.add((BigDecimal) model.getValue("curmatchbaseqty_" + suffix, matchObjectIndex));
                entryAmtTotal = entryAmtTotal.add((BigDecimal) model.getValue("curmatchamt_" + suffix, matchObjectIndex));
                entryTaxTotal = entryTaxTotal.add((BigDecimal) model.getValue("curmatchtax_" + suffix, matchObjectIndex));
                entryPriceTotal = entryPriceTotal.add((BigDecimal) model.getValue("curmatchtotalamt_" + suffix, matchObjectIndex));
                entryBaseQtyTotal = entryBaseQtyTotal.add((BigDecimal) model.getValue("curmatchbaseqty_" + suffix, matchObjectIndex));
            }
            BigDecimal oldAmtDiff = (BigDecimal) model.getValue("amtdiff_i", invoiceEntryIndex);
            BigDecimal oldTaxDiff = (BigDecimal) model.getValue("taxdiff_i", invoiceEntryIndex);
            BigDecimal oldPriceTotalDiff = (BigDecimal) model.getValue("pricetotaldiff_i", invoiceEntryIndex);
            model.setValue("amtdiff_i", oldAmtDiff.add(entryAmtTotal), invoiceEntryIndex);
            model.setValue("taxdiff_i", oldTaxDiff.add(entryTaxTotal), invoiceEntryIndex);
            model.setValue("pricetotaldiff_i", oldPriceTotalDiff.add(entryPriceTotal), invoiceEntryIndex);
            // 数量分配
            if (isQtyBizTypeForInvoice) {
                BigDecimal oldBaseQtyDiff = (BigDecimal) model.getValue("baseqtydiff_i", invoiceEntryIndex);
                model.setValue("baseqtydiff_i", oldBaseQtyDiff.add(entryBaseQtyTotal), invoiceEntryIndex);
            }
        }
        // Applied with the old totals and false here, and with the new totals and true after
        // allocation. The two calls bracket the reallocation.
        this.setMatchObjectEntryAmtInfoByEntryName("matchobjectentry_" + suffix, oldAmtTotal, oldTaxTotal, oldPriceTotal, false);
        // Clear every current field, including local-currency ones, on the collected rows. A row
        // the service returns nothing for, or one skipped in the quantity branch, is left at zero.
        for (Map.Entry<Long, List<AutoAllocParam>> resultEntrySet : matchObjectParams.entrySet()) {
            Long invoiceEntryId = resultEntrySet.getKey();
            List<AutoAllocParam> autoAllocResultList = resultEntrySet.getValue();
            if (autoAllocResultList == null || autoAllocResultList.size() <= 0) {
                continue;
            }
            for (AutoAllocParam autoAllocResult : autoAllocResultList) {
                Long billEntryId = autoAllocResult.getBillEntryId();
                Integer matchObjectIndex = invoiceEntryIdAndMatchObjectEntryIdToIndexMap.get(invoiceEntryId + "_" + billEntryId);
                model.setValue("curmatchqty_" + suffix, BigDecimal.ZERO, matchObjectIndex);
                model.setValue("curmatchbaseqty_" + suffix, BigDecimal.ZERO, matchObjectIndex);
                model.setValue("curmatchamt_" + suffix, BigDecimal.ZERO, matchObjectIndex);
                model.setValue("curmatchtax_" + suffix, BigDecimal.ZERO, matchObjectIndex);
                model.setValue("curmatchtotalamt_" + suffix, BigDecimal.ZERO, matchObjectIndex);
                // 赋值本位币字段
                model.setValue("curmatchlocalamt_" + suffix, BigDecimal.ZERO, matchObjectIndex);
                model.setValue("curmatchlocaltax_" + suffix, BigDecimal.ZERO, matchObjectIndex);
                model.setValue("curmatchlocaltotalamt_" + suffix, BigDecimal.ZERO, matchObjectIndex);
            }
        }

        IAutoAllocService allocService = new AutoAllocService(qtyBizTypeForInvoice);
        // The result is keyed by invoice entry id. Each item names the match-object entry it was
        // allocated to.
        Map<Long, List<AutoAllocResult>> result = allocService.allocDetail(invoiceParams, matchObjectParams);
        BigDecimal amtTotal = BigDecimal.ZERO;
        BigDecimal taxTotal = BigDecimal.ZERO;
        BigDecimal priceTotal = BigDecimal.ZERO;
        for (Map.Entry<Long, List<AutoAllocResult>> resultEntrySet : result.entrySet()) {
            Long invoiceEntryId = resultEntrySet.getKey();
            Integer invoiceEntryIndex = invoiceEntryIdToIndexMap.get(invoiceEntryId);
            List<AutoAllocResult> autoAllocResultList = resultEntrySet.getValue();
            if (autoAllocResultList == null || autoAllocResultList.size() <= 0) {
                continue;
            }
            BigDecimal entryAmtTotal = BigDecimal.ZERO;
            BigDecimal entryTaxTotal = BigDecimal.ZERO;
            BigDecimal entryPriceTotal = BigDecimal.ZERO;
            BigDecimal entryBaseQtyTotal = BigDecimal.ZERO;
            for (AutoAllocResult autoAllocResult : autoAllocResultList) {
                Long billEntryId = autoAllocResult.getBillEntryId();
                Integer matchObjectIndex = invoiceEntryIdAndMatchObjectEntryIdToIndexMap.get(invoiceEntryId + "_" + billEntryId);
                // 数量分配
                if (qtyBizTypeForInvoice) {
                    BigDecimal curMatchBaseQty = autoAllocResult.getCurMatchBaseQty();
                    BigDecimal unMatchBaseQty = (BigDecimal) model.getValue("unmatchbaseqty_" + suffix, matchObjectIndex);
                    if (curMatchBaseQty != null && unMatchBaseQty != null) {

                        // 全部匹配时直接取未匹配的数量和金额
                        if (curMatchBaseQty.compareTo(unMatchBaseQty) == 0) {
                            BigDecimal unMatchQty = (BigDecimal) model.getValue("unmatchqty_" + suffix, matchObjectIndex);
                            BigDecimal unMatchAmt = (BigDecimal) model.getValue("unmatchamt_" + suffix, matchObjectIndex);
                            BigDecimal unMatchTax = (BigDecimal) model.getValue("unmatchtax_" + suffix, matchObjectIndex);
                            BigDecimal unMatchTotalAmt = (BigDecimal) model.getValue("unmatchtotalamt_" + suffix, matchObjectIndex);
                            BigDecimal unMatchLocalAmt = (BigDecimal) model.getValue("unmatchlocalamt_" + suffix, matchObjectIndex);
                            BigDecimal unMatchLocalTax = (BigDecimal) model.getValue("unmatchlocaltax_" + suffix, matchObjectIndex);
                            BigDecimal unMatchLocalTotalAmt = (BigDecimal) model.getValue("unmatchlocaltotalamt_" + suffix, matchObjectIndex);
                            model.setValue("curmatchbaseqty_" + suffix, curMatchBaseQty, matchObjectIndex);
                            model.setValue("curmatchqty_" + suffix, unMatchQty, matchObjectIndex);
                            model.setValue("curmatchamt_" + suffix, unMatchAmt, matchObjectIndex);
                            model.setValue("curmatchtax_" + suffix, unMatchTax, matchObjectIndex);
                            model.setValue("curmatchtotalamt_" + suffix, unMatchTotalAmt, matchObjectIndex);
                            model.setValue("curmatchlocalamt_" + suffix, unMatchLocalAmt, matchObjectIndex);
                            model.setValue("curmatchlocaltax_" + suffix, unMatchLocalTax, matchObjectIndex);
                            model.setValue("curmatchlocaltotalamt_" + suffix, unMatchLocalTotalAmt, matchObjectIndex);
                        } else {
                            model.setValue("curmatchbaseqty_" + suffix, curMatchBaseQty, matchObjectIndex);
                            // 赋值当次匹配数量(基本单位数量转计量单位数量)
                            DynamicObject material = (DynamicObject) model.getValue("material_" + suffix, matchObjectIndex);
                            DynamicObject measureunit = (DynamicObject) model.getValue("measureunit_" + suffix, matchObjectIndex);
                            DynamicObject baseunit = (DynamicObject) model.getValue("baseunit_" + suffix, matchObjectIndex);
                            // 查询单位换算率
                            BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(material.getLong("id"), measureunit.getLong("id"), baseunit.getLong("id"));
                            // Convert the base quantity to the measuring unit at ten decimals. For
                            // example, base 12 with rate 12 gives 1.0000000000.
                            BigDecimal curMatchQty = curMatchBaseQty.divide(unitRateConv, 10, RoundingMode.HALF_UP);
                            model.setValue("curmatchqty_" + suffix, curMatchQty, matchObjectIndex);
                            // 赋值原币金额、原币税额、原币总金额
                            DynamicObject currency = (DynamicObject) model.getValue("currency_" + suffix, matchObjectIndex);
                            // Amount precision falls back to 2 when the row has no currency.
                            int precision = 2;
                            if (currency != null) {
                                precision = currency.getInt("amtprecision");
                            }
                            // 获取税率
                            BigDecimal taxRate = ((BigDecimal) model.getValue("taxrate_" + suffix, matchObjectIndex)).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
                            // 计算当次勾稽金额
                            CalCurMatchAmtParam param = new CalCurMatchAmtParam(model, matchObjectIndex, suffix);
                            param.setCurMatchQty(curMatchQty);
                            InvoiceMatchCurMatchAmtCalculator calculator = new InvoiceMatchCurMatchAmtCalculator(param);
                            BigDecimal curMatchAmt = calculator.calculate();
                            // 计算当次勾稽税额
                            BigDecimal curMatchTax = curMatchAmt.multiply(taxRate).setScale(precision, RoundingMode.HALF_UP);
                            model.setValue("curmatchamt_" + suffix, curMatchAmt, matchObjectIndex);
                            model.setValue("curmatchtax_" + suffix, curMatchTax, matchObjectIndex);
                            model.setValue("curmatchtotalamt_" + suffix, curMatchAmt.add(curMatchTax), matchObjectIndex);
                            // 赋值本位币字段
                            // 本位币
                            int basePrecision = 2;
                            DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency_" + suffix, matchObjectIndex);
                            if (baseCurrency != null) {
                                basePrecision = baseCurrency.getInt("amtprecision");
                            }
                            String quotation = (String) model.getValue("quotation_" + suffix, matchObjectIndex);
                            BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate_" + suffix, matchObjectIndex);
                            // 本位币当次金额
                            BigDecimal curMatchLocalAmt;
                            // 本位币当次税额
                            BigDecimal curMatchLocalTax;
                            // Quotation "1" divides by the exchange rate; any other value
                            // multiplies. A missing or zero rate is taken as 1 here, which also
                            // keeps the division defined. For example, amount 100 at rate 7 gives
                            // 14.29 with "1" and 700.00 otherwise.
                            if ("1".equals(quotation)) {
                                if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                                    exchangeRate = new BigDecimal(1);
                                }
                                curMatchLocalAmt = curMatchAmt.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                                curMatchLocalTax = curMatchTax.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                            } else {
                                curMatchLocalAmt = curMatchAmt.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                                curMatchLocalTax = curMatchTax.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                            }
                            // The local total is the sum of the separately rounded local amount
                            // and tax, not a conversion of the original total.
                            BigDecimal curMatchLocalTotalAmt = curMatchLocalAmt.add(curMatchLocalTax);
                            model.setValue("curmatchlocalamt_" + suffix, curMatchLocalAmt, matchObjectIndex);
                            model.setValue("curmatchlocaltax_" + suffix, curMatchLocalTax, matchObjectIndex);
                            model.setValue("curmatchlocaltotalamt_" + suffix, curMatchLocalTotalAmt, matchObjectIndex);
                        }
                    }

                } else {
                    BigDecimal curMatchTotalAmt = autoAllocResult.getCurMatchTotalAmt();
                    // 赋值原币金额、原币税额、原币总金额
                    int precision = 2;
                    DynamicObject currency = (DynamicObject) model.getValue("currency_" + suffix, matchObjectIndex);
                    if (currency != null) {
                        precision = currency.getInt("amtprecision");
                    }
                    BigDecimal taxRate = ((BigDecimal) model.getValue("taxrate_" + suffix, matchObjectIndex)).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
                    // Back out the net amount from the tax-inclusive total at currency precision,
                    // then take tax as the remainder. This makes amount plus tax equal the
                    // allocated total exactly. For example, a total of 100 at 0.13 gives 88.50 and
                    // 11.50.
                    BigDecimal curMatchAmt = curMatchTotalAmt.divide(BigDecimal.valueOf(1).add(taxRate), precision, RoundingMode.HALF_UP);
                    // 计算当次税额
                    BigDecimal curMatchTax = curMatchTotalAmt.subtract(curMatchAmt);
                    model.setValue("curmatchamt_" + suffix, curMatchAmt, matchObjectIndex);
                    model.setValue("curmatchtax_" + suffix, curMatchTax, matchObjectIndex);
                    model.setValue("curmatchtotalamt_" + suffix, autoAllocResult.getCurMatchTotalAmt(), matchObjectIndex);
                    // 赋值本位币字段
                    // 本位币
                    int basePrecision = 2;
                    DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency_" + suffix, matchObjectIndex);
                    if (baseCurrency != null) {
                        basePrecision = baseCurrency.getInt("amtprecision");
                    }
                    String quotation = (String) model.getValue("quotation_" + suffix, matchObjectIndex);
                    BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate_" + suffix, matchObjectIndex);
                    // 本位币当次金额
                    BigDecimal curMatchLocalAmt;
                    // 本位币当次税额
                    BigDecimal curMatchLocalTax;
                    // Same quotation rule as in the quantity branch. Here only a zero rate is
                    // replaced by 1.
                    if ("1".equals(quotation)) {
                        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                            exchangeRate = new BigDecimal(1);
                        }
                        curMatchLocalAmt = curMatchAmt.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                        curMatchLocalTax = curMatchTax.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                    } else {
                        curMatchLocalAmt = curMatchAmt.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                        curMatchLocalTax = curMatchTax.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                    }
                    BigDecimal curMatchLocalTotalAmt = curMatchLocalAmt.add(curMatchLocalTax);
                    model.setValue("curmatchlocalamt_" + suffix, curMatchLocalAmt, matchObjectIndex);
                    model.setValue("curmatchlocaltax_" + suffix, curMatchLocalTax, matchObjectIndex);
                    model.setValue("curmatchlocaltotalamt_" + suffix, curMatchLocalTotalAmt, matchObjectIndex);
                }

                // Totals are re-read from the model, so the full-match copy, the computed values
                // and rows left at zero are all counted the same way.
                amtTotal = amtTotal.add((BigDecimal) model.getValue("curmatchamt_" + suffix, matchObjectIndex));
                taxTotal = taxTotal.add((BigDecimal) model.getValue("curmatchtax_" + suffix, matchObjectIndex));
                priceTotal = priceTotal.add((BigDecimal) model.getValue("curmatchtotalamt_" + suffix, matchObjectIndex));
                entryAmtTotal = entryAmtTotal.add((BigDecimal) model.getValue("curmatchamt_" + suffix, matchObjectIndex));
                entryTaxTotal = entryTaxTotal.add((BigDecimal) model.getValue("curmatchtax_" + suffix, matchObjectIndex));
                entryPriceTotal = entryPriceTotal.add((BigDecimal) model.getValue("curmatchtotalamt_" + suffix, matchObjectIndex));
                // 数量分配
                if (qtyBizTypeForInvoice) {
                    entryBaseQtyTotal = entryBaseQtyTotal.add((BigDecimal) model.getValue("curmatchbaseqty_" + suffix, matchObjectIndex));
                }
            }
            // The difference ends as the old difference, plus the old current value, minus the new
            // one. For example, diff 50, old current 30, new 45 gives 35.
            BigDecimal oldAmtDiff = (BigDecimal) model.getValue("amtdiff_i", invoiceEntryIndex);
            BigDecimal oldTaxDiff = (BigDecimal) model.getValue("taxdiff_i", invoiceEntryIndex);
            BigDecimal oldPriceTotalDiff = (BigDecimal) model.getValue("pricetotaldiff_i", invoiceEntryIndex);
            model.setValue("amtdiff_i", oldAmtDiff.subtract(entryAmtTotal), invoiceEntryIndex);
            model.setValue("taxdiff_i", oldTaxDiff.subtract(entryTaxTotal), invoiceEntryIndex);
            model.setValue("pricetotaldiff_i", oldPriceTotalDiff.subtract(entryPriceTotal), invoiceEntryIndex);
            // 数量分配
            if (isQtyBizTypeForInvoice) {
                BigDecimal oldBaseQtyDiff = (BigDecimal) model.getValue("baseqtydiff_i", invoiceEntryIndex);
                model.setValue("baseqtydiff_i", oldBaseQtyDiff.subtract(entryBaseQtyTotal), invoiceEntryIndex);
            }
        }
        this.setMatchObjectEntryAmtInfoByEntryName("matchobjectentry_" + suffix, amtTotal, taxTotal, priceTotal, true);
        this.setMatchObjectAndInvoiceAmtLabel();
        this.ctrlMatchObjectEntryCurFieldEnable(suffix);
        // endInit comes before updateView so the refreshed page shows every value written above.
        model.endInit();
        this.getView().updateView();
    }

}
