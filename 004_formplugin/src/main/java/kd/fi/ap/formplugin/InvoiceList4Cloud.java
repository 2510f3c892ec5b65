/*
 * Handles three toolbar buttons on an invoice list: invoice collection, invoice download, and
 * clearing ConfigCache. Collection and download each open a modal form and pass it an organization
 * id in the custom parameter "orgPk", with a close callback tagged by an action id. Only the
 * "invCollect" callback is acted on. It parses the JSON the collection form returns, refreshes the
 * list, and reports invoices that already exist by looking them up in ap_invoice.
 */
package kd.fi.ap.formplugin;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.vo.CloudInvoiceResultVO;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.util.JsonUtils;

public class InvoiceList4Cloud extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(InvoiceList4Cloud.class);

    @Override
    public void itemClick(ItemClickEvent itemClickEvent) {
        super.itemClick(itemClickEvent);
        // The key is lower-cased before matching, so a toolbar key configured as "tblCollect"
        // still reaches the lowercase literals below.
        String itemKey = itemClickEvent.getItemKey().toLowerCase();
        if ("tblcollect".equals(itemKey)) {
            collect();
        } else if ("tbldownload".equals(itemKey)) {
            download();
        } else if ("tblclearcache".equals(itemKey)) {
            // Needs no selected rows; it clears ConfigCache and only confirms with a notification.
            ConfigCache.clear();
            getView().showSuccessNotification("Success");
        }
    }

    /**
     * 打开发票下载
     */
    private void download() {
        // The organization defaults to the current request's org and is replaced by the first
        // selected main org id. For example, rows selected from orgs [100, 200] pass 100, and
        // anything after the first is ignored.
        Long orgPk = RequestContext.get().getOrgId();
        IListView billList = (IListView) this.getView();
        List<Long> orgId = billList.getSelectedMainOrgIds();
        if (!orgId.isEmpty()) {
            orgPk = orgId.get(0);
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("ap_invdownload");
        // closedCallBack in this class handles only "invCollect", so closing the download form
        // triggers no list action here.
        showParameter.setCloseCallBack(new CloseCallBack(this, "invDownload"));
        showParameter.getCustomParams().put("orgPk", orgPk);
        this.getView().showForm(showParameter);
    }

    /**
     * 发票采集
     */
    private void collect() {
        //校验单据
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Collection runs only when no row is ticked; any ticked row produces a tip asking the
        // user to clear the selection.
        if (selectedRows.size() == 0) {
            showInvCollect();
        } else {
            //"发票采集无需选择单据，请取消勾选后重试。"
            this.getView().showTipNotification(ResManager.loadKDString("发票采集无需选择单据，请取消勾选后重试。", "InvoiceList4Cloud_1", "fi-ap-formplugin", new Object[0]));
        }
    }

    /**
     *
     * 打开采集单
     */
    private void showInvCollect() {

        // Resolves the org the same way as download(), from the first selected main org or else
        // the request's org.
        Long orgPk = RequestContext.get().getOrgId();
        IListView billList = (IListView) this.getView();
        List<Long> orgId = billList.getSelectedMainOrgIds();
        if (!orgId.isEmpty()) {
            orgPk = orgId.get(0);
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //传递组织参数
        showParameter.getCustomParams().put("orgPk", orgPk);
        showParameter.setFormId("ap_invcollect");
        // The action id "invCollect" is what closedCallBack matches to process the returned
        // result.
        showParameter.setCloseCallBack(new CloseCallBack(this, "invCollect"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Return data is expected as JSON text and is turned into CloudInvoiceResultVO through
        // String.valueOf. An empty return, such as a form closed without a result, is skipped
        // entirely.
        if ("invCollect".equals(actionId) && !ObjectUtils.isEmpty(returnData)) {
            CloudInvoiceResultVO resultVO = (CloudInvoiceResultVO) JsonUtils.jsonToObj(String.valueOf(returnData), CloudInvoiceResultVO.class);
            // A null or empty result is only logged as a failure, and the list is not refreshed.
            if (resultVO != null && !resultVO.isEmpty()) {
                logger.info("---success---导入发票成功！");
                IListView listView = (IListView) this.getView();
                // The refresh happens before the duplicate check, so newly imported invoices
                // appear even when some duplicates are reported afterwards.
                listView.refresh();
                // 导入发票已存在信息提示
                List<String> hasExistInvoices = resultVO.getHasExistInvoices();
                if (ObjectUtils.isEmpty(hasExistInvoices)) {
                    return;
                }
                // hasExistInvoices holds serial numbers that are matched against ap_invoice to get
                // each invoice's code and number. A serial number with no matching row adds no
                // message line.
                DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice",
                    "invoicecode,invoiceno",
                    new QFilter[] {new QFilter("serialno", "in", hasExistInvoices)});
                StringBuilder builder = new StringBuilder();
                for (DynamicObject invoice : invoices) {
                    ///*发票号码%1$s,发票代码%2$s：发票已存在，不允许采集。*/
                    builder.append(String.format(ResManager.loadKDString("发票号码%1$s,发票代码%2$s：发票已存在，不允许采集。", "InvoiceList4Cloud_2",
                        "fi-ap-formplugin",
                        new Object[0]), invoice.getString("invoiceno"), invoice.getString("invoicecode")));
                    builder.append('\n');
                }
                // The error notification appears only if at least one existing invoice was found,
                // with one line per invoice.
                if (builder.length() > 0) {
                    this.getView().showErrorNotification(String.valueOf(builder));
                }
            } else {
                logger.info("---failure---导入发票失败！");
            }

        }

    }
}
