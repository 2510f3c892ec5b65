/*
 * List plugin for the ap_invoicematch_detail rows of one match record, whose id arrives as the
 * "invoicematchid" custom parameter. setFilter limits the list to that record's rows, and
 * beforeClosed deletes those same rows, so the detail data lasts only while the list is open.
 * Clicking the invoice number opens the invoice; clicking the related bill number opens the source
 * bill, whose form id comes from the entry's matchobject number. Both open read-only in a new tab.
 * The grid handler resolves the clicked entry from the row index, while entryHyperLinkClick
 * receives the entry key directly.
 */
package kd.fi.ap.formplugin.invoicematchv2.view;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.EntryHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @description 查看发票匹配记录详情界面
 */
public class InvoiceMatchDetailList extends AbstractListPlugin {
    /**
     * The same entity is filtered, loaded and deleted below.
     */
    private static final String ENTITYNAME = "ap_invoicematch_detail";

    /**
     * @param e 设置过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Object invoiceMatchRecordId = listShowParameter.getCustomParam("invoicematchid");

        List<QFilter> qFilters = e.getQFilters();
        // Added to the existing filters, so only rows of this match record appear.
        qFilters.add(new QFilter("matchrecordid", "=", invoiceMatchRecordId));
    }

    /**
     * 当界面关闭时，删除匹配产生的数据
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Object invoiceMatchRecordId = listShowParameter.getCustomParam("invoicematchid");
        // Runs on every close and removes every detail row of the record id, not only the rows
        // shown. Reopening the same id without recreating the rows lists none.
        DeleteServiceHelper.delete(ENTITYNAME, new QFilter[]{new QFilter("matchrecordid", "=", invoiceMatchRecordId)});
    }

    /**
     * 发票号和对应的单据/合同号可点击跳转
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        int rowIndex = args.getHyperLinkClickEvent().getRowIndex();
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Object pkId = billList.getFocusRowPkId();
        // Loads the focused row's full detail object, including the entry rows read in the
        // bill-number branch.
        DynamicObject rowData = BusinessDataServiceHelper.loadSingle(pkId, ENTITYNAME, "id,id_i,billid,matchobject");
        if ("billno_i".equals(fieldName)) { //发票
            // Cancelling suppresses the default hyperlink handling, so only this form opens.
            args.setCancel(true);
            BillShowParameter param = new BillShowParameter();
            param.setPkId(rowData.get("id_i"));
            param.setStatus(OperationStatus.VIEW);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId("ap_invoice");
            this.getView().showForm(param);
        }
        if ("billno".equals(fieldName)) { //关联单据/合同
            args.setCancel(true);
            BillList list = (BillList) this.getControl("billlistap");
            // Maps the clicked row index to an entry key by walking the selected rows. Rows with
            // key -1 are counted by advancing indexOffset. A keyed row either matches directly or
            // resets the offset, so later -1 rows count on from it. Example: keys [-1, -1] with
            // rowIndex 1: the first row gets offset 0 (no match), the second gets 1 (match). If
            // nothing matches, rowId stays 0 and nothing opens.
            long rowId = 0L;
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            int indexOffset = -1;
            for (ListSelectedRow row : selectedRows) {
                int rowKey = row.getRowKey();
                if (rowKey == -1) {
                    if (rowIndex != ++indexOffset) continue;
                    rowId = (long) row.getEntryPrimaryKeyValue();
                } else {
                    if (rowIndex != rowKey) {
                        indexOffset = rowKey;
                        continue;
                    }
                    rowId = (long) row.getEntryPrimaryKeyValue();
                }
                break;
            }
            DynamicObjectCollection entryColl = rowData.getDynamicObjectCollection("entryentity");
            DynamicObject entry = null;
            // Finds the loaded entry whose primary key equals the resolved row id.
            for (DynamicObject entryObj : entryColl) {
                long entryId = (long) entryObj.getPkValue();
                if (rowId != entryId) continue;
                entry = entryObj;
                break;
            }
            if (entry != null) {
                BillShowParameter param = new BillShowParameter();
                param.setPkId(entry.get("billid"));
                param.setStatus(OperationStatus.VIEW);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The target form is the entry's matchobject number, so the bill type opened can
                // differ from row to row.
                param.setFormId(entry.getDynamicObject("matchobject").getString("number"));
                this.getView().showForm(param);
            }
            return;

        }
    }

    /**
     * Entry-grid counterpart of the bill-number branch. The entry key comes straight from the
     * event, so no row-index mapping is needed.
     */
    public void entryHyperLinkClick(EntryHyperLinkClickEvent args) {
        Object pkId = args.getPk();
        Object entryPk = args.getEntryPk();
        String fieldName = args.getFieldName();
        DynamicObject rowData = BusinessDataServiceHelper.loadSingle(pkId, ENTITYNAME, "id,id_i,billid,matchobject");
        if ("billno".equals(fieldName)) { //关联单据/合同
            DynamicObjectCollection entryColl = rowData.getDynamicObjectCollection("entryentity");
            DynamicObject entry = null;
            for (DynamicObject entryObj : entryColl) {
                long entryId = (long) entryObj.getPkValue();
                // equals on the boxed key, so entryPk must be a Long with the same value to match.
                if (!entryPk.equals(entryId)) continue;
                entry = entryObj;
                break;
            }
            if (entry != null) {
                BillShowParameter param = new BillShowParameter();
                param.setPkId(entry.get("billid"));
                param.setStatus(OperationStatus.VIEW);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setFormId(entry.getDynamicObject("matchobject").getString("number"));
                this.getView().showForm(param);
            }
            return;

        }
    }
}
