/*
 * Checks and cleans payable bill rows during spreadsheet import, then recalculates the bill once
 * the platform has loaded the row into the data model. beforeImportData works on the raw source
 * map: it rejects conflicting switches and missing price inputs, and strips derived header,
 * detail, plan and invoice fields, using longer strip lists when an existing bill is updated.
 * afterImportData then checks the organisation's initialisation, fills currency, rate and default
 * values, runs each detail row through a price calculator and a local-currency calculator, sums
 * the rows into the header, and recomputes allocation and payment plan rows. Conversion rates, the
 * quotation helper and per-organisation parameters are cached in instance fields and reused for as
 * long as the same instance handles rows.
 */
package kd.fi.ap.formplugin.formservice.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ap.enums.DiscountModeEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.arapcommon.business.price.AbstractPriceCalculator;
import kd.fi.arapcommon.business.price.FXPriceLocalCalculator;
import kd.fi.arapcommon.business.price.FxCalculator;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.form.FxLocalAmtHandler;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.QuotationHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.impt.AbstractBillImport;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.MaterialRow;
import kd.sdk.fi.ap.extpoint.importext.IAfterImportDataExt;

/**
 * 	应付单导入后续事件
 *	
 */
public class FinApBillImportHelper extends AbstractBillImport implements IAfterImportDataExt {

    /**
     * Created on first use by getQuotationHelper and reused after that; createByInit needs it only
     * when the settlement currency differs from the base currency.
     */
    private QuotationHelper quotationHelper;
    // 物料换算率缓存
    private Map<String, BigDecimal> convertRateMap = new HashMap(8);

    /**
     * Header fields dropped from the source map when a bill is created, so totals, statuses and
     * quotation always come from the recalculation in afterImportData.
     */
    private final List<String> headFields = headRemoveFields(); 
    /**
     * Detail fields dropped for new bills, and for rows of an update that carry neither source
     * bill id nor source entry id.
     */
    private final List<String> entryFields = entryRemoveFields();
    
    /**
     * Must stay below headFields, because headRemoveUpFields appends headFields and field
     * initialisers run in textual order; moved above it, addAll would receive null and
     * construction would throw a NullPointerException.
     */
    private final List<String> headUpdFields = headRemoveUpFields(); 
    /**
     * Follows the same ordering rule as headUpdFields: entryRemoveUpFields appends entryFields, so
     * entryFields must be initialised first.
     */
    private final List<String> entryUpdFields = entryRemoveUpFields(); 
    /**
     * Open and settled amounts removed from every imported plan row, whatever the import type;
     * calPlanEntity derives them again.
     */
    private final List<String> planEntryFields = planEntryRemoveFields(); 
    /**
     * Only the used amount is removed from invoice rows; the rest of each invoice row is validated
     * in beforeImportData.
     */
    private final List<String> invEntryFields = invEntryRemoveFields(); 
    /**
     * Created on the first row that needs the local-amount tolerance check, then reused for the
     * remaining rows.
     */
    private FxLocalAmtHandler fxLocalAmtHandler;
	
	/**
	 * Builds the helper from a data model and page cache only; this constructor sets no view.
	 */
	public FinApBillImportHelper(IDataModel model,IPageCache pageCache) {
		this.model = model;
		this.pageCache = pageCache;
	}
	
	/**
	 * 使用表单视图构造，数据模型取自视图。
	 */
	public FinApBillImportHelper(IFormView view,IPageCache pageCache) {
		this.view = view;
		this.model = view.getModel();
		this.pageCache = pageCache;
	}

	/**
	 * 导入初始化事件
	 */
	@Override
	public void initImportData(InitImportDataEventArgs e) {
		// Adds no behaviour of its own and passes the event to the base class unchanged.
		super.initImportData(e);
	}

	/**
	 * 执行导入前数据操作
	 */
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
	    // The base-class handling runs before the early return below, so it also applies to
	    // append-row requests.
	    super.beforeImportData(e);
        // When the client URL contains "appendentryrows", the request skips every check and every
        // field removal below, and the source row reaches the model unchanged.
        String url = RequestContext.get().getClientUrl();
        if (!ObjectUtils.isEmpty(url) && url.contains("appendentryrows")) {
            return;
        }
	    
		// 校验并移除不可导入字段
		Map<String, Object> sourceData = e.getSourceData();

        // importtype "overridenew" or no importtype means the row is new only when it has no
        // _pkid_. "new" always means new. Any other value, such as "override", is treated as an
        // update. For example, an overridenew row with _pkid_ filled goes down the update path.
        boolean isNew = false;
        String importType = (String) e.getOption().get("importtype");
        if ("overridenew".equals(importType) || importType == null) {
            isNew = ObjectUtils.isEmpty(sourceData.get("_pkid_"));
        } else if ("new".equals(importType)) {
            isNew = true;
        }

        // The source row wins when it carries a non-empty value; otherwise the value already in
        // the model is used. Together with ispricetotal, this picks which price field
        // checkPriceandAmount requires on each row.
        boolean includeTax;
        if (sourceData.containsKey("isincludetax") && !ObjectUtils.isEmpty(sourceData.get("isincludetax"))) {
            includeTax = (Boolean)sourceData.get("isincludetax");
        } else {
            includeTax = (Boolean)this.model.getValue("isincludetax");
        }
        boolean ispricetotal;
        if (sourceData.containsKey("ispricetotal") && !ObjectUtils.isEmpty(sourceData.get("ispricetotal"))) {
            ispricetotal = (Boolean)sourceData.get("ispricetotal");
        } else {
            ispricetotal = (Boolean)this.model.getValue("ispricetotal");
        }
		// A missing isperiod counts as false, so the invoiced amount is then stripped from rows of
		// new bills.
		boolean isPeriod = sourceData.get("isperiod") != null ? (Boolean) sourceData.get("isperiod") : false;
        // Fails fast when both fine-tune switches are on, because checkAmountRange could honour
        // only one of them.
        checkIsFx(sourceData);
		// A new bill must name a settlement currency and loses headFields. An update instead loses
		// headUpdFields, a superset that also contains currency and isincludetax, so an update
		// import cannot change either of them.
		if (isNew) {// 新增时校验结算币并移除不可导入的表头字段
            checkNull("currency", ResManager.loadKDString("结算币", "FinApBillImportHelper_13", "fi-ap-formplugin", new Object[0]), sourceData);
			removeNoAssignField(sourceData, headFields);
		}else {
			removeNoAssignField(sourceData, headUpdFields);
		}
		// 校验并移除分录中不可导入的字段
		List<Object> entryList = null;
		// A missing detailentry skips all row checks below.
		if (sourceData.get("detailentry")!=null) {
			entryList = (List<Object>) sourceData.get("detailentry");
		}
		if (entryList != null) {
			for (int i = 0; i < entryList.size(); i++) {
				Map<String, Object> entry = (Map<String, Object>) entryList.get(i);
                // Gift rows are exempt from the required-price check, and a missing flag counts as
                // not a gift.
                boolean ispresent = entry.get("ispresent") != null ? (Boolean)entry.get("ispresent") : false;
				this.checkDeducRate(entry, i);
                this.checkPriceandAmount(ispresent, includeTax, ispricetotal, entry, i);
                // 非期初单据新增时不导入已开票金额
                if (!isPeriod && isNew) {
                    // e_invoicedamt is later subtracted from the price-tax total to give
                    // e_uninvoicedamt. Dropping it here means new ordinary bills start fully
                    // uninvoiced, while opening bills keep their imported invoiced amount.
                    removeNoAssignField(entry, new String[] {"e_invoicedamt"});
                }
				if (isNew) {
					removeNoAssignField(entry, entryFields);
				}else {
					// On an update, a row carrying neither source id is treated like a new row and
					// stripped of entryFields. A row carrying either source id must also carry
					// entry_id, or the whole import stops. Such a row loses the larger
					// entryUpdFields list, which also removes material and measure unit.
					String entry_id = (String) entry.get("entry_id");
					String e_srcid = (String) entry.get("e_srcid");
					String e_srcentryid = (String) entry.get("e_srcentryid");
					if (StringUtils.isEmpty(e_srcid) && StringUtils.isEmpty(e_srcentryid)) {
						removeNoAssignField(entry, entryFields);
					}else {
						if(StringUtils.isEmpty(entry_id)) {
							throw new KDBizException(
									String.format(ResManager.loadKDString("更新导入新增分录时，源单id、源单分录id必须为空。", "FinApBillImportHelper_0", "fi-ap-formplugin", new Object[] {})));
						}
						removeNoAssignField(entry, entryUpdFields);
					}
				}
			}
		}

		// Plan rows are only stripped of their derived amounts here; calPlanEntity fills those
		// amounts again after import.
		List<Object> planEntryList = null;
		if (sourceData.get("planentity") != null) {
		    planEntryList = (List<Object>) sourceData.get("planentity");
		}
		if (planEntryList != null) {
		    for (int i = 0; i < planEntryList.size(); i++) {
		        Map<String, Object> entry = (Map<String, Object>) planEntryList.get(i);
		        removeNoAssignField(entry, planEntryFields);
		    }
		}

		// Each invoice row must name its row source. An ASSIGNINVOICE row also needs
		// i_pricetaxtotal and invid, and every other source needs i_serialno. The checks run after
		// i_usedamt has already been removed.
		List<Object> invEntryList = null;
		if (sourceData.get("inventry") != null) {
		    invEntryList = (List<Object>) sourceData.get("inventry");
		}
		if (invEntryList != null) {
		    for (int i = 0; i < invEntryList.size(); i++) {
		        Map<String, Object> entry = (Map<String, Object>) invEntryList.get(i);
		        removeNoAssignField(entry, invEntryFields);
		        Object i_pricetaxtotal = entry.get("i_pricetaxtotal");
		        Object i_srctype = entry.get("i_srctype");
		        Object i_serialno = entry.get("i_serialno");
		        Object invid = entry.get("invid");

		        if (i_srctype == null) {
		            throw new KDBizException(ResManager.loadKDString("导入发票分录时，必须填写“行来源”。", "FinApBillImportHelper_1", "fi-ap-formplugin", new Object[0]));
		        }

		        if (InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(i_srctype)) {
		            if (i_pricetaxtotal == null || invid == null) {
		                throw new KDBizException(ResManager.loadKDString("导入发票分录，行来源为应付指定发票时，发票明细上“发票id”，“价税合计”等字段不能为空。", "FinApBillImportHelper_2", "fi-ap-formplugin", new Object[0]));
		            }
		        } else {
		            if (i_serialno == null) {
		                throw new KDBizException(ResManager.loadKDString("导入发票分录时，“流水号”字段必填。", "FinApBillImportHelper_3", "fi-ap-formplugin", new Object[0]));
		            }
		        }
		    }
		}
	}

	/**
	 * 执行导入后数据操作
	 */
	public void afterImportData(ImportDataEventArgs e, IDataModel dataModel) {
		// The base-class handling runs before the append-row check, unlike the steps that follow
		// it.
		super.afterImportData(e);
		Map<String, Object> sourceData = e.getSourceData();
        String url = RequestContext.get().getClientUrl();
        if (!ObjectUtils.isEmpty(url) && url.contains("appendentryrows")) {
            return;
        }
		// type keeps the raw import type. calculatorEntryAmt compares it with "override" to detect
		// the adjustment case.
		Map<String, Object> opMap = e.getOption();
		String type = (String) opMap.get("importtype");
        // Same new-or-update rule as in beforeImportData; it controls billsrctype and how
        // calPlanEntity treats the plan.
        boolean isNew = false;
        String importType = (String) e.getOption().get("importtype");
        if ("overridenew".equals(importType) || importType == null) {
            isNew = ObjectUtils.isEmpty(sourceData.get("_pkid_"));
        } else if ("new".equals(importType)) {
            isNew = true;
        }

        // Without an organisation nothing is recalculated, and the row keeps the values the
        // platform loaded.
        DynamicObject org = (DynamicObject) this.model.getValue("org");
        if(ObjectUtils.isEmpty(org)) {
			return;
		}
        // The InitHelper for the "ap_init" setting is cached in initMap by organisation key, so
        // rows of the same organisation reuse one instance and do not load it again.
        Long orgPk = (Long) org.getPkValue();
        init = (InitHelper) initMap.get(orgPk);
        if (ObjectUtils.isEmpty(init)) {
            init = new InitHelper(orgPk, "ap_init");
            initMap.put(orgPk, init);
        }
        // An organisation with no initialisation record stops the import, and the message names
        // that organisation.
        if(ObjectUtils.isEmpty(init.getInit())) {
    		throw new KDBizException(String.format(ResManager.loadKDString("组织“%s”没有进行初始化设置，请维护。", "FinApBillImportHelper_4", "fi-ap-formplugin", new Object[0]),org.getString("name")));
        }
        // Both checks take the init resolved above, so they must run after it and before any
        // amounts are calculated.
        init.checkInit();
        BookDateHelper.checkBookDate(this.model, false, this.cacheDateMap, this.init);
        
		// The settlement currency is read again here because setCalculatorAmt takes its amount
		// precision from it.
		DynamicObject currency = (DynamicObject) this.model.getValue("currency");
        if (ObjectUtils.isEmpty(currency)) {
            throw new KDBizException(ResManager.loadKDString("“结算币”不能为空。", "FinApBillImportHelper_16", "fi-ap-formplugin", new Object[0]));
        }
        // Order matters: createByInit sets base currency, rate and quotation, which
        // setCalculatorAmt reads. setCalculatorAmt writes the header amount that calAllocation
        // divides by, and calPlanEntity runs last so it sees the final totals and rate.
        this.costsAndPrePaidNotBothTrue();
        this.createByInit();      
        this.createDefaultField((IBillModel)this.model);
        this.setCalculatorAmt((IBillModel)this.model,type);
        this.calAllocation((IBillModel)this.model,type);
        this.calPlanEntity(isNew);
        // billsrctype is stripped from the source row for both new bills and updates, so only new
        // bills get a value here.
        if (isNew) {
            model.setValue("billsrctype", "1");
        }
	}
	
    /**
     * Runs after createByInit, which may already have set the due date to the period date; only a
     * due date that is still empty becomes today.
     */
    private void createDefaultField(IBillModel model) {
        Object dueDate = model.getValue("duedate");
        if (ObjectUtils.isEmpty(dueDate)) {
            model.setValue("duedate", new Date());
        }
        DynamicObject asstact = (DynamicObject) model.getValue("asstact");
        model.setValue("relationpay", isBizPartner(asstact));
    }
    
    /**
     * Returns true only when the contact is a bd_supplier or bd_customer whose stored
     * internal_company is set. A null contact, or any other contact type, gives false. Each call
     * loads one record from the database.
     */
    private boolean isBizPartner(DynamicObject custsupper) {
		boolean isBizPartner = false;
		if (custsupper != null) {
			// 仅供应商、客户类型的往来户判断是否关联内部业务单元
			if (custsupper.getDataEntityType().getName().equals("bd_supplier")
					|| custsupper.getDataEntityType().getName().equals("bd_customer")) {
				// The record is loaded with only internal_company, so the check does not depend on
				// the fields carried by the model's copy.
				DynamicObject asstact = BusinessDataServiceHelper.loadSingle(custsupper.getPkValue(), custsupper.getDynamicObjectType().getName(), "internal_company");
				DynamicObject intercompany = asstact.getDynamicObject("internal_company");
				if (intercompany != null) {
					isBizPartner = true;
				}
			}
		}
		return isBizPartner;
	}

    /**
     * Runs only for bills with expense allocation. A zero bill amount clears the allocation rows
     * before any division. When quotation is "1" and the rate is zero, it falls back to "0", so
     * the rate is multiplied instead of used as a divisor.
     */
    private void calAllocation(IBillModel model, String type) {
        boolean isExpenseAlloc = (Boolean)model.getValue("isexpensealloc");
        if (isExpenseAlloc) {
            int count = model.getEntryEntity("allocationentry").size();
            BigDecimal amount = (BigDecimal)model.getValue("amount");
            if (BigDecimal.ZERO.compareTo(amount) == 0) {
                DynamicObjectCollection allocationEntry = model.getEntryEntity("allocationentry");
                allocationEntry.clear();
                return;
            }
            DynamicObject basecurrency = (DynamicObject)model.getValue("basecurrency");
            int localprecision = basecurrency.getInt("amtprecision");
            BigDecimal exchangerate = (BigDecimal)model.getValue("exchangerate");
            boolean isAllocateByPer = (Boolean)model.getValue("allocatebyper");
            String quotation = (String)model.getValue("quotation");
            // Falling back to "0" avoids a division by zero; with a zero rate, the local amounts
            // then come out as zero.
            if ("1".equals(quotation) && exchangerate.compareTo(BigDecimal.ZERO) == 0) {
                quotation = "0";
            }
            
            // By percentage: amount 1000 and a_allocationper 30 give a_allocationamt 300.00. With
            // quotation "0" and rate 6.5, a_localamt is 1000×30×6.5/100 = 1950.00. With quotation
            // "1" and rate 0.15, it is 1000×30/(0.15×100) = 2000.00.
            if (isAllocateByPer) {
                for (int i = 0; i < count; ++i) {
                    BigDecimal allocationPer = (BigDecimal)model.getValue("a_allocationper", i);
                    model.setValue("a_allocationamt", (Object)amount.multiply(allocationPer).divide(BigDecimal.valueOf(100L), localprecision, RoundingMode.HALF_UP), i);
                    if ("0".equals(quotation)) {
                        model.setValue("a_localamt", (Object)amount.multiply(allocationPer).multiply(exchangerate).divide(BigDecimal.valueOf(100L), localprecision, RoundingMode.HALF_UP), i);
                    } else {
                        model.setValue("a_localamt", (Object)amount.multiply(allocationPer).divide(exchangerate.multiply(BigDecimal.valueOf(100L)), localprecision, RoundingMode.HALF_UP), i);
                    }
                }
            } else {
                // By amount: a_allocationamt 250 of a bill amount of 1000 gives a_allocationper
                // 250×100/1000 = 25. The percentage is rounded to the base currency's amount
                // precision.
                for (int i = 0; i < count; ++i) {
                    BigDecimal allocationAnt = (BigDecimal)model.getValue("a_allocationamt", i);
                    model.setValue("a_allocationper", (Object)allocationAnt.multiply(BigDecimal.valueOf(100L)).divide(amount, localprecision, RoundingMode.HALF_UP), i);
                    if ("0".equals(quotation)) {
                        model.setValue("a_localamt", (Object)allocationAnt.multiply(exchangerate).setScale(localprecision, RoundingMode.HALF_UP), i);
                    } else {
                        model.setValue("a_localamt", (Object)allocationAnt.divide(exchangerate, localprecision, RoundingMode.HALF_UP), i);
                    }
                }
            }
        }
    }

    /**
     * For each detail row, it fills material data, gift discounts, tax rate and discount rate,
     * then calculates the row amounts. It then adds up twelve row amounts and writes them to the
     * header, replacing any header totals. A quotation of "1" with a zero rate falls back to "0",
     * so later local-currency conversions never divide by zero.
     */
    private void setCalculatorAmt(IBillModel dataModel, String type) {
        int count = dataModel.getEntryEntity("detailentry").size();
        BigDecimal recamount = BigDecimal.ZERO;
        BigDecimal reclocalamt = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal localamt = BigDecimal.ZERO;
        BigDecimal unverifyamount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxlocamt = BigDecimal.ZERO;
        BigDecimal unsettleamount = BigDecimal.ZERO;
        BigDecimal unsettlelocalamt = BigDecimal.ZERO;
        BigDecimal uninvoicedamt = BigDecimal.ZERO;
        BigDecimal adjustamt = BigDecimal.ZERO;
        BigDecimal adjustamtlocal = BigDecimal.ZERO;
        boolean includeTax = (Boolean)dataModel.getValue("isincludetax");
        boolean isPriceTotal = (Boolean)dataModel.getValue("ispricetotal");
        DynamicObject currency = (DynamicObject)dataModel.getValue("currency");
        int precision = currency.getInt("amtprecision");
        DynamicObject basecurrency = (DynamicObject)dataModel.getValue("basecurrency");
        int localprecision = basecurrency.getInt("amtprecision");
        BigDecimal rate = (BigDecimal)dataModel.getValue("exchangerate");
        String quotation = (String)dataModel.getValue("quotation");
        if ("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        // 物料行补充信息数据暂存缓存
        Map<String, MaterialRow> rowMap = new HashMap<>(8);

        for (int i = 0; i < count; ++i) {
            // 对于物料，补充基本单位、计量单位、换算率、是否农产品、计算基本单位数量
            DynamicObject material = (DynamicObject)dataModel.getValue("material", i);
            if (!ObjectUtils.isEmpty(material)) {
                // The branches below cover three cases. Farm flag off with zero rate: take the
                // material's deductible rate if it is a farm product, else the row tax rate, and
                // copy the material's farm flag. Flag off with a rate: only copy the flag. Flag on
                // with zero rate: fill the rate. With the flag on and a non-zero rate, the row is
                // left as it is.
                BigDecimal decRate = (BigDecimal)dataModel.getValue("deductiblerate", i);
                boolean isFarm = (Boolean)dataModel.getValue("e_farmproducts", i);
                boolean farmProducts = material.getBoolean("farmproducts");
                // 未勾选农产品且可抵扣率为0时，农产品物料取物料的可抵扣率，否则取税率
                if (!isFarm && decRate.compareTo(BigDecimal.ZERO) == 0) {
                    BigDecimal deRate = farmProducts ? material.getBigDecimal("deductiblerate") : (BigDecimal)dataModel.getValue("taxrate", i);
                    dataModel.setValue("deductiblerate", deRate, i);
                    dataModel.setValue("e_farmproducts", farmProducts, i);
                }
                // 已填可抵扣率时，仅同步物料的农产品标识
                else if (!isFarm && decRate.compareTo(BigDecimal.ZERO) != 0) {
                    dataModel.setValue("e_farmproducts", farmProducts, i);
                } 
                // 勾选农产品但可抵扣率为0时，补充可抵扣率
                else if (isFarm && decRate.compareTo(BigDecimal.ZERO) == 0) {
                    BigDecimal deRate = farmProducts ? material.getBigDecimal("deductiblerate") : (BigDecimal)dataModel.getValue("taxrate", i);
                    dataModel.setValue("deductiblerate", deRate, i);
                }
                
                // 设置基本单位
                DynamicObject baseunit = material.getDynamicObject("baseunit");
                // A material without a base unit stops the import, because the base quantity and
                // the conversion rate both depend on it.
                if (ObjectUtils.isEmpty(baseunit)) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("请维护“%s”物料的基本单位。", "FinApBillImportHelper_14", "fi-ap-formplugin", new Object[] {}), material.getString("name")));
                }
                Object baseunitPk = baseunit.getPkValue();
                dataModel.setValue("e_baseunit", baseunitPk, i);
                // 设置计量单位
                if (ObjectUtils.isEmpty(dataModel.getValue("measureunit", i))) {
                    dataModel.setValue("measureunit", baseunitPk, i);
                }
                DynamicObject measureUnit = (DynamicObject)dataModel.getValue("measureunit", i);
                
                // 按物料和计量单位获取换算率等补充信息
                long materialID = (Long)material.getPkValue();
                long measureUnitID = (Long)measureUnit.getPkValue();
                // Example key "1001-25" for material 1001 in unit 25; the same pair later in the
                // bill reuses the cached row.
                String key = materialID + "-" + measureUnitID;
                MaterialRow row = null;
                if (!rowMap.containsKey(key)) {
                    row = buildMaterialRow(material, baseunit, measureUnitID);
                    rowMap.put(key, row); // 暂存在缓存中，避免单据中多行材料相同时，重复获取
                } else {
                    row = rowMap.get(key);
                }
                // Also writes taxrateid from the material when the row has none; this happens
                // before the tax-rate fill further down, so that fill can use it.
                setMaterialRow(dataModel, row, i);
                
                // 设置基本单位数量
                BigDecimal quantity = (BigDecimal)dataModel.getValue("quantity", i);
                // The base quantity is derived from the entered quantity, the row's conversion
                // coefficient and the base unit. The three difference amounts are reset to zero on
                // every material row.
                dataModel.setValue("e_baseunitqty", UnitConvertHelper.getBaseunitqty(quantity, row.getUnitCoefficient(), baseunit), i);
                dataModel.setValue("e_taxdiffamt", BigDecimal.ZERO, i);
                dataModel.setValue("e_amountdiffamt", BigDecimal.ZERO, i);
                dataModel.setValue("e_pricetaxdiffamt", BigDecimal.ZERO, i);
            }
            
            // 赠品的优惠方式、优惠率的处理
            Boolean isPresent = (Boolean) model.getValue("ispresent", i);
            if (isPresent) {
                BigDecimal price = (BigDecimal)dataModel.getValue("price", i);
                BigDecimal priceTax = (BigDecimal)dataModel.getValue("pricetax", i);
                if (BigDecimal.ZERO.compareTo(price) == 0 && BigDecimal.ZERO.compareTo(priceTax) == 0) {
                    dataModel.setValue("discountmode", "NULL", i);
                    dataModel.setValue("discountrate", BigDecimal.ZERO, i);
                } else {
                    dataModel.setValue("discountmode", "PERCENT", i);
                    dataModel.setValue("discountrate", new BigDecimal(100), i);
                }
            }
            
            // 有税率但税率值为空时带出税率值
            DynamicObject taxrateid = (DynamicObject)dataModel.getValue("taxrateid", i);
            if (!ObjectUtils.isEmpty(taxrateid) && EmptyUtils.isEmpty(dataModel.getValue("taxrate", i))) {
                dataModel.setValue("taxrate", taxrateid.getBigDecimal("taxrate"), i);
            }
            
            // 给优惠率字段赋值
            Object disCountType = dataModel.getValue("discountmode", i);
            BigDecimal disCountAmt = (BigDecimal)dataModel.getValue("discountamount", i);
            BigDecimal qty = (BigDecimal)dataModel.getValue("quantity", i);
            int pricePrecision = 4;// 默认单价精度
            if (DiscountModeEnum.NULL.getValue().equals(dataModel.getValue("discountmode", i))
                    || (DiscountModeEnum.TOTAL.getValue().equals(disCountType) && disCountAmt.compareTo(BigDecimal.ZERO) == 0)) {// 无优惠、或按总额优惠但金额为0，优惠率为0
                dataModel.setValue("discountrate", BigDecimal.ZERO, i);
            } else if (DiscountModeEnum.TOTAL.getValue().equals(disCountType) && disCountAmt.compareTo(BigDecimal.ZERO) != 0) {// 按总额优惠且金额不为0，算出优惠率
                pricePrecision = currency.getInt("priceprecision");// 取币别单价精度
                BigDecimal taxRate = (BigDecimal)dataModel.getValue("taxrate", i);
                BigDecimal discountRate;
                if (includeTax) {
                    discountRate = disCountAmt.divide(qty, pricePrecision, RoundingMode.HALF_UP);
                } else {
                    // 优惠率 = (优惠金额/数量)/(1+税率)
                    discountRate = disCountAmt.divide(qty, 10, RoundingMode.HALF_UP).divide(BigDecimal.ONE.add(taxRate), pricePrecision, RoundingMode.HALF_UP);
                }
                dataModel.setValue("discountrate", discountRate, i);
            }

            // 按总价录入的赠品：金额清零，按单价和数量计算优惠金额
            if (isPriceTotal && isPresent) {
                // Gift rows entered by total price skip the price calculators. Their amounts
                // become zero and their whole value goes into the discount amount.
                resetEntryPropForPresent(dataModel, includeTax, rate, precision, localprecision, i, quotation);
            } else {
                this.calculatorEntryAmt(dataModel, includeTax, isPriceTotal, rate, precision, localprecision, i, quotation, type);
            }

            // The per-row values are read back from the model after calculation, so the header
            // totals reflect any fine-tune overrides applied on each row.
            recamount = recamount.add((BigDecimal)dataModel.getValue("e_pricetaxtotal", i));
            reclocalamt = reclocalamt.add((BigDecimal)dataModel.getValue("e_pricetaxtotalbase", i));
            amount = amount.add((BigDecimal)dataModel.getValue("e_amount", i));
            localamt = localamt.add((BigDecimal)dataModel.getValue("e_amountbase", i));
            unverifyamount = unverifyamount.add((BigDecimal)dataModel.getValue("e_unverifyamount", i));
            tax = tax.add((BigDecimal)dataModel.getValue("e_tax", i));
            taxlocamt = taxlocamt.add((BigDecimal)dataModel.getValue("e_taxlocalamt", i));
            unsettleamount = unsettleamount.add((BigDecimal)dataModel.getValue("unsettleamt", i));
            unsettlelocalamt = unsettlelocalamt.add((BigDecimal)dataModel.getValue("unsettleamtbase", i));
            uninvoicedamt = uninvoicedamt.add((BigDecimal)dataModel.getValue("e_uninvoicedamt", i));
            adjustamt = adjustamt.add((BigDecimal)dataModel.getValue("e_adjustamount", i));
            adjustamtlocal = adjustamtlocal.add((BigDecimal)dataModel.getValue("e_adjustlocalamt", i));
        }
        // The header totals are written once, after the last row, and replace any total values on
        // the header.
        dataModel.setValue("unsettleamount", unsettleamount);
        dataModel.setValue("unsettleamountbase", unsettlelocalamt);
        dataModel.setValue("pricetaxtotal", recamount);
        dataModel.setValue("pricetaxtotalbase", reclocalamt);
        dataModel.setValue("amount", amount);
        dataModel.setValue("amountbase", localamt);
        dataModel.setValue("unverifyamount", unverifyamount);
        dataModel.setValue("tax", tax);
        dataModel.setValue("taxlocamt", taxlocamt);
        dataModel.setValue("uninvoicedamt", uninvoicedamt);
        dataModel.setValue("adjustamount", adjustamt);
        dataModel.setValue("adjustlocalamt", adjustamtlocal);
    }

    /**
     * Copies the tax price into price, or the other way round when prices exclude tax, and uses it
     * for both actual prices. All amounts and open balances are zeroed. Price 5 × quantity 4 gives
     * a discount amount of 20.00; with quotation "0" and rate 7, the local discount is 140.00, and
     * with "1" it is 20 divided by the rate.
     */
    private void resetEntryPropForPresent(IDataModel dataModel, boolean includeTax, BigDecimal rate, int precision, int localprecision, int i, String quotation) {
        BigDecimal quantity = (BigDecimal)dataModel.getValue("quantity", i);
        dataModel.setValue("unverifyquantity", (Object)quantity, i);
        dataModel.setValue("e_unverifybaseqty", dataModel.getValue("e_baseunitqty", i), i);
        BigDecimal price;
        if (includeTax) {
            price = (BigDecimal)dataModel.getValue("pricetax", i);
            dataModel.setValue("price", price, i);
        } else {
            price = (BigDecimal)dataModel.getValue("price", i);
            dataModel.setValue("pricetax", price, i);
        }
        dataModel.setValue("actprice", price, i);
        dataModel.setValue("actpricetax", price, i);
        dataModel.setValue("e_amount", BigDecimal.ZERO, i);
        dataModel.setValue("e_amountbase", BigDecimal.ZERO, i);
        dataModel.setValue("e_tax", BigDecimal.ZERO, i);
        dataModel.setValue("e_taxlocalamt", BigDecimal.ZERO, i);
        dataModel.setValue("e_pricetaxtotal", BigDecimal.ZERO, i);
        dataModel.setValue("e_pricetaxtotalbase", BigDecimal.ZERO, i);
        dataModel.setValue("e_unverifyamount", BigDecimal.ZERO, i);
        dataModel.setValue("unlockamt", BigDecimal.ZERO, i);
        dataModel.setValue("unsettleamt", BigDecimal.ZERO, i);
        dataModel.setValue("e_uninvoicedamt", BigDecimal.ZERO, i);
        dataModel.setValue("unsettleamtbase", BigDecimal.ZERO, i);
        dataModel.setValue("e_adjustamount", BigDecimal.ZERO, i);
        dataModel.setValue("e_adjustlocalamt", BigDecimal.ZERO, i);
        BigDecimal discountAmout = price.multiply(quantity).setScale(precision, RoundingMode.HALF_UP);
        // The caller has already replaced quotation "1" with "0" when the rate is zero, so this
        // division never receives a zero rate.
        BigDecimal discountLocalAmt = "0".equals(quotation) ? discountAmout.multiply(rate).setScale(localprecision, RoundingMode.HALF_UP) : discountAmout.divide(rate, localprecision, RoundingMode.HALF_UP);
        dataModel.setValue("discountamount", discountAmout, i);
        dataModel.setValue("discountlocalamt", discountLocalAmt, i);
    }

    /**
     * Chooses one of four calculators from the tax-included and total-price flags. Both flags are
     * primitive booleans, so exactly one branch applies. The calculator is then adjusted by
     * checkAmountRange and converted to local currency, either by the adjustment path or by
     * PriceLocalCalculator, and the results are written back to the row.
     */
    protected void calculatorEntryAmt(IDataModel dataModel, boolean includeTax, boolean isPriceTotal, BigDecimal rate, int precision, int localprecision, int index, String quotation, String type) {
        BigDecimal qty = (BigDecimal)dataModel.getValue("quantity", index);
        BigDecimal taxRate = (BigDecimal)dataModel.getValue("taxrate", index);
        String discountMode = (String)dataModel.getValue("discountmode", index);
        BigDecimal discountRate = (BigDecimal)dataModel.getValue("discountrate", index);
        BigDecimal discountAmt = (BigDecimal)dataModel.getValue("discountamount", index);
        // Read before any result is written, so tax and amount hold the imported row values; the
        // adjustment path needs these.
        BigDecimal adjustamount = (BigDecimal)dataModel.getValue("e_adjustamount", index);
        BigDecimal tax = (BigDecimal)dataModel.getValue("e_tax", index);
        BigDecimal amount = (BigDecimal)dataModel.getValue("e_amount", index);
        Object calculator = null;
        if (includeTax && !isPriceTotal) {
            BigDecimal taxUnitPrice = (BigDecimal)dataModel.getValue("pricetax", index);
            calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision, adjustamount, discountAmt);
        } else if (!includeTax && !isPriceTotal) {
            BigDecimal unitPrice = (BigDecimal)dataModel.getValue("price", index);
            calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision, adjustamount, discountAmt);
        } else if (!includeTax && isPriceTotal) {
            calculator = new PriceTotalCalculator(qty, amount, taxRate, discountMode, discountRate, precision, adjustamount, discountAmt);
        } else if (includeTax && isPriceTotal) {
            BigDecimal priceTaxTotal = (BigDecimal)dataModel.getValue("e_pricetaxtotal", index);
            calculator = new PriceTaxTotalCalculator(qty, priceTaxTotal, taxRate, discountMode, discountRate, precision, adjustamount, discountAmt);
        }

        DynamicObject billtype = (DynamicObject)dataModel.getValue("billtypeid");
        String srcType = (String)dataModel.getValue("sourcebilltype");
        Long srcId = (Long)dataModel.getValue("sourcebillid");
        // The adjustment path applies only when all of these hold: a non-zero source bill id, bill
        // type number "ApFin_borr_BT_S", source type ap_finapbill, and import type "override".
        boolean isAdujst = srcId != null && srcId != 0L && "ApFin_borr_BT_S".equals(billtype.getString("number")) && "ap_finapbill".equals(srcType) && "override".equals(type);
        boolean isCalculate = true;
        if (calculator != null) {
            ((AbstractPriceCalculator)calculator).calculate();
            this.checkAmountRange(dataModel, (AbstractPriceCalculator)calculator, index);
            isCalculate = false;
        }
        // 调整单的逻辑
        if (isAdujst) {
            // Builds the amounts from the imported tax, amount and their sum plus the adjust
            // amount, and converts them with the header rate. On this path the price calculator's
            // results are not written to the row.
            BigDecimal e_adjustamount = (BigDecimal)dataModel.getValue("e_adjustamount", index);
            FxCalculator fxCalculator = new FxCalculator(tax, amount, tax.add(amount), e_adjustamount, false, false, false, false, false, true);
            BigDecimal exchangeRate = (BigDecimal)dataModel.getValue("exchangerate");
            FXPriceLocalCalculator fxPriceLocalCalculator = new FXPriceLocalCalculator(fxCalculator, exchangeRate, localprecision, quotation);
            fxPriceLocalCalculator.calculate();
            this.adjustResetEntryProp(dataModel, fxPriceLocalCalculator, index);
        } else {
            // Local amounts are calculated from the price calculator's results. fxLocalCalculate
            // may then replace them with the imported local values before resetEntryProp writes
            // everything to the row.
            PriceLocalCalculator localCalculator = new PriceLocalCalculator((IPriceCalculate)calculator, rate, localprecision, isCalculate, quotation);
            localCalculator.calculate();
            fxLocalCalculate(dataModel, localCalculator, index);
            this.resetEntryProp(dataModel, localCalculator, index);
        }

    }

    /**
     * Writes the adjustment results, then opens the balances. The unverified amount equals the
     * amount; the unlocked and unsettled amounts equal the price-tax total; the uninvoiced amount
     * is that total minus e_invoicedamt. Unlike resetEntryProp, it leaves all price fields as they
     * are.
     */
    private void adjustResetEntryProp(IDataModel dataModel, FXPriceLocalCalculator fxPriceLocalCalculator, int index) {
        
        BigDecimal amount = fxPriceLocalCalculator.getAmount();
        BigDecimal locAmount = fxPriceLocalCalculator.getAmountLocal();
        BigDecimal tax = fxPriceLocalCalculator.getTax();
        BigDecimal locTax = fxPriceLocalCalculator.getTaxLocal();
        BigDecimal pricetaxTotal = fxPriceLocalCalculator.getPricetaxtotal();
        BigDecimal locPriceTaxTotal = fxPriceLocalCalculator.getPriceTaxTotalLocal();
        BigDecimal adjustAmt = fxPriceLocalCalculator.getAdjustamt();
        BigDecimal locAdjustAmt = fxPriceLocalCalculator.getAdjustamtlocal();
        
        dataModel.setValue("e_amount", amount, index);
        dataModel.setValue("e_amountbase", locAmount, index);
        dataModel.setValue("e_tax", tax, index);
        dataModel.setValue("e_taxlocalamt", locTax, index);
        dataModel.setValue("e_pricetaxtotal", pricetaxTotal, index);
        dataModel.setValue("e_pricetaxtotalbase",locPriceTaxTotal, index);
        dataModel.setValue("e_adjustamount", adjustAmt, index);
        dataModel.setValue("e_adjustlocalamt", locAdjustAmt, index);

        dataModel.setValue("discountamount", fxPriceLocalCalculator.getDiscountamount(), index);
        dataModel.setValue("e_unverifyamount", amount, index);
        dataModel.setValue("unlockamt", pricetaxTotal, index);
        dataModel.setValue("unsettleamt", pricetaxTotal, index);
        BigDecimal uninvoicedamt = pricetaxTotal.subtract((BigDecimal)dataModel.getValue("e_invoicedamt", index));
        dataModel.setValue("e_uninvoicedamt", uninvoicedamt, index);
        dataModel.setValue("unsettleamtbase", locPriceTaxTotal, index);
        dataModel.setValue("discountlocalamt", fxPriceLocalCalculator.getDiscountamountLocal(), index);
        dataModel.setValue("unverifyquantity", dataModel.getValue("quantity", index), index);
        dataModel.setValue("e_unverifybaseqty", dataModel.getValue("e_baseunitqty", index), index);
    }

    /**
     * When a base unit is missing, the measure unit stands in for it, and a conversion lookup that
     * returns null becomes ONE. The tax-rate id is set only when the material has a tax rate.
     */
    private MaterialRow buildMaterialRow(DynamicObject material, DynamicObject baseunit, long measureUnitPk) {
        // 物料行补充数据整理
        MaterialRow row = new MaterialRow();
        row.setMaterialPk((long)material.getPkValue());
        row.setSpecType(material.getString("modelnum"));
        row.setBaseUnitPk(baseunit != null ? ((long)baseunit.getPkValue()) : measureUnitPk);
        row.setMeasureUnitPk(measureUnitPk);
        BigDecimal convertRate = getConvertRate(row.getMaterialPk(), row.getMeasureUnitPk(), row.getBaseUnitPk());
        row.setUnitCoefficient(convertRate != null ? convertRate : BigDecimal.ONE);
        DynamicObject taxrate = material.getDynamicObject("taxrate");
        if (!ObjectUtils.isEmpty(taxrate)) {            
            row.setTaxRatePk((long)taxrate.getPkValue());
        }
        return row;
    }
    
    /**
     * Writes every calculator output to row index. The open balances start at the full values:
     * unverified amount = amount, unlocked and unsettled amounts = price-tax total, and the
     * unverified quantities equal the entered quantities. For example, a total of 1130 with 300
     * already invoiced leaves 830 uninvoiced.
     */
    private void resetEntryProp(IDataModel dataModel, PriceLocalCalculator localCalculator, int index) {
        dataModel.setValue("pricetax", localCalculator.getTaxunitprice(), index);
        dataModel.setValue("actprice", localCalculator.getActunitprice(), index);
        dataModel.setValue("actpricetax", localCalculator.getActtaxunitprice(), index);
        BigDecimal amount = localCalculator.getAmount();
        dataModel.setValue("e_amount", amount, index);
        dataModel.setValue("e_amountbase", localCalculator.getAmountlocal(), index);
        dataModel.setValue("e_tax", localCalculator.getTax(), index);
        dataModel.setValue("e_taxlocalamt", localCalculator.getTaxlocal(), index);
        dataModel.setValue("discountamount", localCalculator.getDiscountamount(), index);
        BigDecimal recamount = localCalculator.getPricetaxtotal();
        dataModel.setValue("e_pricetaxtotal", recamount, index);
        BigDecimal reclocalamt = localCalculator.getPricetaxtotallocal();
        dataModel.setValue("e_pricetaxtotalbase", reclocalamt, index);
        dataModel.setValue("e_unverifyamount", amount, index);
        dataModel.setValue("unlockamt", recamount, index);
        dataModel.setValue("unsettleamt", recamount, index);
        BigDecimal uninvoicedamt = recamount.subtract((BigDecimal)dataModel.getValue("e_invoicedamt", index));
        dataModel.setValue("e_uninvoicedamt", uninvoicedamt, index);
        dataModel.setValue("unsettleamtbase", reclocalamt, index);
        dataModel.setValue("price", localCalculator.getUnitprice(), index);
        dataModel.setValue("discountlocalamt", localCalculator.getDiscountamountlocal(), index);
        dataModel.setValue("unverifyquantity", dataModel.getValue("quantity", index), index);
        dataModel.setValue("e_unverifybaseqty", dataModel.getValue("e_baseunitqty", index), index);
        dataModel.setValue("e_adjustamount", localCalculator.getAdjustamt(), index);
        dataModel.setValue("e_adjustlocalamt", localCalculator.getAdjustamtlocal(), index);
    }

    /**
     * 设置相关物料行补充数据
     */
    private void setMaterialRow(IBillModel dataModel, MaterialRow row, int iRow) {
        // measureunit is written back with the unit the row already holds, so after this step base
        // unit, measure unit and conversion rate all agree.
        dataModel.setValue("spectype", row.getSpecType(), iRow);
        dataModel.setValue("e_baseunit", row.getBaseUnitPk(), iRow);
        dataModel.setValue("measureunit", row.getMeasureUnitPk(), iRow);
        dataModel.setValue("e_unitconvertrate", row.getUnitCoefficient(), iRow);
        // A tax rate entered on the row is never overwritten by the material's rate.
        if (EmptyUtils.isNotEmpty(row.getTaxRatePk()) && EmptyUtils.isEmpty(dataModel.getValue("taxrateid", iRow))) { // 行上未填税率时带出物料的税率
            dataModel.setValue("taxrateid", row.getTaxRatePk(), iRow);
        }
    }

    /**
     * Returns true for a null or empty collection, and also when every plan row has a null or zero
     * planpricetax.
     */
    private boolean isPlanEntryEmpty(DynamicObjectCollection planEntry) {
        if (planEntry == null || planEntry.isEmpty()) {
            return true;
        } else {
            for (DynamicObject planRow : planEntry) {
                BigDecimal planAmt = planRow.getBigDecimal("planpricetax");
                if (planAmt != null && planAmt.compareTo(BigDecimal.ZERO) != 0) {
                    return false;
                }
            }
            return true;
        }
    }
    
    /**
     * Builds one QuotationHelper on first call and returns the same one afterwards.
     */
    private QuotationHelper getQuotationHelper() {
        if (this.quotationHelper == null) {
            this.quotationHelper = new QuotationHelper();
        }

        return this.quotationHelper;
    }
    
    /**
     * 获取单位换算率（带缓存，批量导入时避免重复查询）
     */
    private BigDecimal getConvertRate(Long materialId, Long srcUnitId, Long desUnitId) {
        // Results are kept under a key such as "1001_25_8" (material, source unit, target unit)
        // for as long as this instance lives, so repeated pairs across rows and bills skip the
        // lookup.
        String key = materialId.longValue() + "_" + srcUnitId.longValue() + "_" + desUnitId.longValue();
        BigDecimal value = convertRateMap.get(key);
        if (value != null) {// 先从缓存中获取
            return value;
        }

        value = UnitConvertHelper.getUnitRateConv(materialId, srcUnitId, desUnitId);

        convertRateMap.put(key, value);
        return value;
    }
    // 按组织缓存微调金额校验参数及允许的调整范围
    private Map<Long, Boolean> isFxCheckMap = new HashMap(8);
    /**
     * Holds each organisation's tolerance, with zero when none is configured; it is filled only
     * for organisations whose check flag is true.
     */
    private Map<Long, BigDecimal> fxRangeMap = new HashMap(8);

    /**
     * Only acts when a fine-tune switch is on. The row values read here are still the imported
     * ones, because the calculator's results have not been written yet. If allowed, the imported
     * tax and amount, or tax and price-tax total, replace the calculated values. With the check
     * flag on, a difference above the organisation's tolerance keeps the calculated values.
     */
    private void checkAmountRange(IDataModel dataModel, AbstractPriceCalculator priceCalculator, int index) {
        boolean isfx = (Boolean)dataModel.getValue("isfx");
        boolean isfxpricetaxtotal = (Boolean)dataModel.getValue("isfxpricetaxtotal");
        if (isfx || isfxpricetaxtotal) {
            BigDecimal tax = (BigDecimal)dataModel.getValue("e_tax", index);
            BigDecimal amount = (BigDecimal)dataModel.getValue("e_amount", index);
            BigDecimal pricetaxtotal = (BigDecimal)dataModel.getValue("e_pricetaxtotal", index);
            DynamicObject org = (DynamicObject)dataModel.getValue("org");
            Boolean isCheck = (Boolean)isFxCheckMap.get(org.getLong("id"));
            if (isCheck == null) {
                // The check flag is looked up once per organisation and then served from
                // isFxCheckMap.
                isCheck = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ap_022");
                isFxCheckMap.put(org.getLong("id"), isCheck);
            }

            BigDecimal fxRange = null;
            if (isCheck) {
                fxRange = (BigDecimal)fxRangeMap.get(org.getLong("id"));
                if (fxRange == null) {
                    // A missing tolerance becomes zero; then any difference from the calculated
                    // value keeps the calculated one.
                    fxRange = (BigDecimal)kd.fi.arapcommon.helper.SystemParameterHelper.getAPAppParameter(org.getLong("id"), "ap022_condition");
                }

                if (fxRange == null) {
                    fxRange = BigDecimal.ZERO;
                }
                fxRangeMap.put(org.getLong("id"), fxRange);
            }

            // Example: calculated tax 13.00, amount 100.00, total 113.00; imported tax 12.99 and
            // amount 100.01 add up to 113.00. With a tolerance of 0.05 the imported pair is used;
            // with 0 the calculated pair is kept. If the imported pair does not add up to 113.00,
            // nothing changes here.
            if (isfx && tax.add(amount).compareTo((BigDecimal)priceCalculator.getPricetaxtotal()) == 0) {
                if (isCheck) {
                    BigDecimal taxRange = tax.subtract((BigDecimal)priceCalculator.getTax()).abs();
                    BigDecimal amountRange = amount.subtract((BigDecimal)priceCalculator.getAmount()).abs();
                    if (taxRange.compareTo(fxRange) > 0 || amountRange.compareTo(fxRange) > 0) {
                        return;
                    }
                }

                priceCalculator.setTax(tax);
                priceCalculator.setAmount(amount);
            } else if (isfxpricetaxtotal) {
                // A zero imported total keeps the calculated values. Otherwise the amount becomes
                // the imported total minus the imported tax, so tax plus amount always equals the
                // total.
                if (BigDecimal.ZERO.compareTo(pricetaxtotal) == 0) {
                    return;
                }

                if (isCheck) {
                    BigDecimal priceTaxTotalRange = pricetaxtotal.subtract((BigDecimal)priceCalculator.getPricetaxtotal()).abs();
                    BigDecimal taxRange = tax.subtract((BigDecimal)priceCalculator.getTax()).abs();
                    if (taxRange.compareTo(fxRange) > 0 || priceTaxTotalRange.compareTo(fxRange) > 0) {
                        return;
                    }
                }

                priceCalculator.setTax(tax);
                priceCalculator.setPricetaxtotal(pricetaxtotal);
                priceCalculator.setAmount(pricetaxtotal.subtract(tax));
            }

        }
    }

    /**
     * A missing switch counts as off, so only rows that turn both on are rejected.
     */
    private void checkIsFx(Map sourceData) {
        boolean isfx = sourceData.get("isfx") != null ? (Boolean)sourceData.get("isfx") : false;
        boolean isfxpricetaxtotal = sourceData.get("isfxpricetaxtotal") != null ? (Boolean)sourceData.get("isfxpricetaxtotal") : false;
        if (isfx && isfxpricetaxtotal) {
            throw new KDBizException(ResManager.loadKDString("“微调金额”与“微调应付金额”开关不可同时打开，请修改后重新导入。", "FinApBillImportHelper_5", "fi-ap-formplugin", new Object[0]));
        }
    }
    
    /**
     * A deductible amount without a deductible rate is rejected; the row number in the message is
     * 1-based.
     */
    private void checkDeducRate(Map<String, Object> entry, int index) {
        BigDecimal deRate = getEntryBigDecimal(entry, "deductiblerate");
        BigDecimal cueDeAmt = getEntryBigDecimal(entry, "curdeductibleamt");
        
        if (EmptyUtils.isEmpty(deRate) && EmptyUtils.isNotEmpty(cueDeAmt)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("“单据体”第%s行，可抵扣额有值，可抵扣率无值，请修改。", "FinApBillImportHelper_6", "fi-ap-formplugin", new Object[0]), index + 1));
        }
    }
    
    /**
     * Requires the field that drives the chosen calculator: tax price, price, amount or price-tax
     * total, matching the four branches of calculatorEntryAmt. Gift rows need none of them.
     */
    private void checkPriceandAmount(boolean ispresent, boolean includetax, boolean ispricetotal, Map entry, int index) {
        if (!ispresent) {
            if (includetax && !ispricetotal) {
                checkEntryNull(entry.get("pricetax"), ResManager.loadKDString("含税单价", "FinApBillImportHelper_7", "fi-ap-formplugin", new Object[0]), index + 1);
            } else if (!includetax && !ispricetotal) {
                checkEntryNull(entry.get("price"), ResManager.loadKDString("单价", "FinApBillImportHelper_8", "fi-ap-formplugin", new Object[0]), index + 1);
            } else if (!includetax && ispricetotal) {
                checkEntryNull(entry.get("e_amount"), ResManager.loadKDString("金额", "FinApBillImportHelper_9", "fi-ap-formplugin", new Object[0]), index + 1);
            } else if (includetax && ispricetotal) {
                checkEntryNull(entry.get("e_pricetaxtotal"), ResManager.loadKDString("应付金额", "FinApBillImportHelper_10", "fi-ap-formplugin", new Object[0]), index + 1);
            }
        }
    }

    /**
     * isNull returns true when the value counts as filled, so the error is raised when it returns
     * false. index is already 1-based.
     */
    private void checkEntryNull(Object value, String title, int index) {
        if (!isNull(value)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("“单据体”第%1$s行，%2$s不能为空！", "FinApBillImportHelper_11", "fi-ap-formplugin", new Object[0]), index, title));
        }
    }
    
    /**
     * A map counts as filled when the key named by importprop holds a non-empty string, or when
     * number or name is non-empty. A non-empty String, BigDecimal, Double or Integer also counts.
     * Any other type, such as Long or Boolean, counts as empty.
     */
    private boolean isNull(Object value) {
        boolean notNull = false;
        if (!ObjectUtils.isEmpty(value)) {
            if (value instanceof Map) {
                Map<String, Object> vData = (Map<String, Object>) value;
                String importprop = (String) vData.get("importprop");
                if (kd.fi.arapcommon.util.StringUtils.isNotEmpty(importprop) && kd.fi.arapcommon.util.StringUtils.isNotEmpty((String) vData.get(importprop))) {
                    notNull = true;
                } else {
                    String vNum = (String) vData.get("number");
                    String vName = (String) vData.get("name");
                    if (!kd.fi.arapcommon.util.StringUtils.isEmpty(vNum) || !kd.fi.arapcommon.util.StringUtils.isEmpty(vName)) {
                        notNull = true;
                    }
                }
            }
            if (value instanceof String) {
                notNull = true;
            }
            if (value instanceof BigDecimal) {
                notNull = true;
            }
            if (value instanceof Double) {
                notNull = true;
            }
            if (value instanceof Integer) {
                notNull = true;
            }
        }
        return notNull;
    }
	
    /**
     * The base currency always comes from the initialisation. Exchange rate and rate table are
     * filled only when empty. When settlement and base currency match, quotation becomes "0" and
     * the rate 1, replacing any imported rate; otherwise the quotation helper supplies the rate.
     */
    private void createByInit() {
        DynamicObject currency = init.getStandardCurrency();
        model.setValue("basecurrency", currency.getPkValue());
        if(ObjectUtils.isEmpty(model.getValue("exchangerate"))) {
            model.setValue("exchangerate", 1);
        }
        if(ObjectUtils.isEmpty(model.getValue("exratetable"))) {
            model.setValue("exratetable", init.getExrateTable().getPkValue());
        }
        
        // Checks measure units right after the base currency and rate are set, before any amount
        // is calculated.
        FormServiceHelper.checkMeasureUnitRange(model, "detailentry", "material", "measureunit");
        // 导入时设置对应的标准汇率
        DynamicObject srcCurrency = (DynamicObject) model.getValue("currency");
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        if (!ObjectUtils.isEmpty(srcCurrency) && !ObjectUtils.isEmpty(baseCurrency) && srcCurrency.getPkValue().equals(baseCurrency.getPkValue())) {
            model.setValue("quotation", "0");
            model.setValue("exchangerate", BigDecimal.ONE);
        } else {
            this.getQuotationHelper().getExchangeRate4Import(model);
        }

        // 业务日期早于当前期间日期时，改为当前期间日期（接口调用除外）
        if (!"true".equals(pageCache.get("isWebApi")) && !(Boolean) model.getValue("isperiod"))  {
            // Except for web API calls and opening (period) bills, which are dated before the start,
            // a business date before the current period is moved to that
            // period date, or to the start date when there is no current date. The due date
            // follows it only if empty. createDefaultField later fills any still empty due date
            // with today.
            Date currentDate = ObjectUtils.isEmpty(init.getCurrentDate()) ? init.getStartDate() : init.getCurrentDate();
            // A business date earlier than the period date is raised to that date; a date on or
            // after it stays unchanged.
            Date bizDate = (Date)model.getValue("bizdate");
            if (currentDate.after(bizDate)) {
                model.setValue("bizdate", currentDate);
                if (ObjectUtils.isEmpty(model.getValue("duedate"))) {
                    model.setValue("duedate", currentDate);
                }
            }
        }
    }
    
    /**
     * For an update, the plan is always recalculated. For a new bill, an empty plan is calculated
     * only when no ap_finapbill with this key exists yet. Imported plan amounts are kept, and
     * their local and open amounts are derived: 500 at quotation "0" and rate 6.8 gives 3400.00
     * local, and at "1" with rate 0.2 gives 2500.00.
     */
    private void calPlanEntity(boolean isNew) {
        if (!isNew) {
            FinApBillFormHelper.calculatePlan(model);
        } else {
            DynamicObjectCollection planEntry = model.getEntryEntity("planentity");
            if (this.isPlanEntryEmpty(planEntry)) {
                if (!QueryServiceHelper.exists("ap_finapbill", (Object)((IBillModel)model).getPKValue())) {
                    FinApBillFormHelper.calculatePlan(model);
                }
            } else {
                BigDecimal exchangeRate = (BigDecimal)model.getValue("exchangerate");
                String quotation = (String)model.getValue("quotation");
                // A zero rate with quotation "1" falls back to multiplying, so the local amounts
                // become zero instead of the division failing.
                if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                    quotation = "0";
                }

                int localPrecision = FinApBillFormHelper.getLocalPrecision(model);

                for (int i = 0; i < planEntry.size(); ++i) {
                    BigDecimal recamount = (BigDecimal)model.getValue("planpricetax", i);
                    BigDecimal reclocalamt = BigDecimal.ZERO;
                    if ("1".equals(quotation)) {
                        reclocalamt = recamount.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
                    } else {
                        reclocalamt = recamount.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
                    }
                    model.setValue("planpricetaxloc", reclocalamt, i);
                    model.setValue("unplansettlelocamt", reclocalamt, i);
                    model.setValue("unplansettleamt", recamount, i);
                    model.setValue("unplanlockamt", recamount, i);
                }
            }
        }
    }
    
    /**
     * Only acts when local fine-tuning and one of the fine-tune switches are on. A tolerance
     * breach stops the import and names the bill and row. Otherwise the imported local values
     * replace the calculated ones. When they don't add up, the amount becomes total minus tax: tax
     * 88.00 and total 766.00 give 678.00.
     */
    private void fxLocalCalculate(IDataModel dataModel, PriceLocalCalculator priceCalculator, int index) {
        // 处理外币微调
        boolean isFx = (Boolean)dataModel.getValue("isfx");
        boolean isFxPriceTaxTotal = (Boolean)dataModel.getValue("isfxpricetaxtotal");
        boolean isFxLocal = (boolean)dataModel.getValue("isfxlocal");
        BigDecimal taxLocal = (BigDecimal)dataModel.getValue("e_taxlocalamt", index);
        BigDecimal amtLocal = (BigDecimal)dataModel.getValue("e_amountbase", index);
        BigDecimal priceTaxLocal = (BigDecimal)dataModel.getValue("e_pricetaxtotalbase", index);

        if (isFxLocal && (isFxPriceTaxTotal || isFx)) {
            if (fxLocalAmtHandler == null) {
                fxLocalAmtHandler = new FxLocalAmtHandler("ap_finapbill");
            }
            // This check runs before any local value is replaced, so a breach leaves the
            // calculator results unused.
            boolean overRange = fxLocalAmtHandler.getImportToleranceServiceResult(index, dataModel);
            if(overRange) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("单据编号“%1$s”：明细第%2$s行，金额本位币、税额本位币、应付金额本位币与按汇率计算的值差异超过容差范围，请修改（路径：基础服务云>基础资料>财务数据>容差方案）。", "FinApBillImportHelper_15", "fi-ap-formplugin", new Object[0]), (String)dataModel.getValue("billno"), index + 1));
            }

            if (taxLocal.add(amtLocal).compareTo(priceTaxLocal) == 0) {
                priceCalculator.setTaxlocal(taxLocal);
                priceCalculator.setAmountlocal(amtLocal);
                priceCalculator.setPricetaxtotallocal(priceTaxLocal);
            } else {
                priceCalculator.setTaxlocal(taxLocal);
                priceCalculator.setAmountlocal(priceTaxLocal.subtract(taxLocal));
                priceCalculator.setPricetaxtotallocal(priceTaxLocal);
            }
        }
    }
    
    /**
     * Each call returns a new list, so changes to one instance's list do not affect another
     * instance.
     */
    private final List<String> headRemoveFields() {
        List<String> headFields = new ArrayList(17);
        headFields.add("pricetaxtotal");
        headFields.add("pricetaxtotalbase");
        headFields.add("amount");
        headFields.add("amountbase");
        headFields.add("tax");
        headFields.add("taxlocamt");
        headFields.add("unverifyamount");
        headFields.add("unsettleamount");
        headFields.add("unsettleamountbase");
        headFields.add("settleamount");
        headFields.add("settleamountbase");
        headFields.add("uninvoicedamt");
        headFields.add("adjustamount");
        headFields.add("adjustlocalamt");
        headFields.add("quotation");
        headFields.add("verifystatus");
        headFields.add("settlestatus");
        headFields.add("billstatus");
        headFields.add("billsrctype");
        return headFields;
    }
    
    /**
     * Ends by appending every headFields entry, so an update drops everything a new bill drops
     * plus the fields listed here.
     */
    private final List<String> headRemoveUpFields () {
    	List<String> headUpdFields = new ArrayList(29);
        headUpdFields.add("billstatus");
        headUpdFields.add("ispremium");
        headUpdFields.add("verifystatus");
        headUpdFields.add("settlestatus");
        headUpdFields.add("istanspay");
        headUpdFields.add("isvoucher");
        headUpdFields.add("imageno");
        headUpdFields.add("isarchive");
    	headUpdFields.add("iswrittenoff");
    	headUpdFields.add("hadwrittenoff");
    	headUpdFields.add("relationpay");
    	headUpdFields.add("bookdate");
    	headUpdFields.add("isrefinv");
    	headUpdFields.add("isinvoicematch");
    	headUpdFields.add("currency");
    	headUpdFields.add("pricetaxtotal");
    	headUpdFields.add("amount");
    	headUpdFields.add("tax");
    	headUpdFields.add("pricetaxtotalbase");
    	headUpdFields.add("amountbase");
    	headUpdFields.add("uninvoicedamt");
    	headUpdFields.add("unsettleamount");
    	headUpdFields.add("unsettleamountbase");
    	headUpdFields.add("unverifyamount");
        headUpdFields.add("settleamount");
        headUpdFields.add("settleamountbase");
        headUpdFields.add("adjustamount");
        headUpdFields.add("adjustlocalamt");
        headUpdFields.add("isincludetax");
    	headUpdFields.addAll(headFields);
    	
        return headUpdFields;
    }
    
    /**
     * Includes subentryentity, so the whole sub-entry collection of a row is dropped along with
     * the derived amounts.
     */
    private final List<String> entryRemoveFields() {
        List<String> entryFields = new ArrayList(11);
        entryFields.add("actprice");
        entryFields.add("actpricetax");
        entryFields.add("verifyamount");
        entryFields.add("e_unverifyamount");
        entryFields.add("lockedamt");
        entryFields.add("unlockamt");
        entryFields.add("settledamt");
        entryFields.add("settledamtbase");
        entryFields.add("unsettleamt");
        entryFields.add("unsettleamtbase");
        entryFields.add("e_fixlockedamt");
        entryFields.add("e_fixsettleedamt");
        entryFields.add("verifyquantity");
        entryFields.add("unverifyquantity");
        entryFields.add("e_verifybaseqty");
        entryFields.add("e_unverifybaseqty");
        entryFields.add("e_verifybaseqty");
        entryFields.add("e_unverifybaseqty");
        entryFields.add("e_uninvoicedamt");
        entryFields.add("intercostamt");
        entryFields.add("subentryentity");
        return entryFields;
    }
    
    /**
     * Ends by appending every entryFields entry, so rows tied to a source bill lose all new-row
     * fields as well as material, unit and allocation data.
     */
    private final List<String> entryRemoveUpFields() {
        List<String> entryUpdFields = new ArrayList(11);
        entryUpdFields.add("material");
        entryUpdFields.add("measureunit");
        entryUpdFields.add("isallocate");
        entryUpdFields.add("e_uninvoicedamt");
        entryUpdFields.add("lockedamt");
        entryUpdFields.add("unlockamt");
        entryUpdFields.add("settledamt");
        entryUpdFields.add("settledamtbase");
        entryUpdFields.add("actpricetax");
        entryUpdFields.add("verifyamount");
        entryUpdFields.add("verifyquantity");
        entryUpdFields.add("unsettleamtbase");
        entryUpdFields.add("unsettleamt");
        entryUpdFields.add("e_allocatedamt");
        entryUpdFields.add("e_unallocatedamt");
        entryUpdFields.add("e_expensebillids");
        entryUpdFields.add("e_expensebillids_tag");
        
        entryUpdFields.addAll(entryFields);
        return entryUpdFields;
    }
    
    /**
     * Plan amount fields are derived by calPlanEntity and must not come from the file.
     */
    private final List<String> planEntryRemoveFields() {
        List<String> entryFields = new ArrayList(11);
        entryFields.add("unplansettleamt");
        entryFields.add("unplansettlelocamt");
        entryFields.add("plansettledamt");
        entryFields.add("plansettledlocamt");
        entryFields.add("unplanlockamt");
        entryFields.add("planlockedamt");
        return entryFields;
    }
    
    /**
     * The used invoice amount is the only invoice-row field dropped.
     */
    private final List<String> invEntryRemoveFields() {
        List<String> entryFields = new ArrayList(11);
        entryFields.add("i_usedamt");
        return entryFields;
    }

    /**
     * Runs before any calculation. The first row with both contract-cost and prepaid flags stops
     * the import, and the message gives no row number.
     */
    private void costsAndPrePaidNotBothTrue() {
        int count = model.getEntryEntity("detailentry").size();
        for (int i = 0; i < count; ++i) {
            boolean contractCosts = (Boolean)model.getValue("e_contractcost", i);
            boolean prePaid = (Boolean)model.getValue("e_prepaid", i);
            if (contractCosts && prePaid) {
                throw new KDBizException(String.format(ResManager.loadKDString("合同履约成本和代垫标识不能同时打开。", "FinApBillImportHelper_12", "fi-ap-formplugin", new Object[] {})));
            }
        }
    }
    
}
