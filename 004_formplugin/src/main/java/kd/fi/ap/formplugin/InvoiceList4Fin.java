/*
 * Adds three behaviors to a finance invoice list. "tbl_assign" loads the selected invoices and
 * asks InvoiceAssignService for a payable-bill F7; its "finapbillF7" close result goes back to the
 * same service. "bar_viewreplaceinv" gathers the selected ids and their orgs for
 * ReplaceInvoiceHelper. After operations run, the list is refreshed for assign or antiassign. For
 * "inv4matchinv" and "tblviewrecord", the selected invoices' matched state and amounts decide
 * whether to refuse or which match form or list to open.
 */
package kd.fi.ap.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAssignService;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.arapcommon.util.JsonUtils;

public class InvoiceList4Fin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(InvoiceList4Fin.class);

	/**
	 * The same instance builds the F7 in itemClick and receives its close result in
	 * closedCallBack.
	 */
	private InvoiceAssignService assignService = new InvoiceAssignService();

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        if ("tbl_assign".equals(key)) {
            //获取发票列表控件
            BillList bl = (BillList) this.getControl("billlistap");
            //取出所选择的发票对象列表
            ListSelectedRowCollection lsrc = bl.getSelectedRows();
            // Primary keys are collected into a set, so repeated rows for one invoice collapse
            // into one id.
            Set<Object> ids = lsrc.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            // The selected ids are stored as JSON under "invPks" in the page cache so later steps
            // in this page can read them.
            getPageCache().put("invPks", JsonUtils.objToJson(ids));
            DynamicObject[] invoiceBills = BusinessDataServiceHelper.load("ap_invoice", "billstatus,billno,org, asstacttype, receivablessupp, unrelatedamt,currency,invoicestatus,ismatched",
                new QFilter[] { new QFilter("id", "in", ids) });
            // An empty selection yields no ids and so no loaded bills. Ids whose bills no longer
            // load are treated the same way: a tip is shown and nothing opens.
            if (invoiceBills.length == 0) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InvoiceList4Fin_0", "fi-ap-formplugin", new Object[0]));
                return;
            }
            ListShowParameter lsp = this.assignService.showFinApF7(this.getView(), invoiceBills);
            // A null parameter from showFinApF7 means nothing is opened, and this method shows no
            // message of its own.
            if (lsp != null) {
                // The "apassign" flag tells the F7 list it was opened for assignment. The callback
                // id must match the check in closedCallBack.
                lsp.setCustomParam("apassign", "true");
                lsp.setCloseCallBack(new CloseCallBack(this, "finapbillF7"));
                this.getView().showForm(lsp);
            }
        } else if ("bar_viewreplaceinv".equals(key)) {
            BillList bl = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection lsrc = bl.getSelectedRows();
            Set<Object> ids = lsrc.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            // Only id and org are queried. The empty string means no sort order is applied.
            DataSet finApDataSet = QueryServiceHelper.queryDataSet("query_invoice",
                "ap_invoice",  "id,org",
                new QFilter[] {new QFilter("id", "in", ids)},
                "");
            // 32 and 8 are only initial capacities and do not limit the number of rows.
            List<Long> billIds = new ArrayList<>(32);
            Set<Long> orgIds = new HashSet<>(8);
            for (Row row : finApDataSet) {
                orgIds.add(row.getLong("org"));
                billIds.add(row.getLong("id"));
            }
            // The DataSet is closed after iteration to release it before the helper opens its
            // view.
            finApDataSet.close();
            ReplaceInvoiceHelper.viewReplaceInvoiceList(this.getView(), orgIds, billIds);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        // The action id is compared ignoring case, and the raw return data is handed to the
        // service unchanged.
        if ("finapbillF7".equalsIgnoreCase(actionId)) {
            assignService.closedCallBack(this, actionId, e.getReturnData());
		}
	}

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // By operator precedence, "assign" refreshes even when the operation failed, while
        // "antiassign" refreshes only on success.
        if ("assign".equals(operateKey) || ("antiassign".equals(operateKey) && operationResult.isSuccess())) {
            this.getView().invokeOperation("refresh");
        } else if ("inv4matchinv".equals(operateKey) && operationResult.isSuccess()) {
            //获取发票列表控件
            BillList bl = (BillList) this.getControl("billlistap");
            //取出所选择的发票对象列表
            ListSelectedRowCollection lsrc = bl.getSelectedRows();
            Set<Object> ids = lsrc.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            DynamicObject[] invoiceBills = BusinessDataServiceHelper.load("ap_invoice", "id,ismatched,unrelatedamt,pricetaxtotal",
                new QFilter[] { new QFilter("id", "in", ids) });

            Set<Object> matchIds = new HashSet<>(8);
            Set<Object> relatedIds = new HashSet<>(8);
            // An invoice counts as related when its unrelated amount differs from its price-tax
            // total. For example, a total of 1000 with 400 unrelated means 600 is already linked.
            for (DynamicObject invoiceBill : invoiceBills) {
                if (invoiceBill.getBoolean("ismatched")) {
                    matchIds.add(invoiceBill.getPkValue());
                }
                if (invoiceBill.getBigDecimal("unrelatedamt").compareTo(invoiceBill.getBigDecimal("pricetaxtotal")) != 0) {
                    relatedIds.add(invoiceBill.getPkValue());
                }
            }

            // A mixed selection is refused. For example, 3 loaded invoices with 1 matched gives 1
            // ≠ 3, which shows a tip. All matched or none matched passes.
            if (matchIds.size() > 0 && matchIds.size() != invoiceBills.length) {
				this.getView().showTipNotification(
						ResManager.loadKDString("“匹配状态”不同，不允许进行匹配，请勾选“匹配状态”相同的数据重试。", "InvoiceList4Fin_1", "fi-ap-formplugin",
										new Object[0]));
				return;
			}

			// Any invoice with some amount already linked blocks matching for the whole selection.
			if (relatedIds.size() > 0) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"存在已关联指定应付单，不允许进行匹配，请勾选未关联指定应付单的数据重试。", "InvoiceList4Fin_2",
						"fi-ap-formplugin", new Object[0]));
				return;
			}

			// The same "invids" set of selected ids is passed to whichever match form or list
			// opens next.
			Map<String, Object> customParams = new HashMap(1);
			customParams.put("invids", ids);

			// When all invoices are already matched, the ap_matchinvoice list opens to show their
			// existing records. When none are matched, a new ap_matchinvoice form opens instead.
			if (matchIds.size() == invoiceBills.length) {
				if (relatedIds.size() == invoiceBills.length) {
					this.getView().showTipNotification(
							ResManager.loadKDString("已匹配并确认应付，无需匹配。", "InvoiceList4Fin_3", "fi-ap-formplugin",
									new Object[0]));
					return;
				}
				ListShowParameter listShowParameter = new ListShowParameter();
				listShowParameter.setBillFormId("ap_matchinvoice");
				listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				listShowParameter.setCustomParams(customParams);
				this.getView().showForm(listShowParameter);
			} else {
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("ap_matchinvoice");
				formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				formShowParameter.setCustomParams(customParams);
				this.getView().showForm(formShowParameter);
			}
		} else if ("tblviewrecord".equals(operateKey) && operationResult.isSuccess()) {
			//获取发票列表控件
			BillList bl = (BillList) this.getControl("billlistap");
			//取出所选择的发票对象列表
			ListSelectedRowCollection lsrc = bl.getSelectedRows();
			Set<Object> ids = lsrc.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
			// Only the matched flag is needed here; the amounts are not checked for viewing
			// records.
			DynamicObject[] invoiceBills = BusinessDataServiceHelper.load("ap_invoice", "id,ismatched,unrelatedamt",
				new QFilter[] { new QFilter("id", "in", ids) });

			Set<Object> matchIds = new HashSet<>(8);
			for (DynamicObject invoiceBill : invoiceBills) {
				if (invoiceBill.getBoolean("ismatched")) {
					matchIds.add(invoiceBill.getPkValue());
				}
			}

			// Viewing records requires every loaded invoice to be matched. One unmatched invoice
			// in the selection stops the action.
			if (matchIds.size() != invoiceBills.length) {
				this.getView().showTipNotification(
					ResManager.loadKDString("存在未匹配数据，请勾选已匹配数据后重试。", "InvoiceList4Fin_4", "fi-ap-formplugin",
						new Object[0]));
				return;
			}

			// Match records are looked up by any entry row whose invoiceid is among the selected
			// ids, and the results are keyed by their primary key.
			Map<Object, DynamicObject> matchInvIds = BusinessDataServiceHelper.loadFromCache("ap_matchinvoice", "id,entry",
				new QFilter[] { new QFilter("entry.invoiceid", "in", ids) });
			// Exactly one match record opens that bill read-only, and the loop just reads the id
			// of the single entry. Zero or several records open the list filtered through
			// "invids".
			if (matchInvIds.size() == 1) {
				BillShowParameter billShowParameter = new BillShowParameter();
				billShowParameter.setFormId("ap_matchinvoice");
				billShowParameter.setStatus(OperationStatus.VIEW);
				billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				Long matchId = 0L;
				for (Map.Entry<Object, DynamicObject> matchInvoice : matchInvIds.entrySet()) {
					matchId = matchInvoice.getValue().getLong("id");
				}
				billShowParameter.setPkId(matchId);
				this.getView().showForm(billShowParameter);
			} else {
				ListShowParameter listShowParameter = new ListShowParameter();
				listShowParameter.setBillFormId("ap_matchinvoice");
				listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				Map<String, Object> customParams = new HashMap(1);
				customParams.put("invids", ids);
				listShowParameter.setCustomParams(customParams);
				this.getView().showForm(listShowParameter);
			}
		}
	}

}
