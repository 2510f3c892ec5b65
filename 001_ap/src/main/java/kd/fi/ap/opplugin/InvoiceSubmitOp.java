/*
 * Submits ap_invoice records, and the class is flagged as deprecated for SDK use. It registers the
 * submit validators and lists the fields they and the later steps read. At transaction begin it
 * repairs the invoice data and then reconciles the invoice type code with the invoice type F7
 * reference, filling whichever side is missing from the other. At transaction end it registers a
 * cloud image pull for serial-numbered invoices and then runs the amount tolerance check. After
 * the transaction it removes the "appendentryrows" cache entry for any invoice whose entry count
 * is above 2000.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.validator.BillToleranceValidator;
import kd.fi.ap.validator.FinApInvoiceSubmitAmountValidator;
import kd.fi.ap.validator.InvoiceSrcCollectValidator;
import kd.fi.ap.validator.InvoiceSubmitValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.opplugin.MustInputValidator;
import kd.fi.arapcommon.util.ErStdConfig;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.validator.BillPriceValidator;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class InvoiceSubmitOp extends ArapBaseOp {
	private static Log logger = LogFactory.getLog(InvoiceSubmitOp.class);
	/**
	 * This is the entry-row threshold used in removeCache.
	 */
	private static final int rowCountOneBatch = 2000;

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		InvoiceSubmitValidator v = new InvoiceSubmitValidator();
		v.setEntityKey("ap_invoice");
		e.addValidator(v);
		e.addValidator(new BillPriceValidator());
		e.addValidator(new InvoiceSrcCollectValidator());
		// The amount validator is added only when the system parameter forcing amount validation
		// is on.
		if (SystemParameterHelper.isForceValidateAmt())
			e.addValidator(new FinApInvoiceSubmitAmountValidator());
		e.addValidator(new BaseDataEnableValidator());
		e.addValidator(new MustInputValidator());
		// The base class validators are added after this plugin's own, so they come later in the
		// list.
		super.onAddValidators(e);
	}

	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> list = e.getFieldKeys();
		list.add("buyer");
		list.add("asstact");
		list.add("invoicetype");
		list.add("pricetaxtotal");

		list.add("asstacttype");

		list.add("entry");
		list.add("material");
		list.add("quantity");
		list.add("measureunit");
		list.add("expenseitem");
		list.add("invoiceno");

		list.add("asstactname");

		list.add("expense");
		list.add("imageno");
		list.add("e_sourcebillid");
		list.add("e_sourcebillentryid");
		list.add("org");
		list.add("billno");
		list.add("creator");
		list.add("modifier");
		list.add("createtime");
		list.add("modifytime");

		list.add("ispresent");
		list.add("price");
		list.add("e_tax");
		list.add("e_amount");

		list.add("serialno");
		list.add("quantity");
		list.add("discountamt");

		list.add("e_pricetaxtotal");

		list.add("isreffin");

		list.add("sourcebillid");
		list.add("sourcebilltype");

		list.add("buyertin");

		list.add("corebillno");
		list.add("corebillid");
		list.add("corebillentryseq");
		list.add("corebillentryid");

		list.add("e_relatedamt");
		list.add("e_unrelatedamt");
		list.add("unrelatedamt");

		list.add("e_unmatchamt");
		list.add("unmatchamt");
		list.add("billstatus");

		// 法定汇率相关
		list.add("basecurrency");

		// 费用明细相关
		list.add("e_amountbase");

		list.add("discountamt");
		list.add("discountlocalamt");
		list.add("e_pricetaxtotalbase");
		list.add("pricetaxtotalbase");
		list.add("amount");
		list.add("amountbase");

		list.add("exchangerate");

		list.add("entry.seq");

		list.add("e_relatedamt");

		list.add("currency");// 币种
		list.add("receivablessupp");// 供应商
		list.add("exratetable");// 汇率表
		list.add("invoicetypef7");// 发票类型F7
		list.add("tax");// 票面税率
		list.add("businesssource");// 业务来源
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
	}

	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		logger.info("InvoiceSubmitOp beginOperationTransaction begin .");
		DynamicObject[] invs = e.getDataEntities();
		// Data is repaired before the type fields are reconciled below, so the reconciliation
		// reads repaired values.
		ArApDataRepairHelper.repairApInvoiceDatas(invs);

		// 更新发票类型F7
		Map<String, Long> invoiceTypePKMap = InvoiceTypeHelper.getInvoiceTypePKMap();
		// Zero marks an empty F7 reference. As an autoboxed Long it matches an F7 value stored as
		// Long 0 in the equals check below.
		long defaultValue = 0;

		for (DynamicObject inv : invs) {
			Object invoicetype = inv.get("invoicetypef7");
			// 如果发票类型F7为空，则需要获取发票类型并查询返回对应F7
			if (invoicetype == null || invoicetype.equals(defaultValue)) {
				String invoicetypeStr = inv.getString("invoicetype");
				// computeIfAbsent stores 0 for an unknown type number. A type code with no
				// matching key therefore sets the F7 to 0, and later invoices with that code reuse
				// the stored 0.
				Long pk = invoiceTypePKMap.computeIfAbsent(InvoiceType.getTypeNo(invoicetypeStr),
						v -> defaultValue);
				inv.set("invoicetypef7", pk);
			} else {
				// 发票类型F7不为空,获取发票类型并设置
				if (invoicetype instanceof DynamicObject) {
					String number = ((DynamicObject) invoicetype).getString("number");
					String value = InvoiceType.getValue(number);
					if (value == null) {
						value = number;
					}
					inv.set("invoicetype", value);
				}
			}

		}
		logger.info("InvoiceSubmitOp beginOperationTransaction end .");
	}

	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// The image pull is registered before the amount tolerance check runs, and both happen
		// inside the transaction.
		super.endOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();

		/**
		 * 星瀚云发票拉取选票
		 */
		this.pullInvImage(dataEntities);

		// 金额容差校验
		BillToleranceValidator.busAmtValidator(dataEntities);

	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// Cache cleanup runs only after the transaction has finished.
		this.removeCache(dataEntities);
	}

	private void removeCache(DynamicObject[] dataEntities) {

		for (DynamicObject dataEntity : dataEntities) {
			// The comparison is strict. An invoice with 2000 entry rows keeps its cache entry, and
			// one with 2001 rows has it removed.
			if (rowCountOneBatch < dataEntity.getDynamicObjectCollection("entry").size()) {
				ConfigCache.remove("appendentryrows", dataEntity.getString("id"));
			}
		}

	}

	/**
	 * 星瀚云发票拉取选票
	 *
	 * @param dataEntities
	 */
	private void pullInvImage(DynamicObject[] dataEntities) {
		// The pull runs when the config value "invoicecloud.invoicecloudxh" is "false" or the
		// "pullimagexh" value is "true". Otherwise nothing is registered.
		if ("false".equals(ErStdConfig.get("invoicecloud.invoicecloudxh")) || "true".equals(StdConfig.get("pullimagexh"))) {
			List<Object> invoiceIds = new ArrayList<>(64);
			List<Object> invNoAndCodes = new ArrayList<>(64);
			for (DynamicObject invoice : dataEntities) {
				// 有流水号的发票，拉取云端选票
				if (!ObjectUtils.isEmpty(invoice.getString("serialno"))) {
					invoiceIds.add(invoice.getPkValue());
					// Each key joins the invoice number and code with an underscore, for example
					// "123_456". A null part becomes the text "null" through string concatenation.
					invNoAndCodes.add(invoice.getString("invoiceno") + "_" + invoice.getString("invoicecode"));
				}
			}
			logger.info("InvoiceSubmitOp pullInvImage invoiceIds : " + invoiceIds);

			// When no invoice has a serial number, nothing is registered.
			if (ObjectUtils.isEmpty(invoiceIds)) {
				return;
			}

			CommonParam param = new CommonParam();
			param.put("invoiceIds", invoiceIds);
			param.put("finBillNo", getOption().getVariables().get("finBillno"));
			// Each call gets a fresh global id as its unique key.
			param.put("uniquekey", DB.genGlobalLongId());
			param.put("invNoAndCodes", invNoAndCodes);
			// The invoice ids are passed both inside the parameter and as the business info of the
			// registered "ApInvoicePullImageECService" call under fi/ap.
			ECServiceHelper.beginAndRegisterWithBusInfo("ap_pullinvimage", null, "fi", "ap", "ApInvoicePullImageECService", param, "",
					invoiceIds);

		}
	}
}
