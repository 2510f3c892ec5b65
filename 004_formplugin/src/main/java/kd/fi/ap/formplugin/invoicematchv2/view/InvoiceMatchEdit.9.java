package kd.fi.ap.formplugin.invoicematchv2.view;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.fi.ap.business.invoicematchv2.bean.InvoiceEntryDiffParam;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.sdk.fi.ap.extpoint.invoicematch.entity.MatchBillData;
import kd.sdk.fi.ap.extpoint.invoicematch.entity.MatchBillResult;

public class InvoiceMatchEdit extends AbstractBillPlugIn implements RowClickEventListener, HyperLinkClickListener {
    /**
     * 选择单据回调
     * @param returnData
     */
    private void selectMatchBillCallBack(Object returnData) {
        IDataModel model = this.getModel();
        List<MatchBillResult> matchBillResultList = (List<MatchBillResult>) returnData;
        // An empty result list leaves the form unchanged.
        if (matchBillResultList.size() == 0) {
            return;
        }
        String matchEntryKey = matchBillResultList.get(0).getMatchEntryName();
        // The suffix identifies the entry. Every field written below is named "<field>_<suffix>".
        String suffix = getSuffixByEntryKey(matchEntryKey);
        List<MatchBillData> datas = matchBillResultList.get(0).getData();
        // With no data rows, there is nothing to add and nothing to total.
        if (datas == null || datas.size() == 0) {
            return;
        }
        Set<String> matchBillFieldKeys = datas.get(0).getMatchObjectFieldMap().keySet();
        Map<String, IDataEntityProperty> metadataFields = ((EntityType) model.getDataEntityType().getAllEntities().get(matchEntryKey)).getFields();
        // Keep only the match-object keys whose field "<key>_<suffix>" exists in the target entry,
        // so the copy loops below never write to an undefined field. The keys come from the first
        // data row only, so keys that appear only in later rows are never copied.
        matchBillFieldKeys.removeIf(next -> metadataFields.get(next + "_" + suffix) == null);
        // 批量新增行的字段值
        TableValueSetter vs = new TableValueSetter(new String[0]);
        BigDecimal amtTotal = BigDecimal.ZERO;
        BigDecimal taxTotal = BigDecimal.ZERO;
        BigDecimal priceTotal = BigDecimal.ZERO;
        BigDecimal baseQtyTotal = BigDecimal.ZERO;
        // 发票是否整单匹配
        boolean totalMatch = this.isTotalMatch();
        // 批量赋值的行索引
        int matchObjectIndex = 0;
        // Whole-bill matching reads only the first result. The remaining results in the list are
        // not used.
        if (totalMatch) {
            // 整单匹配处理，每次明细页签中增加一行数据
            List<MatchBillData> matchBillDatas = matchBillResultList.get(0).getData();
            if (matchBillDatas.size() == 0) {
                return;
            }
            for (MatchBillData matchBillData : matchBillDatas) {
                vs.set("unmatchqty_" + suffix, matchBillData.getUnMatchQty(), matchObjectIndex);
                vs.set("unmatchbaseqty_" + suffix, matchBillData.getUnMatchBaseQty(), matchObjectIndex);
                vs.set("unmatchamt_" + suffix, matchBillData.getUnMatchAmt(), matchObjectIndex);
                vs.set("unmatchlocalamt_" + suffix, matchBillData.getUnMatchLocalAmt(), matchObjectIndex);
                vs.set("unmatchtax_" + suffix, matchBillData.getUnMatchTax(), matchObjectIndex);
                vs.set("unmatchlocaltax_" + suffix, matchBillData.getUnMatchLocalTax(), matchObjectIndex);
                vs.set("unmatchtotalamt_" + suffix, matchBillData.getUnMatchTotalAmt(), matchObjectIndex);
                vs.set("unmatchlocaltotalamt_" + suffix, matchBillData.getUnMatchLocalTotalAmt(), matchObjectIndex);
                vs.set("curmatchqty_" + suffix, matchBillData.getCurMatchQty(), matchObjectIndex);
                vs.set("curmatchbaseqty_" + suffix, matchBillData.getCurMatchBaseQty(), matchObjectIndex);
                vs.set("curmatchamt_" + suffix, matchBillData.getCurMatchAmt(), matchObjectIndex);
                vs.set("curmatchlocalamt_" + suffix, matchBillData.getCurMatchLocalAmt(), matchObjectIndex);
                vs.set("curmatchtax_" + suffix, matchBillData.getCurMatchTax(), matchObjectIndex);
                vs.set("curmatchlocaltax_" + suffix, matchBillData.getCurMatchLocalTax(), matchObjectIndex);
                vs.set("curmatchtotalamt_" + suffix, matchBillData.getCurMatchTotalAmt(), matchObjectIndex);
                vs.set("curmatchlocaltotalamt_" + suffix, matchBillData.getCurMatchLocalTotalAmt(), matchObjectIndex);
                amtTotal = amtTotal.add(matchBillData.getCurMatchAmt());
                taxTotal = taxTotal.add(matchBillData.getCurMatchTax());
                priceTotal = priceTotal.add(matchBillData.getCurMatchTotalAmt());
                baseQtyTotal = baseQtyTotal.add(matchBillData.getCurMatchBaseQty());
                Map<String, Object> matchObjectFieldMap = matchBillData.getMatchObjectFieldMap();
                for (String matchBillFieldKey : matchBillFieldKeys) {
                    String key = matchBillFieldKey + "_" + suffix;
                    Object value = matchObjectFieldMap.get(matchBillFieldKey);
                    // Reference values are written as their id, not as the object.
                    if (value instanceof DynamicObject) {
                        vs.set(key, ((DynamicObject) value).getLong("id"), matchObjectIndex);
                    } else {
                        vs.set(key, value, matchObjectIndex);
                    }
                }
                matchObjectIndex++;
            }
        } else {
            // 非整单匹配
            boolean isQtyBizTypeForMatchObject = this.isQtyBizTypeForMatchObject(getMatchRelation(), this.getMatchObjectEntityName(matchEntryKey));
            // 发票明细分录ID与实体行的索引映射
            Map<Long, Integer> invoiceEntryIdToIndexMap = loadInvoiceEntryIdToIndexMap();
            // 单据ID与发票明细之间代价前数据
            Map<Long, InvoiceEntryDiffParam> beforeParamMap = new HashMap<>(8);
            // 单据ID与发票明细之间代价后数据
            Map<Long, InvoiceEntryDiffParam> afterParamMap = new HashMap<>(8);
            for (MatchBillResult matchBillResult : matchBillResultList) {
                // 匹配对象明细所关联的发票明细分录ID
                Long invoiceEntryId = matchBillResult.getInvoiceEntryId();
                List<MatchBillData> matchBillDataList = matchBillResult.getData();
                // 获得发票当前行的索引
                Integer invoiceEntryIndex = invoiceEntryIdToIndexMap.get(invoiceEntryId);
                // 获取币别价格精度
                int pricePrecision = ((DynamicObject) model.getValue("currency_i", invoiceEntryIndex)).getInt("priceprecision");
                // The invoice price is rounded to the currency's price precision, HALF_UP, so both
                // sides of the difference have the same scale. For example, with precision 2,
                // 12.345 becomes 12.35.
                BigDecimal invoicePrice = ((BigDecimal) model.getValue("price_i", invoiceEntryIndex)).setScale(pricePrecision, RoundingMode.HALF_UP);
                BigDecimal entryAmtTotal = BigDecimal.ZERO;
                BigDecimal entryTaxTotal = BigDecimal.ZERO;
                BigDecimal entryPriceTotal = BigDecimal.ZERO;
                BigDecimal entryBaseQtyTotal = BigDecimal.ZERO;
                for (MatchBillData matchBillData : matchBillDataList) {
                    vs.set("invoicebillentryid_" + suffix, invoiceEntryId, matchObjectIndex);
                    vs.set("unmatchqty_" + suffix, matchBillData.getUnMatchQty(), matchObjectIndex);
                    vs.set("unmatchbaseqty_" + suffix, matchBillData.getUnMatchBaseQty(), matchObjectIndex);
                    vs.set("unmatchamt_" + suffix, matchBillData.getUnMatchAmt(), matchObjectIndex);
                    vs.set("unmatchlocalamt_" + suffix, matchBillData.getUnMatchLocalAmt(), matchObjectIndex);
                    vs.set("unmatchtax_" + suffix, matchBillData.getUnMatchTax(), matchObjectIndex);
                    vs.set("unmatchlocaltax_" + suffix, matchBillData.getUnMatchLocalTax(), matchObjectIndex);
                    vs.set("unmatchtotalamt_" + suffix, matchBillData.getUnMatchTotalAmt(), matchObjectIndex);
                    vs.set("unmatchlocaltotalamt_" + suffix, matchBillData.getUnMatchLocalTotalAmt(), matchObjectIndex);
                    vs.set("curmatchqty_" + suffix, matchBillData.getCurMatchQty(), matchObjectIndex);
                    vs.set("curmatchbaseqty_" + suffix, matchBillData.getCurMatchBaseQty(), matchObjectIndex);
                    vs.set("curmatchamt_" + suffix, matchBillData.getCurMatchAmt(), matchObjectIndex);
                    vs.set("curmatchlocalamt_" + suffix, matchBillData.getCurMatchLocalAmt(), matchObjectIndex);
                    vs.set("curmatchtax_" + suffix, matchBillData.getCurMatchTax(), matchObjectIndex);
                    vs.set("curmatchlocaltax_" + suffix, matchBillData.getCurMatchLocalTax(), matchObjectIndex);
                    vs.set("curmatchtotalamt_" + suffix, matchBillData.getCurMatchTotalAmt(), matchObjectIndex);
                    vs.set("curmatchlocaltotalamt_" + suffix, matchBillData.getCurMatchLocalTotalAmt(), matchObjectIndex);
                    // 初始化设置本次匹配金额
                    amtTotal = amtTotal.add(matchBillData.getCurMatchAmt());
                    taxTotal = taxTotal.add(matchBillData.getCurMatchTax());
                    priceTotal = priceTotal.add(matchBillData.getCurMatchTotalAmt());
                    baseQtyTotal = baseQtyTotal.add(matchBillData.getCurMatchTotalAmt());
                    entryAmtTotal = entryAmtTotal.add(matchBillData.getCurMatchAmt());
                    entryTaxTotal = entryTaxTotal.add(matchBillData.getCurMatchTax());
                    entryPriceTotal = entryPriceTotal.add(matchBillData.getCurMatchTotalAmt());
                    entryBaseQtyTotal = entryBaseQtyTotal.add(matchBillData.getCurMatchBaseQty());

                    Map<String, Object> matchObjectFieldMap = matchBillData.getMatchObjectFieldMap();
                    for (String matchBillFieldKey : matchBillFieldKeys) {
                        String key = matchBillFieldKey + "_" + suffix;
                        Object value = matchObjectFieldMap.get(matchBillFieldKey);
                        if (value instanceof DynamicObject) {
                            vs.set(key, ((DynamicObject) value).getLong("id"), matchObjectIndex);
                        } else {
                            vs.set(key, value, matchObjectIndex);
                        }
                    }

                    // Supply-chain invoices compare prices per unit of measure, so unit conversion
                    // applies. Other invoices compare the raw prices.
                    boolean isPurBizTypeForInvoice = isPurBizTypeForInvoice(model, invoiceEntryIndex);
                    // 如果业务类型数量为必有，则将明细中的价格，与选中的单据价格相减
                    if (isQtyBizTypeForMatchObject) {
                        // 供应链发票匹配供应链单据，计算差异时需要进行单位换算
                        BigDecimal priceDiff = BigDecimal.ZERO;
                        if (isPurBizTypeForInvoice) {
                            long materialId = ((DynamicObject) model.getValue("material_i", invoiceEntryIndex)).getLong("id");
                            // 发票计量单位
                            Long measureunitId = ((DynamicObject) model.getValue("measureunit_i", invoiceEntryIndex)).getLong("id");
                            // 匹配对象单位
                            Long matchEntryUnitId = (Long) vs.get("measureunit_" + suffix, matchObjectIndex);
                            // A material id of 0 skips the price comparison, and the difference
                            // stays zero.
                            if (materialId != 0) {
                                // 获取单据行的单价
                                BigDecimal matchEntryPrice = (BigDecimal) vs.get("price_" + suffix, matchObjectIndex);
                                // When the units are the same, the prices can be compared without
                                // conversion.
                                if (measureunitId.equals(matchEntryUnitId)) {
                                    if (matchEntryPrice != null) {
                                        matchEntryPrice = matchEntryPrice.setScale(pricePrecision, RoundingMode.HALF_UP);
                                        priceDiff = matchEntryPrice.subtract(invoicePrice);
                                    }
                                } else {
                                    BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(materialId, measureunitId, matchEntryUnitId);
                                    if (matchEntryPrice != null) {
                                        matchEntryPrice = matchEntryPrice.setScale(pricePrecision, RoundingMode.HALF_UP);
                                        // The invoice price is in the invoice unit. Dividing by
                                        // the conversion rate brings it to the match-object unit
                                        // before subtracting. For example, with a rate of 12, an
                                        // invoice price of 120.00 becomes 10.0000000000 at scale
                                        // 10, and the row price is compared with that.
                                        priceDiff = matchEntryPrice.subtract(invoicePrice.divide(unitRateConv, 10, RoundingMode.HALF_UP));
                                    }
                                }
                            }
                        } else {
                            BigDecimal matchEntryPrice = (BigDecimal) vs.get("price_" + suffix, matchObjectIndex);
                            if (matchEntryPrice != null) {
                                matchEntryPrice = matchEntryPrice.setScale(pricePrecision, RoundingMode.HALF_UP);
                                priceDiff = matchEntryPrice.subtract(invoicePrice);
                            }
                            // 设置单价差异
                            vs.set("pricediff_" + suffix, priceDiff, matchObjectIndex);
                        }
                        // 设置单价差异
                        vs.set("pricediff_" + suffix, priceDiff, matchObjectIndex);
                    }
                    matchObjectIndex++;
                }
                // The "before" parameter carries only the entry id. The "after" parameter carries
                // this entry's summed current-match amounts.
                InvoiceEntryDiffParam beforeParam = new InvoiceEntryDiffParam();
                beforeParam.setEntryId(invoiceEntryId);
                // Both maps are keyed by invoice entry id. If two results share an entry, the
                // later one replaces the earlier one.
                beforeParamMap.put(invoiceEntryId, beforeParam);
                InvoiceEntryDiffParam afterParam = new InvoiceEntryDiffParam();
                afterParam.setEntryId(invoiceEntryId);
                afterParam.setAmtDiff(entryAmtTotal);
                afterParam.setTaxDiff(entryTaxTotal);
                afterParam.setPriceTaxDiff(entryPriceTotal);
                afterParam.setBaseQtyDiff(entryBaseQtyTotal);
                afterParamMap.put(invoiceEntryId, afterParam);
            }
            this.batchSetInvoiceEntryDiffField(beforeParamMap, afterParamMap);
        }
        // Rows are created in init mode. The entry is then refreshed in the view, and the totals
        // are set explicitly afterwards.
        model.beginInit();
        ((AbstractFormDataModel) model).batchCreateNewEntryRow(matchEntryKey, vs);
        model.endInit();
        this.getView().updateView(matchEntryKey);
        // The running amount, tax and price-tax totals go to the match-object entry. The form
        // labels and the editability of the current-match fields are then updated.
        this.setMatchObjectEntryAmtInfoByEntryName(matchEntryKey, amtTotal, taxTotal, priceTotal, true);
        this.setMatchObjectAndInvoiceAmtLabel();
        this.ctrlMatchObjectEntryCurFieldEnable(suffix);
    }

    /**
     * This callback runs after a blue invoice is chosen for the current red invoice row. It links
     * that row to the blue invoice or blue invoice line. For line-level matching, it also adds the
     * red row's current amounts to the blue row's differences.
     */
    private void selectBlueInvoiceRowCallBack(Object returnData) {
        IDataModel model = this.getModel();
        Map<String, Object> result = (Map<String, Object>) returnData;
        String billNo = (String) result.get("billno");
        Long blueInvId;
        if (isTotalMatch()) {
            blueInvId = (Long) result.get("id");
        } else {
            String seq = (String) result.get("seq");
            // For line-level matching, the displayed number includes the line sequence. For
            // example, bill "A" with seq "3" becomes "A_3".
            billNo += "_" + seq;
            blueInvId = (Long) result.get("entryId");
        }
        // 设置红发票的蓝字发票单据编号、蓝字发票单据ID、金额差异、税额差异、价税合计差异、数量差异
        int currentRowIndex = model.getEntryCurrentRowIndex("invoice_e");
        model.setValue("blueinvnum_i", billNo, currentRowIndex);
        model.setValue("blueinventryid_i", blueInvId, currentRowIndex);
        // The red row's own differences are reset to zero. Its current amounts are carried on the
        // blue row instead.
        model.setValue("amtdiff_i", BigDecimal.ZERO, currentRowIndex);
        model.setValue("taxdiff_i", BigDecimal.ZERO, currentRowIndex);
        model.setValue("pricetotaldiff_i", BigDecimal.ZERO, currentRowIndex);

        // The quantity difference is kept only when the match relation's business type carries
        // quantity.
        if (isQtyBizTypeForInvoice(getMatchRelation())) {
            model.setValue("baseqtydiff_i", BigDecimal.ZERO, currentRowIndex);
        }
        // 获取所选行ID(因为是整单匹配，所以这里的id指的单据id；非整单匹配，则是明细id)
        int invoiceEntryCount = model.getEntryRowCount("invoice_e");
        // If no row id equals blueInvId, this stays 0, and the amounts below are added to the
        // first invoice row.
        int blueRowIndex = 0;
        for (int i = 0; i < invoiceEntryCount; i++) {
            // 添加红发票行后，筛选出对应的蓝字发票行
            String idField = isTotalMatch() ? "id_i" : "entryid_i";
            Long idValue = (Long) model.getValue(idField, i);
            // 找到匹配的蓝字发票数据
            if (blueInvId != null && blueInvId.equals(idValue)) {
                blueRowIndex = i;
                break;
            }
        }
        if (!isTotalMatch()) {
            // 部分匹配设置蓝字发票行对应的金额数量更新
            BigDecimal oldBlueAmtDiff = (BigDecimal) model.getValue("amtdiff_i", blueRowIndex);
            BigDecimal oldBlueeTaxDiff = (BigDecimal) model.getValue("taxdiff_i", blueRowIndex);
            BigDecimal oldBluePriceTaxTotalDiff = (BigDecimal) model.getValue("pricetotaldiff_i", blueRowIndex);

            BigDecimal redCurAmt = (BigDecimal) model.getValue("curmatchamt_i", currentRowIndex);
            BigDecimal redCurTax = (BigDecimal) model.getValue("curmatchtax_i", currentRowIndex);
            BigDecimal redCurPriceTaxTotal = (BigDecimal) model.getValue("curmatchtotalamt_i", currentRowIndex);

            // This accumulates onto the blue row's existing differences, so running it again for
            // the same red row adds the amounts again.
            model.setValue("amtdiff_i", oldBlueAmtDiff.add(redCurAmt), blueRowIndex);
            model.setValue("taxdiff_i", oldBlueeTaxDiff.add(redCurTax), blueRowIndex);
            model.setValue("pricetotaldiff_i", oldBluePriceTaxTotalDiff.add(redCurPriceTaxTotal), blueRowIndex);

            if (isQtyBizTypeForInvoice(getMatchRelation())) {
                BigDecimal oldBlueBaseQtyDiff = (BigDecimal) model.getValue("baseqtydiff_i", blueRowIndex);
                BigDecimal redCurBaseQty = (BigDecimal) model.getValue("curmatchbaseqty_i", currentRowIndex);
                model.setValue("baseqtydiff_i", oldBlueBaseQtyDiff.add(redCurBaseQty), blueRowIndex);
            }
        }
    }
}
