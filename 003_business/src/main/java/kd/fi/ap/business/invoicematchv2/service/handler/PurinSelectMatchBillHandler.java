/*
 * Works out, for the purchase-inbound entries in an input data set, how much quantity and amount
 * is still unmatched, and appends those values to the input rows. fieldHandle collects bill, entry
 * and currency ids from the input. It queries those entries and the existing match records, drops
 * records whose payable bill is audited, and subtracts the matched quantity summed per entry from
 * the unverified quantity. Amounts are copied from the entry when its full quantity is unmatched;
 * otherwise they are recomputed from price, tax rate and exchange rate. The two private lists give
 * the query columns and the aliases the computation reads.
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

public class PurinSelectMatchBillHandler extends AbstractSelectMatchBillHandler{

	public PurinSelectMatchBillHandler(SelectMatchBillContext context) {
		super(context);
	}

	@Override
	public boolean isFireHandle() {
		// The handler applies only when the context entity is im_purinbill.
		return "im_purinbill".equals(this.context.getEntityName());
	}

	@Override
	public DataSet fieldHandle(DataSet inputDataSet) {
		// The copy is kept for the final join, because the loop below iterates inputDataSet
		// itself; the copy is closed here only if building the result fails.
		DataSet finalDataSet = inputDataSet.copy();
		try {
			String matchObjectKey = this.context.getEntityName();
			String entryName = this.context.getMatchBillEntryName();
			String matchEntryKey = this.context.getMatchEntryKey();
			String suffix = getSuffix();
			boolean needZeroData = this.context.isNeedZeroData();

			Set<Long> billIds = new HashSet<>(8);
			Set<Long> entryIds = new HashSet<>(8);
			Set<Long> currencyIds = new HashSet<>(8);
			// Iterating a data set consumes it, which is why the copy above exists. The collected
			// ids restrict the bill query, the match-record query and the currency load.
			for (Row row : inputDataSet) {
				billIds.add(row.getLong("billid"));
				entryIds.add(row.getLong("billentryid"));
				currencyIds.add(row.getLong("currency"));
				currencyIds.add(row.getLong("basecurrency"));
			}

			// Loads amount and price precision for the collected currencies, keyed by id, for
			// rounding in the loop below.
			Map<Object, DynamicObject> currencys = BusinessDataServiceHelper.loadFromCache("bd_currency", "id,amtprecision,priceprecision", new QFilter[] { new QFilter("id", "in", currencyIds) });

			// 采购入库单原始分录数据集
			String orderByConditon = "id desc," + entryName + ".id";
			// The default order is newest bill first; with business-date ordering it is oldest
			// business time first. Entry id orders rows within a bill in both cases.
			if (this.context.isOrderByBizDate()) {
				orderByConditon = "biztime asc," + entryName + ".id";
			}
			// Filtering on both bill ids and entry ids limits the result to the entries present in
			// the input, not every entry of those bills.
			DataSet imPurinBillDataSet = QueryServiceHelper.queryDataSet("PurinSelectMatchBillHandler", matchObjectKey, String.join(",", getImPurinBillFields()), new QFilter[] {
					new QFilter("id", "in", billIds), new QFilter(entryName + ".id", "in", entryIds) }, orderByConditon);
			// 公共匹配查询条件
			QFilter commonMatchRecordFilter = new QFilter(matchEntryKey + ".billid_" + suffix, "in", billIds);
			commonMatchRecordFilter.and(new QFilter(matchEntryKey + ".billentryid_" + suffix, "in", entryIds));
			// When a match record id is set and nonzero, that record is excluded, so its own
			// quantities are not counted as already matched.
			if(!ObjectUtils.isEmpty(this.context.getMatchRecordId()) && this.context.getMatchRecordId() != 0) {
				commonMatchRecordFilter.and(new QFilter("id", "!=", this.context.getMatchRecordId()));
			}
			DataSet matchRecordDataSet = QueryServiceHelper.queryDataSet("PurinSelectMatchBillHandler", InvoiceMatchConst.ENTITY(), String.join(",", getMatchRecordFields(suffix)), new QFilter[] { commonMatchRecordFilter }, "id");
			
			DataSet unMatchdataSet = null;
			// With no other match records, the unmatched quantities are simply the unverified
			// quantities.
			if(matchRecordDataSet.isEmpty()) {
				unMatchdataSet = imPurinBillDataSet.addFields(new String[] { "unverifyqty", "unverifybaseqty" }, new String[] {"unmatchqty", "unmatchbaseqty" });
			} else {
				// 过滤已审核应付单带出的匹配记录后，计算筛选分录中未匹配的数量
				DataSet matchRecordDataSetCopy = matchRecordDataSet.copy();
				// A finapbillid of 0 means no payable bill is linked, so it is not collected and
				// those records survive the audit filter below.
				Set<Long> finApbillIds = new HashSet<>(2);
				for(Row row : matchRecordDataSetCopy) {
					long finApBillId = row.getLong("finapbillid");
					if(finApBillId != 0) {
						finApbillIds.add(finApBillId);
					}
				}
				
				// 过滤已审核应付单数据
				DynamicObjectCollection finApBillDataSet = QueryServiceHelper.query("ap_finapbill", "id", new QFilter[] { new QFilter("id", "in", finApbillIds), new QFilter("billstatus", "=", "C") });
				Set<Long> auditApBillIds = finApBillDataSet.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
				// Records linked to audited payable bills are dropped, so their quantities are not
				// subtracted from the unverified quantity.
				matchRecordDataSet = matchRecordDataSet.filter(new FilterFunction() {
					public boolean test(Row row) {
						// 匹配记录带出的应付单不在已审核的应付单集合中保留
						return !auditApBillIds.contains(row.getLong("finapbillid"));
					}
				});
				
				// 聚合
				matchRecordDataSet = matchRecordDataSet.groupBy(new String[] { "billentryid" })
						.sum("curmatchqty").sum("curmatchbaseqty").finish();

				// 左连接，保留没有匹配记录的分录
				DataSet tempDataSet = imPurinBillDataSet.leftJoin(matchRecordDataSet).on("billentryid", "billentryid")
						.select(imPurinBillDataSet.getRowMeta().getFieldNames(), new String[] {"curmatchqty", "curmatchbaseqty" }).finish();
				// Entries with no remaining match record get null matched sums, so these
				// expressions can be null; the loop falls back to the unverified values. Example:
				// unverified 10, records of 4 and 3 give unmatched 3.
				unMatchdataSet = tempDataSet.addFields(new String[] { "unverifyqty - curmatchqty", "unverifybaseqty - curmatchbaseqty" }, new String[] {"unmatchqty", "unmatchbaseqty" });
			}

			// The result schema is the entry id plus eight unmatched values; each rowData index
			// below must match these positions.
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

			DataSetBuilder dataSetBuilder = Algo.create("ap.invoicematch.selectpurin").createDataSetBuilder(new RowMeta(fields));

			for (Row row : unMatchdataSet) {
				Object[] rowData = new Object[9];
				rowData[0] = row.getLong("billentryid");

				// The null fallback covers left-joined entries without any match record.
				BigDecimal unmatchQty = row.getBigDecimal("unmatchqty") == null ? row.getBigDecimal("unverifyqty") : row.getBigDecimal("unmatchqty");
				BigDecimal unMatchBaseQty = row.getBigDecimal("unmatchbaseqty") == null ? row.getBigDecimal("unverifybaseqty") : row.getBigDecimal("unmatchbaseqty");

				// Rows with zero unmatched quantity are dropped unless the context asks for zero
				// rows; negative values are kept.
				if (unmatchQty.compareTo(BigDecimal.ZERO) == 0 && !needZeroData) {
					continue;
				}

				rowData[1] = unmatchQty;
				rowData[2] = unMatchBaseQty;

				BigDecimal quantity = row.getBigDecimal("quantity");
				// When the whole entry quantity is still unmatched, the stored entry amounts are
				// reused unchanged, so no recomputation or rounding is applied.
				if (quantity.compareTo(unmatchQty) == 0) {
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
					// The percentage becomes an exact fraction, e.g. 13 becomes 0.13.
					BigDecimal taxRate = row.getBigDecimal("taxrate").divide(BigDecimal.valueOf(100L));

					// Settlement-currency precision rounds the settlement amounts and tax; the
					// precision of the currency column rounds the local amounts.
					DynamicObject currency = currencys.get(row.get("settlecurrency"));
					int pecision = currency.getInt("amtprecision");
					int pricePrecision = currency.getInt("priceprecision");
					DynamicObject baseCurrency = currencys.get(row.get("currency"));
					int basePecision = baseCurrency.getInt("amtprecision");

					boolean isPresent = row.getBoolean("ispresent");
					String discountMode = row.getString("discountmode");
					BigDecimal unMatchAmt;
					// 赠品行，未匹配金额为0
					if (isPresent) {
						unMatchAmt = BigDecimal.ZERO;
					} else {
						// The calculator receives the unmatched quantity as the quantity to price,
						// plus price, tax-included price, discount data, both precisions and the
						// fractional tax rate.
						CalCurMatchAmtParam param = new CalCurMatchAmtParam();
						param.setPrice(price);
						param.setActPrice(actPrice);
						param.setCurMatchQty(unmatchQty);
						param.setDiscountMode(discountMode);
						param.setDiscountAmt(row.getBigDecimal("discountamt"));
						param.setPrecision(pecision);
						param.setPricePrecision(pricePrecision);
						param.setTaxRate(taxRate);
						param.setDiscountRate(row.getBigDecimal("discountrate"));
						InvoiceMatchCurMatchAmtCalculator calculator = new InvoiceMatchCurMatchAmtCalculator(param);
						unMatchAmt = calculator.calculate();
					}
					// Tax is the amount times the rate, rounded half-up to settlement precision.
					// For example, 100.00 at 0.13 gives 13.00 and a total of 113.00.
					BigDecimal unMatchTax = unMatchAmt.multiply(taxRate).setScale(pecision, RoundingMode.HALF_UP);
					BigDecimal unMatchTotalAmt = unMatchAmt.add(unMatchTax);

					rowData[3] = unMatchAmt;
					rowData[5] = unMatchTax;
					rowData[7] = unMatchTotalAmt;
					
					BigDecimal unMatchLocalAmt;
					BigDecimal unMatchLocalTax;
					BigDecimal unMatchLocalTotalAmt;
					
					// When quotation is "1", local values are settlement values divided by the
					// rate; a zero rate is treated as 1 so the division cannot fail. For example,
					// 113.00 / 6.5 at precision 2 gives 17.38.
					if ("1".equals(quotation)) {
						if(exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
							exchangeRate = new BigDecimal(1);
						}
						unMatchLocalAmt =  unMatchAmt.divide(exchangeRate, basePecision, RoundingMode.HALF_UP);
						unMatchLocalTax =  unMatchTax.divide(exchangeRate, basePecision, RoundingMode.HALF_UP);
						unMatchLocalTotalAmt =  unMatchTotalAmt.divide(exchangeRate, basePecision, RoundingMode.HALF_UP);
					} else {
						// For any other quotation, local values are settlement values times the
						// rate, rounded half-up to base precision. For example, 113.00 × 7 gives
						// 791.00.
						unMatchLocalAmt =  unMatchAmt.multiply(exchangeRate).setScale(basePecision, RoundingMode.HALF_UP);
						unMatchLocalTax =  unMatchTax.multiply(exchangeRate).setScale(basePecision, RoundingMode.HALF_UP);
						unMatchLocalTotalAmt =  unMatchTotalAmt.multiply(exchangeRate).setScale(basePecision, RoundingMode.HALF_UP);
					}
					rowData[4] = unMatchLocalAmt;
					rowData[6] = unMatchLocalTax;
					rowData[8] = unMatchLocalTotalAmt;
				}
				dataSetBuilder.append(rowData);
			}

			DataSet resultDataSet = dataSetBuilder.build();

			// The left join starts from the computed rows, so entries skipped for zero quantity
			// are absent from the output. Every kept row gains all the original input columns from
			// the copy.
			resultDataSet = resultDataSet.leftJoin(finalDataSet).on("billentryid", "billentryid")
					.select(new String[] { "unmatchqty", "unmatchbaseqty", "unmatchamt", "unmatchlocalamt", "unmatchtax", "unmatchlocaltax", "unmatchtotalamt", "unmatchlocaltotalamt" }, finalDataSet.getRowMeta().getFieldNames())
					.finish();

			return resultDataSet;
		} catch (RuntimeException e) {
			// The copy is released on failure and the exception is rethrown unchanged.
			finalDataSet.close();
			throw e;
		}
	}
	
	/**
	 * Lists the inbound entry columns to query; the aliases are the names fieldHandle reads from
	 * each row and joins on.
	 */
	private List<String> getImPurinBillFields() {
		List<String> fields = new ArrayList<>(10);
		fields.add("exchangerate");//汇率
		fields.add("quotation");//报价方式
		fields.add("settlecurrency");//结算币
		fields.add("currency");//本位币
		fields.add("biztime as bizdate");//业务日期
		fields.add("billentry.id as billentryid");//分录id
		fields.add("billentry.qty as quantity");//数量
		fields.add("billentry.price as price");//单价
		fields.add("billentry.taxrate as taxrate");//税率
		fields.add("billentry.amount as amount");//金额（结算币）
		fields.add("billentry.curamount as amountbase");//金额（本位币）
		fields.add("billentry.taxamount as tax");//税额（结算币）
		fields.add("billentry.curtaxamount as taxbase");//税额（本位币）
		fields.add("billentry.amountandtax as pricetaxtotal");//价税合计（结算币）
		fields.add("billentry.curamountandtax as pricetaxtotalbase");//价税合计（本位币）
		fields.add("billentry.unverifyqty as unverifyqty");//未匹配数量
		fields.add("billentry.unverifybaseqty as unverifybaseqty");//未匹配基本数量
		fields.add("billentry.ispresent as ispresent");//是否赠品
		fields.add("billentry.actualprice as actprice");//含税实价
		fields.add("billentry.discounttype as discountmode");//折扣类型
		fields.add("billentry.discountrate as discountrate");//折扣率
		fields.add("billentry.discountamount as discountamt");//折扣金额
		
		

		return fields;
	}

	/**
	 * Lists the match-entry columns to query. The suffix picks the suffixed field names, which are
	 * aliased to plain names so grouping and joining use the same keys as the inbound data.
	 */
	private List<String> getMatchRecordFields(String suffix) {
		String matchEntryKey = this.context.getMatchEntryKey();
		List<String> fields = new ArrayList<>(5);
		fields.add(matchEntryKey + ".billentryid_" + suffix + " as billentryid");
		fields.add(matchEntryKey + ".curmatchqty_" + suffix + " as curmatchqty");
		fields.add(matchEntryKey + ".curmatchbaseqty_" + suffix + " as curmatchbaseqty");
		//用于过滤已审核的应付单带出的匹配明细
		fields.add(matchEntryKey + ".finapbillid_" + suffix + " as finapbillid");
		return fields;
	}
	
}
