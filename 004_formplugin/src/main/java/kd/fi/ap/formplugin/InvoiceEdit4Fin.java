/*
 * Edits a payable invoice bill and connects it to payable assignment and invoice matching.
 * bar_assign first refuses matched invoices, then opens a payable picker from
 * InvoiceAssignService. Its result comes back through closedCallBack under the action id
 * "finapbillF7" and is handed to the same service. Before "pushandsave", the "updateinvstatus"
 * operation is run on this invoice. After the match and view-record operations succeed,
 * ap_matchinvoice is opened according to ismatched, matchstatus, and whether unrelatedamt differs
 * from pricetaxtotal.
 */
package kd.fi.ap.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAssignService;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.util.JsonUtils;

/**
 * 应付发票单据编辑界面插件
 */
public class InvoiceEdit4Fin extends AbstractBillPlugIn {

    /**
     * Used only to log a failed "updateinvstatus" call.
     */
    private final static Log logger = LogFactory.getLog(InvoiceEdit4Fin.class);

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // The item key is lower-cased, so toolbar keys match in any letter case.
        String key = evt.getItemKey().toLowerCase();
        if ("bar_assign".equals(key)) {
            DynamicObject invoice = this.getModel().getDataEntity(false);
            // 已存在匹配记录时不允许指定应付
            boolean ismatched = invoice.getBoolean("ismatched");
            if (ismatched) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("收票单已存在匹配记录，不允许进行指定应付操作。", "InvoiceEdit4Fin_0",
                                "fi-ap-formplugin"));
                return;
            }

            Set<Long> invPks = new HashSet<>(2);
            invPks.add(invoice.getLong("id"));
            // The one invoice id is stored in the page cache under "invPks" as a JSON array.
            getPageCache().put("invPks", JsonUtils.objToJson(invPks));

            InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory
                    .getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());

            // A null parameter means the service decided not to show the picker, so no form opens.
            ListShowParameter lsp = assignService.showFinApF7(this.getView(), new DynamicObject[] { invoice });

            if (lsp != null) {
                lsp.setCustomParam("apassign", "true");
                // The "finapbillF7" action id must match the check in closedCallBack, or the
                // picked payables are never processed.
                lsp.setCloseCallBack(new CloseCallBack(this, "finapbillF7"));
                this.getView().showForm(lsp);
            }
        }else if ("bar_viewreplaceinv".equals(key)){
            long billId = this.getModel().getDataEntity().getLong("id");
            Set<Long> orgIds = new HashSet<>(2);
            orgIds.add(this.getModel().getDataEntity().getLong("org.id"));
            // The replacement invoice list is opened for this one bill, within the bill's own org.
            ReplaceInvoiceHelper.viewReplaceInvoiceList(getView(), orgIds, Collections.singletonList(billId));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();

        // The action id is compared without regard to letter case.
        if ("finapbillF7".equalsIgnoreCase(actionId)) {
            InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory
                    .getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
            assignService.closedCallBack(this, actionId, e.getReturnData());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();

        if ("pushandsave".equals(key)) {

            DynamicObject invoice = this.getModel().getDataEntity(false);
            Set<Long> invPks = new HashSet<>(2);
            invPks.add(invoice.getLong("id"));
            // The status update runs before pushandsave goes ahead. A failure is only logged and
            // does not cancel the operation.
            OperationResult result = OperationServiceHelper.executeOperate("updateinvstatus", "ap_invoice",
                    invPks.toArray(), OperateOption.create());
            if (!result.isSuccess()) {
                logger.info("UpdateInvStatus failed : " + result.getMessage());
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // 发票匹配
        if ("inv4matchinv".equals(operateKey) && operationResult.isSuccess()) {
            DynamicObject invoiceBill = this.getModel().getDataEntity(false);
            boolean isMatch = invoiceBill.getBoolean("ismatched");
            String matchStatus = invoiceBill.getString("matchstatus");

            // The invoice counts as related when unrelatedamt differs from pricetaxtotal. For
            // example, a total of 1000 with 400 unrelated is related, while 1000 unrelated is not.
            boolean isRelated = invoiceBill.getBigDecimal("unrelatedamt")
                    .compareTo(invoiceBill.getBigDecimal("pricetaxtotal")) != 0;
            // 单据未匹配的时候，满足条件才能发票匹配
            if (isRelated && (!isMatch || "0".equals(matchStatus))) {
                this.getView().showTipNotification(ResManager.loadKDString("当前收票单已关联指定应付单，不允许进行匹配。", "InvoiceEdit4Fin_1",
                        "fi-ap-formplugin"));
                return;
            }
            Map<String, Object> customParams = new HashMap<>(1);
            List<Object> ids = new ArrayList<>(1);
            ids.add(invoiceBill.get("id"));
            customParams.put("invids", ids);
            // A matched invoice opens the ap_matchinvoice list filtered by "invids". An unmatched
            // one opens a new ap_matchinvoice form with the same parameter.
            if (isMatch) {
                // 已匹配且已关联指定应付时提示无需匹配，否则打开匹配结果列表
                if (isRelated) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("已匹配并确认应付，无需匹配。", "InvoiceEdit4Fin_2", "fi-ap-formplugin"));
                    return;
                }

                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId("ap_matchinvoice");
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setCustomParams(customParams);
                getView().showForm(listShowParameter);
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("ap_matchinvoice");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCustomParams(customParams);
                getView().showForm(formShowParameter);
            }
        }
        // 发票查询
        else if ("tblviewrecord".equals(operateKey) && operationResult.isSuccess()) {
            IDataModel model = getModel();
            Long id = (Long) model.getValue("id");
            // The value is cast to Boolean and unboxed, so a null ismatched would throw here.
            boolean ismatched = (Boolean) model.getValue("ismatched");
            String matchStatus = (String) model.getValue("matchstatus");
            // Viewing is allowed only after a match, using the same ismatched/matchstatus rule as
            // the match branch above.
            if (!ismatched || "0".equals(matchStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("发票未进行“发票匹配”，“发票匹配”后在进行查询。", "InvoiceEdit4Fin_3",
                        "fi-ap-formplugin"));
                return;
            }
            // Loads the ap_matchinvoice bill whose entry references this invoice id, and opens it
            // read-only in a new main tab.
            DynamicObject matchInvoice = BusinessDataServiceHelper.loadSingleFromCache("ap_matchinvoice",
                    "id,entry", new QFilter[]{new QFilter("entry.invoiceid", "=", id)});

            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("ap_matchinvoice");
            billShowParameter.setStatus(OperationStatus.VIEW);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setPkId(matchInvoice.getLong("id"));
            getView().showForm(billShowParameter);
        }
    }
}
