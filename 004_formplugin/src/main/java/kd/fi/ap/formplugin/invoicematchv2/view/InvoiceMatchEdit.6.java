package kd.fi.ap.formplugin.invoicematchv2.view;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.ap.business.invoicematchv2.service.auto.match.AutoMatchParam;
import kd.fi.ap.business.invoicematchv2.service.auto.match.AutoMatchService;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchFieldMappingServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchSchemeServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.mapping.MatchFieldMapping;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.sdk.fi.ap.extpoint.invoicematch.entity.MatchBillData;
import kd.sdk.fi.ap.extpoint.invoicematch.entity.MatchBillResult;

public class InvoiceMatchEdit extends AbstractBillPlugIn implements RowClickEventListener, HyperLinkClickListener {

    /** 按方案明细分摊 */
    private void detailAllocByScheme() {
        IDataModel model = this.getModel();
        boolean isQtyBizTypeForInvoice = this.isQtyBizTypeForInvoice(this.getMatchRelation());
        // The suffix picks the "_a" set of match object fields used throughout.
        String suffix = "a";
        // 收集发票分录的查询条件、红字分录行号、分录行号及物料
        DynamicObjectCollection invEntries = model.getEntryEntity("invoice_e");
        Set<Long> invoiceIds = new HashSet<>(8);
        Set<Long> invoiceEntryIds = new HashSet<>(8);
        Map<Long, List<Integer>> blueEntryIdToRedEntryIndexs = new HashMap<>(8);
		    Map<Long, Integer> invoiceEntryIdToIndexMap = new HashMap<>(8);
        Map<Long, Long> invoiceEntryIdToMaterialId = new HashMap<>(8);
        // 1. 获取发票分录完整数据
        // 1.1 构建查询条件
            for (int i = 0; i < invEntries.size(); i++) {
                DynamicObject invRow = (DynamicObject)invEntries.get(i);
                // 1.1.0 获取蓝字分录ID
                long blueEntryId = invRow.getLong("blueinventryid_i");
                // 1.1.1 构建查询条件及处理红字逻辑
                if (blueEntryId != 0) {
                    // 1.1.1.1 红字分录：按蓝字分录ID记录红字行号
                    List<Integer> redIndexs = blueEntryIdToRedEntryIndexs.get(blueEntryId);
                    if (redIndexs == null) {
                        redIndexs = new ArrayList<>(1);
                        redIndexs.add(i);
                        blueEntryIdToRedEntryIndexs.put(blueEntryId, redIndexs);
                    } else {
                        redIndexs.add(i);
                    }
                } else {
                    // 1.1.1.2 构建查询条件
                    invoiceIds.add(invRow.getLong("id_i"));
					          invoiceEntryIds.add(invRow.getLong("entryid_i"));
                }
				        // Red and blue rows both go into these maps, so page row positions can be
				        // looked up for any invoice entry.
				        invoiceEntryIdToIndexMap.put(invRow.getLong("entryid_i"), i);
                invoiceEntryIdToMaterialId.put(invRow.getLong("entryid_i"), invRow.getLong("material_i.id"));

            }
            List<String> invoiceFields = new ArrayList<>(8);
            invoiceFields.add("id");
            invoiceFields.add("entry.id as billentryid");
			
        DynamicObject matchScheme = MatchSchemeServiceHelper.loadMatchSchemeById(this.getMatchScheme().getLong("id"));
			
        DynamicObjectCollection matchObjectEntries = matchScheme.getDynamicObjectCollection("matchobject_e");
        // Only the first match object of the scheme supplies the condition fields; the scheme must
        // have at least one.
        DynamicObjectCollection matchConditionEntries = ((DynamicObject)matchObjectEntries.get(0)).getDynamicObjectCollection("matchconditon_s");
        // 获取匹配方案对应的发票字段集合
        for (DynamicObject matchConditionEntry : matchConditionEntries) {
            String invoiceKey = matchConditionEntry.getString("s_invoicekey");
				    invoiceFields.add(invoiceKey);
        }

        // 1.2 追加发票与匹配映射字段
        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType("ap_invoice");
        invoiceFields.addAll(matchFieldMapping.getSrcAllColumnKeys());

        // 1.3 查询发票分录数据（字段去重）
        DynamicObjectCollection invoiceEntryDatas = QueryServiceHelper.query("ap_invoice", String.join(",", new HashSet<>(invoiceFields)), new QFilter[]{new QFilter("id", "in", invoiceIds), new QFilter("entry.id", "in", invoiceEntryIds)});
        // 1.4 有红字分录的蓝字分录，数量金额取本次匹配值加上红字分录的本次匹配值；并回填物料
        for (DynamicObject invoiceEntryData : invoiceEntryDatas) {
            long billEntryId = invoiceEntryData.getLong("billentryid");
            List<Integer> redIndexs = blueEntryIdToRedEntryIndexs.get(billEntryId);

            // A blue entry with red entries matches on its net value: its own current match plus
            // the sum of its red rows. Blue quantity 100 with red rows of -30 and -10 is queried
            // as 60.
            if (redIndexs != null && redIndexs.size() > 0) {
                BigDecimal qtyTotal = BigDecimal.ZERO;
                BigDecimal baseQtyTotal = BigDecimal.ZERO;
                BigDecimal amtTotal = BigDecimal.ZERO;
                BigDecimal taxTotal = BigDecimal.ZERO;
                BigDecimal priceTotal = BigDecimal.ZERO;
                for (Integer redIndex : redIndexs) {
                    qtyTotal = qtyTotal.add((BigDecimal)model.getValue("curmatchqty_i", redIndex));
                    baseQtyTotal = baseQtyTotal.add((BigDecimal)model.getValue("curmatchbaseqty_i", redIndex));
                    amtTotal = amtTotal.add((BigDecimal)model.getValue("curmatchamt_i", redIndex));
                    taxTotal = taxTotal.add((BigDecimal)model.getValue("curmatchtax_i", redIndex));
                    priceTotal = priceTotal.add((BigDecimal)model.getValue("curmatchtotalamt_i", redIndex));
                }

				Integer blueInvoiceIndex = invoiceEntryIdToIndexMap.get(billEntryId);

                invoiceEntryData.set("entry.quantity", ((BigDecimal)model.getValue("curmatchqty_i", blueInvoiceIndex)).add(qtyTotal));
                invoiceEntryData.set("entry.e_baseunitqty", ((BigDecimal)model.getValue("curmatchbaseqty_i", blueInvoiceIndex)).add(baseQtyTotal));
                invoiceEntryData.set("entry.e_amount", ((BigDecimal)model.getValue("curmatchamt_i", blueInvoiceIndex)).add(amtTotal));
                invoiceEntryData.set("entry.e_tax", ((BigDecimal)model.getValue("curmatchtax_i", blueInvoiceIndex)).add(taxTotal));
                invoiceEntryData.set("entry.e_pricetaxtotal", ((BigDecimal)model.getValue("curmatchtotalamt_i", blueInvoiceIndex)).add(priceTotal));
            }
            Long materialId = invoiceEntryIdToMaterialId.get(billEntryId);
            // The material from the page row replaces the queried value for every queried entry,
            // whether or not it has red rows.
            invoiceEntryData.set("entry.material", materialId);
        }
        // 2. 遍历选中的明细行，对于未选中的去除处理
        List<Long> selectedInvoiceEntryIds = this.getSelectedInvoiceEntryIds();
        // This map only serves as a lookup set of the selected entry ids.
        Map<Long, Long> selectedInvoiceEntryIdMap = new HashMap<>(selectedInvoiceEntryIds.size());
        for (Long selectedInvoiceEntryId : selectedInvoiceEntryIds) {
            selectedInvoiceEntryIdMap.put(selectedInvoiceEntryId, selectedInvoiceEntryId);
        }
        Iterator<DynamicObject> iterator = invoiceEntryDatas.iterator();
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            long billEntryId = next.getLong("billentryid");
            // Unselected entries are dropped after the red netting. This keeps a selected blue
            // entry's totals complete even when its red rows are not selected.
            if (selectedInvoiceEntryIdMap.get(billEntryId) == null) {
                iterator.remove();
            }
        }
        // 3. 找出选中发票分录对应的匹配对象分录，批量删除
        int matchObjectEntryCount = model.getEntryRowCount("matchobjectentry_" + suffix);
        Map<Long, List<Long>> matchObjectParams = new HashMap<>(8);
        List<Integer> needDeleteMatchObjectIndexs = new ArrayList<>(8);
        for (int i = 0; i < matchObjectEntryCount; i++) {
            Long matchObjectEntryId = (Long)model.getValue("billentryid_" + suffix, i);
            Long invoiceEntryId = (Long)model.getValue("invoicebillentryid_" + suffix, i);
            if (selectedInvoiceEntryIdMap.get(invoiceEntryId) != null) {
                needDeleteMatchObjectIndexs.add(i);
                List<Long> matchObjectEntryIds = matchObjectParams.get(invoiceEntryId);
                if (matchObjectEntryIds == null) {
                    matchObjectEntryIds = new ArrayList<>(1);
                    matchObjectEntryIds.add(matchObjectEntryId);
                    matchObjectParams.put(invoiceEntryId, matchObjectEntryIds);
                } else {
                    matchObjectEntryIds.add(matchObjectEntryId);
                }
            }
        }
        // The old match rows for the selected invoice entries are deleted before the new results
        // are appended, so re-allocating does not duplicate rows. Rows of unselected entries are
        // kept.
        model.deleteEntryRows("matchobjectentry_" + suffix, needDeleteMatchObjectIndexs.stream().mapToInt(Integer::valueOf).toArray());
        // 4. 执行明细自动匹配，并将匹配结果写入匹配对象分录
        AutoMatchParam autoMatchParam = new AutoMatchParam();
        autoMatchParam.setMatchMode(MatchMode.DETAIL.getValue());
        autoMatchParam.setQtyBizTypeForInvoice(isQtyBizTypeForInvoice);
        autoMatchParam.setMatchSchemeId(this.getMatchScheme().getLong("id"));
        long pkId = model.getDataEntity().getLong("id");
        // 匹配记录中剔除当前单据
        autoMatchParam.setNeedRemoveMatchRecordId(pkId);
        Map<Long, Boolean> blueEntryIdToRed = new HashMap<>(8);
        // 记录存在红字分录的蓝字分录
        for (DynamicObject invRow : invEntries) {
            long blueEntryId = invRow.getLong("blueinventryid_i");
            if (blueEntryId != 0L) {
               blueEntryIdToRed.putIfAbsent(blueEntryId, true);
            }
        }
        // 金额符号：正数且有红字分录为1，正数为0，零为2，负数为-1
        Map<Long, Integer> invoiceEntryIdToAmtSign = new HashMap<>(1);
        for (DynamicObject invoiceEntryData : invoiceEntryDatas) {
            long invoiceEntryId = invoiceEntryData.getLong("billentryid");
            BigDecimal invEntryAmt = invoiceEntryData.getBigDecimal("entry.e_pricetaxtotal");
            if (invEntryAmt.signum() > 0) {
                // Only the query rows for blue entries are checked here. Their amount is already
                // the net value from step 1.4, so a blue entry fully offset by red rows is coded
                // 2, not 1.
                if (blueEntryIdToRed.get(invoiceEntryId) != null && blueEntryIdToRed.get(invoiceEntryId)) {
                    invoiceEntryIdToAmtSign.put(invoiceEntryId, 1);
                } else {
                    invoiceEntryIdToAmtSign.put(invoiceEntryId, 0);
                }
            } else if (invEntryAmt.signum() == 0) {
                invoiceEntryIdToAmtSign.put(invoiceEntryId, 2);
            } else {
                invoiceEntryIdToAmtSign.put(invoiceEntryId, -1);
            }
        }
        autoMatchParam.setInvoiceEntryIdToAmtSign(invoiceEntryIdToAmtSign);
        AutoMatchService service = new AutoMatchService(autoMatchParam);
        List<MatchBillResult> matchBillResults = service.detailMatch(invoiceEntryDatas);
        // With no results, the deleted rows stay deleted, and no differences or labels are
        // updated.
        if (matchBillResults != null && matchBillResults.size() > 0) {
            // 按照发票分录进行排序
            matchBillResults =
                    matchBillResults.stream().sorted(Comparator.comparingLong(MatchBillResult::getInvoiceEntryId)).collect(Collectors.toList());
            boolean isQtyBizTypeForMatchObject = this.isQtyBizTypeForMatchObject(this.getMatchRelation(), this.getMatchObjectEntityName("matchobjectentry_" + suffix));
            BigDecimal amtTotal = BigDecimal.ZERO;
            BigDecimal taxTotal = BigDecimal.ZERO;
            BigDecimal priceTotal = BigDecimal.ZERO;
            BigDecimal baseQtyTotal = BigDecimal.ZERO;
            TableValueSetter vs = new TableValueSetter(new String[0]);
            // i is the row number in the new match object entry and runs across all results,
            // moving by one per MatchBillData; index only walks the results. Two results with 2
            // and 3 data items fill rows 0 to 4.
            for (int i = 0, index = 0; index < matchBillResults.size(); index++) {
                MatchBillResult matchBillResult = matchBillResults.get(index);
                Long invoiceEntryId = matchBillResult.getInvoiceEntryId();
                List<MatchBillData> matchBillDatas = matchBillResult.getData();
                Integer invoiceEntryIndex = invoiceEntryIdToIndexMap.get(invoiceEntryId);

                // 数量类匹配对象时，取发票行的物料、计量单位及单价
                long materialId = 0L;
                Long measureunitId = 0L;
                BigDecimal invoicePrice = BigDecimal.ZERO;
                int pricePrecision = 2;
                if (isQtyBizTypeForMatchObject) {
                    DynamicObject currentInvoiceRow = model.getEntryRowEntity("invoice_e", invoiceEntryIndex);
                    materialId = currentInvoiceRow.getLong("material_i.id");
                    measureunitId = currentInvoiceRow.getLong("measureunit_i.id");
                    pricePrecision = currentInvoiceRow.getInt("currency_i.priceprecision");
                    // Both prices are rounded to the currency's price precision so the difference
                    // is taken at equal scale. The default of 2 is used only when no invoice row
                    // is read.
                    invoicePrice = currentInvoiceRow.getBigDecimal("price_i").setScale(pricePrecision, RoundingMode.HALF_UP);
                }
                // 当前发票分录的本次匹配累计
                BigDecimal entryAmtTotal = BigDecimal.ZERO;
                BigDecimal entryTaxTotal = BigDecimal.ZERO;
                BigDecimal entryPriceTotal = BigDecimal.ZERO;
                BigDecimal entryBaseQtyTotal = BigDecimal.ZERO;
                for (MatchBillData matchBillData : matchBillDatas) {
                    vs.set("invoicebillentryid_" + suffix, invoiceEntryId, i);
                    vs.set("unmatchqty_" + suffix, matchBillData.getUnMatchQty(), i);
                    vs.set("unmatchbaseqty_" + suffix, matchBillData.getUnMatchBaseQty(), i);
                    vs.set("unmatchamt_" + suffix, matchBillData.getUnMatchAmt(), i);
                    vs.set("unmatchlocalamt_" + suffix, matchBillData.getUnMatchLocalAmt(), i);
                    vs.set("unmatchtax_" + suffix, matchBillData.getUnMatchTax(), i);
                    vs.set("unmatchlocaltax_" + suffix, matchBillData.getUnMatchLocalTax(), i);
                    vs.set("unmatchtotalamt_" + suffix, matchBillData.getUnMatchTotalAmt(), i);
                    vs.set("unmatchlocaltotalamt_" + suffix, matchBillData.getUnMatchLocalTotalAmt(), i);
                    vs.set("curmatchqty_" + suffix, matchBillData.getCurMatchQty(), i);
                    vs.set("curmatchbaseqty_" + suffix, matchBillData.getCurMatchBaseQty(), i);
                    vs.set("curmatchamt_" + suffix, matchBillData.getCurMatchAmt(), i);
                    vs.set("curmatchlocalamt_" + suffix, matchBillData.getCurMatchLocalAmt(), i);
                    vs.set("curmatchtax_" + suffix, matchBillData.getCurMatchTax(), i);
                    vs.set("curmatchlocaltax_" + suffix, matchBillData.getCurMatchLocalTax(), i);
                    vs.set("curmatchtotalamt_" + suffix, matchBillData.getCurMatchTotalAmt(), i);
                    vs.set("curmatchlocaltotalamt_" + suffix, matchBillData.getCurMatchLocalTotalAmt(), i);
                    // 匹配对象字段映射，基础资料取其ID
                    Map<String, Object> matchObjectFieldMap = matchBillData.getMatchObjectFieldMap();
                    for (Map.Entry<String, Object> matchObjectFiledsMap : matchObjectFieldMap.entrySet()) {
                        Object value = matchObjectFiledsMap.getValue();
                        String key = matchObjectFiledsMap.getKey() + "_" + suffix;
                        if (value instanceof DynamicObject) {
                            vs.set(key, ((DynamicObject)value).getLong("id"), i);
                        } else {
                            vs.set(key, value, i);
                        }
                    }
                    // 累计全部匹配对象的本次匹配值
                    amtTotal = amtTotal.add(matchBillData.getCurMatchAmt());
                    taxTotal = taxTotal.add(matchBillData.getCurMatchTax());
                    priceTotal = priceTotal.add(matchBillData.getCurMatchTotalAmt());
                    if (isQtyBizTypeForMatchObject) {
                        baseQtyTotal = baseQtyTotal.add(matchBillData.getCurMatchBaseQty());
                    }
                    // 累计当前发票分录的本次匹配值
                    entryAmtTotal = entryAmtTotal.add(matchBillData.getCurMatchAmt());
                    entryTaxTotal = entryTaxTotal.add(matchBillData.getCurMatchTax());
                    entryPriceTotal = entryPriceTotal.add(matchBillData.getCurMatchTotalAmt());
                    if (isQtyBizTypeForMatchObject) {
                        entryBaseQtyTotal = entryBaseQtyTotal.add(matchBillData.getCurMatchBaseQty());
                    }
                    // 计算单价差异：有物料时比较匹配对象单价与发票单价，单位不同时按换算率折算
                    if (isQtyBizTypeForMatchObject) {
                        BigDecimal priceDiff = BigDecimal.ZERO;
                        // This reads the unit that the field-mapping loop above just wrote into
                        // row i, so the price difference must be computed after that loop and
                        // before i moves on.
                        Long matchEntryUnitId = (Long)vs.get("measureunit_" + suffix, i);
                        // Without a material, or when the match row has no price, the difference
                        // stays zero.
                        if (materialId != 0) {
                            BigDecimal matchEntryPrice = (BigDecimal)vs.get("price_" + suffix, i);
                            if (measureunitId.equals(matchEntryUnitId)) {
                                // 单位相同，直接比较单价
                                if (matchEntryPrice != null) {
                                    matchEntryPrice = matchEntryPrice.setScale(pricePrecision, RoundingMode.HALF_UP);
                                    priceDiff = matchEntryPrice.subtract(invoicePrice);
                                }
                            } else {
                                // 如果发票单位和选择的对象单位不一样，那么需要转换单位
                                BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(materialId, measureunitId, matchEntryUnitId);
                                if (matchEntryPrice != null) {
                                    matchEntryPrice = matchEntryPrice.setScale(pricePrecision, RoundingMode.HALF_UP);
                                    // The invoice price is divided by the conversion rate to 10
                                    // decimals before comparing. Invoice price 120.00 with rate 12
                                    // gives 10.0000000000; a match price of 10.50 then gives a
                                    // difference of 0.5000000000.
                                    priceDiff = matchEntryPrice.subtract(invoicePrice.divide(unitRateConv, 10, RoundingMode.HALF_UP));
                                }
                            }
                        }
                        vs.set("pricediff_" + suffix, priceDiff, i);
                    }
                    i++;
                }
                // 从发票分录的差异中扣减本次匹配值
                BigDecimal oldAmtDiff = (BigDecimal)model.getValue("amtdiff_i", invoiceEntryIndex);
                BigDecimal oldTaxDiff = (BigDecimal)model.getValue("taxdiff_i", invoiceEntryIndex);
                BigDecimal oldPriceTotalDiff = (BigDecimal)model.getValue("pricetotaldiff_i", invoiceEntryIndex);
                model.setValue("amtdiff_i", oldAmtDiff.subtract(entryAmtTotal), invoiceEntryIndex);
                model.setValue("taxdiff_i", oldTaxDiff.subtract(entryTaxTotal), invoiceEntryIndex);
                model.setValue("pricetotaldiff_i", oldPriceTotalDiff.subtract(entryPriceTotal), invoiceEntryIndex);
                // The base quantity difference changes only for quantity-type invoices. It is
                // accumulated only for quantity-type match objects and otherwise stays zero.
                if (isQtyBizTypeForInvoice) {
                    BigDecimal oldBaseQtyDiff = (BigDecimal)model.getValue("baseqtydiff_i", invoiceEntryIndex);
                    model.setValue("baseqtydiff_i", oldBaseQtyDiff.subtract(entryBaseQtyTotal), invoiceEntryIndex);
                }
            }
            // All rows are created in one batch inside the init bracket, and then the entry is
            // refreshed explicitly.
            model.beginInit();
            ((AbstractFormDataModel)model).batchCreateNewEntryRow("matchobjectentry_" + suffix, vs);
            model.endInit();
            this.getView().updateView("matchobjectentry_" + suffix);
            this.setMatchObjectEntryAmtInfoByEntryName("matchobjectentry_" + suffix, amtTotal, taxTotal, priceTotal, true);
            this.setMatchObjectAndInvoiceAmtLabel();
            this.ctrlMatchObjectEntryCurFieldEnable(suffix);
        }
    }

    /** 自动分摊 */
    private void autoAlloc() {
        // Total matching and detail matching use separate allocation routines; the notice is shown
        // after either one.
        if (this.isTotalMatch()) {
            this.totalAutoAlloc();
        } else {
            this.detailAutoAlloc();
        }

        this.getView()
            .showSuccessNotification(ResManager.loadKDString("自动分摊成功。", "InvoiceMatchEdit_23", "fi-ap-formplugin", new Object[0]));
    }

}
