/*
 * Confirmation dialog for invoices that are linked to several financial payables. On creation it
 * looks up the bill numbers of the invoice ids passed in the invoiceids custom parameter and lists
 * them, joined by semicolons, in the tips label. The OK button hands the isreplaceallap choice
 * back to the calling form and closes the dialog.
 */
package kd.fi.ap.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.JsonUtils;

public class ReplaceInvConfirmEdit extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Without invoice ids the label keeps its default text.
        if (ObjectUtils.isEmpty(formShowParameter.getCustomParams().get("invoiceids"))) {
            return;
        }
        List<Long> invoiceIds = JsonUtils.jsonToObj((String) formShowParameter.getCustomParam("invoiceids"), List.class);
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet("query_inv_billno", "ap_invoice", "billno", new QFilter[]{new QFilter("id", "in", invoiceIds)}, "");
        List<String> billNos = new ArrayList<>(8);
        try {
            for (Row row : invoiceDataSet) {
                billNos.add(row.getString("billno"));
            }
        } finally {
            // The data set is closed even if reading a row fails.
            invoiceDataSet.close();
        }
        Label label = getView().getControl("tips");
        label.setText(String.format(ResManager.loadKDString("所选发票(%1$s)关联了多笔财务应付单，是否将所有的财务应付单一起换票？", "ReplaceInvConfirmEdit_0", "fi-ap-formplugin", new Object[0]), String.join(";", billNos)));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        // The key is lower-cased before the comparison, so a control key in any letter case
        // matches btnok.
        String key = c.getKey().toLowerCase();
        if ("btnok".equals(key)) {
            // The parent receives the raw value of isreplaceallap, and the dialog then closes.
            this.getView().returnDataToParent(this.getModel().getValue("isreplaceallap"));
            this.getView().close();
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

}
