package kd.fi.ap.formplugin.invoicematchv2.view;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.CalCurMatchAmtParam;
import kd.fi.ap.business.invoicematchv2.bean.InvoiceEntryDiffParam;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.ap.business.invoicematchv2.bean.MatchObjectEntryAmtInfo;
import kd.fi.ap.business.invoicematchv2.service.calculator.InvoiceMatchCurMatchAmtCalculator;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchFieldMappingServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchSchemeServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.mapping.FieldColumnMapping;
import kd.fi.ap.business.invoicematchv2.service.mapping.MatchFieldMapping;
import kd.fi.arapcommon.helper.UnitConvertHelper;

public class InvoiceMatchEdit extends AbstractBillPlugIn implements RowClickEventListener, HyperLinkClickListener {

    /**
     * 计算当前匹配字段
     */
    private void calculateCurMatchField(String changeKey, Object oldValue, Object newValue, int currentIndex) {
        // A cleared field, meaning a null new value, leaves the row and all totals unchanged.
        if (newValue == null) {
            return;
        }
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The suffix chooses which match-object entry's fields are read and written.
        String suffix = this.getSuffixByEntryKey(changeKey);

        BigDecimal oldAmt = (BigDecimal) model.getValue("curmatchamt_" + suffix, currentIndex);
        BigDecimal oldTax = (BigDecimal) model.getValue("curmatchtax_" + suffix, currentIndex);
        BigDecimal oldTotalAmt = (BigDecimal) model.getValue("curmatchtotalamt_" + suffix, currentIndex);
        BigDecimal oldBaseQty = (BigDecimal) model.getValue("curmatchbaseqty_" + suffix, currentIndex);

        BigDecimal unMatchValue;
        if (changeKey.contains("curmatchqty_")) {
            unMatchValue = (BigDecimal) model.getValue("unmatchqty_" + suffix, currentIndex);
        } else if (changeKey.contains("curmatchamt_")) {
            unMatchValue = (BigDecimal) model.getValue("unmatchamt_" + suffix, currentIndex);
            // The model value is not used for the edited field, so its prior value comes from
            // oldValue. The other old figures are still read from the model.
            oldAmt = (BigDecimal) oldValue;
        } else {
            // Any change key that is neither a quantity nor an amount key is treated as a
            // price-tax total change.
            unMatchValue = (BigDecimal) model.getValue("unmatchtotalamt_" + suffix, currentIndex);
            oldTotalAmt = (BigDecimal) oldValue;
        }

        // Quantity and base quantity stay zero unless the quantity itself was edited or the full
        // unmatched value is taken.
        BigDecimal curMatchQty = BigDecimal.ZERO;
        BigDecimal curMatchBaseQty = BigDecimal.ZERO;
        BigDecimal curMatchAmt;
        BigDecimal curMatchLocalAmt;
        BigDecimal curMatchTax;
        BigDecimal curMatchLocalTax;
        BigDecimal curMatchTotalAmt;
        BigDecimal curMatchLocalTotalAmt;

        BigDecimal amtDiff;
        BigDecimal taxDiff;
        BigDecimal totalAmtDiff;
        // 本次匹配值等于未匹配值时，直接取未匹配的各项数据
        if (unMatchValue.compareTo((BigDecimal) newValue) == 0) {
            curMatchQty = (BigDecimal) model.getValue("unmatchqty_" + suffix, currentIndex);
            curMatchBaseQty = (BigDecimal) model.getValue("unmatchbaseqty_" + suffix, currentIndex);
            curMatchAmt = (BigDecimal) model.getValue("unmatchamt_" + suffix, currentIndex);
            curMatchLocalAmt = (BigDecimal) model.getValue("unmatchlocalamt_" + suffix, currentIndex);
            curMatchTax = (BigDecimal) model.getValue("unmatchtax_" + suffix, currentIndex);
            curMatchLocalTax = (BigDecimal) model.getValue("unmatchlocaltax_" + suffix, currentIndex);
            curMatchTotalAmt = (BigDecimal) model.getValue("unmatchtotalamt_" + suffix, currentIndex);
            curMatchLocalTotalAmt = (BigDecimal) model.getValue("unmatchlocaltotalamt_" + suffix, currentIndex);

            amtDiff = curMatchAmt.subtract(oldAmt);
            taxDiff = curMatchTax.subtract(oldTax);
            totalAmtDiff = curMatchTotalAmt.subtract(oldTotalAmt);
        } else {
            DynamicObject currency = (DynamicObject) model.getValue("currency_" + suffix, currentIndex);
            int precision = currency.getInt("amtprecision");
            int pricePrecision = currency.getInt("priceprecision");
            DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency_" + suffix, currentIndex);
            int basePrecision = baseCurrency.getInt("amtprecision");
            String quotation = (String) model.getValue("quotation_" + suffix, currentIndex);
            BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate_" + suffix, currentIndex);
            // The percentage is turned into a fraction rounded to 2 places, and later arithmetic
            // uses that rounded rate. For example, 13 becomes 0.13, while 13.5 becomes 0.14.
            BigDecimal taxRate = ((BigDecimal) model.getValue("taxrate_" + suffix, currentIndex))
                    .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
            String discountMode = (String) model.getValue("discountmode_" + suffix, currentIndex);

            // 本次匹配数量
            if (changeKey.contains("curmatchqty_")) {
                // 物料
                DynamicObject material = (DynamicObject) model.getValue("material_" + suffix, currentIndex);
                long materialId = material.getLong("id");
                // 单位
                DynamicObject measureUnit = (DynamicObject) model.getValue("measureunit_" + suffix, currentIndex);
                // 基本单位
                DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit_" + suffix, currentIndex);
                // 单位换算
                BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(materialId,
                        measureUnit.getLong("id"),
                        baseUnit.getLong("id"));
                curMatchQty = (BigDecimal) newValue;
                curMatchBaseQty = UnitConvertHelper.getBaseunitqty((BigDecimal) newValue, unitRateConv, baseUnit);

                CalCurMatchAmtParam param = new CalCurMatchAmtParam();
                param.setPrecision(precision);
                param.setPricePrecision(pricePrecision);
                param.setTaxRate(taxRate);
                param.setDiscountMode(discountMode);
                param.setDiscountRate((BigDecimal) model.getValue("discountrate_" + suffix, currentIndex));
                param.setDiscountAmt((BigDecimal) model.getValue("discountamt_" + suffix, currentIndex));
                param.setCurMatchQty(curMatchQty);
                param.setActPrice((BigDecimal) model.getValue("actprice_" + suffix, currentIndex));
                param.setPrice((BigDecimal) model.getValue("price_" + suffix, currentIndex));

                InvoiceMatchCurMatchAmtCalculator calculator = new InvoiceMatchCurMatchAmtCalculator(param);

                curMatchAmt = calculator.calculate();

                // Tax is the amount times the rate, rounded to the currency's amount precision.
                // For example, 100.00 × 0.13 = 13.00, so the total is 113.00.
                curMatchTax = curMatchAmt.multiply(taxRate).setScale(precision, RoundingMode.HALF_UP);
                curMatchTotalAmt = curMatchAmt.add(curMatchTax);

                amtDiff = curMatchAmt.subtract(oldAmt);
                taxDiff = curMatchTax.subtract(oldTax);
                totalAmtDiff = curMatchTotalAmt.subtract(oldTotalAmt);
            } else if (changeKey.contains("curmatchamt_")) {
                curMatchAmt = (BigDecimal) newValue;
                curMatchTax = curMatchAmt.multiply(taxRate).setScale(precision, RoundingMode.HALF_UP);
                curMatchTotalAmt = curMatchAmt.add(curMatchTax);

                amtDiff = curMatchAmt.subtract(oldAmt);
                taxDiff = curMatchTax.subtract(oldTax);
                totalAmtDiff = curMatchTotalAmt.subtract(oldTotalAmt);
            } else {
                curMatchTotalAmt = (BigDecimal) newValue;
                // The amount is backed out of the total, and the tax is the remainder, so amount
                // plus tax always equals the entered total. For example, 113.00 / 1.13 = 100.00,
                // leaving a tax of 13.00.
                curMatchAmt = curMatchTotalAmt.divide(taxRate.add(BigDecimal.ONE),
                        precision, RoundingMode.HALF_UP);
                curMatchTax = curMatchTotalAmt.subtract(curMatchAmt);

                amtDiff = curMatchAmt.subtract(oldAmt);
                taxDiff = curMatchTax.subtract(oldTax);
                totalAmtDiff = curMatchTotalAmt.subtract(oldTotalAmt);
            }

            // Quotation "1" divides by the rate and any other value multiplies by it. With a rate
            // of 0.5, 100.00 gives 200.00 under "1" and 50.00 otherwise. A zero rate becomes 1
            // here so the division cannot throw.
            if ("1".equals(quotation)) {
                if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                    exchangeRate = new BigDecimal(1);
                }
                curMatchLocalAmt = curMatchAmt.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                curMatchLocalTax = curMatchTax.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                curMatchLocalTotalAmt = curMatchTotalAmt.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
            } else {
                curMatchLocalAmt = curMatchAmt.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                curMatchLocalTax = curMatchTax.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                curMatchLocalTotalAmt = curMatchTotalAmt.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
            }
        }

        // Writes happen inside beginInit/endInit so these setValue calls do not raise field-change
        // handling again. The entry is then refreshed explicitly with updateView.
        model.beginInit();
        model.setValue("curmatchqty_" + suffix, curMatchQty, currentIndex);
        model.setValue("curmatchbaseqty_" + suffix, curMatchBaseQty, currentIndex);
        model.setValue("curmatchamt_" + suffix, curMatchAmt, currentIndex);
        model.setValue("curmatchlocalamt_" + suffix, curMatchLocalAmt, currentIndex);
        model.setValue("curmatchtax_" + suffix, curMatchTax, currentIndex);
        model.setValue("curmatchlocaltax_" + suffix, curMatchLocalTax, currentIndex);
        model.setValue("curmatchtotalamt_" + suffix, curMatchTotalAmt, currentIndex);
        model.setValue("curmatchlocaltotalamt_" + suffix, curMatchLocalTotalAmt, currentIndex);
        model.endInit();

        view.updateView("matchobjectentry_" + suffix);

        String entryName = this.getMatchEntryKey(changeKey);
        // 更新匹配对象分录的金额汇总信息
        this.setMatchObjectEntryAmtInfoByEntryName(entryName, amtDiff, taxDiff, totalAmtDiff, true);

        // 更新金额标签信息
        this.setMatchObjectAndInvoiceAmtLabel();
        // 更新本次匹配字段的可编辑性
        this.ctrlMatchObjectEntryCurFieldEnable(suffix);

        // 全额匹配模式下无需更新发票分录差异
        if (this.isTotalMatch()) {
            return;
        }

        Long invoiceEntryId = (Long) model.getValue("invoicebillentryid_" + suffix, currentIndex);
        // The before parameter carries the row's previous figures and the after parameter carries
        // the new ones. Both are keyed by the same invoice entry id.
        InvoiceEntryDiffParam beforeParam = new InvoiceEntryDiffParam();
        beforeParam.setEntryId(invoiceEntryId);
        beforeParam.setAmtDiff(oldAmt);
        beforeParam.setTaxDiff(oldTax);
        beforeParam.setPriceTaxDiff(oldTotalAmt);
        beforeParam.setBaseQtyDiff(oldBaseQty);

        InvoiceEntryDiffParam afterParam = new InvoiceEntryDiffParam();
        afterParam.setEntryId(invoiceEntryId);
        afterParam.setAmtDiff(curMatchAmt);
        afterParam.setTaxDiff(curMatchTax);
        afterParam.setPriceTaxDiff(curMatchTotalAmt);
        afterParam.setBaseQtyDiff(curMatchBaseQty);

        this.setInvoiceEntryDiffField(beforeParam, afterParam);
    }

    /**
     * 按分录名称累加或扣减匹配对象分录的金额、税额、价税合计汇总
     */
    private void setMatchObjectEntryAmtInfoByEntryName(String entryName, BigDecimal amt, BigDecimal tax,
                                                       BigDecimal priceTax, boolean isAdd) {
        IDataModel model = this.getModel();
        // 更新数据
        String infoStr = (String) model.getValue("matchentryamtinfo_tag");
        // The tag holds a JSON array with one summary per match-object entry name. Only the
        // matching summaries change, and the whole list is written back.
        List<MatchObjectEntryAmtInfo> matchObjectEntryAmtInfos = JSON.parseArray(infoStr, MatchObjectEntryAmtInfo.class);

        for (MatchObjectEntryAmtInfo matchObjectEntryAmtInfo : matchObjectEntryAmtInfos) {
            String matchObjectEntryName = matchObjectEntryAmtInfo.getMatchObjectEntryName();
            if (entryName.equals(matchObjectEntryName)) {
                matchObjectEntryAmtInfo.setAmtTotal(
                        isAdd ? matchObjectEntryAmtInfo.getAmtTotal().add(amt) :
                                matchObjectEntryAmtInfo.getAmtTotal().subtract(amt));
                matchObjectEntryAmtInfo.setTaxTotal(
                        isAdd ? matchObjectEntryAmtInfo.getTaxTotal().add(tax) :
                                matchObjectEntryAmtInfo.getTaxTotal().subtract(tax));
                matchObjectEntryAmtInfo.setPriceTaxTotal(
                        isAdd ? matchObjectEntryAmtInfo.getPriceTaxTotal().add(priceTax) :
                                matchObjectEntryAmtInfo.getPriceTaxTotal().subtract(priceTax));
            }
        }
        model.setValue("matchentryamtinfo_tag", JSON.toJSONString(matchObjectEntryAmtInfos));
    }

    /**
     * 匹配关系改变事件
     */
    private void matchRelationChanged(DynamicObject matchRelation) {
        // 设置匹配方案信息
        setMatchSchemeInfoByMatchRelation(matchRelation);
        // 填充发票数据
        this.fillInvoiceEntryData();
        // 设置发票分录可见性
        ctrlInvoiceEntryVisible(matchRelation);
        // 匹配关系变化后，需要将匹配对象信息清空
        this.clearMatchObjectEntryData();
        // 设置匹配对象分录可见性
        ctrlMatchObjectEntryVisible();
        // 设置单据头的金额信息
        this.setInvoiceAndMatchObjectAmtInfoLabel();
    }

    /**
     * 匹配方案改变事件
     */
    private void matchSchemeChanged(DynamicObject matchScheme) {
        IDataModel model = this.getModel();
        // Mode and tolerance are set before filling invoices, because filling branches on
        // isTotalMatch.
        model.setValue("matchmode", matchScheme.getString("matchmode"));
        model.setValue("tolerancescheme", matchScheme.getLong("tolerancescheme.id"));

        this.fillInvoiceEntryData();

        DynamicObject matchRelation = this.getMatchRelation();
        // 设置发票分录可见性
        ctrlInvoiceEntryVisible(matchRelation);
        // 匹配方案变化后，需要将匹配对象信息清空
        this.clearMatchObjectEntryData();
        // 设置匹配对象分录可见性
        ctrlMatchObjectEntryVisible();
        // 设置单据头的金额信息
        this.setInvoiceAndMatchObjectAmtInfoLabel();
    }

    /**
     * 根据匹配关系设置匹配对象名称及默认匹配方案
     */
    private void setMatchSchemeInfoByMatchRelation(DynamicObject matchRelation) {
        if (matchRelation == null) {
            return;
        }
        IDataModel model = this.getModel();
        // The match relation is validated before its default scheme is loaded.
        this.validateIsExistMatchObjectEntry(matchRelation);
        DynamicObject matchScheme = MatchSchemeServiceHelper.loadDefaultMatchSchemeByMatchRelation(matchRelation);

        // 设置匹配对象的名称
        this.validateIsExistMatchObjectName(matchRelation);
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
        // Labels are set starting from the second match-relation entry; index 0 is never labelled.
        for (int i = 1; i < matchObjects.size(); i++) {
            String suffix = this.getSuffix(i);
            String matchObjectName = "matchobjectname_" + suffix;
            Label matchObjectLabel = (Label) this.getControl(matchObjectName);
            if (matchObjectLabel == null) {
                return;
            }
            matchObjectLabel.setText(matchObjects.get(i).getDynamicObject("e_matchobject").getString("name"));
        }

        // 设置匹配方案
        model.beginInit();
        // The scheme is set inside init, so its own change handling does not run. Mode and
        // tolerance are set afterwards, outside init.
        model.setValue("matchscheme", matchScheme);
        model.endInit();
        this.getView().updateView("matchscheme");
        if (matchScheme != null) {
            model.setValue("matchmode", matchScheme.getString("matchmode"));
            model.setValue("tolerancescheme", matchScheme.getLong("tolerancescheme.id"));
        } else {
            // When no default scheme exists, matching falls back to total mode and the tolerance
            // scheme is cleared.
            model.setValue("matchmode", MatchMode.TOTAL.VALUE());
            model.setValue("tolerancescheme", null);
        }
    }

    /**
     * 填充发票数据
     */
    private void fillInvoiceEntryData() {
        IDataModel model = this.getModel();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        List<Long> invoiceIds = (List<Long>) parameter.getCustomParam("invoiceids");
        // A missing id list is replaced with an empty one. Ids from rows already in invoice_e are
        // then appended, so those invoices are queried again.
        if (ObjectUtils.isEmpty(invoiceIds)) {
            invoiceIds = new ArrayList<>(2);
        }
        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper
                .loadMatchFieldMappingBySourceBillType("ap_invoice");
        // 根据匹配配置，构建出查询需要的字段
        Set<String> invoiceFields = new HashSet<>(8);
        invoiceFields.add("id");
        invoiceFields.add("entry.id as entryid");
        invoiceFields.addAll(matchFieldMapping.getSrcAllColumnKeys());

        // 查询发票数据
        DynamicObjectCollection invEntry = model.getEntryEntity("invoice_e");
        for (DynamicObject invRow : invEntry) {
            invoiceIds.add(invRow.getLong("id_i"));
        }
        DynamicObjectCollection invoiceEntryDatas = QueryServiceHelper.query("ap_invoice",
                String.join(",", invoiceFields), new QFilter[]{new QFilter("id", "in", new HashSet<>(invoiceIds))});
        // When nothing is found, the method returns before existing invoice rows are deleted, so
        // they stay as they are.
        if (invoiceEntryDatas == null || invoiceEntryDatas.size() == 0) {
            return;
        }

        // 全额匹配时按发票去重
        boolean totalMatch = this.isTotalMatch();
        // The query returns one row per invoice entry. In total mode only the first row of each
        // invoice id is kept.
        if (totalMatch) {
            Iterator<DynamicObject> iterator = invoiceEntryDatas.iterator();
            Set<Long> entryIdSet = new HashSet<>(8);
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                Long entryId = next.getLong("id");
                if (!entryIdSet.add(entryId)) {
                    iterator.remove();
                }
            }
        }

        // 加载需要显示的发票字段
        List<String> needSetAndShowInvoiceKeys = this.loadNeedShowInvoiceKey(matchFieldMapping);
        // 过滤表单上不存在的字段
        Map<String, IDataEntityProperty> metadataFields = ((EntityType) model.getDataEntityType()
                .getAllEntities().get("invoice_e"))
                .getFields();
        // Keys without a field on invoice_e are dropped, so only real fields are set.
        needSetAndShowInvoiceKeys.removeIf(next -> metadataFields.get(next) == null);
        TableValueSetter vs = new TableValueSetter();
        Map<String, FieldColumnMapping> tarColumnMapping = matchFieldMapping.getTarColumnMapping();
        for (int i = 0; i < invoiceEntryDatas.size(); i++) {
            for (String needSetAndShowInvoiceKey : needSetAndShowInvoiceKeys) {
                if ("id_i".equals(needSetAndShowInvoiceKey)) {
                    vs.set(needSetAndShowInvoiceKey, invoiceEntryDatas.get(i).get("id"), i);
                    continue;
                }
                if ("entryid_i".equals(needSetAndShowInvoiceKey)) {
                    vs.set(needSetAndShowInvoiceKey, invoiceEntryDatas.get(i).get("entryid"), i);
                    continue;
                }
                if ("curmatchamt_i".equals(needSetAndShowInvoiceKey)) {
                    // In total mode each row is a whole invoice, so header totals are used.
                    // Otherwise the entry's own amounts are used.
                    String amtKey = totalMatch ? "amount" : "entry.e_amount";
                    vs.set(needSetAndShowInvoiceKey, invoiceEntryDatas.get(i).get(amtKey), i);
                    continue;
                }
                if ("curmatchtax_i".equals(needSetAndShowInvoiceKey)) {
                    String amtKey = totalMatch ? "tax" : "entry.e_tax";
                    vs.set(needSetAndShowInvoiceKey, invoiceEntryDatas.get(i).get(amtKey), i);
                    continue;
                }
                if ("curmatchtotalamt_i".equals(needSetAndShowInvoiceKey)) {
                    String amtKey = totalMatch ? "pricetaxtotal" : "entry.e_pricetaxtotal";
                    vs.set(needSetAndShowInvoiceKey, invoiceEntryDatas.get(i).get(amtKey), i);
                    continue;
                }
                if ("curmatchqty_i".equals(needSetAndShowInvoiceKey)) {
                    vs.set(needSetAndShowInvoiceKey, invoiceEntryDatas.get(i).get("entry.quantity"), i);
                    continue;
                }
                if ("curmatchbaseqty_i".equals(needSetAndShowInvoiceKey)) {
                    vs.set(needSetAndShowInvoiceKey, invoiceEntryDatas.get(i).get("entry.e_baseunitqty"), i);
                    continue;
                }
                // Every remaining key takes its value from the source column mapped to it.
                FieldColumnMapping fieldColumnMapping = tarColumnMapping.get(needSetAndShowInvoiceKey);
                String sourceColumn = fieldColumnMapping.getSourceColumn();
                vs.set(needSetAndShowInvoiceKey, invoiceEntryDatas.get(i).get(sourceColumn), i);
            }
        }
        // 填入发票数据
        model.deleteEntryData("invoice_e");
        ((AbstractFormDataModel) model).batchCreateNewEntryRow("invoice_e", vs);
        // Listeners are notified only after the new invoice rows exist.
        this.getInvoiceMatchFormProxy().fireAfterFillInvoiceData(this.getView());
    }

}
