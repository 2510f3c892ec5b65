/*
 * Checks a match record's selected source-bill lines before the match is saved, and adds fatal
 * errors to the record. The scheme's algorithm rows decide which amounts may not be zero. Each
 * match object from relation row 1 onward reads its own record entry, "matchobjectentry_" plus a
 * letter. Its audited source lines are queried, and SelectMatchBillHandlerProxy adds their
 * unmatched totals. Each line's summed amount for this match must have the same sign as the
 * unmatched value and must not exceed it in absolute size.
 */
package kd.fi.ap.opplugin.invoicematchv2.validator.sub;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchAlgoFiledMapping;
import kd.fi.ap.business.invoicematchv2.bean.MatchBizType;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchHelper;
import kd.fi.ap.business.invoicematchv2.service.handler.SelectMatchBillContext;
import kd.fi.ap.business.invoicematchv2.service.proxy.SelectMatchBillHandlerProxy;

/**
 * @description: 发票匹配处理，校验匹配对象是否匹配超单
 */
public class MatchObjectValidator extends InvoiceMatchBaseValidator {

    @Override
    public void execute(AbstractValidator validator) {
        ExtendedDataEntity[] dataEntities = validator.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject matchRecord = dataEntity.getDataEntity();
            DynamicObject matchRelation = matchRecord.getDynamicObject("matchrelation");
            DynamicObject matchScheme = matchRecord.getDynamicObject("matchscheme");
            long matchRecordId = matchRecord.getLong("id");
            // Gathers the invoice-side field keys named in the scheme's algorithm rows; later zero
            // checks on amount and total apply only when these keys include the matching
            // MatchAlgoFiledMapping key.
            DynamicObjectCollection matchSchemeAlgoEntry = matchScheme.getDynamicObjectCollection("matchobjectalgo_e");
            Set<String> algoInvFields = new HashSet<>(2);
            for (DynamicObject matchSchemeAlgoRow : matchSchemeAlgoEntry) {
                algoInvFields.add(matchSchemeAlgoRow.getString("e_invoicefield"));
            }
            DynamicObjectCollection matchRelationObjects = matchRelation.getDynamicObjectCollection("entry");
            // Relation row 0 is not treated as a match object; its business type is used only in
            // the base-quantity zero check.
            String invBizType = matchRelationObjects.get(0).getString("e_biztype");
            // Objects start at index 1 and map to suffixes a to e; for an index above 5, getSuffix
            // returns null.
            for (int i = 1; i < matchRelationObjects.size(); i++) {
                String matchObjectKey = matchRelationObjects.get(i).getDynamicObject("e_matchobject")
                        .getString("number");
                String matchObjectName = matchRelationObjects.get(i).getDynamicObject("e_matchobject")
                        .getString("name");
                String bizType = matchRelationObjects.get(i).getString("e_biztype");
                String suffix = this.getSuffix(i);
                DynamicObjectCollection matchObjectEntry =
                        matchRecord.getDynamicObjectCollection("matchobjectentry_" + suffix);
                // These bill and entry ids restrict the query below to exactly the lines chosen in
                // this record.
                Set<Long> matchObjectIds = new HashSet<>(2);
                Set<Long> matchObjectEntryIds = new HashSet<>(matchObjectEntry.size());
                for (DynamicObject matchObjectRow : matchObjectEntry) {
                    matchObjectIds.add(matchObjectRow.getLong("billid_" + suffix));
                    matchObjectEntryIds.add(matchObjectRow.getLong("billentryid_" + suffix));
                    // The zero base-quantity check applies only when both row 0 and this object
                    // have the QTY business type; each offending row adds its own error.
                    if (MatchBizType.QTY.VALUE().equals(invBizType) && MatchBizType.QTY.VALUE().equals(bizType)) {
                        BigDecimal curMatchBaseQty =
                                matchObjectRow.getBigDecimal("curmatchbaseqty_" + suffix);
                        if (curMatchBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                            String billNo = matchObjectRow.getString("billno_" + suffix);
                            this.addFatalErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString(
                                            "匹配方案已设置“匹配基本数量”，%1$s（编号：%2$s）的“本次匹配基本数量”不允许为0，请修改。若无需匹配基本数量，请删除“匹配方案>匹配公式设置>收票单字段>明细本次匹配基本数量”。",
                                                    "MatchObjectValidator_5", "fi-ap-opplugin"),
                                            matchObjectName, billNo));
                        }
                    }
                    // For AMT objects, a zero amount is rejected only if the scheme matches on
                    // amount (header or detail key), and a zero total only if it matches on
                    // price-tax total.
                    if (MatchBizType.AMT.VALUE().equals(bizType)) {
                        if (algoInvFields.contains(MatchAlgoFiledMapping.AMOUT.getInvoiceKey())
                                || algoInvFields
                                .contains(MatchAlgoFiledMapping.E_AMOUT.getInvoiceKey())) {
                            BigDecimal curMatchAmt =
                                    matchObjectRow.getBigDecimal("curmatchamt_" + suffix);
                            if (curMatchAmt.compareTo(BigDecimal.ZERO) == 0) {
                                String billNo = matchObjectRow.getString("billno_" + suffix);
                                this.addFatalErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString(
                                                "匹配方案设置了“匹配金额”，所以匹配对象的“本次匹配金额”不允许为0，请修改。若无需匹配金额，请删除“匹配方案>匹配公式设置>收票单字段>明细本次匹配金额和表头本次匹配金额”。",
                                                        "MatchObjectValidator_6", "fi-ap-opplugin"),
                                                matchObjectName, billNo));
                            }
                        }
                        if (algoInvFields
                                .contains(MatchAlgoFiledMapping.PRICETOTAL.getInvoiceKey())
                                || algoInvFields
                                .contains(MatchAlgoFiledMapping.E_PRICETOTAL.getInvoiceKey())) {
                            BigDecimal curMatchTotalAmt = matchObjectRow
                                    .getBigDecimal("curmatchtotalamt_" + suffix);
                            if (curMatchTotalAmt.compareTo(BigDecimal.ZERO) == 0) {
                                String billNo = matchObjectRow.getString("billno_" + suffix);
                                this.addFatalErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString(
                                                "匹配方案设置了“匹配价税合计”，所以匹配对象的“本次匹配价税合计”不允许为0，请修改。若无需匹配价税合计，请删除“匹配方案>匹配公式设置>收票单字段>明细本次匹配价税合计和表头本次匹配价税合计”。",
                                                        "MatchObjectValidator_7", "fi-ap-opplugin"),
                                                matchObjectName, billNo));
                            }
                        }
                    }
                }

                // 当次匹配数量 <= 未匹配数量
                String entryName = InvoiceMatchHelper.getMatchObjectEntryName(matchObjectKey);
                // Only audited bills (billstatus "C") are returned, so a line that is unaudited or
                // no longer present gets no row and is reported below.
                DataSet basicDataSet = QueryServiceHelper.queryDataSet("querybill-match", matchObjectKey,
                        "id," + entryName + ".id",
                        new QFilter[] {new QFilter("id", "in", matchObjectIds),
                                new QFilter(entryName + ".id", "in", matchObjectEntryIds),
                                new QFilter("billstatus", "=", "C")},
                        "id");
                SelectMatchBillContext context = new SelectMatchBillContext();
                context.setEntityName(matchObjectKey);
                context.setMatchEntryKey("matchobjectentry_" + suffix);
                context.setMatchRelationNumber(matchRelation.getString("number"));
                context.setMatchBillEntryName(entryName);
                context.setMatchRecordId(matchRecordId);
                // Zero-valued lines are asked for too, so a fully matched line still comes back
                // with an unmatched value of zero and is not mistaken for a missing line.
                context.setNeedZeroData(true);
                DataSet outDataSet = SelectMatchBillHandlerProxy
                        .fireFieldHandle(context, basicDataSet);
                // Indexes the handler output by source entry id, so each selected line can be
                // looked up against its unmatched amounts.
                Map<Long, Row> entryId2UnMatchMap = new HashMap<>(matchObjectEntryIds.size());
                for (Row row : outDataSet.copy()) {
                    long entryid = row.getLong("billentryid");
                    entryId2UnMatchMap.put(entryid, row);
                }
                // entryId -> {billno, curmatchtotalamt_, curmatchbaseqty_}
                Map<Long, Map<String, Object>> entryId2EntryInfo = new HashMap<>(2);
                for (DynamicObject matchObjectRow : matchObjectEntry) {
                    long matchObjectEntryId = matchObjectRow.getLong("billentryid_" + suffix);
                    Map<String, Object> entryInfoMap =
                            entryId2EntryInfo.getOrDefault(matchObjectEntryId, new HashMap<>(1));
                    String billNo = matchObjectRow.getString("billno_" + suffix);
                    BigDecimal curMatchTotalAmt = matchObjectRow
                            .getBigDecimal("curmatchtotalamt_" + suffix);
                    BigDecimal curMatchBaseQty =
                            matchObjectRow.getBigDecimal("curmatchbaseqty_" + suffix);
                    entryInfoMap.put("billno", billNo);
                    entryInfoMap.put("curmatchtotalamt_",
                            curMatchTotalAmt.add((BigDecimal)entryInfoMap
                                    .getOrDefault("curmatchtotalamt_", BigDecimal.ZERO)));
                    entryInfoMap.put("curmatchbaseqty_",
                            curMatchBaseQty.add((BigDecimal)entryInfoMap
                                    .getOrDefault("curmatchbaseqty_", BigDecimal.ZERO)));
                    entryId2EntryInfo.put(matchObjectEntryId, entryInfoMap);
                }
                Set<String> errBillNo = new HashSet<>(1);
                // Each distinct entry is checked once against its summed values, not row by row.
                for (Map.Entry<Long, Map<String, Object>> map : entryId2EntryInfo.entrySet()) {
                    long entryid = map.getKey();
                    Row row = entryId2UnMatchMap.get(entryid);
                    Map<String, Object> entryInfo = map.getValue();
                    StringBuilder unMatchStr = new StringBuilder();
                    StringBuilder curMatchStr = new StringBuilder();
                    String billNo = (String)entryInfo.get("billno");
                    // No output row means the line was filtered out by the audit or id conditions.
                    // This error is raised per entry and is not limited to one per bill.
                    if (row == null) {
                        this.addFatalErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString(
                                        "%1$s（编号：%2$s）：单据状态不是“已审核”或所选匹配分录行发生改变，请重新匹配。",
                                        "MatchObjectValidator_8", "fi-ap-opplugin"),
                                        matchObjectName, billNo));
                        continue;
                    }
                    // AMT objects are compared on price-tax total; every other business type is
                    // compared on base quantity.
                    if (MatchBizType.AMT.VALUE().equals(bizType)) {
                        BigDecimal unMatchTotalAmt = row.getBigDecimal("unmatchtotalamt");
                        BigDecimal curMatchTotalAmt =
                                (BigDecimal)entryInfo.get("curmatchtotalamt_");
                        // The check fails when the signs differ or the summed value is larger in
                        // absolute size. Example: current 50 against unmatched -30 gives a product
                        // of -1500, so it fails; -40 against -30 passes the sign test but 40 > 30
                        // fails; 20 against 30 passes. If the unmatched value is 0, any nonzero
                        // current value fails.
                        if (curMatchTotalAmt.multiply(unMatchTotalAmt).compareTo(BigDecimal.ZERO) < 0
                                || curMatchTotalAmt.abs().compareTo(unMatchTotalAmt.abs()) > 0) {
                            String unMatchFieldName = ResManager.loadKDString("未匹配价税合计",
                                    "MatchObjectValidator_0", "fi-ap-opplugin");
                            String curMatchFieldName = ResManager.loadKDString("本次匹配价税合计",
                                    "MatchObjectValidator_1", "fi-ap-opplugin");
                            if (unMatchStr.length() > 0) {
                                unMatchStr.append("、");
                                curMatchStr.append("、");
                            }
                            unMatchStr.append(unMatchFieldName);
                            curMatchStr.append(curMatchFieldName);
                        }
                    } else {
                        BigDecimal unMatchBaseQty = row.getBigDecimal("unmatchbaseqty");
                        BigDecimal curMatchBaseQty =
                                (BigDecimal)entryInfo.get("curmatchbaseqty_");
                        if (curMatchBaseQty.multiply(unMatchBaseQty).compareTo(BigDecimal.ZERO) < 0
                                || curMatchBaseQty.abs().compareTo(unMatchBaseQty.abs()) > 0) {
                            String unMatchFieldName = ResManager.loadKDString("未匹配基本数量",
                                    "MatchObjectValidator_2", "fi-ap-opplugin");
                            String curMatchFieldName = ResManager.loadKDString("本次匹配基本数量",
                                    "MatchObjectValidator_3", "fi-ap-opplugin");
                            if (unMatchStr.length() > 0) {
                                unMatchStr.append("、");
                                curMatchStr.append("、");
                            }
                            unMatchStr.append(unMatchFieldName);
                            curMatchStr.append(curMatchFieldName);
                        }
                    }
                    if (unMatchStr.length() > 0) {
                        // The set limits the over-match message to one per bill number, even when
                        // several of its entries exceed their limits.
                        if (errBillNo.add(billNo)) {
                            this.addFatalErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString(
                                            "“%1$s”单据编号“%2$s”：“%3$s”超过其“%4$s”，请重新选单后重新匹配。",
                                            "MatchObjectValidator_4", "fi-ap-opplugin"),
                                            matchObjectName, billNo, curMatchStr.toString(),
                                            unMatchStr.toString(), unMatchStr.toString()));
                        }
                    }
                }
                // The output dataset is closed after every check for this object, once all rows
                // have been read through its copy.
                outDataSet.close();
            }
        }
    }

    /**
     * Maps a relation row index to the letter that ends that object's entry and field keys; 1
     * gives "a" and 5 gives "e".
     */
    private String getSuffix(int i) {
        return this.getSuffixMap().get(i);
    }

    /**
     * Builds a new five-entry map on every call; any key outside 1 to 5 has no entry.
     */
    private Map<Integer, String> getSuffixMap() {
        Map<Integer, String> suffixMap = new HashMap<>(5);
        suffixMap.put(1, "a");
        suffixMap.put(2, "b");
        suffixMap.put(3, "c");
        suffixMap.put(4, "d");
        suffixMap.put(5, "e");
        return suffixMap;
    }
}
