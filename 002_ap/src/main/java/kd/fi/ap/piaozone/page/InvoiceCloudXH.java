/*
 * Connects accounts-payable invoice pages and operations to the invoice cloud service. The build
 * methods fill the inherited page parameter, either for the invoice selection form or for the
 * invoice view form, and return this so the caller can open the page. Save and delete transactions
 * push an update or a deletion for each invoice that has a serial number, then drop every entity
 * reported in the operation errors. Voucher generation and status queries call the service
 * directly and test for the "0000" answer code.
 */
package kd.fi.ap.piaozone.page;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.ap.piaozone.ShowInvoiceCloudPageUtil;
import kd.fi.ap.vo.VoucherRelation;
import kd.fi.arapcommon.business.piaozone.exception.PZAuthException;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceDetailRetrunVO;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.info.SaveVoucherRequestParam;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.business.piaozone.kingdee.action.ActionResponse;
import kd.fi.arapcommon.business.piaozone.kingdee.action.ActionWrapper4Op;
import kd.fi.arapcommon.business.piaozone.kingdee.action.DeleteActionXh;
import kd.fi.arapcommon.business.piaozone.kingdee.action.GenVoucherActionXh;
import kd.fi.arapcommon.business.piaozone.kingdee.action.UpdateActionXh;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

@Deprecated
public class InvoiceCloudXH extends AbstractInvoiceCloud{

	private static Log logger = LogFactory.getLog(InvoiceCloudXH.class);

	@Override
	public AbstractInvoiceCloud buildShowSelect(AbstractFormPlugin plugin,final DynamicObject org) {
		// The plugin is kept on the instance, and the close callback below points back to it so
		// the selection result returns to the same plugin.
		this.plugin = plugin;
		//单据编号、单据主键
		Tuple<String, Long> tuple = getBillNo();
		Map<String, Object> customParams = new HashMap<>(8);
		customParams.put("billType", "ap_invoice");
		customParams.put("billNo", tuple.item1);
		// String concatenation turns a null bill id into the text "null" instead of failing.
		customParams.put("billId", tuple.item2+"");
		customParams.put("entityId", "ap_invoice");
		customParams.put("viewPage", "ap_invoice");
		customParams.put("orgId", org.getPkValue());
		customParams.put("resource", "4");
		//公司列表
		List<Map<String, Object>> companyInfo = new ArrayList<>(16);
		// One company entry is built per tax number, so a tax number that repeats yields a single
		// company.
		final Map<String, String> taxNo=getTaxNo(org);
		for (Map.Entry<String, String> entry : taxNo.entrySet()) {
			Map<String, Object> company = new HashMap<>(8);
			company.put("taxNo", entry.getKey());
			company.put("name",entry.getValue());
			companyInfo.add(company);
		}
		customParams.put("companyInfo",companyInfo);
		// The callback key carries the bill id, e.g. bill id 1001 gives "selectInvoice_1001", so
		// the plugin can tell which bill a closed selection belongs to.
		final CloseCallBack closeCallBack = new CloseCallBack(plugin, "selectInvoice_" + tuple.item2);
		parameter.setCustomParams(customParams);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("rim_fpzs_main");
		parameter.setCloseCallBack(closeCallBack);
		return this;
	}

	/**
	 * 根据组织获取税号，适配集团模式
	 */
	private Map<String, String> getTaxNo(final DynamicObject org) {
		Map<String, String> paramMap = new HashMap<>(8);
		// In group pattern the config holds parallel lists joined by "=", paired by position: tax
		// numbers "A=B" with names "X=Y=Z" give {A:X, B:Y}, and the extra name is dropped.
		if (KingdeeInvoiceCloudConfig.isGroupPattern()) {
			final InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig((Long)org.getPkValue());
			final String[] taxRegnum = config.getTaxRegnum().split("=");
			final String[] firmname = config.getFirmname().split("=");
			final int size = Math.min(taxRegnum.length, firmname.length);
			for (int i=0; i<size; i++) {
				paramMap.put(taxRegnum[i],firmname[i]);
			}
		}
		// Falls back to the organisation's single config when group pattern is off or no pair was
		// produced.
		if (paramMap.isEmpty()) {
			final InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(org);
			paramMap.put(config.getTaxRegnum(),config.getFirmname());
		}
		return paramMap;
	}

	@Override
	public AbstractInvoiceCloud buildShowSelectFirView(AbstractFormPlugin formPlugin, DynamicObject inv, Collection<String> serialNos, Long invoiceOrgId) {
		this.plugin = formPlugin;
		final String invId = ShowInvoiceCloudPageUtil.getBillNoCachedInCloud(inv);
		// The cached id is split on "_" and its last segment is used as the bill id, e.g.
		// "ap_invoice_123" gives "123". A string without "_" is used whole.
		final String[] invIdExistLine = invId.split("_");
		Map<String, Object> customParams = new HashMap<>(16);
		final String entityName = inv.getDynamicObjectType().getName();
		customParams.put("billId", invIdExistLine[invIdExistLine.length-1]);
		customParams.put("entityId", entityName);
		// A new list is built from the serial numbers before they go into the page parameters.
		customParams.put("serialNos", new ArrayList<>(serialNos));
		customParams.put("billType", entityName);
		customParams.put("orgId", String.valueOf(invoiceOrgId));
		//财务应付单携带关联单据id
		List<String> relevanceExpenseIdList = new ArrayList<>(10);
		// Only financial payable bills gather related invoice ids from their entry rows, skipping
		// rows with an empty invid. The key is added only when at least one id was found.
		if ("ap_finapbill".equals(entityName)) {
			final DynamicObjectCollection invEntries = inv.getDynamicObjectCollection("inventry");
			if (EmptyUtils.isNotEmpty(invEntries)) {
				for (int i = 0; i < invEntries.size(); i++) {
					final DynamicObject invEntry = invEntries.get(i);
					final String invBillId = invEntry.getString("invid");
					if (StringUtils.isNotEmpty(invBillId)) {
						relevanceExpenseIdList.add(invBillId);
					}
				}
			}
		}
		if (relevanceExpenseIdList.size() > 0) {
			customParams.put("relevanceExpenseId", relevanceExpenseIdList);
		}
		parameter.setCustomParams(customParams);
		logger.info("星瀚发票查看参数{}", customParams);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("rim_view_invoice");
		return this;
	}

	@Override
	public void saveAndUpdateInv(OperationResult operationResult, BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// Only invoices with a serial number are sent. Each one looks up its own config by org.id,
		// so invoices of different organisations can target different settings.
		for (final DynamicObject inv : dataEntities) {
			final String serialno = inv.getString("serialno");
			if( EmptyUtils.isNotEmpty(serialno)) {
				final InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(inv.getLong("org.id"));
				final UpdateActionXh updateActionXh =  new UpdateActionXh(config, inv.getPkValue(),
						inv.getString("billno"), inv);
				final ActionWrapper4Op updateWrapperXh =  new ActionWrapper4Op(updateActionXh, operationResult,
						inv);
				updateWrapperXh.executeResponse();
			}
		}
		// Runs after all calls. Every entity whose primary key appears in the operation's error
		// infos is removed from the transaction, including errors recorded before this method. For
		// example, three invoices with one failed update leave two to save.
		Set<Object> failedIds = operationResult.getAllErrorInfo().stream().map(OperateInfo::getPkValue).collect(Collectors.toSet());
		dataEntities = Stream.of(dataEntities).filter(inv -> !failedIds.contains(inv.getPkValue())).toArray(DynamicObject[]::new);
		e.setDataEntities(dataEntities);
	}

	@Override
	public void deleteInvRelation(OperationResult operationResult, BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		for (final DynamicObject inv : dataEntities) {
			// Invoices without a serial number are skipped and stay in the transaction.
			if (EmptyUtils.isEmpty(inv.getString("serialno"))) {
				continue;
			}
			// Unlike the update path, the delete action receives the organisation object itself
			// rather than a looked-up config.
			final DeleteActionXh deleteActionXh = new DeleteActionXh(inv.getDynamicObject("org"), inv.getPkValue(),
					inv);
			final ActionWrapper4Op deleteWrapperXh = new ActionWrapper4Op(deleteActionXh, operationResult,
					inv.getPkValue(), inv.getString("billno"));
			deleteWrapperXh.executeResponse();
		}
		// Same filtering as in the save path: any entity with an error info is taken out of the
		// transaction.
		Set<Object> failedIds = operationResult.getAllErrorInfo().stream().map(OperateInfo::getPkValue).collect(Collectors.toSet());
		dataEntities = Stream.of(dataEntities).filter(inv -> !failedIds.contains(inv.getPkValue())).toArray(DynamicObject[]::new);
		e.setDataEntities(dataEntities);
	}

	@Override
	public void genVoucher(VoucherRelation relation, OperationResult operationResult) {
		DynamicObject[] vouchers = relation.getVouchers();
		DynamicObject invoice = relation.getInvoice();
		Long invoiceId = relation.getInvoiceId();
		SaveVoucherRequestParam saveParam = new SaveVoucherRequestParam();
		saveParam.setExpenseId(String.valueOf(invoiceId));
		List<SaveVoucherRequestParam.VoucherInfo> vouchArray = new ArrayList<>(2);
		// With no vouchers nothing is sent, and the relation keeps its update flag.
		if(EmptyUtils.isNotEmpty(vouchers)){
			for (DynamicObject voucher : vouchers) {
				SaveVoucherRequestParam.VoucherInfo voucherInfo = new SaveVoucherRequestParam.VoucherInfo();
				// Each voucher is described by its id and bill number, with bizdate used as the
				// account time and bookeddate as the account date.
				voucherInfo.setVouchId(voucher.getString("id"));
				voucherInfo.setVouchNo(voucher.getString("billno"));
				voucherInfo.setAccountTime(voucher.getDate("bizdate"));
				voucherInfo.setAccountDate(voucher.getDate("bookeddate"));
				vouchArray.add(voucherInfo);
			}
			saveParam.setVouchArray(vouchArray);
			updateVoucher(saveParam, operationResult, invoice, relation);
		}
	}

	private void updateVoucher(SaveVoucherRequestParam saveParam, OperationResult operationResult,DynamicObject invoice,VoucherRelation relation) {
		logger.info("UpdateInvoiceCloudHelp genVoucher param is " + JSON.toJSONString(saveParam));
		// The action is built from the buyer tax number of the invoice together with the voucher
		// payload.
		GenVoucherActionXh genVoucherActionXh = new GenVoucherActionXh(invoice.getString("buyertin"), saveParam);
		Long invoiceId = relation.getInvoiceId();
		// With a null operation result the service is not called at all; only the parameter log
		// above is written.
		if (operationResult != null) {
			ActionWrapper4Op wrapper4Op = new ActionWrapper4Op(genVoucherActionXh, operationResult, invoiceId,
					invoice.getString("billno"));
			ActionResponse actionResponse = wrapper4Op.executeResponse();
			Object errCode = actionResponse.getErrcode();
			// Any code other than "0000", including null, marks the relation as not updated and
			// logs the description together with the code.
			if ("0000".equals(errCode)) {
				logger.info("UpdateInvoiceCloudHelp : genVoucher is success ! invoiceId is :" + invoiceId);
			} else {
				relation.setUpdate(Boolean.FALSE);
				Object desc = actionResponse.getDescription();
				logger.info("UpdateInvoiceCloudHelp : genVoucher exist error ! invoiceId is [ " + invoiceId
						+ "] error message is : " + desc + "(" + errCode + ")");
			}
		}
	}

	@Override
	public List<InvoiceVO> queryInvStatus(DynamicObject[] dataEntities) {
		// Serial numbers keep the order of the entities, and a bill without one adds a null entry.
		List<String> serialNos = Arrays.stream(dataEntities).map(bill -> bill.getString("serialno"))
				.collect(Collectors.toList());
		logger.info("查询发票，请求参数：{}", JSON.toJSONString(serialNos));
		Map<String,Object> result = (Map) DispatchServiceHelper.invokeBizService("imc", "rim",
				"FpzsService", "query", new Object[]{ serialNos });
		// The returned map is serialised to JSON and parsed again so that its fields can be read
		// through the typed return object.
		String respJson = JSON.toJSONString(result);
		logger.info("查询发票，请求参数：{}，返回的详细信息：{}",serialNos, respJson);
		InvoiceDetailRetrunVO invoiceDetailReturnVO = JSON.parseObject(respJson,	InvoiceDetailRetrunVO.class);
		String errcode = invoiceDetailReturnVO.getErrcode();
		// On success the invoice list from the answer is returned. Otherwise a PZAuthException is
		// thrown with code query_other_exception and the service's description, which aborts the
		// caller.
		if ("0000".equals(errcode)) {
			logger.info("调用发票云查询详细信息成功");
			return invoiceDetailReturnVO.getData();
		}else{
			ErrorCode ec = new ErrorCode("query_other_exception", invoiceDetailReturnVO.getDescription());
			throw new PZAuthException(ec);
		}
	}
}
