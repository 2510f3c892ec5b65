/*
 * Form plugin for the payment application bill that keeps its invoice entry grid ("inventry") in
 * step with the detail entry ("entry"). Toolbar clicks dispatch to invoice row deletion, status
 * sync, invoice assignment and invoice replacement, and grid hyperlinks open either the invoice
 * bill or the invoice cloud viewer. Changing a detail row's counterparty or its type, or deleting
 * every detail row, is first reverted or cancelled and then routed through a confirmation dialog.
 * That dialog carries the row index and the new value as JSON, and confirmCallBack uses them to
 * clear the invoice entry before reapplying the change. Child forms answer through closedCallBack
 * keyed by action id, and the invoice columns are refreshed from the invoice records on each data
 * load.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAssignService;
import kd.fi.ap.business.invoice.collect.ICollectInvoiceService;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;
import kd.fi.ap.helper.FinApBillHelper;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.ap.piaozone.ShowInvoiceCloudPageUtil;
import kd.fi.ap.vo.InvoiceCollectParam;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 付款申请单表单插件拓展
 */
public class ApplyPayBillEdit4Inv extends AbstractBillPlugIn implements HyperLinkClickListener{

	/**
	 * Prefix for close-callback action ids. closedCallBack matches it with startsWith, so any
	 * action id that begins with this text goes to the collect-invoice service.
	 */
	private static final String INVOICE_PAGE_SELECT_INVOICE = "selectInvoice";

	
	@Override
	public void registerListener(EventObject e) {
		// The base registration runs first; this plugin's own listeners are added on top of it.
		super.registerListener(e);
		// Registering on the invoice grid routes clicks on its i_billno and i_invoiceno links to
		// hyperLinkClick. The toolbar is wired to itemClick and the ignore-warning control to
		// click.
		EntryGrid entryGrid = this.getControl("inventry");// 获取表格控件
		entryGrid.addHyperClickListener(this); // 添加超链接监听器

		this.addItemClickListeners("advcontoolbarap"); // 工具栏
		this.addClickListeners("invasstactinfo_ignore");// 忽略提示
	}
	
	@Override
	public void itemClick(ItemClickEvent e) {
		// Keys that match no branch do nothing. The view-replace branch limits the list to this
		// bill's settlement org and to this bill's own id.
		String key = e.getItemKey();
		if ("i_deleteentry".equals(key)) {
			deleteInvEntry();
		} else if ("i_sysinvstatus".equals(key)) {
			synInvoiceStatus();//同步状态
		} else if ("bar_assign".equals(key)) {
			showAssignInvoiceList();
		} else if ("i_replaceinvoice".equals(key)) {
			replaceInvoice();
		} else if ("bar_viewreplaceinv".equals(key)) {
			long billId = getModel().getDataEntity().getLong("id");
			Set<Long> orgIds = new HashSet<>(2);
			orgIds.add(getModel().getDataEntity().getLong("settleorg.id"));
			ReplaceInvoiceHelper.viewReplaceInvoiceList(getView(), orgIds, Collections.singletonList(billId));
		}

	}
	
	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		// The key is lower-cased before the comparison, so the match does not depend on how the
		// control key is cased.
		String key=c.getKey().toLowerCase();
		if ("invasstactinfo_ignore".equals(key)) {
			// This hides the supplier-mismatch banner for the current view only.
			// invoiceAsstactWarn recomputes the banner on the next bind and may show it again.
			getView().setVisible(false, "invasstactinfoflex");
		}
	}

	
	
	@Override
	public void afterBindData(EventObject e) {		
		// The supplier-mismatch banner is re-evaluated on every bind. After that, the anti-assign
		// button is disabled when the bill status is D or E.
		invoiceAsstactWarn();
		if ("D".equals(getModel().getValue("billstatus")) || "E".equals(getModel().getValue("billstatus")))
		{
			this.getView().setEnable(false, "bar_antiassign");// 反分配按钮
		}
	}	
	
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {

		// Guards the view-invoice operation. It is cancelled with a tip unless the prepay-invoice
		// flag is on and the invoice entry has rows, and afterDoOperation opens the viewer only
		// when the operation succeeds.
		AbstractOperate op = (AbstractOperate) e.getSource();
		String operateKey = op.getOperateKey();
		if ("toviewinvoice".equals(operateKey)) {
			boolean isPrePayInvoice = (boolean) getModel().getValue("isprepayinvoice");
			if (!isPrePayInvoice) {
				this.getView()
						.showTipNotification(String.format(ResManager.loadKDString("单据编号“%1$s”：“到票预付”打开时，才可查看发票。",
								"ApplyPayBillEdit4Inv_17", "fi-ap-formplugin"), getModel().getValue("billno")));
				e.setCancel(true);
			} else if (getModel().getEntryEntity("inventry").isEmpty()) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("未找到关联发票。", "ApplyPayBillEdit4Inv_18", "fi-ap-formplugin"));
				e.setCancel(true);
			}
		}
	}	
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		
		final String operateKey = e.getOperateKey();
		OperationResult operationResult = e.getOperationResult();
		// A failed or missing result skips all follow-up. Save, submit, unsubmit and assign look
		// up supplier warnings for the succeeded primary keys and then refresh. The other listed
		// operations only refresh, so the form shows what the server changed.
		if (operationResult != null && operationResult.isSuccess()) {
			switch (operateKey) {
			// 保存、提交、分配后提示供应商预警信息
			case "save":
			case "submit":
			case "unsubmit":
			case "assign":
				String waring = FinApBillHelper.supplierWarnTips("ap_payapply",
						operationResult.getSuccessPkIds(), operateKey);
				if (StringUtils.isNotEmpty(waring)) {
					this.getView().showSuccessNotification(waring, 10000);
				}
				this.getView().invokeOperation("refresh");
				break;
			case "deleteinventry":
			case "antiassign":
			case "assignsave":
				this.getView().invokeOperation("refresh");
				break;
			default :
			}
		}
		// collectinvoice and toviewinvoice are checked outside the switch. Each opens its page
		// only after a successful result.
		if ("collectinvoice".equals(operateKey) && operationResult!=null && operationResult.isSuccess()) {
			showInvoiceAssistant();
		}
		if ("toviewinvoice".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
			ShowInvoiceCloudPageUtil.viewInvoice(this.getView(),
					this.getModel().getDataEntity().getLong("id"));
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first entry of the change set is read, so the logic assumes a single-row
		// change. Its row index is the detail row being edited.
		Object oldValue = changeData[0].getOldValue();
		Object newValue = changeData[0].getNewValue();

		int currentIndex = changeData[0].getRowIndex();// 当前行
		
		// A counterparty change goes ahead only when every invoice row comes from invoice
		// collection. When there are no invoice rows, the edit stands without any prompt.
		if ("e_asstact".equals(key)) {
			// 1.判断行来源是否全是来自“发票采集”
			DynamicObjectCollection invoiceEntries = this.getModel()
					.getEntryEntity("inventry");

			if (invoiceEntries.size() > 0) {
				// Counts the invoice rows whose source type equals the collect value. If the count
				// equals the row count, every row was collected: 3 of 3 asks for confirmation,
				// while 2 of 3 rejects the edit.
				long collectRowNumber = invoiceEntries.stream()
						.filter(invEntry -> ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue()
								.equals(invEntry.getString("i_srctype")))
						.count();
				if (collectRowNumber == invoiceEntries.size()) {
					// 全部为发票采集 提示
					Map<String, Object> customValueMap = new HashMap<>(2);
					// The new counterparty is stored by id, with 0 for a cleared value, so
					// changeAsstactToClearInvEntry can load it again. The index records which
					// detail row to set.
					customValueMap.put("e_asstact",
							null == newValue ? 0L : ((DynamicObject) newValue).getLong("id"));
					customValueMap.put("currentIndex", currentIndex);
					// showConfirm does not block. The answer arrives later in confirmCallBack
					// under the id isChangeAsstact, together with the JSON custom value.
					this.getView().showConfirm(
							ResManager.loadKDString("删除、切换“收款供应商”会清空发票明细行所有发票信息，是否继续？", "ApplyPayBillEdit4Inv_15",
									"fi-ap-formplugin"),
							null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
							new ConfirmCallBackListener("isChangeAsstact"), null,
							JsonUtils.objToJson(customValueMap));

					// 先恢复原值，确认后再修改
					DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
					// The old value is written back so the row stays unchanged until the user
					// confirms. updateView then pushes the restored value to the client.
					entry.get(currentIndex).set("e_asstact", oldValue);
					this.getView().updateView("e_asstact", currentIndex);

				} else {
					// 非全部来自发票采集 提示
					DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
					// Mixed invoice sources mean the edit is reverted and only a tip is shown. No
					// confirmation is offered in this case.
					entry.get(currentIndex).set("e_asstact", oldValue);
					this.getView().updateView("e_asstact", currentIndex);

					this.getView()
							.showTipNotification(ResManager.loadKDString("存在“行来源”不全为“发票采集”的发票行，不允许删除、切换往来户。",
									"ApplyPayBillEdit4Inv_16", "fi-ap-formplugin"));
				}
			}
		}

	}
	
	
	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {

		Control source = (Control) e.getSource();
		String key = source.getKey();

		Object value = e.getValue();
		int rowIndex = e.getRowIndex();
		// Header-level postbacks carry row index -1 and are ignored, so only detail-row fields are
		// checked.
		if (-1 == rowIndex) {
			return;
		}
		// Same rule as for the counterparty, but enforced before the value reaches the model.
		// Cancelling the postback is therefore enough, and no old value has to be restored.
		if ("e_asstacttype".equals(key)) {
			// 明细行往来类型变更需要校验所有行来源
			DynamicObjectCollection invoiceEntries = this.getModel().getEntryEntity("inventry");
			if (invoiceEntries.size() > 0) {
				long collectRowNumber = invoiceEntries.stream()
						.filter(invEntry -> ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue()
								.equals(invEntry.getString("i_srctype")))
						.count();
				if (collectRowNumber == invoiceEntries.size()) {
					// 全部为发票采集 提示
					Map<String, Object> customValueMap = new HashMap<>(2);
					// The raw posted value is kept so that confirmCallBack can set it on the row
					// after the invoices are cleared.
					customValueMap.put("e_asstacttype", value);// 要修改的值
					customValueMap.put("currentIndex", rowIndex);
					this.getView().showConfirm(
							ResManager.loadKDString("切换“往来类型”会清空发票明细行所有发票信息，是否继续？", "ApplyPayBillEdit4Inv_20",
									"fi-ap-formplugin"),
							null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
							new ConfirmCallBackListener("isChangeAsstactType"), null,
							JsonUtils.objToJson(customValueMap));
					// 不修改
					e.setCancel(true);
					// Resends the unchanged model value to the client, which undoes what the user
					// entered.
					this.getView().updateView(key, rowIndex);
				}else {
					//不允许切换
					e.setCancel(true);
					this.getView().updateView(key, rowIndex);
					this.getView()
							.showTipNotification(ResManager.loadKDString("存在“行来源”不全为“发票采集”的发票行，不允许切换“往来类型”。",
									"ApplyPayBillEdit4Inv_21", "fi-ap-formplugin"));
				}
			}

		}

	}

	
	
	
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String callBackID = e.getCallBackId();
		// All three confirmation ids share one handler, which receives the JSON custom value saved
		// when the dialog was shown. Only a Yes result proceeds; any other answer leaves the form
		// as it was.
		boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
		if ((Objects.equals(callBackID, "isDeleteAllEntry") || Objects.equals(callBackID, "isChangeAsstact")
				|| Objects.equals(callBackID, "isChangeAsstactType")) && isOK) {
			changeAsstactToClearInvEntry(callBackID, e.getCustomVaule());
		}
	}
	

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {

		String actionId = e.getActionId();
		Object returnData = e.getReturnData();

		// Every branch below also requires non-empty return data, so closing a child form without
		// returning anything does nothing.
		if (actionId.startsWith(INVOICE_PAGE_SELECT_INVOICE) && !ObjectUtils.isEmpty(returnData)) {
			// Packs the action id, the view and the returned map into one parameter object. The
			// object is passed to the pay-apply collect service obtained from the service factory.
			InvoiceCollectParam collectParam = new InvoiceCollectParam();
			collectParam.setActionId(actionId);
			collectParam.setFormView(this.getView());
			collectParam.setReturnData((Map) returnData);
			ICollectInvoiceService collectService = (ICollectInvoiceService) ArApServiceAPIFactory
					.getService(ApInvoiceServiceEnum.PAYAPPLYCOLLECT.getValue());
			collectService.collectInvoice(collectParam);
		}

		if ("invoiceF7".equals(actionId) && !ObjectUtils.isEmpty(returnData)) {
			InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory
					.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
			// The assignment service handles the selection returned by the list that
			// showAssignInvoiceList opened with the invoiceF7 callback.
			assignService.closedCallBack(this, actionId, e.getReturnData());
		}
		if ("replaceinvconfirm".equals(actionId) && !ObjectUtils.isEmpty(returnData)) {
			// Invoice ids are rebuilt from the grid's current selection, so the selection must
			// still match the one used in replaceInvoice. The returned value, parsed from its
			// string form as a boolean, says whether all payable bills are replaced.
			EntryGrid entryGrid = this.getControl("inventry");
			int[] selectRows = entryGrid.getSelectRows();
			List<Long> invoiceIds = new ArrayList<>(8);
			for (int selectRow : selectRows) {
				invoiceIds.add((Long) getModel().getValue("invid", selectRow));
			}
			openReplaceInvPage(invoiceIds, Boolean.parseBoolean(String.valueOf(returnData)));
		}

	}
	
	
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		// Only deleting every detail row at once is intercepted; partial deletions pass through
		// unchanged.
		if ("entry".equals(e.getEntryProp().getName())) {
			DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
			int[] rowIndexs = e.getRowIndexs();
			DynamicObjectCollection invEntry = this.getModel().getEntryEntity("inventry");

			if (entry.size() != rowIndexs.length) {// 选择的不是全部的
				return;
			} else {
				// With an empty invoice entry the full deletion also proceeds normally.
				if (!invEntry.isEmpty()) {
					// 判断行来源是否全是来自“发票采集”
					long collectRowNumber = invEntry.stream()
							.filter(invRow -> ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue()
									.equals(invRow.getString("i_srctype")))
							.count();
					if (collectRowNumber == invEntry.size()) {
						// The selected row indexes travel as a JSON array, so confirmCallBack can
						// delete the same rows once the invoices are cleared.
						String arrayStr = JsonUtils.objToJson(rowIndexs);
						this.getView().showConfirm(
								ResManager.loadKDString("删除、切换“收款供应商”会清空发票明细行所有发票信息，是否继续？", "ApplyPayBillEdit4Inv_15",
										"fi-ap-formplugin"),
								null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
								new ConfirmCallBackListener("isDeleteAllEntry"), null, arrayStr);
					} else {
						this.getView()
								.showTipNotification(ResManager.loadKDString("存在“行来源”不全为“发票采集”的发票行，不允许删除、切换往来户。",
										"ApplyPayBillEdit4Inv_16", "fi-ap-formplugin"));
					}
					// 不管异步选择的结果，此次删除稍后处理
					e.setCancel(true);
				}
			}
		}
	}

	
	@Override
	public void afterLoadData(EventObject e) {
		// The invoice columns are refilled from the invoice records on every load, so the grid
		// shows their current values rather than the stored copies.
		realTimeSetInvoiceValue();
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		e.setSkipNoField(true);
	}


	
	
	/**
	 * 支持对已审核的付款申请单据进行更换发票。
	 * 注意：付款申请单关联的换票申请记录处于在途的，不允许进行更换发票。
	 */
	private void replaceInvoice() {
		EntryGrid entryGrid = getControl("inventry");
		int[] selectRows = entryGrid.getSelectRows();
		// At least one invoice row must be selected before any other check runs.
		if (selectRows.length < 1) {
			getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "ApplyPayBillEdit4Inv_28", "fi-ap-formplugin"));
			return;
		}
		// One message covers every failed precondition below, so the user is not told which check
		// failed.
		String errorMessage = ResManager.loadKDString(
				"满足以下条件才允许换票：1.单据状态为“已审核”；2.发票明细不为空；3.付款申请单关联的换票记录状态为“已审核”；4.所选发票关联的换票记录状态为“已审核”。",
				"ApplyPayBillEdit4Inv_29", "fi-ap-formplugin");
		// 校验单据状态为“已审核”
		if (!"C".equals(getModel().getValue("billstatus"))) {
			getView().showErrorNotification(errorMessage);
			return;
		}
		// Collects the invoice ids of the selected rows. The cast assumes invid holds a Long.
		List<Long> invoiceIds = new ArrayList<>(8);
		for (int selectRow : selectRows) {
			invoiceIds.add((Long) getModel().getValue("invid", selectRow));
		}

		// 校验付款申请单关联的换票记录状态为“已审核”
		DynamicObject org = (DynamicObject) getModel().getValue("settleorg");
		Set<Long> orgIds = new HashSet<>(2);
		orgIds.add(org.getLong("id"));
		// 获取单据主键
		long billId = getModel().getDataEntity().getLong("id");
		// Any in-transit replace request linked to this bill blocks the replacement; a non-empty
		// result means such a request was found.
		Map<Long, Set<Long>> onTheWayApplyIdsMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_payapply", orgIds,
				Collections.singletonList(billId));
		if (!onTheWayApplyIdsMap.isEmpty()) {
			getView().showErrorNotification(errorMessage);
			return;
		}
		// The same in-transit check is repeated for the selected invoices themselves.
		Map<Long, Set<Long>> onTheWayInvoiceIdsMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_invoice", orgIds,
				invoiceIds);
		if (!onTheWayInvoiceIdsMap.isEmpty()) {
			getView().showErrorNotification(errorMessage);
			return;
		}

		// 校验发票是否关联多张财务应付单
		DataSet finApDataSet = QueryServiceHelper.queryDataSet("query_finap", "ap_finapbill",
				"id,inventry.invid", new QFilter[] { new QFilter("org", "in", orgIds),
						new QFilter("inventry.invid", "in", invoiceIds),
						new QFilter("billstatus", "=", "C"),
						new QFilter("inventry.i_usedamt", "!=", BigDecimal.ZERO) },
				"");
		// Groups audited payable bills with a non-zero used amount by invoice id. The loop stops
		// as soon as one invoice maps to two bills: rows (A, inv1) and (B, inv1) set the flag at
		// the second row.
		Map<Long, Set<Long>> inv4FinApIdsMap = new HashMap<>(8);
		boolean isAssignMoreFinAp = false;
		for (Row row : finApDataSet) {
			Long finApBillId = row.getLong("id");
			Long invId = row.getLong("inventry.invid");
			// getOrDefault supplies a fresh set for an invoice not seen before. The set is stored
			// back only after the size check passes.
			Set<Long> finApBillIds = inv4FinApIdsMap.getOrDefault(invId, new HashSet<>(2));
			finApBillIds.add(finApBillId);
			if (finApBillIds.size() > 1) {
				isAssignMoreFinAp = true;
				break;
			}
			inv4FinApIdsMap.put(invId, finApBillIds);
		}
		// Closes the DataSet to release its query, including when the loop ended through the
		// break.
		finApDataSet.close();
		// When some invoice backs several payable bills, a modal confirm form asks the user, and
		// the answer returns through closedCallBack as replaceinvconfirm. Otherwise replacement
		// proceeds for all bills.
		if (isAssignMoreFinAp) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("ap_replaceinvconfirm");
			showParameter.setShowTitle(false);
			showParameter.setShowClose(false);
			showParameter.getCustomParams().put("invoiceids", JsonUtils.objToJson(invoiceIds));
			showParameter.setCloseCallBack(new CloseCallBack(this, "replaceinvconfirm"));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(showParameter);
		} else {
			openReplaceInvPage(invoiceIds, true);
		}
	}

	private void openReplaceInvPage(List<Long> oldInvIds, boolean isReplaceAllAp) {
		// Updates the status of the old invoices before opening a new replace-invoice application
		// in a main tab, with their ids passed as JSON.
		InvoiceHelper.updateInvoiceStatus(oldInvIds.toArray(new Long[0]));
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		billShowParameter.setFormId("ap_replaceinvapply");
		billShowParameter.setStatus(OperationStatus.ADDNEW);
		billShowParameter.setCustomParam("oldinvids", JsonUtils.objToJson(oldInvIds));
		// When not every payable bill is replaced, finapbillid is passed as "0"; otherwise the
		// parameter is left out.
		if (!isReplaceAllAp) {
			billShowParameter.setCustomParam("finapbillid", "0");
		}
		getView().showForm(billShowParameter);
	}
	
	
	
	public void hyperLinkClick(HyperLinkClickEvent e) {
		String key = e.getFieldName();
		// The bill-number link opens the invoice bill read-only, using the row's invid as the
		// primary key.
		if ("i_billno".equals(key)) {
			BillShowParameter param = new BillShowParameter();
			param.setPkId(getModel().getValue("invid", e.getRowIndex()));
			param.setStatus(OperationStatus.VIEW);
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			param.setFormId("ap_invoice");
			this.getView().showForm(param);
		} else if ("i_invoiceno".equals(key)) {
			// The invoice-number link splits the stored comma-separated serial numbers, so "a,b"
			// gives {a, b}, and opens the cloud viewer limited to them. An empty value passes an
			// empty set.
			Set<String> serialNoSet = new HashSet<>(2);
			String serialNo = (String) this.getModel().getValue("i_serialno", e.getRowIndex());
			if (EmptyUtils.isNotEmpty(serialNo)) {
				String[] split = org.apache.commons.lang3.StringUtils.split(serialNo, ",");
				serialNoSet.addAll(Arrays.asList(split));
			}
			ShowInvoiceCloudPageUtil.viewInvoice(this.getView(), this.getModel().getDataEntity().getLong("id"),
					serialNoSet);
		}
	}
	
	
	/**
	 * 给界面发票明细行实时赋值
	 */
	private void realTimeSetInvoiceValue() {
		DynamicObjectCollection invEntry = getModel().getEntryEntity("inventry"); // 获取行
		// Returns early so no load is issued with an empty id filter.
		if (invEntry.isEmpty()) {
			return;
		}
		// Duplicate invoice ids collapse in the set. The map lookup below then gives every row
		// that shares an id the same values.
		Set<Long> invoiceIds = invEntry.stream().map(invRow -> invRow.getLong("invid")).collect(Collectors.toSet());
		String selectors = "id,serialno,billno,taxrate,invoicetype,invoicetypef7,invoicecode,currency,currency,"
				+ "invoiceno,issuedate,pricetaxtotal,tax,amount,asstactname,buyername,istaxdeduction,"
				+ "remark" + ",invoicestatus";
		DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", selectors,
				new QFilter[] { new QFilter("id", "in", invoiceIds) });
		Map<Long, DynamicObject> invoiceBillMap = Arrays.stream(invoices)
				.collect(Collectors.toMap(inv -> inv.getLong("id"), Function.identity()));

		for (DynamicObject invRow : invEntry) {
			long invId = invRow.getLong("invid");
			DynamicObject invoice = invoiceBillMap.get(invId);
			// Rows whose invoice record is not found keep their stored values.
			if (null != invoice) {
				invRow.set("i_billno", invoice.getString("billno"));
				// The tax rate is computed from the invoice by the collect helper rather than
				// copied from a field.
				invRow.set("i_taxrate", InvoiceCollectHelper.calculateTaxRate(invoice));
				invRow.set("i_invoicetypef7", invoice.get("invoicetypef7"));
				invRow.set("i_invoicecode", invoice.get("invoicecode"));
				invRow.set("i_currency", invoice.get("currency"));
				invRow.set("i_invoiceno", invoice.get("invoiceno"));
				invRow.set("i_invoicedate", invoice.get("issuedate"));
				invRow.set("i_pricetaxtotal", invoice.get("pricetaxtotal"));
				invRow.set("i_tax", invoice.get("tax"));
				invRow.set("i_amount", invoice.get("amount"));
				invRow.set("i_asstactname", invoice.get("asstactname"));
				invRow.set("i_buyername", invoice.get("buyername"));
				invRow.set("i_istaxdeduction", invoice.get("istaxdeduction"));
				invRow.set("i_remark", invoice.get("remark"));
				invRow.set("i_invoicestatus", invoice.get("invoicestatus")); //发票状态
			}
		}
		// Values were set directly on the entry rows, so the grid has to be refreshed explicitly.
		getView().updateView("inventry");
	}
	
	
	private void deleteInvEntry() {
		EntryGrid entryGrid = this.getControl("inventry");
		int[] selectRows = entryGrid.getSelectRows();
		// Exactly one row must be selected; zero or several rows only show a tip.
		if (selectRows.length != 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择一行进行操作。", "ApplyPayBillEdit4Inv_0", "fi-ap-formplugin"));
			return;
		}
		Long invPk = (Long) getModel().getValue("invid", selectRows[0]);
		// 判断所选发票行是否已保存到付款申请单
		QFilter filter = new QFilter("id", "=", getModel().getDataEntity().getLong("id"));
		filter.and(new QFilter("inventry.invid", "=", invPk));
		// Checks whether this bill's saved record already holds the invoice. Together with whether
		// the invoice record exists, this decides which deletion path is taken.
		DynamicObject invoice = QueryServiceHelper.queryOne("ap_payapply", "id", new QFilter[] { filter });

		boolean invExist = QueryServiceHelper.exists("ap_invoice", (Object) invPk);
		// Unsaved rows, or rows whose invoice record is gone, are only removed from the model. The
		// mismatch banner is hidden once the entry is empty.
		if (invoice == null || !invExist) {
			this.getModel().deleteEntryRow("inventry", selectRows[0]);
			if (getModel().getEntryEntity("inventry").isEmpty()) {
				getView().setVisible(false, "invasstactinfoflex");
			}
		} else {
			// Saved rows go through the deleteinventry operation, with the invoice id passed as a
			// JSON set in the invPks variable. assertResult surfaces a failure, and
			// afterDoOperation refreshes after a success.
			OperateOption operateOption = OperateOption.create();
			Set<Long> invPks = new HashSet<>(2);
			invPks.add(invPk);
			operateOption.setVariableValue("invPks", JSONObject.toJSONString(invPks));
			OperationResult result = this.getView().invokeOperation("deleteinventry", operateOption);
			OperationHelper.assertResult(result);
		}
	}
	
	
	private void showInvoiceAssistant() {
		// 检验收款供应商前提条件
		DynamicObjectCollection entry = getModel().getEntryEntity("entry");
		Set<String> asstactTypes = new HashSet<>(2);
		Set<Long> asstactIds = new HashSet<>(8);
		// Collects the distinct counterparty master ids and types across all detail rows. A row
		// with no counterparty contributes id 0.
		for (DynamicObject applyRow : entry) {
			asstactIds.add(applyRow.getLong("e_asstact.masterid"));
			asstactTypes.add(applyRow.getString("e_asstacttype"));
		}

		// Empty counterparties are rejected first, then differing values. For example, two rows
		// with counterparties 10 and 11 give an id set of size 2 and are rejected.
		if (asstactIds.isEmpty() || asstactIds.contains(0L) || asstactTypes.isEmpty()) {

			this.getView().showTipNotification(ResManager.loadKDString("“收款供应商”不能为空，请修改。", "ApplyPayBillEdit4Inv_2", "fi-ap-formplugin"));
			return;
		}
		if (asstactIds.size() > 1 || asstactTypes.size() > 1) {
			// 收款供应商 往来类型不一致
			String message = ResManager.loadKDString("不满足以下前提条件，请修改后重试。", "ApplyPayBillEdit4Inv_22", "fi-ap-formplugin") + "\n"
					+ ResManager.loadKDString("1.明细行往来类型需为供应商、客户或员工。", "ApplyPayBillEdit4Inv_23", "fi-ap-formplugin") + "\n"
					+ ResManager.loadKDString("2.往来类型需一致；", "ApplyPayBillEdit4Inv_24", "fi-ap-formplugin") + "\n"
					+ ResManager.loadKDString("3.收款供应商需一致。", "ApplyPayBillEdit4Inv_3", "fi-ap-formplugin");
			getView().showTipNotification(message, 7000);
			return;
		}

		// With a single shared type, checking the first row is enough. The bos_org type is
		// rejected, and the message uses the counterparty field's display name.
		if ("bos_org".equals(entry.get(0).getString("e_asstacttype"))) {
			ItemClassEdit asstact = this.getControl("e_asstact");
			String asstName = asstact.getProperty().getDisplayName().getLocaleValue();

			String message = ResManager.loadKDString("不满足以下前提条件，请修改后重试。", "ApplyPayBillEdit4Inv_22", "fi-ap-formplugin") + "\n"
					+ ResManager.loadKDString("1.明细行往来类型需为供应商、客户或员工。", "ApplyPayBillEdit4Inv_23", "fi-ap-formplugin") + "\n"
					+ ResManager.loadKDString("2.往来类型需一致；", "ApplyPayBillEdit4Inv_24", "fi-ap-formplugin") + "\n"
					+ String.format(ResManager.loadKDString("3.“%1$s”需一致。", "ApplyPayBillEdit4Inv_25", "fi-ap-formplugin"), asstName);
			getView().showTipNotification(message, 7000);
			return;
		} else {
			// Reached only when every precondition above holds.
			CallCloudHelper.showInvoiceAssistant(this);
		}
	}
	
	
	private void showAssignInvoiceList() {
		DynamicObject applyBill = this.getModel().getDataEntity(true);
		// The bill must already exist in the database before invoices can be assigned to it.
		boolean isExist = QueryServiceHelper.exists("ap_payapply", applyBill.getLong("id"));

		if (!isExist) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先保存再指定发票。", "ApplyPayBillEdit4Inv_19", "fi-ap-formplugin"));
			return;
		}

		InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory
				.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
		// A null list parameter means nothing is opened, so no cache entries or callback are set.
		ListShowParameter lsp = assignService.showInvoiceF7(getView(), new DynamicObject[] { applyBill });
		if (lsp != null) {
			Set<Long> finPks = new HashSet<>(2);
			finPks.add(this.getModel().getDataEntity().getLong("id"));
			// The bill id set is cached as JSON together with the source entity key before the
			// list form is shown.
			this.getPageCache().put("finPks", JsonUtils.objToJson(finPks));
			this.getPageCache().put("businessSource", "ap_payapply");
			lsp.setCustomParam("applyassign", "true");
			lsp.setCloseCallBack(new CloseCallBack(this, "invoiceF7"));
			this.getView().showForm(lsp);
		}
	}

	
	private void invoiceAsstactWarn() {
		// Hidden first so each call starts with no banner; it is shown again only when a mismatch
		// is found.
		getView().setVisible(false, "invasstactinfoflex");
		boolean hasConfigWarn=false;
		// The config is read for the apply org. Without an apply org, hasConfigWarn stays false
		// and no banner appears.
		DynamicObject org = (DynamicObject) getModel().getValue("applyorg");
		if (org != null) {
			Set<Long> orgIds = new HashSet<>(1);
			Long orgId = org.getLong("id");
			orgIds.add(orgId);
			Map<Long, DynamicObject> configByOrg = KingdeeInvoiceCloudConfig.getErConfigByOrg(orgIds);
			DynamicObject config = configByOrg.get(orgId);
			// The warning applies when the org has no config, or when its identicalpartyinvcom
			// value is "2" or empty.
			hasConfigWarn = EmptyUtils.isEmpty(config)
					|| (config != null && ("2".equals(config.getString("identicalpartyinvcom")) || "".equals(config.getString("identicalpartyinvcom"))));
		}
		
		DynamicObjectCollection invEntry = this.getModel().getEntryEntity("inventry");

		if (hasConfigWarn && !invEntry.isEmpty()) {
			Set<Long> invoiceIds = invEntry.stream().map(invRow -> invRow.getLong("invid"))
					.collect(Collectors.toSet());

			String asstactName = "";
			DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
			if (!entry.isEmpty()) {
				// Only the first detail row's counterparty name is compared. It stays empty when
				// there are no detail rows.
				asstactName = entry.get(0).getString("e_asstact" + ".name");
			}

			// 查询发票单是否有和收款供应商不一致
			QFilter filter = new QFilter("id", "in", invoiceIds);
			DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("ap_invoice",
					"id,asstactname", new QFilter[] { filter });
			// Copied into an effectively final variable so the lambda below can use it.
			String supplierName = asstactName;
			// The banner shows when any linked invoice has an issuer name different from the
			// supplier name.
			if (invoiceCollection.stream()
					.anyMatch(inv -> !Objects.equals(supplierName, inv.getString("asstactname")))) {
				Label label = (Label) this.getView().getControl("invasstactinfo_labelap");
				label.setText(
						ResManager.loadKDString("付款申请单收款供应商与开票公司不一致，请关注。", "ApplyPayBillEdit4Inv_8", "fi-ap-formplugin"));
				getView().setVisible(true, "invasstactinfoflex");
			}
		}
	}
	
	/**
	 * 同步状态
	 */
	private void synInvoiceStatus() {
		EntryGrid invEntryGrid = this.getControl("inventry");
		int[] selectRows = invEntryGrid.getSelectRows();
		Set<Long> invoiceIds = new HashSet<>(8);
		DynamicObjectCollection invEntrys = getModel().getEntryEntity("inventry");
		// With no selection, all rows with a positive invoice id are used; with a selection, the
		// selected rows with a non-zero id are used.
		if (null == selectRows || selectRows.length <= 0) {// 默认全选
			if (invEntrys.size() > 0) {
				invoiceIds = invEntrys.stream().filter(t -> t.getLong("invid") > 0)
						.map(t -> t.getLong("invid")).collect(Collectors.toSet());
			}
		} else {
			for (int row : selectRows) {
				DynamicObject invEntry = invEntrys.get(row);
				long invId = invEntry.getLong("invid");
				if (invId != 0) {
					invoiceIds.add(invId);
				}
			}
		}
		// Checked after the ids are gathered, so an empty invoice entry ends here with a tip.
		if (invEntrys.isEmpty()) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("未关联收票单无需同步。", "ApplyPayBillEdit4Inv_9", "fi-ap-formplugin"));
			return;
		}
		DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice",
				"id,invoicestatus,billno", new QFilter[] { new QFilter("id", "in", invoiceIds) });
		// A size mismatch means some ids have no invoice record, for example 3 ids but only 2
		// found. An empty id set returns no invoices and also stops here.
		if (invoices.isEmpty() || invoiceIds.size() != invoices.size()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先保存单据，再同步状态。", "ApplyPayBillEdit4Inv_26", "fi-ap-formplugin"));
			return;
		}

		List<String> errorInfos = new ArrayList<>(8);
		for (DynamicObject invoice : invoices) {
			// 过滤非发票状态为正常、空的情况
			String billNo = invoice.getString("billno");
			String invoiceStatus = invoice.getString("invoicestatus");
			Long invId = invoice.getLong("id");
			// Empty statuses and statuses other than "0" are reported and removed from the id set,
			// so only invoices with status "0" are updated.
			if (ObjectUtils.isEmpty(invoiceStatus)) {
				errorInfos.add(
						String.format(ResManager.loadKDString("收票单“%s”： 发票状态为空，无需同步状态。",
								"ApplyPayBillEdit4Inv_10", "fi-ap-formplugin"), billNo));
				invoiceIds.remove(invId);
				continue;
			} else if (!"0".equals(invoiceStatus)) {
				errorInfos.add(
						String.format(ResManager.loadKDString("收票单“%s ”的发票状态不为“正常“，不能同步状态。",
								"ApplyPayBillEdit4Inv_11", "fi-ap-formplugin"), billNo));
				invoiceIds.remove(invId);
			}
		}

		if (!invoiceIds.isEmpty()) {
			OperateOption option = OperateOption.create();
			option.setVariableValue("sendwarnmsg", "false");// 不发送预警消息
			// updateinvstatus runs on the remaining ids. On success, their new statuses are read
			// again and written to the matching grid rows.
			OperationResult result = OperationServiceHelper.executeOperate("updateinvstatus", "ap_invoice",
					invoiceIds.toArray(new Object[0]), option);
			if (result.isSuccess()) {
				DataSet latestInvoiceDataSet = QueryServiceHelper.queryDataSet("query_inv",
						"ap_invoice", "id,invoicestatus",
						new QFilter[] { new QFilter("id", "in", invoiceIds) }, "");
				Map<Long, String> latestInvStatusMap = new HashMap<>(8);
				for (Row latestInv : latestInvoiceDataSet) {
					latestInvStatusMap.put(latestInv.getLong("id"), latestInv.getString("invoicestatus"));
				}
				latestInvoiceDataSet.close();
				DynamicObjectCollection invEntry = getModel().getEntryEntity("inventry");
				for (int i = 0; i < invEntry.size(); i++) {
					long invId = invEntry.get(i).getLong("invid");
					if (invoiceIds.contains(invId)) {
						// Every row for a synced invoice gets the new status; rows for skipped
						// invoices keep theirs.
						getModel().setValue("i_invoicestatus", latestInvStatusMap.get(invId), i);
					}
				}
				// The success tip appears only when nothing was skipped; otherwise the skipped
				// list below serves as the feedback.
				if (errorInfos.isEmpty()) {
					this.getView().showSuccessNotification(
							ResManager.loadKDString("同步成功。", "ApplyPayBillEdit4Inv_13", "fi-ap-formplugin"));
				}
			} else {
				this.getView().showErrorNotification(
						ResManager.loadKDString("同步状态失败，请关注发票状态变化。", "ApplyPayBillEdit4Inv_12", "fi-ap-formplugin"));
			}
		}
		// When invoices were skipped, one message lists each skipped bill on its own line.
		if (errorInfos.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (String errorInfo : errorInfos) {
			sb.append(errorInfo).append('\n');
		}

		if (sb.length() > 0) {
			this.getView().showMessage(
					ResManager.loadKDString("发票状态同步完成。", "ApplyPayBillEdit4Inv_14", "fi-ap-formplugin"),
					sb.toString(), MessageTypes.Default);
		}
	}
	
	private void changeAsstactToClearInvEntry(String callBackID,String customValue) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		long applyId = dataEntity.getLong("id");
		// Loads the bill's saved invoice rows from the database. A null or empty result means the
		// invoice rows exist only in the model.
		DynamicObject applyBill = BusinessDataServiceHelper.loadSingle("ap_payapply",
				"id,inventry.invid", new QFilter[] { new QFilter("id", "in", applyId) });
		if ("isChangeAsstact".equals(callBackID)) {
			Map<String,Object> customValueMap=(Map<String,Object>)JsonUtils.jsonToObj(customValue, Map.class);
			// The id went through JSON, so it is parsed from its string form. A value of 0 means
			// the counterparty was cleared.
			long newAsstactId = Long.parseLong(String.valueOf(customValueMap.get("e_asstact")));// 切换后收款供应商id
			// The cast assumes the JSON parser returned the index as an Integer.
			int currentIndex =  (int) customValueMap.get("currentIndex");
			Object asstactType = this.getModel().getValue("e_asstacttype", currentIndex);
			DynamicObject asstact = null;
			// The new counterparty is loaded using the row's type as the entity name. An empty
			// type or an id of 0 leaves it null, which clears the field.
			if (!ObjectUtils.isEmpty(asstactType) && newAsstactId != 0) {
				asstact = BusinessDataServiceHelper.loadSingleFromCache(newAsstactId, String.valueOf(asstactType));
			}
			if (applyBill != null && !applyBill.getDynamicObjectCollection("inventry").isEmpty()) {// 已保存的发票行，通过操作清空
				// Saves first and stops through assertResult if the save fails. It then removes
				// the saved invoice ids by running deleteinventry on the stored bill.
				OperationResult saveResult = this.getView().invokeOperation("save");// 再保存
				OperationHelper.assertResult(saveResult);// 校验
				Set<Long> invPks = (Set<Long>) applyBill.getDynamicObjectCollection("inventry").stream()
						.map(inv -> inv.getLong("invid")).collect(Collectors.toSet());
				OperateOption option = OperateOption.create();
				option.setVariableValue("ishasright", "true");
				option.setVariableValue("invPks", JSONObject.toJSONString(invPks));

				OperationResult deleteInvRowResult = OperationServiceHelper.executeOperate("deleteinventry",
						"ap_payapply", new Long[] { applyId }, option);
				if (deleteInvRowResult.isSuccess()) {
					// Refreshes before setting the new value so the change lands on the reloaded
					// bill. The setValue triggers propertyChanged again, but the invoice entry is
					// empty by then, so no second prompt appears.
					this.getView().invokeOperation("refresh");
					this.getModel().setValue("e_asstact", asstact, currentIndex);
				} else {
					OperationHelper.assertResult(deleteInvRowResult);
				}
			} else {
				// Unsaved invoice rows are cleared in memory, and the new value is applied
				// directly.
				dataEntity.getDynamicObjectCollection("inventry").clear();
				this.getView().updateView("inventry");
				this.getModel().setValue("e_asstact", asstact, currentIndex);
				getView().setVisible(false, "invasstactinfoflex");
			}
		} else if ("isChangeAsstactType".equals(callBackID)) {
			Map<String,Object> customValueMap=(Map<String,Object>)JsonUtils.jsonToObj(customValue, Map.class);
			Object eAsstactType = customValueMap.get("e_asstacttype");
			int currentIndex = (int) customValueMap.get("currentIndex");

			// Mirrors the counterparty branch, except that the posted type value is set on the row
			// instead of a loaded object.
			if (applyBill != null && !applyBill.getDynamicObjectCollection("inventry").isEmpty()) {// 已保存的发票行，通过操作清空
				OperationResult saveResult = this.getView().invokeOperation("save");// 再保存
				OperationHelper.assertResult(saveResult);// 校验
				Set<Long> invPks = (Set<Long>) applyBill.getDynamicObjectCollection("inventry").stream()
						.map(inv -> inv.getLong("invid")).collect(Collectors.toSet());
				OperateOption option = OperateOption.create();
				option.setVariableValue("ishasright", "true");
				option.setVariableValue("invPks", JSONObject.toJSONString(invPks));

				OperationResult deleteInvRowResult = OperationServiceHelper.executeOperate("deleteinventry",
						"ap_payapply", new Long[] { applyId }, option);
				if (deleteInvRowResult.isSuccess()) {
					this.getView().invokeOperation("refresh");
					this.getModel().setValue("e_asstacttype", eAsstactType, currentIndex);
				} else {
					OperationHelper.assertResult(deleteInvRowResult);
				}
			} else {
				dataEntity.getDynamicObjectCollection("inventry").clear();
				this.getView().updateView("inventry");
				this.getModel().setValue("e_asstacttype", eAsstactType, currentIndex);
				getView().setVisible(false, "invasstactinfoflex");
			}
		} else {// 点击删除头行
			// The delete-all path does not save first. If clearing fails, it returns before any
			// detail row is deleted.
			if (applyBill != null && !applyBill.getDynamicObjectCollection("inventry").isEmpty()) {// 已保存的发票行，通过操作清空
				Set<Long> invPks = (Set<Long>) applyBill.getDynamicObjectCollection("inventry").stream()
						.map(inv -> inv.getLong("invid")).collect(Collectors.toSet());
				OperateOption option = OperateOption.create();
				option.setVariableValue("ishasright", "true");
				option.setVariableValue("invPks", JSONObject.toJSONString(invPks));

				OperationResult deleteInvRowResult = this.getView().invokeOperation("deleteinventry", option);
				if (deleteInvRowResult.isSuccess()) {
					this.getView().invokeOperation("refresh");
				} else {
					OperationHelper.assertResult(deleteInvRowResult);
					return;
				}
			} else {
				dataEntity.getDynamicObjectCollection("inventry").clear();
				this.getView().updateView("inventry");
				this.getView().setVisible(false, "invasstactinfoflex");
			}
			// The row indexes saved by beforeDeleteRow are deleted only after the invoices are
			// cleared. If beforeDeleteRow runs for this deletion, it finds an empty invoice entry
			// and does not cancel.
			int[] rowIndexs = (int[]) JsonUtils.jsonToObj(customValue, int[].class);
			this.getModel().deleteEntryRows("entry", rowIndexs);
		}
	}
	
}
