package kd.fi.ap.formplugin.invoicematchv2.view;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.InvoiceEntryDiffParam;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.ap.business.invoicematchv2.bean.MatchObjectEntryAmtInfo;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchHelper;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchFieldMappingServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.mapping.FieldColumnMapping;
import kd.fi.ap.business.invoicematchv2.service.mapping.MatchFieldMapping;

/**
 * This is the form plugin of the invoice match bill. It fills the invoice and match object grids
 * from their source bills and keeps the totals, differences and summary labels up to date. It also
 * receives row clicks and hyperlink clicks.
 */
public class InvoiceMatchEdit extends AbstractBillPlugIn implements RowClickEventListener, HyperLinkClickListener {

    /**
     * 加载当前已选择的发票信息
     */
    private void loadInvoiceEntryData() {
        IDataModel model = this.getModel();
        List<Long> invoiceIds = new ArrayList<>(2);
        String matchMode = (String) model.getValue("matchmode");
        DynamicObjectCollection invEntry = model.getEntryEntity("invoice_e");
        Map<Long,Integer> invIndexMap = new HashMap<>(invEntry.size());
        for (int i=0; i<invEntry.size(); i++) {
            DynamicObject invRow = invEntry.get(i);
            invoiceIds.add(invRow.getLong("id_i"));
            // The row index key depends on the mode: invoice id in total mode, invoice entry id
            // otherwise. The lookup below must use the same key.
            if(MatchMode.TOTAL.VALUE().equals(matchMode)) {
                invIndexMap.put(invRow.getLong("id_i"), i);
            } else {
                invIndexMap.put(invRow.getLong("entryid_i"), i);
            }
        }

        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType("ap_invoice");

        Set<String> invoiceFields = new HashSet<>(8);
        invoiceFields.add("id");
        // The alias "entryid" is the name read back through getLong("entryid") when an index is
        // looked up in entry mode.
        invoiceFields.add("entry.id as entryid");
        invoiceFields.addAll(matchFieldMapping.getSrcAllColumnKeys());
        DynamicObjectCollection invoiceEntryDatas = QueryServiceHelper.query("ap_invoice", String.join(",", invoiceFields), new QFilter[]{
                new QFilter("id", "in", invoiceIds)
        });
        // When no invoice is found, fields are left unfilled and fireAfterLoadInvoiceData is not
        // raised.
        if (invoiceEntryDatas == null || invoiceEntryDatas.size() == 0) {
            return;
        }

        // In total mode the query returns one row per invoice entry, but the grid holds one row
        // per invoice, indexed by id_i. Only the first row for each invoice id is kept, so each
        // invoice row is filled once.
        if(MatchMode.TOTAL.VALUE().equals(matchMode)) {
            Iterator<DynamicObject> iterator = invoiceEntryDatas.iterator();
            Set<Long> entryIdSet = new HashSet<>(8);
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                Long entryId = next.getLong("id");
                // Set.add returns false for an id already seen, so every later row of the same
                // invoice is removed.
                if (!entryIdSet.add(entryId)) {
                    iterator.remove();
                }
            }
        }

        List<String> needSetAndShowInvoiceKeys = this.loadNeedShowInvoiceKey(matchFieldMapping);
        Map<String, IDataEntityProperty> metadataFields = ((EntityType) model.getDataEntityType().getAllEntities().get("invoice_e")).getFields();
        // Keys with no field on invoice_e are dropped, so setValue only targets fields the entry
        // really has.
        needSetAndShowInvoiceKeys.removeIf(next -> metadataFields.get(next) == null);
        Map<String, FieldColumnMapping> tarColumnMapping = matchFieldMapping.getTarColumnMapping();
        for (DynamicObject invoiceEntryData : invoiceEntryDatas) {
            int index = MatchMode.TOTAL.VALUE().equals(matchMode) ? 
                    invIndexMap.get(invoiceEntryData.getLong("id"))
                    : invIndexMap.get(invoiceEntryData.getLong("entryid"));
            for (String needSetAndShowInvoiceKey : needSetAndShowInvoiceKeys) {
                FieldColumnMapping fieldColumnMapping = tarColumnMapping.get(needSetAndShowInvoiceKey);
                // Target keys with no column mapping are left unchanged.
                if(ObjectUtils.isEmpty(fieldColumnMapping)) {
                    continue;
                }
                String sourceColumn = fieldColumnMapping.getSourceColumn();
                // The mapping is keyed by target field, and its source column names the query
                // column to copy.
                model.setValue(needSetAndShowInvoiceKey, invoiceEntryData.get(sourceColumn), index);
            }
        }
        this.getInvoiceMatchFormProxy().fireAfterLoadInvoiceData(this.getView());
    }

    /**
     * 加载选择的 匹配关系
     */
    private void loadMatchObjectEntryData() {
        IDataModel model = this.getModel();
        DynamicObject matchRelation = (DynamicObject) model.getValue("matchrelation");
        DynamicObjectCollection matchRelationEntry = matchRelation.getDynamicObjectCollection("entry");
        // 从 1 开始循环
        for (int i = 1; i < matchRelationEntry.size(); i++) {
            String matchObjectKey = matchRelationEntry.get(i).getDynamicObject("e_matchobject").getString("number");
            String suffix = InvoiceMatchHelper.getSuffix(i);
            DynamicObjectCollection matchObjectEntry = model.getEntryEntity("matchobjectentry_" + suffix);
            // key 和 entryKey
            Set<Long> matchObjectIds = new HashSet<>(2);
            List<Long> matchObjectEntryIds = new ArrayList<>(matchObjectEntry.size());
            // key 和 insertIndex
            Map<Long, List<Integer>> matchObjectIndexMap = new HashMap<>(matchObjectEntry.size());
            for (int j = 0; j < matchObjectEntry.size(); j++) {
                DynamicObject matchObjectRow = matchObjectEntry.get(j);
                matchObjectIds.add(matchObjectRow.getLong("billid_" + suffix));
                matchObjectEntryIds.add(matchObjectRow.getLong("billentryid_" + suffix));
                // One bill entry can appear on several grid rows, so every row index is collected.
                // Each of those rows receives the same value further down.
                List<Integer> indexList = matchObjectIndexMap.getOrDefault(matchObjectRow.getLong("billentryid_" + suffix), new ArrayList<>(2));
                indexList.add(j);
                matchObjectIndexMap.put(matchObjectRow.getLong("billentryid_" + suffix), indexList);
            }

            MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType(matchObjectKey);
            Set<String> srcAllColumnKeys = matchFieldMapping.getSrcAllColumnKeys();

            // 找一个分录
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(matchObjectKey);
            Map<String, EntityType> allEntities = entityType.getAllEntities();
            String entryName = "";
            // A dotted source column whose first segment is an entity of the bill gives the entry
            // name used for the entry-id column and filter. If no column qualifies, entryName
            // stays empty.
            for (String srcAllColumnKey : srcAllColumnKeys) {
                String[] fieldKeys = srcAllColumnKey.split("\\.");
                if(fieldKeys.length <= 1) {
                    continue;
                }
                String entryKey = fieldKeys[0];
                if(allEntities.get(entryKey) != null) {
                    entryName = entryKey;
                    break;
                }
            }

            Set<String> matchObjectFields = new HashSet<>(8);
            matchObjectFields.add("id");
            matchObjectFields.add(entryName + ".id as entryid");
            matchObjectFields.addAll(srcAllColumnKeys);
            // The two filters are combined, so only the entries present in the grid are returned.
            DynamicObjectCollection matchObjects = QueryServiceHelper.query(matchObjectKey, String.join(",", matchObjectFields), new QFilter[]{
                    new QFilter("id", "in", matchObjectIds),
                    new QFilter(entryName + ".id", "in", matchObjectEntryIds)
            });

            List<String> needSetAndShowMatchObjectKeys = this.loadNeedShowMatchObjectKey(matchFieldMapping);
            Map<String, FieldColumnMapping> tarColumnMapping = matchFieldMapping.getTarColumnMapping();
            for (DynamicObject matchObject : matchObjects) {
                long matchObjectEntryId = matchObject.getLong("entryid");
                List<Integer> indexList = matchObjectIndexMap.get(matchObjectEntryId);
                for (String needSetAndShowMatchObjectKey : needSetAndShowMatchObjectKeys) {
                    // The mapping for a match object is keyed by the display key with "a"
                    // appended, while the model field written below uses the grid's own suffix.
                    // Both forms must stay in step with the mapping data.
                    FieldColumnMapping fieldColumnMapping = tarColumnMapping.get(needSetAndShowMatchObjectKey + "a");
                    if(ObjectUtils.isEmpty(fieldColumnMapping)) {
                        continue;
                    }
                    String sourceColumn = fieldColumnMapping.getSourceColumn();
                    for (Integer index : indexList) {
                        model.setValue(needSetAndShowMatchObjectKey + suffix, matchObject.get(sourceColumn), index);
                    }
                }
            }
        }
    }

    /**
     * 设置发票及匹配对象分录 合计金额与汇总信息
     */
    private void setInvoiceAndMatchObjectAmtInfoLabel() {
        // Order matters. The invoice totals and the JSON in matchentryamtinfo_tag must be written
        // before setMatchObjectAndInvoiceAmtLabel reads them back.
        this.setInvoiceEntryTotalAmt();
        this.setMatchObjectEntryAmtInfoByForEachEntry();
        this.setMatchObjectAndInvoiceDiffField();
        this.setMatchObjectAndInvoiceAmtLabel();
    }

    /**
     * 更新发票分录 金额合计到表头
     */
    private void setInvoiceEntryTotalAmt() {
        IDataModel model = this.getModel();

        int invoiceEntryCount = model.getEntryRowCount("invoice_e");
        BigDecimal totalAmt = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal totalPriceTaxTotal = BigDecimal.ZERO;
        for (int i = 0; i < invoiceEntryCount; i++) {
            BigDecimal curMatchAmt = (BigDecimal) model.getValue("curmatchamt_i", i);
            BigDecimal curMatchTax = (BigDecimal) model.getValue("curmatchtax_i", i);
            BigDecimal curMatchPriceTaxTotal = (BigDecimal) model.getValue("curmatchtotalamt_i", i);

            // The sums run over every invoice row, so an empty entry gives zero totals.
            totalAmt = totalAmt.add(curMatchAmt);
            totalTax = totalTax.add(curMatchTax);
            totalPriceTaxTotal = totalPriceTaxTotal.add(curMatchPriceTaxTotal);
        }
        model.setValue("amttotal", totalAmt);
        model.setValue("taxtotal", totalTax);
        model.setValue("pricetotal", totalPriceTaxTotal);
    }

    /**
     * 更新匹配对象分录 金额合计
     */
    private void setMatchObjectEntryAmtInfoByForEachEntry() {
        IDataModel model = this.getModel();
        DynamicObject matchRelation = getMatchRelation();
        if(matchRelation == null) {
            return;
        }
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
        List<MatchObjectEntryAmtInfo> infos = new ArrayList<>(1);
        for (int i = 1; i < matchObjects.size(); i++) {
            BigDecimal totalAmt = BigDecimal.ZERO;
            BigDecimal totalTax = BigDecimal.ZERO;
            BigDecimal totalPriceTaxTotal = BigDecimal.ZERO;
            String suffix = getSuffix(i);
            String matchObjectEntryName = "matchobjectentry_" + suffix;

            MatchObjectEntryAmtInfo info = new MatchObjectEntryAmtInfo();
            info.setMatchObjectEntryName(matchObjectEntryName);

            int entryCount = model.getEntryRowCount(matchObjectEntryName);
            for (int j=0; j<entryCount; j++) {
                BigDecimal curMatchAmt = (BigDecimal) model.getValue("curmatchamt_" + suffix, j);
                BigDecimal curMatchTax = (BigDecimal) model.getValue("curmatchtax_" + suffix, j);
                BigDecimal curMatchPriceTaxTotal = (BigDecimal) model.getValue("curmatchtotalamt_" + suffix, j);

                totalAmt = totalAmt.add(curMatchAmt);
                totalTax = totalTax.add(curMatchTax);
                totalPriceTaxTotal = totalPriceTaxTotal.add(curMatchPriceTaxTotal);
            }
            info.setAmtTotal(totalAmt);
            info.setTaxTotal(totalTax);
            info.setPriceTaxTotal(totalPriceTaxTotal);
            infos.add(info);
        }
        // The per-grid totals are stored as JSON in a model field, and
        // setMatchObjectAndInvoiceAmtLabel rebuilds its labels from that field. A relation with
        // only one row stores an empty list.
        model.setValue("matchentryamtinfo_tag", JSON.toJSONString(infos));
    }

    /**
     * 更新汇总信息
     */
    private void setMatchObjectAndInvoiceAmtLabel() {
        IDataModel model = this.getModel();
        //发票合计汇总信息
        BigDecimal invoiceTotalAmt = (BigDecimal) model.getValue("amttotal");
        BigDecimal invoiceTotalTax = (BigDecimal) model.getValue("taxtotal");
        BigDecimal invoiceTotalPriceTax = (BigDecimal) model.getValue("pricetotal");
        //匹配对象合计汇总信息
        BigDecimal amtTotal = BigDecimal.ZERO;
        BigDecimal taxTotal = BigDecimal.ZERO;
        BigDecimal priceTaxTotal = BigDecimal.ZERO;

        int presicion = this.getPresicion();
        //计算匹配对象合计汇总信息
        String infoStr = (String) model.getValue("matchentryamtinfo_tag");
        List<MatchObjectEntryAmtInfo> matchObjectEntryAmtInfos = JSON.parseArray(infoStr, MatchObjectEntryAmtInfo.class);
        // This guards against an unset tag, such as when no match relation is chosen, because
        // parseArray then yields null.
        if(matchObjectEntryAmtInfos != null) {
            for (MatchObjectEntryAmtInfo matchObjectEntryAmtInfo : matchObjectEntryAmtInfos) {
                String matchObjectEntryName = matchObjectEntryAmtInfo.getMatchObjectEntryName();
                amtTotal = amtTotal.add(matchObjectEntryAmtInfo.getAmtTotal());
                taxTotal = taxTotal.add(matchObjectEntryAmtInfo.getTaxTotal());
                priceTaxTotal = priceTaxTotal.add(matchObjectEntryAmtInfo.getPriceTaxTotal());

                // Each per-grid label is paired with its grid through the shared suffix, so
                // matchobjectentry_<s> fills matchentryinfo_<s>.
                String suffix = getSuffixByEntryKey(matchObjectEntryName);
                Label amtInfoLabel = this.getControl("matchentryinfo_" + suffix);
                String labelText = String.format(ResManager.loadKDString(
                        "\u5339\u914d\u91d1\u989d\u6c47\u603b\uff1a%1$s \u5339\u914d\u7a0e\u989d\u6c47\u603b\uff1a%2$s \u5339\u914d\u4ef7\u7a0e\u5408\u8ba1\u6c47\u603b\uff1a%3$s\u3002",
                        "InvoiceMatchEdit_11", "fi-ap-formplugin"), 
                        matchObjectEntryAmtInfo.getAmtTotal().setScale(presicion, RoundingMode.HALF_UP),
                        matchObjectEntryAmtInfo.getTaxTotal().setScale(presicion, RoundingMode.HALF_UP),
                        matchObjectEntryAmtInfo.getPriceTaxTotal().setScale(presicion, RoundingMode.HALF_UP));
                amtInfoLabel.setText(labelText);
            }
        }
        Label totalAmtInfoLabel = this.getControl("matchentryinfo");
        String totalLabelText = String.format(ResManager.loadKDString(
                "\u5339\u914d\u91d1\u989d\u6c47\u603b\uff1a%1$s \u5339\u914d\u7a0e\u989d\u6c47\u603b\uff1a%2$s \u5339\u914d\u4ef7\u7a0e\u5408\u8ba1\u6c47\u603b\uff1a%3$s\u3002",
                "InvoiceMatchEdit_11", "fi-ap-formplugin"),
                amtTotal.setScale(presicion, RoundingMode.HALF_UP),
                taxTotal.setScale(presicion, RoundingMode.HALF_UP),
                priceTaxTotal.setScale(presicion, RoundingMode.HALF_UP));
        totalAmtInfoLabel.setText(totalLabelText);

        //计算差异
        BigDecimal totalAmtDiff = invoiceTotalAmt.subtract(amtTotal);
        BigDecimal totalTaxDiff = invoiceTotalTax.subtract(taxTotal);
        BigDecimal totalPriceTaxTotalDiff = invoiceTotalPriceTax.subtract(priceTaxTotal);

        Label amtDiffInfoLabel = this.getControl("amtdiffinfo");
        String labelText = String.format(ResManager.loadKDString(
                "\u5339\u914d\u91d1\u989d\u5dee\u5f02\uff1a%1$s \u5339\u914d\u7a0e\u989d\u5dee\u5f02\uff1a%2$s \u5339\u914d\u4ef7\u7a0e\u5408\u8ba1\u5dee\u5f02\uff1a%3$s",
                "InvoiceMatchEdit_10", "fi-ap-formplugin"),
                totalAmtDiff.setScale(presicion, RoundingMode.HALF_UP),
                totalTaxDiff.setScale(presicion, RoundingMode.HALF_UP),
                totalPriceTaxTotalDiff.setScale(presicion, RoundingMode.HALF_UP));
        amtDiffInfoLabel.setText(labelText);
    }

    /**
     * 填充 差异
     * @param beforeParam 原始值
     * @param afterParam 最新值
     */
    private void setInvoiceEntryDiffField(InvoiceEntryDiffParam beforeParam, InvoiceEntryDiffParam afterParam) {
        IDataModel model = this.getModel();
        // Entry-level difference fields are kept only when the match is not in total mode.
        if (isTotalMatch()) return;
        DynamicObject matchRelation = getMatchRelation();
        boolean isQtyBizTypeForInvoice = isQtyBizTypeForInvoice(matchRelation);

        Map<Long, Integer> invoiceEntryIdToIndexMap = loadInvoiceEntryIdToIndexMap();
        // The entry id from beforeParam must match a row of invoice_e.
        int index = invoiceEntryIdToIndexMap.get(beforeParam.getEntryId());

        BigDecimal oldAmtDiff = (BigDecimal) model.getValue("amtdiff_i", index);
        BigDecimal oldTaxDiff = (BigDecimal) model.getValue("taxdiff_i", index);
        BigDecimal oldPriceTotalDiff = (BigDecimal) model.getValue("pricetotaldiff_i", index);

        // The new difference is the old one plus (before minus after). For example, with an old
        // value of 5, before 3 and after 1, the new value is 7. Only the change in this entry's
        // share is applied, not the whole value.
        model.setValue("amtdiff_i", oldAmtDiff.add(beforeParam.getAmtDiff().subtract(afterParam.getAmtDiff())), index);
        model.setValue("taxdiff_i", oldTaxDiff.add(beforeParam.getTaxDiff().subtract(afterParam.getTaxDiff())), index);
        model.setValue("pricetotaldiff_i", oldPriceTotalDiff.add(beforeParam.getPriceTaxDiff().subtract(afterParam.getPriceTaxDiff())), index);
        // The base quantity difference is kept only when the match relation counts as a quantity
        // business type for invoices.
        if(isQtyBizTypeForInvoice){
            BigDecimal oldBaseQtyDiff = (BigDecimal) model.getValue("baseqtydiff_i", index);
            model.setValue("baseqtydiff_i", oldBaseQtyDiff.add(beforeParam.getBaseQtyDiff().subtract(afterParam.getBaseQtyDiff())), index);
        }
    }

    /**
     * 填充 差异
     * @param beforeParamMap 原始数据
     * @param afterParamMap 最新数据
     */
    private void batchSetInvoiceEntryDiffField(Map<Long, InvoiceEntryDiffParam> beforeParamMap, Map<Long, InvoiceEntryDiffParam> afterParamMap) {
        IDataModel model = this.getModel();
        if (isTotalMatch()) return;
        DynamicObject matchRelation = getMatchRelation();
        boolean isQtyBizTypeForInvoice = isQtyBizTypeForInvoice(matchRelation);

        Map<Long, Integer> invoiceEntryIdToIndexMap = loadInvoiceEntryIdToIndexMap();
        for (Map.Entry<Long, InvoiceEntryDiffParam> beforeParamEntrySet : beforeParamMap.entrySet()) {
            Long invoiceEntryId = beforeParamEntrySet.getKey();
            InvoiceEntryDiffParam beforeParam = beforeParamEntrySet.getValue();
            // afterParamMap is expected to hold every invoice entry id that beforeParamMap holds.
            InvoiceEntryDiffParam afterParam = afterParamMap.get(invoiceEntryId);
            Integer index = invoiceEntryIdToIndexMap.get(invoiceEntryId);

            BigDecimal oldAmtDiff = (BigDecimal) model.getValue("amtdiff_i", index);
            BigDecimal oldTaxDiff = (BigDecimal) model.getValue("taxdiff_i", index);
            BigDecimal oldPriceTotalDiff = (BigDecimal) model.getValue("pricetotaldiff_i", index);

            model.setValue("amtdiff_i", oldAmtDiff.add(beforeParam.getAmtDiff().subtract(afterParam.getAmtDiff())), index);
            model.setValue("taxdiff_i", oldTaxDiff.add(beforeParam.getTaxDiff().subtract(afterParam.getTaxDiff())), index);
            model.setValue("pricetotaldiff_i", oldPriceTotalDiff.add(beforeParam.getPriceTaxDiff().subtract(afterParam.getPriceTaxDiff())), index);
            if(isQtyBizTypeForInvoice){
                BigDecimal oldBaseQtyDiff = (BigDecimal) model.getValue("baseqtydiff_i", index);
                model.setValue("baseqtydiff_i", oldBaseQtyDiff.add(beforeParam.getBaseQtyDiff().subtract(afterParam.getBaseQtyDiff())), index);
            }
        }
    }

}
