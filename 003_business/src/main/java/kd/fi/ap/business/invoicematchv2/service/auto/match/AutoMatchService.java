/*
 * Pairs invoice entries with entries of one business document named by a match scheme, and works
 * out how much of each pair is matched now. detailMatch drops invoice entries with nothing to
 * match and turns the scheme's field rules into one query filter over the match object. It runs
 * the query rows through a selection handler, pairs rows by rule with MatchExecutor, splits base
 * quantities or totals with AutoAllocService, and builds one MatchBillResult per invoice entry.
 * totalMatch runs detailMatch and folds its output into a single result, summing per matched
 * entry. The scheme is loaded once in the constructor, the private helpers read it, and every
 * DataSet copy opened during a run is closed before detailMatch returns.
 */
package kd.fi.ap.business.invoicematchv2.service.auto.match;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.CalCurMatchAmtParam;
import kd.fi.ap.business.invoicematchv2.bean.MatchBizType;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.ap.business.invoicematchv2.bean.MatchRuleMapping;
import kd.fi.ap.business.invoicematchv2.service.auto.alloc.AutoAllocParam;
import kd.fi.ap.business.invoicematchv2.service.auto.alloc.AutoAllocResult;
import kd.fi.ap.business.invoicematchv2.service.auto.alloc.AutoAllocService;
import kd.fi.ap.business.invoicematchv2.service.auto.alloc.IAutoAllocService;
import kd.fi.ap.business.invoicematchv2.service.calculator.InvoiceMatchCurMatchAmtCalculator;
import kd.fi.ap.business.invoicematchv2.service.handler.SelectMatchBillContext;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchFieldMappingServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchRelationServiceHelper;
import kd.fi.ap.business.invoicematchv2.service.mapping.FieldColumnMapping;
import kd.fi.ap.business.invoicematchv2.service.mapping.MatchFieldMapping;
import kd.fi.ap.business.invoicematchv2.service.match.core.Comparison;
import kd.fi.ap.business.invoicematchv2.service.match.core.MatchExecutor;
import kd.fi.ap.business.invoicematchv2.service.match.core.MatchField;
import kd.fi.ap.business.invoicematchv2.service.match.core.MatchOption;
import kd.fi.ap.business.invoicematchv2.service.match.core.MatchParam;
import kd.fi.ap.business.invoicematchv2.service.match.core.MatchRule;
import kd.fi.ap.business.invoicematchv2.service.proxy.SelectMatchBillHandlerProxy;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.sdk.fi.ap.extpoint.invoicematch.entity.MatchBillData;
import kd.sdk.fi.ap.extpoint.invoicematch.entity.MatchBillResult;

/**
 *     发票核销匹配服务
 */
public class AutoMatchService implements IAutoMatchService {

    private static final Log logger = LogFactory.getLog(AutoMatchService.class);

    /**
     * Scheme record read once from cache in the constructor. Its first match object row gives the
     * entity name, and its match relation supplies both the preset filters and the relation number
     * handed to the selection handler.
     */
    private final DynamicObject matchScheme;

    /**
     * Entity number of the business document matched against. It is used as the query entity, the
     * metadata key and the field mapping lookup key.
     */
    private final String matchObjectEntityName;

    /**
     * Match record id passed to the selection handler context; the constructor always replaces the
     * initial 0.
     */
    private Long needRemoveMatchRecordId = 0L;

    /**
     * Invoice entry id to amount sign. In total mode only the value under key 0 is read; otherwise
     * all values are collapsed into one sign.
     */
    private final Map<Long, Integer> invoiceEntryIdToAmtSign;

    /**
     * True when the parameter's match mode equals the TOTAL value; it only changes how detailMatch
     * reads the sign map.
     */
    private final boolean isTotal;

    /**
     * Chooses quantity matching, where base quantities drive filtering, allocation and amounts,
     * over amount matching on the price-tax total.
     */
    private final boolean qtyBizTypeForInvoice;

    public AutoMatchService(AutoMatchParam param) {
        this.matchScheme = BusinessDataServiceHelper.loadSingleFromCache(param.getMatchSchemeId(), "ap_matchscheme_v2");
        // matchScheme must be assigned before this call, because loadMatchObjectName reads it.
        this.matchObjectEntityName = loadMatchObjectName();
        this.needRemoveMatchRecordId = param.getNeedRemoveMatchRecordId();
        this.invoiceEntryIdToAmtSign = param.getInvoiceEntryIdToAmtSign();
        this.isTotal = MatchMode.TOTAL.getValue().equals(param.getMatchMode());
        this.qtyBizTypeForInvoice = param.isQtyBizTypeForInvoice();
    }

    /**
     * 汇总匹配
     * @param invoiceEntryDatas 发票分录
     * @return 匹配结果
     */
    @Override
    public List<MatchBillResult> totalMatch(DynamicObjectCollection invoiceEntryDatas) {
        // Everything below only merges the detailed results, so a total match uses the same
        // filter, pairing and allocation as a detailed one.
        List<MatchBillResult> matchBillResults = detailMatch(invoiceEntryDatas);
        // Groups every matched row by match object entry id across all invoice entries, so an
        // entry matched by several invoice lines ends up in one bucket.
        Map<Long, List<MatchBillData>> entryIdToMatchBillDatas = new HashMap<>(matchBillResults.size());
        for (MatchBillResult matchBillResult : matchBillResults) {
            List<MatchBillData> matchBillDataList = matchBillResult.getData();
            for (MatchBillData matchBillData : matchBillDataList) {
                Long entryId = matchBillData.getEntryId();
                List<MatchBillData> matchBillDatas = entryIdToMatchBillDatas.get(entryId);
                if (matchBillDatas == null) {
                    matchBillDatas = new ArrayList<>(1);
                    matchBillDatas.add(matchBillData);
                    entryIdToMatchBillDatas.put(entryId, matchBillDatas);
                } else {
                    matchBillDatas.add(matchBillData);
                }
            }
        }

        // Each bucket collapses into its first MatchBillData, which is changed in place. The eight
        // current quantity and amount fields are summed, while the unmatched fields and the field
        // map stay as the first element's. Example: base quantities 4 and 6 from two invoice lines
        // become 10.
        List<MatchBillData> matchBillDataList = new ArrayList<>(8);
        for (Map.Entry<Long, List<MatchBillData>> entryIdToMatchBillDataEntrySet : entryIdToMatchBillDatas.entrySet()) {
            List<MatchBillData> matchBillDatas = entryIdToMatchBillDataEntrySet.getValue();
            if (matchBillDatas != null && matchBillDatas.size() > 0) {
                MatchBillData matchBillDataCount = matchBillDatas.get(0);
                // Starts at 1 because element 0 is the accumulator.
                for (int i = 1; i < matchBillDatas.size(); i++) {
                    MatchBillData matchBillData = matchBillDatas.get(i);
                    matchBillDataCount.setCurMatchQty(
                            matchBillDataCount.getCurMatchQty().add(matchBillData.getCurMatchQty())
                    );
                    matchBillDataCount.setCurMatchBaseQty(
                            matchBillDataCount.getCurMatchBaseQty().add(matchBillData.getCurMatchBaseQty())
                    );
                    matchBillDataCount.setCurMatchAmt(
                            matchBillDataCount.getCurMatchAmt().add(matchBillData.getCurMatchAmt())
                    );
                    matchBillDataCount.setCurMatchTax(
                            matchBillDataCount.getCurMatchTax().add(matchBillData.getCurMatchTax())
                    );
                    matchBillDataCount.setCurMatchTotalAmt(
                            matchBillDataCount.getCurMatchTotalAmt().add(matchBillData.getCurMatchTotalAmt())
                    );
                    matchBillDataCount.setCurMatchLocalAmt(
                            matchBillDataCount.getCurMatchLocalAmt().add(matchBillData.getCurMatchLocalAmt())
                    );
                    matchBillDataCount.setCurMatchLocalTax(
                            matchBillDataCount.getCurMatchLocalTax().add(matchBillData.getCurMatchLocalTax())
                    );
                    matchBillDataCount.setCurMatchLocalTotalAmt(
                            matchBillDataCount.getCurMatchLocalTotalAmt().add(matchBillData.getCurMatchLocalTotalAmt())
                    );
                }
                // Only the accumulator is kept, so the list holds one MatchBillData per match
                // object entry.
                matchBillDataList.add(matchBillDataCount);
            }
        }

        // In quantity mode the summed amounts are replaced, so the amounts come from the summed
        // quantity rather than from a sum of amounts rounded line by line.
        if (qtyBizTypeForInvoice) {
            for (MatchBillData matchBillData : matchBillDataList) {
                // 本次匹配基本数量等于未匹配基本数量时，直接取未匹配的金额
                if (matchBillData.getCurMatchBaseQty().compareTo(matchBillData.getUnMatchBaseQty()) == 0) {
                    // Taking the whole remaining base quantity copies the remaining amounts as
                    // they stand, so no rounding residue is left on the match object entry.
                    matchBillData.setCurMatchAmt(matchBillData.getUnMatchAmt());
                    matchBillData.setCurMatchLocalAmt(matchBillData.getUnMatchLocalAmt());
                    matchBillData.setCurMatchTax(matchBillData.getUnMatchTax());
                    matchBillData.setCurMatchLocalTax(matchBillData.getUnMatchLocalTax());
                    matchBillData.setCurMatchTotalAmt(matchBillData.getUnMatchTotalAmt());
                    matchBillData.setCurMatchLocalTotalAmt(matchBillData.getUnMatchLocalTotalAmt());
                } else {// 汇总匹配的时候, 需要再计算一次金额字段
                    // Price, discount fields, tax rate and currency settings are read from the
                    // field map that detailMatch copied from the query row. Missing discount
                    // fields fall back to mode A with zero rate and amount, and a missing
                    // settlement price falls back to zero.
                    Map<String,Object> matchObjectFieldMap = matchBillData.getMatchObjectFieldMap();
                    // Converts the percentage to an exact fraction for the tax step, e.g. 13
                    // becomes 0.13. The calculator below receives the raw percentage.
                    BigDecimal taxRate = ((BigDecimal)matchObjectFieldMap.get("taxrate")).divide(BigDecimal.valueOf(100));
                    String quotation = (String) matchObjectFieldMap.get("quotation");
                    BigDecimal exchangeRate = (BigDecimal) matchObjectFieldMap.get("exchangerate");
                    CalCurMatchAmtParam param = new CalCurMatchAmtParam();
                    param.setCurMatchQty(matchBillData.getCurMatchQty());
                    // 匹配单价
                    param.setPrice((BigDecimal) matchObjectFieldMap.get("price"));
                    // 扣除方式
                    param.setDiscountMode(matchObjectFieldMap.containsKey("discountmode") ? (String )matchObjectFieldMap.get("discountmode") : "A");
                    // 扣率百分比%
                    param.setDiscountRate(matchObjectFieldMap.containsKey("discountrate") ? (BigDecimal )matchObjectFieldMap.get("discountrate") : BigDecimal.ZERO);
                    // 扣除金额
                    param.setDiscountAmt(matchObjectFieldMap.containsKey("discountamt") ? (BigDecimal )matchObjectFieldMap.get("discountamt") : BigDecimal.ZERO);
                    // 税率%
                    param.setTaxRate((BigDecimal) matchObjectFieldMap.get("taxrate"));
                    // 结算单价
                    param.setActPrice(matchObjectFieldMap.containsKey("actprice") ? (BigDecimal )matchObjectFieldMap.get("actprice") : BigDecimal.ZERO);
                    // 发票精度
                    param.setPrecision(2);
                    param.setPricePrecision(4);
                    InvoiceMatchCurMatchAmtCalculator calculator = new InvoiceMatchCurMatchAmtCalculator(param);
                    BigDecimal curMatchAmt = calculator.calculate();
                    // Tax is rounded half up to 2 places and the total is amount plus tax, so the
                    // three always add up exactly. Example: 250.00 at 13 gives tax 32.50 and total
                    // 282.50.
                    BigDecimal curMatchTax = curMatchAmt.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal curMatchTotalAmt = curMatchAmt.add(curMatchTax);
                    BigDecimal curMatchLocalAmt, curMatchLocalTax;

                    // Quotation value 1 divides by the exchange rate and any other value
                    // multiplies. A zero rate becomes 1 only in the dividing branch, so no
                    // division by zero occurs. Example: 100.00 at rate 0.5 gives 200.00 when
                    // dividing and 50.00 when multiplying.
                    if ("1".equals(quotation)) {
                        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                            exchangeRate = new BigDecimal(1);
                        }
                        curMatchLocalAmt = curMatchAmt.divide(exchangeRate, 2, RoundingMode.HALF_UP);
                        curMatchLocalTax = curMatchTax.divide(exchangeRate, 2, RoundingMode.HALF_UP);
                    } else {
                        curMatchLocalAmt = curMatchAmt.multiply(exchangeRate).setScale(2, RoundingMode.HALF_UP);
                        curMatchLocalTax = curMatchTax.multiply(exchangeRate).setScale(2, RoundingMode.HALF_UP);
                    }
                    // The local total is the sum of the rounded local amount and tax, not a
                    // conversion of the foreign total.
                    BigDecimal curMatchLocalTotalAmt = curMatchLocalAmt.add(curMatchLocalTax);
                    matchBillData.setCurMatchAmt(curMatchAmt);
                    matchBillData.setCurMatchTax(curMatchTax);
                    matchBillData.setCurMatchTotalAmt(curMatchTotalAmt);
                    matchBillData.setCurMatchLocalAmt(curMatchLocalAmt);
                    matchBillData.setCurMatchLocalTax(curMatchLocalTax);
                    matchBillData.setCurMatchLocalTotalAmt(curMatchLocalTotalAmt);
                }
            }
        }

        // Only the first detail result is kept, now carrying the merged list. At most one result
        // is returned, its invoice entry id is the first one's, and the list order follows HashMap
        // iteration. An empty detail match gives an empty list.
        List<MatchBillResult> finalResult = new ArrayList<>(1);
        if (matchBillResults.size() > 0) {
            MatchBillResult matchBillResult = matchBillResults.get(0);
            matchBillResult.setData(matchBillDataList);
            finalResult.add(matchBillResult);
        }
        return finalResult;
    }

    /**
     * 明细匹配
     * @param invoiceEntryDatas 发票分录
     * @return 匹配结果
     */
    @Override
    public List<MatchBillResult> detailMatch(DynamicObjectCollection invoiceEntryDatas) {
        logger.info("AutoMatchService.detailMatch() start");
        List<MatchBillResult> matchBillResults = new ArrayList<>(8);

        // Removes entries from the caller's own collection: those with a null or zero base
        // quantity in quantity mode, or a null or zero price-tax total otherwise. All later loops,
        // and the caller, see the trimmed collection.
        Iterator<DynamicObject> iterator = invoiceEntryDatas.iterator();
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            if (qtyBizTypeForInvoice) {
                BigDecimal matchBaseQty = next.getBigDecimal("entry.e_baseunitqty");
                if (matchBaseQty == null) {
                    // continue skips the zero check, because the value is null and the entry is
                    // already gone.
                    iterator.remove();
                    continue;
                }
                if (matchBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                    iterator.remove();
                }
            } else {
                BigDecimal matchPriceTaxTotal = next.getBigDecimal("entry.e_pricetaxtotal");
                if (matchPriceTaxTotal == null) {
                    iterator.remove();
                    continue;
                }
                if (matchPriceTaxTotal.compareTo(BigDecimal.ZERO) == 0) {
                    iterator.remove();
                }
            }
        }

        // With nothing left to match, an empty list is returned before any query is built.
        if (invoiceEntryDatas.size() == 0) {
            return matchBillResults;
        }

        // 第一步：将发票字段和匹配对象字段的条件分别取值
        MatchRuleMapping matchRuleMapping = MatchRuleMapping.build(this.matchScheme, this.matchObjectEntityName);
        // Collects, for each invoice field used by a rule, the distinct non-null values over all
        // remaining entries. A field that is null on every entry gets no key and adds no query
        // condition.
        Map<String, Set<Object>> conditonValue = new HashMap<>(8);
        for (DynamicObject invoiceEntryData : invoiceEntryDatas) {
            Map<String, MatchRuleMapping> invoiceToMapping = matchRuleMapping.getInvoiceToMapping();
            for (Map.Entry<String, MatchRuleMapping> invoiceToMapEntrySet : invoiceToMapping.entrySet()) {
                String key = invoiceToMapEntrySet.getKey();
                Object invoiceDataValue = invoiceEntryData.get(key);
                if (invoiceDataValue == null) {
                    continue;
                }
                Set<Object> valueList = conditonValue.get(key);
                if (valueList == null) {
                    valueList = new HashSet<>(4);
                    valueList.add(invoiceDataValue);
                    conditonValue.put(key, valueList);
                } else {
                    valueList.add(invoiceDataValue);
                }
            }
        }

        // 匹配对象字段的条件取值
        Map<String, Object> matchObjectConditonValue = new HashMap<>(8);
        // Reduces each value set to one query value per match object field. Equal and not-equal
        // rules keep the whole set. Range rules keep the single bound that admits every invoice,
        // since getConditonQCP mirrors the operator.
        Map<String, MatchRuleMapping> invoiceToMapping = matchRuleMapping.getInvoiceToMapping();
        for (Map.Entry<String, Set<Object>> conditionEntrySet : conditonValue.entrySet()) {
            String invoiceKey = conditionEntrySet.getKey();
            // Every key here came from the invoice mapping, so the lookup finds a mapping.
            MatchRuleMapping mR = invoiceToMapping.get(invoiceKey);
            String matchObjectKey = mR.getMatchObjectKey();
            String comparison = mR.getComparison();
            Set<Object> valueList = conditionEntrySet.getValue();
            // A comparison other than the six tested adds no entry, so that field is not filtered
            // in the query, though it still takes part in MatchExecutor.
            if (Comparison.EQUAL.VALUE().equals(comparison) || Comparison.NOT_EQUAL.VALUE().equals(comparison)) {
                matchObjectConditonValue.put(matchObjectKey, valueList);
            } else if (Comparison.LARGE_EQUAL.VALUE().equals(comparison) || Comparison.LARGE.VALUE().equals(comparison)) {
                // sortDesc actually orders ascending, so the last element is the maximum. Example:
                // values 3, 7 and 5 under a greater-or-equal rule give 7, which becomes the
                // condition field <= 7.
                valueList = sortDesc(valueList);
                matchObjectConditonValue.put(matchObjectKey, valueList.stream().reduce((first, second) -> second).orElse(null));
            } else if (Comparison.LESS_EQUAL.VALUE().equals(comparison) || Comparison.LESS.VALUE().equals(comparison)) {
                // For less rules the first element, the minimum, is taken. Example: values 3, 7
                // and 5 give 3 and the condition field >= 3, or > 3.
                valueList = sortDesc(valueList);
                matchObjectConditonValue.put(matchObjectKey, valueList.stream().findFirst().orElse(null));
            }
        }

        /**
         * 第二步：
         * 以上的条件集合，进行查询条件的拼接，生成动态sql语句
         */
        QFilter queryMatchObjectFilter = getMatchRelationFilter(this.matchObjectEntityName);
        // Starts from the relation's preset and custom filters, or from 1=1 when there are none,
        // and adds one condition per match object field with a non-null value.
        for (Map.Entry<String, Object> matchObjectConditonValueEntrySet : matchObjectConditonValue.entrySet()) {
            String matchObjectKey = matchObjectConditonValueEntrySet.getKey();
            Object matchObjectValue = matchObjectConditonValueEntrySet.getValue();

            if (matchObjectValue != null) {
                if (matchObjectValue instanceof Set) {
                    Set<?> matchObjectValueList = (Set<?>) matchObjectValue;
                    // A single value under any rule but not-equal becomes an equality test; a
                    // blank or single-space value instead requires the field to be null.
                    if (matchObjectValueList.size() == 1 && !Comparison.NOT_EQUAL.VALUE().equals(matchRuleMapping.getMatchObjectToMapping().get(matchObjectKey).getComparison())) {
                        if (matchObjectValueList.contains("") || matchObjectValueList.contains(" ")) {
                            queryMatchObjectFilter.and(QFilter.isNull(matchObjectKey));
                        } else {
                            // toArray()[0] takes the only element.
                            queryMatchObjectFilter.and(new QFilter(matchObjectKey, "=", matchObjectValueList.toArray()[0]));
                        }
                    } else {
                        // Several values, or a not-equal rule, use in / not in, or the range operator, on the whole set.
                        // A blank among them also lets null fields through via OR.
                        QFilter filter = new QFilter(matchObjectKey, getConditonQCP(matchRuleMapping.getMatchObjectToMapping().get(matchObjectKey).getComparison()), matchObjectValue);
                        if (matchObjectValueList.contains("") || matchObjectValueList.contains(" ")) {
                            filter.or(QFilter.isNull(matchObjectKey));
                        }
                        queryMatchObjectFilter.and(filter);
                    }
                } else {
                    // Range bounds are single values and use the mirrored operator from
                    // getConditonQCP.
                    queryMatchObjectFilter.and(new QFilter(matchObjectKey, getConditonQCP(matchRuleMapping.getMatchObjectToMapping().get(matchObjectKey).getComparison()), matchObjectValue));
                }
            }
        }
        logger.info("AutoMatchService.build query matchobject filter:" + queryMatchObjectFilter.toString());

        // Sign handed to the selection handler. It stays 0 when the invoice signs are mixed or the
        // map is empty.
        int amtSign = 0;
        if (isTotal) {
            // In total mode the map must hold an entry under 0, otherwise unboxing the missing
            // value throws.
            amtSign = invoiceEntryIdToAmtSign.get(0L);
        } else {
            // 取正数或者负数
            // 1表示正数
            // -1表示负数
            // 根据所选数据只能是正数或者负数，不能混合，如果所选数据正负混合则amtSign默认是0
            Set<Integer> amtSignSet = new HashSet<>(1);
            // All signs are gathered. A single distinct value of 1, -1 or 2 is passed on, while
            // any mix, or a single other value, leaves 0. Example: signs 1, 1 and -1 form a set of
            // two, so 0.
            for (Map.Entry<Long, Integer> amtSignEntrySet : invoiceEntryIdToAmtSign.entrySet()) {
                amtSignSet.add(amtSignEntrySet.getValue());
            }
            if (amtSignSet.size() == 1) {
                if (amtSignSet.contains(1)) {
                    amtSign = 1;
                } else if (amtSignSet.contains(-1)){
                    amtSign = -1;
                } else if (amtSignSet.contains(2)) {
                    amtSign = 2;
                }
            }
        }
        logger.info("AutoMatchService.query matchobject start");
        // 第三步：调用接口得到可匹配业务对象
        DataSet basicDataSet = QueryServiceHelper.queryDataSet(
                "querybill-match", this.matchObjectEntityName,"id," + getMatchObjectEntryName() + ".id", new QFilter[]{queryMatchObjectFilter}, "id");
        // The query above fetches only header and entry ids that pass the filter, ordered by id.
        // The handler gets that DataSet plus this context, and its output is the DataSet whose
        // billentryid, unmatched and pricing columns the steps below read.
        SelectMatchBillContext context = new SelectMatchBillContext();
        context.setEntityName(this.matchObjectEntityName);
        context.setMatchEntryKey("matchobjectentry_a");
        context.setMatchRelationNumber(matchScheme.getDynamicObject("matchrelation").getString("number"));
        context.setMatchBillEntryName(getMatchObjectEntryName());
        // Query fields are the match object keys of every rule, so each rule field can be read
        // from the returned rows.
        context.setQueryFields(new ArrayList<>(matchRuleMapping.getMatchObjectToMapping().keySet()));
        context.setMatchRecordId(needRemoveMatchRecordId);
        context.setAmtSign(amtSign);
        context.setOrderByBizDate(true);
        DataSet outDataSet = SelectMatchBillHandlerProxy.fireFieldHandle(context, basicDataSet);
        // Every copy made from outDataSet is listed here, so the finally block closes it along
        // with outDataSet even when a step throws.
        List<DataSet> outDataSetCopies = new ArrayList<>(3);
        try {
        logger.info("AutoMatchService.query matchobject end");

        logger.info("AutoMatchService.execute match start");
        // 第四步：根据匹配规则执行计算匹配
        MatchExecutor matchExecutor = new MatchExecutor();
        // One MatchRule per invoice-side mapping pairs the invoice field with its match object
        // field, the comparison and whether nulls match.
        MatchOption matchOption = MatchOption.New().biz("invoicematch");
        for (Map.Entry<String, MatchRuleMapping> mapping : matchRuleMapping.getInvoiceToMapping().entrySet()) {
            String invoiceKey = mapping.getKey();
            MatchRuleMapping value = mapping.getValue();
            matchOption.addMatchRule(new MatchRule(invoiceKey, value.getMatchObjectKey(), value.getComparison(), value.isNullMatch()));
        }

        // 原单准备匹配数据
        Map<String, MatchRuleMapping> mapping = matchRuleMapping.getInvoiceToMapping();
        Set<String> keySet = mapping.keySet();
        List<MatchParam> mainMatchFields = new ArrayList<>(4);
        // 原单的数据
        for (DynamicObject invoiceEntryData : invoiceEntryDatas) {
            // Each invoice entry becomes a MatchParam keyed by billentryid, the id MatchExecutor
            // returns results under. Its values follow the key set's iteration order.
            MatchParam param = new MatchParam();
            param.setMatchId(invoiceEntryData.getLong("billentryid"));
            MatchField[] matchFields = new MatchField[mapping.size()];
            int i = 0;
            for (String key : keySet) {
                matchFields[i] = new MatchField(key, invoiceEntryData.get(key));
                i ++ ;
            }
            param.setMatchFields(matchFields);
            mainMatchFields.add(param);
        }

        // 基于约定:后续匹配对象、发票的字段名称一致，如果上下游领域的映射改动了，字段名称不一样了，这里一定要改
        // 匹配对象的数据
        Map<String, MatchRuleMapping> matchObjectMapping = matchRuleMapping.getMatchObjectToMapping();
        Set<String> matchObjectKeySet = matchObjectMapping.keySet();
        List<MatchParam> asstMatchFields = new ArrayList<>(4);
        // Each pass reads its own copy of outDataSet, leaving outDataSet for the later copies and
        // for its row metadata.
        DataSet matchDataSetCopy = outDataSet.copy();
        outDataSetCopies.add(matchDataSetCopy);
        // Match object rows are keyed by their billentryid and carry values under match object
        // field names. The array is sized by the invoice mapping.
        for (Row rowData : matchDataSetCopy) {
            MatchParam param = new MatchParam();
            param.setMatchId(rowData.getLong("billentryid"));
            MatchField[] matchFields = new MatchField[mapping.size()];
            int i = 0;
            for (String key : matchObjectKeySet) {
                matchFields[i] = new MatchField(key, rowData.get(key));
                i ++ ;
            }
            param.setMatchFields(matchFields);
            asstMatchFields.add(param);
        }
        // 得到匹配结果
        // key 发票分录id
        // value: 可匹配业务对象id
        Map<Long, List<Long>> matchResult = matchExecutor.option(matchOption).execute(mainMatchFields, asstMatchFields);
        logger.info("AutoMatchService.execute match end");

        logger.info("AutoMatchService.execute alloc start");
        // 第五步：计算匹配结果
        // 调用分配服务，得到分配结果
        /**
         * AutoAllocParam 分配model
         * AutoAllocService 分配服务
         */

        // 简化输入参数的处理，转成model
        Map<Long, AutoAllocParam> matchObjectParamMap = new HashMap<>(8);
        // Allocation input per match object entry carries only the remaining base quantity in
        // quantity mode, or only the remaining price-tax total otherwise. A repeated billentryid
        // keeps the last row.
        DataSet allocDataSetCopy = outDataSet.copy();
        outDataSetCopies.add(allocDataSetCopy);
        for (Row row : allocDataSetCopy) {
            AutoAllocParam matchObjectParam = new AutoAllocParam();
            matchObjectParam.setBillId(row.getLong("billid"));
            matchObjectParam.setBillEntryId(row.getLong("billentryid"));
            if (qtyBizTypeForInvoice) {
                matchObjectParam.setUnMatchBaseQty(row.getBigDecimal("unmatchbaseqty"));
            } else {
                matchObjectParam.setUnMatchTotalAmt(row.getBigDecimal("unmatchtotalamt"));
            }

            matchObjectParamMap.put(matchObjectParam.getBillEntryId(), matchObjectParam);
        }

        Map<Long, List<AutoAllocParam>> matchObjectParams = new HashMap<>(8);
        List<AutoAllocParam> invoiceParams = new ArrayList<>(8);
        // The invoice side carries both base quantity and price-tax total. Each invoice entry's
        // candidates are its matched entry ids mapped to their allocation params, in the order
        // MatchExecutor returned them. Entries with no match get no candidate list.
        for (DynamicObject invoiceEntryData : invoiceEntryDatas) {
            AutoAllocParam invoiceParam = new AutoAllocParam();
            invoiceParam.setBillId(invoiceEntryData.getLong("id"));
            invoiceParam.setBillEntryId(invoiceEntryData.getLong("billentryid"));
            invoiceParam.setUnMatchBaseQty(invoiceEntryData.getBigDecimal("entry.e_baseunitqty"));
            invoiceParam.setUnMatchTotalAmt(invoiceEntryData.getBigDecimal("entry.e_pricetaxtotal"));
            invoiceParams.add(invoiceParam);

            List<Long> matchObjectEntryIds = matchResult.get(invoiceParam.getBillEntryId());
            if (matchObjectEntryIds != null && matchObjectEntryIds.size() > 0) {
                List<AutoAllocParam> matchObjectParamValue = new ArrayList<>(8);
                for (Long matchObjectEntryId : matchObjectEntryIds) {
                    matchObjectParamValue.add(matchObjectParamMap.get(matchObjectEntryId));
                }
                matchObjectParams.put(invoiceParam.getBillEntryId(), matchObjectParamValue);
            }
        }

        // 分配服务
        IAutoAllocService allocService = new AutoAllocService(qtyBizTypeForInvoice);
        // allocDetail is given both lists and the mode flag. Its results, keyed by invoice entry
        // id, drive the output below.
        Map<Long, List<AutoAllocResult>> result = allocService.allocDetail(invoiceParams, matchObjectParams);
        logger.info("AutoMatchService.execute alloc end");

        logger.info("AutoMatchService.execute result convert start");
        // 将分配结果转成插件能处理的返回结果
        Map<Long, Row> matchObjectInfoMap = new HashMap<>(8);
        // Rows are indexed by billentryid so each allocation result can find its source row; a
        // later duplicate id replaces an earlier one.
        DataSet resultDataSetCopy = outDataSet.copy();
        outDataSetCopies.add(resultDataSetCopy);
        for (Row row : resultDataSetCopy) {
            matchObjectInfoMap.put(row.getLong("billentryid"), row);
        }
        // fieldNames starts as every column of the handler output, then loses the rule fields that
        // no mapped target column covers.
        List<String> fieldNames = Arrays.stream(outDataSet.getRowMeta().getFieldNames()).collect(Collectors.toList());
        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType(this.matchObjectEntityName);
        Map<String, FieldColumnMapping> srcColumnMapping = matchFieldMapping.getSrcColumnMapping();
        // Removing through keySet also removes those entries from the match-object map inside
        // matchRuleMapping, so this must stay after the matching steps that read it. The part of a
        // target column before its first underscore is the field kept; a target named abc_x keeps
        // abc.
        for (Map.Entry<String, FieldColumnMapping>  srcColumn: srcColumnMapping.entrySet()) {
            FieldColumnMapping value = srcColumn.getValue();
            String[] targetKey = value.getSimpleTargetColumn().split("_");
            matchObjectKeySet.remove(targetKey[0]);
        }
        // What remains in the set are rule fields without a target column, and they are left out
        // of the field map sent back.
        fieldNames.removeIf(matchObjectKeySet::contains);
        for (Map.Entry<Long, List<AutoAllocResult>> resultEntrySet : result.entrySet()) {
            Long invoiceEntryId = resultEntrySet.getKey();
            List<AutoAllocResult> autoAllocResultList = resultEntrySet.getValue();
            // An invoice entry with a null or empty allocation list yields no result. An
            // allocation whose source row is missing is skipped without notice.
            if (autoAllocResultList != null && autoAllocResultList.size() > 0) {
                MatchBillResult matchBillResult = new MatchBillResult();
                matchBillResult.setInvoiceEntryId(invoiceEntryId);
                List<MatchBillData> matchBillDataList = new ArrayList<>(8);
                for (AutoAllocResult autoAllocResult : autoAllocResultList) {
                    Long billEntryId = autoAllocResult.getBillEntryId();
                    Row row = matchObjectInfoMap.get(billEntryId);
                    if (row != null) {
                        MatchBillData matchBillData = new MatchBillData();
                        matchBillData.setId(autoAllocResult.getBillId());
                        matchBillData.setEntryId(autoAllocResult.getBillEntryId());
                        // The field map holds the row's values for the kept columns; totalMatch
                        // later reads price, tax rate and currency settings from it.
                        Map<String, Object> billDataMap = new HashMap<>(8);
                        for (String fieldName : fieldNames) {
                            billDataMap.put(fieldName, row.get(fieldName));
                        }
                        matchBillData.setMatchObjectFieldMap(billDataMap);
                        // When either base quantity is null, the entry is still added but its
                        // quantity and amount fields stay unset.
                        if (qtyBizTypeForInvoice) {
                            BigDecimal curMatchBaseQty = autoAllocResult.getCurMatchBaseQty();
                            BigDecimal unMatchBaseQty = row.getBigDecimal("unmatchbaseqty");
                            if (curMatchBaseQty != null && unMatchBaseQty != null) {
                                // Taking the whole remaining base quantity copies every remaining
                                // quantity and amount from the row, so current and remaining
                                // values are equal.
                                if (curMatchBaseQty.compareTo(unMatchBaseQty) == 0) {
                                    matchBillData.setCurMatchBaseQty(curMatchBaseQty);
                                    matchBillData.setCurMatchQty(row.getBigDecimal("unmatchqty"));
                                    matchBillData.setCurMatchAmt(row.getBigDecimal("unmatchamt"));
                                    matchBillData.setCurMatchLocalAmt(row.getBigDecimal("unmatchlocalamt"));
                                    matchBillData.setCurMatchTax(row.getBigDecimal("unmatchtax"));
                                    matchBillData.setCurMatchLocalTax(row.getBigDecimal("unmatchlocaltax"));
                                    matchBillData.setCurMatchTotalAmt(row.getBigDecimal("unmatchtotalamt"));
                                    matchBillData.setCurMatchLocalTotalAmt(row.getBigDecimal("unmatchlocaltotalamt"));

                                    matchBillData.setUnMatchQty(row.getBigDecimal("unmatchqty"));
                                    matchBillData.setUnMatchBaseQty(curMatchBaseQty);
                                    matchBillData.setUnMatchAmt(row.getBigDecimal("unmatchamt"));
                                    matchBillData.setUnMatchLocalAmt(row.getBigDecimal("unmatchlocalamt"));
                                    matchBillData.setUnMatchTax(row.getBigDecimal("unmatchtax"));
                                    matchBillData.setUnMatchLocalTax(row.getBigDecimal("unmatchlocaltax"));
                                    matchBillData.setUnMatchTotalAmt(row.getBigDecimal("unmatchtotalamt"));
                                    matchBillData.setUnMatchLocalTotalAmt(row.getBigDecimal("unmatchlocaltotalamt"));
                                } else {
                                    matchBillData.setCurMatchBaseQty(curMatchBaseQty);
                                    // 本次匹配基本数量 转成 匹配数量，并进行精度校验，防止  本次匹配基本数量 和 本次匹配数量 对应不上
                                    BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(row.getLong("material"),
                                            row.getLong("measureunit"), row.getLong("baseunit"));
                                    // Current quantity is base quantity divided by the unit
                                    // conversion rate, at 10 places half up. Example: 24 base
                                    // units at rate 12 give 2.0000000000.
                                    BigDecimal curMatchQty = curMatchBaseQty.divide(unitRateConv, 10, BigDecimal.ROUND_HALF_UP);
                                    matchBillData.setCurMatchQty(curMatchQty);

                                    // 通过本次匹配数量计算金额(各种金额的精度是2)
                                    CalCurMatchAmtParam param = new CalCurMatchAmtParam(row, fieldNames);
                                    // The calculator works from the current quantity and the row's
                                    // pricing columns named in fieldNames, with amount precision 2
                                    // and price precision 4.
                                    param.setCurMatchQty(curMatchQty);
                                    param.setPrecision(2);
                                    param.setPricePrecision(4);
                                    InvoiceMatchCurMatchAmtCalculator calculator = new InvoiceMatchCurMatchAmtCalculator(param);
                                    BigDecimal curMatchAmt = calculator.calculate();
                                    int precision = 2;
                                    matchBillData.setCurMatchAmt(curMatchAmt);
                                    // Tax uses the percentage as an exact fraction, e.g. 100.00
                                    // at 13 gives 13.00. The total is amount plus tax.
                                    matchBillData.setCurMatchTax(matchBillData.getCurMatchAmt().multiply((row.getBigDecimal("taxrate")).divide(BigDecimal.valueOf(100))).setScale(precision, RoundingMode.HALF_UP));
                                    // Amount plus the rounded tax, so the total always equals
                                    // their sum.
                                    matchBillData.setCurMatchTotalAmt(matchBillData.getCurMatchAmt().add(matchBillData.getCurMatchTax()));

                                    int basePrecision = 2;
                                    //根据报价类型和汇率，转换金额
                                    BigDecimal curMatchLocalAmt, curMatchLocalTax, curMatchLocalTotalAmt;
                                    // Local values are converted only when the output has a
                                    // basecurrency column; otherwise every local current and
                                    // remaining field is 0.
                                    String quotation = row.getString("quotation");
                                    BigDecimal exchangeRate = row.getBigDecimal("exchangerate");
                                    if (fieldNames.contains("basecurrency")) {
                                        // Quotation 1 divides by the rate, reading a zero rate as
                                        // 1; other values multiply. Both round to 2 places half
                                        // up.
                                        if ("1".equals(quotation)) {
                                            if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                                                exchangeRate = new BigDecimal(1);
                                            }
                                            curMatchLocalAmt = matchBillData.getCurMatchAmt().divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                                            curMatchLocalTax = matchBillData.getCurMatchTax().divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                                        } else {
                                            curMatchLocalAmt = matchBillData.getCurMatchAmt().multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                                            curMatchLocalTax = matchBillData.getCurMatchTax().multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                                        }
                                        curMatchLocalTotalAmt = curMatchLocalAmt.add(curMatchLocalTax);

                                        // 剩余时本位币需要处理
                                        matchBillData.setUnMatchLocalAmt(row.getBigDecimal("unmatchlocalamt"));
                                        matchBillData.setUnMatchLocalTax(row.getBigDecimal("unmatchlocaltax"));
                                        matchBillData.setUnMatchLocalTotalAmt(row.getBigDecimal("unmatchlocaltotalamt"));
                                    } else {
                                        // 没有本位币字段，初始化本币金额为0
                                        curMatchLocalAmt = BigDecimal.ZERO;
                                        curMatchLocalTax = BigDecimal.ZERO;
                                        curMatchLocalTotalAmt = BigDecimal.ZERO;

                                        matchBillData.setUnMatchLocalAmt(BigDecimal.ZERO);
                                        matchBillData.setUnMatchLocalTax(BigDecimal.ZERO);
                                        matchBillData.setUnMatchLocalTotalAmt(BigDecimal.ZERO);
                                    }
                                    matchBillData.setCurMatchLocalAmt(curMatchLocalAmt);
                                    matchBillData.setCurMatchLocalTax(curMatchLocalTax);
                                    matchBillData.setCurMatchLocalTotalAmt(curMatchLocalTotalAmt);
                                    // 剩余时未匹配数量和未匹配基本数量需要使用匹配信息里面的
                                    matchBillData.setUnMatchQty(row.getBigDecimal("unmatchqty"));
                                    // The remaining fields come from the row unchanged; this step
                                    // does not subtract the current match from them.
                                    matchBillData.setUnMatchBaseQty(row.getBigDecimal("unmatchbaseqty"));
                                    matchBillData.setUnMatchAmt(row.getBigDecimal("unmatchamt"));
                                    matchBillData.setUnMatchTax(row.getBigDecimal("unmatchtax"));
                                    matchBillData.setUnMatchTotalAmt(row.getBigDecimal("unmatchtotalamt"));
                                }
                            }
                        } else {
                            // 按金额核销，数量置为0
                            matchBillData.setCurMatchQty(BigDecimal.ZERO);
                            // Amount mode always sends zero quantities, whatever the row holds.
                            matchBillData.setCurMatchBaseQty(BigDecimal.ZERO);
                            matchBillData.setUnMatchQty(BigDecimal.ZERO);
                            matchBillData.setUnMatchBaseQty(BigDecimal.ZERO);
                            // Starts from the allocated price-tax total and splits it into amount
                            // and tax below.
                            matchBillData.setCurMatchTotalAmt(autoAllocResult.getCurMatchTotalAmt());
                            int precision = 2;
                            // Dividing by 100 always terminates, so this exact divide cannot
                            // throw; 13 becomes 0.13.
                            BigDecimal taxrate = (row.getBigDecimal("taxrate")).divide(BigDecimal.valueOf(100));
                            // Amount is total / (1 + rate) at 2 places, and tax is the remainder,
                            // so amount plus tax equals the total exactly. Example: 100.00 at 13
                            // gives 88.4955..., so amount 88.50 and tax 11.50.
                            BigDecimal curMatchAmt = autoAllocResult.getCurMatchTotalAmt().divide(BigDecimal.valueOf(1).add(taxrate), precision, RoundingMode.HALF_UP);
                            matchBillData.setCurMatchAmt(curMatchAmt);
                            matchBillData.setCurMatchTax(autoAllocResult.getCurMatchTotalAmt().subtract(curMatchAmt));

                            int basePrecision = 2;
                            BigDecimal curMatchLocalAmt, curMatchLocalTax, curMatchLocalTotalAmt;
                            // Same conversion as in quantity mode: quotation 1 divides with a zero
                            // rate read as 1, anything else multiplies, and both round to 2
                            // places. Without basecurrency all local fields are 0.
                            if (fieldNames.contains("basecurrency")) {
                                String quotation = row.getString("quotation");
                                BigDecimal exchangeRate = row.getBigDecimal("exchangerate");
                                if ("1".equals(quotation)) {
                                    if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                                        exchangeRate = new BigDecimal(1);
                                    }
                                    curMatchLocalAmt = matchBillData.getCurMatchAmt().divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                                    curMatchLocalTax = matchBillData.getCurMatchTax().divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                                } else {
                                    curMatchLocalAmt = matchBillData.getCurMatchAmt().multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                                    curMatchLocalTax = matchBillData.getCurMatchTax().multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                                }
                                curMatchLocalTotalAmt = curMatchLocalAmt.add(curMatchLocalTax);

                                // 剩余时本位币需要处理
                                matchBillData.setUnMatchLocalAmt(row.getBigDecimal("unmatchlocalamt"));
                                matchBillData.setUnMatchLocalTax(row.getBigDecimal("unmatchlocaltax"));
                                matchBillData.setUnMatchLocalTotalAmt(row.getBigDecimal("unmatchlocaltotalamt"));
                            } else {
                                // 没有本位币字段，初始化本币金额为0
                                curMatchLocalAmt = BigDecimal.ZERO;
                                curMatchLocalTax = BigDecimal.ZERO;
                                curMatchLocalTotalAmt = BigDecimal.ZERO;

                                matchBillData.setUnMatchLocalAmt(BigDecimal.ZERO);
                                matchBillData.setUnMatchLocalTax(BigDecimal.ZERO);
                                matchBillData.setUnMatchLocalTotalAmt(BigDecimal.ZERO);
                            }
                            matchBillData.setCurMatchLocalAmt(curMatchLocalAmt);
                            matchBillData.setCurMatchLocalTax(curMatchLocalTax);
                            matchBillData.setCurMatchLocalTotalAmt(curMatchLocalTotalAmt);
                            // Remaining foreign amounts come straight from the row.
                            matchBillData.setUnMatchAmt(row.getBigDecimal("unmatchamt"));
                            matchBillData.setUnMatchTax(row.getBigDecimal("unmatchtax"));
                            matchBillData.setUnMatchTotalAmt(row.getBigDecimal("unmatchtotalamt"));
                        }
                        matchBillDataList.add(matchBillData);
                    }
                }

                matchBillResult.setData(matchBillDataList);
                matchBillResults.add(matchBillResult);
            }
        }
        // 第六步：返回计算结果
        } finally {
            // Runs on success and on failure, closing each listed copy before outDataSet itself.
            for (DataSet outDataSetCopy : outDataSetCopies) {
                outDataSetCopy.close();
            }
            outDataSet.close();
        }
        // Logged only after the DataSets are closed, so an exception above skips it.
        logger.info("AutoMatchService.execute result convert end");
        return matchBillResults;
    }

    /**
     * 基于匹配关系的具体匹配对象的前后置条件来获取查询对象所需的Filter
     * @param matchObjectEntity 匹配对象
     * @return QFilter
     */
    private QFilter getMatchRelationFilter(String matchObjectEntity) {
        // Starts as null, so a missing relation row or empty filter texts fall through to the 1=1
        // default.
        QFilter result = null;

        // 匹配关系预置过滤条件构造
        DynamicObject matchRelation = MatchRelationServiceHelper.loadSingleMatchRelationById(
                this.matchScheme.getLong("matchrelation.id")
        );
        // The relation is loaded by the id stored on the scheme, and its rows list the match
        // objects it covers.
        DynamicObjectCollection matchRelationEntry = matchRelation.getDynamicObjectCollection("entry");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(matchObjectEntity);
        // Only the first relation row whose match object number equals the entity is used; the
        // break stops there.
        for (DynamicObject matchRelationRow : matchRelationEntry) {
            String matchObjectNumber =
                    matchRelationRow.getDynamicObject("e_matchobject").getString("number");
            if (matchObjectEntity.equals(matchObjectNumber)) {
                // 预置过滤条件
                String matchRelationPreConditionJson = matchRelationRow.getString("e_presetfilterdesc_tag");
                // The preset filter is JSON for a CRCondition. FilterBuilder turns its
                // FilterCondition into a QFilter against the entity's metadata.
                if (StringUtils.isNotEmpty(matchRelationPreConditionJson)) {
                    CRCondition matchRelationConditionObj = SerializationUtils.fromJsonString(
                            matchRelationPreConditionJson,
                            CRCondition.class
                    );
                    // 通过FilterBuilder将condition转换成Filter
                    FilterCondition filterCondition = matchRelationConditionObj.getFilterCondition();
                    FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
                    filterBuilder.buildFilter(false);
                    result = filterBuilder.getQFilter();
                }

                // 前置过滤条件
                String matchRelationPCusConditionJson = matchRelationRow.getString("e_customerfilterdesc_tag");
                // The custom filter is built the same way, and it is either combined with the
                // preset filter by and or used alone.
                if (StringUtils.isNotEmpty(matchRelationPCusConditionJson)) {
                    CRCondition matchRelationConditionObj = SerializationUtils.fromJsonString(
                            matchRelationPCusConditionJson,
                            CRCondition.class
                    );
                    // 通过FilterBuilder将condition转换成Filter
                    FilterCondition filterCondition = matchRelationConditionObj.getFilterCondition();
                    FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
                    filterBuilder.buildFilter(false);
                    if (result != null) {
                        result.and(filterBuilder.getQFilter());
                    } else {
                        result = filterBuilder.getQFilter();
                    }
                }
                break;
            }
        }

        // A 1=1 filter keeps the result non-null, so detailMatch can add conditions to it without
        // a check.
        if (result == null) {
            result = QFilter.of("1=1");
        }
        return result;

    }

    /**
     * 获取单据明细实体的entityName
     * @return 明细实体名，找不到时为空串
     */
    private String getMatchObjectEntryName() {
        // The source column keys of the field mapping are scanned for one of the form
        // prefix.field.
        MatchFieldMapping matchFieldMapping = MatchFieldMappingServiceHelper.loadMatchFieldMappingBySourceBillType(this.matchObjectEntityName);
        Set<String> srcAllColumnKeys = matchFieldMapping.getSrcAllColumnKeys();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(this.matchObjectEntityName);
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        String entryName = "";
        // The first prefix that names an entity of the match object becomes the entry name.
        // Example: a key e1.qty gives e1 when the entity has e1. Keys without a dot are skipped,
        // and the set's iteration order decides which key is seen first.
        for (String srcAllColumnKey : srcAllColumnKeys) {
            String[] fieldKeys = srcAllColumnKey.split("\\.");
            if (fieldKeys.length <= 1) {
                continue;
            }
            String entryKey = fieldKeys[0];
            if (allEntities.get(entryKey) != null) {
                entryName = entryKey;
                break;
            }
        }
        // Empty string when no key qualifies.
        return entryName;
    }

    /**
     * 结果集进行排序
     *
     * @param valueList 需要排序的集合
     * @return 返回排序后有序集合
     */
    private Set<Object> sortDesc(Set<Object> valueList) {
        // Despite the name, this sorts ascending, because each comparison returns the first
        // value's order against the second. Example: Longs 7, 3 and 5 come out 3, 5, 7. A
        // LinkedHashSet keeps that order for the caller's first and last picks.
        return valueList.stream().sorted((mainFieldValue, asstFieldValue) -> {
            int res = 0;
            // A null on either side compares as equal, though detailMatch never puts null into
            // these sets.
            if (mainFieldValue != null && asstFieldValue != null) {
                if (mainFieldValue instanceof Long && asstFieldValue instanceof Long) {
                    res = Long.compare((long) mainFieldValue, (long) asstFieldValue);
                } else if (mainFieldValue instanceof Integer && asstFieldValue instanceof Integer) {
                    res = Integer.compare((int) mainFieldValue, (int) asstFieldValue);
                } else if (mainFieldValue instanceof Date && asstFieldValue instanceof Date) {
                    // Dates compare chronologically.
                    res = ((Date) mainFieldValue).compareTo((Date) asstFieldValue);
                } else if (mainFieldValue instanceof BigDecimal) {
                    // Only the first value's type is checked here, and the second is cast to
                    // BigDecimal as well.
                    res = ((BigDecimal) mainFieldValue).compareTo((BigDecimal) asstFieldValue);
                } else {
                    // Any other pairing, including Long against Integer, compares string forms, so
                    // 10 sorts before 9.
                    res = String.valueOf(mainFieldValue).compareTo(String.valueOf(asstFieldValue));
                }
            }
            return res;
        }).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * 获取比较符号
     */
    private String getConditonQCP(String comparison) {
        // Operators are written with the match object field on the left, so each range rule is
        // mirrored: an invoice field greater than or equal to the match object field becomes field
        // <= value. Equal and not-equal give in and not in for value sets, and anything
        // unrecognised gives =.
        String result = "=";
        if (Comparison.EQUAL.VALUE().equals(comparison)) {
            result = "in";
        } else if (Comparison.LARGE_EQUAL.VALUE().equals(comparison)){
            result = "<=";
        } else if (Comparison.LARGE.VALUE().equals(comparison)) {
            result = "<";
        } else if (Comparison.LESS_EQUAL.VALUE().equals(comparison)) {
            result = ">=";
        } else if (Comparison.LESS.VALUE().equals(comparison)) {
            result = ">";
        } else if (Comparison.NOT_EQUAL.VALUE().equals(comparison)) {
            result = "not in";
        }
        return result;
    }

    /**
     * 加载匹配对象信息
     * @return 匹配对象 number
     */
    private String loadMatchObjectName() {
        // Only the first row of matchobject_e is read, so the scheme must have at least one row.
        DynamicObjectCollection matchObjectEntries = this.matchScheme.getDynamicObjectCollection("matchobject_e");
        return matchObjectEntries.get(0).getDynamicObject("e_matchobject").getString("number");
    }

    /**
     * 判断匹配对象的业务类型是否为数量类型
     * @return 是否是数量类型
     */
    private boolean isQtyBizTypeForMatchObject() {
        // The relation is loaded by the scheme's stored relation id, and its rows are searched for
        // this match object.
        DynamicObject matchRelation = MatchRelationServiceHelper.loadSingleMatchRelationById(
                this.matchScheme.getLong("matchrelation.id")
        );
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
        // Defaults to QTY, so the result is true when no relation row names this match object. The
        // loop has no break, so the last matching row's e_biztype wins.
        String matchObjectBizType = MatchBizType.QTY.VALUE();
        for (DynamicObject matchObject : matchObjects) {
            String number = matchObject.getDynamicObject("e_matchobject").getString("number");
            if (number.equals(this.matchObjectEntityName)) {
                matchObjectBizType = matchObject.getString("e_biztype");
            }
        }
        return MatchBizType.QTY.VALUE().equals(matchObjectBizType);
    }
}
