/*
 * Works out, for each entry of an "other" source bill offered for invoice matching, how much
 * quantity and amount are still unmatched once other match records are taken into account.
 * isFireHandle limits the handler to entity names in the global config. fieldHandle uses the match
 * relation to decide whether the match object is matched by quantity or by amount. It sums, per
 * entry, what existing match records already consumed and subtracts that, then derives amount,
 * tax, total and local-currency values row by row. Finally it left-joins these onto an untouched
 * copy of the input so every other column is kept.
 */
package kd.fi.ap.business.invoicematchv2.service.handler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.fi.ap.business.invoicematchv2.bean.CalCurMatchAmtParam;
import kd.fi.ap.business.invoicematchv2.bean.MatchBizType;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;
import kd.fi.ap.business.invoicematchv2.helper.InvoiceMatchGlobalConfigHelper;
import kd.fi.ap.business.invoicematchv2.service.calculator.InvoiceMatchCurMatchAmtCalculator;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchRelationServiceHelper;

/**
 * <pre>
 * description: 其他单据选单
 * </pre>
 */
public class OtherSelectMatchBillHandler extends AbstractSelectMatchBillHandler {

    /**
     * Hands the context to the base handler; fieldHandle and both private helpers read entity
     * name, entry key, relation number and record id from it.
     */
    public OtherSelectMatchBillHandler(SelectMatchBillContext context) {
        super(context);
    }

    @Override
    public boolean isFireHandle() {
        // The handler applies only when the context's entity name is in this configured list; for
        // any other entity it returns false.
        List<String> useHandleBills = InvoiceMatchGlobalConfigHelper.getUseOtherSelectHandlerBill();
        return useHandleBills.contains(context.getEntityName());
    }

    @Override
    public DataSet fieldHandle(DataSet inputDataSet) {
        // Keeps an unconsumed copy of the input for the final join in step 7, since inputDataSet
        // itself is iterated and joined below.
        DataSet finalDataSet = inputDataSet.copy();
        // 1.获取必要的上下文信息
        String matchObjectKey = context.getEntityName();
        String matchEntryKey = context.getMatchEntryKey();
        String suffix = getSuffix();
        boolean needZeroData = context.isNeedZeroData();
        // 2.根据关联关系查询对应的匹配对象的业务类型
        String matchRelationNumber = context.getMatchRelationNumber();
        // The loaded relation's entry rows pair each match object with a biz type, which
        // isQtyBizTypeForMatchObject reads.
        DynamicObject matchRelation = MatchRelationServiceHelper.loadSingleMatchRelationByNumber(matchRelationNumber);
        // 获取到其他单的业务类型，即是否为数量口径
        boolean isQtyBizTypeForMatchObject = isQtyBizTypeForMatchObject(matchRelation, matchObjectKey);
        // 源数据字段集
        List<String> dataSetFields = Arrays.asList(inputDataSet.getRowMeta().getFieldNames());
        // 3.判断源单据是否存在本位币
        boolean hasBaseConcurrency = false;
        // 数据收集集合
        Set<Long> billIds = new HashSet<>(8);
        Set<Long> entryIds = new HashSet<>(8);
        Set<Long> currencyIds = new HashSet<>(8);
        // Iterates a copy so inputDataSet is still available for the join in step 5. The flag
        // reflects whether a basecurrency column exists, and becomes true only if at least one row
        // is present; with no rows every set stays empty.
        for (Row row : inputDataSet.copy()) {
            billIds.add(row.getLong("billid"));
            entryIds.add(row.getLong("billentryid"));
            currencyIds.add(row.getLong("currency"));
            if (dataSetFields.contains("basecurrency")) {
                currencyIds.add(row.getLong("basecurrency"));
                hasBaseConcurrency = true;
            }
        }
        // 获取币种信息
        Map<Object, DynamicObject> currencys = BusinessDataServiceHelper.loadFromCache("bd_currency",
                "id,amtprecision,priceprecision",
                new QFilter[]{new QFilter("id", "in", currencyIds)});
        // 4.获取其他匹配记录中已匹配的单据情况
        QFilter commonMatchRecordFilter = new QFilter(matchEntryKey + ".billid_" + suffix, "in", billIds);
        // The bill id and entry id conditions are applied independently, each as an "in" over the
        // collected sets.
        commonMatchRecordFilter.and(new QFilter(matchEntryKey + ".billentryid_" + suffix, "in", entryIds));
        // When the context carries a non-null, non-zero record id, that record is left out so its
        // own matched values are not subtracted as if consumed elsewhere.
        if (!ObjectUtils.isEmpty(context.getMatchRecordId()) && context.getMatchRecordId() != 0L) {
            commonMatchRecordFilter.and(new QFilter("id", "!=", context.getMatchRecordId()));
        }
        // Column names come from getMatchRecordFields, which aliases the suffixed entry fields to
        // plain names used by the groupBy and join below.
        DataSet matchRecordDataSet = QueryServiceHelper.queryDataSet("OtherSelectMatchBillHandler",
                InvoiceMatchConst.ENTITY(),
                String.join(",", getMatchRecordFields(suffix, isQtyBizTypeForMatchObject)),
                new QFilter[]{commonMatchRecordFilter}, "id");
        //5.更新差值
        DataSet unMatchdataSet = null;
        // With no other match records, the input passes through unchanged and its unmatched
        // columns are used as they are.
        if (!matchRecordDataSet.isEmpty()) {
            if (isQtyBizTypeForMatchObject) {
                // Several records on one entry collapse to one row, so the left join keeps one row
                // per input entry; e.g. input unmatchqty 10 with records of 3 and 2 gives 10 - 5 =
                // 5.
                matchRecordDataSet = matchRecordDataSet.groupBy(new String[]{"billentryid"}).sum("curmatchqty").sum("curmatchbaseqty").finish();
                // join更新
                DataSet tempDataSet = inputDataSet.leftJoin(matchRecordDataSet)
                        .on("billentryid", "billentryid")
                        .select(inputDataSet.getRowMeta().getFieldNames(), new String[]{"curmatchqty", "curmatchbaseqty"})
                        .finish();
                // ifnull covers entries that no match record touched, whose joined sums are null
                // after the left join.
                unMatchdataSet = tempDataSet.updateField("unmatchqty", "unmatchqty - ifnull(curmatchqty, 0)")
                        .updateField("unmatchbaseqty", "unmatchbaseqty - ifnull(curmatchbaseqty, 0)");
            } else {
                matchRecordDataSet = matchRecordDataSet.groupBy(new String[]{"billentryid"}).sum("curmatchtotalamt").finish();
                // join更新
                DataSet tempDataSet = inputDataSet.leftJoin(matchRecordDataSet)
                        .on("billentryid", "billentryid")
                        .select(inputDataSet.getRowMeta().getFieldNames(), new String[]{"curmatchtotalamt"})
                        .finish();
                // In amount mode only the tax-inclusive total is reduced here; net amount, tax and
                // local values are derived from it in step 6.
                unMatchdataSet = tempDataSet.updateField("unmatchtotalamt", "unmatchtotalamt - ifnull(curmatchtotalamt, 0)");
            }
        } else {
            unMatchdataSet = inputDataSet;
        }


        // 6.遍历更新
        Field[] fields = new Field[9];
        // The field order fixes the rowData slots: 0 entry id, 1 and 2 quantities, 3/5/7 amount,
        // tax and total in bill currency, 4/6/8 the same in base currency.
        fields[0] = new Field("billentryid", DataType.LongType);
        fields[1] = new Field("unmatchqty", DataType.BigDecimalType);
        fields[2] = new Field("unmatchbaseqty", DataType.BigDecimalType);
        fields[3] = new Field("unmatchamt", DataType.BigDecimalType);
        fields[4] = new Field("unmatchlocalamt", DataType.BigDecimalType);
        fields[5] = new Field("unmatchtax", DataType.BigDecimalType);
        fields[6] = new Field("unmatchlocaltax", DataType.BigDecimalType);
        fields[7] = new Field("unmatchtotalamt", DataType.BigDecimalType);
        fields[8] = new Field("unmatchlocaltotalamt", DataType.BigDecimalType);
        DataSetBuilder dataSetBuilder = Algo.create("ap.invoicematch.otherbill").createDataSetBuilder(new RowMeta(fields));
        for (Row row : unMatchdataSet) {
            // Slots left unassigned stay null; in the quantity path with nothing matched and no
            // basecurrency column, slots 4, 6 and 8 remain null.
            Object[] rowData = new Object[9];
            rowData[0] = row.getLong("billentryid");
            // Quantities default to zero, which is what the amount-mode branch keeps.
            rowData[1] = BigDecimal.ZERO;
            rowData[2] = BigDecimal.ZERO;
            if (isQtyBizTypeForMatchObject) {
                // 6.1获取正确的差值
                BigDecimal unmatchQty = row.getBigDecimal("unmatchqty");
                BigDecimal unMatchBaseQty = row.getBigDecimal("unmatchbaseqty");
                // Rows with zero unmatched quantity are skipped unless zero data is requested;
                // skipped rows vanish from the result because the final join starts from the built
                // dataset.
                if (unmatchQty.compareTo(BigDecimal.ZERO) == 0 && !needZeroData) {
                    continue;
                }
                rowData[1] = unmatchQty;
                rowData[2] = unMatchBaseQty;
                // 若是不需要重新计算则直接吧重新计算的差值平移即可
                BigDecimal quantity = row.getBigDecimal("quantity");
                // Equal quantity and unmatched quantity means no match record consumed this entry,
                // so the bill's stored amount, tax and totals are carried over without
                // recalculation.
                if (quantity.compareTo(unmatchQty) == 0) {
                    // 说明一直都还未发生匹配，直接使用原本的即可
                    rowData[3] = row.getBigDecimal("amount");
                    rowData[5] = row.getBigDecimal("tax");
                    rowData[7] = row.getBigDecimal("pricetaxtotal");
                    if (hasBaseConcurrency) {
                        rowData[4] = row.getBigDecimal("amountbase");
                        rowData[6] = row.getBigDecimal("taxbase");
                        rowData[8] = row.getBigDecimal("pricetaxtotalbase");
                    }
                } else {
                    // 需要重新计算金额等信息
                    BigDecimal price = row.getBigDecimal("price");
                    // Optional columns fall back to zero, false or mode "A" when the input lacks
                    // them.
                    BigDecimal actPrice = dataSetFields.contains("actprice") ?
                            row.getBigDecimal("actprice") : BigDecimal.ZERO;
                    // Tax rate is held as a percentage and becomes an exact fraction, so 13 gives
                    // 0.13 and 13.5 gives 0.135.
                    BigDecimal taxRate = dataSetFields.contains("taxrate") ?
                            row.getBigDecimal("taxrate").divide(BigDecimal.valueOf(100)) : BigDecimal.ZERO;
                    // The currency is found by the raw currency value from the cache loaded in
                    // step 3; amtprecision scales amounts and tax, priceprecision goes to the
                    // calculator.
                    DynamicObject currency = currencys.get(row.get("currency"));
                    int pecision = currency.getInt("amtprecision");
                    int pricePrecision = currency.getInt("priceprecision");
                    boolean isPresent = dataSetFields.contains("ispresent") ? row.getBoolean("ispresent") : false;
                    String discountMode = dataSetFields.contains("discountmode") ? row.getString("discountmode") : "A";
                    BigDecimal discountAmt = dataSetFields.contains("discountamt") ? row.getBigDecimal("discountamt") : BigDecimal.ZERO;
                    BigDecimal discountRate = dataSetFields.contains("discountrate") ? row.getBigDecimal("discountrate") : BigDecimal.ZERO;
                    BigDecimal unMatchAmt;
                    // Gift lines get a zero unmatched amount, so tax and total below also come out
                    // as zero.
                    if (isPresent) {
                        unMatchAmt = BigDecimal.ZERO;
                    } else {
                        // The whole remaining quantity is passed as the current match quantity, so
                        // the calculator returns the net amount for everything still unmatched.
                        CalCurMatchAmtParam param = new CalCurMatchAmtParam();
                        param.setPrice(price);
                        param.setActPrice(actPrice);
                        param.setCurMatchQty(unmatchQty);
                        param.setDiscountMode(discountMode);
                        param.setDiscountAmt(discountAmt);
                        param.setPrecision(pecision);
                        param.setPricePrecision(pricePrecision);
                        param.setTaxRate(taxRate);
                        param.setDiscountRate(discountRate);
                        InvoiceMatchCurMatchAmtCalculator calculator = new InvoiceMatchCurMatchAmtCalculator(param);
                        unMatchAmt = calculator.calculate();
                    }
                    // 计算未匹配的税额
                    BigDecimal unMatchTax = unMatchAmt.multiply(taxRate).setScale(pecision, RoundingMode.HALF_UP);
                    BigDecimal unMatchTotalAmt = unMatchAmt.add(unMatchTax);
                    rowData[3] = unMatchAmt;
                    rowData[5] = unMatchTax;
                    rowData[7] = unMatchTotalAmt;
                    // 还要有汇率转换
                    BigDecimal unMatchLocalAmt;
                    BigDecimal unMatchLocalTax;;
                    BigDecimal unMatchLocalTotalAmt;;
                    if (hasBaseConcurrency) {
                        // 存在两个会计主体的币别
                        String quotation = row.getString("quotation");
                        BigDecimal exchangeRate = row.getBigDecimal("exchangerate");
                        DynamicObject baseCurrency = currencys.get(row.get("basecurrency"));
                        int basePecision = baseCurrency.getInt("amtprecision");
                        // Quotation "1" divides by the rate and any other value multiplies; a zero
                        // rate is replaced by 1 so the division cannot fail. E.g. 113.00 / 7.1 at
                        // base precision 2 gives 15.92, while 113.00 * 7.1 gives 802.30.
                        if ("1".equals(quotation)) {
                            // 报价方式为1，除以汇率
                            if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                                exchangeRate = new BigDecimal(1);
                            }
                            // Each local value is converted and rounded on its own, so local
                            // amount plus tax can miss the local total by a unit; e.g. 100.00 and
                            // 13.00 at /7.1 give 14.08 and 1.83, summing to 15.91 against 15.92.
                            unMatchLocalAmt = unMatchAmt.divide(exchangeRate, basePecision, RoundingMode.HALF_UP);
                            unMatchLocalTax = unMatchTax.divide(exchangeRate, basePecision, RoundingMode.HALF_UP);
                            unMatchLocalTotalAmt = unMatchTotalAmt.divide(exchangeRate, basePecision, RoundingMode.HALF_UP);
                        } else {
                            // 其他报价方式，乘以汇率
                            unMatchLocalAmt = unMatchAmt.multiply(exchangeRate).setScale(basePecision, RoundingMode.HALF_UP);
                            unMatchLocalTax = unMatchTax.multiply(exchangeRate).setScale(basePecision, RoundingMode.HALF_UP);
                            unMatchLocalTotalAmt = unMatchTotalAmt.multiply(exchangeRate).setScale(basePecision, RoundingMode.HALF_UP);
                        }
                    } else {
                        unMatchLocalAmt = BigDecimal.ZERO;
                        unMatchLocalTax = BigDecimal.ZERO;
                        unMatchLocalTotalAmt = BigDecimal.ZERO;
                    }
                    rowData[4] = unMatchLocalAmt;
                    rowData[6] = unMatchLocalTax;
                    rowData[8] = unMatchLocalTotalAmt;
                }
                dataSetBuilder.append(rowData);
            } else {
                BigDecimal totalAmount = row.getBigDecimal("pricetaxtotal");
                BigDecimal unMatchTotalAmt = row.getBigDecimal("unmatchtotalamt");
                // Entries whose unmatched total is zero are dropped unless zero data is requested.
                if (unMatchTotalAmt.compareTo(BigDecimal.ZERO) == 0 && !needZeroData) {
                    continue;
                }
                rowData[7] = unMatchTotalAmt;
                boolean isPresent = dataSetFields.contains("ispresent") ? row.getBoolean("ispresent") : false;
                // 判断是否为赠品，若是则未匹配价税合计置零
                if (isPresent) {
                    unMatchTotalAmt = BigDecimal.ZERO;
                    rowData[7] = BigDecimal.ZERO;
                }
                // 按照计算的时含税总额来匹配
                BigDecimal unMatchTax, unMatchAmt;
                // An unchanged total means nothing was matched yet, so the bill's stored tax and
                // net amount are reused.
                if (totalAmount.compareTo(unMatchTotalAmt) == 0) {
                    unMatchTax = row.getBigDecimal("tax");
                    unMatchAmt = row.getBigDecimal("amount");
                    rowData[3] = unMatchAmt;
                    rowData[5] = unMatchTax;
                } else {
                    BigDecimal taxRate = dataSetFields.contains("taxrate") ?
                            row.getBigDecimal("taxrate").divide(BigDecimal.valueOf(100)) : BigDecimal.ZERO;
                    DynamicObject currency = currencys.get(row.get("currency"));
                    int pecision = currency.getInt("amtprecision");
                    // Tax is taken out of the tax-inclusive total: total / (1 + rate), rounded,
                    // times rate, rounded. The amount is the remainder, so amount plus tax always
                    // equals the total. E.g. 100.00 at 13%: 100 / 1.13 = 88.50, * 0.13 = 11.51,
                    // amount 88.49. Without a taxrate column the rate is 0, so tax is 0 and amount
                    // equals the total.
                    unMatchTax = unMatchTotalAmt.divide(taxRate.add(BigDecimal.ONE), pecision, RoundingMode.HALF_UP)
                            .multiply(taxRate).setScale(pecision, RoundingMode.HALF_UP);
                    unMatchAmt = unMatchTotalAmt.subtract(unMatchTax);
                    rowData[3] = unMatchAmt;
                    rowData[5] = unMatchTax;
                }
                // 还要有汇率转换
                BigDecimal unMatchLocalAmt;
                BigDecimal unMatchLocalTax;
                BigDecimal unMatchLocalTotalAmt;
                // Only tax and total are converted here; the local net amount is derived from them
                // afterwards.
                if (hasBaseConcurrency) {
                    // 存在两个会计主体的币别
                    BigDecimal exchangeRate = row.getBigDecimal("exchangerate");
                    String quotation = row.getString("quotation");
                    DynamicObject baseCurrency = currencys.get(row.get("basecurrency"));
                    int basePecision = baseCurrency.getInt("amtprecision");
                    if ("1".equals(quotation)) {
                        // 报价方式为1，除以汇率
                        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                            // A zero rate is replaced by 1 so the division cannot fail.
                            exchangeRate = new BigDecimal(1);
                        }
                        unMatchLocalTax = unMatchTax.divide(exchangeRate, basePecision, RoundingMode.HALF_UP);
                        unMatchLocalTotalAmt = unMatchTotalAmt.divide(exchangeRate, basePecision, RoundingMode.HALF_UP);
                    } else {
                        // 其他报价方式，乘以汇率
                        unMatchLocalTax = unMatchTax.multiply(exchangeRate).setScale(basePecision, RoundingMode.HALF_UP);
                        unMatchLocalTotalAmt = unMatchTotalAmt.multiply(exchangeRate).setScale(basePecision, RoundingMode.HALF_UP);
                    }
                    // Taking the local amount as a difference keeps local amount plus local tax
                    // equal to the local total, unlike the separately rounded values in the
                    // quantity branch.
                    unMatchLocalAmt = unMatchLocalTotalAmt.subtract(unMatchLocalTax);
                } else {
                    unMatchLocalAmt = BigDecimal.ZERO;
                    unMatchLocalTax = BigDecimal.ZERO;
                    unMatchLocalTotalAmt = BigDecimal.ZERO;
                }
                rowData[4] = unMatchLocalAmt;
                rowData[6] = unMatchLocalTax;
                rowData[8] = unMatchLocalTotalAmt;
                dataSetBuilder.append(rowData);
            }
        }
        // 7.使用join作为返回值
        DataSet resultDataSet = dataSetBuilder.build();
        // These eight columns come from the rebuilt dataset; removing them from the copy's field
        // list stops the join from producing the same names twice.
        String[] unMatchFields = new String[]{"unmatchqty", "unmatchbaseqty", "unmatchamt", "unmatchlocalamt", "unmatchtax", "unmatchlocaltax", "unmatchtotalamt", "unmatchlocaltotalamt"};
        List<String> copyFields = new ArrayList<>(Arrays.asList(finalDataSet.getRowMeta().getFieldNames()));
        copyFields.removeAll(Arrays.asList(unMatchFields));
        // The built dataset drives the left join, so only entries kept in step 6 are returned,
        // each with its remaining original columns matched by entry id.
        return resultDataSet.leftJoin(finalDataSet)
                .on("billentryid", "billentryid")
                .select(unMatchFields, copyFields.toArray(new String[0]))
                .finish();
    }

    /**
     * Aliases each suffixed entry field to a plain name so fieldHandle can group and join on the
     * same names whatever the suffix. The quantity columns are added only for quantity-based
     * objects, which is the only case where fieldHandle sums them.
     */
    private List<String> getMatchRecordFields(String suffix, boolean isQtyBizType) {
        String matchEntryKey = context.getMatchEntryKey();
        List<String> fields = new ArrayList<>(5);
        fields.add(matchEntryKey + ".billentryid_" + suffix + " as billentryid");
        fields.add(matchEntryKey + ".finapbillid_" + suffix + " as finapbillid");
        fields.add(matchEntryKey + ".curmatchtotalamt_" + suffix + " as curmatchtotalamt");
        if (isQtyBizType) {
            fields.add(matchEntryKey + ".curmatchqty_" + suffix + " as curmatchqty");
            fields.add(matchEntryKey + ".curmatchbaseqty_" + suffix + " as curmatchbaseqty");
        }
        return fields;
    }

    /**
     * Returns true when the relation marks the match object as quantity-based. The type defaults
     * to QTY, so an entity absent from the relation's entries counts as quantity-based, and if
     * several entries name it, the last one's biz type decides.
     */
    private boolean isQtyBizTypeForMatchObject(DynamicObject matchRelation, String matchObjectEntityName) {
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
        String matchObjectBizType = MatchBizType.QTY.VALUE();
        for (DynamicObject matchObject : matchObjects) {
            // Entries are matched by comparing the match object's number with the context entity
            // name.
            String number = matchObject.getDynamicObject("e_matchobject").getString("number");
            if (number.equals(matchObjectEntityName)) {
                matchObjectBizType = matchObject.getString("e_biztype");
            }
        }
        return MatchBizType.QTY.VALUE().equals(matchObjectBizType);
    }
}
