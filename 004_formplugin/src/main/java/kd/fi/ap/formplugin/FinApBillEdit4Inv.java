/*
 * Drives the invoice tab of the payable bill form, built around the invoice entry grid "inventry"
 * and its toolbar. Toolbar clicks assign invoices, open the invoice assistant, delete a row, sync
 * invoice statuses from ap_invoice, start a replacement request or list replacement records.
 * Popups opened here come back through closedCallBack, keyed by action id ("invoiceF7", any id
 * starting with "selectInvoice", "replaceinvconfirm"). That method passes the returned data to
 * services from ArApServiceAPIFactory or to openReplaceInvPage. After each data load the status
 * column is filled from ap_invoice, and after some operations the view is refreshed.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAdjustDiffService;
import kd.fi.ap.business.invoice.InvoiceAssignService;
import kd.fi.ap.business.invoice.collect.ICollectInvoiceService;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.ap.piaozone.ShowInvoiceCloudPageUtil;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.ap.vo.InvoiceCollectParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 应付单发票管理tap
 */

public class FinApBillEdit4Inv extends AbstractBillPlugIn implements HyperLinkClickListener {
	// 发票选择回调标识
	private static final String INVOICE_PAGE_SELECT_INVOICE = "selectInvoice";

	/**
	 * 注册监听
	 *
	 * @param e
	 */
	@Override
	@SdkDeprecated
	public void registerListener(EventObject e) {
		// The grid gets the hyperlink listener so clicks on i_billno and i_invoiceno reach
		// hyperLinkClick, and the tab toolbar is registered so its buttons reach itemClick.
		super.registerListener(e);
		EntryGrid entryGrid = getControl("inventry");
		entryGrid.addHyperClickListener(this);
		// 注册发票tab工具栏
		this.addItemClickListeners(new String[] { "advcontoolbarap4" });
	}

	/**
	 * 按钮点击事件
	 *
	 * @param evt
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// The item key is lowercased before comparison, so every literal below must be written in
		// lowercase to match.
		String key = evt.getItemKey().toLowerCase();
		if ("bar_assign".equals(key)) {// 发票指定
			DynamicObject finbill = (DynamicObject) getModel().getDataEntity(false);
			// Assignment is blocked while this bill has pending replacement records in its org; a
			// non-empty id set shows an error with the bill number and stops here.
			Set<Long> replaceBillIds = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_finapbill",
					finbill.getLong("org.id"), finbill.getLong("id"));
			if (!replaceBillIds.isEmpty()) {
				this.getView().showErrorNotification(String.format(ResManager.loadKDString(
						"单据编号“%1$s”：操作失败。存在未审核的换票记录，请通过“联查>查看换票记录”删除或审核换票记录后重试。",
						"FinApBillList4Inv_5", "fi-ap-formplugin", new Object[] {}), finbill.getString("billno")));
				return;
			}
			// The bill id is stored as JSON under "finPks" in the page cache before the selection
			// list opens, so it is still there when the list closes.
			Set<Long> finPks = new HashSet<>(2);
			finPks.add(finbill.getLong("id"));
			getPageCache().put("finPks", JsonUtils.objToJson(finPks));
			InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory
					.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
			// When showInvoiceF7 returns null nothing is opened; otherwise the list is flagged
			// "apassign" and its close returns through action id "invoiceF7".
			ListShowParameter lsp = assignService.showInvoiceF7(this.getView(), new DynamicObject[] { finbill });
			if (null != lsp) {
				lsp.setCustomParam("apassign", "true");
				lsp.setCloseCallBack(new CloseCallBack(this, "invoiceF7"));
				this.getView().showForm(lsp);
			}
		} else if ("bar_collect".equals(key)) {// 调云发票助手
			// The invoice assistant needs both the settlement org and the counterparty; org is
			// checked first, so only one tip is shown at a time.
			Object org = this.getModel().getValue("org");
			Object asstact = this.getModel().getValue("asstact");
			if (EmptyUtils.isEmpty(org)) {
				this.getView().showTipNotification(ResManager.loadKDString("“结算组织”不能为空，请修改。",
						"FinApBillEdit4Inv_0", "fi-ap-formplugin", new Object[] {}));
			} else if (EmptyUtils.isEmpty(asstact)) {
				this.getView().showTipNotification(ResManager.loadKDString("往来户不能为空，请修改。",
						"FinApBillEdit4Inv_1", "fi-ap-formplugin", new Object[] {}));
			} else {
				CallCloudHelper.showInvoiceAssistant(this);
			}
		} else if ("i_deleteentry".equals(key)) {// 删除
			deleteInvEntry();
		} else if ("i_sysinvstatus".equals(key)) {// 更新发票状态
			// 同步最新发票状态到单据上
			sysInvStatus();
		} else if ("i_replaceinvoice".equals(key)) {// 换票申请-单条换票
			replaceInvoice();
		} else if ("bar_viewreplaceinv".equals(key)) {// 查看换票记录
			// Replacement records are listed for this one bill in its own org, passed as a
			// one-element org set and a one-element id list.
			long billId = getModel().getDataEntity().getLong("id");
			Set<Long> orgIds = new HashSet<>(2);
			orgIds.add(getModel().getDataEntity().getLong("org.id"));
			ReplaceInvoiceHelper.viewReplaceInvoiceList(this.getView(), orgIds, Collections.singletonList(billId));
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		e.setSkipNoField(true);
	}

	/**
	 * 发票明细更新。
	 */
	private void setInvStatusEntry() {
		// Collects the positive invoice ids from the rows, queries ap_invoice once for them, and
		// writes each row's status into i_invoicestatus. Rows whose id is not returned, including
		// id 0, get null. It is called from afterLoadData.
		IDataModel m = this.getModel();
		DynamicObjectCollection invEntry = ((DynamicObjectCollection) m.getEntryEntity("inventry"));
		if (!ObjectUtils.isEmpty(invEntry)) {
			Set<Long> invIds = invEntry.stream().filter(t -> t.getLong("invid") > 0).map(t -> t.getLong("invid"))
					.collect(Collectors.toSet());
			DataSet invDataSet = QueryServiceHelper.queryDataSet("invoiceselectbyid", "ap_invoice",
					"id,invoicestatus,billno", new QFilter[] { new QFilter("id", "in", invIds) }, "id");
			Map<Long, String> orderBillMap = new HashMap<>(8);
			for (Row row : invDataSet) {
				Long invId = row.getLong("id");
				String invStatus = row.getString("invoicestatus");
				orderBillMap.put(invId, invStatus);
			}
			// The DataSet is closed only after it has been iterated into the map, because the rows
			// are read while iterating.
			invDataSet.close();
			for (DynamicObject inv : invEntry) {
				Long invId = inv.getLong("invid");
				inv.set("i_invoicestatus", orderBillMap.get(invId));
			}
		}
	}

	/**
	 * Target ids come from the selected rows, or from every row when nothing is selected. Rows
	 * with invid 0 are skipped in the selected-row path, and only ids above 0 are taken in the
	 * all-rows path.
	 */
	private void sysInvStatus() {
		EntryGrid invEntryGrid = this.getControl("inventry");
		int[] selectRows = invEntryGrid.getSelectRows();
		Set<Long> invIds = new HashSet<>(8);
		IDataModel m = this.getModel();
		DynamicObjectCollection invEntrys = ((DynamicObjectCollection) m.getEntryEntity("inventry"));
		if (null != selectRows && selectRows.length > 0) {
			for (int row : selectRows) {
				DynamicObject invEntry = invEntrys.get(row);
				long invId = invEntry.getLong("invid");
				if (invId != 0) {
					invIds.add(invId);
				}
			}
		} else {
			if (invEntrys.size() > 0) {
				invIds = invEntrys.stream().filter(t -> t.getLong("invid") > 0).map(t -> t.getLong("invid"))
						.collect(Collectors.toSet());
			}
		}
		// An empty entry ends here with a tip, even though the id set was already built above.
		if (invEntrys.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("未关联收票单无需同步。",
					"FinApBillEdit4Inv_6", "fi-ap-formplugin", new Object[] {}));
			return;
		}
		// The sync goes ahead only if the query returns as many invoices as there are ids. For
		// example, with 3 ids and only 2 found, the user is told to save the bill first.
		DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "id,invoicestatus,billno",
				new QFilter[] { new QFilter("id", "in", invIds) });
		if (!invoices.isEmpty() && invIds.size() == invoices.size()) {
			// 异常的发票状态提示信息
			List<String> errorInfos = new ArrayList<>(10);
			Set<Long> errInvSet = new HashSet<>(8);
			for (DynamicObject row : invoices) {
				String invBillno = row.getString("billno");
				String invStatus = row.getString("invoicestatus");
				Long invId = row.getLong("id");
				// Only status "0" proceeds. For ids {1,2,3} with statuses "0", "" and "2", id 1 is
				// synced, and ids 2 and 3 get a message and are removed from the set.
				if (StringUtils.isEmpty(invStatus)) {
					errorInfos.add(String.format(ResManager.loadKDString("收票单“%s”发票状态为空无需同步状态。",
							"FinApBillEdit4Inv_2", "fi-ap-formplugin", new Object[] {}), invBillno));
					errInvSet.add(invId);
				}
				if (StringUtils.isNotEmpty(invStatus) && !"0".equals(invStatus)) {
					errorInfos.add(String.format(ResManager.loadKDString("收票单“%s” 非正常发票状态无需同步状态。",
							"FinApBillEdit4Inv_3", "fi-ap-formplugin", new Object[] {}), invBillno));
					errInvSet.add(invId);
				}
			}
			invIds.removeAll(errInvSet);
			if (invIds.size() > 0) {
				OperateOption option = OperateOption.create();
				// The status-update operation on ap_invoice runs with "sendwarnmsg" set to "false"
				// for the remaining ids.
				option.setVariableValue("sendwarnmsg", "false");
				OperationResult result = OperationServiceHelper.executeOperate("updateinvstatus", "ap_invoice",
						invIds.toArray(), option);
				// The success toast and the in-grid update happen only when the operation
				// succeeded and no id was excluded. If some ids were excluded, the operation still
				// runs but the grid keeps its old values and only the message dialog appears.
				if (result.isSuccess() && errorInfos.size() == 0) {
					this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。",
							"FinApBillEdit4Inv_4", "fi-ap-formplugin", new Object[] {}));
					DataSet latestInvoiceDataSet = QueryServiceHelper.queryDataSet("query_invoice_status",
							"ap_invoice", "id,invoicestatus", new QFilter[] { new QFilter("id", "in", invIds) }, "");
					Map<Long, String> latestInvStatusMap = new HashMap<>(8);
					for (Row invoice : latestInvoiceDataSet) {
						latestInvStatusMap.put(invoice.getLong("id"), invoice.getString("invoicestatus"));
					}
					latestInvoiceDataSet.close();
					DynamicObjectCollection invEntry = this.getModel().getEntryEntity("inventry");
					// Rows are walked by index so setValue targets the right row; every row that
					// holds a synced id is updated, including several rows sharing one invoice.
					for (int i = 0; i < invEntry.size(); i++) {
						long invId = invEntry.get(i).getLong("invid");
						if (invIds.contains(invId)) {
							this.getModel().setValue("i_invoicestatus", latestInvStatusMap.get(invId), i);
						}
					}
				}
				// On failure the exception is thrown before the collected messages are shown, so
				// the excluded-invoice dialog does not appear in that case.
				if (!result.isSuccess()) {
					// 同步状态失败，则提示前端
					throw new KDBizException(ResManager.loadKDString("同步状态失败，请关注发票状态变化。",
							"FinApBillEdit4Inv_5", "fi-ap-formplugin", new Object[] {}));
				}
			}
			if (errorInfos.size() > 0) {
				this.showMessage(errorInfos);
			}
		} else {
			getView().showTipNotification(ResManager.loadKDString("请先保存单据，再同步状态。",
					"FinApBillEdit4Inv_13", "fi-ap-formplugin", new Object[] {}));
		}
	}

	/**
	 * Joins the messages with a newline after each one and shows them in one dialog titled as a
	 * completed sync; an empty list shows nothing.
	 */
	private void showMessage(List<String> errorInfos) {
		StringBuilder sb = new StringBuilder();
		for (String errorInfo : errorInfos) {
			sb.append(errorInfo).append('\n');
		}
		if (sb.length() > 0) {
			this.getView().showMessage(ResManager.loadKDString("发票状态同步完成。", "FinApBillEdit4Inv_7",
					"fi-ap-formplugin", new Object[] {}), sb.toString(), MessageTypes.Default);
		}
	}

	/**
	 * 关闭弹窗回调处理
	 *
	 * @param e
	 */
	@Override
	@SdkDeprecated
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);

		// The three checks below are separate ifs, each matched on the action id, and each passes
		// the return data on to its own handler.
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// 调用发票指定后的关闭弹框回调
		if ("invoiceF7".equalsIgnoreCase(actionId)) {
			InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory
					.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
			// The assignment service gets the return data whether or not it is empty.
			assignService.closedCallBack(this, actionId, e.getReturnData());
		}
		// 调用发票选择插件之后的关闭回调
		if (actionId.startsWith(INVOICE_PAGE_SELECT_INVOICE) && !ObjectUtils.isEmpty(returnData)) {
			InvoiceCollectParam collectParam = new InvoiceCollectParam();
			collectParam.setActionId(actionId);
			collectParam.setFormView(this.getView());
			collectParam.setReturnData((Map) returnData);
			ICollectInvoiceService collectService = (ICollectInvoiceService) ArApServiceAPIFactory
					.getService(ApInvoiceServiceEnum.FINAPCOLLECT.getValue());
			collectService.collectInvoice(collectParam);
		}
		// 换票申请-单条换票：多次关联提示后的弹窗回调
		if ("replaceinvconfirm".equals(actionId) && !ObjectUtils.isEmpty(returnData)) {
			// The invoice ids are rebuilt from the rows selected when the dialog closes. The
			// return data is read as a boolean through its string form, so any value other than
			// "true" (case-insensitive) gives false, and the apply page is then limited to this
			// bill.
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
	public void hyperLinkClick(HyperLinkClickEvent e) {
		// i_billno opens the linked ap_invoice (the row's invid) read-only in a new main tab;
		// i_invoiceno opens the invoice view for that row.
		String key = e.getFieldName();
		if ("i_billno".equals(key)) {
			BillShowParameter param = new BillShowParameter();
			param.setPkId(getModel().getValue("invid", e.getRowIndex()));
			param.setStatus(OperationStatus.VIEW);
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			param.setFormId("ap_invoice");
			this.getView().showForm(param);
		} else if ("i_invoiceno".equals(key)) {// 联查标准域发票
			int rowIndex = e.getRowIndex();
			viewInvoiceByInvoiceNo(rowIndex);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		AbstractOperate op = (AbstractOperate) e.getSource();
		String key = op.getOperateKey();

		// toviewinvoice is cancelled with a tip when there are no invoice rows, so the invoice
		// view in afterDoOperation opens only for bills with rows.
		if ("toviewinvoice".equals(key)) {
			DynamicObjectCollection invEntry = getModel().getEntryEntity("inventry");
			if (invEntry.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("未找到关联发票。",
						"FinApBillEdit4Inv_9", "fi-ap-formplugin", new Object[] {}));
				e.setCancel(true);
			}
		}
		// These two operations refresh the view before they run, and afterDoOperation refreshes it
		// again after they succeed.
		if ("invdiffadjust".equals(key) || "antiassign".equals(key)) {
			this.getView().invokeOperation("refresh");
		}
	}

	@Override
	@SdkDeprecated
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		OperationResult operationResult = e.getOperationResult();

		// Refreshes and the invoice view happen only when the operation returned a result that
		// succeeded.
		if (operationResult != null && operationResult.isSuccess()) {
			switch (key) {
			case "invdiffadjust":
			case "antiassign":
			case "assign":
			case "deleteinventry":
				this.getView().invokeOperation("refresh");
				break;
			case "toviewinvoice":
				ShowInvoiceCloudPageUtil.viewInvoice(getView(),
						(Long) ((DynamicObject) getModel().getDataEntity()).getLong("id"));
				break;
			default:
				break;
			}
		}

		// assignsave refreshes the view whatever its result.
		if ("assignsave".equals(key)) {
			getView().invokeOperation("refresh");
		}
		// 保存提交中处理发票差异调整流程内容:如果执行保存或提交失败,则调用差异调整服务回滚已发起的申请
		if (("save".equals(key) || "submit".equals(key)) && operationResult != null && !operationResult.isSuccess()) {
			InvoiceAdjustDiffService adjustDiffService = (InvoiceAdjustDiffService) ArApServiceAPIFactory
					.getService(ApInvoiceServiceEnum.INVOCIEADJUST.getValue());

			DynamicObject[] entities = new DynamicObject[] { (DynamicObject) this.getModel().getDataEntity(true) };
			InvoiceAdjustParam invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ROLLBACK);

			adjustDiffService.executeAdjustDiff(entities, invoiceAdjustParam);
		}
	}

	/**
	 * Deletes one selected row, only when its source type is one of three built-in types or an
	 * extension type. A row with a receipt number is removed through the "deleteinventry"
	 * operation carrying its invoice id as "invPk". A row without one is only dropped from the
	 * model.
	 */
	private void deleteInvEntry() {
		EntryGrid entryGrid = this.getControl("inventry");
		int[] selectRows = entryGrid.getSelectRows();

		// Exactly one row must be selected; zero or two or more give the same tip.
		if (selectRows.length != 1) {
			getView().showTipNotification(ResManager.loadKDString("请选择一行进行操作。",
					"FinApBillEdit4Inv_10", "fi-ap-formplugin", new Object[] {}));
		} else {
			Long invPk = (Long) getModel().getValue("invid", selectRows[0]);
			String billno = (String) getModel().getValue("i_billno", selectRows[0]);
			String srctype = (String) getModel().getValue("i_srctype", selectRows[0]);
			String invoicecode = (String) getModel().getValue("i_invoicecode", selectRows[0]);
			String invoiceno = (String) getModel().getValue("i_invoiceno", selectRows[0]);
			// 只有发票明细行来源为发票采集，应付指定发票，应收发票协同时才可以删除
			Set<String> canDeleteInvRowTypes = new HashSet<>(8);
			canDeleteInvRowTypes.add(InvoiceSrcTypeEnum.INVOICECOLLECT.getValue());
			canDeleteInvRowTypes.add(InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue());
			canDeleteInvRowTypes.add(InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue());
			List<String> extendRowType = InvoiceHelper.getExtendSrcTypes();
			// 增加扩展的来源类型
			canDeleteInvRowTypes.addAll(extendRowType);
			if (!canDeleteInvRowTypes.contains(srctype)) {
				this.getView().showErrorNotification(String.format(ResManager
						.loadKDString("发票号码“%1$s”，发票代码“%2$s”：行来源是发票采集、应付指定发票、应收协同时才可删除。",
								"FinApBillEdit4Inv_11", "fi-ap-formplugin", new Object[] {}), invoiceno, invoicecode));
				return;
			}
			if (EmptyUtils.isNotEmpty(billno)) {
				// When the bill status is "B", the view is refreshed before the delete operation
				// is called.
				if ("B".equals(getModel().getValue("billstatus"))) {
					this.getView().invokeOperation("refresh");
				}

				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("invPk", String.valueOf(invPk));
				// 执行删除发票明细行操作
				OperationResult result = this.getView().invokeOperation("deleteinventry", operateOption);
				OperationHelper.assertResult(result);
			} else {
				getModel().deleteEntryRow("inventry", selectRows[0]);
			}
		}
	}

	/**
	 * 换票申请-单条换票
	 */
	private void replaceInvoice() {
		// Each selected row must not come from supplier coordination, invoice match or by-invoice
		// push, the bill must be in status "C", and the row's used amount must be non-zero. The
		// first row that fails stops the loop. Then pending replacement records for the bill or
		// the invoices block the request. Last, invoices linked to two or more approved bills go
		// through a confirm dialog.
		EntryGrid entryGrid = this.getControl("inventry");
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows.length < 1) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。",
					"FinApBillEdit4Inv_14", "fi-ap-formplugin", new Object[] {}));
			return;
		}
		List<Long> invoiceIds = new ArrayList<>(8);
		boolean isCanReplaceInv = true;
		for (int selectRow : selectRows) {
			// 行来源是“供应商协同”或“发票匹配”或“发票下推”的单据不可以换票
			Object srcType = getModel().getValue("i_srctype", selectRow);
			if (InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue().equals(srcType)
					|| InvoiceSrcTypeEnum.INVOICEMATCH.getValue().equals(srcType)
					|| InvoiceSrcTypeEnum.BYINVOICE.getValue().equals(srcType)) {
				isCanReplaceInv = false;
				break;
			}
			// 单据状态为已审核，状态为其他状态的不可以换票
			if (!"C".equals(getModel().getValue("billstatus"))) {
				isCanReplaceInv = false;
				break;
			}

			// 收票单占财务应付单的“本次占用金额”为0的不可以换票
			if (BigDecimal.ZERO.compareTo((BigDecimal) getModel().getValue("i_usedamt", selectRow)) == 0) {
				isCanReplaceInv = false;
				break;
			}
			invoiceIds.add((Long) getModel().getValue("invid", selectRow));
		}

		// The same message, carrying the current bill number, is used for the row checks and both
		// pending-record checks.
		String errorMessage = String.format(ResManager.loadKDString(
				"单据编号“%1$s”：满足以下条件才允许换票：1.单据状态为“已审核”；2.发票明细不为空并且行来源不为“供应商协同”或“发票匹配”或“发票下推”；"
						+ "3.应付关联的换票记录状态为“已审核”；4.所选发票关联的换票记录已审核；5.收票单占财务应付单的“本次占用金额”不为0。",
				"FinApBillEdit4Inv_15", "fi-ap-formplugin", new Object[] {}), getModel().getValue("billno"));
		if (!isCanReplaceInv) {
			this.getView().showErrorNotification(errorMessage);
			return;
		}
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		Set<Long> orgIds = new HashSet<>(2);
		orgIds.add(org.getLong("id"));
		long billId = getModel().getDataEntity().getLong("id");
		// 存在未审核的换票记录时，当前单据不准换票。
		Map<Long, Set<Long>> onTheWayFinApIdsMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_finapbill", orgIds,
				Collections.singletonList(billId));
		if (!onTheWayFinApIdsMap.isEmpty()) {
			this.getView().showErrorNotification(errorMessage);
			return;
		}

		Map<Long, Set<Long>> onTheWayInvoiceIdsMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_invoice", orgIds,
				invoiceIds);
		if (!onTheWayInvoiceIdsMap.isEmpty()) {
			this.getView().showErrorNotification(errorMessage);
			return;
		}

		// 查询要换票的收票单被多个应付单关联的情况
		DataSet finApDataSet = QueryServiceHelper.queryDataSet("query_finap", "ap_finapbill", "id,inventry.invid",
				new QFilter[] { new QFilter("org", "in", orgIds), new QFilter("inventry.invid", "in", invoiceIds),
						new QFilter("billstatus", "=", "C"),
						// 执行条件：单据状态为已审核，看发票明细，收票单占应付单的金额不为0
						new QFilter("inventry.i_usedamt", "!=", BigDecimal.ZERO) },
				"");
		Map<Long, List<Long>> inv4FinApIdsMap = new HashMap<>(8);
		for (Row row : finApDataSet) {
			Long invoiceId = row.getLong("inventry.invid");
			Long finApId = row.getLong("id");
			List<Long> finApBillIds = inv4FinApIdsMap.getOrDefault(invoiceId, new ArrayList<>(8));
			finApBillIds.add(finApId);
			inv4FinApIdsMap.put(invoiceId, finApBillIds);
		}
		finApDataSet.close();
		List<Long> moreFinApInvIds = new ArrayList<>(8);
		for (Map.Entry<Long, List<Long>> entrySet : inv4FinApIdsMap.entrySet()) {
			if (entrySet.getValue().size() > 1) {
				moreFinApInvIds.add(entrySet.getKey());
			}
		}
		// 所选收票单被2条及以上的财务应付单关联时，先弹出确认页面
		if (moreFinApInvIds.isEmpty()) {
			openReplaceInvPage(invoiceIds, true);
		} else {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("ap_replaceinvconfirm");
			showParameter.setShowTitle(false);
			showParameter.setShowClose(false);
			// The modal dialog, shown without title or close button, gets only the multi-linked
			// invoice ids as JSON; its answer returns through "replaceinvconfirm".
			showParameter.getCustomParams().put("invoiceids", JsonUtils.objToJson(moreFinApInvIds));
			showParameter.setCloseCallBack(new CloseCallBack(this, "replaceinvconfirm"));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * 打开换票申请页面
	 * 
	 * @param isReplaceAllAp 为false时只传入当前应付单id
	 */
	private void openReplaceInvPage(List<Long> oldInvIds, boolean isReplaceAllAp) {
		// 更新发票状态
		InvoiceHelper.updateInvoiceStatus(oldInvIds.toArray(new Long[0]));

		// Invoice statuses are updated first, then a new ap_replaceinvapply bill opens in add mode
		// with the old invoice ids as JSON. The current bill id is added as "finapbillid" only
		// when isReplaceAllAp is false.
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		billShowParameter.setFormId("ap_replaceinvapply");
		billShowParameter.setStatus(OperationStatus.ADDNEW);
		billShowParameter.setCustomParam("oldinvids", JsonUtils.objToJson(oldInvIds));
		if (!isReplaceAllAp) {
			billShowParameter.setCustomParam("finapbillid", getModel().getDataEntity().getLong("id"));
		}
		this.getView().showForm(billShowParameter);
	}

	/**
	 * i_serialno is split on commas into a set, so duplicates collapse and commons-lang split
	 * yields no empty tokens. "a,b,,a" becomes {a, b}, and an empty serial gives an empty set. The
	 * set is passed to the invoice view with the bill id.
	 */
	private void viewInvoiceByInvoiceNo(int rowIndex) {
		Set<String> serialNoSet = new HashSet<>(2);
		String serialNo = (String) getModel().getValue("i_serialno", rowIndex);
		if (EmptyUtils.isNotEmpty(serialNo)) {
			String[] split = org.apache.commons.lang3.StringUtils.split(serialNo, ",");
			serialNoSet.addAll(Arrays.asList(split));
		}
		ShowInvoiceCloudPageUtil.viewInvoice(getView(), (Long) ((DynamicObject) getModel().getDataEntity()).getLong("id"),
				serialNoSet);
	}

    /**
     * Fills the status column from ap_invoice on every data load, so it shows the stored invoice
     * status rather than the value held on the bill.
     */
    @Override
    public void afterLoadData(EventObject e) {
        setInvStatusEntry();
    }
}
