/*
 * Computes, for each purchase order entry in the input, the quantity and amount still unmatched,
 * and adds them as new columns to the input rows. It runs only for pm_purorderbill. The order
 * entries are re-queried, and the quantities already matched in other match records are summed per
 * entry. Those sums and unverifyqty are subtracted from the entry quantity. Amounts for the
 * remainder are either copied from the entry or recalculated from price, tax rate, discount and
 * exchange rate, and the result is joined back to a copy of the input on billentryid.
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
import kd.fi.ap.business.invoicematchv2.bean.CalCurMatchAmtParam;
import kd.fi.ap.business.invoicematchv2.bean.MatchBizType;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;
import kd.fi.ap.business.invoicematchv2.service.calculator.InvoiceMatchCurMatchAmtCalculator;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchRelationServiceHelper;

/**
 * 选择源单【订单】功能，计算订单分录的未匹配数量及金额
 */
public class OrderSelectMatchBillHandler extends AbstractSelectMatchBillHandler {

    public OrderSelectMatchBillHandler(SelectMatchBillContext context) {
        super(context);
    }

    @Override
    public boolean isFireHandle() {
        return ("pm_purorderbill".equals(context.getEntityName()));
    }

    /**
     * 查询dataset字段设置
     * 加工查询字段，用于后面的查询数据
     */
    @Override
    public DataSet fieldHandle(DataSet inputDataSet) {
        // A copy of the input is taken before the input is iterated, and it is joined back at the
        // end to restore the input columns. It is closed here only if the method fails; otherwise
        // the returned join reads it.
        DataSet finalDataSet = inputDataSet.copy();
        try {
            // 单据的entityName
            String matchObjectKey = context.getEntityName();
            String entryName = context.getMatchBillEntryName();
            String matchEntryKey = context.getMatchEntryKey();

            String matchRelationNumber = context.getMatchRelationNumber();
            boolean needZeroData = context.isNeedZeroData();
            // The suffix selects which suffixed columns of the match record entry are read, such
            // as billid_ followed by the suffix.
            String suffix = getSuffix();
            // 是否是数量业务
            boolean isQtyBiz = isQtyBizTypeForMatchObject(matchRelationNumber, matchObjectKey);

            // 获取主表ID，分录ID，币别ID
            Set<Long> billIds = new HashSet<>(8);
            Set<Long> entryIds = new HashSet<>(8);
            Set<Long> currencyIds = new HashSet<>(8);
            // The input must carry billid, billentryid, currency and basecurrency columns. All
            // currency ids are collected so their amount and price precisions come from a single
            // cached load.
            for (Row row : inputDataSet) {
                billIds.add(row.getLong("billid"));
                entryIds.add(row.getLong("billentryid"));
                currencyIds.add(row.getLong("currency"));currencyIds.add(row.getLong("basecurrency"));
            }
            Map<Object, DynamicObject> currencys = BusinessDataServiceHelper.loadFromCache("bd_currency",
                    "id,amtprecision,priceprecision", new QFilter[]{new QFilter("id", "in", currencyIds)});

            // 排序，用于按单据维度查询，方便后面数据处理
            String orderByConditon = "id desc," + entryName + ".id";
            // With business-date ordering, rows come oldest biztime first; otherwise the newest
            // bill id comes first. Either way rows are then ordered by entry id.
            if (context.isOrderByBizDate()) {
                orderByConditon = "biztime asc," + entryName + ".id";
            }

            // 查询单据数据
            DataSet OrderBillDataSet = QueryServiceHelper.queryDataSet(
                    "OrderSelectMatchBillHandler",
                    matchObjectKey,
                    String.join(",", getOrderBillFields()),
                    new QFilter[]{
                            new QFilter("id", "in", billIds),
                            new QFilter(entryName + ".id", "in", entryIds)},
                    orderByConditon);

            // 获取已匹配数量，未匹配数量 = 数量 - 已核销数量 - 已匹配数量
            // 查询已匹配记录
            QFilter commonMatchRecordFilter = new QFilter(matchEntryKey + ".billid_" + suffix, "in", billIds);
            commonMatchRecordFilter.and(new QFilter(matchEntryKey + ".billentryid_" + suffix, "in", entryIds));

            // When applied, this leaves the context's own match record out of the already-matched
            // sums.
            if (!ObjectUtils.isEmpty(Long.valueOf(context.getMatchRecordId())) || context.getMatchRecordId() != 0L) {
                commonMatchRecordFilter.and(new QFilter("id", "!=", Long.valueOf(context.getMatchRecordId())));
            }
            // Only match record entries whose finapbillid column is 0 are counted as already
            // matched.
            QFilter cfmApFilter = new QFilter(matchEntryKey + ".finapbillid_" + suffix, "=", 0L);

            DataSet matchRecordDataSet = QueryServiceHelper.queryDataSet(
                    "OrderSelectMatchBillHandler",
                    InvoiceMatchConst.ENTITY(),
                    String.join(",", getMatchRecordFields(suffix)),
                    new QFilter[]{commonMatchRecordFilter, cfmApFilter}, "id");

            DataSet unMatchdataSet = null;
            // With no match records the matched quantity is zero, so the unmatched quantity is
            // just quantity minus unverifyqty, for example 10 - 3 = 7.
            if (matchRecordDataSet.isEmpty()) {
                matchRecordDataSet.close();
                unMatchdataSet = OrderBillDataSet.addFields(
                        new String[]{"quantity - unverifyqty", "baseqty - unverifybaseqty"},
                        new String[]{"unmatchqty", "unmatchbaseqty"}
                );
            } else {
                // Summing per billentryid collapses several match records for one entry into a
                // single row, so the left join adds no extra order rows. For example, records of 2
                // and 1 give curmatchqty 3 and unmatchqty 10 - 3 - 3 = 4.
                matchRecordDataSet = matchRecordDataSet.groupBy(new String[]{"billentryid"}).sum("curmatchqty").sum("curmatchbaseqty").finish();
                DataSet tempDataSet = OrderBillDataSet.leftJoin(matchRecordDataSet).on("billentryid", "billentryid")
                        .select(OrderBillDataSet.getRowMeta().getFieldNames(),
                                new String[]{"curmatchqty", "curmatchbaseqty"}).finish();
                unMatchdataSet = tempDataSet.addFields(
                        new String[]{"quantity - unverifyqty - curmatchqty", "baseqty - unverifybaseqty - curmatchbaseqty"},
                        new String[]{"unmatchqty", "unmatchbaseqty"}
                );
            }

            // The column order here fixes the rowData indexes below: 0 is the entry id, 1 and 2
            // the quantities, and 3 to 8 the amount, local amount, tax, local tax, total and local
            // total.
            Field[] fields = new Field[9];
            fields[0] = new Field("billentryid", DataType.LongType);
            fields[1] = new Field("unmatchqty", DataType.BigDecimalType);
            fields[2] = new Field("unmatchbaseqty", DataType.BigDecimalType);
            fields[3] = new Field("unmatchamt", DataType.BigDecimalType);
            fields[4] = new Field("unmatchlocalamt", DataType.BigDecimalType);
            fields[5] = new Field("unmatchtax", DataType.BigDecimalType);
            fields[6] = new Field("unmatchlocaltax", DataType.BigDecimalType);
            fields[7] = new Field("unmatchtotalamt", DataType.BigDecimalType);
            fields[8] = new Field("unmatchlocaltotalamt", DataType.BigDecimalType);

            // 用dataset 返回分录未匹配数量及金额
            DataSetBuilder dataSetBuilder = Algo.create("ap.invoicematch.selectorder")
                    .createDataSetBuilder(new RowMeta(fields));
            for (Row row : unMatchdataSet) {
                Object[] rowData = new Object[9];
                rowData[0] = row.getLong("billentryid");
                // A null unmatchqty is recomputed as quantity minus unverifyqty, which treats the
                // matched quantity as zero.
                BigDecimal unMatchQty = row.getBigDecimal("unmatchqty") == null ? row.getBigDecimal("quantity").subtract(row.getBigDecimal("unverifyqty")) : row.getBigDecimal("unmatchqty");
                // The base quantity uses the same fallback: baseqty minus unverifybaseqty.
                BigDecimal unMatchBaseQty = row.get("unmatchbaseqty") == null ? row.getBigDecimal("baseqty").subtract(row.getBigDecimal("unverifybaseqty")) : row.getBigDecimal("unmatchbaseqty");
                rowData[1] = unMatchQty;
                rowData[2] = unMatchBaseQty;
                BigDecimal quantity = row.getBigDecimal("quantity");
                // A row is dropped when the object is not quantity-based, in which case the result
                // has no rows at all. It is also dropped when nothing is left unmatched and zero
                // rows are not wanted.
                if (!isQtyBiz || ((unMatchQty.compareTo(BigDecimal.ZERO) == 0) && !needZeroData)) {
                    continue;
                } else if (quantity.compareTo(unMatchQty) == 0) {
                    rowData[3] = row.getBigDecimal("amount");
                    rowData[4] = row.getBigDecimal("amountbase");
                    rowData[5] = row.getBigDecimal("tax");
                    rowData[6] = row.getBigDecimal("taxbase");
                    rowData[7] = row.getBigDecimal("pricetaxtotal");
                    rowData[8] = row.getBigDecimal("pricetaxtotalbase");
                } else {
                    BigDecimal price = row.getBigDecimal("price");
                    BigDecimal exchangeRate = row.getBigDecimal("exchangerate");
                    String quotation = row.getString("quotation");
                    // The rate is stored as a percentage and divided by 100 exactly. For example,
                    // 13 gives 0.13 and 6.5 gives 0.065.
                    BigDecimal taxRate = row.getBigDecimal("taxrate").divide(BigDecimal.valueOf(100));
                    // Amount and price precision come from the settlement currency and local
                    // precision from the currency column; each id must be present in the loaded
                    // map.
                    DynamicObject currency = currencys.get(row.get("settlecurrency"));
                    int pecision = currency.getInt("amtprecision");
                    int pricePrecision = currency.getInt("priceprecision");
                    DynamicObject baseCurrency = currencys.get(row.get("currency"));
                    int basePecision = baseCurrency.getInt("amtprecision");
                    boolean isPresent = row.getBoolean("ispresent");
                    String discountMode = row.getString("discountmode");
                    BigDecimal unMatchAmt;
                    // Gift entries get a zero amount, so their tax and totals are zero as well.
                    if(isPresent){
                        unMatchAmt = BigDecimal.ZERO;
                    }else {
                        // The calculator receives the unmatched quantity as its match quantity,
                        // together with price, tax rate, precisions and discount settings, and
                        // returns the unmatched amount.
                        CalCurMatchAmtParam param = new CalCurMatchAmtParam();
                        param.setPrice(price);
                        param.setActPrice(BigDecimal.ZERO);
                        param.setTaxRate(taxRate);
                        param.setPrecision(pecision);
                        param.setPricePrecision(pricePrecision);
                        param.setCurMatchQty(unMatchQty);
                        param.setDiscountMode(discountMode);
                        param.setDiscountRate(row.getBigDecimal("discountrate"));
                        param.setDiscountAmt(row.getBigDecimal("discountamt"));
                        InvoiceMatchCurMatchAmtCalculator calculator = new InvoiceMatchCurMatchAmtCalculator(param);
                        unMatchAmt = calculator.calculate();
                    }
                    // Tax is rounded half up to the settlement precision. For example, an amount
                    // of 100.00 at rate 0.13 with precision 2 gives 13.00 and a total of 113.00.
                    BigDecimal unMatchTax = unMatchAmt.multiply(taxRate).setScale(pecision, RoundingMode.HALF_UP);
                    BigDecimal unMatchTotalAmt = unMatchAmt.add(unMatchTax);

                    rowData[3] = unMatchAmt;
                    rowData[5] = unMatchTax;
                    rowData[7] = unMatchTotalAmt;

                    BigDecimal unMatchLocalAmt;
                    BigDecimal unMatchLocalTax;
                    BigDecimal unMatchLocalTotalAmt;
                    // Quotation "1" divides by the exchange rate and any other value multiplies.
                    // For example, 113.00 at rate 7 with local precision 2 gives 16.14 or 791.00.
                    if("1".equals(quotation)){
                        // A zero rate is replaced by 1 so the division cannot fail.
                        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                            exchangeRate = new BigDecimal(1);
                        }
                        unMatchLocalAmt = unMatchAmt.divide(exchangeRate, basePecision, RoundingMode.HALF_UP);
                        unMatchLocalTax = unMatchTax.divide(exchangeRate,basePecision, RoundingMode.HALF_UP);
                        unMatchLocalTotalAmt = unMatchTotalAmt.divide(exchangeRate,basePecision, RoundingMode.HALF_UP);
                    }else {
                        unMatchLocalAmt = unMatchAmt.multiply(exchangeRate).setScale(basePecision, RoundingMode.HALF_UP);
                        unMatchLocalTax = unMatchTax.multiply(exchangeRate).setScale(basePecision, RoundingMode.HALF_UP);
                        unMatchLocalTotalAmt = unMatchTotalAmt.multiply(exchangeRate).setScale(basePecision, RoundingMode.HALF_UP);
                    }

                    rowData[4] = unMatchLocalAmt;
                    rowData[6] = unMatchLocalTax;
                    rowData[8] = unMatchLocalTotalAmt;

                }
                dataSetBuilder.append(rowData);
            }
            // The source set is closed once iterated, because the builder already holds the copied
            // rows.
            unMatchdataSet.close();

            DataSet resultDataSet = dataSetBuilder.build();
            // The join starts from the computed rows, so only the entries kept above appear. The
            // eight unmatched columns come first, then every input column from the copy.
            DataSet finishedSet = resultDataSet.leftJoin(finalDataSet).on("billentryid", "billentryid").select(
                    new String[]{"unmatchqty", "unmatchbaseqty", "unmatchamt", "unmatchlocalamt", "unmatchtax", "unmatchlocaltax", "unmatchtotalamt", "unmatchlocaltotalamt"},
                    finalDataSet.getRowMeta().getFieldNames()
            ).finish();
            return finishedSet;
        }catch (RuntimeException e) {
            finalDataSet.close();
            throw e;
        }
    }

    /**
     * These order bill columns are aliased to the names the calculation reads. The entry key here
     * is the fixed billentry, not the context's entry name.
     */
    private List<String> getOrderBillFields() {

        List<String> fields = new ArrayList<>(10);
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
        fields.add("billentry.curamount as amountbase");
        fields.add("billentry.taxamount as tax");
        fields.add("billentry.curtaxamount as taxbase");
        fields.add("billentry.amountandtax as pricetaxtotal");
        fields.add("billentry.curamountandtax as pricetaxtotalbase");
        fields.add("billentry.joinpayablepriceqty as unverifyqty");
        fields.add("billentry.joinpayablebaseqty as unverifybaseqty");
        //赠送
        fields.add("billentry.ispresent as ispresent");
        //折扣方式、折扣率、折扣额
        fields.add("billentry.discounttype as discountmode");
        fields.add("billentry.discountrate as discountrate");
        fields.add("billentry.discountamount as discountamt");

        return fields;
    }

    /**
     * These match record entry columns for the given suffix are aliased to plain names, so the
     * groupBy and the join can use billentryid, curmatchqty and curmatchbaseqty.
     */
    private List<String> getMatchRecordFields(String suffix) {
        String matchEntryKey = context.getMatchEntryKey();
        List<String> fields = new ArrayList<>(5);
        fields.add(matchEntryKey + ".billentryid_" + suffix + " as billentryid");
        fields.add(matchEntryKey + ".curmatchqty_" + suffix + " as curmatchqty");
        fields.add(matchEntryKey + ".curmatchbaseqty_" + suffix + " as curmatchbaseqty");
        fields.add(matchEntryKey + ".finapbillid_" + suffix + " as finapbillid");
        return fields;
    }

    /**
     * 判断匹配关系里的指定匹配对象是否为数量业务类型
     */
    private boolean isQtyBizTypeForMatchObject(String matchRelationNumber, String matchObjectEntityName) {
        DynamicObject matchRelation = MatchRelationServiceHelper.loadSingleMatchRelationByNumber(matchRelationNumber);
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
        // The type defaults to quantity, so an object absent from the relation's entries counts as
        // quantity-based. When several entries share the number, the last one wins.
        String matchObjectBizType = MatchBizType.QTY.VALUE();
        for (DynamicObject matchObject: matchObjects) {
            String number = matchObject.getDynamicObject("e_matchobject").getString("number");
            if (number.equals(matchObjectEntityName)) {
                matchObjectBizType = matchObject.getString("e_biztype");
            }
        }
        return MatchBizType.QTY.VALUE().equals(matchObjectBizType);
    }

}
