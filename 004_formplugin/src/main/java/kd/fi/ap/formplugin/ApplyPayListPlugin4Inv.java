/*
 * Backs the payment-application (ap_payapply) list with invoice actions. The bar_assign button
 * checks that exactly one bill is selected, asks the invoice-assign service for a selection page
 * and opens it. When that page closes, closedCallBack passes the returned data back to the same
 * service. The bar_viewreplaceinv button collects bill and settlement-org ids and opens the
 * replacement-invoice list. The toviewinvoice operation is checked in beforeDoOperation and, on
 * success, opens the invoice view in afterDoOperation.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAssignService;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.ap.piaozone.ShowInvoiceCloudPageUtil;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.util.JsonUtils;

/**
 * 付款申请单列表插件
 */
public class ApplyPayListPlugin4Inv extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent e) {
        String key = e.getItemKey();

        // Selection checks for assigning invoices are done inside showInvoiceF7Page, not here.
        if ("bar_assign".equals(key)) {
            this.showInvoiceF7Page();

        } else if ("bar_viewreplaceinv".equals(key)) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Primary keys go into a Set, so a bill selected twice is queried once. This branch
            // does no empty or count check, so every selected bill is passed on.
            Set<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            DataSet applyDataSet = QueryServiceHelper.queryDataSet(
                    "query_apply", "ap_payapply", "id,settleorg",
                    new QFilter[]{new QFilter("id", "in", ids)}, ""
            );

            // Bill ids are kept as a list, but org ids are deduplicated. For example, three bills
            // in two settlement orgs give three bill ids and two org ids.
            List<Long> billIds = new ArrayList<>(32);
            Set<Long> orgIds = new HashSet<>(8);
            try {
                for (Row row : applyDataSet) {
                    orgIds.add(row.getLong("settleorg"));
                    billIds.add(row.getLong("id"));
                }
            } finally {
                // Closing in finally releases the DataSet even if reading a row throws.
                applyDataSet.close();
            }
            ReplaceInvoiceHelper.viewReplaceInvoiceList(this.getView(), orgIds, billIds);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        AbstractOperate op = (AbstractOperate) e.getSource();
        String operateKey = op.getOperateKey();

        // Checks run before the operation executes. Setting cancel stops the operation, so
        // afterDoOperation never reaches its invoice-view branch for a rejected selection.
        if ("toviewinvoice".equals(operateKey)) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Set<Object> billIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            if (billIds.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApplyPayListPlugin4Inv_2", "fi-ap-formplugin", new Object[0]));
                e.setCancel(true);
            } else if (billIds.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条单据查看。", "ApplyPayListPlugin4Inv_3", "fi-ap-formplugin", new Object[0]));
                e.setCancel(true);

            } else {
                // Exactly one key remains at this point, so row 0 is the chosen bill.
                Object applyId = selectedRows.get(0).getPrimaryKeyValue();
                // Only the bill number, the prepay flag and the invoice entry ids are loaded,
                // which is all the checks below read.
                DynamicObject applyBill = BusinessDataServiceHelper.loadSingle(applyId, "ap_payapply", "billno,isprepayinvoice,inventry.id");
                // The null test comes first so getBoolean is never called on a missing bill. A
                // null bill falls through to the next branch and gets the not-found tip.
                if (applyBill != null && !applyBill.getBoolean("isprepayinvoice")) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("单据编号“%1$s”：“到票预付”打开时，才可查看发票。", "ApplyPayListPlugin4Inv_4", "fi-ap-formplugin", new Object[0]),
                            applyBill.getString("billno")
                    ));
                    e.setCancel(true);

                } else if (applyBill == null || applyBill.getDynamicObjectCollection("inventry").isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("未找到关联发票。", "ApplyPayListPlugin4Inv_5", "fi-ap-formplugin", new Object[0]));
                    e.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();

        // A successful assignment reloads the list so the changed bills show their new state.
        if ("assigninvoice".equals(operateKey) && operationResult.isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
        if ("toviewinvoice".equals(operateKey) && operationResult.isSuccess()) {
            // beforeDoOperation lets through only a single bill, so the first success id is that
            // bill. Going through String.valueOf lets a key stored as Long or as String both
            // parse.
            List<Object> successIds = operationResult.getSuccessPkIds();
            ShowInvoiceCloudPageUtil.viewInvoice(this.getView(), Long.parseLong(String.valueOf(successIds.get(0))));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // This matches the action id that showInvoiceF7Page registers on the close callback.
        if ("invoiceF7".equalsIgnoreCase(actionId)) {
            InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
            assignService.closedCallBack(this, actionId, e.getReturnData());
        }
    }

    private void showInvoiceF7Page() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Set<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        if (ids.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApplyPayListPlugin4Inv_0", "fi-ap-formplugin", new Object[0]));
        } else if (ids.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据。", "ApplyPayListPlugin4Inv_1", "fi-ap-formplugin", new Object[0]));
        } else {
            // As in beforeDoOperation, one distinct key means index 0 is the selected bill.
            Object pk = selectedRows.get(0).getPrimaryKeyValue();

            DynamicObject applyBill = BusinessDataServiceHelper.loadSingle(
                    pk,
                    "ap_payapply",
                    "billstatus,settleorg,settlecurrency,e_asstacttype,e_asstact,isprepayinvoice,applyamount"
            );

            // The service decides whether a selection page can be shown for this bill. A null
            // result skips the cache writes and opens nothing.
            InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
            ListShowParameter lsp = assignService.showInvoiceF7(this.getView(), new DynamicObject[]{ applyBill });

            if (lsp != null) {
                // The selected ids are stored as JSON in the page cache, together with the source
                // entity key, before the page opens.
                this.getPageCache().put("finPks", JsonUtils.objToJson(ids));
                this.getPageCache().put("businessSource", "ap_payapply");

                lsp.setCustomParam("applyassign", "true");
                // The close callback's action id routes the returned data to closedCallBack.
                lsp.setCloseCallBack(new CloseCallBack(this, "invoiceF7"));
                this.getView().showForm(lsp);
            }
        }
    }


}
