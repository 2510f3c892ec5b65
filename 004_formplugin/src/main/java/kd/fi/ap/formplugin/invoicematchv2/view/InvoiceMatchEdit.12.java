package kd.fi.ap.formplugin.invoicematchv2.view;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DateEdit;
import kd.fi.ap.business.invoicematchv2.bean.MatchAlgoInfo;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.ap.business.invoicematchv2.service.algo.AlgoExecutorFactory;
import kd.fi.ap.business.invoicematchv2.service.algo.IAlgoExecutor;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchFieldMappingServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchSchemeServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.mapping.FieldColumnMapping;
import kd.fi.ap.business.invoicematchv2.service.mapping.MatchFieldMapping;
import kd.fi.arapcommon.helper.UnitConvertHelper;

/**
 * Invoice match edit view: computes the difference fields between invoice and match objects,
 * and manages which invoice and match object fields are shown and enabled.
 */
public class InvoiceMatchEdit extends AbstractBillPlugIn implements RowClickEventListener, HyperLinkClickListener {

    /**
     * 设置对象和发票单据差异金额
      */
    private void setMatchObjectAndInvoiceDiffField() {
        IDataModel model = this.getModel();
        // Difference fields are only computed when not in total match mode. Every isTotalMatch()
        // check below therefore sees false.
        if (isTotalMatch()) {
            return;
        }
        DynamicObject matchScheme = this.getMatchScheme();
        DynamicObject matchRelation = this.getMatchRelation();
        boolean isQtyBizTypeForInvoice = isQtyBizTypeForInvoice(matchRelation);
        // 对象匹配金额合计
        BigDecimal matchAmtTotal = BigDecimal.ZERO, matchTaxTotal = BigDecimal.ZERO, matchPriceTaxTotal = BigDecimal.ZERO, matchBaseQtyTotal = BigDecimal.ZERO;
        List<MatchAlgoInfo> matchAlgoInfos = MatchSchemeServiceHelper.loadMatchAlgoInfosBySchemeId(matchScheme.getLong("id"));
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
        int invoiceEntryCount = model.getEntryRowCount("invoice_e");
        // 遍历发票
        for (int i = 0; i < invoiceEntryCount; ++i) {
            // 当前行的发票分录ID
            Long currentInvRowEntryId = (Long) model.getValue("entryid_i", i);
            // 遍历对象，下标0为发票，对象从1开始
            for (int matchObjectIndex = 1; matchObjectIndex < matchObjects.size(); ++matchObjectIndex) {
                String matchObjectSuffix = this.getSuffix(matchObjectIndex);
                String matchObjectEntry = "matchobjectentry_" + matchObjectSuffix;
                String matchObjectEntityName = getMatchObjectEntityName(matchObjectEntry);
                int matchObjectEntryCount = model.getEntryRowCount(matchObjectEntry);
                boolean isQtyBizTypeForMatchObject = isQtyBizTypeForMatchObject(matchRelation, matchObjectEntityName);

                // >>>>>>>>>>>>>>>>> 单价差异
                // 如果是明细匹配，单价差异=目标对象单价-发票单价折算为目标对象计价单位的单价
                // 发票物料
                boolean isTotalMatch = isTotalMatch();
                long materialId = 0;
                Long measureunitId = 0L;
                // 发票单价
                BigDecimal invoicePrice = BigDecimal.ZERO;
                // 单价精度，明细匹配且数量业务类型时取发票币别的单价精度
                int pricePrecision = 2;
                if (!isTotalMatch && isQtyBizTypeForMatchObject) {
                    if (model.getValue("material_i", i) != null) {
                        materialId = ((DynamicObject) model.getValue("material_i", i)).getLong("id");
                    }
                    if (model.getValue("measureunit_i", i) != null) {
                        measureunitId = ((DynamicObject) model.getValue("measureunit_i", i)).getLong("id");
                    }
                    pricePrecision = ((DynamicObject) model.getValue("currency_i", i)).getInt("priceprecision");
                    // The invoice price is rounded HALF_UP to the currency's price precision
                    // before subtracting, e.g. 12.345 at precision 2 becomes 12.35. In this branch
                    // currency_i and price_i must not be null.
                    invoicePrice = ((BigDecimal) model.getValue("price_i", i)).setScale(pricePrecision, RoundingMode.HALF_UP);
                }
                // <<<<<<<<<<<<<<<<<

                // 以对象分录行维度求和后
                BigDecimal matchEntryAmtTotal = BigDecimal.ZERO, matchEntryTaxTotal = BigDecimal.ZERO,
                        matchEntryPriceTaxTotal = BigDecimal.ZERO, matchEntryBaseQtyTotal = BigDecimal.ZERO;
                // 遍历对象分录，找出发票分录对应的所有对象分录，累计计算金额
                for (int j = 0; j < matchObjectEntryCount; ++j) {
                    // 对象行-本次匹配的 关联的发票行id
                    Long invEntryId = (Long) model.getValue("invoicebillentryid_" + matchObjectSuffix, j);
                    // 对象行关联的是当前发票行
                    if (currentInvRowEntryId.equals(invEntryId)) {
                        // Only object rows linked to the current invoice entry are summed.
                        // entryid_i must be set on every invoice row, because equals is called on
                        // it.
                        matchEntryAmtTotal = matchEntryAmtTotal
                                .add((BigDecimal) model.getValue("curmatchamt_" + matchObjectSuffix, j));
                        matchEntryTaxTotal = matchEntryTaxTotal
                                .add((BigDecimal) model.getValue("curmatchtax_" + matchObjectSuffix, j));
                        matchEntryPriceTaxTotal = matchEntryPriceTaxTotal
                                .add((BigDecimal) model.getValue("curmatchtotalamt_" + matchObjectSuffix, j));
                        // Base quantity is only accumulated when the invoice side is quantity
                        // type, so baseqtydiff_i below uses a total that stays zero otherwise.
                        if (isQtyBizTypeForInvoice) {
                            matchEntryBaseQtyTotal = matchEntryBaseQtyTotal
                                    .add((BigDecimal) model.getValue("curmatchbaseqty_" + matchObjectSuffix, j));
                        }

                        // >>>>>>>>>>>>>>>>>>单价差异 只有明细，且对象是数量业务类型才能算差异单价
                        if (!isTotalMatch && isQtyBizTypeForMatchObject) {
                            // The difference stays zero when the invoice row has no material or
                            // the object price is null. It is still written back, so a stale value
                            // is cleared.
                            BigDecimal priceDiff = BigDecimal.ZERO;
                            // 目标对象物料单位
                            Long matchEntryUnitId = (Long) model.getValue("measureunit_" + matchObjectSuffix, j);
                            if (materialId != 0) {
                                BigDecimal matchEntryPrice = (BigDecimal) model.getValue("price_" + matchObjectSuffix, j);
                                // With the same unit the prices are compared directly. Otherwise
                                // the invoice price is converted by the material's unit rate.
                                if (measureunitId.equals(matchEntryUnitId)) {
                                    if (matchEntryPrice != null) {
                                        matchEntryPrice = matchEntryPrice.setScale(pricePrecision, RoundingMode.HALF_UP);
                                        priceDiff = matchEntryPrice.subtract(invoicePrice);
                                    }
                                } else {
                                    // 单位换算率
                                    BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(materialId, measureunitId, matchEntryUnitId);
                                    if (matchEntryPrice != null) {
                                        matchEntryPrice = matchEntryPrice.setScale(pricePrecision, RoundingMode.HALF_UP);
                                        // 发票折算到对象，差异单价=对象单价-发票单价/换算率
                                        priceDiff = matchEntryPrice.subtract(invoicePrice.divide(unitRateConv, 10, RoundingMode.HALF_UP));
                                    }
                                }
                            }
                            // <<<<<<<<<<<<<<<<<<单价差异

                            model.setValue("pricediff_" + matchObjectSuffix, priceDiff, j);
                        }
                    }
                }

                // The first object seeds the totals for each invoice row, replacing what the
                // previous row left. Later objects are folded in only through a scheme algorithm
                // whose object list names their entity, and only for the total named by its key.
                // An object named by no algorithm adds nothing to the totals.
                if (matchObjectIndex == 1) {
                    matchAmtTotal = matchEntryAmtTotal;
                    matchTaxTotal = matchEntryTaxTotal;
                    matchPriceTaxTotal = matchEntryPriceTaxTotal;
                    matchBaseQtyTotal = matchEntryBaseQtyTotal;
                } else {
                    for (MatchAlgoInfo matchAlgoInfo : matchAlgoInfos) {
                        List<String> matchObjectEntityNames = matchAlgoInfo.getMatchObjects();
                        if (matchObjectEntityNames.contains(matchObjectEntityName)) {
                            String algo = matchAlgoInfo.getAlgo();
                            String algoMatchObjectKey = matchAlgoInfo.getAlgoMatchObjectKey();
                            IAlgoExecutor algoExecutor = AlgoExecutorFactory.getAlgoExecutor(algo);
                            if ("curmatchamt_".equals(algoMatchObjectKey)) {
                                matchAmtTotal = algoExecutor.execute(matchAmtTotal, matchEntryAmtTotal);
                            } else if ("curmatchtax_".equals(algoMatchObjectKey)) {
                                matchTaxTotal = algoExecutor.execute(matchTaxTotal, matchEntryTaxTotal);
                            } else if ("curmatchtotalamt_".equals(algoMatchObjectKey)) {
                                matchPriceTaxTotal = algoExecutor.execute(matchPriceTaxTotal, matchEntryPriceTaxTotal);
                            } else if ("curmatchbaseqty_".equals(algoMatchObjectKey)) {
                                matchBaseQtyTotal = algoExecutor.execute(matchBaseQtyTotal, matchEntryBaseQtyTotal);
                            }
                        }
                    }
                }
            }

            // 发票金额
            BigDecimal invAmt = (BigDecimal) model.getValue("curmatchamt_i", i);
            BigDecimal invTaxAmt = (BigDecimal) model.getValue("curmatchtax_i", i);
            BigDecimal invPriceTax = (BigDecimal) model.getValue("curmatchtotalamt_i", i);
            // Difference = invoice current match value minus the combined object total. For
            // example, 1000 - 980 gives 20.
            model.setValue("amtdiff_i", invAmt.subtract(matchAmtTotal), i);
            model.setValue("taxdiff_i", invTaxAmt.subtract(matchTaxTotal), i);
            model.setValue("pricetotaldiff_i", invPriceTax.subtract(matchPriceTaxTotal), i);
            if (isQtyBizTypeForInvoice) {
                BigDecimal invBaseQty = (BigDecimal) model.getValue("curmatchbaseqty_i", i);
                model.setValue("baseqtydiff_i", invBaseQty.subtract(matchBaseQtyTotal), i);
            }
        }
    }

    /**
     * 加载需要展示的发票单据key
     */
    private List<String> loadNeedShowInvoiceKey(MatchFieldMapping matchFieldMapping) {
        IDataModel model = this.getModel();
        String matchMode = (String) model.getValue("matchmode");
        List<String> needSetAndShowInvoiceKeys = new ArrayList<>(8);
        needSetAndShowInvoiceKeys.add("id_i");
        needSetAndShowInvoiceKeys.add("curmatchamt_i");
        needSetAndShowInvoiceKeys.add("curmatchtax_i");
        needSetAndShowInvoiceKeys.add("curmatchtotalamt_i");
        needSetAndShowInvoiceKeys.add("curmatchqty_i");
        needSetAndShowInvoiceKeys.add("curmatchbaseqty_i");
        // The entry id is only needed in detail mode, where object rows are linked back to invoice
        // entries.
        if (MatchMode.DETAIL.VALUE().equals(matchMode)) {
            needSetAndShowInvoiceKeys.add("entryid_i");
        }
        Map<String, FieldColumnMapping> srcColumnMapping = matchFieldMapping.getSrcColumnMapping();
        srcColumnMapping.forEach((srcKey, mapping) -> {
            // In total mode, source keys containing "entry" are skipped, so only header-level
            // mapped fields are shown.
            if (MatchMode.TOTAL.VALUE().equals(matchMode)) {
                if (!srcKey.contains("entry")) {
                    needSetAndShowInvoiceKeys.add(mapping.getSimpleTargetColumn());
                }
            } else {
                needSetAndShowInvoiceKeys.add(mapping.getSimpleTargetColumn());
            }
        });
        return needSetAndShowInvoiceKeys;
    }

    /**
     * 加载需要展示的对象单据key
     */
    private List<String> loadNeedShowMatchObjectKey(MatchFieldMapping matchFieldMapping) {
        List<String> needSetAndShowMatchObjectKeys = new ArrayList<>(8);
        Map<String, FieldColumnMapping> srcColumnMapping = matchFieldMapping.getSrcColumnMapping();
        srcColumnMapping.forEach((srcKey, mapping) -> {
            String key = mapping.getSimpleTargetColumn();
            // Strips everything after the last underscore but keeps the underscore, so "price_1"
            // becomes "price_". A key without an underscore is kept whole.
            int lastIndex = key.lastIndexOf("_");
            if (lastIndex != -1) {
                key = key.substring(0, lastIndex+1);
            }
            needSetAndShowMatchObjectKeys.add(key);
        });
        return needSetAndShowMatchObjectKeys;
    }

    /**
     * 控制发票分录visible
     */
    private void ctrlInvoiceEntryVisible(DynamicObject matchRelation) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 1.加载发票的字段映射方案
        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType("ap_invoice");
        // 2.获取需要显示出来的分录行字段
        List<String> needSetAndShowInvoiceKeys = loadNeedShowInvoiceKey(matchFieldMapping);
        Map<String, IDataEntityProperty> metadataFields = ((EntityType) model.getDataEntityType().getAllEntities().get("invoice_e")).getFields();
        // 只保留发票分录元数据中存在的字段
        needSetAndShowInvoiceKeys.removeIf(next -> metadataFields.get(next) == null);
        // 3.设置发票分录字段不可见
        view.setVisible(Boolean.FALSE, metadataFields.keySet().toArray(new String[] {}));
       // 4.设置需要展示的发票字段可见
        view.setVisible(Boolean.TRUE, needSetAndShowInvoiceKeys.toArray(new String[] {}));
        // 5.处理特殊的字段可见性
        view.setVisible(Boolean.TRUE, new String[] { "blueinvnum_i" }); //蓝字发票号可见
        // 6.隐藏内部字段
        view.setVisible(Boolean.FALSE, new String[] { "id_i", "entryid_i", "curmatchbaseqty_i", "curmatchqty_i" });

        String matchMode = (String) model.getValue("matchmode");
        if (MatchMode.DETAIL.VALUE().equals(matchMode)) {
            view.setVisible(Boolean.FALSE, new String[] { "amount_i", "tax_i", "pricetaxtotal_i" });
            view.setVisible(Boolean.TRUE, new String[] { "amtdiff_i", "taxdiff_i", "pricetotaldiff_i" });
            if (isQtyBizTypeForInvoice(matchRelation)) {
                // In detail mode with a quantity-type invoice, this re-shows the quantity fields
                // that step 6 just hid.
                view.setVisible(Boolean.TRUE, new String[]{"baseqtydiff_i", "curmatchqty_i","curmatchbaseqty_i"});
            }
            // Only 0, 1 and 2 change visibility; any other value leaves the fields as set above.
            int allInvBiztype = getAllInvBizType();
            if (allInvBiztype == 0) {
                view.setVisible(Boolean.TRUE, new String[]{"materialname_i"});
            } else if (allInvBiztype == 1){
                view.setVisible(Boolean.TRUE, new String[]{"materialname_i"});
                view.setVisible(Boolean.FALSE, new String[]{"expenseitem_i"});
            } else if (allInvBiztype == 2) {
                //全部为费用类型
                view.setVisible(Boolean.FALSE, new String[]{"materialname_i", "material_i", "spectype_i" ,"materialversion_i"});
                view.setVisible(Boolean.TRUE, new String[]{"expenseitem_i"});
            }
        } else {
            view.setVisible(Boolean.FALSE, new String[] { "materialname_i" });
        }
    }

    /**
     * 控制对象分录visible
     */
    private void ctrlMatchObjectEntryVisible() {
        DynamicObject matchRelation = (DynamicObject) this.getModel().getValue("matchrelation");
        if (matchRelation != null) {
            // All object panels are hidden first, so panels from a relation with more objects do
            // not stay visible.
            for (String value : getSuffixMap().values()) {
                String matchObjectFlex = "matchobjectflex_" + value;
                this.getView().setVisible(Boolean.FALSE, new String[] { matchObjectFlex });
            }
            DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
            // 有几个匹配对象，显示几个，从index:1开始是因为发票单据必定是0
            for (int i = 1; i < matchObjects.size(); ++i) {
                String suffix = this.getSuffix(i);
                String matchObjectFlex = "matchobjectflex_" + suffix;
                this.getView().setVisible(Boolean.TRUE, new String[] { matchObjectFlex });
                String matchObjectEntityName = getMatchObjectEntityName(matchObjectFlex);
                ctrlMatchObjectEntryFieldVisible(matchObjectEntityName, suffix);

                // Selecting bills by order is only offered for these three object entity names.
                if ("im_purinbill".equals(matchObjectEntityName) || "im_purreceivebill".equals(matchObjectEntityName) || "pm_puracceptbill".equals(matchObjectEntityName)) {
                    this.getView().setVisible(Boolean.TRUE, new String[] { "selectbillbyorder_" + suffix});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[] { "selectbillbyorder_" + suffix});
                }
            }
            this.getView().setVisible(Boolean.TRUE, new String[] { "allocbyscheme", "autoalloc_a" });
            //当存在多个对象单据时，没有分摊按钮
            if (matchObjects.size() > 2) {
                this.getView().setVisible(Boolean.FALSE, new String[] { "allocbyscheme", "autoalloc_a" });
            }
        }
    }

    /**
     * The match date cannot be earlier than the latest invoice receive date.
     */
    private void setDatePropRange() {
        Date invDateMaxValue = getInvDateMaxValue();
        DateEdit matchDate = (DateEdit) this.getControl("matchdate");
        matchDate.setMinDate(invDateMaxValue);
    }

    /**
     * The view-detail button is shown only for a saved bill, with a non-zero primary key, in
     * detail match mode. pkValue must be a Long for the cast.
     */
    private void ctrlViewMatchDetailBarVisible() {
        this.getView().setVisible(Boolean.FALSE, new String[] { "viewdetail" });
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        if (pkValue != null && (long) pkValue != 0 && !isTotalMatch()) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "viewdetail" });
        }
    }

    /**
     * Returns the latest receivedate_i among invoice rows. Ties keep the earlier-found date, and
     * with no rows the current date is returned.
     */
    private Date getInvDateMaxValue() {
        DynamicObjectCollection invEntryColl = this.getModel().getEntryEntity("invoice_e");
        Date maxDate = null;
        for (DynamicObject invEntry : invEntryColl) {
            Date date = invEntry.getDate("receivedate_i");
            if (maxDate == null) {
                maxDate = date;
                continue;
            }
            maxDate = maxDate.compareTo(date) >= 0 ? maxDate : date;
        }
        if (maxDate == null) {
            maxDate = new Date();
        }
        return maxDate;
    }

    /**
     * 单个对象分录字段可见性控制
     */
    private void ctrlMatchObjectEntryFieldVisible(String matchObjectEntityName, String suffix) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // 根据对象单据类型查询字段映射
        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType(matchObjectEntityName);
        String matchMode = (String) model.getValue("matchmode");

        List<String> needShowKeys = new ArrayList<>(8);
        Map<String, FieldColumnMapping> srcColumnMapping = matchFieldMapping.getSrcColumnMapping();
        srcColumnMapping.forEach((srcKey, mapping) -> {
            String simpleTargetColumn = mapping.getSimpleTargetColumn();
            // 去掉最后一位，替换为当前对象分录的后缀
            simpleTargetColumn = simpleTargetColumn.substring(0, simpleTargetColumn.length() - 1);
            needShowKeys.add(simpleTargetColumn + suffix);
        });
        // 物料和费用项目的可见性单独处理
        needShowKeys.remove("material_" + suffix);
        needShowKeys.remove("expenseitem_" + suffix);
        // Current match and unmatched amounts are always shown for an object entry, whatever the
        // mapping holds.
        needShowKeys.add("curmatchamt_" + suffix);
        needShowKeys.add("curmatchtax_" + suffix);
        needShowKeys.add("curmatchtotalamt_" + suffix);
        needShowKeys.add("unmatchamt_" + suffix);
        needShowKeys.add("unmatchtax_" + suffix);
        needShowKeys.add("unmatchtotalamt_" + suffix);
        DynamicObject matchRelation = (DynamicObject) this.getModel().getValue("matchrelation");
        // 校验是否是数量业务类型
        boolean isQtyBizType = isQtyBizTypeForMatchObject(matchRelation, matchObjectEntityName);
        if (isQtyBizType) {
            needShowKeys.add("curmatchqty_" + suffix);
            needShowKeys.add("curmatchbaseqty_" + suffix);
            needShowKeys.add("unmatchqty_" + suffix);
            needShowKeys.add("unmatchbaseqty_" + suffix);
        }
       // 单据状态为C时显示本次开票字段
        if ("C".equals(model.getValue("billstatus"))) {
            needShowKeys.add("curinvoiceamt_" + suffix);
            needShowKeys.add("curinvoicetax_" + suffix);
            needShowKeys.add("curinvoicetotalamt_" + suffix);
            if (isQtyBizType) {
                needShowKeys.add("curinvoiceqty_" + suffix);
                needShowKeys.add("curinvoicebaseqty_" + suffix);
            }
        }
        // 对象分录元数据字段
        Map<String, IDataEntityProperty> metadataFields = ((EntityType) model.getDataEntityType().getAllEntities().get("matchobjectentry_" + suffix)).getFields();
        // Keys absent from this object entry's metadata are dropped before setVisible.
        needShowKeys.removeIf(next -> metadataFields.get(next) == null);
        // 让对象行的所有字段不可见
        view.setVisible(Boolean.FALSE, metadataFields.keySet().toArray(new String[] {}));

        // 物料名称默认不可见
        view.setVisible(Boolean.FALSE, new String[] { "materialname_" + suffix });

        // 设置可见
        view.setVisible(Boolean.TRUE, needShowKeys.toArray(new String[] {}));

        // 设置分录内部辅助字段不可见
        view.setVisible(Boolean.FALSE, new String[] { "billid_" + suffix, "billentryid_" + suffix,
                "invoicebillentryid_" + suffix, "finapbillid_" + suffix });

        // 单价差异 只有明细，且是数量业务类型才设置可见
        if (MatchMode.DETAIL.VALUE().equals(matchMode)) {
            if (isQtyBizType) {
                view.setVisible(Boolean.TRUE, new String[] { "pricediff_" + suffix });
            }
            // 处理物料，费用项目可见性
            setMatchObjectMaterialOrExpenseitemVisible(view);
        }
        // 非数量业务类型隐藏本次匹配数量和基本数量
        if (!isQtyBizType) {
            // This runs after the show step, so it hides the quantity fields even if the mapping
            // listed them.
            view.setVisible(Boolean.FALSE, new String[] { "curmatchqty_" + suffix, "curmatchbaseqty_" + suffix });
        }

        // 控制本次匹配字段的可编辑性
        ctrlMatchObjectEntryCurFieldEnable(suffix);
    }

    /**
     * 数量业务类型时对象本次匹配金额、价税合计不可编辑，否则可编辑
     */
    private void ctrlMatchObjectEntryCurFieldEnable(String suffix) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        boolean isQtyBizTypeForMatchObject = isQtyBizTypeForMatchObject(this.getMatchRelation(), getMatchObjectEntityName("matchobjectentry_" + suffix));
        int matchEntryCount = model.getEntryRowCount("matchobjectentry_" + suffix);
        // Enabling is set per existing row. Rows added later are not covered until this runs
        // again.
        for (int i = 0; i < matchEntryCount; i++) {
            if (isQtyBizTypeForMatchObject) {
                view.setEnable(Boolean.FALSE, i, new String[] {"curmatchamt_" + suffix, "curmatchtotalamt_" + suffix });
            }else {
                view.setEnable(Boolean.TRUE, i, new String[] {"curmatchamt_" + suffix, "curmatchtotalamt_" + suffix });
            }
        }
    }
}
