/*
 * Adapts the payable purchase invoice list to how it was opened and to per-organization
 * parameters, and adds guards and follow-ups around list operations. Custom show parameters
 * ("invoiceType", "invoiceids", "isopenbyhyperlink", the assign flags) decide which filter
 * columns, list columns, toolbar buttons and query filters apply. Filter initialization and search
 * clicks set the visibility of the push-payable button from parameter ap_001 of the chosen
 * organizations. A page-cache flag set in confirmCallBack lets beforeDoOperation skip the
 * non-standard operation check exactly once. Several buttons lead to invoice matching, either
 * through helper jumps or through invoiceMatch, which runs a server operation before opening the
 * matching page.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.formplugin.invoicematchv2.helper.InvoiceMatchJumpHelper;
import kd.fi.ap.helper.FinApBillHelper;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.ap.piaozone.ShowInvoiceCloudPageUtil;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.helper.ArApLicenseServiceHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 采购发票列表插件
 **/
public class InvoiceList extends ApCoreBillList {

	/**
	 * Key of the custom show parameter that marks this list as the "other invoice" list; only the
	 * value "OTHER" switches that mode on (see isOtrInvoice).
	 */
	private static final String invoiceType = "invoiceType";
	/**
	 * Invoice types chosen in the filter when the list was opened through a hyperlink; written by
	 * filterContainerSearchClick and read by setFilter, where an empty list adds no condition.
	 */
	private List<Object> invoiceTypes = new ArrayList<Object>(8);

	/**
	* 双击行时取消默认的单据打开
	*/
	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		// The parent handler runs first, and only then is the event cancelled, so the parent's own
		// handling still happens but the bill form does not open.
		super.listRowDoubleClick(evt);
		evt.setCancel(true);
	}

	/**
	 * Handles the confirmation box for the "opcheck" callback; on Yes it re-runs the operation
	 * whose key was carried as the box's custom value, and writes an operation log.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackID = e.getCallBackId();
		boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
		if (Objects.equals(callBackID, "opcheck") && isOK) {
			String operateKey = (String) e.getCustomVaule();
			// The flag must be stored before invokeOperation, because the re-invoked operation
			// goes through beforeDoOperation, which reads and clears it to skip the check once.
			getPageCache().put("ignoreCheck", "true");
			getView().invokeOperation(operateKey);
			// 日志记录处理
			ListSelectedRowCollection selectedRows = this.getSelectedRows();
			// All selected bill numbers go into the log text, but only the first one is passed as
			// the log's bill reference; with no selection that reference is null.
			Object[] billNos = selectedRows.stream().map(selectedRow -> selectedRow.getBillNo()).toArray();
			LogUtil.addOpLog("ap_invoice", billNos.length > 0 ? billNos[0] : null, operateKey,
					"billnos：" + JSONObject.toJSONString(billNos) + "execute non-standard operations：" + operateKey, true);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		// Runs the non-standard operation check unless the user has just confirmed it, then adds
		// per-operation guards for copy and toviewinvoice.
		super.beforeDoOperation(e);
		// check是否忽略校验操作  重置确认标记
		String ignoreCheck = (String) getPageCache().get("ignoreCheck");
		if (Objects.equals("true", ignoreCheck)) {
			// Clearing the flag here limits the bypass to this single call, so the next operation
			// is checked again.
			getPageCache().put("ignoreCheck", null);
		} else {
			// 操作校验  非标操作
			ArApOperateCheckHelper.operateCheck(getView(), e, "SZJK-PRE-0057");
		}

		AbstractOperate source = (AbstractOperate) e.getSource();
		String key = source.getOperateKey();
		// For copy, only the first selected bill is loaded and checked, even when several rows are
		// selected.
		if ("copy".equals(key)) {
			BillList list = (BillList) this.getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = list.getSelectedRows();
			if (selectedRows != null && selectedRows.size() > 0) {
				Object[] pks = selectedRows.getPrimaryKeyValues();
				DynamicObject obj = BusinessDataServiceHelper.loadSingle(pks[0], "ap_invoice");
				boolean isPriceTotal = obj.getBoolean("isincludetax");
				DynamicObjectCollection detailEntries = obj.getDynamicObjectCollection("entry");
				for (DynamicObject entry : detailEntries) {
					String discountType = entry.getString("discountmode");
					BigDecimal discountRate = entry.getBigDecimal("discountrate");
					//折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价
					if (isPriceTotal && "PERCENT".equals(discountType) && new BigDecimal("100").compareTo(discountRate) == 0) {
						getView().showErrorNotification(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，请修改", "PriceTaxTotalCalculator_0", "fi-arapcommon", new Object[0]));
						e.setCancel(true);
						// Stops at the first offending entry, so the error notification appears
						// only once.
						break;
					}
				}
			}
		} else if ("toviewinvoice".equals(key)) {
			BillList billList = (BillList) this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// Duplicate rows collapse into one id; exactly one distinct bill must remain,
			// otherwise the operation is cancelled with a tip. afterDoOperation relies on this
			// when it opens the first success id.
			Set<Object> billIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
			if (billIds.size() == 0) {
				getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InvoiceList_10", "fi-ap-formplugin", new Object[0]));
				e.setCancel(true);
			} else if (billIds.size() != 1) {
				getView().showTipNotification(ResManager.loadKDString("请选择一条单据查看。", "InvoiceList_11", "fi-ap-formplugin", new Object[0]));
				e.setCancel(true);
			}
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// Chooses one organization to drive the push-payable button, removes type filters for the
		// other-invoice list, and hides the whole filter when explicit invoice ids were passed.
		super.filterContainerInit(args);
		// 按首个组织控制推应付按钮是否可见
		String firstOrgId = null;
		List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		Iterator<FilterColumn> commonIterator = commonFilterColumns.iterator();
		while (commonIterator.hasNext()) {
			CommonFilterColumn filterColumn = (CommonFilterColumn) commonIterator.next();
			String fieldName = filterColumn.getFieldName();
			List<ComboItem> items = filterColumn.getComboItems();
			// The login organization is preferred if it is among the combo options, otherwise the
			// first option is used. Options [101, 205] with login org 205 give 205; with login org
			// 300 they give 101.
			if (fieldName.startsWith("org") && items != null && items.size() > 0) {
				String loginOrg = String.valueOf(RequestContext.get().getOrgId());
				for (int i=0; i<items.size(); ++i) {
					ComboItem item = items.get(i);
					if (item.getValue().equals(loginOrg)) {
						firstOrgId = loginOrg;
						break;
					}
				}
				if (firstOrgId == null) {
					firstOrgId = items.get(0).getValue();
				}
			}
			// 其他发票列表不展示业务类型、发票类型过滤
			if (("biztype".equals(fieldName) || "invoicetype".equals(fieldName)) && items != null && items.size() > 0 && isOtrInvoice()) {
				// Removal goes through the iterator so the list can be changed while it is being
				// walked.
				commonIterator.remove();
			}
		}
		List<FilterColumn> schemeFilterColumns = args.getFilterContainerInitEvent().getSchemeFilterColumns();
		Iterator<FilterColumn> schemeIterator = schemeFilterColumns.iterator();
		while (schemeIterator.hasNext()) {
			SchemeFilterColumn filterColumn = (SchemeFilterColumn) schemeIterator.next();
			String fieldName = filterColumn.getFieldName();
			List<ComboItem> items = filterColumn.getComboItems();
			if (("biztype".equals(fieldName) || "invoicetype".equals(fieldName)) && items != null && items.size() > 0) {
				//其他发票，收票列表不展示
				if (isOtrInvoice()) {
					schemeIterator.remove();
				} else if (!isAllType() && items.size() == 3) {
					Iterator<ComboItem> typeIterator = items.iterator();
					while (typeIterator.hasNext()) {
						ComboItem next = typeIterator.next();
						if ("OTHER".equals(next.getValue())) {
							typeIterator.remove();
						}
					}
				}
			}
		}
		String apInvFilterInit = (String) getPageCache().get("apinvfilterinit");
		// The page-cache marker makes this initial visibility decision run only once per page;
		// later changes come from setAutoApVisible on search clicks.
		if (StringUtils.isNotEmpty(firstOrgId) && StringUtils.isEmpty(apInvFilterInit)) {
			boolean invoiceRecognitionVisible = getInvoiceRecognition(Long.parseLong(firstOrgId), "ap_001");
			getView().setVisible(invoiceRecognitionVisible, "tblpushap");
			getPageCache().put("apinvfilterinit", "true");
		}
		// 传入收票ID时不展示过滤器、直接显示传入的收票列表
		ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
		List<Long> invIdList = (List<Long>)listShowParameter.getCustomParam("invoiceids");
		// When invoice ids are passed, both filter lists are emptied and the container hidden;
		// setFilter then limits the rows to exactly those ids.
		if (invIdList != null) {
			getView().setVisible(Boolean.FALSE, "filtercontainerap");
			commonFilterColumns.clear();
			args.getFilterContainerInitEvent().getSchemeFilterColumns().clear();
		}
	}

	/**
	 * 组织参数取值为 0 时返回 true
	 */
	private boolean getInvoiceRecognition(long orgId, String key) {
		// Only a parameter value of 0 makes the button visible; any other value returned hides it.
		int i = SystemParameterHelper.getParameterNull(orgId, key);
		if (i == 0) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Post-processes operation results: custom notifications for cloud sync, opening the
		// invoice view, the tax-deduction notice after assign, refreshes, and supplier credit
		// warnings after submit or assign.
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		if ("synchrocloud".equals(key)) {
			if (operationResult.isSuccess()) {
				// The operation's message string decides which notice is shown;
				// setShowMessage(false) suppresses the platform's default message so only one
				// notice appears. The refresh below runs even when the sync fails.
				if ("updateCloud_is_success".equals(operationResult.getMessage())) {
					getView().showSuccessNotification(ResManager.loadKDString("同步全票池成功。", "InvoiceList_13", "fi-ap-formplugin", new Object[0]));
				} else {
					getView().showTipNotification(ResManager.loadKDString("同步状态为无需同步或已同步，以及非发票采集或下载发票生成的收票单无需同步全票池。", "InvoiceList_12", "fi-ap-formplugin", new Object[0]));
				}
				operationResult.setShowMessage(false);
			}
			getView().invokeOperation("refresh");
		} else if (operationResult != null && operationResult.isSuccess() && "toviewinvoice".equals(key)) {
			List<Object> successIds = operationResult.getSuccessPkIds();
			ShowInvoiceCloudPageUtil.viewInvoice(getView(), Long.parseLong(String.valueOf(successIds.get(0))));
		}

		// The cache flag is removed right after the notice is shown, so the notice appears once
		// per flag; if assign fails, the flag stays.
		String finBillUpdateTaxDeduction = (String) ConfigCache.get("finBillUpdateTaxDeduction", "finBillUpdateTaxDeduction", String.class);
		if (operationResult != null && operationResult.isSuccess() && "assign".equals(key) && "true".equals(finBillUpdateTaxDeduction)) {
			getView().showSuccessNotification(ResManager.loadKDString("已根据组织的纳税资质和发票类别更新发票的“税额不计入成本”标识，请注意。", "FinApBillEdit_19", "fi-ap-formplugin", new Object[0]));
			operationResult.setShowMessage(false);
			ConfigCache.remove("finBillUpdateTaxDeduction", "finBillUpdateTaxDeduction");
		}

		if ("updateinvstatus".equals(key) && operationResult != null && operationResult.isSuccess()) {
			getView().invokeOperation("refresh");
		}

		// 提交\指定之后的供应商征信校验
		if(operationResult != null){
			// Credit warnings are built only from the ids that succeeded and stay on screen for
			// 10000 ms.
			List<Object> pks = operationResult.getSuccessPkIds();
			if(("submit".equals(key) || "assign".equals(key)) && pks!=null){
				String waring = FinApBillHelper.supplierWarnTips("ap_invoice",pks,key);
				if(StringUtils.isNotEmpty(waring)){
					this.getView().showSuccessNotification(waring, 10000);
				}
			}
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		// Recomputes push-payable visibility from the organizations in the submitted filters and,
		// in hyperlink mode, captures the invoice types for setFilter.
		super.filterContainerSearchClick(args);
		// 控制推应付按钮是否可见
		List<Map<String, List<Object>>> customfilter = (List) args.getSearchClickEvent().getFilterValues().get("customfilter");
		Object isHyper = getView().getFormShowParameter().getCustomParam("isopenbyhyperlink");
		if (customfilter != null) {
			for (Map<String, List<Object>> filteritem : customfilter) {
				String fieldName = filteritem.get("FieldName").get(0).toString();
				List<Object> values = filteritem.get("Value");
				if (fieldName.startsWith("org") && values != null && !values.isEmpty()) {
					List<Long> orgIdList = new ArrayList<>(8);
					for (Object value : values) {
						// Empty strings are skipped; each other value is parsed as a Long
						// organization id.
						if (!"".equals(value)) {
							Long org = Long.valueOf(value.toString());
							orgIdList.add(org);
						}
					}
					setAutoApVisible(orgIdList);
				}
				if (isHyper != null && (boolean)isHyper && "invoicetype".equals(fieldName)) {
					this.invoiceTypes = values;
				}
			}
		}

		List<Map<String, List<Object>>> schemefilter = (List) args.getSearchClickEvent().getFilterValues().get("schemefilter");
		if (schemefilter != null) {
			boolean queryAllOrg = true;
			for (Map<String, List<Object>> filteritem : schemefilter) {
				String fieldName = filteritem.get("FieldName").get(0).toString();
				List<Object> values = filteritem.get("Value");
				if (fieldName.startsWith("org") && values != null && !values.isEmpty()) {
					// Scheme filter values hold organization names, not ids, so they are
					// translated to ids through a query on bos_org before use.
					DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", "id",
							new QFilter[] {new QFilter("name", "in", values)});
					List<Long> orgIdList = orgCol.stream().map(org -> org.getLong("id")).collect(Collectors.toList());
					if (!ObjectUtils.isEmpty(orgIdList)) {
						queryAllOrg = false;
						setAutoApVisible(orgIdList);
					}
				}
				if (isHyper != null && (boolean)isHyper && "invoicetype".equals(fieldName)) {
					this.invoiceTypes = values;
				}
			}
			// 未选择组织，全量查询是否发票自动应付单
			if (queryAllOrg) {
				// If no scheme filter resolved to an organization, an empty list is passed, and
				// setAutoApVisible then falls back to all authorized initialized organizations.
				setAutoApVisible(new ArrayList<Long>(1));
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// A form closed with action id listoperation may have changed data, so the list is
		// reloaded.
		if ("listoperation".equals(e.getActionId())) {
			getView().invokeOperation("refresh");
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Exactly one of the two new buttons is visible, depending on whether this is the
		// other-invoice list.
		getView().setVisible(!isOtrInvoice(), "tblnew");
		getView().setVisible(isOtrInvoice(), "tblnew4otr");
		String apAssign = (String) getView().getFormShowParameter().getCustomParam("apassign");
		String applyAssign = (String) getView().getFormShowParameter().getCustomParam("applyassign");
		String replaceAssign = (String) getView().getFormShowParameter().getCustomParam("replaceassign");
		// The assign flags are checked in order apassign, applyassign, replaceassign; only the
		// first one that is "true" produces a notice, and each notice stays for 10000 ms.
		if ("true".equals(apAssign)) {
			String apAssignContiansPartRedInv = (String) getView().getFormShowParameter().getCustomParam("apassigncontianspartredinv");
			if ("true".equals(apAssignContiansPartRedInv)) {
				getView().showTipNotification(ResManager.loadKDString("存在发票状态为“部分红冲”的收票单，请与其红冲发票一起参与指定。", "InvoiceList_27", "fi-ap-formplugin", new Object[0]), 10000);
			} else {
				getView().showTipNotification(ResManager.loadKDString("请关注所选收票单的发票状态是否为最新状态，避免造成发票状态异常但仍能被财务应付单指定的情况。", "InvoiceList_15", "fi-ap-formplugin", new Object[0]), 10000);
			}
		} else if ("true".equals(applyAssign)) {
			getView().showTipNotification(ResManager.loadKDString("请关注所选收票单的“发票状态”是否为最新状态，避免造成“发票状态”异常但仍能被付款申请单指定的情况。", "InvoiceList_20", "fi-ap-formplugin", new Object[0]), 10000);
		} else if ("true".equals(replaceAssign)) {
			getView().showTipNotification(ResManager.loadKDString("请关注所选收票单的发票状态是否为最新状态，避免造成发票状态异常但仍能被指定的情况。", "InvoiceList_26", "fi-ap-formplugin", new Object[0]), 10000);
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Adds query conditions: the invoice-type split between the other and the regular lists,
		// the hyperlink type selection and the explicit invoice ids.
		super.setFilter(e);
		List<QFilter> qFilters = e.getQFilters();
		// 从跟踪列表打开时不过滤类型
		if (!"botp_trackerlist".equals(getView().getFormShowParameter().getFormId())) {
			// Example: the other-invoice list gets invoicetype = OTHER; the regular list gets
			// invoicetype != OTHER unless ignoreInvoiceType contains ap, in which case all types
			// show.
			if (isOtrInvoice()) {// 只过滤出特定的发票类型
				qFilters.add(new QFilter("invoicetype", "=", "OTHER"));
			} else if (!isAllType()) {
				qFilters.add(new QFilter("invoicetype", "!=", "OTHER"));
			}
		}
		Object isHyper = getView().getFormShowParameter().getCustomParam("isopenbyhyperlink");
		if (isHyper != null && (boolean)isHyper && EmptyUtils.isNotEmpty(this.invoiceTypes)) {
			qFilters.add(new QFilter("invoicetype", "in", this.invoiceTypes));
		}
		// 过滤传入的收票ID
		List<Long> invIdList = (List<Long>)this.getView().getFormShowParameter().getCustomParam("invoiceids");
		if (invIdList != null) {
			qFilters.add(new QFilter("id", "in", invIdList));
		}
	}

	private boolean isOtrInvoice() {
		// True only when the invoiceType custom parameter equals the string OTHER; missing
		// parameters or a null value give false.
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		if (customParams == null) {
			return false;
		}

		Object target = customParams.get(invoiceType);
		if (target == null) {
			return false;
		}

		if ("OTHER".equals(target)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isAllType() {
		// This is a substring test, so any configured value containing the letters ap, not only
		// exactly ap, enables all types.
		String ignore = StdConfig.get("ignoreInvoiceType");
		if (StringUtils.isNotEmpty(ignore) && ignore.contains("ap")) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// Each bill opened from this list gets hasRight set; in other-invoice mode it also gets
		// the caption and the OTHER marker, so the bill form works in the same mode.
		super.beforeShowBill(e);
		BillShowParameter parameter = e.getParameter();
		parameter.setHasRight(true);

		if (isOtrInvoice()) {
			e.getParameter().setCaption(ResManager.loadKDString("其他发票", "InvoiceList_0", "fi-ap-formplugin", new Object[0]));
			parameter.getCustomParams().put(invoiceType, "OTHER");
		}
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		// In other-invoice mode, the purchase org, amount, tax, counterparty name and buyer
		// columns are removed before the list is built.
		if (isOtrInvoice()) {
			List<IListColumn> columns = args.getListColumns();
			Iterator<IListColumn> iterator = columns.iterator();
			while (iterator.hasNext()) {
				IListColumn iListColumn = iterator.next();
				String key = iListColumn.getListFieldKey();
				if ("purorg.name".equals(key) || "amount".equals(key) || "tax".equals(key)
					|| "asstactname".equals(key) || "buyer.name".equals(key)) {
					iterator.remove();
				}
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent e) {
		// Routes toolbar clicks: close clears the whole ConfigCache, the two matching buttons need
		// the ap_invoicematch gray license, and three further keys go to invoiceMatch.
		super.itemClick(e);

		String key = e.getItemKey();
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		selectedRows.getPrimaryKeyValues();

		switch (key) {
			case "tblclose":
				ConfigCache.clear();
				break;
			case "tblinvmatch":
				LicenseCheckResult result = ArApLicenseServiceHelper.checkGray("ap_invoicematch");
				// Without the license, an error is shown and the jump is skipped; break leaves the
				// switch, but the key check after the switch still runs.
				if (!result.getHasLicense()) {
					getView().showErrorNotification(result.getMsg());
					break;
				}
				Set<Object> invIds = this.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
				InvoiceMatchJumpHelper.openInvoiceMatch(invIds, this.getView());
				break;
			case "tblviewinvmatch":
				LicenseCheckResult res = ArApLicenseServiceHelper.checkGray("ap_invoicematch");
				if (!res.getHasLicense()) {
					getView().showErrorNotification(res.getMsg());
					break;
				}
				Set<Object> ids = getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
				InvoiceMatchJumpHelper.viewInvoiceMatch(ids, getView());
				break;
		}
		if (Arrays.asList("tblbillmatch", "tblentrymatch", "tblmatchrecord").contains(key)) {
			invoiceMatch(key);
		}
	}

	private void invoiceMatch(String key) {
		// Requires at least one row, runs the inv4matchinv operation on the distinct selected ids,
		// and only if it succeeds opens the matching page in a new main tab with those ids as
		// invids.
		ListSelectedRowCollection selectedRows = getSelectedRows();
		if (selectedRows.size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "InvoiceList_6", "fi-ap-formplugin", new Object[0]));
			return;
		}

		Set<Object> invids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
		OperationResult result = OperationServiceHelper.executeOperate("inv4matchinv", "ap_invoice", invids.toArray(), OperateOption.create());
		if (!result.isSuccess()) {
			// A failed operation aborts with a business exception that includes the operation's
			// message, so the page does not open.
			throw new KDBizException(ResManager.loadKDString("发票匹配失败, %s", "InvoiceList_14", "fi-ap-formplugin", result.getMessage()));
		}

		FormShowParameter formShowParameter = new FormShowParameter();
		Map<String, Object> customParams = new HashMap<>();
		formShowParameter.setFormId("ap_matchinvoice");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCaption(ResManager.loadKDString("发票智能匹配", "InvoiceMatchEdit_0", "fi-ap-formplugin", new Object[0]));
		customParams.put("invids", invids);
		formShowParameter.setCustomParams(customParams);
		getView().showForm(formShowParameter);
	}

	@Override
	public void afterBindData(EventObject e) {
		// Button visibility is set after data binding: first by application, then the invoice
		// match button from the gray license result.
		super.afterBindData(e);
		// 按应用设置列表按钮的可见性
		OperationUtils.setListButtonUnvisibleByAppId("ap_invoice", getView());

		LicenseCheckResult result = ArApLicenseServiceHelper.checkGray("ap_invoicematch");
		if (!result.getHasLicense()) {
			getView().setVisible(Boolean.FALSE, "tblinvmatch");
		} else {
			getView().setVisible(Boolean.TRUE, "tblinvmatch");
		}
	}

	private void setAutoApVisible(List<Long> orgIdList) {
		// Shows the push-payable button if parameter ap_001 is false for at least one of the given
		// organizations. An empty list is replaced by all authorized initialized organizations for
		// ap_invoice.
		if (ObjectUtils.isEmpty(orgIdList)) {
			orgIdList = OrgHelper.getAuthorizedInitializedOrgIds("ap_invoice", "47150e89000000ac", false);
		}
		// 批量获取各组织的应用参数
		Map<Long, Object> enableOrgParam = kd.fi.arapcommon.helper.SystemParameterHelper.batchGetAppParameter(false, orgIdList, "ap_001");

		// Only distinct non-null values are kept. Example: orgs {A: true, B: false} give {true,
		// false}, so the button shows; all true, or all null, hide it.
		Set<Boolean> orgParamSet = new HashSet<Boolean>(2);
		for(Map.Entry<Long, Object> entry : enableOrgParam.entrySet()) {
			Object param = entry.getValue();
			if(param != null) {
				orgParamSet.add((Boolean)param);
			}
		}
		if(orgParamSet.contains(false)) {
			getView().setVisible(Boolean.TRUE, "tblpushap");
		} else {
			getView().setVisible(Boolean.FALSE, "tblpushap");
		}
	}
}
