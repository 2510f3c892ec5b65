/*
 * Computes, for each purchase acceptance entry in the incoming data set, how much of its
 * tax-inclusive total is still unmatched, split into amount, tax and local-currency figures, and
 * joins those figures back onto the input rows. fieldHandle reads bill and entry ids from the
 * input, queries the bills and the existing match records, subtracts already-joined and matched
 * totals, then appends a result row for each entry it keeps. The unaudited and audited
 * match-record field lists share aliases so their two queries can be unioned.
 * isQtyBizTypeForMatchObject decides from the match relation whether the entity is matched by
 * quantity, in which case no amount rows are produced.
 */
package kd.fi.ap.business.invoicematchv2.service.handler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchBizType;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchRelationServiceHelper;

/**
 * Reads all its settings (entity name, entry names, match record id, zero-data and ordering flags)
 * from the context handed to the parent constructor.
 */
public class PuracceptSelectMatchBillHandler extends AbstractSelectMatchBillHandler {

    public PuracceptSelectMatchBillHandler(SelectMatchBillContext context) {
        super(context);
    }

    @Override
    public boolean isFireHandle() {
        // Returns false for any entity name other than pm_puracceptbill, including a null name.
        return "pm_puracceptbill".equals(context.getEntityName());
    }

    /**
     * Returns one row per kept acceptance entry, made of the six unmatched figures followed by
     * every column of the input, joined on billentryid; entries dropped in the loop are absent
     * from the result.
     */
    @Override
    public DataSet fieldHandle(DataSet inputDataSet) {
        // The loop below reads inputDataSet, so a copy is kept for the final join; it is closed
        // here only if building the result fails, since the returned join still reads it.
        DataSet finalDataSet = inputDataSet.copy();
        try {
            String matchObjectKey = context.getEntityName();
            String entryName = context.getMatchBillEntryName();
            String matchEntryKey = context.getMatchEntryKey();
            String matchRelationNumber = context.getMatchRelationNumber();
            boolean needZeroData = context.isNeedZeroData();
            String suffix = getSuffix();

            // Read once before the loop; when true every entry is skipped further down, so the
            // method returns an empty join.
            boolean isQtyBiz = isQtyBizTypeForMatchObject(matchRelationNumber, matchObjectKey);

            //采购验收单
            Set<Long> billIds = new HashSet(8);
            Set<Long> entryIds = new HashSet(8);
            Set<Long> currencyIds = new HashSet(8);
            // Both the currency and basecurrency ids of each input row are gathered so their
            // amount precisions load in one cached query; duplicates collapse in the sets.
            for (Row row : inputDataSet) {
                billIds.add(row.getLong("billid"));
                entryIds.add(row.getLong("billentryid"));
                currencyIds.add(row.getLong("currency"));
                currencyIds.add(row.getLong("basecurrency"));
            }
            //币种
            Map<Object, DynamicObject> currencys = BusinessDataServiceHelper.loadFromCache("bd_currency",
                    "id,amtprecision", new QFilter[]{new QFilter("id", "in", currencyIds)});
            //排序
            String orderByConditon = "id desc," + entryName + ".id";
            // Bill-date ordering sorts by biztime ascending, otherwise the newest bill id comes
            // first; entry id breaks ties either way.
            if (context.isOrderByBizDate()) {
                orderByConditon = "biztime asc," + entryName + ".id";
            }
            //查询验收单字段
            DataSet puracceptBillDataSet = QueryServiceHelper.queryDataSet("PuracceptSelectMatchBillHandler", matchObjectKey,
                    String.join(",", getPuracceptBillFields()),
                    new QFilter[]{new QFilter("id", "in", billIds), new QFilter(entryName + ".id", "in", entryIds)},
                    orderByConditon);
            //匹配记录
            QFilter commonMatchRecordFilter = new QFilter(matchEntryKey + ".billid_" + suffix, "in", billIds);
            // Match records are limited to the same bills and entries as the input, compared
            // through the suffixed billid_ and billentryid_ columns of the match entry.
            commonMatchRecordFilter.and(new QFilter(matchEntryKey + ".billentryid_" + suffix, "in", entryIds));
            // Leaves the context's current match record out, so its own amounts are not subtracted
            // from the entries.
            if (!ObjectUtils.isEmpty(context.getMatchRecordId()) || context.getMatchRecordId() != 0) {
                commonMatchRecordFilter.and(new QFilter("id", "!=", context.getMatchRecordId()));
            }
            //未审核的单据
            QFilter unAuditFilter = new QFilter("billstatus", "!=", "C");
            //已审核未生成财务单据
            QFilter auditFilter = new QFilter("billstatus", "=", "C");
            // Audited records count only while their match entry has no financial bill id
            // (finapbillid 0).
            auditFilter.and(new QFilter(matchEntryKey + ".finapbillid_" + suffix, "=", 0L));
            DataSet unAuditMatchRecordDataSet = QueryServiceHelper.queryDataSet("PuracceptSelectMatchBillHandler",
                    InvoiceMatchConst.ENTITY(), String.join(",", getUnAuditMatchRecordFields(suffix)),
                    new QFilter[]{commonMatchRecordFilter, unAuditFilter}, "id");
            DataSet auditMatchRecordDataSet = QueryServiceHelper.queryDataSet("PuracceptSelectMatchBillHandler",
                    InvoiceMatchConst.ENTITY(), String.join(",", getAuditMatchRecordFields(suffix)),
                    new QFilter[]{commonMatchRecordFilter, auditFilter}, "id");
            // The union lines up because both field lists give the same aliases in the same order,
            // so audited invoice amounts land in curmatchtotalamt next to unaudited match amounts.
            DataSet matchRecordDataSet = unAuditMatchRecordDataSet.union(auditMatchRecordDataSet);

            DataSet unMatchdataSet = null;
            // With no match records the unmatched total is pricetaxtotal minus
            // joinpayablepriceamount, e.g. 113 with 13 already joined leaves 100; otherwise match
            // totals are summed per entry, left-joined on, and subtracted as well.
            if (matchRecordDataSet.isEmpty()) {
                //计算未关联总金额
                unMatchdataSet = puracceptBillDataSet.addFields(new String[]{"pricetaxtotal - joinpayablepriceamount"}, new String[]{"unmatchtotalamt"});
            } else {
                //按单据分录汇总
                matchRecordDataSet = matchRecordDataSet.groupBy(new String[]{"billentryid"}).sum("curmatchtotalamt").finish();
                //puracceptBillDataSet关联到匹配记录
                DataSet tempDataSet = puracceptBillDataSet.leftJoin(matchRecordDataSet).on("billentryid", "billentryid").
                        select(puracceptBillDataSet.getRowMeta().getFieldNames(), new String[]{"curmatchtotalamt"}).finish();
                //计算未关联总金额
                unMatchdataSet = tempDataSet.addFields(new String[]{"pricetaxtotal - joinpayablepriceamount - curmatchtotalamt"}, new String[]{"unmatchtotalamt"});
            }
            // Column order here fixes the rowData indexes used below: 0 billentryid, 1 amount, 2
            // local amount, 3 tax, 4 local tax, 5 total, 6 local total.
            Field[] fields = new Field[]{new Field("billentryid", DataType.LongType), new Field("unmatchamt", DataType.BigDecimalType),
                              new Field("unmatchlocalamt", DataType.BigDecimalType), new Field("unmatchtax", DataType.BigDecimalType),
                              new Field("unmatchlocaltax", DataType.BigDecimalType), new Field("unmatchtotalamt", DataType.BigDecimalType),
                              new Field("unmatchlocaltotalamt", DataType.BigDecimalType)};
            DataSetBuilder dataSetBuilder = Algo.create("ap.invoicematch.selectpuraccept").createDataSetBuilder(new RowMeta(fields));
            //未关联分录
            for (Row row : unMatchdataSet) {
                //未关联金额
                Object[] rowData = new Object[7];
                rowData[0] = row.getLong("billentryid");
                // When the computed unmatchtotalamt is null, the total falls back to pricetaxtotal
                // minus joinpayablepriceamount, leaving matched amounts out.
                BigDecimal unMatchTotalAmt = row.getBigDecimal("unmatchtotalamt") == null ?
                        row.getBigDecimal("pricetaxtotal").subtract(row.getBigDecimal("joinpayablepriceamount")) : row.getBigDecimal("unmatchtotalamt");
                // Entries with nothing left unmatched are dropped unless the context asks for zero
                // rows; compareTo is used so 0.00 also counts as zero.
                if ((unMatchTotalAmt.compareTo(BigDecimal.ZERO) == 0) && !needZeroData) {
                    continue;
                }
                rowData[5] = unMatchTotalAmt;

                BigDecimal totalAmount = row.getBigDecimal("pricetaxtotal");
                //数量匹配的分录不输出
                if (isQtyBiz) {
                    // Every entry stops here for a quantity-type match, so no row reaches the
                    // builder.
                    continue;
                }
                //计算未关联金额
                boolean isPresent = row.getBoolean("ispresent");
                // When ispresent is set the entry is reported as fully matched; with a nonzero
                // pricetaxtotal the tax and amount below then also come out zero.
                if (isPresent) {
                    unMatchTotalAmt = BigDecimal.ZERO;
                    //总额
                    rowData[5] = BigDecimal.ZERO;
                }
                BigDecimal unMatchTax;
                // When the unmatched total equals the entry's full total, the entry's own amount
                // and tax are reused without backing tax out, e.g. total 113 unmatched 113 gives
                // amount and tax straight from the bill.
                if (totalAmount.compareTo(unMatchTotalAmt) == 0) {
                    unMatchTax = row.getBigDecimal("tax");
                    BigDecimal unMatchAmt = row.getBigDecimal("amount");
                    //金额
                    rowData[1] = unMatchAmt;
                    //税额
                    rowData[3] = unMatchTax;
                } else {
                    // Tax rate is a percentage converted exactly to a fraction, then tax is backed out
                    // of the unmatched total. Example: total 113, taxrate 13, precision 2 gives 113 /
                    // 1.13 = 100.00, tax 100.00 × 0.13 = 13.00 and amount 100.00.
                    BigDecimal taxRate = row.getBigDecimal("taxrate").divide(BigDecimal.valueOf(100));
                    // Rounding for the backed-out tax uses the settlement currency's amount
                    // precision, looked up among the currencies loaded above.
                    DynamicObject currency = currencys.get(row.get("settlecurrency"));
                    int pecision = currency.getInt("amtprecision");
                    unMatchTax = unMatchTotalAmt.divide(taxRate.add(BigDecimal.ONE),
                            pecision, RoundingMode.HALF_UP).multiply(taxRate).setScale(pecision, RoundingMode.HALF_UP);
                    // Amount is the remainder, so amount plus tax always equals the unmatched
                    // total exactly.
                    BigDecimal unMatchAmt = unMatchTotalAmt.subtract(unMatchTax);
                    //金额
                    rowData[1] = unMatchAmt;
                    //税额
                    rowData[3] = unMatchTax;
                }

                BigDecimal exchangeRate = row.getBigDecimal("exchangerate");
                String quotation = row.getString("quotation");
                DynamicObject baseCurrency = currencys.get(row.get("currency"));
                // Local figures are rounded to the amount precision of the bill's currency field.
                int basePecision = baseCurrency.getInt("amtprecision");
                BigDecimal unMatchLocalTax;
                BigDecimal unMatchLocalTotalAmt;
                // With quotation "1" the foreign figures are divided by the rate, otherwise
                // multiplied; e.g. tax 13 and total 113 at rate 2 and precision 2 give 6.50 and
                // 56.50 when dividing, 26.00 and 226.00 when multiplying.
                if ("1".equals(quotation)) {
                    // A zero rate is replaced by 1 only on the dividing path, where BigDecimal
                    // division by zero would throw; on the multiplying path a zero rate yields
                    // zero local figures.
                    if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                        exchangeRate = new BigDecimal(1);
                    }
                    unMatchLocalTax = unMatchTax.divide(exchangeRate, basePecision, RoundingMode.HALF_UP);
                    unMatchLocalTotalAmt = unMatchTotalAmt.divide(exchangeRate, basePecision, RoundingMode.HALF_UP);
                } else {
                    unMatchLocalTax = unMatchTax.multiply(exchangeRate).setScale(basePecision, RoundingMode.HALF_UP);
                    unMatchLocalTotalAmt = unMatchTotalAmt.multiply(exchangeRate).setScale(basePecision, RoundingMode.HALF_UP);
                }
                // Local amount is local total minus local tax, so the three local figures add up
                // after separate rounding; in the dividing example it is 56.50 − 6.50 = 50.00.
                BigDecimal unMatchLocalAmt = unMatchLocalTotalAmt.subtract(unMatchLocalTax);
                //本位币金额
                rowData[2] = unMatchLocalAmt;
                //本位币税额
                rowData[4] = unMatchLocalTax;
                //本位币总额
                rowData[6] = unMatchLocalTotalAmt;

                dataSetBuilder.append(rowData);
            }
            DataSet resultDataSet = dataSetBuilder.build();
            // The built rows drive the left join, so only entries appended in the loop appear, and
            // the input copy supplies all original columns behind the six unmatched ones.
            return resultDataSet.leftJoin(finalDataSet).on("billentryid", "billentryid").
                    select(new String[]{"unmatchamt", "unmatchlocalamt", "unmatchtax", "unmatchlocaltax", "unmatchtotalamt", "unmatchlocaltotalamt"},
                            finalDataSet.getRowMeta().getFieldNames()).finish();
        } catch (RuntimeException e) {
            finalDataSet.close();
            throw e;
        }
    }

    /**
     * Aliases here are the names fieldHandle reads: exchangetype becomes quotation, taxamount
     * becomes tax, amountandtax becomes pricetaxtotal, and billentry.id becomes billentryid, the
     * key for both joins.
     */
    private List<String> getPuracceptBillFields() {
        List<String> fields = new ArrayList(10);
        fields.add("exchangerate");
        fields.add("exchangetype as quotation");
        fields.add("settlecurrency");
        fields.add("currency");
        fields.add("biztime as bizdate");
        fields.add("billentry.id as billentryid");
        fields.add("billentry.qty as quantity");
        fields.add("billentry.baseqty as baseqty");
        fields.add("billentry.price as price");
        fields.add("billentry.taxrate as taxrate");
        fields.add("billentry.amount as amount");
        fields.add("billentry.taxamount as tax");
        fields.add("billentry.amountandtax as pricetaxtotal");
        fields.add("billentry.joinpayablepriceamount as joinpayablepriceamount");
        fields.add("billentry.joinpayablebaseqty as unverifybaseqty");
        fields.add("billentry.ispresent as ispresent");
        return fields;
    }

    /**
     * Unaudited records contribute their current match amounts, under the same aliases as
     * getAuditMatchRecordFields.
     */
    private List<String> getUnAuditMatchRecordFields(String suffix) {
        String matchEntryKey = context.getMatchEntryKey();
        List<String> fields = new ArrayList(5);
        fields.add(matchEntryKey + ".billentryid_" + suffix + " as billentryid");
        fields.add(matchEntryKey + ".curmatchamt_" + suffix + " as curmatchamt");
        fields.add(matchEntryKey + ".curmatchtotalamt_" + suffix + " as curmatchtotalamt");
        fields.add(matchEntryKey + ".finapbillid_" + suffix + " as finapbillid");
        return fields;
    }

    /**
     * Audited records contribute their current invoice amounts instead, renamed curmatchamt and
     * curmatchtotalamt so the union with the unaudited query lines up.
     */
    private List<String> getAuditMatchRecordFields(String suffix) {
        String matchEntryKey = context.getMatchEntryKey();
        List<String> fields = new ArrayList(5);
        fields.add(matchEntryKey + ".billentryid_" + suffix + " as billentryid");
        fields.add(matchEntryKey + ".curinvoiceamt_" + suffix + " as curmatchamt");
        fields.add(matchEntryKey + ".curinvoicetotalamt_" + suffix + " as curmatchtotalamt");
        fields.add(matchEntryKey + ".finapbillid_" + suffix + " as finapbillid");
        return fields;
    }

    /**
     * Starts from the quantity type, so an entity with no entry in the relation counts as quantity
     * matched; when several entries name the entity, the last one read decides.
     */
    private boolean isQtyBizTypeForMatchObject(String matchRelationNumber, String matchObjectEntityName) {
        //获取匹配关系
        DynamicObject matchRelation = MatchRelationServiceHelper.loadSingleMatchRelationByNumber(matchRelationNumber);
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
        String matchObjectBizType = MatchBizType.QTY.VALUE();
        for (DynamicObject matchObject : matchObjects) {
            String number = matchObject.getDynamicObject("e_matchobject").getString("number");
            if (number.equals(matchObjectEntityName)) {
                matchObjectBizType = matchObject.getString("e_biztype");
            }
        }
        return MatchBizType.QTY.VALUE().equals(matchObjectBizType);
    }
}
