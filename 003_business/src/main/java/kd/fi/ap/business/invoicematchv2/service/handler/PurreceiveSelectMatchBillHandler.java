/*
 * Computes, for each purchase receipt entry in the input, the quantity and money still unmatched
 * to invoices, and puts those eight values in front of the input's own columns. fieldHandle
 * collects bill, entry and currency ids from the input, then queries the receipt entries and the
 * existing invoice match records. It drops match records whose linked payable bill is audited,
 * sums the remaining matched quantities per entry and subtracts them from the unverified
 * quantities. It then derives untaxed amount, tax and total in both the settlement and base
 * currencies, and joins the rows back to a copy of the input. The two private field lists define
 * the aliases fieldHandle reads, and the shared context supplies the entity name, entry keys,
 * ordering and filtering flags.
 */
package kd.fi.ap.business.invoicematchv2.service.handler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.CalCurMatchAmtParam;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;
import kd.fi.ap.business.invoicematchv2.service.calculator.InvoiceMatchCurMatchAmtCalculator;

/**
 * @description: 采购入库单的选单处理实现
 */
public class PurreceiveSelectMatchBillHandler extends AbstractSelectMatchBillHandler {

    public PurreceiveSelectMatchBillHandler(SelectMatchBillContext context) {
        super(context);
    }

    @Override
    public boolean isFireHandle() {
        // The handler takes part only when the context's entity name is exactly im_purreceivebill;
        // any other entity, or a null name, returns false.
        return "im_purreceivebill".equals(context.getEntityName());
    }

    @Override
    public DataSet fieldHandle(DataSet inputDataSet) {
        // Take a copy before the loop below reads inputDataSet, because the final join still needs
        // its columns. The copy is closed here only if building the result fails.
        DataSet finalDataSet = inputDataSet.copy();
        try {
            String matchObjectKey = context.getEntityName();
            String entryName = context.getMatchBillEntryName();
            String matchEntryKey = context.getMatchEntryKey();
            boolean needZeroData = context.isNeedZeroData();
            String suffix = getSuffix();
            // 查询业务数据
            Set<Long> billIds = new HashSet<>(8);
            Set<Long> entryIds = new HashSet<>(8);
            Set<Long> currencyIds = new HashSet<>(8);
            // 业务单据分录的行ID主要用于匹配查询
            for (Row row : inputDataSet) {
                // The sets collapse duplicates, so several input rows for the same bill add one id
                // to the query filters below.
                billIds.add(row.getLong("billid"));
                entryIds.add(row.getLong("billentryid"));
                currencyIds.add(row.getLong("currency"));
                currencyIds.add(row.getLong("basecurrency"));
            }
            // 查询币别精度，用于计金额
            Map<Object, DynamicObject> currencys = BusinessDataServiceHelper.loadFromCache("bd_currency", "id,amtprecision,priceprecision", new QFilter[]{new QFilter("id", "in", currencyIds)});
            // 按照单据排序的字段：如果排序参数是true按照日期排序，false按照单据ID、ID排序
            String orderByConditon = "id desc," + entryName + ".id";
            if (context.isOrderByBizDate()){
                orderByConditon = "biztime asc," + entryName + ".id";
            }
            // 业务单据数据
            DataSet imPurreceiveBillDataSet = QueryServiceHelper.queryDataSet("PurreceiveSelectMatchBillHandler", matchObjectKey,
                    String.join(",", getImPurreceiveBillFields()),
                    new QFilter[]{new QFilter("id", "in", billIds), new QFilter(entryName + ".id", "in", entryIds)},
                    orderByConditon);
            // 匹配单据
            QFilter commonMatchRecordFilter = new QFilter(matchEntryKey + ".billid_" + suffix, "in", billIds);
            commonMatchRecordFilter.and(new QFilter(matchEntryKey + ".billentryid_" + suffix, "in", entryIds));
            // 如果存在匹配记录ID或ID不等于默认值0时，则排除本记录
            if (!ObjectUtils.isEmpty(context.getMatchRecordId()) || context.getMatchRecordId() != 0L) {
                commonMatchRecordFilter.and(new QFilter("id", "!=", context.getMatchRecordId()));
            }
            // 匹配单据数据
            DataSet matchRecordDataSet = QueryServiceHelper.queryDataSet("PurreceiveSelectMatchBillHandler",
                    InvoiceMatchConst.ENTITY(),
                    String.join(",", getMatchRecordFields(suffix)),
                    new QFilter[]{commonMatchRecordFilter},
                    "id");
            DataSet unMatchdataSet;  // 未匹配单据数据
            // With no match records at all, nothing has been matched yet, so the unmatched
            // quantities are the receipt entry's unverified quantities as they stand.
            if (matchRecordDataSet.isEmpty()) {
                // 未匹配数量等于入库单未核销数量
                unMatchdataSet = imPurreceiveBillDataSet.addFields(new String[]{"unverifyqty", "unverifybaseqty"}, new String[]{"unmatchqty", "unmatchbaseqty"});
            } else {
                // Iterating the copy leaves matchRecordDataSet available for the filter and the
                // grouping below.
                DataSet matchRecordDataSetCopy = matchRecordDataSet.copy();
                // 要过滤掉关联应付单已审核（状态C）的匹配记录
                Set<Long> finApbillIds = new HashSet<>(2);
                for (Row row : matchRecordDataSetCopy) {
                    long finApBillId = row.getLong("finapbillid");
                    // A zero finapbillid is not added, so records without a linked payable bill
                    // are never removed by the filter below.
                    if (finApBillId != 0L) {
                        finApbillIds.add(finApBillId);
                    }
                }
                // 获取已经审核应付单
                DynamicObjectCollection finApBillDataSet = QueryServiceHelper.query("ap_finapbill",
                        "id",
                        new QFilter[]{
                                new QFilter("id", "in", finApbillIds),
                                new QFilter("billstatus", "=", "C")
                        });
                // Only payable bills that are among the collected ids and have status C end up in
                // this set; the filter drops match records pointing at them.
                Set<Long> auditApBillIds = (Set) finApBillDataSet.stream()
                        .map(e -> e.getLong("id")).collect(Collectors.toSet());
                // 进行过滤
                matchRecordDataSet = matchRecordDataSet.filter(new FilterFunction() {

                    @Override
                    public boolean test(Row row) {
                        return !auditApBillIds.contains(row.getLong("finapbillid"));
                    }
                });

                // 已匹配数量，即匹配单据数量，按照分录分组汇总
                matchRecordDataSet = matchRecordDataSet.groupBy(new String[]{"billentryid"})
                        .sum("curmatchqty").sum("curmatchbaseqty")
                        .finish();
                // 未匹配数量 = 入库单分录未核销数量 - 已匹配数量
                // 关联匹配单据数量
                DataSet tempDataSet = imPurreceiveBillDataSet.leftJoin(matchRecordDataSet)
                        .on("billentryid", "billentryid")
                        .select(imPurreceiveBillDataSet.getRowMeta().getFieldNames(),
                                new String[]{"curmatchqty", "curmatchbaseqty"})
                        .finish();
                unMatchdataSet = tempDataSet.addFields(new String[]{"unverifyqty - curmatchqty", "unverifybaseqty - curmatchbaseqty"}, new String[]{"unmatchqty", "unmatchbaseqty"});
            }
            // 新增未匹配数据集
            DataSetBuilder dataSetBuilder = Algo.create("ap.invoicematch.selectreceive").createDataSetBuilder(// 设置返回数据类型
                    new RowMeta(new Field[]{new Field("billentryid", DataType.LongType),

                            new Field("unmatchqty", DataType.BigDecimalType),
                            new Field("unmatchbaseqty", DataType.BigDecimalType),
                            new Field("unmatchamt", DataType.BigDecimalType),
                            new Field("unmatchlocalamt", DataType.BigDecimalType),
                            new Field("unmatchtax", DataType.BigDecimalType),
                            new Field("unmatchlocaltax", DataType.BigDecimalType),
                            new Field("unmatchtotalamt", DataType.BigDecimalType),
                            new Field("unmatchlocaltotalamt", DataType.BigDecimalType)
                    })
            );
            for (Row row : unMatchdataSet) {
                Object[] rowData = new Object[9];
                rowData[0] = row.getLong("billentryid");
                // A null unmatched quantity falls back to the entry's unverified quantity; the
                // base quantity follows the same rule.
                BigDecimal unMatchQty = row.getBigDecimal("unmatchqty") == null ? row.getBigDecimal("unverifyqty")  : row.getBigDecimal("unmatchqty");
                BigDecimal unMatchBaseQty = row.getBigDecimal("unmatchbaseqty") == null ? row.getBigDecimal("unverifybaseqty") : row.getBigDecimal("unmatchbaseqty");
                // Only an exact zero is skipped, and only when needZeroData is false; negative
                // quantities are kept. A skipped entry is absent from the final result.
                if (unMatchQty.compareTo(BigDecimal.ZERO) == 0 && !needZeroData) { // 未匹配数量等于0的过滤掉
                    continue;
                }
                rowData[1] = unMatchQty;
                rowData[2] = unMatchBaseQty;
                BigDecimal quantity = row.getBigDecimal("quantity");
                // When nothing on the entry has been matched, the stored receipt amounts are used
                // as they are, so the result matches the receipt exactly instead of carrying
                // recalculation rounding.
                if (quantity.compareTo(unMatchQty) == 0) { // 未匹配数量等于入库数量时，直接取入库单分录金额
                    rowData[3] = row.getBigDecimal("amount");
                    rowData[4] = row.getBigDecimal("amountbase");
                    rowData[5] = row.getBigDecimal("tax");
                    rowData[6] = row.getBigDecimal("taxbase");
                    rowData[7] = row.getBigDecimal("pricetaxtotal");
                    rowData[8] = row.getBigDecimal("pricetaxtotalbase");
                } else {
                    BigDecimal price = row.getBigDecimal("price");
                    BigDecimal actPrice = row.getBigDecimal("actprice");
                    BigDecimal exchangeRate = row.getBigDecimal("exchangerate");
                    String quotation = row.getString("quotation");
                    // The tax rate is stored as a percentage and becomes an exact fraction.
                    // For example, 13 becomes 0.13.
                    BigDecimal taxRate = row.getBigDecimal("taxrate").divide(BigDecimal.valueOf(100L));
                    // 结算币别
                    DynamicObject currency = currencys.get(row.get("settlecurrency"));
                    int pecision = currency.getInt("amtprecision");  // 金额精度
                    int pricePrecision = currency.getInt("priceprecision"); // 价格精度
                    // 本位币
                    DynamicObject baseCurrency = currencys.get(row.get("currency"));
                    int basePecision = baseCurrency.getInt("amtprecision");
                    BigDecimal unMatchAmt;  // 未匹配无税金额
                    boolean isPresent = row.getBoolean("ispresent");
                    String discountMode = row.getString("discountmode");
                    // 如果是赠品，则无未匹配金额
                    if (isPresent) {
                        unMatchAmt = BigDecimal.ZERO;
                    } else {
                        // 计算金额
                        CalCurMatchAmtParam param = new CalCurMatchAmtParam();
                        param.setPrice(price);
                        param.setActPrice(actPrice);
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
                    // Tax is rounded half-up to the settlement amount precision. For example,
                    // 100.00 at a rate of 0.13 with precision 2 gives 13.00, and the total becomes
                    // 113.00.
                    BigDecimal unMatchTax = unMatchAmt.multiply(taxRate).setScale(pecision, RoundingMode.HALF_UP);
                    BigDecimal unMatchTotalAmt = unMatchAmt.add(unMatchTax);
                    rowData[3] = unMatchAmt;
                    rowData[5] = unMatchTax;
                    rowData[7] = unMatchTotalAmt;
                    BigDecimal unMatchLocalAmt;
                    BigDecimal unMatchLocalTax;
                    BigDecimal unMatchLocalTotalAmt;

                    // A quotation of "1" divides by the exchange rate; any other value multiplies.
                    // For example, 100.00 at rate 7 with base precision 2 gives 14.29 when
                    // dividing and 700.00 when multiplying.
                    if ("1".equals(quotation)) {
                        // A zero rate is replaced by 1 so the divisions below do not throw
                        // ArithmeticException.
                        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                            exchangeRate = new BigDecimal(1);
                        }
                        unMatchLocalAmt = unMatchAmt.divide(exchangeRate, basePecision, RoundingMode.HALF_UP);
                        unMatchLocalTax = unMatchTax.divide(exchangeRate, basePecision, RoundingMode.HALF_UP);
                        unMatchLocalTotalAmt = unMatchTotalAmt.divide(exchangeRate, basePecision, RoundingMode.HALF_UP);
                    } else {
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
            // Each built row is joined to the copied input by billentryid. The result lists the
            // eight unmatched columns first, followed by all of the input's columns.
            DataSet resultDataSet = dataSetBuilder.build();
            return resultDataSet.leftJoin(finalDataSet)
                    .on("billentryid", "billentryid")
                    .select(new String[]{"unmatchqty", "unmatchbaseqty", "unmatchamt", "unmatchlocalamt", "unmatchtax", "unmatchlocaltax", "unmatchtotalamt", "unmatchlocaltotalamt"}, finalDataSet.getRowMeta().getFieldNames())
                    .finish();
        } catch (RuntimeException e) {
            finalDataSet.close();
            throw e;
        }
    }

    /**
     * @description 采购入库单查询的字段
     */
    private List<String> getImPurreceiveBillFields() {
        // The aliases after "as" are the names fieldHandle reads from the receipt rows, so
        // renaming one means changing the matching getBigDecimal or getString call.
        List<String> fields = new ArrayList<>(10);
        fields.add("exchangerate");       // 汇率
        fields.add("quotation");          // 报价方式
        fields.add("settlecurrency");     // 结算币别
        fields.add("currency");           // 本位币
        fields.add("biztime as bizdate"); // 业务日期
        fields.add("billentry.id as billentryid");    // 入库单分录ID
        fields.add("billentry.qty as quantity");              // 入库数
        fields.add("billentry.price as price");               // 价格
        fields.add("billentry.taxrate as taxrate");           // 税率
        fields.add("billentry.amount as amount");          // 金额
        fields.add("billentry.curamount as amountbase");               // 本位币金额
        fields.add("billentry.taxamount as tax");             // 税额
        fields.add("billentry.curtaxamount as taxbase");                  // 本位币税额
        fields.add("billentry.amountandtax as pricetaxtotal");                 // 价税合计
        fields.add("billentry.curamountandtax as pricetaxtotalbase");                        // 本位价税合计
        fields.add("billentry.unverifyqty as unverifyqty");   // 未核销数量
        fields.add("billentry.unverifybaseqty as unverifybaseqty");      // 基本未核销数量
        fields.add("billentry.ispresent as ispresent");       // 是否赠品
        fields.add("billentry.actualprice as actprice");   // 含税净价
        fields.add("billentry.discounttype as discountmode"); // 折扣方式
        fields.add("billentry.discountrate as discountrate");// 折扣率
        fields.add("billentry.discountamount as discountamt");  // 折扣额
        return fields;
    }

    /**
     * @description 发票匹配记录查询的字段
     */
    private List<String> getMatchRecordFields(String suffix) {
        // Each match-entry field gets the suffix and is aliased to a plain name. The filter, the
        // grouping and the join in fieldHandle read those plain names.
        String matchEntryKey = context.getMatchEntryKey();
        List<String> fields = new ArrayList<>(5);
        fields.add(matchEntryKey + ".billentryid_" + suffix + " as billentryid");
        fields.add(matchEntryKey + ".curmatchqty_" + suffix + " as curmatchqty");
        fields.add(matchEntryKey + ".curmatchbaseqty_" + suffix + " as curmatchbaseqty");
        fields.add(matchEntryKey + ".finapbillid_" + suffix + " as finapbillid");

        return fields;
    }
}
