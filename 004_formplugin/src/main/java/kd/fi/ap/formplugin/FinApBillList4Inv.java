/*
 * Handles invoice actions on the payables bill list. bar_assign requires exactly one selected bill
 * with no unfinished invoice-replacement record, then opens an invoice picker built by the
 * invoice-assign service. When that picker closes with action "invoiceF7", its return data goes
 * back to the same service. bar_viewreplaceinv opens the replacement records for the selected
 * bills. The toviewinvoice operation is checked before it runs and opens the invoice page after it
 * succeeds, and assign or antiassign refresh the list.
 */
package kd.fi.ap.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAssignService;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.ap.piaozone.ShowInvoiceCloudPageUtil;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.JsonUtils;

/**
 * @类名 应付单列表插件
 **/
public class FinApBillList4Inv extends AbstractListPlugin {
    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        ListView listView = (ListView) this.getView();
        String entityTypeId = listView.getEntityTypeId();
        // Collecting into a set means a bill selected on several rows counts once. The ids are
        // cached as JSON under "finPks" on every toolbar click, whatever the item.
        Set<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        this.getPageCache().put("finPks", JsonUtils.objToJson(ids));
        if ("bar_assign".equals(key)) {
            if (EmptyUtils.isEmpty(ids)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "FinApBillList4Inv_2", "fi-ap-formplugin", new Object[0]) );
            } else if (ids.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据。", "FinApBillList4Inv_0", "fi-ap-formplugin", new Object[0])) ;
            } else {
                // The set holds exactly one id here, so the first selected row carries that bill's
                // key.
                Object pk = selectedRows.get(0).getPrimaryKeyValue();
                // 加载选中的应付单
                DynamicObject finbill = BusinessDataServiceHelper.loadSingle(pk, entityTypeId, "org, asstacttype, asstact, sourcebilltype, uninvoicedamt,billstatus,isinvoicematch,billno,currency,isprepayinvoice,billsrctype" );
                // 验证是否有未完成的换票记录
                Set<Long> replaceBillIds = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_finapbill", finbill.getLong("org.id"), finbill.getLong("id"));
                if (!replaceBillIds.isEmpty()) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("单据编号“%1$s”：操作失败。存在未审核的换票记录，请通过“联查>查看换票记录”删除或审核换票记录后重试。", "FinApBillList4Inv_5", "fi-ap-formplugin", new Object[0]), finbill.getString("billno")) );
                    return;
                }
                // The assign service is resolved from the factory by enum value; closedCallBack
                // repeats the same lookup rather than keeping this instance.
                InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
                ListShowParameter lsp = assignService.showInvoiceF7(this.getView(), new DynamicObject[]{finbill});
                // When the service returns no parameter, nothing is shown and no close callback is
                // registered.
                if (lsp != null) {
                    lsp.setCustomParam("apassign", "true");
                    // The action id "invoiceF7" is what closedCallBack matches, ignoring case, to
                    // route the picker's result back to the service.
                    lsp.setCloseCallBack(new CloseCallBack(this, "invoiceF7"));
                    this.getView().showForm(lsp);
                }
            }
        }else if ("bar_viewreplaceinv".equals(key)) {
            List<Long> billIds = new ArrayList<>(32);
            Set<Long> orgIds = new HashSet<>(8);
            // Reads org and id for the selected bills from ap_finapbill, so ids not found there
            // are dropped and repeated organizations collapse into the set. The try-with-resources
            // closes the DataSet.
            try (DataSet finApDataSet = QueryServiceHelper.queryDataSet("query_finap", "ap_finapbill", "id,org", new QFilter[]{new QFilter("id", "in", ids)}, "")) {
                for (Row row : finApDataSet) {
                    orgIds.add(row.getLong("org"));
                    billIds.add(row.getLong("id"));
                }
            }
            ReplaceInvoiceHelper.viewReplaceInvoiceList(this.getView(), orgIds, billIds);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("invoiceF7".equalsIgnoreCase(actionId)) {
            // 处理发票选择界面返回的数据
            InvoiceAssignService assignService = (InvoiceAssignService)ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
            assignService.closedCallBack(this, actionId, e.getReturnData());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if ("toviewinvoice".equals(operateKey)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Same single-bill rule as bar_assign: an empty or multiple selection cancels the
            // operation before it runs.
            Set<Object> billIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            if (billIds.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InvoiceList_10", "fi-ap-formplugin", new Object[0]) );
                args.setCancel(true);
            } else if (billIds.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条单据查看。", "InvoiceList_11", "fi-ap-formplugin", new Object[0])) ;
                args.setCancel(true);
            } else {
                Object finApBillId = selectedRows.get(0).getPrimaryKeyValue();
                // Only the invoice entry ids are loaded. A missing bill or an empty inventry
                // cancels the operation with a tip.
                DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill", "inventry.id");
                if (finApBill == null || finApBill.getDynamicObjectCollection("inventry").isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("未找到关联发票。", "FinApBillList4Inv_1", "fi-ap-formplugin", new Object[0]) );
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // assign refreshes the list only on success, while antiassign refreshes it whatever the
        // result.
        if ("assign".equals(operateKey) && operationResult.isSuccess()) {
           this.getView().invokeOperation("refresh");
        }
        if ("antiassign".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }
        if ("toviewinvoice".equals(operateKey) && operationResult.isSuccess()) {
            // beforeDoOperation lets through only one bill, so the first success id is that bill;
            // it is converted to a long through its string form.
            List<Object> successIds = operationResult.getSuccessPkIds();
            ShowInvoiceCloudPageUtil.viewInvoice(this.getView(), Long.parseLong(String.valueOf(successIds.get(0))));
        }
    }
}
