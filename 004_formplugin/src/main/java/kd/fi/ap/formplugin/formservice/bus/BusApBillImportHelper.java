/*
 * Validates and fills payable bill rows during a spreadsheet or API import, in two passes per row.
 * Before the row reaches the model, beforeImportData strips fields the import may not set and
 * checks required currency, price or amount per entry mode, deduction rate and discount ranges.
 * The update-import field lists are used only when the row is an existing bill that has a source
 * bill id. After the row is in the model, afterImportData checks the organisation's setup and
 * fills currency, rate and dates. It then recomputes every entry's amounts with the price
 * calculators, sums them into header totals and reworks expense allocation rows. Per-organisation
 * setup and unit conversion rates are cached on the helper, so they are shared by all rows of one
 * import.
 */
package kd.fi.ap.formplugin.formservice.bus;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.enums.DiscountModeEnum;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.QuotationHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.impt.AbstractBillImport;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.MaterialRow;

/**
 * @description 导入帮助类
 */

public class BusApBillImportHelper extends AbstractBillImport {
	/**
	 * Header keys removed from source rows for new bills, or when the row has no source bill id.
	 */
	private final List<String> headFields;
	private final List<String> entryFields;
	private final List<String> allocationEntryFields;
	/**
	 * Header keys removed on update imports that carry a source bill id; headRemoveUpFields
	 * appends headFields, so this list contains all of them.
	 */
	private final List<String> headUpdFields;
	private final List<String> entryUpdFields;
	private final List<String> allocationEntryUpdFields;
	/**
	 * Unit conversion rates keyed "material_source_target"; a null lookup result is stored too,
	 * but since get then returns null, that lookup runs again next time.
	 */
	private Map<String, BigDecimal> convertRateMap = new HashMap<>(8);
	private static Log logger = LogFactory.getLog(BusApBillImportHelper.class);
	/**
	 * Created on first use by getQuotationHelper and then reused for every row.
	 */
	private QuotationHelper quotationHelper;


	/**
	 * Order matters here: headRemoveUpFields and entryRemoveUpFields call addAll on headFields and
	 * entryFields, so those two must be built first; ArrayList.addAll throws NullPointerException
	 * on a null argument.
	 */
	public BusApBillImportHelper(IDataModel model, IPageCache pageCache) {
		this.model = model;
		this.pageCache = pageCache;
		headFields = headRemoveFields();
		entryFields = entryRemoveFields();
		allocationEntryFields = allocationEntryRemoveFields();

		headUpdFields = headRemoveUpFields();
		entryUpdFields = entryRemoveUpFields();
		allocationEntryUpdFields = allocationEntryUpdRemoveFields();
	}

	/**
	 * Adds nothing; delegates to the base import class.
	 */
	@Override
	public void initImportData(InitImportDataEventArgs e) {
		super.initImportData(e);
	}

	/**
	 * Runs on the raw source map before it is written to the model, so removals here stop those
	 * values from ever being imported.
	 */
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
	    super.beforeImportData(e);
		// Requests whose client URL contains "appendentryrows" skip all stripping and checks.
		String url = RequestContext.get().getClientUrl();
		if (!ObjectUtils.isEmpty(url) && url.contains("appendentryrows")) {
			return;
		}
		Map<String, Object> sourceData = e.getSourceData();
		// Import type "overridenew" or no type: the row is new only when it has no "_pkid_"; type
		// "new": always new; any other type: treated as an update.
		boolean isNew = false;
		String importType = (String)e.getOption().get("importtype");
		if("overridenew".equals(importType) || importType == null) {
			isNew = ObjectUtils.isEmpty(sourceData.get("_pkid_"));
		}else if("new".equals(importType)){
			isNew = true;
		}

		// The row's own flag wins when given; otherwise the model's current value is used, and the
		// value is cast straight to boolean.
		boolean includeTax;
        if (sourceData.containsKey("isincludetax") && !ObjectUtils.isEmpty(sourceData.get("isincludetax"))) {
            includeTax = (boolean) sourceData.get("isincludetax");
        } else {
            includeTax = (boolean) model.getValue("isincludetax");
        }
		boolean ispricetotal;
        if (sourceData.containsKey("ispricetotal") && !ObjectUtils.isEmpty(sourceData.get("ispricetotal"))) {
            ispricetotal = (boolean) sourceData.get("ispricetotal");
        } else {
            ispricetotal = (boolean) model.getValue("ispricetotal");
        }

        // 剔除不允许导入的表头字段，更新导入时剔除不允许更新的字段
		if (isNew || EmptyUtils.isEmpty(sourceData.get("sourcebillid"))) {
			// The update list applies only when the row is not new and has a source bill id; an
			// update without a source bill id still uses the shorter new-bill list.
			removeNoAssignField(sourceData, headFields);
		} else {
			removeNoAssignField(sourceData, headUpdFields);
		}
		// 新增时必录字段
        if (isNew) {
            // Settlement currency is required only for new rows; afterImportData checks the
            // model's currency for every row.
            checkNull("currency", ResManager.loadKDString("结算币", "BusApBillImportHelper_12", "fi-ap-formplugin"), sourceData);
        }

		// "planentity" is dropped for every row, new or updated.
		removeNoAssignField(sourceData, new String[]{"planentity"});
		List<Object> entryList = null;
		if (sourceData.get("entry") != null) {
			entryList = (List<Object>) sourceData.get("entry");
		}
		if (entryList != null) {
			for (int i = 0; i < entryList.size(); i++) {
				Map<String, Object> entry = (Map<String, Object>) entryList.get(i);
				// The deduction check runs on the raw entry before any of its fields are stripped.
				checkDeducRate(entry, i);
				boolean ispresent = false;
				if (entry.get("e_ispresent") != null) {
					ispresent = (boolean) entry.get("e_ispresent");
				}
				// 剔除不允许导入的单据体字段，更新导入时剔除不允许更新的字段
				if (isNew || EmptyUtils.isEmpty(sourceData.get("sourcebillid"))) {
					removeNoAssignField(entry, entryFields);
				} else {
					removeNoAssignField(entry, entryUpdFields);
				}
				// The fields this checks (unit prices, amount, price-tax total) are in neither
				// entry removal list, so stripping first does not hide them.
				checkPriceandAmount(ispresent, includeTax, ispricetotal, entry, i);
				// 把子分录数据清了
				removeNoAssignField(entry, new String[]{"subentryentity"});
				// Runs last on each entry and throws on the first row whose discount rate is out
				// of range, which aborts the whole row.
				checkDiscountMode(includeTax, entry, i);
			}
		}
		List<Object> allocationentryList = null;
		if (sourceData.get("allocationentry") != null) {
			allocationentryList = (List<Object>) sourceData.get("allocationentry");
		}
		if (allocationentryList != null) {
			for (int i = 0; i < allocationentryList.size(); i++) {
				// Allocation rows are only stripped here, not validated; their amounts are
				// recomputed in setCalculatorAmt.
				Map allocationEntry = (Map) allocationentryList.get(i);
				if (isNew || EmptyUtils.isEmpty(sourceData.get("sourcebillid"))) {
					removeNoAssignField(allocationEntry, allocationEntryFields);
				} else {
					removeNoAssignField(allocationEntry, allocationEntryUpdFields);
				}
			}
		}
		// 更新导入时不处理含税标志，直接删除
		if (!isNew && !EmptyUtils.isEmpty(sourceData.get("sourcebillid"))) {
			// includeTax was already read from the source above, so price checks still used the
			// imported flag even though it is not written on update.
			removeNoAssignField(sourceData, new String[]{"isincludetax"});
		}
	}

	/**
	 * Runs after the source row is in the model; throws KDBizException to reject the row, and
	 * returns early without changes when there is no organisation.
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
	    super.afterImportData(e);
		Map<String, Object> sourceData = e.getSourceData();
		// Same "appendentryrows" skip as beforeImportData, checked after the base class has run.
		String url = RequestContext.get().getClientUrl();
		if (!ObjectUtils.isEmpty(url) && url.contains("appendentryrows")) {
			return;
		}
		Map<String, Object> opMap = e.getOption();
		String type = (String) opMap.get("importtype");
		// Same new-or-update rule as beforeImportData; here it only decides whether billsrctype is
		// set.
		boolean isNew = false;
		if("overridenew".equals(type) || type == null) {
			isNew = ObjectUtils.isEmpty(sourceData.get("_pkid_"));
		}else if("new".equals(type)){
			isNew = true;
		}

		//组织为空时不处理
		DynamicObject org = (DynamicObject) model.getValue("org");
		if (ObjectUtils.isEmpty(org)) {
			return;
		}
		// The organisation key must be a Long, since it is cast before being used as the cache
		// key.
		Long orgPk = (Long) org.getPkValue();
		//初始化帮助类
		init = (InitHelper) initMap.get(orgPk);
		if (ObjectUtils.isEmpty(init)) {
			init = new InitHelper(orgPk, "ap_init");
			initMap.put(orgPk, init);
		}
		//校验组织初始化设置
		if (ObjectUtils.isEmpty(init.getInit())) {
			//请维护组织“%s”的初始化设置
			throw  new KDBizException(String
					.format(ResManager.loadKDString("请维护组织“%s”的初始化设置。", "BusApBillImportHelper_0", "fi-ap-formplugin"),
							org.getString("name")));
		}
		// Setup and book date checks run before any model value is written, so a failing row
		// leaves the model untouched by this method.
		init.checkInit();
		BookDateHelper.checkBookDate(model, false, cacheDateMap, init);

		// Checked for every row, not only new ones, because setCalculatorAmt reads the currency's
		// precision.
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		if (ObjectUtils.isEmpty(currency)) {
			throw  new KDBizException(ResManager.loadKDString("“结算币”不能为空。", "BusApBillImportHelper_13", "fi-ap-formplugin"));
		}

        //合同履约成本和代垫标识不能同时打开
		costsAndPrePaidNotBothTrue();

		// Must come before setCalculatorAmt: it sets basecurrency, which getLocalPrecision reads,
		// and the exchange rate and quotation used for local amounts.
		createByInit();

		setCalculatorAmt(model, type, sourceData);

		// billsrctype is stripped from the source header in beforeImportData, so it is set only
		// here and only for new bills.
		if(isNew)
			model.setValue("billsrctype","1");
	}

	//懒加载汇率帮助类
	private QuotationHelper getQuotationHelper() {
		if (quotationHelper == null) {
			quotationHelper = new QuotationHelper();
		}
		return quotationHelper;
	}

	/**
	 * Walks every entry row in order: fills material-derived fields and deduction rate, fixes
	 * discount fields, recomputes row amounts, then adds them into header totals and rewrites
	 * expense allocation rows.
	 */
	private void setCalculatorAmt(IDataModel m, String type, Map<String, Object> sourceData) {

		// Header totals start at zero and are rebuilt from the rows, so the header always matches
		// the recomputed entries.
		int count = m.getEntryEntity("entry").size();

		//表头金额
		BigDecimal recamount = BigDecimal.ZERO;//应付金额
		BigDecimal reclocalamt = BigDecimal.ZERO;//本位币金额
		BigDecimal amount = BigDecimal.ZERO;//未税金额
		BigDecimal localamt = BigDecimal.ZERO;//未税本位币金额
		BigDecimal tax = BigDecimal.ZERO;//税额
		BigDecimal taxlocamt = BigDecimal.ZERO;//税额本位币金额
		BigDecimal invoicedamt = BigDecimal.ZERO;//已匹发票金额
		BigDecimal invoicedlocamt = BigDecimal.ZERO;//已匹发票本位币金额
		BigDecimal uninvoicedamt = BigDecimal.ZERO;//未匹发票金额
		BigDecimal uninvoicedlocamt = BigDecimal.ZERO;//未匹发票本位币金额
		BigDecimal unwoffamt = BigDecimal.ZERO;//未核销金额
		BigDecimal unwofflocamt = BigDecimal.ZERO;//未核销本位币金额
		boolean includeTax = (boolean) m.getValue("isincludetax");
		boolean ispricetotal = (boolean) m.getValue("ispricetotal");

		DynamicObject currency = (DynamicObject) m.getValue("currency");
		// Row amounts round to the settlement currency's amount precision; local amounts round to
		// the base currency's (default 2).
		int precision = currency.getInt("amtprecision");
		int localprecision = getLocalPrecision();
		String quotation = (String) m.getValue("quotation");
		BigDecimal rate = (BigDecimal) m.getValue("exchangerate");
		// 报价方式为1且汇率为0时改用报价方式0，避免除以0
		if("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO)==0) quotation = "0";

		//获取物料关联信息
		Map<String, MaterialRow> rowMap = new HashMap<>(8);//获取不同单位+物料的转换率
		MaterialRow row;
		for (int i = 0; i < count; i++) {

			//物料为一个空行的情况
			DynamicObject material = (DynamicObject) m.getValue("e_material", i);
			// Rows without a material skip this block but still go through discount handling,
			// amount calculation and summing.
			if (!ObjectUtils.isEmpty(material)) {
			    // 引入基础资料规格型号
				m.setValue("e_spectype", material.getString("modelnum"), i);

                // 抵扣率处理
                BigDecimal decRate =  (BigDecimal) m.getValue("deductiblerate", i);
                boolean isFarm = (boolean) m.getValue("e_farmproducts", i);
                boolean farmProducts = material.getBoolean("farmproducts");
                // A zero rate is filled from the material's deductible rate when the material is a
                // farm product, else from the row's tax rate; the row's farm flag is overwritten
                // from the material only when the row was not marked farm; a farm row with a
                // nonzero rate is left as is.
                if(!isFarm && decRate.compareTo(BigDecimal.ZERO ) == 0){
                    // 分录非农产品且无抵扣率
                    BigDecimal deRate = farmProducts ? material.getBigDecimal("deductiblerate") :
                            (BigDecimal) m.getValue("e_taxrate", i);
                    m.setValue("deductiblerate", deRate, i);
                    m.setValue("e_farmproducts", farmProducts, i);
                } else if (!isFarm && decRate.compareTo(BigDecimal.ZERO ) != 0 ){
                    // 分录非农产品且有抵扣率
                    m.setValue("e_farmproducts", farmProducts, i);
                } else if (isFarm && decRate.compareTo(BigDecimal.ZERO ) == 0){
                    // 分录为农产品且无抵扣率
                    BigDecimal deRate = farmProducts ? material.getBigDecimal("deductiblerate") :
                            (BigDecimal) m.getValue("e_taxrate", i);
                    m.setValue("deductiblerate", deRate, i);
                }

				//获取基本单位的转换率
				DynamicObject baseunit = material.getDynamicObject("baseunit");
				// Every row with a material needs a base unit; otherwise the row is rejected.
				if (baseunit == null) {
					//请维护“%s”物料的基本单位。
					throw  new KDBizException(String.format(
							ResManager.loadKDString("请维护“%s”物料的基本单位。", "BusApBillImportHelper_10", "fi-ap-formplugin"),
							material.getString("name")));
				}
				Object baseunitPk = baseunit.getPkValue();
				m.setValue("e_baseunit", baseunitPk, i);
				//未录入计量单位则设为基本单位
				if (ObjectUtils.isEmpty(m.getValue("e_measureunit", i))) {
					m.setValue("e_measureunit", baseunitPk, i);
				}
				DynamicObject measureUnit = (DynamicObject) m.getValue("e_measureunit", i);
				//填充基础信息
				long materialID = (long) material.getPkValue();
				long measureUnitID = (long) measureUnit.getPkValue();
				// Example: material 1001 in unit 2002 gives key "1001-2002".
				String key = materialID + "-" + measureUnitID;
				if (!rowMap.containsKey(key)) {
					//计算转换率
					row = buildMaterialRow(material, baseunit, measureUnitID);
					rowMap.put(key, row);
				} else {
					row = rowMap.get(key);
				}
				// Rewrites spec type, base unit and measure unit from the cached row, and fills
				// the tax rate id only when the entry has none.
				setMaterialRow(m, row, i);

				BigDecimal quantity = (BigDecimal) m.getValue("e_quantity", i);
				// Base quantity comes from the entered quantity and the measure-to-base
				// coefficient, defaulting to 1 when no conversion rate is found.
				m.setValue("e_baseunitqty", UnitConvertHelper.getBaseunitqty(quantity, row.getUnitCoefficient(), baseunit), i);
				//如果分录上没有税率ID，则从物料上读税率ID
				if (ObjectUtils.isEmpty(m.getValue("taxrateid", i))) {
					if (material.getDynamicObject("taxrate") != null) {
						Object taxrateId = material.getDynamicObject("taxrate").getPkValue();
						m.setValue("taxrateid", taxrateId, i);
					}
				}
			}

			//如果是赠品
			Boolean isPresent = (Boolean) model.getValue("e_ispresent", i);
			// 赠品行根据单价设置折扣方式
			if (isPresent) {
				BigDecimal rice = (BigDecimal) m.getValue("e_unitprice", i);
				BigDecimal priceTax = (BigDecimal) m.getValue("e_taxunitprice", i);
				// 当单价和含税单价都为0的时候，折扣类型等于NULL
				if (BigDecimal.ZERO.compareTo(rice) == 0 && BigDecimal.ZERO.compareTo(priceTax) == 0) {
					m.setValue("e_discountmode", "NULL", i);
					m.setValue("e_discountrate", BigDecimal.ZERO, i);
				} else {
					m.setValue("e_discountmode", "PERCENT", i);
					m.setValue("e_discountrate", new BigDecimal(100), i);
				}
			}

			//税率为空时取税率ID上的税率
			DynamicObject taxrateid = (DynamicObject) m.getValue("taxrateid", i);
			// An entered tax rate is kept; only an empty one is taken from the tax rate record.
			if (!ObjectUtils.isEmpty(taxrateid) && EmptyUtils.isEmpty(m.getValue("e_taxrate", i))) {
				m.setValue("e_taxrate", taxrateid.getBigDecimal("taxrate"), i);
			}
			//折扣率
			Object disCountType = m.getValue("e_discountmode", i);
			BigDecimal disCountAmt = (BigDecimal) m.getValue("e_discountamount", i);
			BigDecimal qty = (BigDecimal) m.getValue("e_quantity", i);
			int pricePrecision = 4;
			// Fixed-total discount with a zero discount amount is treated like no discount, so its
			// rate is zeroed.
			if (DiscountModeEnum.NULL.getValue().equals(m.getValue("e_discountmode", i))
					|| (DiscountModeEnum.TOTAL.getValue().equals(disCountType) && disCountAmt.compareTo(BigDecimal.ZERO) == 0)) {
				m.setValue("e_discountrate", BigDecimal.ZERO, i);
			} else if (DiscountModeEnum.TOTAL.getValue().equals(disCountType) && disCountAmt.compareTo(BigDecimal.ZERO) != 0) {
				//按折扣额和数量计算单位折扣
				pricePrecision = currency.getInt("priceprecision");
				BigDecimal taxRate = (BigDecimal) m.getValue("e_taxrate", i);
				// The tax rate is a percentage, e.g. 13 becomes 0.13; dividing by 100 always ends,
				// so no scale is needed.
				taxRate = taxRate.divide(BigDecimal.valueOf(100L));
				BigDecimal discountRate;
				// Example with amount 100, quantity 3, price precision 2: with tax, 100/3 = 33.33;
				// without tax, 33.3333333333/1.13 = 29.50.
				if(includeTax){
					discountRate = disCountAmt.divide(qty, pricePrecision, RoundingMode.HALF_UP);
				}else {
					discountRate = (disCountAmt.divide(qty, 10, RoundingMode.HALF_UP)).divide(BigDecimal.ONE.add(taxRate),
							pricePrecision, RoundingMode.HALF_UP);
				}
				m.setValue("e_discountrate", discountRate, i);
			}

			//金额的计算
			if (ispricetotal && isPresent) {
				resetEntryPropForPresent(m, includeTax, rate, precision, localprecision, i, quotation);
			} else {
				calculatorEntryAmt(m, includeTax, ispricetotal, rate, precision, localprecision, i, quotation);
			}

			//表头金额赋值
			recamount = recamount.add((BigDecimal) m.getValue("e_pricetaxtotal", i));
			reclocalamt = reclocalamt.add((BigDecimal) m.getValue("e_pricetaxtotalbase", i));
			amount = amount.add((BigDecimal) m.getValue("e_amount", i));
			localamt = localamt.add((BigDecimal) m.getValue("e_localamt", i));
			tax = tax.add((BigDecimal) m.getValue("e_tax", i));
			taxlocamt = taxlocamt.add((BigDecimal) m.getValue("e_taxlocalamt", i));
			invoicedamt = invoicedamt.add((BigDecimal) m.getValue("e_invoicedamt", i));
			invoicedlocamt = invoicedlocamt.add((BigDecimal) m.getValue("e_invoicedlocamt", i));
			uninvoicedamt = uninvoicedamt.add((BigDecimal) m.getValue("e_uninvoicedamt", i));
			uninvoicedlocamt = uninvoicedlocamt.add((BigDecimal) m.getValue("e_uninvoicedlocamt", i));
			unwoffamt = unwoffamt.add((BigDecimal) m.getValue("e_unwoffamt", i));
			unwofflocamt = unwofflocamt.add((BigDecimal) m.getValue("e_unwofflocamt", i));


		}
		m.setValue("pricetaxtotal", recamount);
		m.setValue("pricetaxtotalbase", reclocalamt);
		m.setValue("amount", amount);
		m.setValue("localamt", localamt);
		m.setValue("tax", tax);
		m.setValue("taxlocamt", taxlocamt);
		m.setValue("invoicedamt", invoicedamt);
		m.setValue("invoicedlocamt", invoicedlocamt);
		m.setValue("uninvoicedamt", uninvoicedamt);
		m.setValue("uninvoicedlocamt", uninvoicedlocamt);
		m.setValue("unwoffamt", unwoffamt);
		m.setValue("unwofflocamt", unwofflocamt);
		// The unwritten-off header amounts start equal to the full untaxed amount, local amount
		// and tax.
		m.setValue("unwoffnotaxamt",amount);
		m.setValue("unwoffnotaxlocamt",localamt);
		m.setValue("unwofftax",tax);
		m.setValue("unwofftaxlocal",taxlocamt);

		//费用分摊：非WebAPI导入时按未税金额重算分摊比例和金额
		boolean isWebAPI = type == null;
		if (!isWebAPI) {
			JSONArray allocationEntry = (JSONArray) sourceData.get("allocationentry");
			// Requires expense allocation on, at least one source allocation row, and a nonzero
			// untaxed total, since that total is the divisor below.
			if ((boolean) m.getValue("isexpensealloc") && EmptyUtils.isNotEmpty(allocationEntry)
					&& amount.compareTo(BigDecimal.ZERO) != 0) {
				logger.info("暂估应付引入校验,费用分摊");
				for (int i = 0; i < allocationEntry.size(); i++) {
					JSONObject row1 = (JSONObject) allocationEntry.get(i);
					// Model allocation row i is assumed to match source allocation row i.
					BigDecimal allocationper = (BigDecimal) m.getValue("a_allocationper", i);
					BigDecimal allocationamt = (BigDecimal) m.getValue("a_allocationamt", i);
					logger.info(String.format("暂估应付引入校验,费用分摊,比例%s,金额%s", allocationper, allocationamt));
                    // No percentage in the source row: the ratio comes from the allocation amount.
                    // Example: model percent "50.00" (2 decimals), amount 300, total 1000 gives
                    // 0.3000, then amount 300.0000, percent 30.0000 and local amount of localamt ×
                    // 0.3000.
                    if(row1.get("a_allocationper") == null){
                        String key = allocationper.toPlainString();
                        if(key.contains(".")){
                            int cont = key.length() - key.indexOf('.') - 1;
                            allocationper = allocationamt.divide(amount, cont + 2, BigDecimal.ROUND_HALF_UP);
                        } else{
                            // With no decimal point in the percentage, the ratio keeps the
                            // allocation amount's scale.
                            allocationper = allocationamt.divide(amount, BigDecimal.ROUND_HALF_UP);
                        }
                        allocationamt = amount.multiply(allocationper);
                        BigDecimal alocalamt = localamt.multiply(allocationper);
                        allocationper = allocationper.multiply(new BigDecimal(100));
                        m.setValue("a_allocationper", allocationper, i);
                        m.setValue("a_allocationamt", allocationamt, i);
                        m.setValue("a_localamt", alocalamt, i);
                    } else {
                        // A given percentage drives the amount, e.g. 25 with a total of 1000 gives
                        // 250; dividing by 100 always ends.
                        allocationamt = amount.multiply(allocationper.divide(new BigDecimal(100)));
                        BigDecimal alocalamt = localamt.multiply(allocationper.divide(new BigDecimal(100)));
                        m.setValue("a_allocationamt", allocationamt, i);
                        m.setValue("a_localamt", alocalamt, i);
                    }

				}
			}
		}

	}


	/**
	 * Gift row in total-entry mode: copies quantity to the open quantities, sets both unit prices
	 * to the entered one, zeroes every amount, and books the full value as the discount. Example:
	 * price 10, quantity 3, precision 2 gives discount 30.00; quotation "0" with rate 7 gives a
	 * local discount of 210.00; otherwise 30.00/7 gives 4.29 at local precision 2.
	 */
	private void resetEntryPropForPresent(IDataModel m, boolean includeTax, BigDecimal rate, int precision, int localprecision, int i, String quotation) {
		BigDecimal quantity = (BigDecimal) m.getValue("e_quantity", i);
		m.setValue("e_uninvoicedqty", quantity, i);
		m.setValue("e_unwoffqty", quantity, i);
		BigDecimal price;
		if (includeTax) {
			price = (BigDecimal) m.getValue("e_taxunitprice", i);
			// With tax, the tax unit price is the source; without tax, the plain unit price is;
			// both then carry the same value, since the gift has no tax.
			m.setValue("e_unitprice", price, i);
		} else {
			price = (BigDecimal) m.getValue("e_unitprice", i);
			m.setValue("e_taxunitprice", price, i);
		}
		m.setValue("e_actunitprice", price, i);
		m.setValue("e_acttaxunitprice", price, i);

		//应付相关各种金额
		m.setValue("e_amount", BigDecimal.ZERO, i);
		m.setValue("e_localamt", BigDecimal.ZERO, i);
		m.setValue("e_tax", BigDecimal.ZERO, i);
		m.setValue("e_taxlocalamt", BigDecimal.ZERO, i);
		m.setValue("e_pricetaxtotal", BigDecimal.ZERO, i);
		m.setValue("e_pricetaxtotalbase", BigDecimal.ZERO, i);
		m.setValue("e_uninvoicedamt", BigDecimal.ZERO, i);
		m.setValue("e_uninvoicedlocamt", BigDecimal.ZERO, i);
		m.setValue("e_unwoffamt", BigDecimal.ZERO, i);
		m.setValue("e_unwofflocamt", BigDecimal.ZERO, i);
		m.setValue("e_unwoffnotaxamt", BigDecimal.ZERO, i);
		m.setValue("e_unwoffnotaxlocamt", BigDecimal.ZERO, i);
		m.setValue("e_unwofftax", BigDecimal.ZERO, i);
		m.setValue("e_unwofftaxlocal", BigDecimal.ZERO, i);
		m.setValue("e_uninvnotaxamt", BigDecimal.ZERO, i);
		m.setValue("e_uninvnotaxlocalamt", BigDecimal.ZERO, i);


		BigDecimal discountAmout = price.multiply(quantity).setScale(precision, RoundingMode.HALF_UP);
		// The caller turns quotation "1" with a zero rate into "0", so that combination never
		// reaches the division.
		BigDecimal discountLocalAmt = "0".equals(quotation) ?//报价方式为0时乘汇率，否则除以汇率
				discountAmout.multiply(rate).setScale(localprecision, RoundingMode.HALF_UP) :
				discountAmout.divide(rate, localprecision, RoundingMode.HALF_UP);

		m.setValue("e_discountamount", discountAmout, i);
		m.setValue("e_discountlocalamt", discountLocalAmt, i);
	}



	//填充基础信息
	private MaterialRow buildMaterialRow(DynamicObject material, DynamicObject baseunit, long measureUnitID) {
		// Unit coefficient is the measure-to-base conversion rate, or 1 when the lookup returns
		// null; the tax rate id is set only when the material has one.
		MaterialRow row = new MaterialRow();
		row.setMaterialPk((long) material.getPkValue());
        row.setSpecType(material.getString("modelnum"));
		row.setBaseUnitPk(baseunit != null ? (long) baseunit.getPkValue() : measureUnitID);
		row.setMeasureUnitPk(measureUnitID);
		BigDecimal convertRate = getConvertRate(row.getMaterialPk(), row.getMeasureUnitPk(), row.getBaseUnitPk());
		row.setUnitCoefficient(convertRate != null ? convertRate : BigDecimal.ONE);

		DynamicObject taxrate = material.getDynamicObject("taxrate");
		if (!ObjectUtils.isEmpty(taxrate)) {
			row.setTaxRatePk((long) taxrate.getPkValue());
		}
		return row;
	}

	//计算分录金额
	protected void calculatorEntryAmt(IDataModel m, boolean includeTax, boolean isPriceTotal, BigDecimal rate, int precision, int localprecision, int index, String quotation) {
		// Picks one calculator from the two flags, based on the value the user entered: tax unit
		// price, unit price, untaxed amount or price-tax total. The four branches cover every
		// combination, so o is always set. The local calculator then derives base-currency values
		// from the rate and quotation, and resetEntryProp writes all results back.
		Object o = null;
		BigDecimal qty = (BigDecimal) m.getValue("e_quantity", index);
		BigDecimal taxRate = (BigDecimal) m.getValue("e_taxrate", index);
		String discountMode = (String) m.getValue("e_discountmode", index);
		BigDecimal discountRate = (BigDecimal) m.getValue("e_discountrate", index);
		BigDecimal discountAmt = (BigDecimal) m.getValue("e_discountamount", index);
		if (includeTax && !isPriceTotal) {
			BigDecimal taxUnitPrice = (BigDecimal) m.getValue("e_taxunitprice", index);
			o = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
		} else if (!includeTax && !isPriceTotal) {
			BigDecimal unitPrice = (BigDecimal) m.getValue("e_unitprice", index);
			o = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
		} else if (!includeTax && isPriceTotal) {
			BigDecimal amount = (BigDecimal) m.getValue("e_amount", index);
			o = new PriceTotalCalculator(qty, amount, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
		} else if (includeTax && isPriceTotal) {
			BigDecimal priceTaxTotal = (BigDecimal) m.getValue("e_pricetaxtotal", index);
			o = new PriceTaxTotalCalculator(qty, priceTaxTotal, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
		}
		PriceLocalCalculator localCalculator = new PriceLocalCalculator((IPriceCalculate) o, rate, localprecision, quotation);
		localCalculator.calculate();
		resetEntryProp(m, localCalculator, index);
	}

	/**
	 * Besides the calculated prices and amounts, sets every open balance (uninvoiced and
	 * unwritten-off amounts and quantities) to the full row values, so an imported row starts
	 * fully open.
	 */
	private void resetEntryProp(IDataModel m, PriceLocalCalculator localCalculator, int index) {
		// 单价
		m.setValue("e_unitprice", localCalculator.getUnitprice(), index);
		// 含税单价
		m.setValue("e_taxunitprice", localCalculator.getTaxunitprice(), index);
		// 实际单价
		m.setValue("e_actunitprice", localCalculator.getActunitprice(), index);
		// 实际含税单价
		m.setValue("e_acttaxunitprice", localCalculator.getActtaxunitprice(), index);
		// 未税金额
		BigDecimal amount = localCalculator.getAmount();
		m.setValue("e_amount", amount, index);
		// 未税本位币金额
		m.setValue("e_localamt", localCalculator.getAmountlocal(), index);
		// 税额
		m.setValue("e_tax", localCalculator.getTax(), index);
		// 税额本位币金额
		m.setValue("e_taxlocalamt", localCalculator.getTaxlocal(), index);
		// 折扣额
		m.setValue("e_discountamount", localCalculator.getDiscountamount(), index);
		// 折扣额本位币金额
		m.setValue("e_discountlocalamt", localCalculator.getDiscountamountlocal(), index);

		// 应付金额
		BigDecimal recamount = localCalculator.getPricetaxtotal();
		m.setValue("e_pricetaxtotal", recamount, index);
		// 本位币应付金额
		BigDecimal reclocalamt = localCalculator.getPricetaxtotallocal();
		m.setValue("e_pricetaxtotalbase", reclocalamt, index);
		// 未匹发票金额
		m.setValue("e_uninvoicedamt", recamount, index);
		// 未匹发票数量
		m.setValue("e_uninvoicedqty", m.getValue("e_quantity", index), index);
		// 未匹发票本位币金额
		m.setValue("e_uninvoicedlocamt", reclocalamt, index);
		// 未核销数量
		m.setValue("e_unwoffqty", m.getValue("e_quantity", index), index);
		// 未核销金额
		m.setValue("e_unwoffamt", recamount, index);
		// 未核销本位币金额
		m.setValue("e_unwofflocamt", reclocalamt, index);
		// 未核销未税金额
		m.setValue("e_unwoffnotaxamt", amount, index);
		// 未核销未税本位币金额
		m.setValue("e_unwoffnotaxlocamt", localCalculator.getAmountlocal(), index);
		// 未核销税额
		m.setValue("e_unwofftax", localCalculator.getTax(), index);
		// 未核销税额本位币
		m.setValue("e_unwofftaxlocal", localCalculator.getTaxlocal(), index);

		// 未匹配发票未税金额
		m.setValue("e_uninvnotaxamt", amount, index);
		// 未匹配发票未税本位币金额
		m.setValue("e_uninvnotaxlocalamt", localCalculator.getAmountlocal(), index);
	}

	/**
	 * The entry's own tax rate id wins; the material's is used only when the entry has none.
	 */
	private void setMaterialRow(IDataModel m, MaterialRow row, int iRow) {
        m.setValue("e_spectype", row.getSpecType(), iRow);
		// 基本单位
		m.setValue("e_baseunit", row.getBaseUnitPk(), iRow);
		// 计量单位
		m.setValue("e_measureunit", row.getMeasureUnitPk(), iRow);
		// 单位换算率
		m.setValue("e_unitcoefficient", row.getUnitCoefficient(), iRow);
		// 税率
		if (EmptyUtils.isNotEmpty(row.getTaxRatePk()) && EmptyUtils.isEmpty(m.getValue("taxrateid", iRow)))
			m.setValue("taxrateid", row.getTaxRatePk(), iRow);
	}

	/**
	 * Example: with no base currency local amounts round to 2 places; with a base currency of
	 * amount precision 0 they round to whole units.
	 */
	protected int getLocalPrecision() {
		int localPrecision = 2;
		DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
		if (!ObjectUtils.isEmpty(baseCurrency)) {
			localPrecision = baseCurrency.getInt("amtprecision");
		}
		return localPrecision;
	}

	/**
	 * Example key: material 1001, unit 2002 to unit 3003 gives "1001_2002_3003".
	 */
	private BigDecimal getConvertRate(Long materialId, Long srcUnitId, Long desUnitId) {
		String key = materialId + "_" + srcUnitId + "_" + desUnitId;
		BigDecimal value = convertRateMap.get(key);
		if (value != null) {
			return value;
		}
		BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(materialId, srcUnitId, desUnitId);
		convertRateMap.put(key, unitRateConv);
		return unitRateConv;
	}

	/**
	 * Rejects a row that has a deductible amount but no deductible rate; the message shows the row
	 * number counted from 1.
	 */
	private void checkDeducRate(Map<String, Object> entry, int index) {

		BigDecimal deRate = getEntryBigDecimal(entry, "deductiblerate");
		BigDecimal cueDeAmt = getEntryBigDecimal(entry, "curdeductibleamt");
		if (EmptyUtils.isEmpty(deRate) && EmptyUtils.isNotEmpty(cueDeAmt)) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("“单据体”第%s行，可抵扣额有值，可抵扣率无值，请修改。", "BusApBillImportHelper_1", "fi-ap-formplugin"), (index + 1)));
		}
	}

    /**
     * 检查明细-金额
     * @param ispresent
     * @param includetax
     * @param ispricetotal
     * @param entry
     * @param index
     */
	private void checkPriceandAmount(boolean ispresent, boolean includetax, boolean ispricetotal, Map entry, int index) {
		// 如果赠品，则不校验
		if (!ispresent) {
			//非赠品时按录入方式校验对应的单价或金额
			if (includetax && !ispricetotal) {
				//含税单价
				checkEntryNull(
						entry.get("e_taxunitprice"),
						ResManager.loadKDString("含税单价", "BusApBillImportHelper_2", "fi-ap-formplugin"),
						index + 1
				);
			} else if (!includetax && !ispricetotal) {
				//单价
				checkEntryNull(
						entry.get("e_unitprice"),
						ResManager.loadKDString("单价", "BusApBillImportHelper_3", "fi-ap-formplugin"),
						index + 1
				);
			} else if (!includetax && ispricetotal) {
				//金额
				checkEntryNull(
						entry.get("e_amount"),
						ResManager.loadKDString("金额", "BusApBillImportHelper_4", "fi-ap-formplugin"),
						index + 1
				);
			} else if (includetax && ispricetotal) {
				//应付金额
				checkEntryNull(
						entry.get("e_pricetaxtotal"),
						ResManager.loadKDString("应付金额", "BusApBillImportHelper_5", "fi-ap-formplugin"),
						index + 1
				);
			}
		}
	}

	/**
	 * Throws when isNull returns false, that is, when the value holds no usable data; index is
	 * already counted from 1.
	 */
	private void checkEntryNull(Object value, String entryName, int index) {
		boolean isNull = isNull(value);
		if (!isNull) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("“单据体”第%1$s行：请补充“%2$s”。", "BusApBillImportHelper_6", "fi-ap-formplugin"), index,
					entryName
			));
		}
	}

	/**
	 * Returns true when the value holds data: a non-empty String, BigDecimal, Double or Integer,
	 * or a map with a non-empty value under its importprop key, number or name. Any other type,
	 * such as Long or Boolean, returns false.
	 */
	private boolean isNull(Object ob) {
		boolean notNull = false;
		if (!ObjectUtils.isEmpty(ob)) {
			if (ob instanceof Map) {
				Map<String, Object> vData = (Map<String, Object>) ob;
				String importprop = (String) vData.get("importprop");
				// importprop names the key that carries the value, e.g. importprop "number" means
				// vData.get("number") is checked.
				if (StringUtils.isNotEmpty(importprop) && StringUtils.isNotEmpty((String) vData.get(importprop))) {
					notNull = true;
				} else {
					String vNum = (String) vData.get("number");
					String vName = (String) vData.get("name");
					if (!StringUtils.isEmpty(vNum) || !StringUtils.isEmpty(vName)) {
						notNull = true;
					}
				}
			}
			if (ob instanceof String) {
				notNull = true;
			}
			if (ob instanceof BigDecimal) {
				notNull = true;
			}
			if (ob instanceof Double) {
				notNull = true;
			}
			if (ob instanceof Integer) {
				notNull = true;
			}
		}
		return notNull;
	}

	/**
	 * Gift rows and rows missing a mode or rate are skipped. PERCENT must lie in [0,100]; PERUNIT
	 * must lie between 0 and the tax unit price with tax, or the unit price without. Example:
	 * PERUNIT with tax, tax unit price 10 and rate 12 throws. The PERUNIT messages carry no row
	 * number.
	 */
	private void checkDiscountMode(Boolean includetax, Map entry, int index) {
		//如果是赠品，则不校验折扣
		boolean ispresent = false;
		if (entry.get("e_ispresent") != null) {
			ispresent = (boolean) entry.get("e_ispresent");
		}
		if (ispresent) {
			return;
		}

		String discountMode = (String) entry.get("e_discountmode");
		BigDecimal discountRate = getEntryBigDecimal(entry, "e_discountrate");
		if (discountMode == null || discountRate == null) {
			return;
		}
		if (discountMode.equals("PERCENT") && (discountRate.compareTo(BigDecimal.ZERO) < 0 || discountRate.compareTo(new BigDecimal(100)) > 0)) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("“明细”第%d行，“折扣方式”为“折扣率”时，折扣率范围为[0,100]。", "BusApBillImportHelper_7", "fi-ap-formplugin"), (index + 1)));
		} else if (discountMode.equals("PERUNIT")) {
			if (includetax
					&& (discountRate.compareTo(BigDecimal.ZERO) < 0 || discountRate.compareTo(getEntryBigDecimal(entry, "e_taxunitprice")) > 0)) {

				throw new KDBizException(String.format(
						ResManager.loadKDString("录入含税单价时，“单位折扣额”需满足规则：0≤单位折扣额≤含税单价。", "BusApBillImportHelper_8", "fi-ap-formplugin")));
			} else if (!includetax
					&& (discountRate.compareTo(BigDecimal.ZERO) < 0 || discountRate.compareTo(getEntryBigDecimal(entry, "e_unitprice")) > 0)) {

				throw new KDBizException(String.format(
						ResManager.loadKDString("不录入含税单价时，“单位折扣额”需满足规则：0≤单位折扣额≤单价。", "BusApBillImportHelper_9", "fi-ap-formplugin")));
			}
		}
	}

	/**
	 * Fills base currency and defaults the rate and rate table from the organisation's setup, then
	 * checks measure units against materials. Next it sets the exchange rate, and for non-WebAPI
	 * imports it sets the business date and, if empty, the due date.
	 */
	private void createByInit() {
		DynamicObject currency = init.getStandardCurrency();
		model.setValue("basecurrency", currency.getPkValue());
		// A default of 1 only when empty; the currency check below may replace it.
		if (ObjectUtils.isEmpty(model.getValue("exchangerate"))) {
			model.setValue("exchangerate", 1);
		}
		if (ObjectUtils.isEmpty(model.getValue("exratetable"))) {
			model.setValue("exratetable", this.init.getExrateTable().getPkValue());
		}
		// 校验计量单位维度数据是否正确
		FormServiceHelper.checkMeasureUnitRange(model, "entry", "e_material", "e_measureunit");
        // 汇率字段的处理
        DynamicObject srcCurrency = (DynamicObject) model.getValue("currency");
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        if (!ObjectUtils.isEmpty(srcCurrency) && !ObjectUtils.isEmpty(baseCurrency)
                && srcCurrency.getPkValue().equals(baseCurrency.getPkValue())){
            model.setValue("quotation","0");
            model.setValue("exchangerate", BigDecimal.ONE);
        } else {
            // 其余情况按导入规则获取汇率
			getQuotationHelper().getExchangeRate4Import(model);
        }

		// 非WebAPI导入时，业务日期取系统日期与当前期间日期中较晚者，到期日为空时同样赋值
		if (!"true".equals(pageCache.get("isWebApi"))) {
			Date currentDate = init.getCurrentDate();
			if (ObjectUtils.isEmpty(currentDate)) {
				currentDate = init.getStartDate();
			}
			// Later of today and the current period date (start date if none): a period date after
			// today becomes the business date. The business date is always overwritten; the due
			// date only when empty.
			if (new Date().after(currentDate)) {
				model.setValue("bizdate", new Date());
				if (EmptyUtils.isEmpty(model.getValue("duedate")))
					model.setValue("duedate", new Date());
			} else {
				model.setValue("bizdate", currentDate);
				if (EmptyUtils.isEmpty(model.getValue("duedate")))
					model.setValue("duedate", currentDate);
			}
		}
	}

	/**
	 * Each of these is written by setCalculatorAmt, or for billsrctype by afterImportData on new
	 * bills, so imported values are dropped.
	 */
	private final List<String> headRemoveFields() {
		//表头删除字段
		List<String> headFields = new ArrayList<>(15);
		headFields.add("pricetaxtotal");
		headFields.add("pricetaxtotalbase");
		headFields.add("amount");
		headFields.add("localamt");
		headFields.add("tax");
		headFields.add("taxlocamt");
		headFields.add("invoicedamt");
		headFields.add("invoicedlocamt");
		headFields.add("uninvoicedamt");
		headFields.add("uninvoicedlocamt");
		headFields.add("unwoffamt");
		headFields.add("unwofflocamt");
		headFields.add("unwoffnotaxamt");
		headFields.add("unwoffnotaxlocamt");
		headFields.add("unwofftax");
		headFields.add("unwofftaxlocal");
		headFields.add("billsrctype");
		return headFields;
	}

	/**
	 * Invoicing, write-off and allocation balances and actual prices that the import recomputes or
	 * that later processes own.
	 */
	private final List<String> entryRemoveFields() {
		//单据体删除字段
		List<String> entryFields = new ArrayList<>(22);
		entryFields.add("e_actunitprice");
		entryFields.add("e_acttaxunitprice");
		entryFields.add("e_allocatedamt");
		entryFields.add("e_unallocatedamt");
		entryFields.add("e_unwoffqty");
		entryFields.add("e_unwoffamt");
		entryFields.add("e_unwofflocamt");
		entryFields.add("e_unwoffnotaxamt");
		entryFields.add("e_unwoffnotaxlocamt");
		entryFields.add("e_unwofftax");    //"未核销税额"
		entryFields.add("e_unwofftaxlocal"); //"未核销本位币税额"
		entryFields.add("e_invoicedamt");
		entryFields.add("e_uninvoicedamt");
		entryFields.add("e_invoicedqty");
		entryFields.add("e_uninvoicedqty");
		entryFields.add("e_invoicednotaxamt");
		entryFields.add("e_invnotaxlocalamt");
		entryFields.add("e_uninvnotaxamt");
		entryFields.add("e_uninvnotaxlocalamt");
		entryFields.add("e_uninvoicedlocamt");
		entryFields.add("e_invoicedlocamt");
		entryFields.add("subentryentity");
		return entryFields;
	}

	/**
	 * Source link ids on allocation rows are never imported.
	 */
	private final List<String> allocationEntryRemoveFields() {
		List<String> allocationEntryFields = new ArrayList<>(2);
		allocationEntryFields.add("a_srcentryid");
		allocationEntryFields.add("a_srcbillid");
		return allocationEntryFields;
	}

	//修改导入
	private final List<String> headRemoveUpFields() {
		//表头不更新
		List<String> headUpdFields = new ArrayList<>(15);
		// Update imports also keep the existing currency, status and adjust or self-write-off
		// flags.
		headUpdFields.add("isadjust");
		headUpdFields.add("isselfwoff");
		headUpdFields.add("currency");    //"币种"
		headUpdFields.add("pricetaxtotal"); //"原币价税合计"
		headUpdFields.add("amount");    //"原币未税金额"
		headUpdFields.add("tax");    //"原币税额"
		headUpdFields.add("pricetaxtotalbase"); //"本位币价税合计"
		headUpdFields.add("localamt");    //"本位币未税金额"
		headUpdFields.add("taxlocamt");    //"本位币税额"
		headUpdFields.add("invoicedamt");//"已匹发票金额"
		headUpdFields.add("invoicedlocamt");    //"已匹发票本位币金额"
		headUpdFields.add("uninvoicedamt");//"未匹发票金额"
		headUpdFields.add("uninvoicedlocamt");    //"未匹发票本位币金额"
		headUpdFields.add("isfullinvoice");
		headUpdFields.add("billstatus");
		headUpdFields.addAll(headFields);
		return headUpdFields;
	}

	//修改导入
	private final List<String> entryRemoveUpFields() {
		//单据体不更新
		List<String> entryUpdFields = new ArrayList<>(7);
		// On update the material and unit stay fixed, as do invoicing, allocation and write-off
		// status.
		entryUpdFields.add("e_material");    //"物料"
		entryUpdFields.add("e_measureunit");    //"计量单位"
        //已匹发票
		entryUpdFields.add("e_invoicedamt");
		entryUpdFields.add("e_invoicedlocamt");
        //分摊状态
        entryUpdFields.add("isallocate");
        //核销状态
		entryUpdFields.add("e_iswriteoff");
        //已开票数量
        entryUpdFields.add("e_invoicedqty");
        //已分摊金额
        entryUpdFields.add("e_allocatedamt");
        //未分摊金额
        entryUpdFields.add("e_unallocatedamt");
		entryUpdFields.add("e_expensebillids");
		entryUpdFields.add("e_expensebillids_tag");
		entryUpdFields.addAll(entryFields);
		return entryUpdFields;
	}

	//修改导入 - 费用分摊
	private final List<String> allocationEntryUpdRemoveFields() {
		//费用分摊分录不更新
		List<String> allocationEntryUpdFields = new ArrayList<>(2);
		// Same two source link fields as for new bills.
		allocationEntryUpdFields.add("a_srcentryid");
		allocationEntryUpdFields.add("a_srcbillid");
		return allocationEntryUpdFields;
	}

	/**
	 * Checks every entry row and throws on the first one with both contract cost and prepaid flags
	 * set; the message carries no row number.
	 */
	private void costsAndPrePaidNotBothTrue()
	{
		int count = model.getEntryEntity("entry").size();
		for (int i = 0; i < count; i++) {
			boolean contractCosts = (boolean)model.getValue("e_contractcost",i);
			boolean prePaid = (boolean)model.getValue("e_prepaid",i);
			if (contractCosts && prePaid)
			{
				throw new KDBizException(String.format(ResManager.loadKDString(
						"合同履约成本和代垫标识不能同时打开。",
						"BusApBillImportHelper_11",
						"fi-ap-formplugin")));
			}
		}
	}


}
